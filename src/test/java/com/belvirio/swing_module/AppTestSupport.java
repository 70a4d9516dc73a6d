/*
 * Static helpers shared by the app's Robolectric tests. waitFor and settle drain the main looper
 * in 20 ms rounds, so work that background threads post back runs on the test thread. resetApp and
 * serverMode put the app's static switches, singleton and saved preferences into a known state
 * before a launch, and the remaining methods grant permissions, lay out external storage, and read
 * back dialogs, downloads and strings. The external storage folder is the only state held here,
 * created once per run.
 */
package com.belvirio.swing_module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvirio.swing_module.activity.common.CommonActivity;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.belvirio.swing_module.system.model.UserInfoModel;
import com.belvirio.swing_module.system.resource.AppData;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the app's tests: waiting on the app's threads, and resetting its static state. */
public final class AppTestSupport {

    /**
     * No instances; everything is static.
     */
    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's work runs on threads and posts back). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A ten-second deadline counted from the call.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns without
        // running the looper.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs the tasks already posted to the main looper, then sleeps so background threads
            // can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the requests a test left in flight get their answers (and run their callbacks) before its server stops. */
    public static void settle() throws InterruptedException {
        // A fixed 15 rounds, about 300 ms of sleep plus looper drains, with no condition to end
        // sooner.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The permissions the main screens ask for, granted as a user would, so no request screen comes first. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.VIBRATE, android.Manifest.permission.CAMERA);
    }

    /** External storage laid out as on a device: the public Downloads folder inside it (Robolectric keeps them apart). */
    private static java.nio.file.Path external;

    public static void deviceStorage() throws java.io.IOException {
        // one folder for the whole run: FileProvider keeps the roots it has read
        if (external == null) {
            // Created once and reused, so every later call sets the same path and the roots
            // FileProvider has already read stay valid.
            external = java.nio.file.Files.createTempDirectory("external");
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(external);
        // The public directory points at the same folder, so Downloads sits inside external
        // storage as on a device.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(external);
    }

    /** The switches and singletons are static: put them back as SwingVariable and the first launch set them. */
    public static void resetApp() {
        SwingVariable.IS_GLOBAL_APP = true;
        SwingVariable.IS_PERMISSION_DIALOG = true;
        SwingVariable.IS_WEBVIEW_ONLY = true;
        SwingVariable.IS_PERMERNENT = true;
        SwingVariable.IS_TOOLBAR = false;
        SwingVariable.IS_AD_CONFIG = false;
        SwingVariable.IS_CKWEBVIEW = false;
        SwingSingleton singleton = SwingSingleton.getInstance();
        singleton.setUserInfoModel(null);
        singleton.setWebServerUrl(null);
        singleton.setAppData(null);
        singleton.setBuildData(null);
        singleton.setDeviceToken(null);
        SwingSingleton.isFirstRun = false;
        CommonActivity.NEW_MESSAGE_OBJECT = null;
        NotificationClient.notificationPageIdx = 1;
        // Dismissed first, then the static reference is cleared, so a dialog from one test is
        // neither still showing nor reused in the next.
        SwingAndroidUtils.dismissSwingDialog();
        // The field is found by name through reflection, so renaming SwingAndroidUtils.dialog
        // breaks this only at run time.
        ReflectionHelpers.setStaticField(SwingAndroidUtils.class, "dialog", null);
    }

    /** Server mode behind the use-period check: server_url stored as its answer would store it, and what the splash leaves. */
    public static void serverMode(String serverUrl, String userId, String userDbId) {
        SwingVariable.IS_WEBVIEW_ONLY = false;
        SwingVariable.IS_TOOLBAR = true;
        Context app = RuntimeEnvironment.getApplication();
        // The same preferences file and keys the app reads; commit makes them visible before the
        // next activity is built.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("server_url", serverUrl).putString("user_id", userId).putString("user_db_id", userDbId)
                .putString("app_url", "https://www.shop-portal.example/home").commit();
        // The singleton is given the same values as the preferences, so code reading either one
        // sees the same server and user.
        SwingSingleton.getInstance().setWebServerUrl(serverUrl);
        UserInfoModel user = new UserInfoModel();
        user.setUserId(userId);
        user.setUserDbId(userDbId);
        SwingSingleton.getInstance().setUserInfoModel(user);
        AppData appData = new AppData();
        appData.setUrl("https://www.shop-portal.example/home");
        SwingSingleton.getInstance().setAppData(appData);
    }

    /** The text of the latest dialog the app's SwingDialog layout shows, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is no longer showing counts as no dialog.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.dialog_content_textview);
        // Null when the dialog does not use the layout holding that text view.
        return text == null ? null : text.getText().toString();
    }

    /** The URIs of the downloads enqueued so far. */
    public static java.util.List<String> downloadUris(android.app.DownloadManager dm) {
        java.util.List<String> uris = new java.util.ArrayList<>();
        // Ids are probed from 0 upward until as many requests have been found as were enqueued;
        // requests with ids 1 and 2 skip id 0 and stop after id 2.
        for (long id = 0; uris.size() < shadowOf(dm).getRequestCount(); id++) {
            android.app.DownloadManager.Request request = shadowOf(dm).getRequest(id);
            if (request != null) {
                uris.add(shadowOf(request).getUri().toString());
            }
        }
        return uris;
    }

    public static String string(int id) {
        // Resolved against the application's own resources.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
