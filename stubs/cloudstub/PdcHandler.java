/*
 * Stand-in for the cloud server: the record engine under /mic/pdc/v4.1/apps/{app}/spaces/{space}/
 * records (changes, get, batch create/update/delete and the record files under assets/), over a
 * RecordStore.
 */
package cloudstub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the record engine's requests. */
public final class PdcHandler implements Handler {
    /** The envelope code for a sync token the server cannot continue from. */
    public static final int NEED_RESYNC = 52000;
    /** The envelope code for a record that is not there. */
    public static final int NOT_FOUND = 40004;
    /** The envelope code for a path or method the engine does not serve. */
    public static final int BAD_REQUEST = 40000;

    private static final String PREFIX = "/mic/pdc/v4.1/apps/";
    private static final String[] FIELDS =
            {"type", "uniqueKey", "parentId", "contentJson", "assetList"};

    private final RecordStore store;

    public PdcHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        Target target = Target.parse(request.rawPath());
        if (target == null) {
            return Request.error(BAD_REQUEST, "unknown path " + request.path());
        }
        List<String> rest = target.rest();
        if ("GET".equals(request.method()) && rest.isEmpty()) {
            return changes(target, request.params().get("syncToken"),
                    request.params().get("limit"));
        }
        if ("GET".equals(request.method()) && rest.size() == 1) {
            JSONObject record = store.get(target.app(), target.space(), rest.get(0));
            JSONObject data = new JSONObject();
            return Request.ok(record == null ? data : data.put("record", record));
        }
        if ("POST".equals(request.method()) && rest.equals(List.of("batch"))) {
            return batch(new JSONArray(request.params().get("batchContent")));
        }
        if ("POST".equals(request.method()) && rest.equals(List.of("assets", "upload"))) {
            return uploadAsset(target, request);
        }
        if ("POST".equals(request.method()) && rest.equals(List.of("assets", "commit"))) {
            JSONObject storage = new JSONObject(request.params().get("fullJson")).getJSONObject("storage");
            RecordStore.Asset asset = store.commit(storage.optString("uploadId"), storage.getString("sha1"),
                    storage.getLong("size"));
            return asset == null ? Request.error(BAD_REQUEST, "upload " + storage.optString("uploadId")
                    + " is unknown, incomplete or not the file described") : assetInfo(asset, false);
        }
        if ("GET".equals(request.method()) && rest.size() == 2 && rest.get(0).equals("assets")) {
            return downloadAsset(target, rest.get(1), request);
        }
        return Request.error(BAD_REQUEST, "unknown api " + request.method() + " " + request.path());
    }

    /**
     * The file described in fullJson's storage: known already (same SHA-1 and size in the space),
     * or the upload of it with the URLs of the blocks the storage still lacks.
     */
    private JSONObject uploadAsset(Target target, Request request) throws Exception {
        JSONObject file = new JSONObject(request.params().get("fullJson")).getJSONObject("storage");
        RecordStore.Asset existing = store.assetBySha1(target.app(), target.space(),
                file.getString("sha1"), file.getLong("size"));
        if (existing != null) {
            return assetInfo(existing, true);
        }
        RecordStore.Upload upload = store.upload(target.app(), target.space(), file);
        JSONArray wanted = new JSONArray();
        for (int i = 0; i < upload.blocks().length; i++) {
            if (upload.blocks()[i] == null) {
                wanted.put(new JSONObject().put("index", i).put("url",
                        StorageHandler.url(request, "u/" + upload.id() + "/" + i)));
            }
        }
        return Request.ok(new JSONObject().put("existed", false).put("storage",
                new JSONObject().put("uploadId", upload.id()).put("blocks", wanted)));
    }

    /**
     * Where a record's file is served: a new ticket with its own stream key, the file's SHA-1,
     * size and blocks, and the encryptInfo it was stored with.
     */
    private JSONObject downloadAsset(Target target, String assetId, Request request) throws Exception {
        RecordStore.Asset asset = store.asset(target.app(), target.space(), assetId);
        JSONObject record = store.get(target.app(), target.space(), String.valueOf(request.params().get("id")));
        if (asset == null || record == null || !lists(record, assetId)) {
            return Request.error(NOT_FOUND, "no file " + assetId + " in record " + request.params().get("id"));
        }
        return Request.ok(new JSONObject().put("storage", StorageHandler.ticket(store, request, asset)
                .putOpt("encryptInfo", asset.encryptInfo())));
    }

    private static boolean lists(JSONObject record, String assetId) throws Exception {
        JSONArray assets = record.optJSONArray("assetList");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            if (assetId.equals(assets.getJSONObject(i).optString("assetId"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject assetInfo(RecordStore.Asset asset, boolean existed) throws Exception {
        return Request.ok(new JSONObject().put("existed", existed).put("assetInfo",
                new JSONObject().put("assetId", asset.id()).put("size", asset.bytes().length)));
    }

    private JSONObject changes(Target target, String token, String limitText) throws Exception {
        long after;
        try {
            after = token == null || token.isEmpty() ? 0 : Long.parseLong(token);
        } catch (NumberFormatException e) {
            return Request.error(NEED_RESYNC, "bad syncToken " + token);
        }
        int limit = limitText == null ? 200 : Integer.parseInt(limitText);
        JSONArray records = new JSONArray();
        String next = token == null || token.isEmpty() ? "0" : token;
        boolean hasMore = false;
        long watermark = 0;
        synchronized (store) {
            if (after > store.counter()) {
                return Request.error(NEED_RESYNC, "syncToken " + token + " is ahead of the server");
            }
            for (RecordStore.Entry entry : store.entries(target.app(), target.space())) {
                watermark = entry.seq();
                if (entry.seq() <= after) {
                    continue;
                }
                if (records.length() < limit) {
                    records.put(RecordStore.copy(entry.record()));
                    next = String.valueOf(entry.seq());
                } else {
                    hasMore = true;
                }
            }
        }
        return Request.ok(new JSONObject().put("records", records).put("syncToken", next)
                .put("hasMore", hasMore).put("watermark", watermark));
    }

    private JSONObject batch(JSONArray items) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (store) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list.put(batchItem(item.getString("path"), item.optJSONObject("params")));
            }
        }
        return Request.ok(new JSONObject().put("list", list));
    }

    private JSONObject batchItem(String path, JSONObject params) throws Exception {
        Target target = Target.parse(path);
        if (target == null || params == null) {
            return Request.error(BAD_REQUEST, "bad batch item " + path);
        }
        List<String> rest = target.rest();
        if (rest.isEmpty()) {
            return create(target, params.getJSONObject("record"));
        }
        if (rest.size() == 2 && rest.get(1).equals("update")) {
            return update(target, rest.get(0), params.getJSONObject("record"),
                    params.optLong("eTag", -1));
        }
        if (rest.size() == 2 && rest.get(1).equals("delete")) {
            return delete(target, rest.get(0), params.optLong("eTag", -1));
        }
        return Request.error(BAD_REQUEST, "unknown batch path " + path);
    }

    private JSONObject create(Target target, JSONObject record) throws Exception {
        JSONObject unknown = unknownAsset(target, record);
        if (unknown != null) {
            return unknown;
        }
        String type = record.optString("type", null);
        String uniqueKey = record.optString("uniqueKey", null);
        String id = record.optString("id", null);
        for (RecordStore.Entry entry : store.entries(target.app(), target.space())) {
            JSONObject existing = entry.record();
            if (!"normal".equals(existing.optString("status"))) {
                continue;
            }
            if (uniqueKey != null && uniqueKey.equals(existing.optString("uniqueKey", null))
                    && String.valueOf(type).equals(existing.optString("type", null))) {
                return conflict("uniqueKey", existing);
            }
        }
        JSONObject same = id == null ? null : store.get(target.app(), target.space(), id);
        if (same != null && "normal".equals(same.optString("status"))) {
            return conflict("id", same);
        }
        JSONObject stored = new JSONObject();
        if (id != null) {
            stored.put("id", id);
        }
        copyFields(record, stored);
        stored.put("status", "normal");
        return stored(store.write(target.app(), target.space(), stored));
    }

    private JSONObject update(Target target, String id, JSONObject record, long eTag)
            throws Exception {
        JSONObject existing = store.get(target.app(), target.space(), id);
        if (existing == null || !"normal".equals(existing.optString("status"))) {
            return Request.error(NOT_FOUND, "no record " + id);
        }
        if (existing.getLong("eTag") != eTag) {
            return conflict("eTag", existing);
        }
        JSONObject unknown = unknownAsset(target, record);
        if (unknown != null) {
            return unknown;
        }
        for (String field : FIELDS) {
            if (!field.equals("type")) {
                existing.remove(field);
            }
        }
        copyFields(record, existing);
        return stored(store.write(target.app(), target.space(), existing));
    }

    private JSONObject delete(Target target, String id, long eTag) throws Exception {
        JSONObject existing = store.get(target.app(), target.space(), id);
        if (existing == null) {
            return Request.error(NOT_FOUND, "no record " + id);
        }
        if (existing.getLong("eTag") != eTag) {
            return conflict("eTag", existing);
        }
        existing.put("status", "deleted");
        return stored(store.write(target.app(), target.space(), existing));
    }

    // An error for a record naming a file the space does not hold, else null.
    private JSONObject unknownAsset(Target target, JSONObject record) throws Exception {
        JSONArray assets = record.optJSONArray("assetList");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            String id = assets.getJSONObject(i).optString("assetId");
            if (store.asset(target.app(), target.space(), id) == null) {
                return Request.error(BAD_REQUEST, "unknown asset " + id);
            }
        }
        return null;
    }

    private static void copyFields(JSONObject from, JSONObject to) throws Exception {
        for (String field : FIELDS) {
            if (from.has(field) && !from.isNull(field)) {
                to.put(field, from.get(field));
            }
        }
    }

    private static JSONObject conflict(String type, JSONObject existing) throws Exception {
        return Request.ok(new JSONObject().put("conflictType", type)
                .put("conflictRecord", RecordStore.copy(existing)));
    }

    private static JSONObject stored(JSONObject record) throws Exception {
        return Request.ok(new JSONObject().put("conflictType", "none").put("record", record));
    }

    /** The app, space and path segments after "records" of a record engine path. */
    private record Target(String app, String space, List<String> rest) {

        /** Null when the path is not {PREFIX}{app}/spaces/{space}/records[/...]. */
        static Target parse(String rawPath) {
            int start = rawPath.indexOf(PREFIX);
            if (start < 0) {
                return null;
            }
            String[] parts = rawPath.substring(start + PREFIX.length()).split("/");
            if (parts.length < 4 || !parts[1].equals("spaces") || !parts[3].equals("records")) {
                return null;
            }
            List<String> rest = new ArrayList<String>();
            for (int i = 4; i < parts.length; i++) {
                rest.add(decode(parts[i]));
            }
            return new Target(decode(parts[0]), decode(parts[2]), rest);
        }

        private static String decode(String segment) {
            return URLDecoder.decode(segment, StandardCharsets.UTF_8);
        }
    }
}
