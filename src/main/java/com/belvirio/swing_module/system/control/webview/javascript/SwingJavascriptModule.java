/*
 * Exposes native actions to page JavaScript through methods annotated for the WebView bridge.
 * Calls arrive on the bridge's thread, so work on the main web view is posted to it. Results go
 * back to the page by evaluating callBackInterfaceByApp(name, value). Most methods act only when
 * the stored context is MainActivity, which supplies the main WebView. Login and push calls go to
 * plugin objects created in the constructor that the setters can replace. The push switch is saved
 * to shared preferences and also applied to the OneSignal subscription.
 */
package com.belvirio.swing_module.system.control.webview.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.plugin.module.SwingLoginPluginModule;
import com.belvirio.swing_module.plugin.module.SwingPushPluginModule;
import com.belvirio.swing_module.plugin.protocol.SwingLoginPluginInterface;
import com.belvirio.swing_module.plugin.protocol.SwingPushPluginInterface;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.control.webview.javascript.protocol.SwingJavascriptInterface;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.network.NotificationClientResponseHandler;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.onesignal.OneSignal;

public class SwingJavascriptModule implements SwingJavascriptInterface {

  /**
   * Used to start activities, read resources and preferences, and, when it is MainActivity, to
   * reach the main web view.
   */
  private Context webViewContext;
  private SwingLoginPluginInterface loginPluginInterface;
  private SwingPushPluginInterface pushPluginInterface;


  /**
   * Installs the default login and push plugins; the setters can replace them or set null, which
   * turns the matching bridge calls into no-ops.
   */
  public SwingJavascriptModule(Context context) {
    webViewContext = context;
    loginPluginInterface = new SwingLoginPluginModule();
    pushPluginInterface = new SwingPushPluginModule();

  }

  public SwingLoginPluginInterface getLoginPluginInterface() {
    return loginPluginInterface;
  }

  public void setLoginPluginInterface(SwingLoginPluginInterface loginPluginInterface) {
    this.loginPluginInterface = loginPluginInterface;
  }

  public SwingPushPluginInterface getPushPluginInterface() {
    return pushPluginInterface;
  }

  public void setPushPluginInterface(SwingPushPluginInterface pushPluginInterface) {
    this.pushPluginInterface = pushPluginInterface;
  }

  @Override
  @JavascriptInterface
  public void doShare(String contents, String subject) {

    try {
      // Chooser titled from share_string; the clear-when-task-reset flag removes the chosen
      // activity when the task is reset from the launcher.
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      sendIntent.putExtra(Intent.EXTRA_TEXT, contents);
      webViewContext.startActivity(Intent.createChooser(sendIntent, webViewContext.getString(R.string.share_string)));
    } catch (Exception e) {
      System.out.print("test");
    }

  }

  @Override
  @JavascriptInterface
  public void doLogin( String userId,  String userName) {

    try {
      // A null plugin skips the call, and exceptions from the plugin are ignored.
      if(loginPluginInterface!=null)
        loginPluginInterface.loginExternalUser( webViewContext, userId, userName, "YOUR_APP_ID");
    } catch (Exception e) {
    }
  }

  @Override
  @JavascriptInterface
  public void doExternalOpen(String url) {
    try {
      // Whatever app handles ACTION_VIEW for this URL opens it; failures such as no matching app
      // are caught.
      Intent externalIntent = new Intent(Intent.ACTION_VIEW);
      externalIntent.setData(Uri.parse(url));
      webViewContext.startActivity(externalIntent);
    } catch (Exception e) {
      System.out.print("test");
    }

  }

  @Override
  @JavascriptInterface
  public void doLogout( String userId ) {
    try {
      if(loginPluginInterface!=null)
        loginPluginInterface.logoutExternalUser( webViewContext, userId, "YOUR_APP_ID");
    } catch (Exception e) {
    }
  }

  @Override
  @JavascriptInterface
  public void sendImagePush( String title,  String msg, String imageUrl, String url) {
    if(pushPluginInterface!=null)
      pushPluginInterface.sendImagePush(webViewContext, title, msg, imageUrl, url);
  }

  @Override
  @JavascriptInterface
  public void sendTextPush(String title, String msg) {
    if(pushPluginInterface!=null)
      pushPluginInterface.sendTextPush(webViewContext, title, msg);
  }

  @Override
  @JavascriptInterface
  public void getAppVersion() {
    try {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      int version = Build.VERSION.SDK_INT;
      String versionRelease = Build.VERSION.RELEASE;
      // E.g. versionName 1.0, SDK 30, release 11, manufacturer M and model X give "1.0||API 30 11
      // M X".
      String deviceInfo = webViewContext.getPackageManager().getPackageInfo(webViewContext.getPackageName(), 0).versionName+"||API "+version+" "+versionRelease+" "+manufacturer+" "+model; // 디바이스 OS 버전

      if (webViewContext instanceof MainActivity) {
        final WebView tWebView = ((MainActivity) webViewContext).getMainWebViewControl().getMainWebView();
        // The value is wrapped in single quotes, so the page receives it as a JavaScript string.
        final String callBack = "callBackInterfaceByApp('getAppVersion','" + deviceInfo + "')";
        // evaluateJavascript must run on the WebView's thread, not the bridge thread, so the call
        // is posted.
        tWebView.post(new Runnable() {
          @Override
          public void run() {
            tWebView.evaluateJavascript(callBack, null);
          }
        });
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }


  @Override
  @JavascriptInterface
  public void goHome() {
    // Does nothing unless the context is MainActivity.
    if (webViewContext instanceof MainActivity) {
      final MainActivity mainActivity = (MainActivity) webViewContext;
      // 브리지 쓰레드에서 불리므로 UI 쓰레드에서 연다 (팝업이 열린 동안 메인 웹뷰의 post는 기다리기만 한다)
      mainActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Loads the app's start URL from SwingSingleton's app data.
          mainActivity.loadUrl(SwingSingleton.getInstance().getAppData().getUrl());
        }
      });
    }
  }


  @Override
  @JavascriptInterface
  public void inactivePush() {
    // inactivePush and activePush write the same "push" key in the preferences file named after
    // the package; commit writes synchronously after the OneSignal call has been made.
    SharedPreferences.Editor edit = webViewContext.getSharedPreferences(webViewContext.getPackageName(), Context.MODE_PRIVATE).edit();
    edit.putBoolean("push", false);
    OneSignal.setSubscription(false);

    edit.commit();
  }

  @Override
  @JavascriptInterface
  public void activePush() {
    SharedPreferences.Editor edit = webViewContext.getSharedPreferences(webViewContext.getPackageName(), Context.MODE_PRIVATE).edit();
    edit.putBoolean("push", true);
    OneSignal.setSubscription(true);

    edit.commit();
  }

  @Override
  @JavascriptInterface
  public void showConfig() {
    // The dialog is created and shown straight from the bridge call.
    ConfigDialog configDialog = new ConfigDialog(webViewContext);
    configDialog.show();
  }

  @Override
  @JavascriptInterface
  public void showNotificationList() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      // Delegated to MainActivity; hideNotificationList does the same through
      // slidingFragmentRemove.
      mainActivity.showNotificationList();
    }

  }

  @Override
  @JavascriptInterface
  public void hideNotificationList() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      mainActivity.slidingFragmentRemove();
    }
  }

  @Override
  @JavascriptInterface
  public void isFirstRun() {
    final String isFirst = (SwingSingleton.isFirstRun == true) ? "true" : "false" ;
    WebView tWebView = null;

    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      tWebView = mainActivity.getMainWebViewControl().getMainWebView();
    }

    // isFirst is inserted without quotes, so the page receives a boolean, e.g.
    // callBackInterfaceByApp('isFirstRun',true).
    final String callBack = "callBackInterfaceByApp('isFirstRun',"+isFirst+")";
    final WebView finalWebView = tWebView;
    tWebView.post(new Runnable() {
      @Override
      public void run() {
        finalWebView.evaluateJavascript(callBack, null);
      }
    });

  }

  @Override
  @JavascriptInterface
  public void forward() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      // 브리지 쓰레드에서 불리므로 웹뷰는 UI 쓰레드에서 다룬다
      final WebView tWebView = mainActivity.getMainWebViewControl().getMainWebView();
      // goForward runs inside the posted runnable because the WebView is handled only on its own
      // thread.
      tWebView.post(new Runnable() {
        @Override
        public void run() {
          tWebView.goForward();
        }
      });
    }

  }

  @Override
  @JavascriptInterface
  public void isCanForward() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      final WebView tWebView = mainActivity.getMainWebViewControl().getMainWebView();

      tWebView.post(new Runnable() {
        @Override
        public void run() {
          // canGoForward is read inside the runnable, on the WebView's thread, so the answer
          // matches the history at that moment; isCanBack does the same with canGoBack.
          final String callBack = "callBackInterfaceByApp('isCanForward'," + String.valueOf(tWebView.canGoForward()) + ")";
          tWebView.evaluateJavascript(callBack, null);
        }
      });
    }

  }

  @Override
  @JavascriptInterface
  public void isCanBack() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      final WebView tWebView = mainActivity.getMainWebViewControl().getMainWebView();

      tWebView.post(new Runnable() {
        @Override
        public void run() {
          final String callBack = "callBackInterfaceByApp('isCanBack'," + String.valueOf(tWebView.canGoBack()) + ")";
          tWebView.evaluateJavascript(callBack, null);
        }
      });
    }
  }

  @Override
  @JavascriptInterface
  public void back() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      final WebView tWebView = mainActivity.getMainWebViewControl().getMainWebView();
      // Same posting as forward; back does nothing unless the context is MainActivity.
      tWebView.post(new Runnable() {
        @Override
        public void run() {
          tWebView.goBack();
        }
      });
    }
  }

  @Override
  @JavascriptInterface
  public void getNewPushCount() {
    if (webViewContext instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) webViewContext;
      final WebView tWebView = mainActivity.getMainWebViewControl().getMainWebView();

      // The count is fetched asynchronously; only onSuccess is overridden here, and it answers the
      // page.
      NotificationClient.getNotificationCount(this.webViewContext, new NotificationClientResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String content) {

          // content is inserted as is, so a body of "3" gives
          // callBackInterfaceByApp('getNewPushCount',3).
          final String callBack = "callBackInterfaceByApp('getNewPushCount'," + content + ")";
          tWebView.post(new Runnable() {
            @Override
            public void run() {
              tWebView.evaluateJavascript(callBack, null);
            }
          });

        }
      });




    }
  }



}
