/*
 * WebView used for both the main page and popups, with JavaScript, DOM storage and multiple
 * windows turned on at construction.
 */
package com.belvirio.swing.ui.control.webview;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 메인과 팝업 웹뷰. 브릿지를 위한 JavaScript, onCreateWindow 로 오는 팝업을 위한 다중 창, DOM storage 를 켠다.
 */
public class SwingWebView extends WebView {

    public SwingWebView(Context context) {
        super(context);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // With multiple windows supported, window.open and target=_blank go to onCreateWindow
        // instead of loading here, and scripts may open them without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
    }
}
