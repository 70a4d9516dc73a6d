/*
 * Crosswalk resource client for the CK web view. It forwards load progress to an optional listener
 * and, when a page finishes loading, notifies the control and also the activity when it implements
 * SwingWebViewChangeInterface, passing the url as both url and name. Whether a URL is loaded in
 * the view is decided by SwingCallHandler.
 */
package com.belvirio.swing.ui.control.ckwebview.ckwebview;

import android.app.Activity;

import com.belvirio.swing.ui.control.webview.SwingWebViewChangeInterface;
import com.belvirio.swing_module.system.control.view.SwingCallHandler;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * 진행률을 control 에 넘기고, 로딩이 끝나면 control 과 activity 에 페이지 변경을 알린다.
 * URL 처리는 SwingWebClient 와 같다.
 */
public class SwingCkWebClient extends XWalkResourceClient {

    public interface SwingWebViewProgressChangeInterface {
        void onProgressChanged(XWalkView xWalkView, int progress);
    }

    private Activity mActivity;
    private SwingCkWebViewControl mControl;
    /**
     * Optional; when null, progress only goes to the super implementation.
     */
    private SwingWebViewProgressChangeInterface progressChangeInterface;

    public SwingCkWebClient(XWalkView view, Activity activity, SwingCkWebViewControl control) {
        super(view);
        mActivity = activity;
        mControl = control;
    }

    public void setProgressChangeInterface(SwingWebViewProgressChangeInterface progressChangeInterface) {
        this.progressChangeInterface = progressChangeInterface;
    }

    @Override
    public void onProgressChanged(XWalkView view, int progressInPercent) {
        super.onProgressChanged(view, progressInPercent);
        if (progressChangeInterface != null) {
            progressChangeInterface.onProgressChanged(view, progressInPercent);
        }
    }

    @Override
    public void onLoadFinished(XWalkView view, String url) {
        super.onLoadFinished(view, url);
        // The control is always notified first, so mControl must not be null; the activity is told
        // only if it implements the interface.
        mControl.webViewChange(view, url, url);
        if (mActivity instanceof SwingWebViewChangeInterface) {
            ((SwingWebViewChangeInterface) mActivity).webViewChange(view, url, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        // true means SwingCallHandler took the URL and Crosswalk does not load it; false lets the
        // view load it.
        return SwingCallHandler.CallActivityFromURI(url, mActivity).getResult();
    }
}
