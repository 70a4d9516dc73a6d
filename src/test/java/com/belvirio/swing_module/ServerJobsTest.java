/*
 * Drives the app's server-backed flows against a local BackendServer that each test starts fresh.
 * Tests shape its answers through the latestVersion map and its users and notifications, and check
 * the requests, device keys, notifications and route logs it records. AppTestSupport.serverMode
 * points the app at that server before a SplashActivity, MainActivity or MainCkActivity is built.
 * Client calls answer off the main thread, so results are polled with waitFor. Static
 * SwingVariable flags and SwingSingleton state outlive a test, so each test sets the flags it
 * needs, and the @After step settles pending work, stops the server and resets the app, in that
 * order.
 */
package com.belvirio.swing_module;

import static com.belvirio.swing_module.AppTestSupport.dialogText;
import static com.belvirio.swing_module.AppTestSupport.string;
import static com.belvirio.swing_module.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.fragment.NotificationFragment;
import com.belvirio.swing_module.system.control.dialog.SetNotificationConfigDialog;
import com.belvirio.swing_module.system.control.webview.javascript.SwingJavascriptModule;
import com.belvirio.swing_module.system.network.SwingCommonClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * The fake backend for the current test. It is replaced in startServer, and a test that stops
     * it starts a new one before returning so that stopServer always has a running server to stop.
     */
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Every test gets a new server, so users, notifications and version answers never carry
        // over from an earlier test.
        server = BackendServer.start();
        // the app's own version: no update to offer unless a test asks for one
        server.latestVersion.put("version_value", "1.0");
    }

    @After
    public void stopServer() throws Exception {
        // Settling comes before stopping so that requests still in flight finish while the server
        // is still up.
        AppTestSupport.settle();
        server.stop();
        // The app is reset last, once nothing can call the stopped server.
        AppTestSupport.resetApp();
    }

    /**
     * Registers a user on the fake server under its string id with the shared temporary password,
     * so a login with that id succeeds and reports the given database id. For example, user("kim",
     * 5) makes a later login as kim leave "5" as the stored db id. The JSON is returned in case a
     * test wants to change it.
     */
    private JSONObject user(String id, int dbId) throws Exception {
        JSONObject user = new JSONObject();
        user.put("userDbId", dbId);
        user.put("userStringId", id);
        user.put("userName", "Kim");
        user.put("password", SwingVariable.TMP_PW);
        server.users.put(id, user);
        return user;
    }

    @Test
    public void serverModeSplashIsRefusedByTheUsePeriodCheckAndConfirmFinishes() throws Exception {
        // With IS_WEBVIEW_ONLY false the splash goes through the use-period check. No server mode
        // is set here, so the check refuses, shows the expired dialog and stores no web server
        // URL.
        SwingVariable.IS_WEBVIEW_ONLY = false;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        waitFor(() -> string(R.string.expire_use_period).equals(dialogText()));
        assertNull(SwingSingleton.getInstance().getWebServerUrl());
        // Confirming the refusal is the only way on from here, and it finishes the splash.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunShowsConsentAndPermissionBoxThenBuildDataRoutesTheGuest() throws Exception {
        SwingVariable.IS_WEBVIEW_ONLY = false;
        // IS_GLOBAL_APP false together with IS_AD_CONFIG true is the combination under which the
        // notification-config dialog and the permission box are both asserted below.
        SwingVariable.IS_GLOBAL_APP = false;
        SwingVariable.IS_AD_CONFIG = true;
        // The link_url extra must survive the whole splash and reach MainActivity unchanged.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra("link_url", "https://www.shop-portal.example/pushed")).setup().get();
        waitFor(() -> string(R.string.expire_use_period).equals(dialogText()));
        // behind the use-period check: its answer stores server_url, then the splash goes on
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        // The private build-data step is called by reflection to carry on as if the check had
        // passed. Its answer supplies the app name, stores app_url in the package preferences and
        // leaves the guest as the user.
        ReflectionHelpers.callInstanceMethod(splash, "getShopBuildDataOperation");

        assertTrue(ShadowDialog.getLatestDialog() instanceof SetNotificationConfigDialog);
        View box = splash.findViewById(R.id.permission_box_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Closing the permission box is the step that lets the splash finish and start
        // MainActivity.
        box.findViewById(R.id.close_permission_button).performClick();

        waitFor(splash::isFinishing);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://www.shop-portal.example/pushed", main.getStringExtra("link_url"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("https://www.shop-portal.example/home", app.getSharedPreferences(app.getPackageName(), 0).getString("app_url", null));
        assertEquals("Belvirio Shop", SwingSingleton.getInstance().getAppData().getName());
        assertEquals("GUEST", SwingSingleton.getInstance().getUserInfoModel().getUserId());
    }

    @Test
    public void buildDataLogsAStoredUserInAndARefusedOneGoesOnAsGuest() throws Exception {
        // Registering kim with db id 5 makes the stored user's login succeed.
        user("kim", 5);
        AppTestSupport.serverMode(server.apiUrl(), "kim", null);
        // The activity is built but never created, so the splash's own startup checks never run
        // and the build-data operation is driven directly.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).get();
        SwingCommonClient.getShopBuildDataOperation(splash);
        waitFor(splash::isFinishing);
        // The database id comes back from the login and is held as the string "5".
        assertEquals("5", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The server does not know this id and refuses the login, yet the flow still starts
        // MainActivity, now as the guest.
        AppTestSupport.serverMode(server.apiUrl(), "stranger", null);
        Activity second = Robolectric.buildActivity(SplashActivity.class).get();
        SwingCommonClient.getShopBuildDataOperation(second);
        waitFor(second::isFinishing);
        assertEquals("GUEST", SwingSingleton.getInstance().getUserInfoModel().getUserId());
        assertNotNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void loginThatFailsOnTheNetworkGoesOnAsGuestWithTheDisconnectDialog() throws Exception {
        // Nothing answers at this address, so the login request fails. The client falls back to
        // the guest, shows the disconnect dialog and still moves on to MainActivity.
        AppTestSupport.serverMode("http://127.0.0.1:9", "kim", null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).get();
        SwingCommonClient.loginToUser(splash, "kim", SwingVariable.TMP_PW, "Kim", true);
        waitFor(splash::isFinishing);
        assertEquals(string(R.string.disconnect_server), dialogText());
        assertEquals("GUEST", SwingSingleton.getInstance().getUserInfoModel().getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenSendsTheDeviceKeyAndShowsTheUnreadCount() throws Exception {
        user("kim", 5);
        // The third serverMode argument is the stored db id. With "5", the main screen posts this
        // device's token as user 5's device key.
        AppTestSupport.serverMode(server.apiUrl(), "kim", "5");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button notify = main.findViewById(R.id.navi_notify_button);

        // The seeded notifications leave 3 unread, so the notify button shows 3 once the count
        // request returns.
        waitFor(() -> "3".contentEquals(notify.getText()));
        waitFor(() -> !server.deviceKeys.isEmpty());
        assertEquals("5", server.deviceKeys.get(0).get("user_db_id"));
        assertEquals(SwingSingleton.getInstance().getDeviceToken(), server.deviceKeys.get(0).get("token"));

        // Adding 100 more raises the unread count to 103. A fresh getNotificationCount then shows
        // "N" on the button instead of digits.
        for (int i = 0; i < 100; i++) {
            server.addNotification(null, new JSONObject("{\"messageSubject\":\"m\",\"messageContent\":\"c\",\"objectType\":\"MESSAGE\",\"objectId\":\"1\",\"messageMeta\":\"{}\"}"), i);
        }
        main.getNotificationCount();
        waitFor(() -> "N".contentEquals(notify.getText()));
    }

    @Test
    public void notificationListPagesMarksReadAndOpensItems() throws Exception {
        // Seventeen notices titled s0 through s16 go on top of the seeded ones, so paging runs
        // past one page.
        for (int i = 0; i < 17; i++) {
            server.addNotification(null, new JSONObject("{\"messageSubject\":\"s" + i + "\",\"messageContent\":\"c\",\"objectType\":\"NOTICE\",\"objectId\":\"1\",\"messageMeta\":\"{}\"}"), i);
        }
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navi_notify_button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG") != null
                && main.findViewById(R.id.notification_listview) != null
                && ((ListView) main.findViewById(R.id.notification_listview)).getAdapter() != null);
        ListView list = main.findViewById(R.id.notification_listview);
        // The adapter also counts the footer row that holds the more button, so footers are
        // subtracted. The first page holds 10 rows.
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());

        // The first press loads the second page, bringing the list to 20 rows, and the footer
        // stays.
        list.findViewById(R.id.listview_more_button).performClick();
        waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
        assertEquals(1, list.getFooterViewsCount());
        // The third press goes through the fragment's own listViewMoreView. It finds nothing more,
        // so it shows the no-more-content dialog and removes the footer.
        Button more = ((View) ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG"), "listViewMoreView")).findViewById(R.id.listview_more_button);
        more.performClick();
        waitFor(() -> string(R.string.exist_not_more_content).equals(dialogText()));
        assertEquals(0, list.getFooterViewsCount());

        // the newest is a notice without a link: marked read on the server, its row turns white, its text shows
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the last notice added, whose title s16 is asserted below. Before it is opened
        // it has the unread background 0xffededed.
        assertEquals(0xffededed, ((ColorDrawable) row.getBackground()).getColor());
        // Opening it sets readDatetime on the newest stored entry and repaints the row white. The
        // unread count drops from 20 (3 seeded plus 17) to 19, and the notice's subject becomes
        // the alert's title.
        list.performItemClick(row, 0, 0);
        waitFor(() -> !server.notifications.get(server.notifications.size() - 1).isNull("readDatetime"));
        waitFor(() -> ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor() == 0xffffffff);
        waitFor(() -> "19".contentEquals(((Button) main.findViewById(R.id.navi_notify_button)).getText()));
        assertEquals("s16", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // closing the drawer removes the list
        ((SlidingDrawer) main.findViewById(R.id.notification_sliding_drawer)).close();
        // Idling runs the fragment removal that follows the drawer closing, before the tag is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG"));
    }

    @Test
    public void notificationWithALinkLoadsItInPlace() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // showNotificationList opens the list directly, without the toolbar button.
        main.showNotificationList();
        waitFor(() -> main.findViewById(R.id.notification_listview) != null
                && ((ListView) main.findViewById(R.id.notification_listview)).getAdapter() != null);
        ListView list = main.findViewById(R.id.notification_listview);
        // the seed's second message links to the sale page
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The link is loaded into the existing main web view, not into a new screen.
        assertEquals("https://www.shop-portal.example/sale", shadowOf(main.getMainWebViewControl().getMainWebView()).getLastLoadedUrl());
    }

    @Test
    public void versionCheckShowsTheUpdateDialogByFlag() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        // Version 2.0 is newer than the app's 1.0. With flag M, the update dialog has no cancel
        // button, and confirming opens the market page for the app's package.
        server.latestVersion.put("version_value", "2.0");
        server.latestVersion.put("update_flag", "M");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> string(R.string.come_out_new_version).equals(dialogText()));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals("market://details?id=com.belvirio.swing_module", shadowOf(main).getNextStartedActivity().getData().toString());
        // Each phase resets the app so the next MainActivity runs its own version check. The
        // server keeps its latestVersion map, so a phase only changes update_flag.
        AppTestSupport.resetApp();

        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        // With flag O the cancel button is offered, and pressing it dismisses the dialog.
        server.latestVersion.put("update_flag", "O");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> string(R.string.come_out_new_version).equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.resetApp();

        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        server.latestVersion.put("update_flag", "I");
        // Requests are cleared so the contains checks below see only this phase's traffic.
        server.requests.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.requests.contains("GET /mobile/version-check"));
        // The sleep and the idle give any follow-up request or dialog time to appear before their
        // absence is asserted. With flag I, neither the dialog nor a hard-update request follows
        // the version check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(server.requests.contains("GET /common/check_hard_update"));
        assertNull(dialogText());
        AppTestSupport.resetApp();

        // with no store app on the device, update opens the store's web page
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        server.latestVersion.put("update_flag", "M");
        MainActivity noStore = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> string(R.string.come_out_new_version).equals(dialogText()));
        // With activity checks on, the market intent has nothing to resolve to. Only the store web
        // page is registered, so confirming falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belvirio.swing_module"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(storePage, new android.content.pm.ResolveInfo());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(storePage.getData(), shadowOf(noStore).getNextStartedActivity().getData());
    }

    @Test
    public void versionCheckWithoutAnAnswerShowsDisconnect() throws Exception {
        // The server is stopped and the app is pointed at an address with no listener, so the
        // version check gets no answer and shows the disconnect dialog.
        server.stop();
        AppTestSupport.serverMode("http://127.0.0.1:9", "GUEST", null);
        // The check still runs, and reaches that dialog, with no user model set.
        SwingSingleton.getInstance().setUserInfoModel(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> dialogText() != null);
        assertEquals(string(R.string.disconnect_server), dialogText());
        // A new server is started so that stopServer has one to stop.
        server = BackendServer.start();
    }

    @Test
    public void crosswalkScreenOffersThePackageDownloadForOtherProducts() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        server.latestVersion.put("version_value", "1.0.1");
        // For product type F with an optional update on MainCkActivity, the dialog text includes
        // the new version number. Confirming enqueues one DownloadManager request for the
        // version-download-apk package.
        server.latestVersion.put("product_type", "F");
        server.latestVersion.put("update_flag", "O");
        MainCkActivity main = Robolectric.buildActivity(MainCkActivity.class).setup().get();
        waitFor(() -> dialogText() != null && dialogText().contains("1.0.1"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertTrue(AppTestSupport.downloadUris(dm).get(0).contains("/maker/version-download-apk"));
    }

    @Test
    public void mainScreenDownloadsAndInstallsThePackageForOtherProducts() throws Exception {
        AppTestSupport.deviceStorage();
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        server.latestVersion.put("version_value", "2.0");
        server.latestVersion.put("product_type", "F");
        // Both phases expect the download to use this same address.
        String apk = "http://www.app-builder.example/maker/version-download-apk?versionCode=7";
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

        // a mandatory update downloads at once (a three-part version is newer than 1.0 too)
        server.latestVersion.put("version_value", "1.0.1");
        // With flag M the download is enqueued at once, with no dialog.
        server.latestVersion.put("update_flag", "M");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals(apk, AppTestSupport.downloadUris(dm).get(0));
        AppTestSupport.resetApp();

        // an optional one when the dialog is confirmed, then the package is handed to the installer
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        server.latestVersion.put("version_value", "2.0");
        server.latestVersion.put("update_flag", "O");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> string(R.string.come_out_new_version).equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // The DownloadManager keeps its requests across resetApp, so this phase's request is at
        // index 1.
        assertEquals(apk, AppTestSupport.downloadUris(dm).get(1));
        // The completion broadcast carries id 1, the id of this second request. The app then
        // starts the installer on Swing_2.0.apk, named from the version, through the app's
        // provider authority.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.belvirio.swing_module.provider/download/Swing_2.0.apk", install.getDataString());
    }

    @Test
    public void loginAndLogoutFromThePage() throws Exception {
        user("kim", 5);
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is built directly on the activity, the way the page would call it.
        SwingJavascriptModule bridge = new SwingJavascriptModule(main);

        // A login with an id the server doesn't know creates that user on the server and leaves a
        // db id in the user model.
        bridge.doLogin("newbie", "New");
        waitFor(() -> "newbie".equals(SwingSingleton.getInstance().getUserInfoModel().getUserId()));
        assertTrue(server.users.containsKey("newbie"));
        assertNotNull(SwingSingleton.getInstance().getUserInfoModel().getUserDbId());

        // Logging in as the registered kim brings back db id 5.
        bridge.doLogin("kim", "Kim");
        waitFor(() -> "5".equals(SwingSingleton.getInstance().getUserInfoModel().getUserDbId()));

        int requests = server.requests.size();
        // Repeating the current user's login sends nothing: the request count is unchanged after a
        // short wait.
        bridge.doLogin("kim", "Kim");
        Thread.sleep(200);
        assertEquals(requests, server.requests.size());

        int keys = server.deviceKeys.size();
        // Logout returns to the guest and posts one more device key.
        bridge.doLogout("kim");
        waitFor(() -> "GUEST".equals(SwingSingleton.getInstance().getUserInfoModel().getUserId()));
        waitFor(() -> server.deviceKeys.size() > keys);
    }

    @Test
    public void routeLogReachesTheServer() throws Exception {
        // The "1" given as the stored db id is the user_db_id that the route log sends with the
        // URL.
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", "1");
        Activity activity = Robolectric.buildActivity(SplashActivity.class).get();
        SwingCommonClient.insertWebRouteLog(activity, "https://www.shop-portal.example/item/3");
        waitFor(() -> !server.routeLogs.isEmpty());
        assertEquals("https://www.shop-portal.example/item/3", server.routeLogs.get(0).get("url"));
        assertEquals("1", server.routeLogs.get(0).get("user_db_id"));
    }
}
