/*
 * Turns JSON server replies into Asset objects, either from one reply with nested asset info or
 * from an array of flat entries.
 */
package app.cloud;

import sync.SyncException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssetParser {
    public static Asset parseAsset(String type,JSONObject object) throws JSONException {
        // A single reply nests assetId and size under "assetInfo", while existed sits at the top
        // level and defaults to false; a missing key throws JSONException.
        JSONObject fetchAsset = object.getJSONObject("assetInfo");
        return new Asset(type, fetchAsset.getString("assetId"), fetchAsset.getLong("size"), object.optBoolean("existed", false));
    }

    public static Asset[] parseAssetArray(JSONArray objects, String type) throws SyncException {
        int length = objects.length();
        Asset[] result = new Asset[length];
        // The first malformed element aborts the whole array with SyncException and no partial
        // result; an empty array yields an empty result.
        for(int i=0; i<length; i++){
            try {
                JSONObject object = objects.getJSONObject(i);
                result[i] = new Asset(type, object.getString("assetId"), object.getLong("size"),object.optBoolean("existed", false));
            } catch (JSONException e) {
                throw new SyncException("AssetUtils parseJSONArrayToEntities() JSONException");
            }
        }
        return result;
    }
}
