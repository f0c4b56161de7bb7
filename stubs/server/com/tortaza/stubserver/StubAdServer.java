// Stand-in for the SDK's ad, app-wall, counter and file servers, which don't exist here: one in-process
// HTTP server on 127.0.0.1 ports 80, 1628 and 2000, and HTTPS on 443 with the certificate in stub-tls.p12,
// answering from stub-ads.json.
package com.tortaza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubAdServer implements HttpHandler {
    // Each Robolectric sandbox loads its own copy of this class, so the servers' state is kept in the
    // system properties (JDK types only), where every copy finds it: [hits, requests, analytics failing].
    private static final String STATE = "com.tortaza.stubserver.StubAdServer.state";

    private final JSONObject data;
    private final List<String> hits;
    private final List<String> requests;
    private final AtomicBoolean analyticsFailing;
    private final Map<String, Set<String>> devicesByApp = new HashMap<String, Set<String>>();

    private StubAdServer(JSONObject data, List<Object> state) {
        this.data = data;
        hits = list(state, 0);
        requests = list(state, 1);
        analyticsFailing = (AtomicBoolean) state.get(2);
    }

    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(STATE) != null) {
                return;
            }
            // Without TCP_NODELAY each small answer waits out the client's delayed ACK (about 40 ms).
            System.setProperty("sun.net.httpserver.nodelay", "true");
            List<Object> state = new ArrayList<>();
            state.add(Collections.synchronizedList(new ArrayList<>()));
            state.add(Collections.synchronizedList(new ArrayList<>()));
            state.add(new AtomicBoolean());
            try (InputStream in = StubAdServer.class.getResourceAsStream("/stub-ads.json")) {
                StubAdServer handler = new StubAdServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), state);
                ExecutorService executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-ad-server");
                    t.setDaemon(true);
                    return t;
                });
                List<HttpServer> servers = new ArrayList<>();
                for (int port : new int[] {80, 1628, 2000}) {
                    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    server.createContext("/", handler);
                    server.setExecutor(executor);
                    servers.add(server);
                }
                HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                tls.createContext("/", handler);
                tls.setExecutor(executor);
                servers.add(tls);
                // A server's dispatcher thread is a daemon only if the thread that starts it is one.
                Thread starter = new Thread(() -> servers.forEach(HttpServer::start));
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | JSONException | InterruptedException | GeneralSecurityException e) {
                throw new IllegalStateException("stand-in ad server did not start", e);
            }
            System.getProperties().put(STATE, state);
        }
    }

    // The key in stub-tls.p12 (password "stand-in"), whose certificate the test JVM trusts (javax.net.ssl.trustStore).
    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubAdServer.class.getResourceAsStream("/stub-tls.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static List<String> hits() {
        return copy(0);
    }

    public static void clearHits() {
        list(state(), 0).clear();
    }

    public static void setAnalyticsFailing(boolean failing) {
        ((AtomicBoolean) state().get(2)).set(failing);
    }

    public static List<String> requests() {
        return copy(1);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> state() {
        start();
        return (List<Object>) System.getProperties().get(STATE);
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(List<Object> state, int index) {
        return (List<String>) state.get(index);
    }

    private static List<String> copy(int index) {
        List<String> list = list(state(), index);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add((exchange instanceof HttpsExchange ? "https " : "") + (query == null ? path : path + "?" + query));
        Map<String, String> params = parse(query);
        try {
            if (path.equals("/analytics")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (analyticsFailing.get()) {
                    send(exchange, 500, "text/plain", "failing");
                } else {
                    hits.add(query != null ? query : new String(body, StandardCharsets.UTF_8));
                    send(exchange, 200, "text/plain", "OK");
                }
            } else if (path.equals("/check.txt")) {
                send(exchange, 200, "text/plain", "OK");
            } else if (path.equals("/servers.json")) {
                send(exchange, 200, "application/json", new JSONObject().put("servers", data.getJSONArray("servers")).toString());
            } else if (path.equals("/ad/1.0/ad.json")) {
                JSONObject options = data.getJSONObject("options").optJSONObject(String.valueOf(params.get("request_type")));
                send(exchange, options == null ? 404 : 200, "application/json", options == null ? "{}" : options.toString());
            } else if (path.equals("/adnetworks/index.jsp")) {
                ad(exchange, params);
            } else if (path.equals("/appwall")) {
                appWall(exchange, params);
            } else if (path.equals("/DownloadsCounter/counter")) {
                int devices;
                synchronized (devicesByApp) {
                    Set<String> set = devicesByApp.computeIfAbsent(String.valueOf(params.get("app")), k -> new HashSet<>());
                    set.add(String.valueOf(params.get("device_id")));
                    devices = set.size();
                }
                send(exchange, 200, "application/json", new JSONObject().put("d", data.getInt("downloads") + devices).toString());
            } else {
                file(exchange, path.substring(1));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    // The markup template of the request_type, filled with the asked network's ad and keys; no ad: 204.
    private void ad(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String template = data.getJSONObject("markup").optString(String.valueOf(params.get("request_type")), null);
        String network = params.get("network");
        JSONObject ad = network == null ? null : data.getJSONObject("networks").optJSONObject(network);
        if (template == null || ad == null) {
            send(exchange, 204, null, (byte[]) null);
            return;
        }
        List<String> keys = new ArrayList<>();
        for (int i = 1; params.containsKey("reg" + i); i++) {
            keys.add(params.get("reg" + i));
        }
        String markup = template.replace("{network}", escape(network)).replace("{keys}", escape(String.join(",", keys)));
        for (Iterator<String> fields = ad.keys(); fields.hasNext(); ) {
            String field = fields.next();
            markup = markup.replace("{" + field + "}", escape(ad.getString(field)));
        }
        send(exchange, 200, "vast".equals(params.get("request_type")) ? "text/xml" : "text/html", markup);
    }

    private void appWall(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        JSONObject wall = data.getJSONObject("appwall");
        JSONArray all = wall.getJSONArray("campaigns");
        JSONArray campaigns = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (params.get("type") == null || params.get("type").equals(all.getJSONObject(i).getString("type"))) {
                campaigns.put(all.getJSONObject(i));
            }
        }
        JSONObject global = new JSONObject().put("incent", "true".equals(params.get("incent"))).put("title", wall.getString("title"));
        send(exchange, 200, "application/json", new JSONObject().put("campaings", campaigns).put("global_opt", global).toString());
    }

    // FileCacheUtils' files: the scripts from the data file, the images as solid PNGs drawn here.
    private void file(HttpExchange exchange, String name) throws IOException, JSONException {
        JSONArray lines = data.getJSONObject("files").optJSONArray(name);
        JSONArray image = data.getJSONObject("images").optJSONArray(name);
        if (lines != null) {
            send(exchange, 200, "application/javascript", join(lines));
        } else if (image != null) {
            int width = image.getInt(0), height = image.getInt(1);
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, Integer.parseInt(image.getString(2), 16));
            BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            png.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(png, "png", out);
            send(exchange, 200, "image/png", out.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "not found: " + name);
        }
    }

    private static String join(JSONArray lines) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.length(); i++) {
            text.append(lines.getString(i)).append('\n');
        }
        return text.toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
