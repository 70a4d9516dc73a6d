/*
 * WebViewClient that reports navigation. shouldOverrideUrlLoading and onPageFinished notify the
 * change listener, with the callback's name as the name argument, and onPageStarted goes to a
 * separate listener. Whether a URL stays in the web view is decided by SwingCallHandler. Both
 * listeners are optional.
 */
package com.belvirio.swing.ui.control.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvirio.swing_module.system.control.view.SwingCallHandler;

/**
 * 페이지 이동을 control 에 알리고, SwingCallHandler 가 처리한 URL(전화, 메일, intent, 파일...)은 웹뷰에 띄우지 않는다.
 */
public class SwingWebClient extends WebViewClient {

    private Activity mActivity;
    private SwingWebViewChangeInterface webViewChangeInterface;
    private SwingWebClientInterface webClientInterface;

    public interface SwingWebClientInterface {
        void onPageStarted(WebView webView, String url, Bitmap bitmap);
    }

    public SwingWebClient(Activity activity) {
        mActivity = activity;
    }

    public void setWebViewChangeInterface(SwingWebViewChangeInterface webViewChangeInterface) {
        this.webViewChangeInterface = webViewChangeInterface;
    }

    public void setWebClientInterface(SwingWebClientInterface webClientInterface) {
        this.webClientInterface = webClientInterface;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webViewChangeInterface != null) {
            // Notified before the decision, so the listener also sees URLs that SwingCallHandler
            // will handle outside the view.
            webViewChangeInterface.webViewChange(view, url, "shouldOverrideUrlLoading");
        }
        // true stops WebView from loading the URL because SwingCallHandler handled it; false loads
        // it as usual.
        return SwingCallHandler.CallActivityFromURI(url, mActivity).getResult();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (webClientInterface != null) {
            webClientInterface.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (webViewChangeInterface != null) {
            webViewChangeInterface.webViewChange(view, url, "onPageFinished");
        }
    }
}
