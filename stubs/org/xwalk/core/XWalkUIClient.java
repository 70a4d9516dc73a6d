// Stand-in for the Crosswalk web engine (not served): the UI side of a view; the defaults do
// nothing but keep a file chooser's callback for the view's onActivityResult.
package org.xwalk.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class XWalkUIClient {
    public enum InitiateBy { BY_USER_GESTURE, BY_JAVASCRIPT }

    public enum JavascriptMessageType { JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT, JAVASCRIPT_BEFOREUNLOAD }

    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public enum ConsoleMessageType { DEBUG, ERROR, LOG, INFO, WARNING }

    public static final int FILE_CHOOSER_REQUEST = 1;

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
        return false;
    }

    public void onIconAvailable(XWalkView view, String url, Message startDownload) {
    }

    public void onReceivedIcon(XWalkView view, String url, Bitmap icon) {
    }

    public void onRequestFocus(XWalkView view) {
    }

    public void onJavascriptCloseWindow(XWalkView view) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }

    public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
    }

    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        return false;
    }

    public void onUnhandledKeyEvent(XWalkView view, KeyEvent event) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
        return false;
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    /**
     * In this stub the callback is kept on the view first; if the view has no activity, no chooser
     * opens and the callback stays unanswered, otherwise a chooser for acceptType (or any type
     * when it is null or empty) starts under FILE_CHOOSER_REQUEST.
     */
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        view.fileCallback = uploadFile;
        if (view.activity != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
            view.activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST);
        }
    }
}
