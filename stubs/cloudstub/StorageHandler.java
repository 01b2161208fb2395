/*
 * Stand-in for the cloud server: the storage nodes that hold record files. The record engine
 * hands out their URLs; blocks go up as plain request bodies and come down under the download
 * ticket's RC4 key, as the app's storage transfer expects.
 */
package cloudstub;

import app.util.ByteFormatter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PUT /storage/u/{uploadId}/{index} keeps a block of an upload when it is the block described;
 * GET /storage/d/{ticket}/{index} serves a block of the ticket's file.
 */
public final class StorageHandler implements HttpHandler {
    private final RecordStore store;

    public StorageHandler(RecordStore store) {
        this.store = store;
    }

    /** The URL of a storage path on the host the request came to. */
    static String url(Request request, String path) {
        List<String> host = request.headers().get("Host");
        return "http://" + (host == null ? "localhost" : host.get(0)) + "/storage/" + path;
    }

    /**
     * A download ticket for the file: its SHA-1, size, storage path, a fresh RC4 key and its blocks
     * with their SHA-1, size and URL.
     */
    static JSONObject ticket(RecordStore store, Request request, RecordStore.Asset asset) throws Exception {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String path = "d/" + store.ticket(asset, key);
        JSONArray blocks = new JSONArray();
        byte[] bytes = asset.bytes();
        for (int i = 0, offset = 0; offset < bytes.length; i++, offset += asset.blockSize()) {
            int length = Math.min(asset.blockSize(), bytes.length - offset);
            blocks.put(new JSONObject().put("sha1", ByteFormatter.sha1Hex(
                    Arrays.copyOfRange(bytes, offset, offset + length))).put("size", length)
                    .put("urls", new JSONArray().put(url(request, path + "/" + i))));
        }
        return new JSONObject().put("sha1", asset.sha1()).put("size", bytes.length)
                .put("path", "/storage/" + path).put("key", ByteFormatter.digestToString(key))
                .put("blocks", blocks);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            // "", "storage", kind, id, index
            if (parts.length != 5) {
                send(exchange, 404, new byte[0]);
                return;
            }
            int index = Integer.parseInt(parts[4]);
            if ("u".equals(parts[2]) && "PUT".equals(exchange.getRequestMethod())) {
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                send(exchange, store.putBlock(parts[3], index, body) ? 200 : 400, new byte[0]);
            } else if ("d".equals(parts[2]) && "GET".equals(exchange.getRequestMethod())) {
                RecordStore.Ticket ticket = store.ticket(parts[3]);
                byte[] bytes = ticket == null ? null : ticket.asset().bytes();
                long offset = (long) index * (ticket == null ? 0 : ticket.asset().blockSize());
                if (bytes == null || offset >= bytes.length) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                byte[] block = Arrays.copyOfRange(bytes, (int) offset,
                        (int) Math.min(bytes.length, offset + ticket.asset().blockSize()));
                // The JDK's RC4, its keystream run on to the block's offset in the file.
                Cipher rc4 = Cipher.getInstance("ARCFOUR");
                rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ticket.key(), "ARCFOUR"));
                rc4.update(new byte[(int) offset]);
                send(exchange, 200, rc4.update(block));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
