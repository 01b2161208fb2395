/*
 * Stand-in for the cloud server: message sync under /mic/sms/ - the upgrade check, the paged
 * download of one binding's messages, the batch upload of messages, pinned threads and private
 * addresses, and the paged download of pinned threads and private addresses. Entries are records
 * of app "sms" in the spaces "full", "stickythread" and "priaddr"; an entry's tag is the change
 * sequence of its last write, and a deleted entry stays as a tombstone: a message with "deleted"
 * true (its "status" is the message's own), a pinned thread or address with status "deleted".
 */
package cloudstub;

import com.xiaomi.accountsdk.activate.ActivateManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the message sync requests. */
public final class SmsHandler implements Handler {
    /** The envelope code for a sync tag the server cannot continue from. */
    public static final int NEED_RESYNC = 52000;
    /** The item code for a request the server cannot take. */
    public static final int BAD_PARAM = 10008;

    private static final String APP = SmsBindHandler.APP;

    private final RecordStore store;

    public SmsHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String path = request.path();
        Map<String, String> params = request.params();
        if ("GET".equals(request.method())) {
            if (path.equals("/mic/sms/v3/user/upgrade")) {
                return tag(params.get("syncTag")) < 0 ? Request.error(NEED_RESYNC, "sync tag expired")
                        : Request.ok(new JSONObject().put("syncExtraInfo", "v3.1"));
            }
            if (path.startsWith("/mic/sms/v3.1/user/bindId/") && path.endsWith("/full")) {
                return messages(path.split("/")[6], params);
            }
            if (path.equals("/mic/sms/v3/user/stickythread") || path.equals("/mic/sms/v3/user/priaddr")) {
                return changes(path.substring(path.lastIndexOf('/') + 1), params);
            }
        } else if (path.equals("/mic/sms/v3/user/full/batch")) {
            JSONArray items = new JSONArray(params.get("batchContent"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.put(apply(item.getString("path"), item.optJSONObject("params")));
            }
            return Request.ok(new JSONObject().put("list", list));
        }
        return Request.error(PdcHandler.BAD_REQUEST, "unknown api " + request.method() + " " + path);
    }

    /** The tag as a number; -1 when it is no tag this server handed out. */
    private long tag(String text) {
        try {
            long tag = Long.parseLong(text);
            return tag <= store.counter() ? tag : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One page of a binding's messages changed after syncTag, oldest change first. */
    private JSONObject messages(String bindId, Map<String, String> params) throws Exception {
        JSONObject bind = store.get(APP, SmsBindHandler.SPACE, bindId);
        if (bind == null) {
            return Request.error(SmsBindHandler.BAD_BIND_ID, "unknown bind id " + bindId);
        }
        String ticket = params.get("phoneTicket");
        if (ticket != null && !bind.getString("address").equals(
                ActivateManager.phoneForTicket(ticket))) {
            return Request.error(SmsBindHandler.BAD_TICKET, "phone ticket does not match the binding");
        }
        long after = tag(params.get("syncTag"));
        if (after < 0) {
            return Request.error(NEED_RESYNC, "sync tag expired");
        }
        int limit = Integer.parseInt(params.get("limit"));
        JSONArray entries = new JSONArray();
        boolean lastPage = true;
        for (RecordStore.Entry entry : store.entries(APP, "full")) {
            if (entry.seq() <= after || !bindId.equals(entry.record().optString("bindId"))) {
                continue;
            }
            if (entries.length() == limit) {
                lastPage = false;
                break;
            }
            entries.put(out(entry));
            after = entry.seq();
        }
        return Request.ok(new JSONObject().put("entries", entries).put("syncTag", String.valueOf(after))
                .put("syncExtraInfo", "v3.1").put("lastPage", lastPage));
    }

    /** One page of pinned threads or private addresses changed after syncTag. */
    private JSONObject changes(String space, Map<String, String> params) throws Exception {
        long after = tag(params.get("syncTag"));
        if (after < 0) {
            return Request.error(NEED_RESYNC, "sync tag expired");
        }
        String filter = params.get("filterTag");
        Set<String> own = new HashSet<String>(filter == null ? List.of() : Arrays.asList(filter.split(",")));
        int limit = Integer.parseInt(params.get("limit"));
        JSONArray entries = new JSONArray();
        for (RecordStore.Entry entry : store.entries(APP, space)) {
            if (entry.seq() <= after) {
                continue;
            }
            if (entries.length() == limit) {
                break;
            }
            if (!own.contains(String.valueOf(entry.seq()))) {
                entries.put(out(entry));
            }
            after = entry.seq();
        }
        return Request.ok(new JSONObject().put("entries", entries).put("syncTag", String.valueOf(after)));
    }

    /** One batch item: a create or update, or a delete by id. */
    private JSONObject apply(String path, JSONObject params) throws Exception {
        String[] parts = path.split("/");
        boolean delete = parts.length == 8 && parts[7].equals("delete");
        String space = parts.length > 5 ? parts[5] : "";
        if (!(space.equals("full") || space.equals("stickythread") || space.equals("priaddr"))
                || parts.length != (delete ? 8 : 6)) {
            return item(BAD_PARAM, "unknown path " + path, null);
        }
        if (delete) {
            JSONObject old = store.get(APP, space, parts[6]);
            JSONObject gone = store.write(APP, space, (old == null ? new JSONObject().put("id", parts[6]) : old)
                    .put(space.equals("full") ? "deleted" : "status", space.equals("full") ? true : "deleted"));
            return item(0, "", new JSONObject().put("tag", gone.getLong("eTag")));
        }
        JSONObject entry = params == null ? null
                : params.optJSONObject(space.equals("full") ? "content" : "entry");
        if (entry == null) {
            return item(BAD_PARAM, "no entry", null);
        }
        if (space.equals("full") && store.get(APP, SmsBindHandler.SPACE, entry.optString("bindId")) == null) {
            return item(SmsBindHandler.BAD_BIND_ID, "unknown bind id " + entry.optString("bindId"), null);
        }
        if (entry.has("id") && store.get(APP, space, entry.getString("id")) == null) {
            return item(BAD_PARAM, "unknown id " + entry.getString("id"), null);
        }
        entry.remove("tag");
        JSONObject saved = store.write(APP, space, space.equals("full") ? entry : entry.put("status", "normal"));
        return item(0, "", new JSONObject().put("entry", saved.put("tag", saved.getLong("eTag"))));
    }

    private static JSONObject item(int code, String description, JSONObject data) throws Exception {
        JSONObject item = new JSONObject().put("result", code == 0 ? "ok" : "error").put("code", code)
                .put("description", description);
        return data == null ? item : item.put("data", data);
    }

    /** A stored entry as the client reads it, tagged with its change sequence. */
    private static JSONObject out(RecordStore.Entry entry) throws Exception {
        return RecordStore.copy(entry.record()).put("tag", entry.seq());
    }
}
