// Stand-in for the app's backend (the app builder's host and the API server), which cannot be had
// here: a small working replacement with its own state, started from backend-data.json. The builder
// host www.app-builder.example is pointed at 127.0.0.1 by the hosts file beside it
// (-Djdk.net.hosts.file) and served on port 80; the API server listens on a free loopback port.
// Its use-period check (mobile_context_path) always refuses.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both HTTP servers send every request to one synchronized handler, which merges query and POST
 * form parameters, records "METHOD path" in requests, and answers by path from the state seeded
 * out of the JSON file; an unknown path gets 404 and a JSON error gets 500. A login stores a
 * random session id and returns it as a SESSION cookie, by which later calls find the user. The
 * servers begin listening only through start(), which reads the data file by a path relative to
 * the working directory.
 */
public class BackendServer {

    public static final int BUILDER_PORT = 80;

    private final HttpServer builder;
    private final HttpServer api;

    public final JSONArray menus;
    public JSONObject latestVersion;
    /** userStringId -> {userDbId, userStringId, userName, password} */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** {id, userDbId (null: everyone), messageModel fields, regiDatetime, readDatetime} */
    public final List<JSONObject> notifications = new ArrayList<>();
    public final List<Map<String, String>> deviceKeys = new ArrayList<>();
    public final List<Map<String, String>> routeLogs = new ArrayList<>();
    /** every request as "METHOD path", in order */
    public final List<String> requests = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextUserDbId;

    public BackendServer(File dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        menus = data.getJSONArray("menus");
        latestVersion = data.getJSONObject("latest_version");
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject user = userList.getJSONObject(i);
            users.put(user.getString("userStringId"), user);
            nextUserDbId = Math.max(nextUserDbId, user.getInt("userDbId") + 1);
        }
        JSONArray notificationList = data.getJSONArray("notifications");
        long now = System.currentTimeMillis();
        for (int i = 0; i < notificationList.length(); i++) {
            addNotification(null, notificationList.getJSONObject(i), now - i * 60000L);
        }
        builder = HttpServer.create(new InetSocketAddress("127.0.0.1", BUILDER_PORT), 0);
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        builder.createContext("/", this::handle);
        api.createContext("/", this::handle);
    }

    public static BackendServer start() throws IOException, JSONException {
        BackendServer server = new BackendServer(new File("stubs/backend/backend-data.json"));
        server.builder.start();
        server.api.start();
        return server;
    }

    public void stop() {
        builder.stop(0);
        api.stop(0);
    }

    /** The API server's address, as the context-path answer gives it to the app ("server_url"). */
    public String apiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort();
    }

    public synchronized JSONObject addNotification(String userDbId, JSONObject message, long regiDatetime) throws JSONException {
        JSONObject notification = new JSONObject(message.toString());
        notification.put("id", String.valueOf(notifications.size() + 1));
        notification.put("userDbId", userDbId == null ? JSONObject.NULL : userDbId);
        notification.put("regiDatetime", regiDatetime);
        notification.put("readDatetime", JSONObject.NULL);
        notifications.add(notification);
        return notification;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            requests.add(exchange.getRequestMethod() + " " + path);
            if (path.equals("/maker/version-download-apk")) {
                byte[] body = ("package " + params.get("versionCode")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, body);
                return;
            }
            JSONObject answer = answer(exchange, path, params);
            if (answer == null) {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, Map<String, String> p) throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject sessionUser = users.get(sessions.get(sessionId(exchange)));
        switch (path) {
            case "/mobile/mobile_context_path":
                // the service's use-period check: this stand-in never grants it
                out.put("context_path", apiUrl());
                out.put("use_valid", "0");
                return out;
            case "/mobile/version-check":
                out.put("version", latestVersion);
                return out;
            case "/common/check_hard_update":
                out.put("result", String.valueOf(newer(latestVersion.getString("version_value"), p.get("current_version"))));
                return out;
            case "/common/app-init-data":
                out.put("list_menu", menus);
                return out;
            case "/common/update-device-key":
                deviceKeys.add(p);
                out.put("token", p.get("token"));
                return out;
            case "/user/get-count-user":
                out.put("count", users.containsKey(p.get("user_string_id")) ? 1 : 0);
                return out;
            case "/user/join-client-user": {
                String id = p.get("user_string_id");
                if (id == null || users.containsKey(id)) {
                    out.put("success", false);
                    out.put("errorCode", "EXIST_USER_ID");
                    return out;
                }
                JSONObject user = new JSONObject();
                user.put("userDbId", nextUserDbId++);
                user.put("userStringId", id);
                user.put("userName", p.get("user_name"));
                user.put("password", p.get("password"));
                users.put(id, user);
                out.put("success", true);
                return out;
            }
            case "/user/login-client-user": {
                JSONObject user = users.get(p.get("user_string_id"));
                if (user == null || !user.getString("password").equals(p.get("password"))) {
                    out.put("success", false);
                    return out;
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user.getString("userStringId"));
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
                out.put("success", true);
                out.put("user_info", userInfo(user));
                return out;
            }
            case "/user/logout-client-user":
                sessions.remove(sessionId(exchange));
                out.put("user_info", userInfo(users.get("GUEST")));
                return out;
            case "/notify/notify-unread-count": {
                int count = 0;
                for (JSONObject n : visible(sessionUser == null ? null : sessionUser.optString("userDbId"))) {
                    if (n.isNull("readDatetime")) {
                        count++;
                    }
                }
                out.put("count", count);
                return out;
            }
            case "/notify/notify-receive-list": {
                String userDbId = p.containsKey("userDbId") ? p.get("userDbId") : sessionUser == null ? null : sessionUser.optString("userDbId");
                List<JSONObject> list = visible(userDbId);
                int page = Integer.parseInt(p.getOrDefault("page", "1"));
                int size = Integer.parseInt(p.getOrDefault("pageSize", "10"));
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
                    JSONObject n = list.get(i);
                    JSONObject row = new JSONObject();
                    row.put("id", n.get("id"));
                    row.put("readDatetime", n.get("readDatetime"));
                    row.put("regiDatetime", n.get("regiDatetime"));
                    JSONObject model = new JSONObject();
                    for (String key : new String[]{"messageSubject", "messageContent", "objectType", "objectId", "messageMeta"}) {
                        model.put(key, n.opt(key));
                    }
                    row.put("messageModel", model);
                    data.put(row);
                }
                out.put("data", data);
                return out;
            }
            case "/notify/update-receive-view":
                for (JSONObject n : notifications) {
                    if (n.getString("id").equals(p.get("id")) && n.isNull("readDatetime")) {
                        n.put("readDatetime", System.currentTimeMillis());
                    }
                }
                out.put("id", p.get("id"));
                return out;
            case "/commondata/add-route-log":
                routeLogs.add(p);
                out.put("result", "ok");
                return out;
            default:
                return null;
        }
    }

    /** Notifications for everyone and for this user, newest first. */
    private List<JSONObject> visible(String userDbId) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject n = notifications.get(i);
            if (n.isNull("userDbId") || n.optString("userDbId").equals(userDbId)) {
                list.add(n);
            }
        }
        return list;
    }

    private static JSONObject userInfo(JSONObject user) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("userDbId", user.get("userDbId"));
        info.put("userStringId", user.get("userStringId"));
        info.put("userName", user.get("userName"));
        return info;
    }

    private static boolean newer(String latest, String current) {
        try {
            return Float.parseFloat(latest) > Float.parseFloat(current);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String sessionId(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("SESSION")) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
