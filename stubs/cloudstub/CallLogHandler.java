/*
 * Stand-in for the cloud server: the call log protocol under /mic/phonecall/v3/user (paged pull
 * per bind id, batch push, thread ids, and the upgrade of old sync states).
 */
package cloudstub;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call log entries are records of app "phonecall", one space per bind id. An entry's tag is its
 * eTag; a pull hands out the entries of one bind id changed after the tag it is given.
 */
public final class CallLogHandler implements Handler {
    public static final String APP = "phonecall";
    /** The envelope code for a sync state the server cannot continue from. */
    public static final int NEED_RESYNC = 52000;
    /** The item code for an entry whose bind id the server does not know. */
    public static final int INVALID_BIND = 32004;
    /** The envelope code for a request the protocol does not have. */
    public static final int BAD_REQUEST = 40000;
    /** The extra info the server hands out with a sync tag, and wants back with it. */
    static final String EXTRA_INFO = "v3";

    private static final String PREFIX = "/mic/phonecall/v3/user";
    private static final String BIND_FULL = PREFIX + "/bindId/";
    private static final String FULL = PREFIX + "/full";

    private final RecordStore store;
    private final Map<String, Long> threadIds = new HashMap<String, Long>();

    public CallLogHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String path = request.path();
        Map<String, String> params = request.params();
        if ("GET".equals(request.method()) && path.startsWith(BIND_FULL) && path.endsWith("/full")) {
            String bindId = path.substring(BIND_FULL.length(), path.length() - "/full".length());
            return pull(bindId, params.get("syncTag"), params.get("syncExtraInfo"), params.get("limit"));
        }
        if ("POST".equals(request.method()) && path.equals(FULL + "/batch")) {
            return batch(new JSONArray(params.get("batchContent")));
        }
        if ("GET".equals(request.method()) && path.equals(PREFIX + "/threadId")) {
            return threadId(params.get("phoneNumber"));
        }
        if ("GET".equals(request.method()) && path.equals(PREFIX + "/upgrade")) {
            return upgrade(params.get("syncTag"));
        }
        return Request.error(BAD_REQUEST, "unknown api " + request.method() + " " + path);
    }

    /**
     * Up to limit entries changed after the tag, oldest change first. From tag 0 deleted entries
     * are left out. A tag that is not a number or is ahead of the server, or a tag other than 0
     * without the server's extra info, asks for a resync.
     */
    private JSONObject pull(String bindId, String tagText, String extraInfo, String limitText)
            throws Exception {
        long after;
        try {
            after = Long.parseLong(tagText);
        } catch (NumberFormatException e) {
            return Request.error(NEED_RESYNC, "bad syncTag " + tagText);
        }
        int limit = limitText == null ? 50 : Integer.parseInt(limitText);
        JSONArray entries = new JSONArray();
        long next = after;
        boolean lastPage = true;
        synchronized (store) {
            if (after > store.counter() || (after != 0 && !EXTRA_INFO.equals(extraInfo))) {
                return Request.error(NEED_RESYNC, "cannot continue from syncTag " + tagText);
            }
            for (JSONObject record : store.list(APP, bindId)) {
                long tag = record.getLong("eTag");
                if (tag <= after || (after == 0 && "deleted".equals(record.optString("status")))) {
                    continue;
                }
                if (entries.length() == limit) {
                    lastPage = false;
                    break;
                }
                entries.put(entry(bindId, record));
                next = Math.max(next, tag);
            }
        }
        return Request.ok(new JSONObject().put("entries", entries).put("syncTag", String.valueOf(next))
                .put("syncExtraInfo", EXTRA_INFO).put("lastPage", lastPage));
    }

    private JSONObject batch(JSONArray items) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (store) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.put(batchItem(item.getString("path"), item.getJSONObject("params")));
            }
        }
        return Request.ok(new JSONObject().put("list", list));
    }

    /**
     * Stores ("/full") or deletes ("/full/{id}/delete") one entry under its bind id and answers
     * with the client's ckey: the stored entry, or for a delete only its id.
     */
    private JSONObject batchItem(String path, JSONObject params) throws Exception {
        JSONObject entry = params.getJSONObject("entry");
        String ckey = params.optString("ckey");
        String bindId = entry.optString("bindId");
        if (!SmsBindHandler.isBound(store, entry.optLong("bindId", -1))) {
            return "true".equals(params.optString("sendInvalidBindError"))
                    ? Request.error(INVALID_BIND, "invalid bindId " + bindId)
                    : Request.error(BAD_REQUEST, "invalid bindId " + bindId);
        }
        if (path.equals(FULL)) {
            JSONObject stored = RecordStore.copy(entry);
            stored.put("status", "normal");
            stored.remove("tag");
            if (!stored.has("threadId")) {
                stored.put("threadId", 0);
            }
            JSONObject written = store.write(APP, bindId, stored);
            return Request.ok(new JSONObject().put("ckey", ckey).put("entry", entry(bindId, written)));
        }
        if (path.startsWith(FULL + "/") && path.endsWith("/delete")) {
            String id = path.substring(FULL.length() + 1, path.length() - "/delete".length());
            JSONObject existing = store.get(APP, bindId, id);
            if (existing != null && !"deleted".equals(existing.optString("status"))) {
                existing.put("status", "deleted");
                store.write(APP, bindId, existing);
            }
            return Request.ok(new JSONObject().put("ckey", ckey).put("id", id));
        }
        return Request.error(BAD_REQUEST, "unknown batch path " + path);
    }

    /** One id per phone number, the same on every request. */
    private JSONObject threadId(String number) throws Exception {
        if (number == null || number.isEmpty()) {
            return Request.error(BAD_REQUEST, "no phoneNumber");
        }
        synchronized (threadIds) {
            Long id = threadIds.computeIfAbsent(number, n -> (long) threadIds.size() + 1);
            return Request.ok(new JSONObject().put("threadId", String.valueOf(id)));
        }
    }

    /** An old state that is a plain tag gets the extra info to go on from it; anything else resyncs. */
    private JSONObject upgrade(String oldState) throws Exception {
        try {
            Long.parseLong(oldState);
        } catch (NumberFormatException e) {
            return Request.error(NEED_RESYNC, "cannot upgrade " + oldState);
        }
        return Request.ok(new JSONObject().put("syncExtraInfo", EXTRA_INFO));
    }

    /** A stored record as the protocol's entry: its eTag as tag and the bind id it is kept under. */
    private static JSONObject entry(String bindId, JSONObject record) throws Exception {
        JSONObject entry = RecordStore.copy(record);
        entry.put("tag", String.valueOf(record.getLong("eTag")));
        entry.put("bindId", Long.parseLong(bindId));
        if (!entry.has("threadId")) {
            entry.put("threadId", 0);
        }
        return entry;
    }
}
