// Stand-in for the remote services the back end calls: QuickBooks Online (OAuth 2 authorize/token,
// OAuth 1 reconnect, company info and invoice API), Xero (OAuth 2 authorize/token, connections) and the
// invoicing plugin's API. One HTTPS server on 127.0.0.1:443, dispatching on Host header + path.
package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RemoteServices {
    record Grant(String kind, String redirect, String realm) {}
    record Session(String kind, String realm, long until) {}
    record Reply(int status, String body, String location) {}

    private static final Properties P = new Properties();
    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
    private static final Map<String, Session> ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Session> REFRESH = new ConcurrentHashMap<>();
    private static final Map<String, Integer> COUNTERS = new ConcurrentHashMap<>();
    private static final Pattern QBO_API = Pattern.compile("/v3/company/([^/]+)/(?:companyinfo/([^/]+)|invoice)");
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String CONNECTION_ID = UUID.randomUUID().toString();
    private static HttpsServer server;
    private static String oauth1Token, oauth1Secret;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Remote services stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        try (InputStream in = new FileInputStream(System.getProperty("remote.properties", "stubs/remote.properties"))) {
            P.load(in);
        }
        oauth1Token = P.getProperty("oauth1.access_token");
        oauth1Secret = P.getProperty("oauth1.access_token_secret");
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("remote.keystore", "stubs/remote.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", RemoteServices::handle);
        s.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "remote-services");
            t.setDaemon(true);
            return t;
        }));
        Thread t = new Thread(s::start); // a daemon starter makes the dispatcher a daemon: tests' JVMs can exit
        t.setDaemon(true);
        t.start();
        t.join();
        server = s;
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = json(400, new JSONObject().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage())));
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        byte[] b = r.body == null ? new byte[0] : r.body.getBytes(UTF_8);
        if (b.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    static Reply route(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher m = QBO_API.matcher(path);
        switch (host) {
            case "appcenter.intuit.com":
                if (get && path.equals("/connect/oauth2")) return authorize("qbo", query);
                if (get && path.equals("/api/v1/connection/reconnect")) return reconnect(auth);
                break;
            case "oauth.platform.intuit.com":
                if (post && path.equals("/oauth2/v1/tokens/bearer")) return token("qbo", form(body), auth);
                break;
            case "quickbooks.api.intuit.com":
                if (m.matches() && (m.group(2) != null ? get : post)) return qboApi(m.group(1), m.group(2), body, auth);
                break;
            case "login.xero.com":
                if (get && path.equals("/identity/connect/authorize")) return authorize("xero", query);
                break;
            case "identity.xero.com":
                if (post && path.equals("/connect/token")) return token("xero", form(body), auth);
                break;
            case "api.xero.com":
                if (get && path.equals("/connections")) return connections(auth);
                break;
            case "invoicing.test":
                if (post && path.equals("/api/invoices")) return invoicing(body, auth);
                break;
            default:
        }
        return json(404, new JSONObject().put("error", "not_found"));
    }

    /**
     * Redirects straight back with a code and shows no sign-in or consent page, unlike the real
     * QuickBooks Online and Xero pages. It also accepts any non-empty redirect_uri, where the real
     * providers accept only registered ones.
     */
    static Reply authorize(String kind, Map<String, String> q) {
        String redirect = q.get("redirect_uri"), state = q.get("state");
        if (!P.getProperty(kind + ".client_id").equals(q.get("client_id")) || redirect == null || redirect.isEmpty())
            return error(400, "invalid_request");
        String realm = kind.equals("qbo") ? P.getProperty("qbo.realm_id") : null, code = random();
        CODES.put(code, new Grant(kind, redirect, realm));
        String loc = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state != null ? "&state=" + enc(state) : "") + (realm != null ? "&realmId=" + enc(realm) : "");
        return new Reply(302, null, loc);
    }

    static Reply token(String kind, Map<String, String> f, String auth) {
        String[] cred = basic(auth);
        if (cred == null || !cred[0].equals(P.getProperty(kind + ".client_id"))
                || !cred[1].equals(P.getProperty(kind + ".client_secret"))) return error(401, "invalid_client");
        String grantType = String.valueOf(f.get("grant_type")), realm;
        if (grantType.equals("authorization_code")) {
            // Codes here are single-use but never expire; the real providers expire them after a
            // short time.
            Grant g = f.get("code") == null ? null : CODES.remove(f.get("code"));
            if (g == null || !g.kind.equals(kind) || !g.redirect.equals(f.get("redirect_uri"))) return error(400, "invalid_grant");
            realm = g.realm;
        } else if (grantType.equals("refresh_token")) {
            String old = f.get("refresh_token");
            Session s = old == null ? null : REFRESH.get(old);
            if (s == null || !s.kind.equals(kind) || s.until < System.currentTimeMillis() || !REFRESH.remove(old, s))
                return error(400, "invalid_grant");
            realm = s.realm;
        } else {
            return error(400, "unsupported_grant_type");
        }
        boolean qbo = kind.equals("qbo");
        int expires = qbo ? 3600 : 1800;
        long now = System.currentTimeMillis();
        String access = random(), refresh = random();
        ACCESS.put(access, new Session(kind, realm, now + expires * 1000L));
        // Refresh tokens last 8726400 seconds here for Xero too, while real Xero refresh tokens
        // last 60 days.
        REFRESH.put(refresh, new Session(kind, realm, now + 8726400_000L));
        JSONObject o = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", qbo ? "bearer" : "Bearer").put("expires_in", expires);
        return json(200, qbo ? o.put("x_refresh_token_expires_in", 8726400) : o);
    }

    static synchronized Reply reconnect(String auth) {
        Map<String, String> p = new HashMap<>();
        // Only the consumer key and token are read; the OAuth 1 signature is never checked, unlike
        // the real endpoint.
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6))
            for (Matcher m = OAUTH_PARAM.matcher(auth.substring(6)); m.find(); ) p.put(m.group(1), dec(m.group(2)));
        JSONObject o = new JSONObject();
        if (!P.getProperty("oauth1.consumer_key").equals(p.get("oauth_consumer_key")))
            return json(200, o.put("ErrorCode", 22).put("ErrorMessage", "This API requires Authorization."));
        if (!oauth1Token.equals(p.get("oauth_token"))) {
            o.put("ErrorCode", 270).put("ErrorMessage", "OAuth Token rejected");
        } else {
            oauth1Token = random();
            oauth1Secret = random();
            o.put("ErrorCode", 0).put("ErrorMessage", "").put("OAuthToken", oauth1Token).put("OAuthTokenSecret", oauth1Secret);
        }
        return json(200, o.put("ServerTime", Instant.now().toString()));
    }

    static Reply qboApi(String realm, String infoId, String body, String auth) {
        Session s = live(auth, "qbo");
        if (s == null || !realm.equals(s.realm)) return json(401, new JSONObject().put("Fault", new JSONObject()
                .put("Error", new JSONArray().put(new JSONObject().put("Message", "AuthenticationFailed").put("code", "3200")))
                .put("type", "AUTHENTICATION")));
        if (infoId != null) {
            if (!infoId.equals(realm)) return fault("Company id mismatch", "companyinfo id " + infoId + " is not realm " + realm);
            return json(200, new JSONObject().put("CompanyInfo", new JSONObject().put("CompanyName", P.getProperty("qbo.company_name"))
                    .put("Id", realm).put("Country", "US")).put("time", OffsetDateTime.now().toString()));
        }
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            return fault("Request body is not a JSON object", e.getMessage());
        }
        JSONObject cust = in.optJSONObject("CustomerRef");
        // Customer and item references are checked only for a non-blank value and never looked up,
        // unlike QuickBooks Online, which rejects ids it does not know.
        if (cust == null || blank(cust.opt("value"))) return fault("CustomerRef.value is missing", "An invoice needs a customer");
        JSONArray lines = in.optJSONArray("Line");
        if (lines == null || lines.isEmpty()) return fault("Line is missing or empty", "An invoice needs at least one line");
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i), d = l == null ? null : l.optJSONObject("SalesItemLineDetail");
            String at = "Line[" + i + "]";
            if (l == null) return fault(at + " is not an object", "Each line must be a JSON object");
            BigDecimal amount = num(l.opt("Amount"));
            if (amount == null) return fault(at + ".Amount is not numeric", "Amount: " + l.opt("Amount"));
            if (!"SalesItemLineDetail".equals(l.opt("DetailType"))) return fault(at + ".DetailType must be SalesItemLineDetail", "DetailType: " + l.opt("DetailType"));
            JSONObject item = d == null ? null : d.optJSONObject("ItemRef");
            if (item == null || blank(item.opt("value"))) return fault(at + ".SalesItemLineDetail.ItemRef.value is missing", "Each line needs an item");
            if (num(d.opt("Qty")) == null) return fault(at + ".SalesItemLineDetail.Qty is not numeric", "Qty: " + d.opt("Qty"));
            total = total.add(amount);
        }
        int n = COUNTERS.merge("qbo", 1, Integer::sum);
        return json(200, new JSONObject().put("Invoice", new JSONObject().put("Id", String.valueOf(n)).put("DocNumber", String.valueOf(1000 + n))
                .put("CustomerRef", cust).put("Line", lines).put("TotalAmt", total).put("TxnDate", LocalDate.now().toString()))
                .put("time", OffsetDateTime.now().toString()));
    }

    static Reply connections(String auth) {
        if (live(auth, "xero") == null) return json(401, new JSONObject().put("Title", "Unauthorized").put("Status", 401));
        return json(200, new JSONArray().put(new JSONObject().put("id", CONNECTION_ID).put("tenantId", P.getProperty("xero.tenant_id"))
                .put("tenantType", "ORGANISATION").put("tenantName", P.getProperty("xero.tenant_name"))));
    }

    static Reply invoicing(String body, String auth) {
        if (!("Bearer " + P.getProperty("invoicing.token")).equals(auth))
            return json(401, new JSONObject().put("code", 57).put("message", "You are not authorized to perform this operation"));
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (JSONException e) {
            return invalid("Request body is not a JSON object");
        }
        if (blank(in.opt("customer_id"))) return invalid("customer_id is missing");
        JSONArray items = in.optJSONArray("line_items");
        if (items == null || items.isEmpty()) return invalid("line_items is missing or empty");
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) return invalid("line_items[" + i + "] is not an object");
            BigDecimal qty = num(it.opt("quantity")), sum = num(it.opt("item_total"));
            if (qty == null || qty.signum() <= 0) return invalid("line_items[" + i + "].quantity must be a number above 0");
            if (it.has("item_total") && sum == null) return invalid("line_items[" + i + "].item_total is not numeric");
            if (sum != null) total = total.add(sum);
        }
        int n = COUNTERS.merge("invoicing", 1, Integer::sum);
        return json(201, new JSONObject().put("code", 0).put("message", "The invoice has been created.").put("invoice", new JSONObject()
                .put("invoice_id", String.valueOf(460000000000000L + n)).put("invoice_number", String.format("INV-%06d", n))
                .put("customer_id", in.get("customer_id")).put("line_items", items).put("total", total)));
    }

    static Session live(String auth, String kind) {
        String t = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        Session s = t == null ? null : ACCESS.get(t);
        return s != null && s.kind.equals(kind) && s.until > System.currentTimeMillis() ? s : null;
    }

    static String[] basic(String auth) {
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String[] c = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
        return c.length == 2 ? c : null;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static BigDecimal num(Object o) {
        try {
            return blank(o) ? null : new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean blank(Object o) {
        return o == null || o == JSONObject.NULL || o.toString().isBlank();
    }

    static Reply fault(String message, String detail) {
        return json(400, new JSONObject().put("Fault", new JSONObject().put("Error", new JSONArray().put(new JSONObject()
                .put("Message", message).put("Detail", detail).put("code", "2020"))).put("type", "ValidationFault"))
                .put("time", OffsetDateTime.now().toString()));
    }

    static Reply invalid(String message) {
        return json(400, new JSONObject().put("code", 1001).put("message", message));
    }

    static Reply error(int status, String error) {
        return json(status, new JSONObject().put("error", error));
    }

    static Reply json(int status, Object body) {
        return new Reply(status, body.toString(), null);
    }

    static String random() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    static String dec(String s) {
        return URLDecoder.decode(s, UTF_8);
    }
}
