/*
 * Receives load progress (0 to 100) and page titles passed on by SwingWebChromeClient.
 */
package com.belvirio.swing.ui.control.webview.handler;

import android.webkit.WebView;

public interface WebViewChromeEventInterface {
    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);
}
