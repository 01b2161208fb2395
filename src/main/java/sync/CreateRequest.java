/*
 * Immutable description of one record creation. The SyncClient produces its JSON form on first
 * use, and that JSON is then reused. PdcSyncer builds it through RequestFactory when a record's
 * eTag is zero or negative.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreateRequest implements SyncRequest {
    private final SyncClient client;

    private final String type;
    private final String id;
    private final String uniqueKey;
    private final String parentId;
    private final JSONObject content;
    // The format of each item is:
    // {
    //      assetId: <string>
    //      size: <number>
    // }
    private final JSONArray assets;
    /**
     * Filled lazily by toJson; once built, later changes to the content object are not reflected.
     */
    private JSONObject cachedJson = null;

    public CreateRequest(SyncClient client, String type, String id, String uniqueKey, String parentId, JSONObject content) {
        // Passes null assets, so the client gets a create without an asset array.
        this(client, type, id, uniqueKey, parentId, content, null);
    }

    @Override
    public JSONObject toJson() {
        if (cachedJson == null) {
            cachedJson = client.buildCreateJson(this);
        }
        return cachedJson;
    }

    public CreateRequest(SyncClient client, String type, String id, String uniqueKey, String parentId, JSONObject content, JSONArray assets) {
        // id, uniqueKey and parentId may be null; only client, type and content are required.
        if (client == null || type == null || content == null) {
            throw new IllegalArgumentException("null parameters");
        }

        this.client = client;
        this.type = type;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.content = content;
        this.assets = assets;
    }

    public JSONArray getAssets() {
        return assets;
    }

    public JSONObject getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }
}
