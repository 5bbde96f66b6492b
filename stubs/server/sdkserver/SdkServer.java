/*
 * Stand-in for the game SDK's server (a game's server, not here): a small HTTP server on this
 * machine that answers the account and pay paths the SDK calls, with the replies its code reads.
 * It keeps accounts, sessions, third-party tokens and orders in memory and checks what it is sent.
 * Passwords arrive in the protocol's XorHexCodec form. Run: java stubs/server/sdkserver/SdkServer.java [port]
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {
    static final int OK = 100000, ERROR = 100001, WRONG_PASSWORD = 100010, EXISTS = 100011,
            NO_USER = 100012, SESSION_EXPIRED = 100015, SESSION_UNKNOWN = 100016;

    static class Account {
        final String uid, name;
        String password;
        Account(String uid, String name, String password) { this.uid = uid; this.name = name; this.password = password; }
    }

    private final HttpServer http;
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, Account> accounts = new HashMap<>();       // by email
    private final Map<String, Account> guests = new HashMap<>();         // by device id
    private final Map<String, Account> thirdParty = new HashMap<>();     // by provider:user
    private final Map<String, String> thirdTokens = new HashMap<>();     // token -> provider:user
    private final Map<String, String> lineRefresh = new HashMap<>();     // refresh token -> provider:user
    private final Map<String, String> sessionUid = new HashMap<>();
    private final Map<String, Long> sessionEnd = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private static final long SESSION_SECONDS = 7 * 24 * 3600;
    private boolean payWindowShown = true;
    private String billingApp = "";
    private boolean billingAppOnline = false;

    public static void main(String[] args) throws IOException {
        SdkServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("SDK server stand-in listening on " + server.url());
    }

    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    private SdkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Whether the pay window (the web payment) is shown to players, instead of in-app billing. */
    public synchronized void setPayWindowShown(boolean shown) { payWindowShown = shown; }

    /** The external billing app's package, and whether it is online. */
    public synchronized void setBillingApp(String packageName, boolean online) { billingApp = packageName; billingAppOnline = online; }

    /** Ends every session now, as time would. */
    public synchronized void expireSessions() { sessionEnd.replaceAll((k, v) -> 0L); }

    public synchronized Map<String, String> order(String orderId) { return orders.get(orderId); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        System.out.println("[SDK server] " + ex.getRequestMethod() + " " + path + " " + p.keySet());
        String reply;
        int status = 200;
        String type = "application/json";
        switch (path) {
            case "/v5/gump/reg.do": reply = register(p.get("email"), decode(p.get("encrypt"))); break;
            case "/v5/gump/login.do": reply = login(p.get("email"), decode(p.get("encrypt"))); break;
            case "/v5/quick/reg_login.do": reply = guestLogin(p.get("deviceId")); break;
            case "/v5/check/session_key.do": reply = checkSession(p.get("sessionKey"), p.get("userId")); break;
            case "/v5/loginout/session_key.do":
                if (p.get("userId") != null && p.get("userId").equals(sessionUid.get(p.get("sessionKey")))) {
                    sessionUid.remove(p.get("sessionKey"));
                    sessionEnd.remove(p.get("sessionKey"));
                }
                reply = json("code", OK);
                break;
            case "/v5/user/mod_passwd.do": reply = changePassword(p.get("email"), decode(p.get("oldPwd")), decode(p.get("newPwd"))); break;
            case "/v5/user/reset_passwd.do": reply = changePassword(p.get("email"), null, decode(p.get("newPwd"))); break;
            case "/v5/facebook/checklogin.do": reply = tokenLogin("facebook", p.get("token")); break;
            case "/v5/google/client_login.do": reply = tokenLogin("google", p.get("token")); break;
            case "/v5/check/line_login.do": reply = lineLogin(p.get("accessToken"), p.get("refreshToken"), p.get("lineUserId")); break;
            case "/v5/facebook/init_login.do": case "/v5/google/init_login.do": case "/v5/line/init_login.do":
                type = "text/html";
                reply = webLoginPage(path.split("/")[2], p.get("appId"));
                break;
            case "/pay/is_show_pay_win.do":
                reply = known(p.get("userId")) ? json("code", OK, "isShow", payWindowShown) : json("code", NO_USER);
                break;
            case "/v1/order/generate.do": case "/v2/order/generate.do":
                reply = known(p.get("userId")) && p.get("product") != null
                        ? json("code", OK, "data", "{" + kv("orderId", newOrder(p)) + "," + kv("payKitProductId", p.get("product")) + "}")
                        : json("code", ERROR);
                break;
            case "/v2/package/is_online.do":
                reply = json("code", OK, "isOnline", billingAppOnline && p.get("packageName") != null, "packageName", billingApp);
                break;
            case "/v1/pay/gp3/result.do": {
                Map<String, String> order = orders.get(p.get("orderId"));
                String purchase = p.get("purchase");
                if (order == null || purchase == null || !purchase.contains("\"" + order.get("product") + "\"")) {
                    status = 400;
                    reply = json("code", ERROR);
                } else {
                    order.put("status", "paid");
                    reply = json("code", OK, "orderId", p.get("orderId"));
                }
                break;
            }
            case "/v4/p/index.do": case "/v4/wide/p/index.do":
                type = "text/html";
                reply = known(p.get("userId")) ? payPage(newOrder(p), p) : "<html><body>Unknown player</body></html>";
                break;
            case "/v4/p/result.do": {
                type = "text/html";
                Map<String, String> order = orders.get(p.get("oid"));
                reply = "<html><body>Order " + p.get("oid") + ": " + (order == null ? "unknown" : order.get("status")) + "</body></html>";
                break;
            }
            default:
                status = 404;
                reply = json("code", ERROR);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private String register(String email, String password) {
        if (email == null || !email.contains("@") || password == null || password.length() < 6 || password.length() > 20) {
            return json("code", ERROR);
        }
        if (accounts.containsKey(email)) return json("code", EXISTS);
        accounts.put(email, new Account(String.valueOf(ids.incrementAndGet()), email, password));
        return json("code", OK);
    }

    private String login(String email, String password) {
        Account account = email == null ? null : accounts.get(email);
        if (account == null) return json("code", NO_USER);
        if (!account.password.equals(password)) return json("code", WRONG_PASSWORD);
        return loggedIn(account, "");
    }

    private String guestLogin(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return json("code", ERROR);
        Account guest = guests.computeIfAbsent(deviceId, d -> new Account(String.valueOf(ids.incrementAndGet()), "guest" + ids.get(), ""));
        return loggedIn(guest, "");
    }

    private String checkSession(String token, String uid) {
        if (token == null || uid == null || !uid.equals(sessionUid.get(token))) return json("code", SESSION_UNKNOWN);
        long left = (sessionEnd.get(token) - System.currentTimeMillis()) / 1000;
        return left > 0 ? json("code", OK, "userId", uid, "expires", left) : json("code", SESSION_EXPIRED);
    }

    /** With no old password this is a reset. */
    private String changePassword(String email, String oldPassword, String newPassword) {
        Account account = email == null ? null : accounts.get(email);
        if (account == null) return json("code", NO_USER);
        if (oldPassword != null && !account.password.equals(oldPassword)) return json("code", WRONG_PASSWORD);
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 20) return json("code", ERROR);
        account.password = newPassword;
        return json("code", OK);
    }

    private String tokenLogin(String provider, String token) {
        String user = thirdTokens.get(token);
        if (token == null || user == null || !user.startsWith(provider + ":")) return json("code", ERROR);
        return loggedIn(thirdParty.get(user), "");
    }

    /** A Line login by its access token, or by its refresh token once the access token expired. */
    private String lineLogin(String accessToken, String refreshToken, String lineUserId) {
        String user = accessToken != null && !accessToken.isEmpty() ? thirdTokens.get(accessToken) : lineRefresh.get(refreshToken);
        if (user == null || !user.equals("line:" + lineUserId)) return json("code", ERROR);
        String access = newToken();
        thirdTokens.put(access, user);
        return loggedIn(thirdParty.get(user), "," + kv("line_user_id", lineUserId) + "," + kv("access_token", access)
                + "," + kv("refresh_token", refreshToken != null && !refreshToken.isEmpty() ? refreshToken : newRefresh(user))
                + "," + kv("expires_in", 30 * 24 * 3600));
    }

    /** The provider's web login, signed in as its one demo user: the page hands the result to the app. */
    private String webLoginPage(String provider, String appId) {
        if (appId == null || appId.isEmpty()) return "<html><body>Missing appId</body></html>";
        String user = provider + ":demo";
        Account account = thirdParty.computeIfAbsent(user, u -> new Account(String.valueOf(ids.incrementAndGet()), provider + " demo", ""));
        String token = newToken();
        thirdTokens.put(token, user);
        long days = 60L * 24 * 3600;
        String profile = provider.equals("facebook") ? token + "_" + days
                : provider.equals("google") ? token + "@" + days
                : token + "@demo@" + newRefresh(user) + "@" + days;
        return "<html><body>Signed in with " + provider + "<script>sdk.closeWin(\"" + account.uid + "\",\""
                + profile + "\",\"" + newSession(account) + "\");</script></body></html>";
    }

    private String payPage(String orderId, Map<String, String> p) {
        return "<html><body><p>Order " + orderId + "</p><p>" + p.get("product") + ": " + p.get("amount") + " " + p.get("currency") + "</p>"
                + "<button onclick=\"sdk.closeWin('','cancel','')\">Cancel</button></body></html>";
    }

    private String loggedIn(Account account, String extra) {
        return "{" + kv("code", OK) + "," + kv("userId", account.uid) + "," + kv("nick", account.name) + ","
                + kv("sessionKey", newSession(account)) + "," + kv("expires", SESSION_SECONDS) + extra + "}";
    }

    private String newSession(Account account) {
        String token = newToken();
        sessionUid.put(token, account.uid);
        sessionEnd.put(token, System.currentTimeMillis() + SESSION_SECONDS * 1000);
        return token + "@" + SESSION_SECONDS;
    }

    private String newRefresh(String user) {
        String refresh = newToken();
        lineRefresh.put(refresh, user);
        return refresh;
    }

    private String newOrder(Map<String, String> p) {
        String id = "O" + ids.incrementAndGet();
        Map<String, String> order = new HashMap<>(p);
        order.put("status", "created");
        orders.put(id, order);
        return id;
    }

    private boolean known(String uid) {
        return uid != null && sessionUid.containsValue(uid);
    }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    /** The protocol's password form: the key's two hex digits around the hex of the bytes XOR the key. */
    static String decode(String text) {
        if (text == null || text.length() < 2 || text.length() % 2 != 0) return null;
        int key = Integer.parseInt("" + text.charAt(0) + text.charAt(text.length() - 1), 16);
        String hex = text.substring(1, text.length() - 1);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ key);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String json(Object... keyValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i > 0) sb.append(',');
            Object v = keyValues[i + 1];
            sb.append(v instanceof String && ((String) v).startsWith("{") ? "\"" + keyValues[i] + "\":" + v : kv((String) keyValues[i], v));
        }
        return sb.append('}').toString();
    }

    private static String kv(String key, Object value) {
        String v = value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(value);
        return "\"" + key + "\":" + v;
    }
}
