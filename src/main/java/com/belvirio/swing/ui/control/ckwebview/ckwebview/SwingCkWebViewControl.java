/*
 * Hosts an XWalkView browser inside a LinearLayout with a toolbar (back, forward, home, share,
 * refresh), a loading progress bar and a popup area for windows opened by page script. init must
 * run first: it sets the global XWalk preferences, inflates the layout, wires the toolbar areas to
 * onClick, attaches a resource client, UI client and download listener to the main view, and hides
 * the toolbar. A page's new-window request goes from UIClient to createPopupWindow, which builds a
 * child view and hands it to addSubWebView. The child then replaces the main view in the shared
 * container until closeSubWebView puts the main one back. mCurrentWebView tracks whichever of the
 * two is showing, and interfaces registered through addJavascriptInterface are stored so every
 * popup receives them too.
 */
package com.belvirio.swing.ui.control.ckwebview.ckwebview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belvirio.swing.ui.control.webview.R;
import com.belvirio.swing.ui.control.webview.SwingWebViewChangeInterface;

import java.util.HashMap;
import java.util.LinkedList;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.internal.XWalkCookieManagerInternal;

/**
 * Serves as the click listener for the five toolbar areas, and is passed as the
 * SwingWebViewChangeInterface argument to every SwingCkWebClient it creates.
 */
public class SwingCkWebViewControl extends LinearLayout implements SwingWebViewChangeInterface ,View.OnClickListener{

    /**
     * Set by every constructor; popup views, the popup download service and the share chooser
     * title all use it.
     */
    private Context mContext;
    /**
     * Assigned only in init, so getActivity returns null before init has run.
     */
    private Activity mActivity;

    /**
     * View.inflate with this control as root attaches the inflated children and returns the root,
     * so this field refers to the control itself.
     */
    private ViewGroup mControlLayout;
    private ViewGroup mToolBoxView;
    private SwingCkWebView mMainWebView;
    /**
     * Non-null only while a popup is showing; closeSubWebView sets it back to null.
     */
    private XWalkView mSubWebView;
    /**
     * Always either the main view or the popup currently attached to webViewLayout.
     */
    private XWalkView mCurrentWebView;

    private ProgressBar progressBar;

    private ViewGroup webViewLayout;
    private ViewGroup popupViewGroup;
    private ImageButton popupcloseButton;
    private ImageView navBackButton;
    private ImageView navNextButton;
    private ImageView navHomeButton;
    private ImageView navRefreshButton;
    private ImageView extMenuButton;

    /**
     * The home button loads this URL. init passes null through setToolBoxControl, so it stays null
     * until a caller supplies one.
     */
    private String homeUrl;

    /**
     * None of the constructors inflate anything, and every view field stays null until init runs,
     * so toolbar or popup calls made earlier throw NullPointerException.
     */
    public SwingCkWebViewControl(Context context) {
        super(context);
        this.mContext = context;
    }

    public SwingCkWebViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public SwingCkWebViewControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * Holds the upload callback handed to openFileChooser so a caller can retrieve it through
     * getFilePathCallback; this class never invokes it.
     */
    private ValueCallback filePathCallback;

    public ValueCallback getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    /**
     * Stops at the first permission that is not granted. For example, with storage granted and
     * camera denied it returns false at the third entry. A null context, a null array or an empty
     * array all yield true.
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

    public Activity getActivity() {
        return mActivity;
    }

    public XWalkView getCurrentWebView() {
        return mCurrentWebView;
    }

    public SwingCkWebView getMainWebView() {
        return this.mMainWebView;
    }

    /**
     * GONE removes the toolbar from the layout entirely instead of leaving blank space. The home
     * URL is overwritten on every call, even with null.
     */
    public void setToolBoxControl(boolean visible,String homeUrl){
        if(visible == false){
            this.mToolBoxView.setVisibility(View.GONE);
        }else{
            this.mToolBoxView.setVisibility(View.VISIBLE);
        }
        this.homeUrl = homeUrl;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public void init(Activity activity){
        try {
            // These values apply globally to XWalk views. They are set before the layout is
            // inflated below, so they are in place when the main view is created from it. Enabling
            // multiple windows and script-opened windows is what lets pages reach
            // UIClient.onCreateWindowRequested.
            XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT,true);
            XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS,true);
            XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW,true);
            XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW,false);
            XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE,true);
        }catch (Exception e){

        }

        mActivity = activity;
        mControlLayout = (ViewGroup)inflate(mActivity,R.layout.ckwebview_control_layout,this);
        mToolBoxView = (ViewGroup) mControlLayout.findViewById(R.id.webcontrol_toolbox_view);

        mMainWebView   = (SwingCkWebView) mControlLayout.findViewById(R.id.swing_ckweb_view);
        progressBar     = (ProgressBar) mControlLayout.findViewById(R.id.swing_web_view_loading_progressbar);

        webViewLayout   = (ViewGroup) mControlLayout.findViewById(R.id.swing_main_webview_layout);
        popupViewGroup   = (ViewGroup)  mControlLayout.findViewById(R.id.swing_webview_popup_layout);
        // The popup frame with its close button stays hidden until addSubWebView shows it.
        popupViewGroup.setVisibility(GONE);
        popupcloseButton = (ImageButton) mControlLayout.findViewById(R.id.swing_webview_popup_close_button);

        navBackButton  = (ImageView) mControlLayout.findViewById(R.id.webcontrol_before_webview_navi_button);
        navNextButton  = (ImageView) mControlLayout.findViewById(R.id.webcontrol_next_webview_navi_button);
        navHomeButton  = (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_webview_home);
        extMenuButton =  (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_extmenu_button);
        navRefreshButton = (ImageView) mControlLayout.findViewById(R.id.webcontrol_navi_refresh_button);

        LinearLayout backbuttonLayout = (LinearLayout)  mControlLayout.findViewById(R.id.webcontrol_navi_backbutton_area);
        LinearLayout nextbuttonLayout = (LinearLayout)  mControlLayout.findViewById(R.id.webcontrol_navi_nextbutton_area);
        LinearLayout homebuttonLayout = (LinearLayout)  mControlLayout.findViewById(R.id.webcontrol_navi_homebutton_area);
        LinearLayout extmenubuttonLayout = (LinearLayout)  mControlLayout.findViewById(R.id.webcontrol_navi_extmenubutton_area);
        LinearLayout refreshtbuttonLayout = (LinearLayout)  mControlLayout.findViewById(R.id.webcontrol_navi_refreshbutton_area);

        // The listeners go on the surrounding area layouts rather than the icons, so a tap
        // anywhere in an area counts; onClick tells the areas apart by these ids.
        backbuttonLayout.setOnClickListener(this);
        nextbuttonLayout.setOnClickListener(this);
        homebuttonLayout.setOnClickListener(this);
        extmenubuttonLayout.setOnClickListener(this);
        refreshtbuttonLayout.setOnClickListener(this);

        popupcloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSubWebView();
            }
        });

        // Until a popup opens, the main view is the current view.
        mCurrentWebView = mMainWebView;
        mXWalkViewHistory.add(mMainWebView);

        SwingCkWebClient swingWebResourceClient = new SwingCkWebClient(mMainWebView,getActivity(),SwingCkWebViewControl.this);
        mMainWebView.setResourceClient(swingWebResourceClient);
        mMainWebView.setUIClient(new UIClient(mMainWebView));

        mMainWebView.setZOrderOnTop(false);

        // Builds a DownloadManager request that carries the cookies stored for that URL and the
        // page's user agent, so the download is sent with the same session as the page. The file
        // is saved to the public Downloads directory under a name guessed from the URL,
        // disposition and MIME type, and the system notification stays after completion.
        mMainWebView.setDownloadListener(new XWalkDownloadListener(mMainWebView.getContext())
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                try {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    XWalkCookieManagerInternal cookieManager = new XWalkCookieManagerInternal();
                    String cookies = cookieManager.getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");

                    System.out.println(contentDisposition);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) mMainWebView.getContext().getSystemService(mMainWebView.getContext().DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(mMainWebView.getContext(), "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                } catch (Exception exx ){
                }
            }
        });

        swingWebResourceClient.setProgressChangeInterface(new SwingCkWebClient.SwingWebViewProgressChangeInterface() {
            @Override
            public void onProgressChanged(XWalkView xWalkView, int i) {

                // Values below 100 show the bar and set its level, so 40 gives a visible bar at
                // 40. At 100 or more the level resets to 0 and the bar becomes INVISIBLE, which
                // keeps its space in the layout, so the next load starts from an empty bar.
                if(i < 100){
                   if(progressBar.getVisibility() == View.INVISIBLE || progressBar.getVisibility() == View.GONE){
                       progressBar.setVisibility(View.VISIBLE);
                   }

                   progressBar.setProgress(i);
                }else if(i >=  100){
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });

        // By default the toolbar is hidden and homeUrl is null; a caller enables both with
        // setToolBoxControl(true, url).
        setToolBoxControl(false,null);
    }


    private LinkedList<XWalkView> mXWalkViewHistory = new LinkedList<XWalkView>();
    /**
     * Keyed by interface name, so registering a second object under the same name replaces the
     * first; addSubWebView replays every entry onto each new popup.
     */
    private HashMap<String,Object> javascriptInterfaceModules = new HashMap<>();
    private boolean isShowImageDetail = false;

    /**
     * The object reaches the main view immediately, but an already open popup does not get it;
     * only popups created afterwards do.
     */
    public void addJavascriptInterface(Object object, String name){
        javascriptInterfaceModules.put(name,object);
        this.mMainWebView.addJavascriptInterface(object,name);
    }

    /**
     * The cast throws ClassCastException for anything but an XWalkView. The back and next icons
     * switch between enabled and disabled drawables according to that view's history, while the
     * toolbar buttons themselves always navigate the main view.
     */
    @Override
    public void webViewChange(View view, String url, String name) {
       XWalkView webview = (XWalkView) view;
        if(webview.getNavigationHistory().canGoBack()){
            navBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_back));
        }else{
            navBackButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_disable_back));
        }

        if(webview.getNavigationHistory().canGoForward()){
            navNextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_next));
        }else{
            navNextButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_webview_disable_next));
        }
    }

    /**
     * Each branch fades its icon from full to 30% opacity as tap feedback and then acts on
     * mMainWebView, never on an open popup.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.webcontrol_navi_backbutton_area){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
            navBackButton.startAnimation(anim);
            // Steps exactly one entry back in the main view's history; a step of 1 forward is
            // taken the same way below.
            mMainWebView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD,1);
        }else if(view.getId() == R.id.webcontrol_navi_nextbutton_area){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
            navNextButton.startAnimation(anim);
            mMainWebView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD,1);
        }else if(view.getId() == R.id.webcontrol_navi_homebutton_area){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
            navHomeButton.startAnimation(anim);
            // Loads whatever homeUrl holds at click time, including null if the toolbar was
            // enabled without one.
            this.mMainWebView.load(this.homeUrl,null);
        }else if(view.getId() == R.id.webcontrol_navi_extmenubutton_area){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
            extMenuButton.startAnimation(anim);

            // Shares the main page as plain text, with its title as subject and its URL as body,
            // through a chooser titled with the share_string resource.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            String url = this.mMainWebView.getUrl();
            share.putExtra(Intent.EXTRA_SUBJECT,mMainWebView.getTitle());
            share.putExtra(Intent.EXTRA_TEXT,url);
            mActivity.startActivity(Intent.createChooser(share, mContext.getText(R.string.share_string)));
        }else if(view.getId() == R.id.webcontrol_navi_refreshbutton_area){
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
            navRefreshButton.startAnimation(anim);
            mMainWebView.reload(XWalkView.RELOAD_NORMAL);
        }
    }

    /**
     * A separate instance is attached to the main view and to every popup. Apart from window
     * creation, window closing and file choosing, each callback defers to XWalkUIClient.
     */
    class UIClient extends XWalkUIClient {


        public UIClient(XWalkView xwalkView) {
            super(xwalkView);
        }

        /**
         * Returning true reports the request as handled; createPopupWindow returns the new view
         * through the callback.
         */
        @Override
        public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
            createPopupWindow(view,callback);
            return true;

        }

        @Override
        public void onIconAvailable(XWalkView view, String url, Message startDownload) {
            super.onIconAvailable(view, url, startDownload);

        }

        @Override
        public void onReceivedIcon(XWalkView view, String url, Bitmap icon) {
            super.onReceivedIcon(view, url, icon);
        }


        @Override
        public void onRequestFocus(XWalkView view) {
            super.onRequestFocus(view);
        }


        /**
         * Whichever view script closes, an open popup is the one removed. Only when no popup is
         * open does default handling run, for example when the main page calls window.close.
         */
        @Override
        public void onJavascriptCloseWindow(XWalkView view) {
            if(!closeSubWebView()){
                super.onJavascriptCloseWindow(view);
            }
        }

        @Override
        public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type,
                                               String url, String message, String defaultValue, XWalkJavascriptResult result) {
            return super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
        }

        @Override
        public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
            super.onFullscreenToggled(view, enterFullscreen);
        }

        @Override
        public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(XWalkView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
        }

        @Override
        public boolean onConsoleMessage(XWalkView view, String message, int lineNumber,
                                        String sourceId, ConsoleMessageType messageType) {
            return super.onConsoleMessage(view, message, lineNumber, sourceId, messageType);
        }

        @Override
        public void onReceivedTitle(XWalkView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
        }

        /**
         * When any of the three permissions is missing, they are requested with request code 1,
         * yet the chooser opens right away without waiting for the user's answer. In both branches
         * the upload callback is then stored for getFilePathCallback.
         */
        @Override
        public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFileMessage, String acceptType, String capture) {
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };

            Activity activity = getActivity();
            if (!hasPermissions(activity, PERMISSIONS))
            {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        PERMISSIONS,
                        1
                );
                super.openFileChooser(view,uploadFileMessage,acceptType,capture);
                setFilePathCallback(uploadFileMessage);
                android.util.Log.d("fchooser", "Opened file chooser.");
            }
            else
            {
                super.openFileChooser(view,uploadFileMessage,acceptType,capture);
                setFilePathCallback(uploadFileMessage);
                android.util.Log.d("fchooser", "Opened file chooser.");
            }
        }
    }

    public void destory(){

    }

    /**
     * A black frame that returns true for every touch, so touches are consumed here and never
     * reach the views beneath it.
     */
    protected static class FullscreenHolder extends FrameLayout {

        /**
         * The background comes from the platform's black color resource through the given context.
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }

    /**
     * The child gets its own SwingCkWebClient and UIClient, so window requests from inside a popup
     * come back to this method. The child is attached and shown before the callback hands it back
     * to XWalk to load the new window's content.
     */
    public void createPopupWindow(XWalkView parent,ValueCallback<XWalkView> callback){
        XWalkView child = new XWalkView(mContext,mActivity);
        child.setResourceClient(new SwingCkWebClient(child,getActivity(),SwingCkWebViewControl.this));
        child.setUIClient(new UIClient(child));
        // Downloads from popups are handled like those in the main view, but this listener also
        // trims the disposition and sets the notification title.
        child.setDownloadListener(new XWalkDownloadListener(mContext)
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                try {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    XWalkCookieManagerInternal cookieManager = new XWalkCookieManagerInternal();
                    String cookies = cookieManager.getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // Keep only the first two parts of the content disposition for the file name guess
                    String[] splited = contentDisposition.split(";");
                    // For example, "attachment; filename=a.pdf; size=10" splits into three parts
                    // and becomes "attachment; filename=a.pdf"; two or fewer parts pass unchanged.
                    // A null disposition throws at split and the catch ends the attempt without
                    // enqueueing.
                    if(splited.length > 2){
                        contentDisposition = splited[0]+";"+splited[1];
                    }
                    // The notification title uses the same guessed name as the destination file
                    // below.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));

                    System.out.println(contentDisposition);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) mContext.getSystemService(mContext.DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(mContext, "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                } catch (Exception exx ){
                }
            }
        });

        addSubWebView(child);
        callback.onReceiveValue(child);
    }

    public void addSubWebView(XWalkView childView){
        // a popup opened from a popup replaces it: the one it replaces is released
        if(this.mSubWebView != null){
            this.mSubWebView.onDestroy();
        }
        this.mSubWebView = childView;
        // This removes the main view or the previous popup from the container without destroying
        // the main view, so its page and history survive for closeSubWebView to re-add. The
        // addView below triggers the layout pass that removeAllViewsInLayout does not request.
        webViewLayout.removeAllViewsInLayout();

        LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mSubWebView.setLayoutParams(params);
        this.mSubWebView.setVisibility(View.VISIBLE);
        popupViewGroup.setVisibility(VISIBLE);
        webViewLayout.addView(this.mSubWebView);
        // From here on getCurrentWebView returns the popup.
        mCurrentWebView = mSubWebView;

        // Each stored interface is added to the popup under its original name, so script in the
        // popup sees the same objects as the main page.
        for(String key : javascriptInterfaceModules.keySet()){
            this.mSubWebView.addJavascriptInterface(javascriptInterfaceModules.get(key),key);
        }
    }


    /**
     * Returns true when a popup was destroyed and the main view restored, false when none was
     * open. The popup frame is hidden in both cases.
     */
    public boolean closeSubWebView(){
        popupViewGroup.setVisibility(GONE);
        if(this.mSubWebView != null){
            mSubWebView.onDestroy();

            webViewLayout.removeAllViewsInLayout();
            // The main view is re-added with the layout params it kept when it was removed, and it
            // becomes the current view again before the popup reference is cleared.
            webViewLayout.addView(mMainWebView);
            mCurrentWebView = mMainWebView;
            this.mSubWebView = null;
            return true;
        }else{
            return false;
        }
    }
}
