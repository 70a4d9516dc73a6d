/*
 * Methods the web page can call on the app: sharing, external login and logout, opening URLs
 * outside, local pushes, navigation and state queries. The query methods return void, so any
 * answer has to reach the page some other way.
 */
package com.belvirio.swing_module.system.control.webview.javascript.protocol;

/**
 * 웹 페이지에서 호출하는 앱 브릿지
 */
public interface SwingJavascriptInterface {
    void doShare(String contents, String subject);

    void doLogin(String userId, String userName);

    void doExternalOpen(String url);

    void doLogout(String userId);

    /**
     * imageUrl is shown as a big picture; url is opened when the notification is tapped.
     */
    void sendImagePush(String title, String msg, String imageUrl, String url);

    void sendTextPush(String title, String msg);

    void getAppVersion();

    void goHome();

    void inactivePush();

    void activePush();

    void showConfig();

    void showNotificationList();

    void hideNotificationList();

    void isFirstRun();

    void forward();

    void isCanForward();

    void isCanBack();

    void back();

    void getNewPushCount();
}
