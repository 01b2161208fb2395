/*
 * Stand-in for the cloud server: the contact service's v3 protocol under /mic/contact/v3/user/
 * (upgrade, paged pull, batch writes) and the own-profile card under
 * /mic/micard/v3/user/full/default, kept in a RecordStore. Contacts, groups and call labels are
 * records {id, type, status, content} of app "contact", space "full"; the profile is record
 * "default" of app "micard", space "default". An entry's tag is its change sequence.
 */
package cloudstub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the contact service's requests. */
public final class ContactHandler implements Handler {
    public static final String APP = "contact";
    public static final String SPACE = "full";
    public static final String PROFILE_APP = "micard";
    public static final String PROFILE_SPACE = "default";
    /** The envelope code for a sync tag the server cannot continue from. */
    public static final int NEED_RESYNC = 52000;
    /** The item code for an entry that was deleted on the server. */
    public static final int GONE = 50002;
    /** The item code for an entry the server does not have. */
    public static final int NOT_FOUND = 50004;
    public static final int BAD_REQUEST = 40000;
    /** What the upgrade hands out and pulls echo: the server's opaque state for v3 clients. */
    public static final String SYNC_EXTRA_INFO = "v3";

    private static final String FULL = "/mic/contact/v3/user/full";
    private static final String PROFILE = "/mic/micard/v3/user/full/default";

    private final RecordStore store;

    public ContactHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String path = request.path();
        boolean get = "GET".equals(request.method());
        if (get && path.equals("/mic/contact/v3/user/upgrade")) {
            return Request.ok(new JSONObject().put("syncExtraInfo", SYNC_EXTRA_INFO));
        }
        if (get && path.equals(FULL)) {
            return pull(request);
        }
        if (!get && path.equals(FULL + "/batch")) {
            JSONArray items = new JSONArray(request.params().get("batchContent"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                list.put(write(items.getJSONObject(i)));
            }
            return Request.ok(new JSONObject().put("list", list));
        }
        if (path.equals(PROFILE)) {
            return get ? profile(Long.parseLong(request.params().getOrDefault("oldSyncTag", "0")))
                    : saveProfile(new JSONObject(request.params().get("data")));
        }
        if (!get && path.equals(PROFILE + "/delete")) {
            JSONObject stored = store.get(PROFILE_APP, PROFILE_SPACE, "default");
            JSONObject record = stored == null ? new JSONObject().put("id", "default").put("type", "contact")
                    .put("content", new JSONObject()) : stored;
            JSONObject written = store.write(PROFILE_APP, PROFILE_SPACE, record.put("status", "deleted"));
            return Request.ok(new JSONObject().put("tag", written.getLong("eTag")));
        }
        return Request.error(BAD_REQUEST, "unknown api " + request.method() + " " + path);
    }

    /**
     * One page of the entries changed after syncTag, oldest first, leaving out the tags listed in
     * filterTag; a syncTag the server never gave out asks for a resync.
     */
    private JSONObject pull(Request request) throws Exception {
        long after = Long.parseLong(request.params().getOrDefault("syncTag", "0"));
        int limit = Integer.parseInt(request.params().getOrDefault("limit", "400"));
        String filter = request.params().get("filterTag");
        Set<String> filtered = filter == null ? Set.of() : new HashSet<String>(Arrays.asList(filter.split(",")));
        String extraInfo = request.params().getOrDefault("syncExtraInfo", SYNC_EXTRA_INFO);
        JSONArray entries = new JSONArray();
        long next = after;
        boolean lastPage = true;
        synchronized (store) {
            if (after > store.counter()) {
                return Request.error(NEED_RESYNC, "syncTag " + after + " is ahead of the server");
            }
            for (RecordStore.Entry entry : store.entries(APP, SPACE)) {
                if (entry.seq() <= after) {
                    continue;
                }
                if (entries.length() == limit) {
                    lastPage = false;
                    break;
                }
                next = entry.seq();
                if (!filtered.contains(String.valueOf(entry.seq()))) {
                    JSONObject record = entry.record();
                    entries.put(new JSONObject().put("type", record.getString("type")).put("content", view(record)));
                }
            }
        }
        return Request.ok(new JSONObject().put("entries", entries).put("syncTag", next)
                .put("lastPage", lastPage).put("syncExtraInfo", extraInfo));
    }

    /** Creates, updates, deletes or merges one entry and answers with the stored copy. */
    private JSONObject write(JSONObject item) throws Exception {
        String path = item.getString("path");
        JSONObject params = item.getJSONObject("params");
        String ckey = params.optString("ckey");
        JSONObject entry = params.getJSONObject("entry");
        JSONObject content = new JSONObject(entry.getJSONObject("content").toString());
        String type = entry.getString("type");
        String[] rest = path.substring(FULL.length()).split("/");
        String id = rest.length > 1 && !rest[1].equals("merge") ? rest[1] : null;
        boolean delete = rest.length > 2 && rest[2].equals("delete");
        synchronized (store) {
            if (id == null && rest.length > 1) {
                // merge: the uploaded copy replaces the entry it names, or becomes a new one
                String named = content.optString("id", null);
                JSONObject stored = named == null ? null : store.get(APP, SPACE, named);
                id = stored == null || "deleted".equals(stored.optString("status")) ? null : named;
            } else if (id != null) {
                JSONObject stored = store.get(APP, SPACE, id);
                if (stored == null || (!delete && "deleted".equals(stored.optString("status")))) {
                    return new JSONObject().put("code", stored == null ? NOT_FOUND : GONE)
                            .put("description", "no entry " + id).put("data", new JSONObject().put("ckey", ckey));
                }
                if (delete) {
                    content = stored.getJSONObject("content");
                }
            }
            content.remove("id");
            content.remove("tag");
            content.remove("status");
            JSONObject record = new JSONObject().put("id", id == null ? newId() : id).put("type", type)
                    .put("status", delete ? "deleted" : "normal").put("content", content);
            JSONObject written = store.write(APP, SPACE, record);
            return new JSONObject().put("code", 0).put("data", new JSONObject().put("ckey", ckey)
                    .put("entry", new JSONObject().put("type", type).put("content", view(written))));
        }
    }

    private JSONObject profile(long oldSyncTag) throws Exception {
        JSONObject stored = store.get(PROFILE_APP, PROFILE_SPACE, "default");
        JSONObject data = new JSONObject();
        if (stored != null && stored.getLong("eTag") > oldSyncTag) {
            data.put("content", view(stored)).put("tag", stored.getLong("eTag"));
        }
        return Request.ok(data);
    }

    private JSONObject saveProfile(JSONObject entry) throws Exception {
        JSONObject content = new JSONObject(entry.getJSONObject("content").toString());
        content.remove("id");
        content.remove("tag");
        JSONObject written = store.write(PROFILE_APP, PROFILE_SPACE, new JSONObject().put("id", "default")
                .put("type", entry.getString("type")).put("status", "normal").put("content", content));
        return Request.ok(new JSONObject().put("type", written.getString("type")).put("content", view(written)));
    }

    /** The content as the client reads it: with id, tag and, for a deleted entry, its status. */
    private static JSONObject view(JSONObject record) throws Exception {
        JSONObject content = new JSONObject(record.getJSONObject("content").toString());
        content.put("id", record.getString("id")).put("tag", String.valueOf(record.getLong("eTag")));
        if ("deleted".equals(record.optString("status"))) {
            content.put("status", "deleted");
        }
        return content;
    }

    // Numeric, as group ids are read back as numbers.
    private String newId() {
        long id = store.counter() + 1000;
        while (store.get(APP, SPACE, String.valueOf(id)) != null) {
            id++;
        }
        return String.valueOf(id);
    }
}
