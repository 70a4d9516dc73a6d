/*
 * Creates each popup web view as a SwingWebView on the control's activity, so popups get the same
 * settings as the main view.
 */
package com.belvirio.swing.ui.control.webview;

import android.webkit.WebView;

/**
 * 팝업 창에 쓸 새 웹뷰를 만든다.
 */
public class BrowserWebViewFactory {

    private SwingWebViewControl control;

    public BrowserWebViewFactory(SwingWebViewControl control) {
        this.control = control;
    }

    public WebView createSubWebView(boolean privateBrowsing) {
        return new SwingWebView(control.getActivity());
    }
}
