/*
 * Describes an update of an existing record identified by type, id and eTag, with new content and
 * optional assets. The SyncClient turns it into JSON on the first toJson call, and that JSON is
 * kept for later calls.
 */
package sync;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateRequest implements SyncRequest {
    private final SyncClient client;

    private final String type;
    private final String id;
    private final String uniqueKey;
    private final String parentId;
    private final JSONObject content; //message body
    private final long eTag;
    // The format of each item is:
    // {
    //      assetId: <string>
    //      size: <number>
    // }
    private final JSONArray assets;
    /**
     * Built once by the client; it is not rebuilt if the content is changed afterwards.
     */
    private JSONObject cachedJson = null;

    public UpdateRequest(SyncClient client, String type, String id, String uniqueKey, String parentId, JSONObject content, long eTag) {
        this(client, type, id, uniqueKey, parentId, content, eTag, null);
    }

    //序列化为JSON，结果会被缓存
    @Override
    public JSONObject toJson() {
        if (cachedJson == null) {
            cachedJson = client.buildUpdateJson(this);
        }
        return cachedJson;
    }

    public UpdateRequest(SyncClient client, String type, String id, String uniqueKey, String parentId, JSONObject content, long eTag, JSONArray assets) {
        // Unlike a create, id and content are both required. eTag is rejected only when it equals
        // -1, so 0 passes here even though PdcSyncer would route such a record to create.
        if (client == null || type == null || id == null || content == null || eTag == -1) {
            throw new IllegalArgumentException("null parameters");
        }

        this.client = client;
        this.type = type;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.content = content;
        this.eTag = eTag;
        // May be null; RequestFactory passes null when the record has no assets.
        this.assets = assets;
    }

    public JSONArray getAssets() {
        return assets;
    }

    public JSONObject getContent() {
        return content;
    }

    public long getETag() {
        return eTag;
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
