/*
 * Stand-in for the cloud server: the file service /mic/file/v2/user/full (digest check, chunked
 * multipart upload, download info) and the temporary download URLs it hands out under
 * /mic/file/v2/tmp/. Its requests carry binary bodies and its downloads are raw bytes, so it reads
 * and answers the exchange itself: it checks the cookie and signature, decrypts the parameters and
 * encrypts the reply as CloudServer does for the other protocols.
 */
package cloudstub;

import app.util.ByteFormatter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps uploaded files in memory by file id. A file is stored encrypted under its own key, which
 * the download info hands out as "ckey"; a temporary URL serves the stored bytes, from an offset
 * when asked with Range. Files over the size limit are refused with 80004.
 */
public final class FileHandler implements HttpHandler {
    public static final String FULL = "/mic/file/v2/user/full";
    public static final String TMP = "/mic/file/v2/tmp/";
    /** Reply codes of a chunk upload. */
    public static final int DIGEST_ERROR = 80001, WRITE_ERROR = 80003, TOO_LARGE = 80004,
            RESTART = 80005, NOT_FOUND = 80006;
    /** How long a temporary URL serves its file. */
    public static final long LINK_MILLIS = 10 * 60 * 1000;

    private final String appId;
    private final String secret;
    private final Map<String, StoredFile> files = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private long sizeLimit = 20 * 1024 * 1024;
    private int counter;

    /** A stored file: its bytes encrypted with key (AES-CTR), and the SHA-1 of the plain bytes. */
    private record StoredFile(String type, String sha1, byte[] key, byte[] sealed) {
    }

    private record Link(String fileId, long expiresAt) {
    }

    public FileHandler(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    /** The largest file the server takes, in bytes. */
    public synchronized void setSizeLimit(long bytes) {
        sizeLimit = bytes;
    }

    /** Stores a file under the given id, as if uploaded earlier. */
    public synchronized void put(String fileId, String type, byte[] data) {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        files.put(fileId, new StoredFile(type, ByteFormatter.sha1Hex(data), key,
                ByteFormatter.getCipher(key, Cipher.ENCRYPT_MODE).update(data)));
    }

    /** The plain bytes of a stored file, or null. */
    public synchronized byte[] get(String fileId) {
        StoredFile file = files.get(fileId);
        return file == null ? null : ByteFormatter.getCipher(file.key, Cipher.DECRYPT_MODE).update(file.sealed);
    }

    /** The stored files as [{fileId, type, size, sha1}], in id order. */
    public synchronized JSONArray toJson() throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, StoredFile> e : new TreeMap<>(files).entrySet()) {
            list.put(new JSONObject().put("fileId", e.getKey()).put("type", e.getValue().type)
                    .put("size", e.getValue().sealed.length).put("sha1", e.getValue().sha1));
        }
        return list;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(TMP)) {
                serveLink(exchange, path.substring(TMP.length()));
                return;
            }
            Map<String, String> params = checkedParams(exchange);
            if (params == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject reply = answer(exchange, path, params);
            byte[] body = ByteFormatter.encodeParam(secret, reply.toString(), "UTF-8")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The decrypted query parameters, or null when the cookie or the signature is wrong. */
    private Map<String, String> checkedParams(HttpExchange exchange) throws Exception {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains("serviceToken=" + appId)) {
            return null;
        }
        URI uri = exchange.getRequestURI();
        TreeMap<String, String> sent = new TreeMap<>();
        for (NameValuePair pair : URLEncodedUtils.parse(uri.getRawQuery(), StandardCharsets.UTF_8)) {
            sent.put(pair.getName(), pair.getValue());
        }
        String signature = sent.remove("signature");
        if (signature == null || !signature.equals(
                ByteFormatter.sign(exchange.getRequestMethod(), uri.getRawPath(), sent, secret))) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : sent.entrySet()) {
            params.put(e.getKey(), e.getKey().equals("_hostingserver") ? e.getValue()
                    : ByteFormatter.decrypt(secret, e.getValue(), "UTF-8"));
        }
        return params;
    }

    private synchronized JSONObject answer(HttpExchange exchange, String path,
            Map<String, String> params) throws Exception {
        String type = params.get("type");
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals(FULL + "/digest")) {
            String fileId = find(type, params.get("digest"));
            return Request.ok(fileId == null ? new JSONObject() : uploaded(fileId));
        }
        if (post && (path.equals(FULL) || path.equals(FULL + "/more"))) {
            byte[] body = multipartFile(exchange);
            String hint = params.get("ckeyhint");
            return chunk(path.equals(FULL), params, hint == null ? body : ByteFormatter.encodeBytes(hint, body),
                    account(exchange));
        }
        if (!post && path.equals(FULL)) {
            return downloadInfo(exchange, params.get("fileId"));
        }
        return Request.error(NOT_FOUND, "unknown api " + exchange.getRequestMethod() + " " + path);
    }

    private String find(String type, String sha1) {
        for (Map.Entry<String, StoredFile> e : files.entrySet()) {
            if (e.getValue().type.equals(type) && e.getValue().sha1.equals(sha1)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static JSONObject uploaded(String fileId) throws Exception {
        return new JSONObject().put("fileId", fileId)
                .put("expireAt", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
    }

    /** The requesting account: the cookie's cUserId, encrypted as a parameter is; null without one. */
    private String account(HttpExchange exchange) throws Exception {
        for (String part : exchange.getRequestHeaders().getFirst("Cookie").split(";\\s*")) {
            if (part.startsWith("cUserId=")) {
                return ByteFormatter.decrypt(secret, part.substring("cUserId=".length()), "UTF-8");
            }
        }
        return null;
    }

    /**
     * One chunk: the first opens an upload (tmpid, hosting server), later ones must name it and
     * start where the bytes received so far end; st=2 closes it, and the digest must match. A new
     * file is named "ACCOUNT.fN" after the account that uploads it.
     */
    private JSONObject chunk(boolean first, Map<String, String> params, byte[] data, String account)
            throws Exception {
        String tmpId = first ? UUID.randomUUID().toString() : params.get("tmpid");
        ByteArrayOutputStream received = first ? new ByteArrayOutputStream() : uploads.get(tmpId);
        if (received == null) {
            return Request.error(RESTART, "upload " + tmpId + " is gone, start again");
        }
        if (!first && Long.parseLong(params.get("offset")) != received.size()) {
            return Request.error(WRITE_ERROR, "offset " + params.get("offset") + " is not " + received.size());
        }
        received.write(data);
        if (received.size() > sizeLimit) {
            uploads.remove(tmpId);
            return Request.error(TOO_LARGE, "file exceeds " + sizeLimit + " bytes");
        }
        if (!"2".equals(params.get("st"))) {
            uploads.put(tmpId, received);
            return Request.ok(new JSONObject().put("tmpid", tmpId).put("_hostingserver", "fs1"));
        }
        uploads.remove(tmpId);
        byte[] file = received.toByteArray();
        String encryptInfo = params.get("encryptInfo");
        String expected = encryptInfo == null ? params.get("digest")
                : new JSONObject(encryptInfo).getString("encryptedSha1");
        if (!ByteFormatter.sha1Hex(file).equals(expected)) {
            return Request.error(DIGEST_ERROR, "digest mismatch");
        }
        String fileId = find(params.get("type"), ByteFormatter.sha1Hex(file));
        if (fileId == null) {
            do {
                fileId = (account == null ? "" : account + ".") + "f" + (++counter);
            } while (files.containsKey(fileId));
            put(fileId, params.get("type"), file);
        }
        return Request.ok(uploaded(fileId));
    }

    private JSONObject downloadInfo(HttpExchange exchange, String fileId) throws Exception {
        StoredFile file = files.get(fileId);
        if (file == null) {
            return Request.error(NOT_FOUND, "no file " + fileId);
        }
        String token = UUID.randomUUID().toString();
        links.put(token, new Link(fileId, System.currentTimeMillis() + LINK_MILLIS));
        JSONObject mfs = new JSONObject()
                .put("tmpUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + TMP + token)
                .put("ckey", ByteFormatter.digestToString(file.key)).put("fileSha1", file.sha1);
        return Request.ok(new JSONObject().put("data", new JSONObject().put("fileId", fileId).put("mfs", mfs)));
    }

    /** The stored (encrypted) bytes; "Range: bytes=N-" answers 206 with the bytes from N on. */
    private void serveLink(HttpExchange exchange, String token) throws IOException {
        StoredFile file;
        synchronized (this) {
            Link link = links.get(token);
            file = link == null || link.expiresAt < System.currentTimeMillis() ? null : files.get(link.fileId);
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.sealed.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.sealed, from, file.sealed.length - from);
        }
    }

    /** The file part of a multipart/form-data body. */
    private static byte[] multipartFile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String end = "\r\n--" + type.substring(type.indexOf("boundary=") + "boundary=".length()) + "--";
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] close = end.getBytes(StandardCharsets.US_ASCII);
        int start = 0;
        while (!Arrays.equals(body, start, start + blank.length, blank, 0, blank.length)) {
            start++;
        }
        int stop = body.length - close.length;
        while (!Arrays.equals(body, stop, stop + close.length, close, 0, close.length)) {
            stop--;
        }
        return Arrays.copyOfRange(body, start + blank.length, stop);
    }
}
