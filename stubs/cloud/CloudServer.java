/*
 * Stand-in for the app's cloud API server, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver, with its state in memory, seeded from a JSON file (stubs/cloud.json; format in
 * the README). It answers the requests the app makes: pairing claims (checked codes, issued tokens), watch
 * claims (409 when another account holds the watch, unless forced), sample batches (acked or rejected per item
 * by clientUuid; a repeated Idempotency-Key gets the first answer), sample pulls paged by cursor, device state,
 * entitlements, profile, stats, notifications and their acks, heartbeats, applied watch config, bug reports,
 * web handoff, device delete, account teardown, app config and the update manifest.
 * Plain HTTP on a free port, and optionally HTTPS (self-signed, see CloudServer.tls) for the names the app fixes.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {

    /** One account: its seed and the state the app builds up. */
    public static class Account {
        public final JSONObject seed;
        /** deviceId → name, for the watches this account holds. */
        public final Map<String, String> watches = new LinkedHashMap<>();
        /** clientUuid → sample as pushed (with its serverId). */
        public final Map<String, JSONObject> samples = new LinkedHashMap<>();
        public final List<JSONObject> notifications = new ArrayList<>();
        public final List<JSONObject> heartbeats = new ArrayList<>();
        public final List<JSONObject> appliedConfig = new ArrayList<>();
        public JSONObject profile;

        Account(JSONObject seed) throws JSONException {
            this.seed = seed;
            profile = seed.optJSONObject("profile") != null ? seed.optJSONObject("profile") : new JSONObject();
            JSONArray n = seed.optJSONArray("notifications");
            for (int i = 0; n != null && i < n.length(); i++) notifications.add(n.getJSONObject(i));
            JSONArray w = seed.optJSONArray("watches");
            for (int i = 0; w != null && i < w.length(); i++) watches.put(w.getJSONObject(i).getString("deviceId"), w.getJSONObject(i).optString("name"));
        }
    }

    public final JSONObject seed;
    public final List<Account> accounts = new ArrayList<>();
    /** token → account. */
    public final Map<String, Account> tokens = new HashMap<>();
    /** Idempotency-Key → the first answer. */
    private final Map<String, String> batches = new HashMap<>();
    public final List<JSONObject> bugs = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private int serverIds;
    public int port;

    public CloudServer(File seedFile) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        JSONArray a = seed.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) accounts.add(new Account(a.getJSONObject(i)));
    }

    /** Serves plain HTTP on 127.0.0.1 at a free port ([port]). */
    public CloudServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = http.getAddress().getPort();
        serve(http);
        return this;
    }

    /** Also serves HTTPS on 127.0.0.1:[tlsPort] with the key in [keyStore] (password "changeit"). */
    public CloudServer startTls(int tlsPort, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https);
        return this;
    }

    /** The names the app fixes, which the hosts file maps to this machine. */
    public static final String[] HOSTS = {"api.cloud.example", "app.orbis.example", "app.portal.example", "updates.example", "app.example"};

    /**
     * Makes, once, the self-signed key for those names ([dir]/cloud.p12) and a trust store holding its
     * certificate ([dir]/truststore.p12, for -Djavax.net.ssl.trustStore), with the JDK's keytool.
     */
    public static File tls(File dir) throws IOException, InterruptedException {
        File key = new File(dir, "cloud.p12");
        if (key.exists()) return key;
        dir.mkdirs();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String san = "SAN=" + String.join(",", java.util.Arrays.stream(HOSTS).map(h -> "dns:" + h).toArray(String[]::new)) + ",ip:127.0.0.1";
        File cert = new File(dir, "cloud.crt");
        run(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=cloud stand-in",
                "-ext", san, "-storetype", "PKCS12", "-keystore", key.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        run(keytool, "-exportcert", "-alias", "cloud", "-keystore", key.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "cloud", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", new File(dir, "truststore.p12").getPath(), "-storepass", "changeit");
        return key;
    }

    /** The build makes the key and trust store before the tests start: java cloud.CloudServer DIR. */
    public static void main(String[] args) throws Exception {
        tls(new File(args[0]));
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        for (HttpServer s : servers) s.stop(0);
    }

    private void serve(HttpServer s) {
        s.createContext("/", this::handle);
        s.start();
        servers.add(s);
    }

    // ---- requests

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (JSONException | NumberFormatException e) {
            byte[] b = "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws IOException, JSONException {
        {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host;
            // ---- no authorisation
            if (path.equals("/auth/devices/claim")) {
                for (Account a : accounts) {
                    if (contains(a.seed.optJSONArray("pairingCodes"), in.optString("code"))) {
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, a);
                        send(ex, 200, new JSONObject().put("deviceToken", token).put("apiBaseUrl", base));
                        return;
                    }
                }
                send(ex, 400, new JSONObject().put("error", "Invalid or expired pairing code"));
                return;
            }
            if (path.equals("/v1/app-config")) {
                send(ex, 200, new JSONObject().put("webPortalUrl", seed.optString("webPortalUrl")));
                return;
            }
            if (path.equals("/android/version.json")) {
                send(ex, 200, seed.optJSONObject("updateManifest") != null ? seed.getJSONObject("updateManifest") : new JSONObject());
                return;
            }
            // ---- bearer token
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account acc = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (acc == null) {
                send(ex, 401, new JSONObject().put("error", "unauthorized"));
                return;
            }
            JSONObject s = acc.seed;
            switch (method + " " + path) {
                case "POST /v1/devices/claim": {
                    String id = in.getString("deviceId");
                    Account holder = holderOf(id);
                    if (holder != null && holder != acc && !in.optBoolean("force")) {
                        send(ex, 409, new JSONObject().put("error", "watch_owned_by_another_account"));
                        return;
                    }
                    if (holder != null) holder.watches.remove(id);
                    acc.watches.put(id, "Watch");
                    send(ex, 200, new JSONObject().put("deviceId", id));
                    return;
                }
                case "POST /auth/devices/self-revoke":
                    tokens.remove(auth.replaceFirst("^Bearer ", ""));
                    send(ex, 200, new JSONObject());
                    return;
                case "POST /v1/samples:batch":
                    pushSamples(ex, acc, in);
                    return;
                case "GET /v1/samples": {
                    Map<String, String> q = query(ex);
                    int from = Integer.parseInt(q.getOrDefault("cursor", "0"));
                    int limit = Integer.parseInt(q.getOrDefault("limit", "500"));
                    List<JSONObject> all = new ArrayList<>(acc.samples.values());
                    int to = Math.min(all.size(), from + limit);
                    send(ex, 200, new JSONObject().put("samples", new JSONArray(all.subList(Math.min(from, to), to)))
                            .put("nextCursor", String.valueOf(to)).put("hasMore", to < all.size()));
                    return;
                }
                case "POST /auth/web-handoff":
                    send(ex, 200, new JSONObject().put("url", seed.optString("webPortalUrl") + "/handoff?ticket=" + UUID.randomUUID()));
                    return;
                case "GET /v1/device-state": {
                    JSONArray watches = new JSONArray();
                    for (Map.Entry<String, String> w : acc.watches.entrySet()) {
                        watches.put(new JSONObject().put("deviceId", w.getKey()).put("name", w.getValue()));
                    }
                    JSONObject state = new JSONObject().put("email", s.optString("email")).put("watches", watches)
                            .put("entitlements", entitlements(acc, ex)).put("syncConfig", s.optJSONObject("syncConfig"));
                    if (s.has("monitoring")) state.put("monitoring", s.get("monitoring"));
                    if (s.has("monitoringEnforced")) state.put("monitoringEnforced", s.get("monitoringEnforced"));
                    send(ex, 200, state);
                    return;
                }
                case "GET /v1/settings/entitlements":
                    send(ex, 200, entitlements(acc, ex));
                    return;
                case "POST /v1/diagnostics/heartbeat":
                    acc.heartbeats.add(in);
                    send(ex, 200, new JSONObject());
                    return;
                case "POST /v1/watch-config/applied":
                    acc.appliedConfig.add(in);
                    send(ex, 200, new JSONObject());
                    return;
                case "GET /v1/profile":
                    send(ex, 200, new JSONObject().put("profile", acc.profile));
                    return;
                case "POST /v1/profile":
                    acc.profile = in;
                    send(ex, 200, new JSONObject());
                    return;
                case "GET /v1/stats":
                    send(ex, 200, new JSONObject().put("stats", s.optJSONObject("stats") != null ? s.getJSONObject("stats") : new JSONObject()));
                    return;
                case "GET /v1/notifications/pending":
                    send(ex, 200, new JSONObject().put("notifications", new JSONArray(acc.notifications)));
                    return;
                case "POST /v1/notifications/ack": {
                    JSONArray ids = in.getJSONArray("ids");
                    acc.notifications.removeIf(n -> contains(ids, n.optString("id")));
                    send(ex, 200, new JSONObject());
                    return;
                }
                case "POST /v1/bugs":
                    bugs.add(in);
                    send(ex, 201, new JSONObject().put("id", "bug-" + bugs.size()));
                    return;
                case "POST /v1/account/teardown":
                    tokens.values().removeIf(a -> a == acc);
                    acc.watches.clear();
                    acc.samples.clear();
                    send(ex, 200, new JSONObject());
                    return;
                default:
                    if (method.equals("DELETE") && path.startsWith("/v1/devices/")) {
                        acc.watches.remove(URLDecoder.decode(path.substring("/v1/devices/".length()), "UTF-8"));
                        send(ex, 200, new JSONObject());
                        return;
                    }
                    send(ex, 404, new JSONObject().put("error", "not found"));
            }
        }
    }

    private void pushSamples(HttpExchange ex, Account acc, JSONObject in) throws IOException, JSONException {
        String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
        if (key != null && batches.containsKey(key)) {
            send(ex, 200, new JSONObject(batches.get(key)));
            return;
        }
        JSONArray accepted = new JSONArray();
        JSONArray rejected = new JSONArray();
        JSONArray samples = in.getJSONArray("samples");
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.getJSONObject(i);
            String uuid = sample.optString("clientUuid");
            Account holder = holderOf(sample.optString("deviceId"));
            if (holder != null && holder != acc) {
                send(ex, 409, new JSONObject().put("error", "watch_owned_by_another_account"));
                return;
            }
            if (uuid.isEmpty() || !sample.has("type") || !sample.has("startTs") || !sample.has("value")) {
                rejected.put(new JSONObject().put("clientUuid", uuid).put("reason", "incomplete sample"));
                continue;
            }
            JSONObject old = acc.samples.get(uuid);
            String serverId = old != null ? old.getString("serverId") : "srv-" + (++serverIds);
            acc.samples.put(uuid, new JSONObject(sample.toString()).put("serverId", serverId));
            accepted.put(new JSONObject().put("clientUuid", uuid).put("serverId", serverId));
        }
        JSONObject answer = new JSONObject().put("accepted", accepted).put("rejected", rejected);
        if (key != null) batches.put(key, answer.toString());
        send(ex, 200, answer);
    }

    /** The account's entitlements; an admin previewing as a patient (?viewAs=patient) gets the scope the seed gives patients. */
    private JSONObject entitlements(Account acc, HttpExchange ex) throws JSONException {
        JSONObject e = acc.seed.optJSONObject("entitlements");
        if ("patient".equals(query(ex).get("viewAs"))) {
            for (Account a : accounts) {
                JSONObject p = a.seed.optJSONObject("entitlements");
                if (p != null && "patient".equals(p.optString("role"))) return p;
            }
        }
        return e != null ? e : new JSONObject().put("allowed", new JSONArray()).put("version", "").put("role", "patient");
    }

    private Account holderOf(String deviceId) {
        for (Account a : accounts) if (a.watches.containsKey(deviceId)) return a;
        return null;
    }

    private static boolean contains(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
