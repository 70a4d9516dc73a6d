package com.belvirio.swing_module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvirio.swing_module.activity.common.CommonActivity;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import java.util.concurrent.Callable;

/** Helpers shared by the app's tests: waiting on the app's threads, and resetting its static state. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (the app's work runs on threads and posts back). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
    }
}
