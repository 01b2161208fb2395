package asset;

import org.json.JSONObject;

/**
 * The storage description sent when asking the record engine where an asset goes.
 */
public class AssetUploadInfo {
    private final JSONObject storage;

    public AssetUploadInfo(JSONObject storage) {
        this.storage = storage;
    }

    public JSONObject getStorage() {
        return storage;
    }
}
