/*
 * Stand-in for the cloud server: the saved-networks protocol under /mic/wifi/v3/user (paged full
 * download, batch upload, upgrade of an old sync tag), over a RecordStore's space "wifi/user".
 */
package cloudstub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the saved-networks requests. A network is stored as the content the phone sent, under
 * its id; the change sequence of its last write is its tag. A delete leaves a tombstone with
 * status "deleted".
 */
public final class WifiHandler implements Handler {
    /** The envelope code for a sync tag the server cannot continue from. */
    public static final int NEED_RESYNC = 52000;
    /** The envelope code for a request or batch item the server refuses. */
    public static final int PARAM_ERROR = 10008;
    /** The syncExtraInfo this server hands out and expects back with a nonzero syncTag. */
    public static final String SYNC_EXTRA_INFO = "v3";

    private static final String APP = "wifi";
    private static final String SPACE = "user";
    private static final String FULL = "/mic/wifi/v3/user/full";

    private final RecordStore store;

    public WifiHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String path = request.path();
        if ("GET".equals(request.method()) && path.equals(FULL)) {
            return download(request.params().get("syncTag"), request.params().get("syncExtraInfo"),
                    request.params().get("limit"));
        }
        if ("POST".equals(request.method()) && path.equals(FULL + "/batch")) {
            return batch(new JSONArray(request.params().get("batchContent")));
        }
        if ("GET".equals(request.method()) && path.equals("/mic/wifi/v3/user/upgrade")) {
            if (tag(request.params().get("syncTag")) < 0) {
                return Request.error(NEED_RESYNC, "syncTag cannot be upgraded");
            }
            return Request.ok(new JSONObject().put("syncExtraInfo", SYNC_EXTRA_INFO));
        }
        return Request.error(PARAM_ERROR, "unknown api " + request.method() + " " + path);
    }

    /** The tag, or -1 when it is not a number or is ahead of the server. */
    private long tag(String text) {
        try {
            long tag = text == null || text.isEmpty() ? 0 : Long.parseLong(text);
            return tag > store.counter() ? -1 : tag;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JSONObject download(String syncTag, String extraInfo, String limitText)
            throws Exception {
        int limit = limitText == null ? 50 : Integer.parseInt(limitText);
        JSONArray entries = new JSONArray();
        boolean lastPage = true;
        long next;
        synchronized (store) {
            long after = tag(syncTag);
            if (after < 0 || (after > 0 && !SYNC_EXTRA_INFO.equals(extraInfo))) {
                // A restart is an answer, not an error: the phone wipes its networks and starts
                // again from tag 0.
                return Request.ok(new JSONObject()).put("code", NEED_RESYNC)
                        .put("description", "sync from tag 0");
            }
            next = after;
            for (RecordStore.Entry entry : store.entries(APP, SPACE)) {
                if (entry.seq() <= after) {
                    continue;
                }
                if (entries.length() == limit) {
                    lastPage = false;
                    break;
                }
                entries.put(network(entry));
                next = entry.seq();
            }
        }
        return Request.ok(new JSONObject().put("entries", entries).put("syncTag", next)
                .put("syncExtraInfo", SYNC_EXTRA_INFO).put("lastPage", lastPage));
    }

    private JSONObject batch(JSONArray items) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (store) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject params = item.optJSONObject("params");
                list.put(params == null ? Request.error(PARAM_ERROR, "no params")
                        : batchItem(item.getString("path"), params));
            }
        }
        return Request.ok(new JSONObject().put("list", list));
    }

    private JSONObject batchItem(String path, JSONObject params) throws Exception {
        JSONObject data = new JSONObject().put("ckey", params.opt("ckey"));
        if (path.equals(FULL)) {
            JSONObject content = params.optJSONObject("content");
            if (content == null || content.optString("ssid").isEmpty()) {
                return Request.error(PARAM_ERROR, "a network needs an ssid");
            }
            content.remove("tag");
            JSONObject stored = store.write(APP, SPACE, content);
            return Request.ok(data.put("content", network(stored, stored.getLong("eTag"))));
        }
        if (path.startsWith(FULL + "/") && path.endsWith("/delete")) {
            String id = path.substring(FULL.length() + 1, path.length() - "/delete".length());
            JSONObject existing = store.get(APP, SPACE, id);
            // Deleting a network the server no longer holds succeeds as well.
            if (existing != null && !"deleted".equals(existing.optString("status"))) {
                store.write(APP, SPACE, new JSONObject().put("id", id).put("status", "deleted"));
            }
            return Request.ok(data);
        }
        return Request.error(PARAM_ERROR, "unknown batch path " + path);
    }

    private static JSONObject network(RecordStore.Entry entry) throws Exception {
        return network(RecordStore.copy(entry.record()), entry.seq());
    }

    /** The stored network as the phone reads it: its tag instead of the store's bookkeeping. */
    private static JSONObject network(JSONObject stored, long tag) throws Exception {
        stored.remove("eTag");
        stored.remove("creationTime");
        stored.remove("modificationTime");
        return stored.put("tag", tag);
    }
}
