/*
 * Runs the app's main web-view screen. onCreate picks a layout from SwingVariable flags, requests
 * storage, vibrate and optional location permissions, and binds views and the web view control in
 * setLayoutItem. It then loads a start URL taken from the launching intent or the app's home URL.
 * Toolbar buttons drive back/forward, home, share, a sliding notification list and a config
 * dialog. A server version check either hands off to an update module or downloads an APK and
 * opens the installer when the download completes. onActivityResult passes file-chooser picks and
 * camera or video captures to the callbacks held by the web view's chrome client, and the
 * lifecycle methods pause, resume and destroy the current web view.
 */
package com.belvirio.swing_module.activity.main;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belvirio.swing.ui.control.webview.SwingWebChromeClient;
import com.belvirio.swing.ui.control.webview.SwingWebClient;
import com.belvirio.swing.ui.control.webview.SwingWebViewChangeInterface;
import com.belvirio.swing.ui.control.webview.SwingWebViewControl;
import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.common.CommonActivity;
import com.belvirio.swing_module.fragment.NotificationFragment;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.control.dialog.SetNotificationConfigDialog;
import com.belvirio.swing_module.system.control.webview.javascript.SwingJavascriptModule;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.network.NotificationClientResponseHandler;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.belvirio.swing_module.system.utils.SwingGooglePlayMarketUpdateModule;
import com.belvirio.swing_module.system.utils.SwingUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SwingMainActivity implements SwingWebViewChangeInterface, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request codes compared in onActivityResult: 2 selects the multi-Uri (Uri[]) callback path
     * and 1 selects the single-Uri path.
     */
    private static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2;
    private static final int FILECHOOSER_NORMAL_REQ_CODE = 1;

    /**
     * Built during field initialisation with this activity as its context, so it exists before
     * onCreate runs.
     */
    private SwingGooglePlayMarketUpdateModule swingGooglePlayMarketUpdateModule = new SwingGooglePlayMarketUpdateModule(MainActivity.this);
    public FrameLayout fragmentContentView;
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * When non-null, Back hides the full-screen custom view through the chrome client instead of
     * moving back in history.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private CommonActivity.FullscreenHolder mFullscreenContainer;
    private int mOriginalOrientation;
    public File mTempFile;
    private ValueCallback<Uri> mUploadMessage;

    public SwingWebViewControl getMainWebViewControl() {
        return mainWebViewControl;
    }

    public void setMainWebViewControl(SwingWebViewControl mainWebViewControl) {
        this.mainWebViewControl = mainWebViewControl;
    }

    public ValueCallback<Uri> getFilePathCallbackNormal() {
        return filePathCallbackNormal;
    }

    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    public ValueCallback<Uri[]> getFilePathCallbackLollipop() {
        return filePathCallbackLollipop;
    }

    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    /**
     * Assigned in setLayoutItem. Almost every other method dereferences it, so setLayoutItem must
     * run in onCreate before the URL load, context-menu registration and any lifecycle callback.
     */
    private SwingWebViewControl mainWebViewControl;

    private ViewGroup navigationLayout;
    private View navigationHomeButton;
    private Button navigationNotificationButton;
    private View navigationShareButton;
    private View navigationConfigButton;

    private ViewGroup webviewLayout;
    private View webViewBackButton;
    private View webViewNextButton;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the main web view's back/forward list in the same bundle the activity saves.
        mainWebViewControl.getMainWebView().saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the restored history replaces the page that
        // setWebViewSetting loaded there.
        mainWebViewControl.getMainWebView().restoreState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The static callback on SwingWebChromeClient receives every result, including request
        // code 1 from onCreate, but only while it is set.
        if (SwingWebChromeClient.permissionCallBackInterface != null)
            SwingWebChromeClient.permissionCallBackInterface.doResult(requestCode, permissions, grantResults);
    }


    /**
     * Returns false at the first permission not granted. It returns true when all are granted, and
     * also when context or permissions is null or the array is empty.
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
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only image hits (IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE) get the save item; other
        // long-presses keep just what super added.
        final WebView.HitTestResult webViewHitTestResult = mainWebViewControl.getMainWebView().getHitTestResult();

        if (webViewHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
                || webViewHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            // Menu options for an image.
            menu.add(0, 1, 0, getString(R.string.save_image)).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // For these hit types, getExtra holds the image's URL. Anything that
                            // fails isValidUrl goes to the error toast instead.
                            String DownloadImageURL = webViewHitTestResult.getExtra();

                            if (URLUtil.isValidUrl(DownloadImageURL)) {

                                Uri imageDownloadUri = Uri.parse(DownloadImageURL);

                                getMimeType(imageDownloadUri);

                                //Download Image from URL
                                DownloadManager.Request request = new DownloadManager.Request(imageDownloadUri);
                                request.allowScanningByMediaScanner();


                                String mimeType = "image/*";
                                // The guessed name is forced to an image extension. For example, a
                                // guessed "photo.webp" gives ".webp", which matches none of the
                                // listed extensions, so the file is saved as "photo.jpeg";
                                // "cat.png" is kept as is.
                                String downloadFileName = URLUtil.guessFileName(DownloadImageURL, null, mimeType);

                                String fileExtension = getFileExtension(downloadFileName);

                                if( fileExtension.indexOf(".jpg") >= 0 ||
                                        fileExtension.indexOf(".jpeg") >= 0 ||
                                        fileExtension.indexOf(".png") >= 0 ||
                                        fileExtension.indexOf(".gif") >= 0 ||
                                        fileExtension.indexOf(".tiff") >= 0
                                        ){

                                }else{
                                    downloadFileName = downloadFileName.replace(fileExtension, ".jpeg");
                                }

                                //Name of your downloaded image
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The image is saved in the public Downloads directory, and a
                                // notification appears when it completes.
                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);

                                //Start Downloading Task
                                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                downloadManager.enqueue(request);
                                // The toast appears as soon as the request is queued, not when
                                // DownloadManager finishes.
                                Toast.makeText(MainActivity.this, "Image Downloaded Successfully.", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(MainActivity.this, "Sorry.. Something Went Wrong.", Toast.LENGTH_LONG).show();
                            }

                            // Returning false leaves the click unconsumed.
                            return false;
                        }
                    });

        }
    }

    /**
     * Returns the text from the last dot onward, dot included. For example, "a.b.png" gives
     * ".png", "archive." gives ".", and a name with no dot gives "".
     */
    private String getFileExtension(String fileName) {
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return ""; // empty extension
        }
        return fileName.substring(lastIndexOf);
    }


    public String getMimeType(Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar layout is used only in full mode with the toolbar flag on. With main_empty,
        // the toolbar lookups in setLayoutItem return null, which is why every listener below is
        // null-checked.
        if (!SwingVariable.IS_WEBVIEW_ONLY && SwingVariable.IS_TOOLBAR)
            setContentView(R.layout.main);
        else
            setContentView(R.layout.main_empty);

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.VIBRATE);

        if(SwingVariable.IS_USE_LOCATION_PERMISSION == true) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Location is requested only when IS_USE_LOCATION_PERMISSION is set. The request is
        // asynchronous, so the rest of onCreate continues while the system dialog is shown.
        String[] permissionS =  permissions.toArray(new String[0]);


        if (!hasPermissions(this, permissionS)) {

            int PERMISSION_ALL = 1;
            ActivityCompat.requestPermissions(this, permissionS, PERMISSION_ALL);
        }

        // Must come before setWebViewSetting and registerForContextMenu, because it assigns
        // mainWebViewControl.
        setLayoutItem();

        // The version check runs only on a fresh start (not when the activity is recreated with
        // saved state) and never in web-view-only mode.
        if (savedInstanceState == null) {
            try {
                if(!SwingVariable.IS_WEBVIEW_ONLY)
                    onNewVersion();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        String url = null;
        Intent intent = getIntent();
        if (intent != null && getIntent().getData() != null) {
            String dataUrl = getIntent().getData().toString();
            // 웹 주소(http, https)만 연다: javascript:, file: 같은 주소는 브리지가 있는 웹뷰에 싣지 않는다
            if (URLUtil.isNetworkUrl(dataUrl))
                url = dataUrl;
        }

        if (getIntent() != null) {
            String strIntentUrl = getIntent().getStringExtra("link_url");
            if (URLUtil.isNetworkUrl(strIntentUrl))
                url = strIntentUrl;
        }

        setWebViewSetting(url);

        // All button listeners below are attached only when this layout exists and
        // webViewBackButton was found; otherwise the other buttons get no listener at all.
        webviewLayout = (ViewGroup) findViewById(R.id.swing_main_webview_layout);
        if(webviewLayout != null) {
            if(webViewBackButton != null) {
                webViewBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigates whichever web view is current (main or popup), then notifies
                        // webViewChange with no URL or interface name.
                        mainWebViewControl.getCurrentWebView().goBack();
                        webViewChange(mainWebViewControl.getCurrentWebView(), null, null);

                    }
                });

                if(webViewNextButton != null) {
                    webViewNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mainWebViewControl.getCurrentWebView().goForward();
                            webViewChange(mainWebViewControl.getCurrentWebView(), null, null);
                        }
                    });
                }

                // Toolbar Layout Controls
                if (navigationHomeButton != null) {
                    navigationHomeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is closed first so the home URL loads in the main view.
                            // Clearing history means a later Back sees index 0 and leaves instead
                            // of returning to earlier pages.
                            if (mainWebViewControl.isPopupShowing())
                                mainWebViewControl.closeSubWebView();

                            mainWebViewControl.getMainWebView().loadUrl(SwingSingleton.getInstance().getAppData().getUrl());
                            mainWebViewControl.getMainWebView().clearHistory();
                        }
                    });
                }
                if (navigationShareButton != null) {
                    navigationShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            // Shares the main web view's current URL as plain text, with the page
                            // title as the subject, through a system chooser.
                            String shareBody = mainWebViewControl.getMainWebView().getUrl();
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mainWebViewControl.getMainWebView().getTitle());
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(shareIntent, getText(R.string.share_string)));
                        }
                    });
                }
                if (navigationNotificationButton != null) {
                    navigationNotificationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleNotificationList();
                        }
                    });
                }

                if (navigationConfigButton != null) {
                    navigationConfigButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ConfigDialog(MainActivity.this).show();
                        }
                    });
                }
            }

        }

        // Long-pressing the main web view now reaches onCreateContextMenu.
        registerForContextMenu(mainWebViewControl.getMainWebView());
        onUserRefresh();
        onCheckNewPush();
    }

    private void toggleNotificationList() {
        // The tag must match the one slidingFragmentAdd uses. If the fragment is present, the back
        // stack is popped; otherwise a new fragment is pushed.
        NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG");
        if (notificationFragment != null) {
            slidingFragmentRemove();
        } else
            slidingFragmentAdd(new NotificationFragment(), "FRAGMENT_NOTIFICATION_TAG");
    }

    /**
     * Unlike toggleNotificationList, this only ever opens the list; an already shown list is left
     * alone.
     */
    public void showNotificationList() {
        NotificationFragment notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG");
        if (notificationFragment == null) {
            slidingFragmentAdd(new NotificationFragment(), "FRAGMENT_NOTIFICATION_TAG");
        }
    }

    /**
     * Sends the platform, the installed versionName and the app id to the version-check endpoint.
     * Nothing happens unless compareVersion of the server's version_value against the installed
     * version is above zero. Product type "P" is handed to the update module unless update_flag is
     * "I". Other products download an APK from the builder: flag "M" starts the download at once,
     * "O" asks first, and any other flag does nothing.
     */
    private void onNewVersion() throws PackageManager.NameNotFoundException {

        SwingAsyncHttpClient client = new SwingAsyncHttpClient(MainActivity.this);

        final RequestParams params = new RequestParams();
        final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        params.add("platform", "AND");
        params.add("currentVersion", versionName);
        params.add("appId", "YOUR_APP_ID");


        client.get(SwingVariable.getSwingAPIServerHttpUrl("/mobile/version-check"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Map<String, Object> jsonMap = SwingUtils.jsonObjectToMap(response);
                    // Any missing key makes getString throw a JSONException, which is caught below
                    // and skips the update.
                    JSONObject version = (JSONObject) jsonMap.get("version");

                    if (SwingUtils.compareVersion(version.getString("version_value"), versionName) > 0) {
                        String updateFlag = version.getString("update_flag");

                        if ("P".equals(version.getString("product_type"))) {
                            if (!"I".equals(updateFlag)) {
                                swingGooglePlayMarketUpdateModule.doCheckUpdate(MainActivity.this, updateFlag);
                            }
                        } else {
                            // 스토어 밖의 제품: 앱 빌더에서 APK 를 받아 설치한다.
                            String fileName = getPackageManager().getApplicationLabel(getApplicationInfo()) + "_" + version.getString("version_value") + ".apk";
                            String downloadUrl = SwingVariable.getSwingAPIServerHttpUrl("/maker/version-download-apk?versionCode=" + version.getString("version_id"));
                            if ("M".equals(updateFlag)) {
                                SwingAndroidUtils.showSwingDialog("필수 업데이트 버전이 존재합니다. 업데이트를 진행하겠습니다.", MainActivity.this);
                                downloadUpdate(MainActivity.this, fileName, downloadUrl);
                            } else if ("O".equals(updateFlag)) {
                                // The handler starts downloadUpdate only when the dialog reports
                                // success through its onSuccess.
                                SwingAndroidUtils.showSwingDialog(getResources().getString(R.string.come_out_new_version), getResources().getString(R.string.update),
                                        getResources().getString(R.string.later), MainActivity.this, new UpdateDownloadResponseHandler(MainActivity.this, fileName, downloadUrl));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Any failed check, network or HTTP, is shown as a server disconnect.
                SwingAndroidUtils.showSwingDialog(getResources().getString(R.string.disconnect_server), MainActivity.this);
            }
        });
    }



    /**
     * Downloads the APK to Downloads/fileName, then opens the system installer when the matching
     * download completes. The receiver is registered on this activity and unregisters itself after
     * launching the installer.
     */
    public void downloadUpdate(Context context, String fileName, String downloadUrl) {

        DownloadManager manager;
        BroadcastReceiver onComplete;


        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        String tempPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/";
        String savePath = tempPath + fileName;

        final Uri fileUri = Uri.parse("file://" + savePath);

        File file = new File(savePath);

        // Removes a leftover file of the same name before the new download is written to that
        // path.
        if(file.exists())
            file.delete();


        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(downloadUrl));


        request.setDestinationUri(fileUri);

        // The id returned here is captured so the receiver can ignore completion broadcasts for
        // other downloads.
        final long downloadId = manager.enqueue(request);

        onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // 다른 다운로드(저장한 이미지 등)의 완료는 건너뛴다
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                    return;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(ctx, context.getPackageName() + ".provider", file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(install);
                    unregisterReceiver(this);

                }else{
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.setDataAndType(fileUri, "application/vnd.android.package-archive");

                    startActivity(install);

                    unregisterReceiver(this);
                }
            }
        };

        registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public Uri getFileUri(Context context, File file) {

        // The authority is the application package plus a fixed suffix. FileProvider accepts it
        // only if a provider with that exact authority is declared for the app.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".HelperClasses.GenericFileProvider", file);
    }

    /**
     * In web-view-only mode, refreshing does nothing. Otherwise the base refresh runs first and
     * then the notification badge is updated.
     */
    @Override
    public void onUserRefresh() {
        if(!SwingVariable.IS_WEBVIEW_ONLY) {
            super.onUserRefresh();
            getNotificationCount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK goes through the chooser handling. Any other result cancels the Uri[]
        // callback with null and defers to super.
        if (resultCode == RESULT_OK) {
            // Single-Uri path: the data string wins, otherwise clip data is collected. Only the
            // first Uri reaches the callback, so a three-item clip delivers just result[0]; with
            // neither source, it delivers null.
            if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {


                if (mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackNormal() == null) {

                    return;
                }

                Uri result[] = null;

                if (intent.getDataString() != null) {

                    result = new Uri[]{Uri.parse(intent.getDataString())};

                } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                        intent.getClipData() != null) {

                    int size = intent.getClipData().getItemCount();
                    result = new Uri[size];
                    for(int i = 0; i < size; i++) {
                        result[i] = intent.getClipData().getItemAt(i).getUri();
                    }


                }


                mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackNormal().onReceiveValue(result == null ? null : result[0]);
                // Clearing the held callback ensures the same callback is never answered twice.
                mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackNormal(null);



            }
            else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
                if (mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop() == null) {

                    return;
                }


                // This condition is false only when the intent carries no data or clip data, a
                // camera URI is set and that file exists. In that case the else branch further
                // down delivers the camera photo. Otherwise, the nested test applies the same rule
                // to the video capture URI.
                if( intent != null && intent.getData() != null ||
                        intent != null && intent.getClipData() != null ||
                        mainWebViewControl.getCameraImageUri() == null ||
                        !DocumentFile.fromSingleUri(this, mainWebViewControl.getCameraImageUri()).exists() ) {


                    if( intent != null && intent.getData() != null  ||
                            intent != null && intent.getClipData() != null  ||
                            mainWebViewControl.getVideoCaptureImageUri() == null  ||
                            !DocumentFile.fromSingleUri(this, mainWebViewControl.getVideoCaptureImageUri()).exists() ) {

                        Uri result[] = null;

                        // A multi-select pick delivers every clip item. Otherwise the data string
                        // becomes a one-element array, and with neither source the callback gets
                        // null.
                        if(intent != null && intent.getClipData() != null) {
                            result = new Uri[intent.getClipData().getItemCount()];


                            for( int i=0; i<intent.getClipData().getItemCount(); i++){
                                result[i] = intent.getClipData().getItemAt(i).getUri();
                            }



                            mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop().onReceiveValue(result);
                            mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackLollipop(null);

                        }else{
                            if (null == intent) {
                                intent = new Intent();
                            }
                            if (intent.getDataString() != null) {
                                result = new Uri[]{Uri.parse(intent.getDataString())};
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                                    intent.getClipData() != null) {

                                int size = intent.getClipData().getItemCount();
                                result = new Uri[size];
                                for(int i = 0; i < size; i++) {
                                    result[i] = intent.getClipData().getItemAt(i).getUri();
                                }


                            }

                            mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop().onReceiveValue(result);
                            mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackLollipop(null);
                        }



                    } else {

                        if (null == intent) {
                            intent = new Intent();
                        }
                        // Video capture: the intent's data is filled with the capture URI so
                        // parseResult returns it as a one-element array.
                        if (intent.getData() == null) {
                            intent.setData(mainWebViewControl.getVideoCaptureImageUri());
                        }

                        // parseResult exists only on Lollipop and later. On older versions no
                        // value is delivered, but the callback and the URI are still cleared.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop().onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                        }

                        mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackLollipop(null);
                        mainWebViewControl.setVideoCaptureImageUri(null);


                    }

                } else {
                    if (null == intent) {
                        intent = new Intent();
                    }
                    // Camera capture: the intent's data is filled with the camera URI when the
                    // camera app returned none. That URI is then reset so a later pick is not
                    // mistaken for a capture.
                    if (intent.getData() == null) {
                        intent.setData(mainWebViewControl.getCameraImageUri());
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop().onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    }
                    mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackLollipop(null);
                    mainWebViewControl.setCameraImageUri(null);

                }
            }
        } else {
            if (mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop() != null) {
                mainWebViewControl.getSwingWebChromeClient().getFilePathCallbackLollipop().onReceiveValue(null);
                mainWebViewControl.getSwingWebChromeClient().setFilePathCallbackLollipop(null);
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {

        // Back is handled in this order: close the notification list if it is on top; otherwise,
        // if the current web view has history (index above 0), hide a custom view or go back;
        // otherwise close a popup, and only then leave the activity.
        Fragment f = getTopStackFragment();

        if (f != null && f instanceof NotificationFragment) {
            slidingFragmentRemove();
        } else  if (mainWebViewControl.getCurrentWebView().copyBackForwardList().getCurrentIndex() > 0) {
            if (mCustomView != null) {
                mainWebViewControl.getSwingWebChromeClient().onHideCustomView();
            } else if(mainWebViewControl.getCurrentWebView().canGoBack()) {
                mainWebViewControl.getCurrentWebView().goBack();
            }
        } else {
            if (mainWebViewControl.isPopupShowing()) {
                mainWebViewControl.closeSubWebView();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        // WebView timers are process-wide, so resumeTimers restarts JavaScript timers for every
        // web view, not only the current one.
        mainWebViewControl.getCurrentWebView().resumeTimers();
        mainWebViewControl.getCurrentWebView().onResume();

        super.onResume();

        // CookieSyncManager is needed only before Lollipop; later versions sync cookies without
        // it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the process-wide WebView timers together with the current view; onResume undoes
        // both.
        mainWebViewControl.getCurrentWebView().pauseTimers();
        mainWebViewControl.getCurrentWebView().onPause();

        super.onPause();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
        try
        {
            // Exceptions from the reflective lookup or invocation are only printed and never stop
            // onPause.
            Class<?> webview = Class.forName("android.webkit.WebView");
            Method onPause = webview.getMethod("onPause", (Class[]) null);
            onPause.invoke(mainWebViewControl.getCurrentWebView(), (Object[]) null);
        }
        catch(Exception e)
        { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {

        // Runs SwingUtils.recursiveRecycle over the whole view tree and requests a collection
        // before the current web view is destroyed.
        SwingUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();

        // Only the view returned by getCurrentWebView is destroyed here, and this happens before
        // super.onDestroy.
        mainWebViewControl.getCurrentWebView().destroy();

        super.onDestroy();
    }


    /**
     * The fragment list may contain null slots, so it is scanned from the end for the last
     * non-null entry. For example, [A, null] gives A. If every slot is null, the result is null.
     */
    protected Fragment getTopStackFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null)
            return null;
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null)
                return fragment;
        }
        if (fragments.size() > 0)
            return fragments.get(fragments.size() - 1);
        return null;
    }

    //=========== Control Elements ===================
    public void setLayoutItem() {

        // In main_empty, the toolbar ids may be absent, and these fields then stay null.
        navigationLayout = (ViewGroup) findViewById(R.id.navi_layout);
        webViewBackButton = findViewById(R.id.before_webview_navi_button);
        webViewNextButton = findViewById(R.id.next_webview_navi_button);

        navigationLayout = (ViewGroup) findViewById(R.id.navi_layout);
        navigationHomeButton = findViewById(R.id.navi_webview_home);
        navigationNotificationButton = (Button) findViewById(R.id.navi_notify_button);
        navigationShareButton = findViewById(R.id.navi_share_button);
        navigationConfigButton = findViewById(R.id.navi_config_button);

        mainWebViewControl = (SwingWebViewControl) findViewById(R.id.main_webview_control);
        // init must run before the web client, JavaScript interface and home URL are configured on
        // the control.
        mainWebViewControl.init(this);
        mainWebViewControl.getSwingWebClient().setWebClientInterface(new SwingWebClient.SwingWebClientInterface() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {

            }

        });

        // Page scripts reach SwingJavascriptModule through the global name
        // "SwingJavascriptInterface".
        mainWebViewControl.addJavascriptInterface(new SwingJavascriptModule(this), "SwingJavascriptInterface");

        // The home URL comes from the app data held by SwingSingleton, the same URL the home
        // button loads.
        mainWebViewControl.setHomeUrl(SwingSingleton.getInstance().getAppData().getUrl());
    }

    public void setWebViewSetting(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hardware acceleration is requested on Honeycomb and later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Fallback chain: the url argument, then the "url" extra, then the app's home URL. A popup
        // is always closed first so the page loads in the main web view.
        if(url == null) {


            String intentUrl = getIntent().getStringExtra("url");
            if (intentUrl == null) {
                mainWebViewControl.closeSubWebView();
                mainWebViewControl.getMainWebView().loadUrl(SwingSingleton.getInstance().getAppData().getUrl() );
            } else {
                mainWebViewControl.closeSubWebView();
                mainWebViewControl.getMainWebView().loadUrl(intentUrl);
            }
        }
        else {
            mainWebViewControl.closeSubWebView();
            mainWebViewControl.getMainWebView().loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Closes any popup so the URL always lands in the main web view.
        mainWebViewControl.closeSubWebView();
        mainWebViewControl.getMainWebView().loadUrl(url);
    }

    // 공통모듈
    @Override
    public void getNotificationCount() {
        NotificationClient.getNotificationCount(this, new NotificationClientResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String resultStr) {
                // The network callback may arrive off the main thread, so the button is updated on
                // the UI thread. Counts longer than two characters are shown as "N": "5" stays
                // "5", while "100" becomes "N".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (navigationNotificationButton != null) {
                            if (resultStr.length() > 2) {
                                navigationNotificationButton.setText("N");
                            } else {
                                navigationNotificationButton.setText(resultStr);
                            }
                        }
                    }
                });
            }
        });

    }


    /**
     * Places the fragment in main_notification_layout and pushes a back-stack entry, so
     * slidingFragmentRemove or Back can undo it. commit runs asynchronously.
     */
    public void slidingFragmentAdd(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        FrameLayout contentLayout = (FrameLayout) findViewById(R.id.main_notification_layout);
        ft.add(contentLayout.getId(), fragment, tag);
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.slide_down_object_animator, R.anim.slide_up_object_animator,
                R.anim.slide_down_object_animator, R.anim.slide_up_object_animator);
        ft.show(fragment);
        ft.commit();
    }

    public void slidingFragmentRemove() {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back-stack entry, whatever it holds. The pop runs asynchronously.
        fm.popBackStack();
    }

    @Override
    public void webViewChange(View view, String url, String interfaceName ) {
        mainWebViewControl.getCurrentWebView();

        try {
            // Acts only when a URL starting with "swing2adconfig" is reported from
            // shouldOverrideUrlLoading, and then shows the notification settings dialog. Any
            // exception, including one from the null url sent by the back/forward buttons, is
            // swallowed.
            if (url.startsWith("swing2adconfig") && "shouldOverrideUrlLoading".equals(interfaceName)) {

                SetNotificationConfigDialog setNotificationConfigDialog = new SetNotificationConfigDialog(this);
                setNotificationConfigDialog.show();
            }
        } catch(Exception e) {

        }
    }

}
