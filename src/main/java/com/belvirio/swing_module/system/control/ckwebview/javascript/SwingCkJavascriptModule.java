/*
 * Bridge object that a Crosswalk web view exposes to page script. Only methods marked
 * @JavascriptInterface are callable from the page. They forward login, logout and push requests to
 * plugin modules, or start share and external-browser intents with the stored context. The
 * remaining interface methods are empty. Both plugins can be replaced through the setters. Setting
 * one to null turns its calls into no-ops.
 */
package com.belvirio.swing_module.system.control.ckwebview.javascript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belvirio.swing_module.plugin.module.SwingLoginPluginModule;
import com.belvirio.swing_module.plugin.module.SwingPushPluginModule;
import com.belvirio.swing_module.plugin.protocol.SwingLoginPluginInterface;
import com.belvirio.swing_module.plugin.protocol.SwingPushPluginInterface;
import com.belvirio.swing_module.system.control.webview.javascript.protocol.SwingJavascriptInterface;

import org.xwalk.core.JavascriptInterface;

public class SwingCkJavascriptModule implements SwingJavascriptInterface {

    private SwingLoginPluginInterface loginPluginInterface;
    private SwingPushPluginInterface pushPluginInterface;

    private Context webViewContext;

    /**
     * The context is kept for every plugin call and for startActivity, so it must stay valid as
     * long as the page can call in.
     */
    public SwingCkJavascriptModule(Context context) {
        this.webViewContext = context;
        this.loginPluginInterface = new SwingLoginPluginModule();
        this.pushPluginInterface = new SwingPushPluginModule();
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
    public void doLogin(String userId, String userName) {

        try {
            if(loginPluginInterface != null){
                // A fixed app id string is passed here, and the login module sends it as app_id.
                // Exceptions are caught so a failure never propagates back to the calling script.
                loginPluginInterface.loginExternalUser(webViewContext, userId, userName, "YOUR_APP_ID");
            }
        } catch (Exception e) {
            System.out.print("test");
        }
    }

    @Override
    @JavascriptInterface
    public void doShare(String link, String title) {

        try{
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The page's title becomes the share subject and the link becomes the body text.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            // The chooser lets the user pick the receiving app. If no app can handle the intent or
            // the context can't start it, the exception is caught and nothing is shown.
            webViewContext.startActivity(Intent.createChooser(sendIntent, "공유하기"));
        } catch (Exception e) {
            System.out.print("test");
        }
    }

    @Override
    @JavascriptInterface
    public void doLogout(String userId) {

        try {
            if(loginPluginInterface != null){
                // Calls the plugin's logout; the exception from any failure is swallowed.
                loginPluginInterface.logoutExternalUser(webViewContext, userId, "YOUR_APP_ID");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void back() {

    }

    @Override
    public void forward() {

    }

    @Override
    public void isCanBack() {

    }

    @Override
    public void isCanForward() {

    }

    @Override
    public void goHome() {

    }


    @Override
    @JavascriptInterface
    public void doExternalOpen(String url) {

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uri.parse accepts any string. A null url or a URI no activity can open throws, and
            // the exception is silently caught.
            intent.setData(Uri.parse(url));
            webViewContext.startActivity(intent);

        }
        catch (Exception e){
        }
    }

    @Override
    public void showConfig() {

    }

    @Override
    public void getNewPushCount() {

    }

    @Override
    public void showNotificationList() {

    }

    @Override
    public void hideNotificationList() {

    }

    @Override
    public void isFirstRun() {

    }

    @Override
    public void activePush() {

    }

    @Override
    public void inactivePush() {

    }

    @Override
    @JavascriptInterface
    public void sendImagePush(String title, String msg, String imageUrl, String url) {

        // Unlike the login and share calls, the push calls have no try block, so a plugin
        // exception propagates to the bridge caller.
        if(pushPluginInterface != null){
            pushPluginInterface.sendImagePush(webViewContext, title, msg, imageUrl, url);
        }
    }

    @Override
    @JavascriptInterface
    public void sendTextPush(String title, String msg) {

        if(pushPluginInterface != null){
            pushPluginInterface.sendTextPush(webViewContext, title, msg);
        }
    }

    @Override
    public void getAppVersion() {

    }
}
