/*
 * Robolectric tests follow push messages end to end: the OneSignal opened and received handlers
 * (pulled from OneSignal's static fields by reflection), the GCM broadcast and the intent service
 * it starts, the page bridge's own push calls, the config and consent dialogs that write the push
 * preference, and MessageActivity that shows a message. A local BackendServer runs per test, and
 * tests read its deviceKeys and notifications to check what the app reported. Notifications and
 * open results are built by hand with only the fields the handlers read. Steps that hop threads
 * are followed by waitFor or a main-looper idle before anything is asserted.
 */
package com.belvirio.swing_module;

import static com.belvirio.swing_module.AppTestSupport.string;
import static com.belvirio.swing_module.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;

import com.belvirio.swing.ui.control.ckwebview.ckwebview.SwingCkWebViewControl;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.message.MessageActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.control.dialog.SetNotificationConfigDialog;
import com.belvirio.swing_module.system.control.webview.javascript.SwingJavascriptModule;
import com.belvirio.swing_module.system.gcm.GCMIntentService;
import com.belvirio.swing_module.system.network.NotificationUtils;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xwalk.core.XWalkView;

import backend.BackendServer;

/**
 * Robolectric supplies the looper, dialogs, notification manager and service lifecycle these tests
 * inspect.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started fresh for every test; deviceKeys and notifications record what the app sent it.
     */
    private BackendServer server;
    /**
     * Used for the preferences file named after the package, the notification manager and
     * broadcasts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        server.latestVersion.put("version_value", "1.0");
        AppTestSupport.grantPermissions();
    }

    @After
    public void stopServer() throws Exception {
        // settle drains queued work while the server can still answer, before it is stopped and
        // the app is reset.
        AppTestSupport.settle();
        server.stop();
        AppTestSupport.resetApp();
    }

    /**
     * Only title, body, additionalData and isAppInFocus are set; the rest of the payload stays at
     * its defaults.
     */
    private static OSNotification notification(String title, String body, JSONObject data, boolean inFocus) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.additionalData = data;
        // The opened-while-not-in-focus test relies on this flag being false to make the app hold
        // the message until resume.
        notification.isAppInFocus = inFocus;
        return notification;
    }

    /**
     * Acts as a user tapping the notification: an Opened action goes straight to the handler the
     * app registered, so an activity must have been set up first or the static field is still
     * empty.
     */
    private static void open(OSNotification notification) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        ((OneSignal.NotificationOpenedHandler) ReflectionHelpers.getStaticField(OneSignal.class, "openedHandler")).notificationOpened(result);
    }

    /**
     * messageMeta is a JSON string, not a nested object, and the whole block sits under meta;
     * receiveId picks the server entry the tests read later, receiveId 2 at notifications.get(1)
     * and 1 at get(0).
     */
    private static JSONObject meta(String receiveId, String messageMeta) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("messageSubject", "Sale");
        meta.put("messageContent", "Half price");
        meta.put("receiveId", receiveId);
        meta.put("messageMeta", messageMeta);
        return new JSONObject().put("meta", meta);
    }

    private boolean subscribed() {
        // Reads OneSignal's own subscription flag, which the dialogs must keep in step with the
        // preference.
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getSubscribed();
    }

    private boolean pushPreference() {
        // A missing push key counts as true, which is why the config checkbox starts checked.
        return app.getSharedPreferences(app.getPackageName(), 0).getBoolean("push", true);
    }

    @Test
    public void deviceIdReachesTheServerAtStartAndWhenTheSubscriptionReturns() throws Exception {
        // Server mode is needed here so the device id is reported to the test server.
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = SwingSingleton.getInstance().getDeviceToken();
        assertNotNull(id);
        // Reporting is asynchronous, so the test waits for the first key and then checks that it
        // carries the singleton's token.
        waitFor(() -> !server.deviceKeys.isEmpty());
        assertEquals(id, server.deviceKeys.get(0).get("token"));

        OneSignal.setSubscription(false);
        // Keys are counted after turning the subscription off, so only the post made on turning it
        // back on can raise the count.
        int keys = server.deviceKeys.size();
        OneSignal.setSubscription(true);
        waitFor(() -> server.deviceKeys.size() > keys);
        assertEquals(id, server.deviceKeys.get(server.deviceKeys.size() - 1).get("token"));
    }

    @Test
    public void openedInServerModeShowsTheMessageAndReportsItRead() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // An empty messageMeta has no link, so the app shows subject and content, joined by a
        // newline, in MessageActivity.
        open(notification("t", "b", meta("2", "{}"), true));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent message = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("Sale\nHalf price", message.getStringExtra("message"));
        // Opening must also mark entry 1 (receiveId 2) read on the server, which happens in the
        // background.
        waitFor(() -> !server.notifications.get(1).isNull("readDatetime"));

        open(notification("t", "b", meta("3", "{\"linkUrl\":\"https://www.shop-portal.example/sale\"}"), true));
        // A linkUrl inside messageMeta is loaded in the main web view instead of showing a
        // message.
        waitFor(() -> "https://www.shop-portal.example/sale".equals(shadowOf(main.getMainWebViewControl().getMainWebView()).getLastLoadedUrl()));
    }

    @Test
    public void openedInWebViewOnlyModeLoadsTheLinkOrShowsTheText() throws Exception {
        // Without serverMode this is the web-view-only mode: payload title and body are used, and
        // the link key is link, not linkUrl.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        open(notification("Hello", "World", null, true));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Hello\nWorld", shadowOf(main).getNextStartedActivity().getStringExtra("message"));

        open(notification("Hello", "World", new JSONObject().put("link", "https://www.shop-portal.example/news"), true));
        waitFor(() -> "https://www.shop-portal.example/news".equals(shadowOf(main.getMainWebViewControl().getMainWebView()).getLastLoadedUrl()));

        // started again from the launcher with no push: the home page, not the handled link
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash hands off to the main screen and finishes; its started intent is reused to
        // build that screen as the launcher would.
        waitFor(splash::isFinishing);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        AppTestSupport.settle();
        // The link handled earlier must not be replayed when the app starts again.
        assertEquals(SwingVariable.WEBVIEW_LOAD_SRC, shadowOf(again.getMainWebViewControl().getMainWebView()).getLastLoadedUrl());
    }

    @Test
    public void pushesOnTheCrosswalkScreenLoadTheirLinksThere() throws Exception {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
        MainCkActivity main = Robolectric.buildActivity(MainCkActivity.class).setup().get();
        // On this screen the Crosswalk view's own getUrl shows what was loaded, with no shadow
        // involved.
        XWalkView view = ((SwingCkWebViewControl) main.findViewById(R.id.main_ckwebview_control)).getMainWebView();

        open(notification("Hello", "World", new JSONObject().put("link", "https://www.shop-portal.example/opened"), true));
        waitFor(() -> "https://www.shop-portal.example/opened".equals(view.getUrl()));

        OneSignal.NotificationReceivedHandler received = ReflectionHelpers.getStaticField(OneSignal.class, "receivedHandler");
        // A push received while in focus shows a dialog; its positive button loads the link in the
        // Crosswalk view too.
        received.notificationReceived(notification("Hi", "There", new JSONObject().put("link", "https://www.shop-portal.example/received"), true));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.shop-portal.example/received", view.getUrl());
    }

    @Test
    public void openedWhileNotInFocusWaitsForTheResume() throws Exception {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Paused, the app is no longer in focus, which matches isAppInFocus false below.
        controller.pause();
        open(notification("Late", "News", null, false));
        // Both looper time and a real pause let any delayed or background handling run, so the
        // null check proves nothing was started while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());

        open(notification("Late", "News", null, false));
        // The second message is opened while paused, then resume must show it.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals("Late\nNews", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void receivedInFocusShowsADialogWhoseLinkButtonLoadsIt() throws Exception {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OneSignal.NotificationReceivedHandler received = ReflectionHelpers.getStaticField(OneSignal.class, "receivedHandler");

        received.notificationReceived(notification("Hi", "There", new JSONObject().put("link", "https://www.shop-portal.example/hi"), true));
        // The dialog is built on the main looper, so it must be idled before the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hi", shadowOf(dialog).getTitle().toString());
        assertEquals("There", shadowOf(dialog).getMessage().toString());
        // With a link in the data the positive button is labelled move_to_link, and clicking it
        // loads that link.
        assertEquals(string(R.string.move_to_link), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.shop-portal.example/hi", shadowOf(main.getMainWebViewControl().getMainWebView()).getLastLoadedUrl());
    }

    @Test
    public void configDialogWritesPushAndShowsTheDeviceIdOnTheFourthTap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfigDialog dialog = new ConfigDialog(main);
        dialog.show();
        CheckBox box = dialog.findViewById(R.id.push_checkbox);
        assertTrue(box.isChecked());

        // Each tap writes the push preference and OneSignal's subscription at once, off then on.
        box.performClick();
        assertFalse(pushPreference());
        assertFalse(subscribed());
        box.performClick();
        assertTrue(pushPreference());
        assertTrue(subscribed());

        // The label counts taps: three show nothing, and the fourth shows the device token in a
        // dialog.
        for (int i = 0; i < 3; i++) {
            dialog.findViewById(R.id.push_label).performClick();
        }
        // Written to pass both when no alert dialog has been shown yet and when an earlier one is
        // no longer showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dialog.findViewById(R.id.push_label).performClick();
        assertEquals(SwingSingleton.getInstance().getDeviceToken(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void consentDialogWritesPushClosesAndCallsItsListener() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new dialog each round: refusing first, then agreeing, each must write the same choice
        // to the preference and subscription, dismiss itself and call its finish listener.
        for (boolean agree : new boolean[]{false, true}) {
            SetNotificationConfigDialog dialog = new SetNotificationConfigDialog(activity);
            AtomicBoolean finished = new AtomicBoolean();
            dialog.setFinishListener(() -> finished.set(true));
            dialog.show();
            dialog.findViewById(agree ? R.id.dialog_agree_button : R.id.dialog_noagree_button).performClick();
            assertEquals(agree, pushPreference());
            assertEquals(agree, subscribed());
            assertFalse(dialog.isShowing());
            assertTrue(finished.get());
        }
    }

    @Test
    public void messageScreenShowsItsMessageAndFinishesOk() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("message", "A\nB")).setup().get();
        // The message extra is shown as given, newline included.
        assertEquals("A\nB", ((android.widget.TextView) activity.dialog.findViewById(R.id.dialog_content_textview)).getText().toString());
        activity.dialog.findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(activity.isFinishing());
        // Confirming finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        MessageActivity empty = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // With no message extra the screen shows no contents, and back also finishes with
        // RESULT_OK.
        assertEquals("no contents", ((android.widget.TextView) empty.dialog.findViewById(R.id.dialog_content_textview)).getText().toString());
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
    }

    private Intent gcm(String category, String picture) throws Exception {
        // receiveId 1 makes the read report land on notifications.get(0); the linkUrl x here
        // differs from the linkUrl extra, and the tap intent carries the extra's value.
        JSONObject meta = new JSONObject().put("receiveId", "1").put("messageMeta", "{\"linkUrl\":\"x\"}");
        // The broadcast is limited to the app's own package; the data extra holds the category the
        // service decides on.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Pushed text").putExtra("meta", meta.toString()).putExtra("data", category)
                .putExtra("linkUrl", "https://www.shop-portal.example/pushed");
        if (picture != null) {
            intent.putExtra("picture", picture);
        }
        return intent;
    }

    /** The broadcast as the push host sends it, through the manifest's receiver, then the service it starts. */
    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // The receiver runs on the main looper and starts the service, which is why the looper is
        // idled before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, service).create().get();
        // onHandleIntent is called on the test thread through reflection, so the service's
        // handling begins before deliver returns.
        ReflectionHelpers.callInstanceMethod(gcm, "onHandleIntent", ClassParameter.from(Intent.class, service));
    }

    /** A small picture on this machine, as a URL. */
    private static String picture() throws Exception {
        // A real 8 by 8 PNG in a temp file, given as a file URL, so the picture path can load an
        // actual image.
        File picture = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + picture.getAbsolutePath();
    }

    @Test
    public void gcmPushIsReportedAndCategoryZeroPostsANotificationThatOpensTheApp() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver(gcm("0", null));
        // the wake lock taken for the push is let go once it is handled
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor(() -> !server.notifications.get(0).isNull("readDatetime"));
        Notification posted = shadowOf(nm).getNotification(0);
        assertEquals("Pushed text", shadowOf(posted).getContentText().toString());
        // The text notification's tap opens MainActivity with the pushed link and notify_type
        // LINK.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.shop-portal.example/pushed", tap.getStringExtra("link_url"));
        assertEquals("LINK", tap.getStringExtra("notify_type"));
        // Cleared so the next check sees only the notification from the next push.
        nm.cancelAll();

        // Picture pushes post later, after the image loads, hence the wait; this one carries a big
        // picture and opens SplashActivity instead.
        deliver(gcm("0", picture()));
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification big = shadowOf(nm).getNotification(0);
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(), shadowOf(big.contentIntent).getSavedIntent().getComponent().getClassName());
        nm.cancelAll();

        deliver(gcm("1", null));
        // Category 1 is reported but posts no notification.
        assertEquals(0, shadowOf(nm).size());
        // a picture push whose category is not a number posts nothing, and the app goes on
        deliver(gcm("news", picture()));
        AppTestSupport.settle();
        assertEquals(0, shadowOf(nm).size());
        // With the push preference off, even a category 0 push posts nothing.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("push", false).commit();
        deliver(gcm("0", null));
        assertEquals(0, shadowOf(nm).size());
    }

    private SwingJavascriptModule pageBridge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity uses the platform web view, so the bridge is read from its shadow's
        // registered interfaces.
        return (SwingJavascriptModule) shadowOf(main.getMainWebViewControl().getMainWebView()).getJavascriptInterface("SwingJavascriptInterface");
    }

    @Test
    public void pageSendsTextAndPicturePushesAsNotificationsThatOpenTheMainScreen() throws Exception {
        SwingJavascriptModule bridge = pageBridge();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A text push posts at once, on the default channel, and opens MainActivity.
        bridge.sendTextPush("Hello", "A text push");
        Notification text = shadowOf(nm).getNotification(0);
        assertEquals("Hello", shadowOf(text).getContentTitle().toString());
        assertEquals("A text push", shadowOf(text).getContentText().toString());
        assertEquals(NotificationUtils.ANDROID_DEF_CHANNEL_ID, text.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(text.contentIntent).getSavedIntent().getComponent().getClassName());
        nm.cancelAll();

        // A picture push loads its image first, so the test waits before reading; the tap carries
        // the given link as link_url.
        bridge.sendImagePush("Sale", "A picture push", picture(), "https://www.shop-portal.example/sale");
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification big = shadowOf(nm).getNotification(0);
        assertEquals("Sale", shadowOf(big).getContentTitle().toString());
        assertEquals("A picture push", shadowOf(big).getContentText().toString());
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(big.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.shop-portal.example/sale", tap.getStringExtra("link_url"));
    }

    @Test
    public void picturePushWhosePictureCannotBeLoadedPostsNothing() throws Exception {
        // The file does not exist; settle lets the failed load finish before the count is checked.
        pageBridge().sendImagePush("Sale", "A picture push", "file:///nowhere/missing.png", "https://www.shop-portal.example/sale");
        AppTestSupport.settle();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void splashCreatesTheThreeNotificationChannels() {
        // The splash sets up the notification channels; the count must be exactly three.
        Robolectric.buildActivity(SplashActivity.class).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, nm.getNotificationChannels().size());
    }
}
