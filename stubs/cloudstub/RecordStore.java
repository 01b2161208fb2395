/* Stand-in for the cloud server: the record engine's storage and its record files, kept in memory. */
package cloudstub;

import android.util.Base64;

import app.util.ByteFormatter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records per (app, space). A store-wide counter gives every write a new change sequence, which
 * also becomes the record's eTag. Records handed out are copies.
 *
 * <p>Record files (assets) per (app, space): the bytes as uploaded (end-to-end encrypted ones stay
 * so, with their encryptInfo), uploads in progress by upload id, and download tickets, each with
 * the RC4 key the storage serves that download under.
 */
public final class RecordStore {
    /** The block size of seeded files. */
    static final int BLOCK_SIZE = 4 * 1024 * 1024;

    /** A stored record and the sequence of its last change. */
    record Entry(long seq, JSONObject record) {
    }

    /** A stored file. */
    record Asset(String id, String app, String space, String sha1, byte[] bytes, int blockSize,
            JSONObject encryptInfo) {
    }

    /** An upload in progress: the file as described ({sha1, size, blockSize, blocks}) and the blocks received. */
    record Upload(String id, String app, String space, JSONObject file, byte[][] blocks) {
    }

    /** A download ticket: the file and the key its bytes are served under. */
    record Ticket(Asset asset, byte[] key) {
    }

    private final Map<String, Map<String, Map<String, Entry>>> apps =
            new LinkedHashMap<String, Map<String, Map<String, Entry>>>();
    private final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
    private final SecureRandom random = new SecureRandom();
    private long counter;
    private long nextId;

    /**
     * Seeds a record as given; a missing id, eTag or status is filled in (a new id, the change
     * sequence, "normal"). The counter moves past a given eTag, so later eTags stay new.
     */
    public synchronized void put(String app, String space, JSONObject record) {
        try {
            JSONObject copy = copy(record);
            if (!copy.has("id")) {
                copy.put("id", newId(app, space));
            }
            if (!copy.has("status")) {
                copy.put("status", "normal");
            }
            seedAssets(app, space, copy.optJSONArray("assetList"));
            long now = System.currentTimeMillis();
            if (!copy.has("creationTime")) {
                copy.put("creationTime", now);
            }
            if (!copy.has("modificationTime")) {
                copy.put("modificationTime", now);
            }
            counter = Math.max(counter, copy.optLong("eTag", 0));
            long seq = ++counter;
            if (!copy.has("eTag")) {
                copy.put("eTag", seq);
            }
            space(app, space).put(copy.getString("id"), new Entry(seq, copy));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records of a space, tombstones included, oldest change first. */
    public synchronized List<JSONObject> list(String app, String space) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Entry entry : entries(app, space)) {
            list.add(copy(entry.record()));
        }
        return list;
    }

    /** The record with the id, tombstone or not, or null. */
    public synchronized JSONObject get(String app, String space, String id) {
        Entry entry = existing(app, space).get(id);
        return entry == null ? null : copy(entry.record());
    }

    /** The newest change sequence of the whole store, 0 before any write. */
    public synchronized long counter() {
        return counter;
    }

    /**
     * A seeded record's assetList entries may carry their file as base64 "data"; it is stored
     * under the entry's assetId and left out of the record, and the entry's size is set.
     */
    private void seedAssets(String app, String space, JSONArray assetList) throws JSONException {
        for (int i = 0; assetList != null && i < assetList.length(); i++) {
            JSONObject entry = assetList.getJSONObject(i);
            if (entry.has("data")) {
                byte[] bytes = Base64.decode(entry.getString("data"), Base64.DEFAULT);
                String id = entry.optString("assetId", "a" + (assets.size() + 1));
                assets.put(id, new Asset(id, app, space, ByteFormatter.sha1Hex(bytes), bytes, BLOCK_SIZE, null));
                entry.remove("data");
                entry.put("assetId", id).put("size", bytes.length);
            }
        }
    }

    /** The file of the space with this id, or null. */
    synchronized Asset asset(String app, String space, String id) {
        Asset asset = assets.get(id);
        return asset != null && asset.app().equals(app) && asset.space().equals(space) ? asset : null;
    }

    /** The file of the space with this SHA-1 and size, or null. */
    synchronized Asset assetBySha1(String app, String space, String sha1, long size) {
        for (Asset asset : assets.values()) {
            if (asset.app().equals(app) && asset.space().equals(space) && asset.sha1().equals(sha1)
                    && asset.bytes().length == size) {
                return asset;
            }
        }
        return null;
    }

    /** The upload of this file in the space, a new one unless one is already under way. */
    synchronized Upload upload(String app, String space, JSONObject file) throws JSONException {
        for (Upload upload : uploads.values()) {
            if (upload.app().equals(app) && upload.space().equals(space)
                    && upload.file().toString().equals(file.toString())) {
                return upload;
            }
        }
        String id = "u" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Upload upload = new Upload(id, app, space, file, new byte[file.getJSONArray("blocks").length()][]);
        uploads.put(id, upload);
        return upload;
    }

    /** Keeps a block of an upload; false for an unknown upload or index or a block that is not the one described. */
    synchronized boolean putBlock(String uploadId, int index, byte[] bytes) throws JSONException {
        Upload upload = uploads.get(uploadId);
        if (upload == null || index < 0 || index >= upload.blocks().length) {
            return false;
        }
        JSONObject block = upload.file().getJSONArray("blocks").getJSONObject(index);
        if (bytes.length != block.getLong("size") || !block.getString("sha1").equals(ByteFormatter.sha1Hex(bytes))) {
            return false;
        }
        upload.blocks()[index] = bytes;
        return true;
    }

    /**
     * Ends an upload whose blocks are all there and make up the file described: the file is
     * stored under a new asset id. Null when the upload is unknown, incomplete or does not match.
     */
    synchronized Asset commit(String uploadId, String sha1, long size) throws JSONException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : upload.blocks()) {
            if (block == null) {
                return null;
            }
            out.write(block, 0, block.length);
        }
        byte[] bytes = out.toByteArray();
        JSONObject file = upload.file();
        if (bytes.length != size || !ByteFormatter.sha1Hex(bytes).equals(sha1)
                || !sha1.equals(file.getString("sha1"))) {
            return null;
        }
        uploads.remove(uploadId);
        String id;
        do {
            id = "a" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        } while (assets.containsKey(id));
        Asset asset = new Asset(id, upload.app(), upload.space(), sha1, bytes,
                file.optInt("blockSize", BLOCK_SIZE), file.optJSONObject("encryptInfo"));
        assets.put(id, asset);
        return asset;
    }

    /** A new download ticket for the file, with a fresh key. */
    synchronized String ticket(Asset asset, byte[] key) {
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tickets.put(id, new Ticket(asset, key));
        return id;
    }

    synchronized Ticket ticket(String id) {
        return tickets.get(id);
    }

    /** {counter, apps: {app: {space: [records in change order]}}, assets: [{app, space, assetId, size, sha1}]}. */
    public synchronized JSONObject toJson() {
        try {
            JSONObject json = new JSONObject().put("counter", counter);
            JSONObject appsJson = new JSONObject();
            for (Map.Entry<String, Map<String, Map<String, Entry>>> app : apps.entrySet()) {
                JSONObject spaces = new JSONObject();
                for (String space : app.getValue().keySet()) {
                    spaces.put(space, new JSONArray(list(app.getKey(), space)));
                }
                appsJson.put(app.getKey(), spaces);
            }
            json.put("apps", appsJson);
            if (!assets.isEmpty()) {
                JSONArray files = new JSONArray();
                for (Asset asset : assets.values()) {
                    files.put(new JSONObject().put("app", asset.app()).put("space", asset.space())
                            .put("assetId", asset.id()).put("size", asset.bytes().length)
                            .put("sha1", asset.sha1()));
                }
                json.put("assets", files);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entries of a space, oldest change first. */
    synchronized List<Entry> entries(String app, String space) {
        List<Entry> entries = new ArrayList<Entry>(existing(app, space).values());
        entries.sort(Comparator.comparingLong(Entry::seq));
        return entries;
    }

    /**
     * Writes a record under its id (a new one when it has none) with a new change sequence as
     * eTag, and returns a copy of what is stored. creationTime is kept from the record it
     * replaces.
     */
    synchronized JSONObject write(String app, String space, JSONObject record) {
        try {
            JSONObject copy = copy(record);
            if (!copy.has("id")) {
                copy.put("id", newId(app, space));
            }
            Map<String, Entry> records = space(app, space);
            Entry old = records.get(copy.getString("id"));
            long now = System.currentTimeMillis();
            copy.put("creationTime", old == null ? now : old.record().optLong("creationTime", now));
            copy.put("modificationTime", now);
            long seq = ++counter;
            copy.put("eTag", seq);
            records.put(copy.getString("id"), new Entry(seq, copy));
            return copy(copy);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Entry> space(String app, String space) {
        return apps.computeIfAbsent(app, a -> new LinkedHashMap<String, Map<String, Entry>>())
                .computeIfAbsent(space, s -> new LinkedHashMap<String, Entry>());
    }

    private Map<String, Entry> existing(String app, String space) {
        return apps.getOrDefault(app, Map.of()).getOrDefault(space, Map.of());
    }

    private String newId(String app, String space) {
        String id;
        do {
            id = "r" + (++nextId);
        } while (space(app, space).containsKey(id));
        return id;
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
