/*
 * Stands in for the app's server (REST under /calendar-v2, /timenlp, /calendar_collection/google)
 * and for the account service and WeChat's side of sign-in. It runs in-process on 127.0.0.1 on a
 * free port, keeps what the app sends per user (known by the "token" parameter) and answers from
 * that store in the JSON shapes the app's beans read, with sync and page tokens, so one device sees
 * what another one sent.
 */
package com.velberia.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Usage: {@code StubServer server = StubServer.start();} then point the app at
 * {@link #getUrl()} (preferences "app_config", key "server_url"). Test-side calls below play the
 * parts no app code plays: the account page hands out login codes ({@link #randCode}), WeChat
 * hands out auth codes ({@link #weChatCode}), and the store can be read
 * ({@link #events}, {@link #memos} ...) to check what the app sent.
 */
public class StubServer {
    /** Result code for a token the server does not know (expired, logged out or wrong). */
    public static final int CODE_INVALID_TOKEN = 40100;
    public static final int CODE_LOGIN_FAILED = 40101;
    public static final int CODE_NOT_FOUND = 40400;
    public static final int CODE_ALREADY_JOINED = 40203;
    /** The WeChat ticket is used up or unknown: the app starts WeChat sign-in again. */
    public static final int CODE_TICKET_EXPIRED = 10003;
    /** Account binding refused; "result" says why (InvalidAccount, wrongPassword, UserHasBindedOAuth). */
    public static final int CODE_BIND_FAILED = 30000;

    private static final String V2 = "/calendar-v2";
    private static final String COLORS = "{\"kind\":\"calendar#colors\",\"updated\":\"2017-01-01T00:00:00.000Z\","
            + "\"calendar\":{\"1\":{\"background\":\"#43a4ef\",\"foreground\":\"#1d1d1d\"},\"2\":{\"background\":\"#5acc60\",\"foreground\":\"#1d1d1d\"},"
            + "\"3\":{\"background\":\"#f9bf23\",\"foreground\":\"#1d1d1d\"},\"4\":{\"background\":\"#f9667a\",\"foreground\":\"#1d1d1d\"},"
            + "\"5\":{\"background\":\"#f180f8\",\"foreground\":\"#1d1d1d\"},\"6\":{\"background\":\"#9072f1\",\"foreground\":\"#1d1d1d\"}},"
            + "\"event\":{\"1\":{\"background\":\"#43a4ef\",\"foreground\":\"#1d1d1d\"},\"2\":{\"background\":\"#5acc60\",\"foreground\":\"#1d1d1d\"},"
            + "\"3\":{\"background\":\"#f9bf23\",\"foreground\":\"#1d1d1d\"},\"4\":{\"background\":\"#f9667a\",\"foreground\":\"#1d1d1d\"},"
            + "\"5\":{\"background\":\"#f180f8\",\"foreground\":\"#1d1d1d\"},\"6\":{\"background\":\"#9072f1\",\"foreground\":\"#1d1d1d\"}}}";
    /** A 1x1 PNG, served as share images and avatars that were never uploaded. */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1,
            0, 0, 0, 1, 8, 6, 0, 0, 0, 0x1f, 0x15, (byte) 0xc4, (byte) 0x89, 0, 0, 0, 13, 'I', 'D', 'A', 'T', 0x78, (byte) 0x9c,
            0x63, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, (byte) 0xf0, 0x1f, 0, 5, 0, 1, (byte) 0xff, (byte) 0x89, (byte) 0x99,
            0x3d, 0x1d, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', 0x60, (byte) 0x82};

    private final HttpServer http;
    private final Gson gson = new Gson();
    private Long fixedNow;

    // ---- the store ----
    private long seq;
    private long ids = 1000;
    private final Map<Long, UserRec> users = new LinkedHashMap<Long, UserRec>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<Long, String> passwords = new HashMap<Long, String>();
    private final Map<String, Long> loginCodes = new HashMap<String, Long>();
    private final Map<String, String> weChatCodes = new HashMap<String, String>();
    private final Map<String, String> weChatAccessTokens = new HashMap<String, String>();
    private final Map<String, String> tickets = new HashMap<String, String>();
    private final Map<String, List<Long>> weChatBindings = new HashMap<String, List<Long>>();
    private final Map<String, Rec> calendars = new LinkedHashMap<String, Rec>();
    private final Map<Long, Map<String, Rec>> calendarLists = new HashMap<Long, Map<String, Rec>>();
    private final Map<String, Map<String, Rec>> events = new HashMap<String, Map<String, Rec>>();
    private final Map<String, Map<String, Rec>> acl = new HashMap<String, Map<String, Rec>>();
    private final Map<Long, Map<String, Rec>> memos = new HashMap<Long, Map<String, Rec>>();
    private final Map<Long, Map<String, JsonObject>> settings = new HashMap<Long, Map<String, JsonObject>>();
    private final Map<Long, List<Rec>> messages = new HashMap<Long, List<Rec>>();
    private final Map<String, FileRec> files = new HashMap<String, FileRec>();
    private final Map<String, JsonObject> shares = new HashMap<String, JsonObject>();
    private final List<JsonObject> voiceUploads = new ArrayList<JsonObject>();
    private final List<JsonObject> pushBindings = new ArrayList<JsonObject>();
    private final List<JsonObject> dayInfos = new ArrayList<JsonObject>();

    /** One stored object with the change number it was last written at. */
    private static final class Rec {
        JsonObject obj;
        long version;
        boolean deleted;

        Rec(JsonObject obj) {
            this.obj = obj;
        }
    }

    private static final class FileRec {
        byte[] bytes;
        String mimeType;
        String name;
    }

    private static final class UserRec {
        long id;
        long wpsId;
        String name;
        String avatar;
        int sex;
        String email;
        String googleEmail;
        String primaryCalendarId;
    }

    private static final class Req {
        String method;
        String path;
        Map<String, String> params = new HashMap<String, String>();
        byte[] body = new byte[0];
        String contentType = "";
        Map<String, FileRec> parts = new HashMap<String, FileRec>();
        UserRec user;
        String base;

        String p(String key) {
            return params.get(key);
        }

        JsonElement json() {
            String text = new String(body, UTF8);
            return text.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        }
    }

    /** Thrown by a handler to answer with an error. */
    private static final class Answer extends RuntimeException {
        final int status;
        final int code;

        Answer(int status, int code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    private static final java.nio.charset.Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base URL the app's "server_url" setting takes, e.g. http://127.0.0.1:40123 (no slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Publishes the day info (work state, festival) of a date (local midnight) for day-info queries. */
    public synchronized void putDayInfo(long date, int workState, String festival) {
        JsonObject day = new JsonObject();
        day.addProperty("id", ++ids);
        day.addProperty("date", date);
        day.addProperty("create_time", now());
        day.addProperty("last_update_time", now());
        day.addProperty("work_state", workState);
        day.addProperty("festival", festival);
        day.addProperty("festival_order", 1);
        day.addProperty("invalid", 0);
        dayInfos.add(day);
    }

    /** Withdraws the day info of the date: it is sent again, marked invalid. */
    public synchronized void withdrawDayInfo(long date) {
        for (JsonObject day : dayInfos) {
            if (day.get("date").getAsLong() == date) {
                day.addProperty("invalid", 1);
                day.addProperty("last_update_time", now());
            }
        }
    }

    /** Forgets everything stored, as a fresh server would. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        passwords.clear();
        loginCodes.clear();
        weChatCodes.clear();
        weChatAccessTokens.clear();
        tickets.clear();
        weChatBindings.clear();
        calendars.clear();
        calendarLists.clear();
        events.clear();
        acl.clear();
        memos.clear();
        settings.clear();
        messages.clear();
        files.clear();
        shares.clear();
        voiceUploads.clear();
        pushBindings.clear();
        dayInfos.clear();
        fixedNow = null;
        resetSupport();
    }

    /** Fixes the server clock (for the time analysis and timestamps); null = the real clock. */
    public synchronized void setNow(Long millis) {
        fixedNow = millis;
    }

    // ======================================================================================
    // Test-side calls: what the account page, WeChat or another user would do.
    // ======================================================================================

    /** Creates the account (once) and returns its user id. */
    public synchronized long user(String name) {
        return userNamed(name).id;
    }

    /** Creates the account (once) with the password its owner types when binding WeChat to it. */
    public synchronized long account(String name, String password) {
        UserRec u = userNamed(name);
        passwords.put(u.id, password);
        return u.id;
    }

    /** The code the account page hands to the app's bridge (qing.loginCallback) after sign-in. */
    public synchronized String randCode(String name) {
        String code = "rc" + (++ids);
        loginCodes.put(code, userNamed(name).id);
        return code;
    }

    /** A token for the user as a login would issue it (for tests that start signed in). */
    public synchronized String token(String name) {
        return issueToken(userNamed(name));
    }

    /** The auth code WeChat hands back (SendAuth.Resp.code) for the WeChat user unionid. */
    public synchronized String weChatCode(String unionid) {
        String code = "wx" + (++ids);
        // WeChat's own auth codes lapse when left unused; a code here stays good until it is
        // exchanged once or the store is reset.
        weChatCodes.put(code, unionid);
        return code;
    }

    /** Binds a WeChat user to an account, as a finished binding would. */
    public synchronized void bindWeChat(String unionid, String name) {
        bindings(unionid).add(userNamed(name).id);
    }

    public synchronized List<String> weChatAccounts(String unionid) {
        List<String> names = new ArrayList<String>();
        for (Long id : bindings(unionid)) {
            names.add(users.get(id).name);
        }
        return names;
    }

    /**
     * Marks the user as bound to a Google account with this email; its calendar (source "google",
     * named after the email) joins the user's list.
     */
    public synchronized void bindGoogle(String name, String email) {
        UserRec u = userNamed(name);
        u.googleEmail = email;
        JsonObject cal = new JsonObject();
        cal.addProperty("summary", email);
        cal.addProperty("source", "google");
        newCalendar(u, cal, false);
    }

    public synchronized boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** Adds a message to the user's message centre (fields as the app's Message reads them). */
    public synchronized JsonObject postMessage(String name, JsonObject fields) {
        return addMessage(userNamed(name), fields);
    }

    /** The live events of every calendar the user sees. */
    public synchronized List<JsonObject> events(String name) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Rec entry : list(userNamed(name)).values()) {
            if (entry.deleted) {
                continue;
            }
            for (Rec ev : eventsOf(entry.obj.get("id").getAsString()).values()) {
                if (!ev.deleted) {
                    out.add(ev.obj.deepCopy());
                }
            }
        }
        return out;
    }

    public synchronized List<JsonObject> memos(String name) {
        return live(memosOf(userNamed(name)).values());
    }

    /** The calendar list entries of the user. */
    public synchronized List<JsonObject> calendars(String name) {
        return live(list(userNamed(name)).values());
    }

    public synchronized List<JsonObject> rules(String calendarId) {
        return live(rulesOf(calendarId).values());
    }

    public synchronized Map<String, String> settings(String name) {
        Map<String, String> out = new HashMap<String, String>();
        for (JsonObject s : settingsOf(userNamed(name)).values()) {
            out.put(str(s, "id"), str(s, "value"));
        }
        return out;
    }

    /** Stores a setting of the user as another of the user's devices would. */
    public synchronized void putSetting(String name, String key, String value) {
        JsonObject s = new JsonObject();
        s.addProperty("kind", "calendar#setting");
        s.addProperty("id", key);
        s.addProperty("value", value);
        s.addProperty("etag", String.valueOf(++seq));
        s.addProperty("status", 0);
        settingsOf(userNamed(name)).put(key, s);
    }

    public synchronized List<JsonObject> messages(String name) {
        return live(messagesOf(userNamed(name)));
    }

    /** The bytes of an uploaded attachment, avatar or recording, by file id; null if none. */
    public synchronized byte[] file(String fileId) {
        FileRec f = files.get(fileId);
        return f == null ? null : f.bytes;
    }

    public synchronized List<JsonObject> voiceUploads() {
        return new ArrayList<JsonObject>(voiceUploads);
    }

    public synchronized List<JsonObject> pushBindings() {
        return new ArrayList<JsonObject>(pushBindings);
    }

    public synchronized String nickname(String name) {
        return userNamed(name).name;
    }

    // ======================================================================================
    // HTTP
    // ======================================================================================

    private void serve(HttpExchange ex) throws IOException {
        Req req = new Req();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=UTF-8";
        try {
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getRawPath();
            req.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            parseQuery(ex.getRequestURI().getRawQuery(), req.params);
            req.body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            req.contentType = ct == null ? "" : ct;
            if (req.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(req.body, UTF8), req.params);
            } else if (req.contentType.startsWith("multipart/")) {
                parseMultipart(req);
            }
            Object result;
            synchronized (this) {
                result = route(req);
            }
            if (result instanceof FileRec) {
                out = ((FileRec) result).bytes;
                type = ((FileRec) result).mimeType;
            } else if (result instanceof String && ((String) result).startsWith("<!DOCTYPE")) {
                out = ((String) result).getBytes(UTF8);
                type = "text/html; charset=UTF-8";
            } else {
                out = gson.toJson(result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result)).getBytes(UTF8);
            }
        } catch (Answer a) {
            status = a.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", a.code);
            error.addProperty("reason", a.getMessage());
            error.addProperty("success", "false");
            out = gson.toJson(error).getBytes(UTF8);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("code", 50000);
            error.addProperty("reason", String.valueOf(e));
            out = gson.toJson(error).getBytes(UTF8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(Req r) {
        String m = r.method;
        String p = r.path;
        String[] g;
        Object support = supportRoute(r);
        if (support != null) {
            return support;
        }
        // ---- no account needed ----
        if (p.equals("/timenlp/analysis/time")) {
            return timeAnalysis(r.p("text"));
        }
        if (p.equals(V2 + "/nlp/boson/time/analysis")) {
            JsonObject o = new JsonObject();
            o.addProperty("hasTime", TimeAnalyzer.analyze(r.p("query"), now(), TimeZone.getDefault()).startTime != null);
            return o;
        }
        if (p.equals(V2 + "/geo/map.html")) {
            // The real page shows a map to pick a place on. This one has only a text box, a
            // placeholder block and a button, which hands the typed text and the last position
            // given to positionTo back through the bridge.
            return MAP_PAGE;
        }
        if (p.equals(V2 + "/wps/login")) {
            return login(r);
        }
        if (p.equals(V2 + "/wps/wechat/access_token")) {
            String unionid = weChatCodes.remove(r.p("code"));
            if (unionid == null) {
                return result(CODE_LOGIN_FAILED, "unknown code", null);
            }
            JsonObject o = new JsonObject();
            o.addProperty("accessToken", "wxat" + (++ids));
            o.addProperty("unionid", unionid);
            // WeChat's own access tokens expire after a while; one issued here stays valid for
            // accountServiceLogin until the store is reset.
            weChatAccessTokens.put(o.get("accessToken").getAsString(), unionid);
            return ok(o);
        }
        if (p.equals("/account/oauth/login")) {
            return accountServiceLogin(r);
        }
        if (p.equals(V2 + "/wechat/login") && m.equals("POST")) {
            String code = r.p("code");
            if (code == null) {
                JsonElement body = r.json();
                code = body.isJsonPrimitive() ? body.getAsString() : null;
            }
            String unionid = code == null ? null : weChatCodes.remove(code);
            if (unionid == null) {
                return result(CODE_LOGIN_FAILED, "unknown code", null);
            }
            return weChatAnswer(unionid);
        }
        if (p.equals(V2 + "/wechat/login/account_slt")) {
            String unionid = tickets.get(r.p("ticket"));
            UserRec chosen = users.get(parseLong(r.p("userId")));
            if (unionid == null) {
                return result(CODE_TICKET_EXPIRED, "ticket expired", null);
            }
            if (chosen == null || !bindings(unionid).contains(chosen.id)) {
                return result(CODE_LOGIN_FAILED, "not an account of this WeChat user", null);
            }
            if ("true".equals(r.p("delete"))) {
                bindings(unionid).clear();
                bindings(unionid).add(chosen.id);
            }
            tickets.remove(r.p("ticket"));
            JsonObject o = new JsonObject();
            o.addProperty("userId", String.valueOf(chosen.id));
            o.addProperty("token", issueToken(chosen));
            return ok(o);
        }
        if (p.equals(V2 + "/wechat/login/wps_bind")) {
            JsonObject body = r.json().getAsJsonObject();
            String unionid = tickets.get(str(body, "ticket"));
            if (unionid == null) {
                return result(CODE_TICKET_EXPIRED, "ticket expired", null);
            }
            JsonObject passport = body.has("passport") ? body.getAsJsonObject("passport") : new JsonObject();
            UserRec named = byName(nz(str(passport, "username")));
            if (named == null) {
                return failed("InvalidAccount");
            }
            if (!nz(str(passport, "password")).equals(passwords.get(named.id))) {
                return failed("wrongPassword");
            }
            for (Map.Entry<String, List<Long>> e : weChatBindings.entrySet()) {
                if (!e.getKey().equals(unionid) && e.getValue().contains(named.id)) {
                    return failed("UserHasBindedOAuth");
                }
            }
            tickets.remove(str(body, "ticket"));
            if (!bindings(unionid).contains(named.id)) {
                bindings(unionid).add(named.id);
            }
            return loggedIn(named);
        }
        if (p.equals(V2 + "/wechat/login/silent")) {
            String unionid = tickets.remove(r.p("ticket"));
            if (unionid == null) {
                return result(CODE_TICKET_EXPIRED, "ticket expired", null);
            }
            UserRec u = bindings(unionid).isEmpty() ? newUser("微信用户" + (ids + 1)) : users.get(bindings(unionid).get(0));
            if (bindings(unionid).isEmpty()) {
                u.wpsId = 0;
            }
            if (!bindings(unionid).contains(u.id)) {
                bindings(unionid).add(u.id);
            }
            return loggedIn(u);
        }
        if (p.equals(V2 + "/voices/upload")) {
            FileRec f = r.parts.get("file");
            JsonObject o = new JsonObject();
            o.addProperty("deviceId", r.p("deviceId"));
            o.addProperty("userId", r.p("userId"));
            o.addProperty("recordingTime", r.p("recordingTime"));
            o.addProperty("fileId", f == null ? null : putFile(f));
            o.addProperty("size", f == null ? 0 : f.bytes.length);
            voiceUploads.add(o);
            JsonArray arr = new JsonArray();
            JsonObject one = new JsonObject();
            one.addProperty("code", f == null ? CODE_NOT_FOUND : 0);
            one.addProperty("reason", f == null ? "no file" : "ok");
            arr.add(one);
            return ok(arr);
        }
        if ((g = match(p, "/files/*")) != null) {
            FileRec f = files.get(g[0]);
            if (f == null) {
                throw new Answer(404, CODE_NOT_FOUND, "no file");
            }
            return f;
        }
        if (p.equals(V2 + "/share/image.png")) {
            return png();
        }

        // ---- signed-in calls ----
        String token = r.p("token");
        Long userId = token == null ? null : tokens.get(token);
        r.user = userId == null ? null : users.get(userId);
        boolean wrapped = isWrapped(m, p);
        if (r.user == null) {
            if (wrapped) {
                return result(CODE_INVALID_TOKEN, "invalid token", null);
            }
            throw new Answer(401, CODE_INVALID_TOKEN, "invalid token");
        }
        UserRec u = r.user;
        if (p.equals(V2 + "/token/refresh")) {
            tokens.remove(token);
            JsonObject o = new JsonObject();
            o.addProperty("newToken", issueToken(u));
            return ok(o);
        }
        if (p.equals(V2 + "/wps/logout")) {
            tokens.remove(token);
            return ok(new JsonPrimitive("ok"));
        }
        if (p.equals(V2 + "/wps/user/get")) {
            return ok(userJson(u, r));
        }
        if (p.equals(V2 + "/users/query")) {
            JsonArray arr = new JsonArray();
            String idList = r.p("user_ids");
            if (idList != null) {
                for (String id : idList.split(",")) {
                    UserRec other = users.get(parseLong(id.trim()));
                    if (other != null) {
                        arr.add(userJson(other, r));
                    }
                }
            }
            return ok(arr);
        }
        if (p.equals(V2 + "/users/avatar")) {
            FileRec f = r.parts.get("avatar");
            if (f == null) {
                return result(CODE_NOT_FOUND, "no avatar", null);
            }
            u.avatar = "/files/" + putFile(f);
            return ok(userJson(u, r));
        }
        if (p.equals(V2 + "/users/update")) {
            if (r.p("nickname") != null) {
                u.name = r.p("nickname");
            }
            return ok(new JsonPrimitive("ok"));
        }
        if (p.equals(V2 + "/report/bugtags")) {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", false);
            return ok(o);
        }
        if (p.equals(V2 + "/mipush/bind")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", ++ids);
            o.addProperty("device_id", r.p("device_id"));
            o.addProperty("mipush_id", r.p("reg_id"));
            o.addProperty("user_id", String.valueOf(u.id));
            o.addProperty("platform", "android");
            // The binding is only recorded for pushBindings. No push is ever sent to the device,
            // so the app sees server-side changes only when it syncs or polls.
            pushBindings.add(o);
            return ok(o);
        }
        if (p.startsWith("/calendar_collection/google/")) {
            return google(r, p);
        }
        if (p.equals(V2 + "/users/me/settings") && m.equals("GET")) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 0);
            JsonArray items = new JsonArray();
            for (JsonObject s : settingsOf(u).values()) {
                items.add(s.deepCopy());
            }
            o.add("items", items);
            return o;
        }
        if (p.equals(V2 + "/users/me/settings/batch")) {
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                s.addProperty("etag", String.valueOf(++seq));
                s.addProperty("status", 0);
                settingsOf(u).put(str(s, "id"), s);
            }
            return ok(new JsonPrimitive("ok"));
        }
        if (p.equals(V2 + "/colors")) {
            return JsonParser.parseString(COLORS);
        }
        if (p.equals(V2 + "/users/me/calendarList")) {
            return page(list(u).values(), r, "items", true);
        }
        if ((g = match(p, V2 + "/users/me/calendarList/*")) != null) {
            return calendarListEntry(r, g[0]);
        }
        if (p.equals(V2 + "/calendars") && m.equals("POST")) {
            return createCalendar(u, r.json().getAsJsonObject());
        }
        if ((g = match(p, V2 + "/calendars/*")) != null && m.equals("DELETE")) {
            return deleteCalendar(u, g[0]);
        }
        if ((g = match(p, V2 + "/calendars/*/clear")) != null) {
            Rec cal = ownCalendar(u, g[0]);
            for (Rec ev : eventsOf(g[0]).values()) {
                if (!ev.deleted) {
                    cancel(ev);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("code", cal == null ? CODE_NOT_FOUND : 0);
            return o;
        }
        if ((g = match(p, V2 + "/calendars/*/events")) != null) {
            Rec entry = access(u, g[0]);
            if (m.equals("GET")) {
                return page(eventsOf(g[0]).values(), r, "items", false);
            }
            return putEvent(u, g[0], null, r.json().getAsJsonObject(), entry);
        }
        if ((g = match(p, V2 + "/calendars/*/events/*/move")) != null) {
            return moveEvent(u, g[0], g[1], r.p("destination"));
        }
        if ((g = match(p, V2 + "/calendars/*/events/*/attachments")) != null) {
            return uploadAttachment(r, g[0], g[1]);
        }
        if ((g = match(p, V2 + "/calendars/*/events/*/attachments/*")) != null) {
            access(u, g[0]);
            FileRec f = files.get(g[2]);
            if (m.equals("GET")) {
                if (f == null) {
                    throw new Answer(404, CODE_NOT_FOUND, "no attachment");
                }
                return f;
            }
            files.remove(g[2]);
            Rec ev = eventsOf(g[0]).get(g[1]);
            if (ev != null && ev.obj.has("attachments")) {
                JsonArray kept = new JsonArray();
                for (JsonElement a : ev.obj.getAsJsonArray("attachments")) {
                    if (!g[2].equals(str(a.getAsJsonObject(), "fileId"))) {
                        kept.add(a);
                    }
                }
                ev.obj.add("attachments", kept);
                touch(ev);
            }
            JsonObject o = new JsonObject();
            o.addProperty("fileId", g[2]);
            return ok(o);
        }
        if ((g = match(p, V2 + "/calendars/*/events/*")) != null) {
            Rec entry = access(u, g[0]);
            Rec ev = eventsOf(g[0]).get(g[1]);
            if (m.equals("GET")) {
                if (ev == null) {
                    throw new Answer(404, CODE_NOT_FOUND, "no event");
                }
                return ev.obj;
            }
            if (m.equals("DELETE")) {
                if (ev == null && g[1].contains("_")) {
                    JsonObject instance = new JsonObject();
                    instance.addProperty("id", g[1]);
                    instance.addProperty("recurringEventId", g[1].substring(0, g[1].lastIndexOf('_')));
                    instance.addProperty("status", "cancelled");
                    putEvent(u, g[0], g[1], instance, entry);
                    return ok(new JsonPrimitive("ok"));
                }
                if (ev == null) {
                    return result(CODE_NOT_FOUND, "no event", null);
                }
                writable(entry);
                cancel(ev);
                return ok(new JsonPrimitive("ok"));
            }
            return putEvent(u, g[0], g[1], r.json().getAsJsonObject(), entry);
        }
        if ((g = match(p, V2 + "/calendars/*/acl")) != null) {
            access(u, g[0]);
            if (m.equals("GET")) {
                JsonObject o = page(rulesOf(g[0]).values(), r, "items", false);
                o.add("pageToken", o.remove("nextPageToken"));
                o.add("nextSyncToken", o.get("etag"));
                return o;
            }
            return createRule(u, g[0], r.json().getAsJsonObject());
        }
        if ((g = match(p, V2 + "/calendars/*/acl/*")) != null) {
            access(u, g[0]);
            Rec rule = rulesOf(g[0]).get(g[1]);
            if (rule == null || rule.deleted) {
                if (m.equals("PUT")) {
                    return result(CODE_NOT_FOUND, "no rule", null);
                }
                throw new Answer(404, CODE_NOT_FOUND, "no rule");
            }
            if (m.equals("DELETE")) {
                removeRule(g[0], rule);
                return new JsonPrimitive("ok");
            }
            JsonObject body = r.json().getAsJsonObject();
            if (body.has("role")) {
                rule.obj.add("role", body.get("role"));
                Rec entry = list(users.get(parseLong(scopeValue(rule.obj)))).get(g[0]);
                if (entry != null) {
                    entry.obj.addProperty("accessRole", str(body, "role"));
                    touch(entry);
                }
            }
            touch(rule);
            return ok(rule.obj);
        }
        if (p.equals(V2 + "/memos")) {
            if (m.equals("GET")) {
                JsonObject o = page(memosOf(u).values(), r, "data", false);
                o.add("syncToken", o.remove("etag"));
                JsonElement next = o.remove("nextPageToken");
                o.addProperty("pageToken", next == null || next.isJsonNull() ? "0" : next.getAsString());
                return o;
            }
            JsonObject body = r.json().getAsJsonObject();
            JsonObject memo = new JsonObject();
            memo.addProperty("memoId", "m" + (++ids));
            memo.addProperty("createTime", body.has("createTime") && body.get("createTime").getAsLong() > 0
                    ? body.get("createTime").getAsLong() : now());
            return ok(saveMemo(u, memo, body));
        }
        if ((g = match(p, V2 + "/memos/*")) != null) {
            Rec memo = memosOf(u).get(g[0]);
            if (memo == null || memo.deleted) {
                return result(CODE_NOT_FOUND, "no memo", null);
            }
            if (m.equals("DELETE")) {
                memo.obj.addProperty("status", 1);
                memo.obj.addProperty("lastUpdatedTime", stamp(memo.obj));
                memo.deleted = true;
                touch(memo);
                return ok(new JsonPrimitive("ok"));
            }
            return ok(saveMemo(u, memo.obj, r.json().getAsJsonObject()));
        }
        if (p.equals(V2 + "/share/create")) {
            JsonObject share = new JsonObject();
            String code = "s" + (++ids);
            share.addProperty("calendarId", r.p("calendarId"));
            share.addProperty("eventId", r.p("eventId"));
            share.addProperty("type", r.p("type"));
            share.addProperty("from", u.id);
            shares.put(code, share);
            JsonObject o = new JsonObject();
            o.addProperty("shareUrl", r.base + V2 + "/share/page?code=" + code);
            o.addProperty("wxAppPath", "pages/share/share?code=" + code);
            o.addProperty("code", code);
            return ok(o);
        }
        if (p.equals(V2 + "/share/subscribe")) {
            JsonObject share = shares.get(r.p("code"));
            if (share == null || str(share, "calendarId") == null) {
                return result(CODE_NOT_FOUND, "no share", null);
            }
            String calendarId = str(share, "calendarId");
            if (list(u).containsKey(calendarId) && !list(u).get(calendarId).deleted) {
                return result(CODE_ALREADY_JOINED, "already joined", null);
            }
            member(calendarId, u, "reader");
            UserRec owner = users.get(share.get("from").getAsLong());
            JsonObject msg = new JsonObject();
            msg.addProperty("action", 5);
            msg.addProperty("userId", u.id);
            msg.addProperty("displayName", u.name);
            msg.addProperty("calendarId", calendarId);
            msg.addProperty("calendarSummary", str(calendars.get(calendarId).obj, "summary"));
            addMessage(owner, msg);
            return ok(new JsonObject());
        }
        if (p.equals(V2 + "/share/image")) {
            JsonObject o = new JsonObject();
            o.addProperty("url", r.base + V2 + "/share/image.png?eventId=" + nz(r.p("eventId")));
            return ok(o);
        }
        if (p.equals(V2 + "/share/invite")) {
            return invite(u, r.p("calendarId"), r.p("eventId"), r.p("userIds"));
        }
        if (p.equals(V2 + "/share/accept")) {
            return accept(u, r.p("msgId"), (int) parseLong(r.p("action")));
        }
        if (p.equals(V2 + "/notification/query")) {
            return notifications(u, r);
        }
        if (p.equals(V2 + "/notification/mark")) {
            String idList = r.p("msgIds");
            if (idList != null) {
                for (String id : idList.split(",")) {
                    for (Rec msg : messagesOf(u)) {
                        if (id.equals(str(msg.obj, "id"))) {
                            msg.obj.addProperty("unread", 0);
                            touch(msg);
                        }
                    }
                }
            }
            return ok(new JsonObject());
        }
        if (p.equals(V2 + "/contacts/latest")) {
            JsonArray contacts = new JsonArray();
            for (UserRec other : contactsOf(u)) {
                JsonObject c = new JsonObject();
                c.addProperty("userId", other.id);
                c.addProperty("userName", other.name);
                c.addProperty("userAvatar", avatarUrl(other, r));
                c.addProperty("userStatus", 1);
                contacts.add(c);
            }
            JsonObject o = new JsonObject();
            o.add("contactsList", contacts);
            return ok(o);
        }
        if (p.equals(V2 + "/date/query_latest")) {
            long since = r.p("last_update_time") == null ? 0 : Long.parseLong(r.p("last_update_time"));
            JsonArray changed = new JsonArray();
            for (JsonObject day : dayInfos) {
                if (day.get("last_update_time").getAsLong() > since) {
                    changed.add(day);
                }
            }
            return ok(changed);
        }
        throw new Answer(404, CODE_NOT_FOUND, "no such endpoint: " + m + " " + p);
    }

    /**
     * Calls answered with a bare bean (no "code" field) get HTTP 401 for an unknown token; the
     * others get the Result wrapper with CODE_INVALID_TOKEN.
     */
    private static boolean isWrapped(String m, String p) {
        boolean bare = p.endsWith("/colors")
                || (p.equals(V2 + "/calendars") && m.equals("POST"))
                || p.matches(".*/users/me/calendarList/[^/]+")
                || (p.matches(".*/calendars/[^/]+/acl(/[^/]+)?") && !m.equals("PUT"))
                || (p.matches(".*/calendars/[^/]+/events/[^/]+") && !m.equals("DELETE"))
                || (p.matches(".*/calendars/[^/]+/events") && m.equals("POST"))
                || (p.contains("/attachments/") && m.equals("GET"));
        return !bare;
    }

    // ---- login ----

    private Object login(Req r) {
        String code = r.p("rand_code") != null ? r.p("rand_code") : r.p("wps_sid");
        Long id = code == null ? null : loginCodes.remove(code);
        if (id == null) {
            return result(CODE_LOGIN_FAILED, "login failed", null);
        }
        UserRec u = users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("userId", String.valueOf(u.id));
        o.addProperty("wpsId", String.valueOf(u.wpsId));
        o.addProperty("token", issueToken(u));
        return ok(o);
    }

    /**
     * The account service's third-party login: a WeChat user bound to an account gets a session id
     * for it (wps_sid, which /wps/login takes); an unbound one gets a token to create an account with.
     */
    private JsonObject accountServiceLogin(Req r) {
        String unionid = r.p("unionid");
        JsonObject o = new JsonObject();
        if (!"wechat".equals(r.p("type")) || unionid == null || !unionid.equals(weChatAccessTokens.get(r.p("access_token")))) {
            o.addProperty("result", "InvalidAccessToken");
            return o;
        }
        List<Long> bound = bindings(unionid);
        o.addProperty("result", "ok");
        o.addProperty("firstlogin", bound.isEmpty());
        if (bound.isEmpty()) {
            o.addProperty("token", "tp" + (++ids));
            return o;
        }
        UserRec u = users.get(bound.get(0));
        String sid = "sid" + (++ids);
        loginCodes.put(sid, u.id);
        o.addProperty("accessid", "a" + u.id);
        o.addProperty("secretkey", "k" + u.id);
        o.addProperty("userid", String.valueOf(u.wpsId));
        o.addProperty("loginmode", "wechat");
        o.addProperty("wps_sid", sid);
        return o;
    }

    private JsonObject weChatAnswer(String unionid) {
        List<Long> bound = bindings(unionid);
        if (bound.size() == 1) {
            return loggedIn(users.get(bound.get(0)));
        }
        String ticket = "t" + (++ids);
        tickets.put(ticket, unionid);
        JsonObject o = new JsonObject();
        o.addProperty("ticket", ticket);
        if (bound.isEmpty()) {
            o.addProperty("type", 3);
        } else {
            o.addProperty("type", 2);
            JsonArray choices = new JsonArray();
            for (Long id : bound) {
                UserRec u = users.get(id);
                JsonObject c = new JsonObject();
                c.addProperty("userCode", String.valueOf(u.id));
                c.addProperty("userName", u.name);
                c.addProperty("wpsId", u.wpsId);
                choices.add(c);
            }
            o.add("choices", choices);
        }
        return ok(o);
    }

    private static JsonObject failed(String why) {
        JsonObject o = result(CODE_BIND_FAILED, why, null);
        o.addProperty("result", why);
        return o;
    }

    private JsonObject loggedIn(UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("type", 0);
        o.addProperty("userId", String.valueOf(u.id));
        o.addProperty("token", issueToken(u));
        return ok(o);
    }

    private String issueToken(UserRec u) {
        String token = "tk" + Long.toHexString(Double.doubleToLongBits(Math.random())) + (++ids);
        tokens.put(token, u.id);
        return token;
    }

    private UserRec userNamed(String name) {
        UserRec u = byName(name);
        return u != null ? u : newUser(name);
    }

    private UserRec byName(String name) {
        for (UserRec u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** A new account comes with its primary calendar, as the server makes one per user. */
    private UserRec newUser(String name) {
        UserRec u = new UserRec();
        u.id = 100000 + users.size() + 1;
        u.wpsId = 200000000L + u.id;
        u.name = name;
        u.email = "user" + u.id + "@example.com";
        users.put(u.id, u);
        JsonObject cal = new JsonObject();
        cal.addProperty("summary", name);
        cal.addProperty("timeZone", TimeZone.getDefault().getID());
        Rec rec = newCalendar(u, cal, true);
        u.primaryCalendarId = str(rec.obj, "id");
        return u;
    }

    private JsonObject userJson(UserRec u, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("wpsId", u.wpsId);
        o.addProperty("userName", u.name);
        o.addProperty("userAvatar", avatarUrl(u, r));
        o.addProperty("userSex", u.sex);
        o.addProperty("userEmail", u.email);
        return o;
    }

    private static String avatarUrl(UserRec u, Req r) {
        return u.avatar == null ? null : r.base + u.avatar;
    }

    private Object google(Req r, String p) {
        UserRec u = r.user;
        JsonObject o = new JsonObject();
        if (p.contains("/unbind")) {
            if (u.googleEmail == null || !u.googleEmail.equals(r.p("account"))) {
                return result(CODE_NOT_FOUND, "not bound", null);
            }
            u.googleEmail = null;
            for (Rec entry : list(u).values()) {
                if (!entry.deleted && "google".equals(str(calendars.get(str(entry.obj, "id")).obj, "source"))) {
                    entry.deleted = true;
                    entry.obj.addProperty("deleted", true);
                    touch(entry);
                }
            }
            return ok(new JsonPrimitive("ok"));
        }
        o.addProperty("success", "true");
        JsonArray data = new JsonArray();
        if (p.contains("/oauth2/users/")) {
            if (u.googleEmail != null) {
                JsonObject account = new JsonObject();
                account.addProperty("email", u.googleEmail);
                account.addProperty("gid", "g" + u.id);
                data.add(account);
            }
        } else {
            // No Google account is reached here: "synced" only mirrors a bindGoogle call, and no
            // events are fetched from Google into the bound calendar.
            data.add(u.googleEmail == null ? "unbound" : "synced");
        }
        JsonObject entity = new JsonObject();
        entity.add("data", data);
        JsonObject body = new JsonObject();
        body.add("entity", entity);
        o.add("body", body);
        return o;
    }

    // ---- calendars ----

    private Rec newCalendar(UserRec owner, JsonObject body, boolean primary) {
        String id = "c" + (++ids);
        JsonObject cal = body.deepCopy();
        cal.addProperty("id", id);
        cal.addProperty("owner", String.valueOf(owner.id));
        cal.addProperty("creator", String.valueOf(owner.id));
        cal.addProperty("deleted", false);
        cal.addProperty("primary", primary);
        Rec rec = new Rec(cal);
        touch(rec);
        calendars.put(id, rec);
        JsonObject rule = new JsonObject();
        rule.addProperty("role", "owner");
        JsonObject scope = new JsonObject();
        scope.addProperty("key", "user");
        scope.addProperty("value", String.valueOf(owner.id));
        rule.add("scope", scope);
        addRule(id, rule);
        join(owner, id, "owner");
        return rec;
    }

    private Object createCalendar(UserRec u, JsonObject body) {
        Rec rec = newCalendar(u, body, false);
        rec.obj.addProperty("etag", String.valueOf(rec.version));
        return rec.obj;
    }

    /** Adds (or revives) the calendar in the user's list with the role. */
    private Rec join(UserRec u, String calendarId, String role) {
        JsonObject cal = calendars.get(calendarId).obj;
        Rec entry = list(u).get(calendarId);
        if (entry == null) {
            entry = new Rec(new JsonObject());
            list(u).put(calendarId, entry);
            entry.obj.addProperty("colorId", String.valueOf(1 + list(u).size() % 6));
            entry.obj.addProperty("selected", true);
        }
        entry.deleted = false;
        entry.obj.addProperty("id", calendarId);
        entry.obj.addProperty("calendarId", calendarId);
        entry.obj.add("summary", cal.get("summary"));
        entry.obj.add("description", cal.get("description"));
        entry.obj.addProperty("accessRole", role);
        entry.obj.addProperty("primary", "owner".equals(role) && cal.get("primary").getAsBoolean());
        entry.obj.add("creator", cal.get("creator"));
        if (cal.has("source")) {
            entry.obj.add("source", cal.get("source"));
        }
        entry.obj.addProperty("deleted", false);
        touch(entry);
        return entry;
    }

    private Object calendarListEntry(Req r, String calendarId) {
        UserRec u = r.user;
        Rec entry = list(u).get(calendarId);
        if (entry == null || entry.deleted) {
            throw new Answer(404, CODE_NOT_FOUND, "no calendar");
        }
        if (r.method.equals("DELETE")) {
            // quitting a calendar removes the user's rule; the owner keeps it (use DELETE /calendars)
            for (Rec rule : rulesOf(calendarId).values()) {
                if (!rule.deleted && String.valueOf(u.id).equals(scopeValue(rule.obj))
                        && !"owner".equals(str(rule.obj, "role"))) {
                    removeRule(calendarId, rule);
                }
            }
            if (list(u).get(calendarId).deleted) {
                Rec cal = calendars.get(calendarId);
                JsonObject msg = new JsonObject();
                msg.addProperty("action", 14);
                msg.addProperty("userId", u.id);
                msg.addProperty("displayName", u.name);
                msg.addProperty("calendarId", calendarId);
                msg.addProperty("calendarSummary", str(cal.obj, "summary"));
                addMessage(users.get(parseLong(str(cal.obj, "owner"))), msg);
            }
            return new JsonPrimitive("ok");
        }
        JsonObject body = r.json().getAsJsonObject();
        boolean owner = "owner".equals(str(entry.obj, "accessRole"));
        Rec cal = calendars.get(calendarId);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            if (key.equals("id") || key.equals("calendarId") || key.equals("accessRole") || key.equals("primary")) {
                continue;
            }
            entry.obj.add(key, e.getValue());
            if (owner && (key.equals("summary") || key.equals("description") || key.equals("location") || key.equals("timeZone"))) {
                cal.obj.add(key, e.getValue());
                touch(cal);
                for (Map<String, Rec> other : calendarLists.values()) {
                    Rec o = other.get(calendarId);
                    if (o != null && o != entry && (key.equals("summary") || key.equals("description"))) {
                        o.obj.add(key, e.getValue());
                        touch(o);
                    }
                }
            }
        }
        touch(entry);
        entry.obj.addProperty("etag", String.valueOf(entry.version));
        return entry.obj;
    }

    private Object deleteCalendar(UserRec u, String calendarId) {
        Rec cal = ownCalendar(u, calendarId);
        JsonObject o = new JsonObject();
        if (cal == null || cal.obj.get("primary").getAsBoolean()) {
            o.addProperty("code", CODE_NOT_FOUND);
            o.addProperty("reason", "not an owned secondary calendar");
            return o;
        }
        cal.deleted = true;
        cal.obj.addProperty("deleted", true);
        touch(cal);
        for (Map.Entry<Long, Map<String, Rec>> e : calendarLists.entrySet()) {
            Rec entry = e.getValue().get(calendarId);
            if (entry != null && !entry.deleted) {
                entry.deleted = true;
                entry.obj.addProperty("deleted", true);
                touch(entry);
                if (e.getKey() != u.id) {
                    JsonObject msg = new JsonObject();
                    msg.addProperty("action", 19);
                    msg.addProperty("userId", u.id);
                    msg.addProperty("displayName", u.name);
                    msg.addProperty("calendarId", calendarId);
                    msg.addProperty("calendarSummary", str(cal.obj, "summary"));
                    addMessage(users.get(e.getKey()), msg);
                }
            }
        }
        for (Rec ev : eventsOf(calendarId).values()) {
            if (!ev.deleted) {
                cancel(ev);
            }
        }
        o.addProperty("code", 0);
        return o;
    }

    private Rec ownCalendar(UserRec u, String calendarId) {
        Rec cal = calendars.get(calendarId);
        return cal != null && !cal.deleted && String.valueOf(u.id).equals(str(cal.obj, "owner")) ? cal : null;
    }

    /** The user's list entry of the calendar; without one the calendar is not theirs to read. */
    private Rec access(UserRec u, String calendarId) {
        Rec entry = list(u).get(calendarId);
        if (entry == null || entry.deleted) {
            throw new Answer(403, 40300, "no access to calendar " + calendarId);
        }
        return entry;
    }

    private static void writable(Rec entry) {
        String role = str(entry.obj, "accessRole");
        if (!"owner".equals(role) && !"writer".equals(role)) {
            throw new Answer(403, 40300, "read-only calendar");
        }
    }

    // ---- events ----

    private JsonObject putEvent(UserRec u, String calendarId, String eventId, JsonObject body, Rec entry) {
        writable(entry);
        Map<String, Rec> evs = eventsOf(calendarId);
        String id = eventId != null ? eventId : str(body, "id");
        if (id == null || id.isEmpty()) {
            id = "e" + (++ids);
        }
        Rec rec = evs.get(id);
        if (rec == null) {
            rec = new Rec(new JsonObject());
            rec.obj.addProperty("created", now());
            evs.put(id, rec);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            rec.obj.add(e.getKey(), e.getValue());
        }
        rec.obj.addProperty("id", id);
        rec.obj.addProperty("calendarId", calendarId);
        if (str(rec.obj, "iCalUID") == null) {
            rec.obj.addProperty("iCalUID", id + "@stub");
        }
        if (str(rec.obj, "status") == null) {
            rec.obj.addProperty("status", "confirmed");
        }
        if (str(rec.obj, "owner") == null) {
            rec.obj.addProperty("owner", String.valueOf(u.id));
        }
        if (!rec.obj.has("organizer") || rec.obj.get("organizer").isJsonNull()) {
            JsonObject organizer = new JsonObject();
            organizer.addProperty("id", String.valueOf(u.id));
            organizer.addProperty("displayName", u.name);
            organizer.addProperty("email", u.email);
            rec.obj.add("organizer", organizer);
        }
        if (id.contains("_") && str(rec.obj, "recurringEventId") == null && evs.containsKey(id.substring(0, id.lastIndexOf('_')))) {
            rec.obj.addProperty("recurringEventId", id.substring(0, id.lastIndexOf('_')));
        }
        rec.obj.addProperty("updated", now());
        rec.deleted = "cancelled".equals(str(rec.obj, "status"));
        touch(rec);
        return rec.obj;
    }

    private void cancel(Rec ev) {
        ev.obj.addProperty("status", "cancelled");
        ev.deleted = true;
        touch(ev);
    }

    private Object moveEvent(UserRec u, String from, String eventId, String to) {
        writable(access(u, from));
        Rec target = access(u, to);
        Rec ev = eventsOf(from).get(eventId);
        if (ev == null || ev.deleted) {
            return result(CODE_NOT_FOUND, "no event", null);
        }
        JsonObject moved = ev.obj.deepCopy();
        cancel(ev);
        moved.addProperty("status", "confirmed");
        return ok(putEvent(u, to, eventId, moved, target));
    }

    private Object uploadAttachment(Req r, String calendarId, String eventId) {
        writable(access(r.user, calendarId));
        FileRec f = r.parts.get("attachment");
        Rec ev = eventsOf(calendarId).get(eventId);
        if (f == null || ev == null) {
            return result(CODE_NOT_FOUND, f == null ? "no file" : "no event", null);
        }
        String fileId = putFile(f);
        JsonObject o = new JsonObject();
        o.addProperty("fileId", fileId);
        o.addProperty("fileUrl", r.base + V2 + "/calendars/" + calendarId + "/events/" + eventId + "/attachments/" + fileId);
        o.addProperty("fileSize", f.bytes.length);
        o.addProperty("mimeType", f.mimeType);
        JsonObject att = new JsonObject();
        att.addProperty("fileId", fileId);
        att.add("fileUrl", o.get("fileUrl"));
        att.addProperty("title", f.name);
        att.addProperty("mimeType", f.mimeType);
        att.addProperty("fileSize", String.valueOf(f.bytes.length));
        att.addProperty("timestamp", String.valueOf(now()));
        JsonArray list = ev.obj.has("attachments") && ev.obj.get("attachments").isJsonArray()
                ? ev.obj.getAsJsonArray("attachments") : new JsonArray();
        list.add(att);
        ev.obj.add("attachments", list);
        touch(ev);
        return ok(o);
    }

    private String putFile(FileRec f) {
        String id = "f" + (++ids);
        files.put(id, f);
        return id;
    }

    /** Invites users to an event: each gets an invitation message to accept or decline. */
    private Object invite(UserRec u, String calendarId, String eventId, String userIds) {
        Rec ev = eventsOf(nz(calendarId)).get(nz(eventId));
        if (ev == null || userIds == null) {
            return result(CODE_NOT_FOUND, "no event", null);
        }
        for (String id : userIds.split(",")) {
            UserRec other = users.get(parseLong(id.trim()));
            if (other == null) {
                continue;
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("action", 6);
            msg.addProperty("userId", u.id);
            msg.addProperty("displayName", u.name);
            msg.addProperty("eventId", eventId);
            msg.addProperty("eventUid", str(ev.obj, "iCalUID"));
            msg.addProperty("eventTitle", str(ev.obj, "summary"));
            msg.addProperty("calendarId", calendarId);
            msg.addProperty("calendarSummary", str(calendars.get(calendarId).obj, "summary"));
            addMessage(other, msg);
            attendee(ev, other, "needsAction");
        }
        touch(ev);
        return ok(new JsonPrimitive("ok"));
    }

    private static void attendee(Rec ev, UserRec who, String status) {
        JsonArray list = ev.obj.has("attendees") && ev.obj.get("attendees").isJsonArray()
                ? ev.obj.getAsJsonArray("attendees") : new JsonArray();
        JsonObject found = null;
        for (JsonElement a : list) {
            if (String.valueOf(who.id).equals(str(a.getAsJsonObject(), "id"))) {
                found = a.getAsJsonObject();
            }
        }
        if (found == null) {
            found = new JsonObject();
            found.addProperty("id", String.valueOf(who.id));
            found.addProperty("displayName", who.name);
            found.addProperty("email", who.email);
            list.add(found);
        }
        found.addProperty("responseStatus", status);
        ev.obj.add("attendees", list);
    }

    /**
     * Answers an invitation message: 7 accepts (an event invitation puts a linked copy of the event
     * in the user's primary calendar, a calendar invitation adds the calendar), 9 declines.
     */
    private Object accept(UserRec u, String msgId, int action) {
        Rec msg = null;
        for (Rec one : messagesOf(u)) {
            if (one.obj.has("id") && str(one.obj, "id").equals(msgId)) {
                msg = one;
            }
        }
        if (msg == null) {
            return result(CODE_NOT_FOUND, "no message", null);
        }
        String calendarId = str(msg.obj, "calendarId");
        String eventId = str(msg.obj, "eventId");
        Rec ev = eventId == null || calendarId == null ? null : eventsOf(calendarId).get(eventId);
        if (action == 7) {
            if (ev != null) {
                for (Rec mine : eventsOf(u.primaryCalendarId).values()) {
                    if (!mine.deleted && str(ev.obj, "iCalUID").equals(str(mine.obj, "groupEventId"))) {
                        return result(CODE_ALREADY_JOINED, "already joined", null);
                    }
                }
                JsonObject copy = ev.obj.deepCopy();
                copy.remove("id");
                copy.remove("iCalUID");
                copy.remove("attendees");
                copy.addProperty("groupEventId", str(ev.obj, "iCalUID"));
                copy.addProperty("refEventId", eventId);
                putEvent(u, u.primaryCalendarId, null, copy, list(u).get(u.primaryCalendarId));
                attendee(ev, u, "accepted");
                touch(ev);
            } else if (calendarId != null && calendars.containsKey(calendarId)) {
                if (list(u).containsKey(calendarId) && !list(u).get(calendarId).deleted) {
                    return result(CODE_ALREADY_JOINED, "already joined", null);
                }
                member(calendarId, u, "reader");
            }
        } else if (ev != null) {
            attendee(ev, u, "declined");
            touch(ev);
        }
        msg.obj.addProperty("action", action);
        msg.obj.addProperty("unread", 0);
        touch(msg);
        UserRec from = users.get(msg.obj.has("userId") ? msg.obj.get("userId").getAsLong() : 0L);
        if (from != null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("action", action == 7 ? 7 : 18);
            reply.addProperty("userId", u.id);
            reply.addProperty("displayName", u.name);
            reply.add("eventId", msg.obj.get("eventId"));
            reply.add("eventTitle", msg.obj.get("eventTitle"));
            reply.add("calendarId", msg.obj.get("calendarId"));
            reply.add("calendarSummary", msg.obj.get("calendarSummary"));
            addMessage(from, reply);
        }
        return ok(new JsonPrimitive("ok"));
    }

    // ---- ACL ----

    private Object createRule(UserRec u, String calendarId, JsonObject body) {
        if (ownCalendar(u, calendarId) == null) {
            throw new Answer(403, 40300, "only the owner shares a calendar");
        }
        String who = scopeValue(body);
        UserRec member = users.get(parseLong(who));
        for (Rec rule : rulesOf(calendarId).values()) {
            if (!rule.deleted && who != null && who.equals(scopeValue(rule.obj))) {
                rule.obj.add("role", body.get("role"));
                touch(rule);
                return rule.obj;
            }
        }
        Rec rule = addRule(calendarId, body.deepCopy());
        if (member != null) {
            join(member, calendarId, str(body, "role"));
            JsonObject msg = new JsonObject();
            msg.addProperty("action", 10);
            msg.addProperty("userId", u.id);
            msg.addProperty("displayName", u.name);
            msg.addProperty("calendarId", calendarId);
            msg.addProperty("calendarSummary", str(calendars.get(calendarId).obj, "summary"));
            addMessage(member, msg);
        }
        return rule.obj;
    }

    /** Gives the user a rule on the calendar and the calendar in their list. */
    private void member(String calendarId, UserRec u, String role) {
        JsonObject rule = new JsonObject();
        rule.addProperty("role", role);
        JsonObject scope = new JsonObject();
        scope.addProperty("key", "user");
        scope.addProperty("value", String.valueOf(u.id));
        rule.add("scope", scope);
        addRule(calendarId, rule);
        join(u, calendarId, role);
    }

    private Rec addRule(String calendarId, JsonObject rule) {
        String id = "r" + (++ids);
        rule.addProperty("id", id);
        rule.addProperty("calendarId", calendarId);
        rule.addProperty("status", "active");
        Rec rec = new Rec(rule);
        touch(rec);
        rulesOf(calendarId).put(id, rec);
        return rec;
    }

    private void removeRule(String calendarId, Rec rule) {
        rule.deleted = true;
        rule.obj.addProperty("status", "deleted");
        touch(rule);
        UserRec member = users.get(parseLong(scopeValue(rule.obj)));
        if (member != null) {
            Rec entry = list(member).get(calendarId);
            if (entry != null && !entry.deleted) {
                entry.deleted = true;
                entry.obj.addProperty("deleted", true);
                touch(entry);
            }
        }
    }

    private static String scopeValue(JsonObject rule) {
        JsonElement scope = rule.get("scope");
        return scope != null && scope.isJsonObject() ? str(scope.getAsJsonObject(), "value") : null;
    }

    // ---- memos ----

    private JsonObject saveMemo(UserRec u, JsonObject memo, JsonObject body) {
        memo.add("description", body.get("description"));
        memo.addProperty("status", 0);
        memo.addProperty("lastUpdatedTime", stamp(memo));
        Rec rec = memosOf(u).get(str(memo, "memoId"));
        if (rec == null) {
            rec = new Rec(memo);
            memosOf(u).put(str(memo, "memoId"), rec);
        }
        touch(rec);
        return memo;
    }

    /** A new update time, always later than the last one so clients see the change. */
    private long stamp(JsonObject memo) {
        long last = memo.has("lastUpdatedTime") ? memo.get("lastUpdatedTime").getAsLong() : 0;
        return Math.max(now(), last + 1);
    }

    // ---- messages ----

    private JsonObject addMessage(UserRec to, JsonObject fields) {
        JsonObject msg = fields.deepCopy();
        msg.addProperty("id", "n" + (++ids));
        msg.addProperty("receiver", to.id);
        if (!msg.has("createTime")) {
            msg.addProperty("createTime", Math.max(now(), lastMessageTime(to) + 1));
        }
        if (!msg.has("unread")) {
            msg.addProperty("unread", 1);
        }
        Rec rec = new Rec(msg);
        touch(rec);
        messagesOf(to).add(rec);
        return msg;
    }

    private long lastMessageTime(UserRec u) {
        long last = 0;
        for (Rec r : messagesOf(u)) {
            last = Math.max(last, r.obj.get("createTime").getAsLong());
        }
        return last;
    }

    /**
     * version >= 0: everything changed after that version; else a page of pageSize older than
     * the cursor (the newest page without one). Answers the current version and the cursor of the
     * oldest message sent.
     */
    private Object notifications(UserRec u, Req r) {
        long version = r.p("version") == null ? -1 : parseLong(r.p("version"));
        List<Rec> mine = new ArrayList<Rec>(messagesOf(u));
        Collections.sort(mine, new Comparator<Rec>() {
            @Override
            public int compare(Rec a, Rec b) {
                return Long.compare(b.obj.get("createTime").getAsLong(), a.obj.get("createTime").getAsLong());
            }
        });
        JsonArray out = new JsonArray();
        String cursor = r.p("cursor");
        int pageSize = r.p("pageSize") == null ? 250 : (int) parseLong(r.p("pageSize"));
        long current = 0;
        long oldest = -1;
        for (Rec m : mine) {
            current = Math.max(current, m.version);
            long created = m.obj.get("createTime").getAsLong();
            boolean take = version >= 0 ? m.version > version
                    : (cursor == null || created < parseLong(cursor)) && out.size() < pageSize;
            if (take) {
                JsonObject copy = m.obj.deepCopy();
                copy.addProperty("version", m.version);
                out.add(copy);
                oldest = oldest < 0 ? created : Math.min(oldest, created);
            }
        }
        JsonObject data = new JsonObject();
        data.add("notifications", out);
        data.addProperty("cursor", oldest < 0 ? cursor : String.valueOf(oldest));
        data.addProperty("version", current);
        return ok(data);
    }

    private List<UserRec> contactsOf(UserRec u) {
        List<UserRec> out = new ArrayList<UserRec>();
        for (Rec entry : list(u).values()) {
            if (entry.deleted) {
                continue;
            }
            for (Rec rule : rulesOf(str(entry.obj, "id")).values()) {
                UserRec other = users.get(parseLong(scopeValue(rule.obj)));
                if (!rule.deleted && other != null && other != u && !out.contains(other)) {
                    out.add(other);
                }
            }
        }
        return out;
    }

    // ---- paging ----

    /**
     * A Google-style list: with a "syncToken" only what changed after it (deleted ones too),
     * without one the live items; "pageToken" is the offset, "maxResults" the page size. The last
     * page carries the token of now as "etag" and "nextSyncToken".
     */
    private JsonObject page(java.util.Collection<Rec> all, Req r, String itemsName, boolean deletedFlag) {
        long since = -1;
        if (r.p("syncToken") != null) {
            try {
                since = Long.parseLong(r.p("syncToken"));
            } catch (NumberFormatException e) {
                // Google Calendar answers a sync token it cannot use with 410 Gone, so the client
                // lists again from scratch. Here an unreadable token just falls back to the full
                // list of live items.
                since = -1;
            }
        }
        List<Rec> chosen = new ArrayList<Rec>();
        for (Rec rec : all) {
            if (since >= 0 ? rec.version > since : !rec.deleted) {
                chosen.add(rec);
            }
        }
        Collections.sort(chosen, new Comparator<Rec>() {
            @Override
            public int compare(Rec a, Rec b) {
                return Long.compare(a.version, b.version);
            }
        });
        int offset = r.p("pageToken") == null ? 0 : (int) parseLong(r.p("pageToken"));
        int max = r.p("maxResults") == null ? 250 : Math.max(1, (int) parseLong(r.p("maxResults")));
        JsonArray items = new JsonArray();
        for (int i = offset; i < chosen.size() && i < offset + max; i++) {
            JsonObject item = chosen.get(i).obj.deepCopy();
            item.addProperty("etag", String.valueOf(chosen.get(i).version));
            if (deletedFlag) {
                item.addProperty("deleted", chosen.get(i).deleted);
            }
            items.add(item);
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.add(itemsName, items);
        if (offset + max < chosen.size()) {
            o.addProperty("nextPageToken", String.valueOf(offset + max));
        } else {
            o.addProperty("etag", String.valueOf(seq));
            o.addProperty("nextSyncToken", String.valueOf(seq));
        }
        return o;
    }

    // ---- small helpers ----

    private JsonObject timeAnalysis(String text) {
        TimeAnalyzer a = TimeAnalyzer.analyze(text, now(), TimeZone.getDefault());
        JsonObject o = new JsonObject();
        o.addProperty("startTime", a.startTime);
        o.addProperty("endTime", a.endTime);
        o.addProperty("allDay", a.allDay);
        o.addProperty("freq", a.freq);
        o.addProperty("interval", a.freq == null ? 0 : a.interval);
        o.addProperty("repeat", a.repeat);
        o.addProperty("content", a.content);
        o.addProperty("oraContent", a.oraContent);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return result(0, "ok", data);
    }

    private static JsonObject result(int code, String reason, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("reason", reason);
        o.addProperty("result", code == 0 ? "ok" : "error");
        o.add("data", data);
        return o;
    }

    private void touch(Rec rec) {
        rec.version = ++seq;
        rec.obj.addProperty("etag", String.valueOf(rec.version));
    }

    private long now() {
        return fixedNow != null ? fixedNow : System.currentTimeMillis();
    }

    private List<Long> bindings(String unionid) {
        List<Long> list = weChatBindings.get(unionid);
        if (list == null) {
            list = new ArrayList<Long>();
            weChatBindings.put(unionid, list);
        }
        return list;
    }

    private Map<String, Rec> list(UserRec u) {
        return mapOf(calendarLists, u.id);
    }

    private Map<String, Rec> eventsOf(String calendarId) {
        return mapOf(events, calendarId);
    }

    private Map<String, Rec> rulesOf(String calendarId) {
        return mapOf(acl, calendarId);
    }

    private Map<String, Rec> memosOf(UserRec u) {
        return mapOf(memos, u.id);
    }

    private Map<String, JsonObject> settingsOf(UserRec u) {
        Map<String, JsonObject> map = settings.get(u.id);
        if (map == null) {
            map = new LinkedHashMap<String, JsonObject>();
            settings.put(u.id, map);
        }
        return map;
    }

    private List<Rec> messagesOf(UserRec u) {
        List<Rec> list = messages.get(u.id);
        if (list == null) {
            list = new ArrayList<Rec>();
            messages.put(u.id, list);
        }
        return list;
    }

    private static <K> Map<String, Rec> mapOf(Map<K, Map<String, Rec>> maps, K key) {
        Map<String, Rec> map = maps.get(key);
        if (map == null) {
            map = new LinkedHashMap<String, Rec>();
            maps.put(key, map);
        }
        return map;
    }

    private static List<JsonObject> live(java.util.Collection<Rec> recs) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Rec r : recs) {
            if (!r.deleted) {
                out.add(r.obj.deepCopy());
            }
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static FileRec png() {
        FileRec f = new FileRec();
        f.bytes = PNG;
        f.mimeType = "image/png";
        f.name = "image.png";
        return f;
    }

    private static String[] match(String path, String pattern) {
        String[] ps = path.split("/");
        String[] pp = pattern.split("/");
        if (ps.length != pp.length) {
            return null;
        }
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < pp.length; i++) {
            if (pp[i].equals("*")) {
                out.add(decode(ps[i]));
            } else if (!pp[i].equals(ps[i])) {
                return null;
            }
        }
        return out.toArray(new String[0]);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts (name, file name, type, bytes). */
    private static void parseMultipart(Req r) {
        int at = r.contentType.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        byte[] boundary = ("--" + r.contentType.substring(at + 9).replace("\"", "").trim()).getBytes(UTF8);
        byte[] b = r.body;
        int pos = indexOf(b, boundary, 0);
        while (pos >= 0) {
            int headerStart = pos + boundary.length + 2;
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes(UTF8), headerStart);
            int next = indexOf(b, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(b, headerStart, headerEnd - headerStart, UTF8);
            FileRec part = new FileRec();
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2;
            part.bytes = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(b, dataStart, part.bytes, 0, part.bytes.length);
            part.mimeType = "application/octet-stream";
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    name = attr(line, "name");
                    part.name = attr(line, "filename");
                } else if (lower.startsWith("content-type")) {
                    part.mimeType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                r.parts.put(name, part);
            }
            pos = next;
        }
    }

    private static String attr(String header, String name) {
        int at = header.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = header.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return header.substring(start, header.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ======================================================================================
    // Support chat (/feedback/api.php), upgrade check (/upgrade/check) and usage statistics
    // (/kso/index2.php, /kso-debug/index2.php, /kso/guid/mobile/): what they receive is kept here.
    // ======================================================================================

    private final List<JsonObject> feedbackMessages = new ArrayList<JsonObject>();
    private long feedbackIds;
    private JsonObject offeredVersion;
    private final List<Map<String, String>> upgradeChecks = new ArrayList<Map<String, String>>();
    private final List<JsonObject> statUploads = new ArrayList<JsonObject>();

    private void resetSupport() {
        feedbackMessages.clear();
        feedbackIds = 0;
        offeredVersion = null;
        upgradeChecks.clear();
        statUploads.clear();
    }

    /** Support answers the device known by uuid (its DeviceId); returns the message id. */
    public synchronized String feedbackReply(String uuid, String text) {
        return addFeedback(uuid, "0", "0", text).get("messageid").getAsString();
    }

    /** The support chat of one device, oldest first (fields messageid, content, messagetype, role ...). */
    public synchronized List<JsonObject> feedbackMessages(String uuid) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject o : feedbackMessages) {
            if (uuid.equals(o.get("uuid").getAsString())) {
                list.add(o.deepCopy());
            }
        }
        return list;
    }

    /** A file the app uploaded to the support chat; path as in the message content ("files/N"). */
    public synchronized byte[] feedbackFile(String path) {
        FileRec rec = files.get("feedback/" + path);
        return rec == null ? null : rec.bytes;
    }

    /** Publishes a version that upgrade checks answer with; null = nothing published. */
    public synchronized void offerVersion(String name, int code, String url, String description) {
        offeredVersion = new JsonObject();
        offeredVersion.addProperty("version_name", name);
        offeredVersion.addProperty("version_code", code);
        offeredVersion.addProperty("url", url);
        offeredVersion.addProperty("description", description);
    }

    /** The form fields of each upgrade check received. */
    public synchronized List<Map<String, String>> upgradeChecks() {
        return new ArrayList<Map<String, String>>(upgradeChecks);
    }

    /** Each statistics upload received: the JSON of its "q" field, plus "debug": true for the debug collector. */
    public synchronized List<JsonObject> statUploads() {
        return new ArrayList<JsonObject>(statUploads);
    }

    private JsonObject addFeedback(String uuid, String role, String type, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("messageid", String.valueOf(++feedbackIds));
        o.addProperty("uuid", uuid);
        o.addProperty("role", role);
        o.addProperty("messagetype", type);
        o.addProperty("content", content);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        o.addProperty("dateline", format.format(new java.util.Date(now())));
        feedbackMessages.add(o);
        return o;
    }

    /** Null when the path is none of these services. */
    private Object supportRoute(Req r) {
        String p = r.path;
        if (p.equals("/feedback/api.php")) {
            JsonObject answer = new JsonObject();
            String action = r.p("action");
            if ("post.getMessage".equals(action)) {
                long lastId = Long.parseLong(r.p("lastid") == null ? "0" : r.p("lastid"));
                int num = r.p("num") == null ? 20 : Integer.parseInt(r.p("num"));
                JsonArray data = new JsonArray();
                for (JsonObject o : feedbackMessages(r.p("uuid"))) {
                    // support's messages only: the device keeps its own
                    if ("0".equals(o.get("role").getAsString())
                            && Long.parseLong(o.get("messageid").getAsString()) > lastId && data.size() < num) {
                        data.add(o);
                    }
                }
                answer.addProperty("errno", 0);
                answer.add("data", data);
            } else if ("post.sendMessage".equals(action)) {
                JsonObject o = addFeedback(r.p("uuid"), r.p("role"), r.p("messagetype"), r.p("content"));
                for (Map.Entry<String, String> field : r.params.entrySet()) {
                    if (!o.has(field.getKey()) && !field.getKey().equals("action") && !field.getKey().equals("gid")) {
                        o.addProperty(field.getKey(), field.getValue());
                    }
                }
                JsonObject res = new JsonObject();
                res.addProperty("dateline", o.get("dateline").getAsString());
                answer.addProperty("errno", 0);
                answer.addProperty("messageid", o.get("messageid").getAsString());
                answer.add("res", res);
            } else if ("post.uploadfile".equals(action)) {
                FileRec file = r.parts.get("file");
                if (file == null) {
                    answer.addProperty("errno", 1);
                    return answer;
                }
                String id = String.valueOf(feedbackIds + 1);
                files.put("feedback/files/" + id, file);
                JsonObject o = addFeedback(partText(r, "uuid"), partText(r, "role"), partText(r, "messagetype"), "files/" + id);
                o.addProperty("word", partText(r, "word"));
                answer.addProperty("errno", 0);
                answer.addProperty("messageid", o.get("messageid").getAsString());
            } else {
                answer.addProperty("errno", 1);
            }
            return answer;
        }
        if (p.startsWith("/feedback/files/")) {
            FileRec file = files.get(p.substring(1));
            if (file == null) {
                throw new Answer(404, CODE_NOT_FOUND, "no such file");
            }
            return file;
        }
        if (p.equals("/upgrade/check")) {
            upgradeChecks.add(new HashMap<String, String>(r.params));
            return offeredVersion == null ? new JsonObject() : offeredVersion;
        }
        if (p.equals("/kso/index2.php") || p.equals("/kso-debug/index2.php")) {
            JsonObject upload = JsonParser.parseString(r.p("q")).getAsJsonObject();
            upload.addProperty("debug", p.startsWith("/kso-debug"));
            statUploads.add(upload);
            JsonObject answer = new JsonObject();
            answer.addProperty("result", "ok");
            return answer;
        }
        if (p.equals("/kso/guid/mobile/")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("guid", java.util.UUID.nameUUIDFromBytes(r.body).toString());
            return answer;
        }
        return null;
    }

    private static String partText(Req r, String name) {
        FileRec part = r.parts.get(name);
        return part == null ? null : new String(part.bytes, UTF8);
    }

    /**
     * The place-picking page of the event editor: the app calls positionTo(lng, lat) and the page
     * reports the chosen place through the "android" bridge.
     */
    private static final String MAP_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>地图</title></head><body>"
            + "<input id=\"address\" placeholder=\"搜索地点\"><div id=\"map\">地图</div>"
            + "<button onclick=\"choose()\">确定</button><script>"
            + "var lng=0,lat=0;function positionTo(a,b){lng=a;lat=b;}"
            + "function choose(){android.getMapLocation(document.getElementById('address').value,lng,lat);}"
            + "</script></body></html>";
}
