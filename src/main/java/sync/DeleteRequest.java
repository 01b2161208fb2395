/*
 * Describes the deletion of one record by type, id and eTag; the client serializes it once and
 * toJson caches that JSON.
 */
package sync;

import org.json.JSONObject;

public final class DeleteRequest implements SyncRequest {
    private final SyncClient client;

    private final String type;
    private final String id;
    private final long eTag;
    private JSONObject cachedJson = null;

    public DeleteRequest(SyncClient client, String type, String id, long eTag) {
        // Only -1 is rejected for eTag, the value PdcSyncer.createRecord uses for a new record;
        // that case also reports "null parameters".
        if (client == null || type == null || id == null || eTag == -1) {
            throw new IllegalArgumentException("null parameters");
        }
        this.client = client;
        this.type = type;
        this.id = id;
        this.eTag = eTag;
    }

    @Override
    public JSONObject toJson() {
        if (cachedJson == null) {
            cachedJson = client.buildDeleteJson(this);
        }
        return cachedJson;
    }

    public long getETag() {
        return eTag;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
