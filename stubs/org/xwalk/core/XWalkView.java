// Stand-in for the Crosswalk web engine (not served). A renderer is not rebuilt: a load is kept in
// the navigation history and the clients hear it start, progress and finish; the back key steps back
// through that history while it can; nothing is drawn.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    public static final int RELOAD_NORMAL = 0;

    final Activity activity;
    private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
    private final Map<String, Object> javascriptInterfaces = new HashMap<>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private XWalkDownloadListener downloadListener;
    ValueCallback<Uri> fileCallback;
    private boolean destroyed;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context instanceof Activity ? (Activity) context : null;
    }

    public XWalkView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }

    /** As the engine's view, it takes the keys once shown. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /** As the engine's view: the back key steps back through the history while it can; otherwise the activity has it. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !history.canGoBack()) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
        }
        return true;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        downloadListener = listener;
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void addJavascriptInterface(Object object, String name) {
        // Objects are only stored here, and no page can call them, unlike in Crosswalk.
        javascriptInterfaces.put(name, object);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void load(String url, String content) {
        if (url == null || destroyed) {
            return;
        }
        // The content argument is ignored, while Crosswalk loads the content as the page when it
        // is not null.
        history.push(url);
        notifyLoad(url);
    }

    void notifyLoad(String url) {
        if (uiClient != null) {
            uiClient.onPageLoadStarted(this, url);
        }
        if (resourceClient != null) {
            resourceClient.onLoadStarted(this, url);
            // Progress jumps straight to 100 because nothing is fetched.
            resourceClient.onProgressChanged(this, 100);
            resourceClient.onLoadFinished(this, url);
        }
        if (uiClient != null) {
            uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
        }
    }

    public String getUrl() {
        return history.currentUrl();
    }

    public String getTitle() {
        // Gives the URL, not the page title Crosswalk returns.
        return history.currentUrl();
    }

    public void reload(int mode) {
        String url = history.currentUrl();
        if (url != null) {
            notifyLoad(url);
        }
    }

    public void clearCache(boolean includeDiskFiles) {
    }

    public boolean saveState(Bundle outState) {
        outState.putStringArrayList("xwalk_history", new ArrayList<>(history.urls));
        outState.putInt("xwalk_current", history.current);
        return true;
    }

    public boolean restoreState(Bundle inState) {
        ArrayList<String> urls = inState.getStringArrayList("xwalk_history");
        if (urls == null) {
            return false;
        }
        history.urls.clear();
        history.urls.addAll(urls);
        history.current = inState.getInt("xwalk_current", urls.size() - 1);
        return true;
    }

    public void onDestroy() {
        // Only makes later load calls return early; nothing is released.
        destroyed = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fileCallback != null) {
            ValueCallback<Uri> callback = fileCallback;
            fileCallback = null;
            callback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }
}
