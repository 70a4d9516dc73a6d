/*
 * Checks the splash's start paths without a backend: a first run that shows the permission box, a
 * later run that goes straight to MainActivity, a device with no network, and one that is online
 * only through Ethernet. Each test sets the static flags or preferences it needs before building
 * the splash. The @After step resets the app so those settings do not reach the next test.
 */
package com.belvirio.swing_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void reset() {
        AppTestSupport.resetApp();
    }

    @Test
    public void firstRunShowsPermissionBoxWhoseCloseButtonOpensTheMainWebView() throws Exception {
        // a build that shows the permission box (global builds never do)
        SwingVariable.IS_GLOBAL_APP = false;
        // The permission box also needs IS_PERMISSION_DIALOG set.
        SwingVariable.IS_PERMISSION_DIALOG = true;
        // setup runs create, start and resume, so the box is shown by the time the activity is
        // returned. The wait covers any delay before it appears.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        View box = splash.get().findViewById(R.id.permission_box_layout);
        AppTestSupport.waitFor(() -> box.getVisibility() == View.VISIBLE);
        // The splash image is hidden while the box is showing.
        assertEquals(View.GONE, splash.get().findViewById(R.id.splash_image_view).getVisibility());

        // One click both starts MainActivity and finishes the splash, so nothing needs to be
        // awaited.
        box.findViewById(R.id.close_permission_button).performClick();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // Built from the intent the splash started, the main web view loads WEBVIEW_LOAD_SRC.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.getMainWebViewControl().getMainWebView();
        assertEquals(SwingVariable.WEBVIEW_LOAD_SRC, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void laterRunGoesStraightToMain() throws Exception {
        // isFirst stored as true in the IsFirst preferences marks the app as already launched, so
        // the splash skips the box.
        RuntimeEnvironment.getApplication().getSharedPreferences("IsFirst", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AppTestSupport.waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, splash.findViewById(R.id.permission_box_layout).getVisibility());
    }

    @Test
    public void withoutNetworkTheSplashToastsAndFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile are both reported disconnected and there is no active network, so the
        // splash finds no connection.
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The check runs during setup, so the toast and the finish are asserted right after
        // building, without waiting.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_your_device_network), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeviceOnEthernetWithoutWifiOrMobileHardwareIsOnline() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("IsFirst", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", true).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null info for Wi-Fi and mobile models a device with neither. The only active network is
        // Ethernet, and it counts as online: no toast, and MainActivity starts.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        AppTestSupport.waitFor(splash::isFinishing);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
