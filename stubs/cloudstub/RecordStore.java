/* Stand-in for the cloud server: the record engine's storage, kept in memory. */
package cloudstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records per (app, space). A store-wide counter gives every write a new change sequence, which
 * also becomes the record's eTag. Records handed out are copies.
 */
public final class RecordStore {
    /** A stored record and the sequence of its last change. */
    record Entry(long seq, JSONObject record) {
    }

    private final Map<String, Map<String, Map<String, Entry>>> apps =
            new LinkedHashMap<String, Map<String, Map<String, Entry>>>();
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

    /** {counter, apps: {app: {space: [records in change order]}}}. */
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
            return json.put("apps", appsJson);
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
