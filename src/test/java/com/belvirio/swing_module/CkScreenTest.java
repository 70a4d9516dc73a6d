/*
 * Robolectric tests drive MainCkActivity, the screen built on the Crosswalk XWalkView, against a
 * local BackendServer that is started before each test and stopped after it. Each test builds the
 * activity through start, then reads the view's private fields (uiClient, downloadListener,
 * javascriptInterfaces) by reflection and calls them the way the engine would: asking for a popup,
 * closing a window, starting a download, opening a file chooser or calling a bridge method from
 * the page. Assertions read back the loaded URL, button backgrounds, started intents and server
 * state. AppTestSupport grants permissions first and resets the app last, so no state carries over
 * between tests.
 */
package com.belvirio.swing_module;

import static com.belvirio.swing_module.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.belvirio.swing.ui.control.ckwebview.ckwebview.SwingCkWebViewControl;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.system.control.ckwebview.javascript.SwingCkJavascriptModule;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import backend.BackendServer;

/**
 * Robolectric simulates activity lifecycles, the main looper, dialogs and system services on the
 * JVM, so the screen runs without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CkScreenTest {

    /**
     * A fresh server per test; tests read its users map and pass its apiUrl to serverMode.
     */
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.grantPermissions();
        server = BackendServer.start();
        // Seeded before any activity exists, so anything the screens ask of the server from the
        // first one on finds this value.
        server.latestVersion.put("version_value", "1.0");
        // Mode 0 is MODE_PRIVATE on the preferences file named after the package; commit writes
        // synchronously, so the value is stored before the first activity reads preferences.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Order matters: settle lets queued work finish while the server can still answer, then
        // the server stops, and resetApp runs last.
        AppTestSupport.settle();
        server.stop();
        AppTestSupport.resetApp();
    }

    private MainCkActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, and the
        // given intent becomes its getIntent().
        return Robolectric.buildActivity(MainCkActivity.class, intent).setup().get();
    }

    /** The engine's side of the view: the UI client the control gave it. */
    private static XWalkUIClient ui(XWalkView view) {
        // The returned client is called directly by the tests to report popups, window closes and
        // file chooser requests.
        return ReflectionHelpers.getField(view, "uiClient");
    }

    private static int icon(Activity activity, int id) {
        // Gives the drawable resource id the view's background was inflated from, which is how the
        // tests tell enabled from disabled navigation icons.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void loadsTheLinkExtraThenTheIntentUriThenTheAppUrlInEitherLayout() {
        // The intent carries both a data URI and a link_url extra, so the first start shows which
        // one wins.
        Intent intent = new Intent().setData(Uri.parse("https://www.shop-portal.example/data")).putExtra("link_url", "https://www.shop-portal.example/link");
        MainCkActivity empty = start(intent);
        assertNotNull(empty.findViewById(R.id.main_ckwebview_control));
        assertEquals("https://www.shop-portal.example/link", ((SwingCkWebViewControl) empty.findViewById(R.id.main_ckwebview_control)).getMainWebView().getUrl());

        // Server mode switches to the layout that has the before_webview_area toolbar; the loading
        // order must hold in this layout too.
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        intent.removeExtra("link_url");
        MainCkActivity toolbar = start(intent);
        assertNotNull(toolbar.findViewById(R.id.before_webview_area));
        assertEquals("https://www.shop-portal.example/data", ((SwingCkWebViewControl) toolbar.findViewById(R.id.main_ckwebview_control)).getMainWebView().getUrl());
        // With neither a link nor data, the screen falls back to its home address.
        assertEquals("https://www.shop-portal.example/home", ((SwingCkWebViewControl) start(new Intent()).findViewById(R.id.main_ckwebview_control)).getMainWebView().getUrl());
        // only web addresses: others are not loaded into the page with the bridge
        intent.setData(Uri.parse("javascript:location='http://www.elsewhere.example/'")).putExtra("link_url", "file:///sdcard/http.html");
        // Both values contain the text http, yet neither has a web scheme, so the fallback home
        // page loads; the check is on the scheme, not on the text.
        assertEquals("https://www.shop-portal.example/home", ((SwingCkWebViewControl) start(intent).findViewById(R.id.main_ckwebview_control)).getMainWebView().getUrl());
    }

    @Test
    public void toolbarAndToolboxMoveThroughTheHistoryAndSetTheIcons() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainCkActivity main = start(new Intent());
        SwingCkWebViewControl control = main.findViewById(R.id.main_ckwebview_control);
        XWalkView view = control.getMainWebView();
        // On the first page there is no history, so the back button shows its disabled icon.
        assertEquals(R.drawable.ico_webview_disable_back, icon(main, R.id.before_webview_navi_button));

        // One more page gives a back entry but no forward entry, so back turns on and next stays
        // off.
        main.loadUrl("https://www.shop-portal.example/a");
        assertEquals(R.drawable.ico_webview_back, icon(main, R.id.before_webview_navi_button));
        assertEquals(R.drawable.ico_webview_disable_next, icon(main, R.id.next_webview_navi_button));
        main.findViewById(R.id.before_webview_area).performClick();
        assertEquals("https://www.shop-portal.example/home", view.getUrl());
        assertEquals(R.drawable.ico_webview_next, icon(main, R.id.next_webview_navi_button));
        main.findViewById(R.id.next_webview_area).performClick();
        assertEquals("https://www.shop-portal.example/a", view.getUrl());

        // The control's own toolbox repeats the navigation inside the view and keeps its own icons
        // in step with the history.
        control.findViewById(R.id.webcontrol_navi_backbutton_area).performClick();
        assertEquals("https://www.shop-portal.example/home", view.getUrl());
        assertEquals(R.drawable.ico_webview_next, shadowOf(control.findViewById(R.id.webcontrol_next_webview_navi_button).getBackground()).getCreatedFromResId());
        control.findViewById(R.id.webcontrol_navi_nextbutton_area).performClick();
        // setHomeUrl only retargets the toolbox home button; the activity's home button below
        // still goes to the app's home.
        control.setHomeUrl("https://www.shop-portal.example/start");
        control.findViewById(R.id.webcontrol_navi_homebutton_area).performClick();
        assertEquals("https://www.shop-portal.example/start", view.getUrl());
        control.findViewById(R.id.webcontrol_navi_extmenubutton_area).performClick();
        // Sharing starts a chooser whose wrapped intent sits in EXTRA_INTENT, and its text is the
        // page shown at that moment.
        assertEquals("https://www.shop-portal.example/start", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.navi_webview_home).performClick();
        assertEquals("https://www.shop-portal.example/home", view.getUrl());
        // Going home from the activity toolbar also clears the history, so back has nothing left.
        assertFalse(view.getNavigationHistory().canGoBack());
        main.findViewById(R.id.navi_share_button).performClick();
        assertEquals("https://www.shop-portal.example/home", ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.navi_config_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfigDialog);
        main.findViewById(R.id.navi_notify_button).performClick();
        // Fragment transactions are committed on the main looper, so it must be idled before the
        // fragment manager shows the change; the second tap removes the fragment again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG"));
        main.findViewById(R.id.navi_notify_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG"));
    }

    @Test
    public void popupsOpenWithTheBridgeAndCloseEveryWay() {
        MainCkActivity main = start(new Intent());
        SwingCkWebViewControl control = main.findViewById(R.id.main_ckwebview_control);
        AtomicReference<XWalkView> given = new AtomicReference<>();

        // The client answers true and hands the new view through the callback, which stores it in
        // given.
        assertTrue(ui(control.getMainWebView()).onCreateWindowRequested(control.getMainWebView(), XWalkUIClient.InitiateBy.BY_JAVASCRIPT, given::set));
        XWalkView popup = given.get();
        assertSame(popup, control.getCurrentWebView());
        // The popup gets a SwingCkJavascriptModule under the same name as the main view, so pages
        // in popups reach the bridge as well.
        Map<String, Object> bridges = ReflectionHelpers.getField(popup, "javascriptInterfaces");
        assertTrue(bridges.get("SwingJavascriptInterface") instanceof SwingCkJavascriptModule);
        // the engine loads the popup's page into it
        popup.load("https://www.shop-portal.example/popup", null);
        // Each close route (button here, window.close from the page, then the back key) must make
        // the main view current again.
        control.findViewById(R.id.swing_webview_popup_close_button).performClick();
        assertSame(control.getMainWebView(), control.getCurrentWebView());

        ui(control.getMainWebView()).onCreateWindowRequested(control.getMainWebView(), XWalkUIClient.InitiateBy.BY_JAVASCRIPT, given::set);
        ui(given.get()).onJavascriptCloseWindow(given.get());
        assertSame(control.getMainWebView(), control.getCurrentWebView());

        ui(control.getMainWebView()).onCreateWindowRequested(control.getMainWebView(), XWalkUIClient.InitiateBy.BY_JAVASCRIPT, given::set);
        // The first back closes the popup without leaving; only the second back, with the main
        // view on its first page, finishes the activity.
        backKey(main);
        assertSame(control.getMainWebView(), control.getCurrentWebView());
        assertFalse(main.isFinishing());
        backKey(main);
        assertTrue(main.isFinishing());
    }

    private static void backKey(Activity activity) {
        // Both halves of the press are sent, so the activity sees a whole key press whichever
        // event it acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyStepsBackThroughTheHistoryAndLeavesOnTheFirstPage() {
        MainCkActivity main = start(new Intent());
        XWalkView view = ((SwingCkWebViewControl) main.findViewById(R.id.main_ckwebview_control)).getMainWebView();
        // The history is now three entries: the start page, /2 and /3.
        main.loadUrl("https://www.shop-portal.example/2");
        main.loadUrl("https://www.shop-portal.example/3");

        backKey(main);
        assertEquals("https://www.shop-portal.example/2", view.getUrl());
        backKey(main);
        // Without server mode the first page is SwingVariable.WEBVIEW_LOAD_SRC; backing onto it
        // must not yet leave the screen.
        assertEquals(SwingVariable.WEBVIEW_LOAD_SRC, view.getUrl());
        assertFalse(main.isFinishing());
        backKey(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void downloadsGoToDownloadManagerAndTheChooserResultReachesThePage() {
        MainCkActivity main = start(new Intent());
        SwingCkWebViewControl control = main.findViewById(R.id.main_ckwebview_control);
        // The cookie set here for the site must be copied onto the download request.
        android.webkit.CookieManager.getInstance().setCookie("https://www.shop-portal.example", "SESSION=ck");
        XWalkDownloadListener downloads = ReflectionHelpers.getField(control.getMainWebView(), "downloadListener");
        // Arguments are URL, user agent, content disposition, MIME type and content length.
        downloads.onDownloadStart("https://www.shop-portal.example/f/manual.pdf", "CkAgent", "attachment; filename=manual.pdf", "application/pdf", 3);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the request enqueued last, i.e. the one this download produced.
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "SESSION=ck")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "CkAgent")));

        AtomicReference<Uri> chosen = new AtomicReference<>();
        ValueCallback<Uri> callback = chosen::set;
        // Asks for images the way the engine would; the app must start a picker for a result and
        // keep the callback.
        ui(control.getMainWebView()).openFileChooser(control.getMainWebView(), callback, "image/*", null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/9");
        // receiveResult feeds the picked URI to the activity's onActivityResult, which must pass
        // it on to the page's callback.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get());
    }

    /** A call from the page as the engine makes it: only the methods marked for the page are reachable. */
    private static void callFromPage(Object bridge, String name, String... args) throws Exception {
        // Every bridge method is looked up with only String parameters, one per argument;
        // getMethod finds only public methods and throws if the name or count does not match.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method method = bridge.getClass().getMethod(name, types);
        assertTrue(name + " is not exposed to the page", method.isAnnotationPresent(org.xwalk.core.JavascriptInterface.class));
        // The cast hands args over as the varargs array itself, so each string becomes one
        // parameter.
        method.invoke(bridge, (Object[]) args);
    }

    @Test
    public void bridgeLogsInAndOutThroughThePluginAndStartsItsIntents() throws Exception {
        AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
        MainCkActivity main = start(new Intent());
        Map<String, Object> bridges = ReflectionHelpers.getField(((SwingCkWebViewControl) main.findViewById(R.id.main_ckwebview_control)).getMainWebView(), "javascriptInterfaces");
        Object bridge = bridges.get("SwingJavascriptInterface");

        callFromPage(bridge, "doLogin", "ckuser", "Ck");
        // Login runs in the background, so waitFor polls until the singleton holds the new user id
        // before the server's user map is checked.
        waitFor(() -> "ckuser".equals(SwingSingleton.getInstance().getUserInfoModel().getUserId()));
        assertTrue(server.users.containsKey("ckuser"));
        callFromPage(bridge, "doLogout", "ckuser");
        // Logging out restores the GUEST id set by serverMode.
        waitFor(() -> "GUEST".equals(SwingSingleton.getInstance().getUserInfoModel().getUserId()));

        callFromPage(bridge, "doShare", "https://www.shop-portal.example/x", "X");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.shop-portal.example/x", share.getStringExtra(Intent.EXTRA_TEXT));
        // Opening externally starts an intent whose data is the URL, outside the app's own view.
        callFromPage(bridge, "doExternalOpen", "https://www.elsewhere.example/ck");
        assertEquals("https://www.elsewhere.example/ck", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
