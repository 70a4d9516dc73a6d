/*
 * Hosts one or more web views inside an inflated layout that has a navigation toolbox, a progress
 * bar and a popup frame, and routes page events, downloads and toolbox clicks between them. After
 * construction, init must run before anything else: it creates the main web view, wires the shared
 * chrome client, web client and download handling, and binds the toolbox. Pages that open a new
 * window go through createPopupWindow and addSubWebView, which swap a fresh sub web view into the
 * same layout slot; closeSubWebView swaps the main view back. mCurrentWebView always points at
 * whichever of the two is shown, and the toolbox acts on it.
 */
package com.belvirio.swing.ui.control.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvirio.swing.ui.control.webview.handler.WebViewChromeEventInterface;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as its own click listener for the toolbox areas and as the SwingWebViewChangeInterface
 * given to the web client, so page changes come back through webViewChange.
 */
public class SwingWebViewControl extends LinearLayout implements SwingWebViewChangeInterface, View.OnClickListener {


    private Context mContext;
    private ViewGroup mControlLayout;
    private ViewGroup mToolBoxView;
    private SwingWebChromeClient swingWebChromeClient;
    private SwingWebClient swingWebClient;
    private ViewGroup webViewLayout;
    private ViewGroup popupViewGroup;
    private ProgressBar progressBar;
    private ImageButton popupcloseButton;
    /**
     * Created once in init and kept for the life of the control; it is re-attached each time a
     * popup closes.
     */
    private SwingWebView mMainWebView;
    /**
     * Holds the latest popup view; a previous one is destroyed when a new popup replaces it or
     * when the popup is closed.
     */
    private SwingWebView mSubWebView;
    /**
     * Either mMainWebView or mSubWebView; back, forward, home and refresh act on this view, and
     * isPopupShowing compares it with the main view.
     */
    private SwingWebView mCurrentWebView;
    private ImageView navBackButton;
    private ImageView navNextButton;
    private ImageView navHomeButton;
    private ImageView extMenuButton;
    private ImageView navRefreshButton;

    private String homeUrl;
    /**
     * Set only by setToolBoxControl; the home click is ignored while this is false, even if
     * homeUrl is set through setHomeUrl.
     */
    private boolean isUseHome;
    private Activity mActivity;

    private Uri videoCaptureImageUri;
    private Uri cameraImageUri;

    public SwingWebViewControl(Context context) {
        super(context);

        mContext = context;
    }

    public SwingWebViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }


    public SwingWebViewControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }


    /**
     * Keyed by interface name, so registering a second object under the same name replaces the
     * first; the whole map is replayed onto every new popup view.
     */
    private HashMap<String, Object> javascriptInterfaceModules = new HashMap<>();

    public boolean isCustomView() {
        return isCustomView;
    }

    private boolean isCustomView = false;

    public Uri getCameraImageUri() {
        return cameraImageUri;
    }


    public void setCameraImageUri(Uri cameraImageUri) {
        this.cameraImageUri = cameraImageUri;
    }

    public Uri getVideoCaptureImageUri() {
        return videoCaptureImageUri;
    }

    public void setVideoCaptureImageUri(Uri videoCaptureImageUri) {
        this.videoCaptureImageUri = videoCaptureImageUri;
    }

    public SwingWebChromeClient getSwingWebChromeClient() {
        return swingWebChromeClient;
    }


    /**
     * Black full-size frame that returns true from onTouchEvent, so every touch is consumed there
     * and does not reach views beneath it.
     */
    protected static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }

    public SwingWebClient getSwingWebClient() {
        return swingWebClient;
    }

    /**
     * Fills the parent in both directions.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public void setSwingWebClient(SwingWebClient swingWebClient) {
        this.swingWebClient = swingWebClient;
    }

    public SwingWebView getMainWebView() {
        return mMainWebView;
    }

    public SwingWebView getCurrentWebView(){
        return mCurrentWebView;
    }

    public Activity getActivity(){
        return mActivity;
    }

    /**
     * Must run after init, because it uses views that init looks up. The home button is shown only
     * for a URL starting with "http", which also covers "https": a URL starting with https shows
     * it and enables home clicks, while null or a "file:" URL hides it and sets isUseHome to
     * false.
     */
    public void setToolBoxControl(boolean isVisible, String url){

        if (!isVisible) {
            mToolBoxView.setVisibility(GONE);
        } else {
            mToolBoxView.setVisibility(VISIBLE);
        }

        homeUrl = url;

        if (homeUrl != null && (homeUrl.startsWith("http") || homeUrl.startsWith("https"))) {
            navHomeButton.setVisibility(VISIBLE);
            isUseHome = true;
        } else {
            navHomeButton.setVisibility(GONE);
            isUseHome = false;
        }
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * Must be called once, before any other method that touches the views or web views. The
     * activity is used for the main web view, the window flags and the permission requests.
     */
    public void init(final Activity activity) {

        mActivity = activity;

        // Inflates the layout into this control itself, so all the following findViewById lookups
        // search that layout.
        mControlLayout = (ViewGroup) View.inflate(getContext(), R.layout.webview_control_layout, this);
        mToolBoxView = (ViewGroup) mControlLayout.findViewById(R.id.webcontrol_toolbox_view);
        popupcloseButton = (ImageButton) mControlLayout.findViewById(R.id.swing_webview_popup_close_button);

        progressBar = (ProgressBar) mControlLayout.findViewById(R.id.swing_web_view_loading_progressbar);

        webViewLayout = (ViewGroup) mControlLayout.findViewById(R.id.swing_main_webview_layout);
        // The main web view is created in code rather than taken from the layout, then placed in
        // the web view slot that popups later share.
        mMainWebView = new SwingWebView(mActivity);
        webViewLayout.addView(mMainWebView);
        mMainWebView.setScrollBarStyle(R.style.scrollbar_shape_style);
        mMainWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        popupViewGroup = (ViewGroup) mControlLayout.findViewById(R.id.swing_webview_popup_layout);
        popupViewGroup.setVisibility(GONE);

        navBackButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_before_webview_navi_button);
        navNextButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_next_webview_navi_button);
        navHomeButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_webview_home);
        extMenuButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_extmenu_button);
        navRefreshButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_refresh_button);

        // The toolbox areas are wired only when the layout contains the back button, so a layout
        // without a toolbox still works; webViewChange and the end of init test the same button.
        if (navBackButton != null) {
            LinearLayout navBackButtonLayout = (LinearLayout) mControlLayout.findViewById(R.id.webcontrol_navi_backbutton_area);
            LinearLayout navNextButtonLayout = (LinearLayout) mControlLayout.findViewById(R.id.webcontrol_navi_nextbutton_area);
            LinearLayout navHomeButtonLayout = (LinearLayout) mControlLayout.findViewById(R.id.webcontrol_navi_homebutton_area);
            LinearLayout extMenuButtonLayout = (LinearLayout) mControlLayout.findViewById(R.id.webcontrol_navi_extmenubutton_area);
            LinearLayout navRefreshButtonLayout = (LinearLayout) mControlLayout.findViewById(R.id.webcontrol_navi_refreshbutton_area);

            navBackButtonLayout.setOnClickListener(this);
            navNextButtonLayout.setOnClickListener(this);
            navHomeButtonLayout.setOnClickListener(this);
            extMenuButtonLayout.setOnClickListener(this);
            navRefreshButtonLayout.setOnClickListener(this);
        }


        // Closing the popup always returns to the main web view and destroys the popup view.
        popupcloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                closeSubWebView();
            }
        });

        // Main view is current until a popup opens.
        mCurrentWebView = mMainWebView;

        // One chrome client instance serves the main view and every popup, so progress from either
        // drives the same progress bar.
        swingWebChromeClient = new SwingWebChromeClient(this, new WebViewChromeEventInterface() {
            protected FrameLayout mContentView;

            public WebChromeClient.CustomViewCallback mCustomViewCallback;


            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Progress below 100 makes the bar visible and shows the value, for example 40
                // shows the bar at 40; 100 resets the bar to 0 and hides it, ready for the next
                // load.
                if (newProgress < 100) {
                    if (progressBar.getVisibility() == View.INVISIBLE || progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                } else if (newProgress >= 100) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {

            }
        });

        // Entering fullscreen adds FLAG_KEEP_SCREEN_ON so the display does not sleep, and hides
        // the navigation bar in sticky immersive mode; leaving it clears the flag and restores
        // normal system UI.
        swingWebChromeClient.setOnToggledFullscreen(new SwingWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                } else {
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        // The same chrome and web client instances are reused in createPopupWindow, so popups
        // report through the same callbacks as the main view.
        mMainWebView.setWebChromeClient(swingWebChromeClient);

        // The cast requires the context passed to the constructor to be an Activity, or it throws
        // ClassCastException here.
        swingWebClient = new SwingWebClient((Activity) mContext);
        swingWebClient.setWebViewChangeInterface(this);
        mMainWebView.setWebViewClient(swingWebClient);

        // Hands page downloads to the system DownloadManager, which saves them to the public
        // Downloads directory and shows a notification that stays after completion.
        mMainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Any exception while building or enqueuing the request is caught and dropped, so
                // the toast is then not shown.
                try {
                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };

                    // requestPermissions returns without waiting for the user's answer, so the
                    // request below is built and enqueued in the same call either way.
                    if (!hasPermissions(activity, permissions)) {
                        ActivityCompat.requestPermissions(activity, permissions, 1);
                    }

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);

                    // Forwards the web view's cookies for this URL, so the download service sends
                    // the same session as the page that started it.
                    String cookies = CookieManager.getInstance().getCookie(url);

                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The name comes from the Content-Disposition header when present, otherwise
                    // from the URL; passing null as the MIME type means the extension is not taken
                    // from the type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, null);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) mMainWebView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(mMainWebView.getContext(), "Downloading File", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        });

        // Hides the toolbox and home button by default; callers show them later with
        // setToolBoxControl.
        if(navBackButton != null) {
            setToolBoxControl(false, null);
        }
    }


    /**
     * Returns true when the context or the array is null, and false as soon as one permission is
     * not granted: with WRITE granted and READ denied, the loop returns false on READ.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onClick(View v) {

        // Matches the ids of the surrounding click areas, not the icons; each branch fades its
        // icon from full opacity to 0.3 as feedback.
        if (v.getId() == R.id.webcontrol_navi_backbutton_area) {

            AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
            navBackButton.startAnimation(buttonClick);

            // Acts on the current view, so while a popup is shown, back and forward move through
            // the popup's history.
            mCurrentWebView.goBack();
        } else if (v.getId() == R.id.webcontrol_navi_nextbutton_area) {

            AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
            navNextButton.startAnimation(buttonClick);

            mCurrentWebView.goForward();
        } else if (v.getId() == R.id.webcontrol_navi_homebutton_area) {

            // Home does nothing unless setToolBoxControl accepted an http or https URL.
            if (isUseHome) {
                AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
                navHomeButton.startAnimation(buttonClick);

                mCurrentWebView.loadUrl(homeUrl);
            }
        } else if (v.getId() == R.id.webcontrol_navi_extmenubutton_area) {

            AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
            extMenuButton.startAnimation(buttonClick);

            Intent sendIntent = new Intent();

            sendIntent.setAction(Intent.ACTION_SEND);

            // Shares the main web view's URL and title, even while a popup is current.
            String strUrl =  mMainWebView.getUrl();

            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mMainWebView.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, strUrl);
            mActivity.startActivity(Intent.createChooser(sendIntent, mContext.getText(R.string.share_string)));

        } else if (v.getId() == R.id.webcontrol_navi_refreshbutton_area) {

            AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
            navRefreshButton.startAnimation(buttonClick);

            mCurrentWebView.reload();
        }
    }

    /**
     * Called for a page's new-window request, with msg carrying the transport from WebView. The
     * new view is filled with the shared clients and a download listener before it is shown, and
     * the JavaScript interfaces are added in addSubWebView.
     */
    public void createPopupWindow(WebView view, final  boolean isDialog, final Message msg) {

        BrowserWebViewFactory factory = new BrowserWebViewFactory(this);
        WebView newWebView = factory.createSubWebView(false);

        // The view must be placed in the transport before sendToTarget, because sending the
        // message is what hands the new view back to WebView to load the requested page.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(newWebView);

        //팝업창에 대한 새로운 wbclient 설정
        newWebView.getSettings().setSupportMultipleWindows(false);
        // Turns off multiple-window support on the popup before giving it the shared clients, so
        // it does not request further windows of its own.
        newWebView.setWebChromeClient(swingWebChromeClient);
        newWebView.setWebViewClient(swingWebClient);

        newWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                try {

                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };

                    if (!hasPermissions(mActivity, permissions)) {
                        ActivityCompat.requestPermissions(mActivity, permissions, 1);
                    }

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);

                    String cookies = CookieManager.getInstance().getCookie(url);

                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // Same download handling as the main view, with the two calls guarded by API
                    // level; permissions are checked against mActivity, which init set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, null));
                    DownloadManager dm = (DownloadManager) mMainWebView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(mMainWebView.getContext(), "Downloading File", Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }
        });

        msg.sendToTarget();

        // Shows the popup right after the transport is sent, so the view is already on screen
        // while its first page loads.
        addSubWebView(newWebView);
    }

    /**
     * The argument must be a SwingWebView, or the cast below throws.
     */
    public void addSubWebView(WebView subWebView){
        //기존 subwebview 는 지운다.

        SwingWebView deleteSubWebView = mSubWebView;

        // The old popup reference is kept aside first, so it can be destroyed only after it has
        // left the layout.
        mSubWebView = (SwingWebView)subWebView;
        // Removes every child of the shared slot, including the main web view, which is then out
        // of the view tree until closeSubWebView adds it back.
        webViewLayout.removeAllViewsInLayout();
        LinearLayout.LayoutParams webParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mSubWebView.setLayoutParams(webParam);
        popupViewGroup.setVisibility(VISIBLE);
        webViewLayout.addView(mSubWebView);

        mCurrentWebView = mSubWebView;

        // Replays every interface registered through addJavascriptInterface, so pages in the popup
        // reach the same objects under the same names as the main view.
        Iterator<String> ks = javascriptInterfaceModules.keySet().iterator();

        while (ks.hasNext()) {
            String key = ks.next();

            mSubWebView.addJavascriptInterface(javascriptInterfaceModules.get(key), key);
        }

        // Destroy failures are ignored; the old view is already detached, so it no longer affects
        // the layout.
        if(deleteSubWebView!=null) {
            try {
                deleteSubWebView.destroy();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * True whenever the current view is not the main one, which is the case from addSubWebView
     * until closeSubWebView.
     */
    public boolean isPopupShowing() {
        return mCurrentWebView != mMainWebView;
    }


    /**
     * Safe to call when no popup exists: it hides the frame and re-adds the main view, and it only
     * destroys the sub view when one has been created.
     */
    public void closeSubWebView() {
        popupViewGroup.setVisibility(GONE);
        webViewLayout.removeAllViewsInLayout();
        // The main view is re-added after the slot is cleared, so it is never in the layout twice.
        webViewLayout.addView(mMainWebView);

        mCurrentWebView = mMainWebView;

        //한번사용된 WebView는 재사용 하지 않도록 한다.
        if(mSubWebView!=null) {
            try {
                mSubWebView.destroy();
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Needs init first, because it writes to mMainWebView. The interface goes to the main view at
     * once, and popups receive it from the map when they are created.
     */
    public void addJavascriptInterface(Object object, String name){

        javascriptInterfaceModules.put(name, object);

        mMainWebView.addJavascriptInterface(object, name);
    }

    @Override
    public void webViewChange(View view, String url, String name) {


        // Passes the change on to the hosting activity when it also implements
        // SwingWebViewChangeInterface, before any toolbox update.
        if(mActivity!=null && mActivity instanceof SwingWebViewChangeInterface){
            ((SwingWebViewChangeInterface)mActivity).webViewChange(view, url, name);
        }


        // Without a toolbox in the layout there are no icons to update.
        if (navBackButton == null) {
            return;
        }

        // The view reported by the web client must be a WebView; its history decides the icons, so
        // a popup's history drives them while it is shown.
        WebView webView = (WebView) view;
        // Back and next each show an enabled or a disabled icon, depending on whether that view
        // can move in that direction.
        if (webView.canGoBack()) {
            navBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_back));
        } else {
            navBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_disable_back));
        }

        if (webView.canGoForward()) {
            navNextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_next));
        } else {
            navNextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_disable_next));
        }
    }


    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private int mOriginalOrientation;
    private FullscreenHolder mFullscreenContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private boolean isShowImageDetail = false;
}
