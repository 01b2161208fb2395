package asset;

import org.json.JSONObject;

/**
 * The storage description sent when committing an uploaded asset to the record engine.
 */
public class AssetCommitInfo {
    private final JSONObject storage;

    public AssetCommitInfo(JSONObject storage) {
        this.storage = storage;
    }

    public JSONObject getStorage() {
        return storage;
    }
}
