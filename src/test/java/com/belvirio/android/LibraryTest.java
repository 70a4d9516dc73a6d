/*
 * Exercises the library's HTTP clients, request queue, network utilities and pull-to-refresh list
 * adapters under Robolectric, against a local HTTP server started fresh for each test. The
 * server's single handler counts hits per path and answers with a JSON echo of method, body, raw
 * query and content type, or with fixed bytes, text, a list object or a 201 status. Asynchronous
 * calls report through handlers that store into atomic references, and the test thread polls them
 * with waitFor, which also drains the main looper where callbacks are posted. The list tests drive
 * real views with synthetic touch and scroll-state events.
 */
package com.belvirio.android;

import static com.belvirio.swing_module.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belvirio.android.control.listview.BelvirioPagingPullToRefreshListView;
import com.belvirio.android.control.listview.BelvirioPullToRefreshListView;
import com.belvirio.android.control.listview.adapter.BelvirioPagingNRefreshAdapter;
import com.belvirio.android.control.listview.adapter.BelvirioRefreshAdapter;
import com.belvirio.android.system.network.BelvirioAsyncHttpRequestClient;
import com.belvirio.android.system.network.BelvirioHttpJsonRequestInstance;
import com.belvirio.android.system.network.BelvirioHttpRequest;
import com.belvirio.android.system.network.BelvirioHttpRequestInstance;
import com.belvirio.android.system.network.BelvirioHttpRequestInstance.BelvirioRequestType;
import com.belvirio.android.system.network.BelvirioRequestQueue;
import com.belvirio.android.system.network.handler.BelvirioAsyncJsonRequestHandler;
import com.belvirio.android.system.utils.BelvirioNetworkUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Recreated before each test by startServer and stopped after it; some tests stop it early to
     * make calls fail.
     */
    private HttpServer server;
    private String url;
    /**
     * Requests per path, used to prove that a stored answer never reached the network; concurrent
     * because server threads write it while the test thread reads it.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /** Answers what it was sent: /echo as JSON, /list with a "list" array, /bin as bytes, /text as text, /status with 201. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root catches every path, and answer switches on the path itself.
        server.createContext("/", this::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before anything else, so every request that arrives is recorded whatever its
        // answer.
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The body is always read in full so the echo can report it; a GET gives an empty string.
        exchange.getRequestBody().transferTo(in);
        String body = in.toString(StandardCharsets.UTF_8.name());
        byte[] out;
        String type = "application/json";
        int status = 200;
        try {
            switch (path) {
                case "/bin":
                    out = new byte[]{1, 2, 3, (byte) 255};
                    type = "application/octet-stream";
                    break;
                case "/text":
                    out = "plain words".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                    break;
                case "/list":
                    out = new JSONObject().put("list", new JSONArray().put("a").put("b")).toString().getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    // Every other path, /echo included, gets the echo with status 200; only
                    // /status gets 201.
                    status = path.equals("/status") ? 201 : 200;
                    // The raw query keeps its encoding, so RequestParams("q", "1") shows up as
                    // q=1, and no query as an empty string.
                    String query = exchange.getRequestURI().getRawQuery();
                    out = new JSONObject().put("method", exchange.getRequestMethod()).put("body", body)
                            .put("query", query == null ? "" : query)
                            .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                            .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (org.json.JSONException e) {
            // HttpHandler.handle may throw only IOException, so the JSONException is wrapped.
            throw new java.io.IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact length is declared, and headers must be sent before any body bytes are
        // written.
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** A handler that keeps the JSON answer. */
    private static class Kept extends BelvirioAsyncJsonRequestHandler {
        /**
         * Atomic so the value set in the callback is seen by the polling code, whichever thread
         * runs the callback.
         */
        final AtomicReference<JSONObject> answer = new AtomicReference<>();

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            answer.set(response);
        }
    }

    private static JSONObject await(Kept handler) throws Exception {
        // Bounded by waitFor's timeout: if onSuccess never fires, for example after a failed
        // request, the test fails with a timeout instead of hanging.
        waitFor(() -> handler.answer.get() != null);
        return handler.answer.get();
    }

    private static HashMap<String, String> params(String... kv) {
        // LinkedHashMap keeps pair order, so params("a", "1", "b", "2") encodes as a=1&b=2; an odd
        // argument count throws ArrayIndexOutOfBoundsException on the last key.
        HashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void asyncClientGetDeliversTheAnswer() throws Exception {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        // For a GET the parameters go onto the URL, which the server echoes back as its raw query.
        BelvirioAsyncHttpRequestClient.get(url + "/echo", new com.loopj.android.http.RequestParams("q", "1"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                got.set(response);
            }
        });
        // waitFor idles the main looper, where the client posts onSuccess.
        waitFor(() -> got.get() != null);
        assertEquals("GET", got.get().getString("method"));
        assertEquals("q=1", got.get().getString("query"));
    }

    @Test
    public void httpRequestAsyncPosts() throws Exception {
        BelvirioHttpRequest request = new BelvirioHttpRequest();

        Kept withParams = new Kept();
        // The map is posted as a form body, so the echo shows the encoded pairs as body and the
        // form content type as type.
        request.getAyncHttpRequest(url + "/echo", params("name", "kim"), withParams);
        assertEquals("name=kim", await(withParams).getString("body"));
        assertTrue(withParams.answer.get().getString("type").startsWith("application/x-www-form-urlencoded"));
        Kept withoutParams = new Kept();
        // A null map still sends a POST, with an empty body.
        request.getAyncHttpRequest(url + "/echo", null, withoutParams);
        assertEquals("POST", await(withoutParams).getString("method"));
        assertEquals("", withoutParams.answer.get().getString("body"));

        AtomicReference<byte[]> bytes = new AtomicReference<>();
        // The same call accepts any handler type; the binary handler receives the server's raw
        // bytes unchanged, 255 included.
        request.getAyncHttpRequest(url + "/bin", params("a", "1"), new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                bytes.set(binaryData);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            }
        });
        waitFor(() -> bytes.get() != null);
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 255}, bytes.get());

        Kept list = new Kept();
        Map<String, Object> row = new HashMap<>();
        row.put("id", 1);
        // The list is serialized to a JSON array and sent as one form field named list, so the
        // body is list= followed by the URL-encoded [{"id":1}].
        request.getListAyncJsonRequest(url + "/echo", Collections.singletonList(row), list);
        assertEquals("list=" + java.net.URLEncoder.encode("[{\"id\":1}]", "UTF-8"), await(list).getString("body"));

        Kept data = new Kept();
        request.getDataAyncJsonRequest(url + "/echo", params("k", "v"), data);
        assertEquals("k=v", await(data).getString("body"));

        Kept one = new Kept();
        // The bytes travel as a multipart part named upload with file name upload.file, and the
        // content type carries a generated boundary.
        request.sendBytesRequestResultByJson(url + "/echo", params("k", "v"), "abc".getBytes(), one, 5000);
        String multipart = await(one).getString("body");
        assertTrue(multipart.contains("name=\"upload\"; filename=\"upload.file\""));
        assertTrue(multipart.contains("abc"));
        assertTrue(one.answer.get().getString("type").startsWith("multipart/form-data; boundary="));

        Kept several = new Kept();
        // Each byte array gets its own part, numbered from 1: upload1, then upload2.
        request.sendBytesListRequestResultByJson(url + "/echo", params("k", "v"), Arrays.asList("x".getBytes(), "y".getBytes()), several, 5000);
        String parts = await(several).getString("body");
        assertTrue(parts.contains("name=\"upload1\"") && parts.contains("name=\"upload2\""));
        assertTrue(several.answer.get().getString("type").startsWith("multipart/form-data; boundary="));
    }

    @Test
    public void httpRequestBlockingCalls() throws Exception {
        BelvirioHttpRequest request = new BelvirioHttpRequest();
        // The blocking calls return the raw response text, parsed here to read the echo.
        assertEquals("name=kim", new JSONObject(request.getHttpRequest(url + "/echo", params("name", "kim"))).getString("body"));
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 255}, request.getHttpRequestBytes(url + "/bin", params()));
        // no parameters: an empty form is posted
        assertEquals("POST", new JSONObject(request.getHttpRequest(url + "/echo", null)).getString("method"));
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 255}, request.getHttpRequestBytes(url + "/bin", null));

        // The anonymous subclass keeps the generic type for Jackson, which maps the JSON answer
        // into a HashMap.
        TypeReference<HashMap<String, Object>> type = new TypeReference<HashMap<String, Object>>() {};
        assertEquals("POST", request.getHttpJsonRequest(url + "/echo", params("a", "b"), type).get("method"));
        // The instance form bundles the same url, params and type; its last argument is passed as
        // null.
        assertEquals("a=b", request.getHttpJsonRequest(new BelvirioHttpJsonRequestInstance(url + "/echo", params("a", "b"), type, null)).get("body"));
        // The /text body is not JSON, and the call returns null instead of throwing.
        assertNull(request.getHttpJsonRequest(url + "/text", params(), type));
        // With the server down the connection fails, and both blocking calls below return null
        // rather than throwing.
        server.stop(0);
        assertNull(request.getHttpRequest(url + "/echo", params()));
        assertNull(request.getHttpJsonRequest(url + "/echo", params(), type));

        Map<String, Object> first = new LinkedHashMap<>();
        first.put("id", 1);
        first.put("name", "a");
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("id", 2);
        // Maps become JSON objects in list order, so index 0 holds the first map's name and index
        // 1 the second map's id.
        JSONArray array = new JSONArray(request.listMapToJsonString(Arrays.asList(first, second)));
        assertEquals(2, array.length());
        assertEquals("a", array.getJSONObject(0).getString("name"));
        assertEquals(2, array.getJSONObject(1).getInt("id"));
    }

    @Test
    public void requestQueueAnswersFromTheStoreAndRetriesFailures() throws Exception {
        BelvirioRequestQueue queue = new BelvirioRequestQueue();
        AtomicReference<Object> json = new AtomicReference<>();
        AtomicReference<String> text = new AtomicReference<>();
        AtomicReference<byte[]> bytes = new AtomicReference<>();

        // REQUEST_JSON delivers the parsed answer as a Map; the cast on the lambda selects which
        // handler interface the constructor receives.
        BelvirioHttpRequestInstance jsonRequest = new BelvirioHttpRequestInstance(url + "/echo", params("a", "1"), BelvirioRequestType.REQUEST_JSON,
                (BelvirioHttpRequestInstance.ResponseJsonHandler) (data, r) -> json.set(data));
        queue.callRequest(jsonRequest);
        waitFor(() -> json.get() != null);
        assertEquals("a=1", ((Map<?, ?>) json.get()).get("body"));

        // REQUEST_STRING hands the body text over unparsed.
        queue.callRequest(new BelvirioHttpRequestInstance(url + "/text", params(), BelvirioRequestType.REQUEST_STRING,
                (BelvirioHttpRequestInstance.ResponseStringHandler) (data, r) -> text.set(data)));
        waitFor(() -> text.get() != null);
        assertEquals("plain words", text.get());
        // REQUEST_BYTES hands over the raw body: the four bytes from /bin.
        queue.callRequest(new BelvirioHttpRequestInstance(url + "/bin", params(), BelvirioRequestType.REQUEST_BYTES,
                (BelvirioHttpRequestInstance.ResponseBytesHandler) (data, r) -> bytes.set(data)));
        waitFor(() -> bytes.get() != null);
        assertEquals(4, bytes.get().length);

        // the same request again: answered from the store, no second hit
        json.set(null);
        // The very same instance is answered before callRequest returns, with no waitFor, and the
        // /echo hit count stays at 1.
        queue.callRequest(jsonRequest);
        assertTrue(json.get() instanceof Map);
        assertEquals(1, hits.get("/echo").get());

        // a failed fetch is stored as nothing, so it goes to the network again
        AtomicInteger answers = new AtomicInteger();
        AtomicReference<String> last = new AtomicReference<>("unset");
        // Nothing answers at this address, so the fetch fails and the handler receives null.
        BelvirioHttpRequestInstance retried = new BelvirioHttpRequestInstance("http://127.0.0.1:9/text", params(), BelvirioRequestType.REQUEST_STRING,
                (BelvirioHttpRequestInstance.ResponseStringHandler) (data, r) -> { last.set(data); answers.incrementAndGet(); });
        queue.callRequest(retried);
        waitFor(() -> answers.get() == 1);
        assertNull(last.get());
        // Waiting for a second answer shows that the retry reached the handler again instead of
        // being swallowed.
        queue.callRequest(retried);
        waitFor(() -> answers.get() == 2);

        // another queue's request is served while this queue's worker is still busy
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // The extra busy parameter makes this differ from the earlier /text request; its handler
        // holds the queue's worker until release is counted down.
        queue.callRequest(new BelvirioHttpRequestInstance(url + "/text", params("busy", "1"), BelvirioRequestType.REQUEST_STRING,
                (BelvirioHttpRequestInstance.ResponseStringHandler) (data, r) -> {
                    busy.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }));
        // Returns once the handler has started, which must be off the test thread, or this wait
        // could never end.
        busy.await();
        AtomicReference<byte[]> other = new AtomicReference<>();
        try {
            // A fresh queue answers while the first one's worker is still blocked, so the two
            // queues do not share a single worker.
            new BelvirioRequestQueue().callRequest(new BelvirioHttpRequestInstance(url + "/bin", params("other", "1"), BelvirioRequestType.REQUEST_BYTES,
                    (BelvirioHttpRequestInstance.ResponseBytesHandler) (data, r) -> other.set(data)));
            waitFor(() -> other.get() != null);
        } finally {
            // Released in finally so the blocked worker ends even if the wait above times out.
            release.countDown();
        }
    }

    @Test
    public void networkUtilsReadStringsBytesJsonListsAndStatus() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("k", "v");
        // A map of any values is posted as a form; the echo's body is k=v.
        assertEquals("k=v", new JSONObject(BelvirioNetworkUtils.getUrlToString(url + "/echo", p)).getString("body"));
        // Null parameters still fetch; /bin gives four bytes.
        assertEquals(4, BelvirioNetworkUtils.getUrlToByte(url + "/bin", null).length);
        Map<String, String> korean = Collections.singletonMap("k", "한글");
        // Non-ASCII values are encoded as UTF-8 percent escapes, which the expected value builds
        // with URLEncoder.
        assertEquals("k=" + java.net.URLEncoder.encode("한글", "UTF-8"),
                new JSONObject(new String(BelvirioNetworkUtils.getUrlToByte(url + "/echo", korean), StandardCharsets.UTF_8)).getString("body"));
        assertEquals("POST", BelvirioNetworkUtils.getUrlToJsonObject(url + "/echo", p).getString("method"));
        // getUrlFromList returns the array under the list key, so index 1 is b.
        assertEquals("b", BelvirioNetworkUtils.getUrlFromList(url + "/list", null).getString(1));
        // doCommand returns the HTTP status code, 201 for this path.
        assertEquals(201, BelvirioNetworkUtils.doCommand(url + "/status", p));
        server.stop(0);
        // With the server stopped, doCommand reports 0 instead of throwing.
        assertEquals(0, BelvirioNetworkUtils.doCommand(url + "/status", p));
    }

    /**
     * A touch that starts near the top edge at y 5, drags to y 200 and lifts at y 300 over 100 ms:
     * the downward drag the pull-to-refresh lists take as a pull.
     */
    private static void pull(AbsListView list) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    private static TextView row(LayoutInflater inflater, View view, String text) {
        // Reuses the recycled view when it is a TextView, so repeated getView calls relabel it
        // instead of allocating.
        TextView row = view instanceof TextView ? (TextView) view : new TextView(inflater.getContext());
        row.setText(text);
        return row;
    }

    @Test
    public void refreshAdapterRefreshesOnPullAndBuildsIdleAndFlingRows() throws Exception {
        // setup takes the activity through create, start and resume, so the list can be attached
        // and laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BelvirioPullToRefreshListView list = new BelvirioPullToRefreshListView(activity);
        activity.setContentView(list);
        List<String> data = new ArrayList<>(Arrays.asList("old1", "old2"));
        // The adapter gets the very list it will refill, so the test can watch data itself change.
        BelvirioRefreshAdapter<String> adapter = new BelvirioRefreshAdapter<>(activity, data, list);
        List<String> idle = new ArrayList<>();
        adapter.setEvent(new BelvirioRefreshAdapter.IHusutayRefreshAdapterEvent<String>() {
            @Override public List<String> getLoadData() { return Arrays.asList("new1", "new2", "new3"); }
            @Override public View getListViewIdleRowView(LayoutInflater inflater, List<String> rows, int position, View view, ViewGroup parent) {
                idle.add(rows.get(position));
                return row(inflater, view, "idle " + rows.get(position));
            }
            @Override public View getListViewFlingRowView(LayoutInflater inflater, List<String> rows, int position, View view, ViewGroup parent) {
                return row(inflater, view, "fling " + rows.get(position));
            }
            @Override public Object getViewHolder(View view) { return null; }
        });
        list.setAdapter(adapter);
        // The adapter also listens to the list, which is how a pull reaches getLoadData.
        list.setOnBelvirioListViewListener(adapter);
        // Lets the first layout run before the gesture.
        shadowOf(Looper.getMainLooper()).idle();

        pull(list);
        // The load finishes off the test thread; data is replaced in place, the two old rows
        // giving way to the three from getLoadData.
        waitFor(() -> data.size() == 3);
        assertEquals(Arrays.asList("new1", "new2", "new3"), data);
        assertEquals("idle new1", ((TextView) adapter.getView(0, null, list)).getText().toString());

        // A fling marks the list busy, and getView then builds rows through the fling callback.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertTrue(list.isBusy());
        assertEquals("fling new2", ((TextView) adapter.getView(1, null, list)).getText().toString());
        idle.clear();
        // Coming back to idle redraws every visible row through the idle callback, once per child.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(list.isBusy());
        assertEquals(list.getChildCount(), idle.size());
    }

    @Test
    public void pagingAdapterLoadsPagesUntilEmptyAndRefreshesFromTheTop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BelvirioPagingPullToRefreshListView list = new BelvirioPagingPullToRefreshListView(activity);
        activity.setContentView(list);
        BelvirioPagingNRefreshAdapter<String> adapter = new BelvirioPagingNRefreshAdapter<>(activity, list);
        List<Integer> offsets = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger refreshes = new AtomicInteger();
        List<String> drawn = Collections.synchronizedList(new ArrayList<>());
        // Holds feedData until counted down, so the first page can be checked before any further
        // page loads.
        java.util.concurrent.CountDownLatch pages = new java.util.concurrent.CountDownLatch(1);
        adapter.setEvent(new BelvirioPagingNRefreshAdapter.IBelvirioPagingNRefreshAdapterEvent<String>() {
            @Override public List<String> feedData(int lastoffset) {
                try {
                    pages.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                offsets.add(lastoffset);
                // Three rows while the offset is below 6, then an empty list, which ends paging.
                return lastoffset < 6 ? Arrays.asList("p" + lastoffset, "q" + lastoffset, "r" + lastoffset) : new ArrayList<>();
            }
            @Override public List<String> refreshData() {
                int n = refreshes.incrementAndGet();
                return Arrays.asList("top" + n, "second" + n, "third" + n);
            }
            @Override public View getListViewIdleRowView(LayoutInflater inflater, List<String> rows, int pos, View view, ViewGroup parent) {
                drawn.add(rows.get(pos));
                return row(inflater, view, rows.get(pos));
            }
            @Override public void doAfterTask() { }
        });

        // Setting the listener starts the first load, which comes from refreshData rather than
        // feedData.
        list.setOnBelvirioPagingListViewListener(adapter);
        // the first page and the "more" footer shown: a scroll that comes to rest there draws the rows, not the footer
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
        drawn.clear();
        // Coming to rest draws only data rows through the idle callback; the footer is never
        // passed to it.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("top1", "second1", "third1"), drawn);
        // Releases feedData: the offset it gets is the count loaded so far, 3 after the first page
        // and 6 after the second, where the empty answer removes the footer.
        pages.countDown();
        waitFor(() -> offsets.contains(6) && list.getFooterViewsCount() == 0);
        assertEquals(Arrays.asList(3, 6), offsets);
        // Six rows: three from refreshData and three from feedData at offset 3.
        assertEquals(6, adapter.getCount());
        assertEquals("top1", adapter.getItem(1));

        pull(list);
        // A pull puts the footer back at once, before the refresh has finished.
        assertEquals(1, list.getFooterViewsCount());
        // The second refreshData result replaces the rows.
        waitFor(() -> refreshes.get() == 2 && "top2".equals(adapter.getItem(1)));
    }
}
