/*
 * Exercises MainActivity's web screen: which URL it opens, its toolbar and toolbox, popups, file
 * upload, downloads, link schemes, full-screen video, the JavaScript bridge and some public
 * helpers. A backend is started only in the tests that need one. Tests reach the web view through
 * getMainWebViewControl and read what happened from Robolectric's ShadowWebView: last loaded URL,
 * history, evaluated script and invocation counts. Work the app posts to the main looper is
 * flushed with idle before any assertion, and work on other threads is polled with waitFor. setUp
 * grants permissions, prepares storage and stores an install date before any activity is built,
 * and tearDown resets the app.
 */
package com.belvirio.swing_module;

import static com.belvirio.swing_module.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.belvirio.swing.ui.control.webview.SwingWebChromeClient;
import com.belvirio.swing.ui.control.webview.SwingWebViewControl;
import com.belvirio.swing.ui.control.webview.utils.UrlUtils;
import com.belvirio.swing.ui.control.webview.utils.Utils;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.fragment.NotificationFragment;
import com.belvirio.swing_module.system.control.dialog.ConfigDialog;
import com.belvirio.swing_module.system.control.dialog.SetNotificationConfigDialog;
import com.belvirio.swing_module.system.control.imageview.UniversalImageView;
import com.belvirio.swing_module.system.control.view.SwingCallHandler;
import com.belvirio.swing_module.system.control.webview.javascript.SwingJavascriptModule;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.sun.net.httpserver.HttpServer;
import com.onesignal.OneSignal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The page the app loads when the intent gives nothing else.
     */
    private static final String HOME = SwingVariable.WEBVIEW_LOAD_SRC;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.grantPermissions();
        AppTestSupport.deviceStorage();
        // a launched app: the splash has stored its first launch
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("app_install_date", "2026/01/01 00:00:00").commit();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /**
     * Runs MainActivity through create, start and resume with the given intent, so the first page
     * is loaded by the time it returns.
     */
    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView web(MainActivity main) {
        return main.getMainWebViewControl().getMainWebView();
    }

    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void urlChoiceFollowsLinkExtraThenIntentUriThenUrlExtraThenAppUrl() {
        // This intent carries all three sources, and each later step removes or spoils the one
        // that won. link_url wins first; without it the data URI wins; and a non-web data URI
        // loses to the url extra.
        Intent all = new Intent().setData(Uri.parse("https://www.shop-portal.example/data"))
                .putExtra("link_url", "https://www.shop-portal.example/link").putExtra("url", "https://www.shop-portal.example/url");
        assertEquals("https://www.shop-portal.example/link", loaded(web(start(all))));
        all.removeExtra("link_url");
        assertEquals("https://www.shop-portal.example/data", loaded(web(start(all))));
        all.setData(Uri.parse("myapp://not-a-page"));
        assertEquals("https://www.shop-portal.example/url", loaded(web(start(all))));
        // only web addresses: others are not loaded into the page with the bridge
        all.setData(Uri.parse("javascript:location='http://www.elsewhere.example/'")).putExtra("link_url", "file:///sdcard/http.html");
        // A javascript: data URI and a file: link_url are both passed over, so url still wins. An
        // empty intent falls back to HOME.
        assertEquals("https://www.shop-portal.example/url", loaded(web(start(all))));
        assertEquals(HOME, loaded(web(start(new Intent()))));
    }

    @Test
    public void toolbarHomeShareBackAndNext() throws Exception {
        // The backend is stopped in finally, after settle, so no request outlives the test even if
        // an assertion fails.
        BackendServer server = BackendServer.start();
        try {
            server.latestVersion.put("version_value", "1.0");
            AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
            MainActivity main = start(new Intent().putExtra("link_url", "https://www.shop-portal.example/item"));
            // Two history entries give back and forward somewhere to go.
            shadowOf(web(main)).pushEntryToHistory("https://www.shop-portal.example/item");
            shadowOf(web(main)).pushEntryToHistory("https://www.shop-portal.example/item2");

            // the buttons always work, so they show the enabled icons
            assertEquals(R.drawable.ico_webview_back, shadowOf(main.findViewById(R.id.before_webview_navi_button).getBackground()).getCreatedFromResId());
            assertEquals(R.drawable.ico_webview_next, shadowOf(main.findViewById(R.id.next_webview_navi_button).getBackground()).getCreatedFromResId());
            // The back button calls goBack once, and next calls goForward once.
            main.findViewById(R.id.before_webview_navi_button).performClick();
            assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
            main.findViewById(R.id.next_webview_navi_button).performClick();
            assertEquals(1, shadowOf(web(main)).getGoForwardInvocations());

            // Share wraps an ACTION_SEND in a chooser. The text it shares is the web view's
            // current URL.
            main.findViewById(R.id.navi_share_button).performClick();
            Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(web(main).getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

            // Home loads the home address and clears the history, so back cannot return past it.
            main.findViewById(R.id.navi_webview_home).performClick();
            assertEquals("https://www.shop-portal.example/home", loaded(web(main)));
            assertTrue(shadowOf(web(main)).wasClearHistoryCalled());

            main.findViewById(R.id.navi_config_button).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ConfigDialog);
        } finally {
            AppTestSupport.settle();
            server.stop();
        }
    }

    @Test
    public void controlToolboxButtonsAndHistoryIcons() {
        MainActivity main = start(new Intent());
        SwingWebViewControl control = main.getMainWebViewControl();
        // With true, the control shows its own toolbox, and the given URL becomes the target of
        // its home button.
        control.setToolBoxControl(true, "https://www.shop-portal.example/start");
        assertEquals(View.VISIBLE, control.findViewById(R.id.webcontrol_toolbox_view).getVisibility());

        control.findViewById(R.id.webcontrol_navi_homebutton_area).performClick();
        assertEquals("https://www.shop-portal.example/start", loaded(web(main)));
        shadowOf(web(main)).pushEntryToHistory(HOME);
        shadowOf(web(main)).pushEntryToHistory("https://www.shop-portal.example/start");
        control.findViewById(R.id.webcontrol_navi_backbutton_area).performClick();
        control.findViewById(R.id.webcontrol_navi_nextbutton_area).performClick();
        control.findViewById(R.id.webcontrol_navi_refreshbutton_area).performClick();
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        assertEquals(1, shadowOf(web(main)).getGoForwardInvocations());
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
        // The extension menu shares the start address through a chooser.
        control.findViewById(R.id.webcontrol_navi_extmenubutton_area).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.shop-portal.example/start", share.getStringExtra(Intent.EXTRA_TEXT));

        // a finished page sets the back icon by the history
        shadowOf(web(main)).setCanGoBack(true);
        // onPageFinished, called here directly, picks the back icon from canGoBack: the enabled
        // icon when true, the disabled one when false.
        control.getSwingWebClient().onPageFinished(web(main), "https://www.shop-portal.example/start");
        View back = control.findViewById(R.id.webcontrol_before_webview_navi_button);
        assertEquals(R.drawable.ico_webview_back, shadowOf(back.getBackground()).getCreatedFromResId());
        shadowOf(web(main)).setCanGoBack(false);
        control.getSwingWebClient().onPageFinished(web(main), "https://www.shop-portal.example/start");
        assertEquals(R.drawable.ico_webview_disable_back, shadowOf(back.getBackground()).getCreatedFromResId());
    }

    /**
     * Acts as the page asking for a new window. The message carries a WebViewTransport and targets
     * the main looper, and idling lets the popup be attached before the test looks for it.
     */
    private static void openPopup(SwingWebViewControl control) {
        WebView main = control.getMainWebView();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = main.new WebViewTransport();
        control.getSwingWebChromeClient().onCreateWindow(main, false, true, msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupsOpenWithTheBridgeAndCloseEveryWay() {
        MainActivity main = start(new Intent());
        SwingWebViewControl control = main.getMainWebViewControl();

        openPopup(control);
        assertTrue(control.isPopupShowing());
        WebView popup = control.getCurrentWebView();
        assertNotSame(web(main), popup);
        // The popup gets the bridge under SwingJavascriptInterface and shares the control's chrome
        // client, so nested windows and callbacks behave as in the main view.
        assertNotNull(shadowOf(popup).getJavascriptInterface("SwingJavascriptInterface"));
        assertSame(control.getSwingWebChromeClient(), shadowOf(popup).getWebChromeClient());
        // The close button hides the popup and destroys its web view.
        control.findViewById(R.id.swing_webview_popup_close_button).performClick();
        assertFalse(control.isPopupShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        openPopup(control);
        // A close request from the page also removes the popup and makes the main web view current
        // again.
        control.getSwingWebChromeClient().onCloseWindow(control.getCurrentWebView());
        assertSame(web(main), control.getCurrentWebView());

        openPopup(control);
        // Back closes an open popup first and does not finish the activity.
        main.onBackPressed();
        assertFalse(control.isPopupShowing());
        assertFalse(main.isFinishing());

        shadowOf(web(main)).pushEntryToHistory(HOME);
        shadowOf(web(main)).pushEntryToHistory("https://www.shop-portal.example/second");
        // With no popup and two history entries, back goes back in the main web view.
        main.onBackPressed();
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
    }

    private static WebChromeClient.FileChooserParams params(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * The reference is seeded with a non-null marker, so a callback answered with null can be told
     * apart from one that was never answered.
     */
    private static AtomicReference<Uri[]> choose(MainActivity main, int mode) {
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[]{Uri.EMPTY});
        ValueCallback<Uri[]> callback = got::set;
        main.getMainWebViewControl().getSwingWebChromeClient().onShowFileChooser(web(main), callback, params(mode));
        return got;
    }

    /** The WebView provider's parse of a chooser result (Robolectric has no WebView provider). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Yields a one-element array holding the data URI only for RESULT_OK with data;
            // anything else yields null.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** The camera app writes the photo or video where it was told to. */
    private static void captured(Uri output) throws Exception {
        // The file is written in the public Downloads directory under the URI's last path segment,
        // with a single byte of content.
        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadDeliversPickedFilesCameraPhotoVideoOrNothing() throws Exception {
        MainActivity main = start(new Intent());
        Uri picked = Uri.parse("content://media/external/images/1");

        // In single mode the app starts a chooser for result with request code 2. Its EXTRA_INTENT
        // is a content picker typed from the accept types, and two initial intents are offered
        // beside it.
        AtomicReference<Uri[]> one = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        Intent chooser = started.intent;
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        assertEquals(2, ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)).length);
        // A picked data URI reaches the page as a one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, one.get());

        AtomicReference<Uri[]> several = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Multiple mode sets EXTRA_ALLOW_MULTIPLE on the picker. A result carrying ClipData with
        // two items delivers both URIs in order.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent clip = new Intent();
        Uri second = Uri.parse("content://media/external/images/2");
        clip.setClipData(new ClipData("files", new String[]{"image/*"}, new ClipData.Item(picked)));
        clip.getClipData().addItem(new ClipData.Item(second));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, clip);
        assertArrayEquals(new Uri[]{picked, second}, several.get());

        AtomicReference<Uri[]> photo = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera URI is a content URI. Once its file is written, an OK result without data
        // delivers that URI.
        Uri camera = main.getMainWebViewControl().getCameraImageUri();
        assertEquals("content", camera.getScheme());
        captured(camera);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera}, photo.get());

        AtomicReference<Uri[]> video = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same goes for the video capture URI when that is the file written.
        Uri recorded = main.getMainWebViewControl().getVideoCaptureImageUri();
        captured(recorded);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{recorded}, video.get());

        AtomicReference<Uri[]> nothing = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // If no capture file was written and the result has no data, the page gets null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(nothing.get());

        AtomicReference<Uri[]> cancelled = choose(main, WebChromeClient.FileChooserParams.MODE_OPEN);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled chooser also answers null, so the page is never left waiting.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(cancelled.get());

        // a chooser for one file answers the one-file callback
        AtomicReference<Uri> single = new AtomicReference<>();
        // Request code 1 sends the result to the one-file callback set by
        // setFilePathCallbackNormal, which receives a bare Uri.
        main.getMainWebViewControl().getSwingWebChromeClient().setFilePathCallbackNormal(single::set);
        main.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 1);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, single.get());
    }

    @Test
    public void downloadsAndSavedImagesGoToDownloadManager() {
        MainActivity main = start(new Intent());
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // A cookie for the site lets the download request show that it carries the page's session.
        android.webkit.CookieManager.getInstance().setCookie("https://www.shop-portal.example", "SESSION=abc");

        // onDownloadStart enqueues a request with the site's cookie and the given User-Agent, and
        // names the file after the URL's last path segment. The last request is the one read.
        shadowOf(web(main)).getDownloadListener().onDownloadStart("https://www.shop-portal.example/files/report.pdf", "TestAgent", null, "application/pdf", 10);
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "SESSION=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("report.pdf", shadowOf(request).getDestination().getLastPathSegment());

        // The hit test reports an image, so the context menu's first item is save_image.
        shadowOf(web(main)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://www.shop-portal.example/img/photo"));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        main.onCreateContextMenu(menu, web(main), null);
        assertEquals(main.getString(R.string.save_image), menu.getItem(0).getTitle().toString());
        // Choosing item 1 downloads the image address to a file whose name ends in .jpeg.
        menu.performIdentifierAction(1, 0);
        DownloadManager.Request image = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals("https://www.shop-portal.example/img/photo", shadowOf(image).getUri().toString());
        assertTrue(shadowOf(image).getDestination().getLastPathSegment().endsWith(".jpeg"));
    }

    @Test
    public void fullScreenVideoTogglesTheWindowFlags() {
        MainActivity main = start(new Intent());
        boolean[] hidden = {false};
        // Showing a custom view sets FLAG_KEEP_SCREEN_ON. Hiding it clears the flag and calls the
        // callback given on show.
        main.getMainWebViewControl().getSwingWebChromeClient().onShowCustomView(new View(main), () -> hidden[0] = true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        main.getMainWebViewControl().getSwingWebChromeClient().onHideCustomView();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(hidden[0]);
    }

    @Test
    public void linksAreHandledByTheirScheme() throws Exception {
        MainActivity main = start(new Intent());
        com.belvirio.swing.ui.control.webview.SwingWebClient client = main.getMainWebViewControl().getSwingWebClient();

        // The app's own scheme is handled in place and opens SetNotificationConfigDialog. Any
        // activity it started is drained so the dial check below reads the right intent.
        assertTrue(client.shouldOverrideUrlLoading(web(main), "swing2adconfig://show"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof SetNotificationConfigDialog);
        shadowOf(main).getNextStartedActivity();

        // tel opens ACTION_DIAL, mailto opens a chooser whose inner intent holds the address in
        // EXTRA_EMAIL, and an https link returns false so the web view loads it.
        assertTrue(client.shouldOverrideUrlLoading(web(main), "tel:0212345678"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(client.shouldOverrideUrlLoading(web(main), "mailto:help@shop-portal.example"));
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@shop-portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(client.shouldOverrideUrlLoading(web(main), "https://www.shop-portal.example/page"));

        String intentUri = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        // With activity checks off, the intent URI's target starts under its own scheme, and the
        // call reports true.
        assertTrue(SwingCallHandler.CallActivityFromURI(intentUri, main).getResult());
        assertEquals("zxing", shadowOf(main).getNextStartedActivity().getScheme());
        // With checks on and only the store listing resolvable, the target cannot start. The call
        // reports false and opens the market page for the target package instead. Checks are
        // turned off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner")), store);
        assertFalse(SwingCallHandler.CallActivityFromURI(intentUri, main).getResult());
        assertEquals("market://details?id=com.example.scanner", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // Port 0 lets the system pick a free port. Every path answers with a short PDF body.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            byte[] body = "%PDF-1.4 test".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            // A link ending in .pdf is taken over. The app downloads it, then starts ACTION_VIEW
            // typed application/pdf on a URI ending in the file name. The download runs off the
            // main thread, so the start is polled for.
            assertTrue(client.shouldOverrideUrlLoading(web(main), "http://127.0.0.1:" + files.getAddress().getPort() + "/docs/guide.pdf"));
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertTrue(view.getData().toString().endsWith("guide.pdf"));
        } finally {
            files.stop(0);
        }
    }

    /**
     * Idling first runs the evaluateJavascript call the bridge posted, then returns the last
     * script it sent.
     */
    private static String answered(WebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeAnswersThePageAndActsOnTheApp() throws Exception {
        // The flag is set before MainActivity is built, so the bridge reports a first run.
        SwingSingleton.isFirstRun = true;
        MainActivity main = start(new Intent());
        SwingJavascriptModule bridge = new SwingJavascriptModule(main);
        WebView view = web(main);

        // Each query answers by calling callBackInterfaceByApp with the method name and the value.
        // A fresh web view has no history, so back and forward are false.
        bridge.isFirstRun();
        assertEquals("callBackInterfaceByApp('isFirstRun',true)", answered(view));
        bridge.isCanBack();
        assertEquals("callBackInterfaceByApp('isCanBack',false)", answered(view));
        bridge.isCanForward();
        assertEquals("callBackInterfaceByApp('isCanForward',false)", answered(view));
        bridge.getAppVersion();
        // Only the prefix, the app version and the API level, is checked.
        assertTrue(answered(view).startsWith("callBackInterfaceByApp('getAppVersion','1.0||API 35 "));

        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory("https://www.shop-portal.example/other");
        bridge.isCanBack();
        assertEquals("callBackInterfaceByApp('isCanBack',true)", answered(view));
        // the page calls on the bridge's own thread: the web view is used on the UI thread
        Thread page = new Thread(() -> {
            bridge.back();
            bridge.forward();
        });
        page.start();
        page.join();
        // Back and forward were posted to the main looper and have not run until it is idled.
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        // and the answer is read there too, as the history stands when it is given
        Thread asks = new Thread(bridge::isCanBack);
        asks.start();
        asks.join();
        // The history is cleared after the call but before idling, so the false answer shows the
        // value is read when the posted work runs.
        view.clearHistory();
        assertEquals("callBackInterfaceByApp('isCanBack',false)", answered(view));
        view.loadUrl("https://www.shop-portal.example/other");
        // goHome from another thread loads HOME once the main looper has run.
        Thread home = new Thread(bridge::goHome);
        home.start();
        home.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, loaded(view));

        // The title given to doShare becomes EXTRA_SUBJECT in the chooser's inner intent.
        bridge.doShare("https://www.shop-portal.example/item", "Item");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Item", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // doExternalOpen starts a view on the given address outside the web view.
        bridge.doExternalOpen("https://www.elsewhere.example/");
        assertEquals("https://www.elsewhere.example/", shadowOf(main).getNextStartedActivity().getDataString());

        bridge.inactivePush();
        // inactivePush stores push as false in the package preferences and unsubscribes OneSignal,
        // and activePush reverses both. Each read uses the opposite default, so a missing key
        // would fail the assertion.
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("push", true));
        assertFalse(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getSubscribed());
        bridge.activePush();
        assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("push", false));
        assertTrue(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getSubscribed());

        bridge.showConfig();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfigDialog);

        // Showing and hiding the list add and remove the tagged NotificationFragment. Idling
        // applies each transaction before the lookup.
        bridge.showNotificationList();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG") instanceof NotificationFragment);
        bridge.hideNotificationList();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_NOTIFICATION_TAG"));
    }

    @Test
    public void bridgeNewPushCountComesFromTheServer() throws Exception {
        // The seeded backend leaves 3 unread notifications, which the bridge's count reports to
        // the page.
        BackendServer server = BackendServer.start();
        try {
            server.latestVersion.put("version_value", "1.0");
            AppTestSupport.serverMode(server.apiUrl(), "GUEST", null);
            MainActivity main = start(new Intent());
            new SwingJavascriptModule(main).getNewPushCount();
            waitFor(() -> "callBackInterfaceByApp('getNewPushCount',3)".equals(answered(web(main))));
        } finally {
            AppTestSupport.settle();
            server.stop();
        }
    }

    @Test
    public void publicHelpersWork() throws Exception {
        MainActivity main = start(new Intent());

        // downloadUpdate enqueues one request. The completion broadcast with id 0, this first
        // request's id, starts the installer on app.apk through the provider authority.
        main.downloadUpdate(main, "app.apk", "https://www.app-builder.example/maker/version-download-apk?versionCode=7");
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.belvirio.swing_module.provider/download/app.apk", install.getDataString());
        File apk = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "app.apk");
        // getFileUri uses a different authority from the installer URI asserted just above.
        assertEquals("content://com.belvirio.swing_module.HelperClasses.GenericFileProvider/download/app.apk", main.getFileUri(main, apk).toString());

        // setBadge broadcasts BADGE_COUNT_UPDATE with the count and the splash's class name.
        NotificationClient.setBadge(main, 4);
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(4, badge.getIntExtra("badge_count", 0));
        assertEquals("com.belvirio.swing_module.activity.splash.SplashActivity", badge.getStringExtra("badge_count_class_name"));

        // A 4 by 4 PNG is written to a temporary file for the image view to load.
        File picture = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UniversalImageView image = new UniversalImageView(main);
        image.setImageUrl("file://" + picture.getAbsolutePath());
        // Loading is asynchronous, and the result may be a plain BitmapDrawable or a
        // TransitionDrawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable || image.getDrawable() instanceof android.graphics.drawable.TransitionDrawable);

        assertEquals("www.shop-portal.example", UrlUtils.stripUrl("http://www.shop-portal.example/"));
        assertEquals("http://www.shop-portal.example/", UrlUtils.smartUrlFilter("www.shop-portal.example"));
        assertEquals("http://www.google.com/m?q=two+words", UrlUtils.smartUrlFilter("two words"));
        // With false, plain words are not turned into a search and give null.
        assertNull(UrlUtils.smartUrlFilter("two words", false));
        // A scheme in upper case comes back lower-cased.
        assertEquals("HTTP://x".toLowerCase(), UrlUtils.smartUrlFilter("HTTP://x"));

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        byte[] data = new byte[3000];
        // Only the final byte is non-zero, so the equality check fails unless the copy reaches the
        // very end.
        data[2999] = 7;
        Utils.CopyStream(new ByteArrayInputStream(data), copy);
        assertArrayEquals(data, copy.toByteArray());
        java.io.InputStream failing = new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("read failed");
            }
        };
        // An IOException from the source reaches the caller of CopyStream.
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> Utils.CopyStream(failing, copy));
    }
}
