/*
 * Callback for page changes; name says which client callback fired, such as onPageFinished.
 */
package com.belvirio.swing.ui.control.webview;

import android.view.View;

/**
 * 웹뷰의 페이지가 바뀔 때 알림을 받는다. name 은 알린 web client 콜백의 이름이다.
 */
public interface SwingWebViewChangeInterface {
    void webViewChange(View view, String url, String name);
}
