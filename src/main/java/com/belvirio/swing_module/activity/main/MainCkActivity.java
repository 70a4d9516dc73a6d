/*
 * Hosts the app's main screen, which is a bridge web view control plus an optional navigation bar,
 * with the layout chosen by SwingVariable.IS_WEBVIEW_ONLY. onCreate inflates the layout, may start
 * a server version check, requests storage and vibrate permissions, and binds views through
 * setLayoutItem. It then picks the start URL, loads it through setWebViewSetting, wires the
 * navigation buttons, and refreshes user and notification data. Nearly every method uses
 * mCkWebViewControl, so setLayoutItem must bind it before any of them run. The control reports
 * page changes back through webViewChange, which keeps the back and forward arrow icons in step
 * with the history.
 */
package com.belvirio.swing_module.activity.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvirio.swing.ui.control.ckwebview.ckwebview.SwingCkWebView;
import com.belvirio.swing.ui.control.ckwebview.ckwebview.SwingCkWebViewControl;
import com.belvirio.swing.ui.control.webview.SwingWebViewChangeInterface;
import com.belvirio.swing_module.R;
import com.belvirio.swing_module.fragment.NotificationFragment;
import com.belvirio.swing_module.system.control.ckwebview.javascript.SwingCkJavascriptModule;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.network.NotificationClientResponseHandler;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.belvirio.swing_module.system.utils.SwingGooglePlayMarketUpdateModule;
import com.belvirio.swing_module.system.utils.SwingUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkNavigationHistory;

public class MainCkActivity extends SwingMainActivity implements SwingWebViewChangeInterface
{

    private ImageView webViewBackImage;
    private ImageView webViewNextImage;
    private View navigationHomeButton;
    private View navigationNotificationButton;
    private View navigationRefreshButton;
    private View navigationShareButton;
    private View navigationConfigButton;
    private View navigationMenuButton;
    private ViewGroup webViewBackButton;
    private ViewGroup webViewNextButton;
    private ViewGroup navigationLayout;

    /**
     * Bound in setLayoutItem during onCreate. State save and restore, the back key and activity
     * results all use it directly, so they rely on onCreate having bound it first.
     */
    private SwingCkWebViewControl mCkWebViewControl;
    /**
     * Each config button click replaces it with a fresh dialog, so only the latest instance is
     * kept.
     */
    private ConfigDialog configDialog                                                   = null;
    private SwingGooglePlayMarketUpdateModule swingGooglePlayMarketUpdateModule         = null;

    /**
     * MainCkActivity 초기실행
     *
     */
    public MainCkActivity()
    {
        // Created in the constructor, before onCreate. The version check uses it later when the
        // server reports an update of product type P.
        this.swingGooglePlayMarketUpdateModule          = new SwingGooglePlayMarketUpdateModule( this );
    }


    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // The main web view's history goes into the same bundle the framework saves.
        // onRestoreInstanceState reads it back from that bundle.
        mCkWebViewControl.getMainWebView().saveState( outState );
    }

    @Override
    public void onBackPressed()
    {
        // closeSubWebView returns false when there was no sub web view to close, and only then
        // does the default back handling run. As a result, back first dismisses an open sub view.
        if( !mCkWebViewControl.closeSubWebView() ) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
        mCkWebViewControl.getMainWebView().restoreState( savedInstanceState );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * 필요한 권한이 모두 허용되어 있는지 체크
     *
     * @param context
     * @param permissions
     * @return
     */
    public boolean hasPermissions( Context context, String... permissions )
    {
        // A null context or a null array skips the loop and yields true, and so does an empty
        // array. The first permission that is not granted returns false at once.
        if ( context != null && permissions != null )
        {
            for ( String permission : permissions )
            {
                if ( ActivityCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED )
                {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // 1. Activity Create
        super.onCreate( savedInstanceState );

        // findViewById returns null for any id that the chosen layout lacks, which is why each
        // navigation view is null-checked below.
        if( SwingVariable.IS_WEBVIEW_ONLY )
        {
            setContentView( R.layout.ck_main_empty );
        }
        else
        {
            setContentView( R.layout.ck_main );
        }

        // 2. Version Check USE
        try
        {
            // The version check runs only on a fresh start, never when the activity is recreated
            // with saved state and never in web-view-only mode. NameNotFoundException comes from
            // reading this package's own version name.
            if ( savedInstanceState == null && !SwingVariable.IS_WEBVIEW_ONLY )
            {
                onNewVersion();
            }
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }

        // 4. 권한처리
        String[] permissions    = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.VIBRATE };
        // Uses request code 1. onCreate carries on without waiting for the user's answer, so the
        // page load below happens either way.
        if ( !hasPermissions( this, permissions ) )
        {
            ActivityCompat.requestPermissions( this, permissions, 1 );
        }

        // 5. Layout Attach & Set Navigation Listener
        setLayoutItem();

        // 6. WebView Setting
        Intent intent           = this.getIntent();
        String strUrl           = null;
        if ( intent != null && this.getIntent().getData() != null )
        {
            strUrl = this.getIntent().getData().toString();
            // 웹 주소(http, https)만 연다: javascript:, file: 같은 주소는 브리지가 있는 웹뷰에 싣지 않는다
            if ( !URLUtil.isNetworkUrl( strUrl ) )
            {
                strUrl = null;
            }
        }

        if ( this.getIntent() != null )
        {
            String linkUrl      = this.getIntent().getStringExtra( "link_url" );
            if ( URLUtil.isNetworkUrl( linkUrl ) )
            {
                strUrl          = linkUrl;
            }
        }
        // Must come after setLayoutItem, which assigns mCkWebViewControl.
        this.setWebViewSetting( strUrl );


        if( webViewBackButton != null )
        {
            webViewBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps one entry through the main web view's history. The arrow icons are
                    // refreshed separately, through webViewChange.
                    mCkWebViewControl.getMainWebView().getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD,1);
                }
            });
        }

        if( webViewNextButton != null )
        {
            webViewNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCkWebViewControl.getMainWebView().getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD,1);
                }
            });
        }

        if( navigationHomeButton != null  )
        {
            navigationHomeButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Loads the home URL from SwingSingleton and then clears the history, so the
                    // back arrow cannot return to pages visited before home was pressed.
                    mCkWebViewControl.getMainWebView().load( SwingSingleton.getInstance().getAppData().getUrl(), null );
                    mCkWebViewControl.getMainWebView().getNavigationHistory().clear();
                }
            } );
        }

        if( navigationNotificationButton  != null  )
        {
            navigationNotificationButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The tag serves as the toggle state. If the notification fragment is present
                    // it is removed, otherwise a new one is added under the same tag.
                    NotificationFragment notificationFragment = ( NotificationFragment ) getSupportFragmentManager().findFragmentByTag( "FRAGMENT_NOTIFICATION_TAG" );
                    if ( notificationFragment != null )
                    {
                        // Popping removes the notification fragment because slidingFragmentAdd put
                        // it on the back stack, which relies on it being the most recent entry.
                        slidingFragmentRemove();
                    }
                    else
                    {
                        slidingFragmentAdd( new NotificationFragment(), "FRAGMENT_NOTIFICATION_TAG" );
                    }
                }
            } );
        }
        if( navigationShareButton != null  )
        {
            navigationShareButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    Intent sendIntent           = new Intent( Intent.ACTION_SEND );
                    sendIntent.setType( "text/plain" );
                    sendIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
                    // Shares the main web view's current URL as the text and its page title as the
                    // subject, through a system chooser titled by share_string.
                    String route_url            = mCkWebViewControl.getMainWebView().getUrl();
                    sendIntent.putExtra( Intent.EXTRA_SUBJECT, mCkWebViewControl.getMainWebView().getTitle() );
                    sendIntent.putExtra( android.content.Intent.EXTRA_TEXT, route_url );

                    startActivity( Intent.createChooser( sendIntent, getText( R.string.share_string ) ) );
                }
            } );
        }
        if( navigationConfigButton != null  )
        {
            navigationConfigButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Every click builds and shows a new ConfigDialog bound to this activity.
                    configDialog = new ConfigDialog( MainCkActivity.this );
                    configDialog.show();
                }
            } );
        }

        // 8. client refresh
        onUserRefresh();
        // Both calls run on every creation, including recreation with saved state. onUserRefresh
        // does nothing in web-view-only mode.
        onCheckNewPush();
    }

    /**
     * APP VERSION UPDATE CHECK
     *
     * @throws PackageManager.NameNotFoundException
     */
    private void onNewVersion() throws PackageManager.NameNotFoundException
    {
        // Sends the platform, the installed versionName and an app id to the version-check
        // endpoint. The response handler then chooses between a Play update, an APK download or
        // nothing.
        SwingAsyncHttpClient client                     = new SwingAsyncHttpClient( this );
        final RequestParams params                      = new RequestParams();
        final String versionName                        = this.getPackageManager().getPackageInfo( getPackageName(), 0).versionName;

        params.add( "platform", "AND" );
        params.add( "currentVersion", versionName );
        params.add( "appId", "YOUR_APP_ID" );

        client.get( SwingVariable.getSwingAPIServerHttpUrl( "/mobile/version-check" ), params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response )
            {
                super.onSuccess( statusCode, headers, response );
                try
                {
                    // 버전 조회
                    final JSONObject versionModel = ( JSONObject ) SwingUtils.jsonObjectToMap( response ).get( "version" );
                    final String lastestVersion = versionModel.getString( "version_value" );

                    // Continues only on a positive result from compareVersion(serverVersion,
                    // installedVersion). Zero or a negative result ends the handler without any
                    // dialog.
                    if ( SwingUtils.compareVersion( lastestVersion, versionName ) > 0 )
                    {
                        // 업데이트 플래그 처리
                        final String updateFlag     = versionModel.getString( "update_flag" );
                        final String productType    = versionModel.getString( "product_type" );
                        // Product type P hands the update to the Google Play module unless the
                        // flag is I, in which case nothing happens. Any other product type takes
                        // the APK download path.
                        if ( productType != null && "P".equals( productType ) )
                        {
                            if ( !"I".equals( updateFlag ) )
                            {
                                // 구글 플레이 업데이트
                                swingGooglePlayMarketUpdateModule.doCheckUpdate( MainCkActivity.this, updateFlag );
                            }
                        }
                        else
                        {
                            PackageManager pm           = getApplicationContext().getPackageManager();
                            ApplicationInfo appInfo     = null;
                            try
                            {
                                appInfo = pm.getApplicationInfo( getPackageName(), 0 );
                            }
                            catch ( final PackageManager.NameNotFoundException e )
                            {
                            }

                            // 앱명
                            final String applicationName = ( String ) ( appInfo != null ? pm.getApplicationLabel( appInfo ) : "(unknown)" );

                            // The APK file name joins the app label and the server version, so
                            // label Demo and version 2.1.0 give Demo_2.1.0.apk. The label falls
                            // back to (unknown) if the package lookup fails.
                            if ( "M".equals( updateFlag ) )
                            {
                                // With flag M the dialog only informs the user. The download
                                // starts straight away on the next line without waiting for any
                                // response.
                                SwingAndroidUtils.showSwingDialog( "필수 업데이트 버전이 존재합니다. 업데이트를 진행하겠습니다.", MainCkActivity.this );
                                SwingAndroidUtils.downloadUrl( true, SwingVariable.getSwingAPIServerHttpUrl( "/maker/version-download-apk?versionCode=" + versionModel.getString( "version_id" ) ), applicationName + "_" + lastestVersion + ".apk", MainCkActivity.this );
                            }
                            else if ( "O".equals( updateFlag ) )
                            {
                                // With flag O the download starts only from onSuccess of the
                                // confirm handler, and onFailure just calls the base
                                // implementation. Any flag other than M or O on this path does
                                // nothing.
                                SwingAndroidUtils.showSwingDialog( "신규 업데이트 버전(" + lastestVersion + ")이 있습니다, 업데이트 하시겠습니까?", "확인", "취소", MainCkActivity.this, new CommonClientResponseHandler()
                                {
                                    @Override
                                    public void onSuccess()
                                    {
                                        super.onSuccess();
                                        String url      = null;
                                        try
                                        {
                                            url         = SwingVariable.getSwingAPIServerHttpUrl( "/maker/version-download-apk?versionCode=" + versionModel.getString( "version_id" ) );
                                        }
                                        catch ( JSONException e )
                                        {
                                            e.printStackTrace();
                                        }
                                        SwingAndroidUtils.downloadUrl( true, url, applicationName + "_" + lastestVersion + ".apk", MainCkActivity.this );
                                    }

                                    @Override
                                    public void onFailure( String message )
                                    {
                                        super.onFailure( message );
                                    }
                                } );
                            }
                        }
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
            {
                super.onFailure( statusCode, headers, throwable, errorResponse );
                // Any network or HTTP failure of the version check shows the disconnect_server
                // message.
                SwingAndroidUtils.showSwingDialog( getResources().getString( R.string.disconnect_server ), MainCkActivity.this );
            }
        } );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        return super.onKeyDown( keyCode, event );
    }

    /**
     * 유저 Refresh
     *
     */
    @Override
    public void onUserRefresh()
    {
        // In web-view-only mode neither the base refresh nor the notification count request runs.
        if( !SwingVariable.IS_WEBVIEW_ONLY )
        {
            super.onUserRefresh();
            this.getNotificationCount();
        }
    }

    @Override
    public void loadUrl( String url )
    {
        // Does nothing if the control or its main web view is not bound yet, so the URL is dropped
        // rather than queued.
        if ( mCkWebViewControl != null && mCkWebViewControl.getMainWebView() != null )
        {
            mCkWebViewControl.getMainWebView().load( url, null);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }


    @Override
    protected void onDestroy()
    {
        // Runs before super.onDestroy, while the window's view tree can still be reached through
        // getDecorView.
        SwingUtils.recursiveRecycle( getWindow().getDecorView() );
        System.gc();
        super.onDestroy();
    }


    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
    }

    /**
     * Scans the fragment list from the end and returns the last non-null entry. It returns null if
     * the list is null, empty or holds only nulls.
     */
    protected Fragment getTopStackFragment()
    {
        FragmentManager fragmentManager                 = getSupportFragmentManager();
        List<Fragment> fragments                        = fragmentManager.getFragments();
        if ( fragments == null )
        {
            return null;
        }

        for ( int i = fragments.size() - 1; i >= 0; i-- )
        {
            Fragment fragment = fragments.get( i );
            if ( fragment != null )
            {
                return fragment;
            }
        }

        if ( fragments.size() > 0 )
        {
            return fragments.get( fragments.size() - 1 );
        }
        return null;
    }

    public void setLayoutItem()
    {
        this.navigationLayout           = ( ViewGroup ) findViewById( R.id.navi_layout );
        this.webViewBackButton          = ( ViewGroup ) findViewById( R.id.before_webview_area );
        this.webViewNextButton          = ( ViewGroup ) findViewById( R.id.next_webview_area );
        this.webViewBackImage           = ( ImageView ) findViewById( R.id.before_webview_navi_button );
        this.webViewNextImage           = ( ImageView ) findViewById( R.id.next_webview_navi_button );

        // 1. 레이아웃 아이템
        this.navigationLayout           = (ViewGroup) findViewById( R.id.navi_layout );
        this.navigationHomeButton       = findViewById( R.id.navi_webview_home );
        this.navigationNotificationButton = findViewById( R.id.navi_notify_button );
        this.navigationShareButton      = findViewById( R.id.navi_share_button );
        this.navigationConfigButton     = findViewById( R.id.navi_config_button );

        // 2. init web view
        mCkWebViewControl = (SwingCkWebViewControl) findViewById(R.id.main_ckwebview_control);
        // init receives this activity before the bridge object is added under the name
        // SwingJavascriptInterface, through which page scripts can call it. The cache, disk files
        // included, is then cleared on every creation.
        mCkWebViewControl.init(this);
        mCkWebViewControl.addJavascriptInterface(new SwingCkJavascriptModule(this),"SwingJavascriptInterface");
        // 3. WebView Setting

        mCkWebViewControl.getMainWebView().clearCache(true);
    }

    /**
     * WebView Setting
     *
     * @param url
     */
    public void setWebViewSetting( String url )
    {
        // Requests hardware acceleration for the window on API 11 and above. Older devices skip
        // the flag.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
        {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
        }

        // onCreate passes null when the intent offered no network URL, and null loads the home URL
        // from SwingSingleton.
        if ( url == null )
        {
            mCkWebViewControl.getMainWebView().load( SwingSingleton.getInstance().getAppData().getUrl(), null );
        }
        else
        {
            mCkWebViewControl.getMainWebView().load( url, null );
        }
    }


    @Override
    public void getNotificationCount()
    {
        // The count arrives in a callback, so the button text is set inside runOnUiThread to keep
        // view changes on the UI thread.
        NotificationClient.getNotificationCount( MainCkActivity.this, new NotificationClientResponseHandler()
        {
            @Override
            public void onSuccess( int statusCode, final String resultStr )
            {
                MainCkActivity.this.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( navigationNotificationButton != null )
                        {
                            // Results longer than two characters show as N, so 7 and 42 appear as
                            // they are and 120 becomes N. The navigation view is treated as a
                            // Button here.
                            if ( resultStr.length() > 2 )
                            {
                                ( ( Button ) navigationNotificationButton ).setText( "N" );
                            }
                            else
                            {
                                ( ( Button ) navigationNotificationButton ).setText( resultStr );
                            }
                        }
                    }
                } );
            }
        } );
    }

    public void slidingFragmentAdd( Fragment fragment, String TAG )
    {
        // 1. 생성
        android.support.v4.app.FragmentManager fragmentManager      = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction      = fragmentManager.beginTransaction();

        // Adds the fragment into main_notification_layout and puts it on the back stack. That back
        // stack entry is what lets slidingFragmentRemove or the back key take it away again.
        FrameLayout frameLayout = ( FrameLayout ) findViewById( R.id.main_notification_layout );
        // 2. 추가
        transaction.add( frameLayout.getId(), fragment, TAG );
        transaction.addToBackStack(null);
        // The same slide-down and slide-up animators serve for enter and exit and for their pop
        // counterparts.
        transaction.setCustomAnimations( R.anim.slide_down_object_animator, R.anim.slide_up_object_animator,
                R.anim.slide_down_object_animator, R.anim.slide_up_object_animator );
        transaction.show( fragment );
        transaction.commit();
    }

    public void slidingFragmentRemove()
    {
        // 1. 전환
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void webViewChange( View view, String url, String name )
    {
        // 1. 네비게이션
        try
        {
            // Sets the back and forward arrow icons from the reporting view's history, enabled
            // when a step is possible and disabled otherwise. Any exception is swallowed and
            // leaves the remaining icons unchanged, for example when the view is not a
            // SwingCkWebView or an arrow image is absent from the layout.
            SwingCkWebView xWalkView    = (SwingCkWebView)view;
            boolean isBefore            = xWalkView.getNavigationHistory().canGoBack();
            if ( isBefore )
            {
                webViewBackImage.setBackgroundResource( R.drawable.ico_webview_back );
            }
            else
            {
                webViewBackImage.setBackgroundResource( R.drawable.ico_webview_disable_back );
            }

            boolean isNext     = xWalkView.getNavigationHistory().canGoForward();
            if ( isNext )
            {
                webViewNextImage.setBackgroundResource( R.drawable.ico_webview_next );
            }
            else
            {
                webViewNextImage.setBackgroundResource( R.drawable.ico_webview_disable_next );
            }
        }
        catch ( Exception e )
        {
            // close exception
        }
    }

    /**
     * Holds the control's pending file path callback only while onActivityResult runs.
     */
    ValueCallback mFilePathCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the current web view only when the control has a pending file
        // path callback. The field is then reset to null.
        if( mCkWebViewControl.getCurrentWebView() != null  ) {
            mFilePathCallback = mCkWebViewControl.getFilePathCallback();
            if( mFilePathCallback != null ) {
                mCkWebViewControl.getCurrentWebView().onActivityResult(requestCode, resultCode, data);
            }
            mFilePathCallback = null;
        }
    }
}
