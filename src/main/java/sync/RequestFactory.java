/*
 * Thin factory bound to one SyncClient that builds create, update and delete requests, batches,
 * and one-shot get and change fetches. The asset variants turn Asset arrays into the JSON array
 * form the request classes store, each entry holding assetId and size. PdcSyncer.buildRequest
 * makes a new factory per record and uses only the asset variants.
 */
package sync;

import android.util.Log;

import app.cloud.Asset;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncClient的封装类，按照流程先准备request处理
 */
// 客户端请求工厂，是对SyncClient中对服务器的响应发送的再一次封装

public class RequestFactory {

    //RequestFactory要依赖一个SyncClient对象来发送请求
    public final SyncClient client;

    //由传入的SyncClient创建
    public RequestFactory(SyncClient client) {
        // No null check here; the request constructors reject a null client when they are built.
        this.client = client;
    }

    // push时，根据record内容创建对应的请求

    //新建一个create请求
    public CreateRequest newCreateRequest(String type, String id, String uniqueKey, String parentId, JSONObject content) {
        // Uses the constructor that leaves assets null.
        return new CreateRequest(client, type, id, uniqueKey, parentId, content);
    }

    public CreateRequest newCreateRequestWithAssets(String type, String id, String uniqueKey, String parentId, JSONObject content, Asset... assets) {
        // A null Asset array, including one passed straight through from a record without assets,
        // yields null rather than an empty array.
        JSONArray assetJsonArray = buildAssetArray(assets); //处理Asset使JSON
        return new CreateRequest(client, type, id, uniqueKey, parentId, content, assetJsonArray);
    }

    public DeleteRequest newDeleteRequest(String type, String id, long eTag) {
        return new DeleteRequest(client, type, id, eTag);
    }

    public UpdateRequest newUpdateRequest(String type, String id, String uniqueKey, String parentId, JSONObject content, long eTag) {
        // An eTag of -1 is rejected by UpdateRequest.
        return new UpdateRequest(client, type, id, uniqueKey, parentId, content, eTag);
    }

    public UpdateRequest newUpdateRequestWithAssets(String type, String id, String uniqueKey, String parentId, JSONObject content, long eTag, Asset... assets) {
        JSONArray assetJsonArray = buildAssetArray(assets);
        return new UpdateRequest(client, type, id, uniqueKey, parentId, content, eTag, assetJsonArray);
    }

    public UploadBatch newUploadBatch() {
        return new UploadBatch(client);
    }

    // 拉取单条记录或变更
    public GetRequest.GetResult fetchRecord(String id) throws SyncException {
        return new GetRequest(client, id).fetch();
    }

    public ChangesRequest.ChangesResult fetchChanges(String syncToken) throws SyncException {
        return new ChangesRequest(client, syncToken).fetch();
    }

    // If assets is not null, return a JSON array; otherwise return null.
    private JSONArray buildAssetArray(Asset... assets) {
        // Logs a warning and returns null, so the request is built without an asset array.
        if (assets == null) {
            Log.w("SyncFactory", "getAssetJsonArray() with null argument, handled.");
            return null;
        }

        JSONArray assetJsonArray = new JSONArray();

        for (final Asset asset : assets) {
            // Each asset becomes {assetId, size}, matching the format noted on the request fields.
            JSONObject content = new JSONObject();
            try {
                content.put("assetId", asset.assetId);
                content.put("size", asset.size);
                assetJsonArray.put(content);
            } catch (JSONException e) {
                Log.e("SyncFactory", "JSONException in getAssetJsonArray()", e);
                assetJsonArray = null;
            }
        }

        return assetJsonArray;
    }
}
