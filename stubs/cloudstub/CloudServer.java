/*
 * Stand-in for the cloud server: a loopback HTTP server that checks the app's cookie and request
 * signature, decrypts the parameters, passes them to the handler registered for the path and
 * encrypts the reply, the way http.HttpClient expects.
 */
package cloudstub;

import app.util.ByteFormatter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The server. Requests reach it through the JVM's http.proxyHost and http.proxyPort. */
public final class CloudServer {
    private final String appId;
    private final String secret;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final Set<String> plainParams = ConcurrentHashMap.newKeySet();
    private final RecordStore records = new RecordStore();

    private CloudServer(String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        plainParams.add("_hostingserver");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        register("/mic/pdc/v4.1/apps/", new PdcHandler(records));
        register("/mic/wifi/v3/", new WifiHandler(records));
        register("/mic/sms/v3/user/setting/bind", new SmsBindHandler(records));
        register("/mic/sms/", new SmsHandler(records));
        register("/mic/phonecall/v3/", new CallLogHandler(records));
        register("/mic/contact/v3/", new ContactHandler(records));
        register("/mic/micard/v3/", new ContactHandler(records));
        server.createContext("/mic/file/", files = new FileHandler(appId, secret));
        server.createContext("/storage/", new StorageHandler(records));
        register("/mic/card/v4.1/", new CardHandler(records));
    }

    /** Starts a server on a free loopback port that accepts the given appId and secret. */
    public static CloudServer start(String appId, String secret) {
        try {
            CloudServer cloud = new CloudServer(appId, secret);
            cloud.server.start();
            return cloud;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Sends the requests whose path starts with the prefix to the handler; the longest prefix
     * wins.
     */
    public void register(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    /** Marks a parameter as sent in plain text, so it is not decrypted. */
    public void addPlainParam(String name) {
        plainParams.add(name);
    }

    public RecordStore records() {
        return records;
    }

    /** Everything stored, as indented JSON text. */
    public String dump() {
        try {
            return records.toJson().toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            JSONObject reply = answer(exchange);
            if (reply == null) {
                return;
            }
            byte[] body = ByteFormatter.encodeParam(secret, reply.toString(), "UTF-8")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendStatus(exchange, 500);
        } finally {
            exchange.close();
        }
    }

    // The reply envelope, or null when a status other than 200 was sent.
    private JSONObject answer(HttpExchange exchange) throws Exception {
        if (!appId.equals(serviceToken(exchange.getRequestHeaders().get("Cookie")))) {
            sendStatus(exchange, 401);
            return null;
        }
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        Map<String, String> sent = new HashMap<String, String>();
        parseForm(uri.getRawQuery(), sent);
        if ("POST".equals(method)) {
            try (InputStream in = exchange.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), sent);
            }
        }
        String signature = sent.remove("signature");
        TreeMap<String, String> signed = new TreeMap<String, String>(sent);
        if (signature == null
                || !signature.equals(
                        ByteFormatter.sign(method, uri.getRawPath(), signed, secret))) {
            sendStatus(exchange, 401);
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : sent.entrySet()) {
            params.put(entry.getKey(), plainParams.contains(entry.getKey()) ? entry.getValue()
                    : ByteFormatter.decrypt(secret, entry.getValue(), "UTF-8"));
        }
        Handler handler = handlerFor(uri.getPath());
        if (handler == null) {
            sendStatus(exchange, 404);
            return null;
        }
        return handler.handle(new Request(method, uri.getPath(), uri.getRawPath(), params,
                exchange.getRequestHeaders()));
    }

    private Handler handlerFor(String path) {
        String best = null;
        for (String prefix : handlers.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : handlers.get(best);
    }

    private static String serviceToken(List<String> cookies) {
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies) {
            for (String part : cookie.split(";")) {
                String pair = part.trim();
                if (pair.startsWith("serviceToken=")) {
                    return pair.substring("serviceToken=".length());
                }
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    private final FileHandler files;

    /** The file service (/mic/file/v2 and its temporary URLs), which answers its own exchanges. */
    public FileHandler files() {
        return files;
    }
}
