/*
 * Implements SyncClient on top of ResponseParser, turning sync calls into HTTP requests for one
 * app and space. Changes, single-record and asset-download calls pass true as ResponseParser's
 * first argument, while batch, asset-upload and commit calls pass false. UrlBuilder supplies full
 * URLs for these direct requests. The build*Json methods produce batch entries of the form {path,
 * params}, where path is a relative record path without the server base. JSON errors are logged
 * and rethrown as SyncException in record code and as StorageException in asset code.
 */
package sync.adapter;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.sync2.ResponseParser;

import asset.AssetCommitInfo;
import asset.AssetUploadInfo;

import app.cloud.Asset;
import app.cloud.StorageException;
import app.cloud.SyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sync.ChangesRequest;
import sync.CreateRequest;
import sync.DeleteRequest;
import sync.GetRequest;
import sync.SyncClient;
import sync.SyncException;
import sync.SyncRequest;
import sync.UpdateRequest;
import sync.UploadBatch;

/**
 * Implementation of {@link SyncClient} to sync with the server.
 */

public class SyncServerAdapter implements SyncClient {
    /**
     * Returned as the dataset id and used with spaceId to build every URL and path.
     */
    private final String appId;
    /**
     * Returned as the account id.
     */
    private final String spaceId;
    private UrlBuilder urlBuilder;

    public SyncServerAdapter(String appId, String spaceId) {
        this.appId = appId;
        this.spaceId = spaceId;
        urlBuilder = new UrlBuilder();
    }

    @Override
    public String getDatasetId() {
        return appId;
    }

    @Override
    public String getAccountId() {
        return spaceId;
    }

    /**
     * Asks for at most 200 changes per call, and sends syncToken only when the request has one, so
     * a request without a token carries only the limit.
     */
    @Override
    public ChangesRequest.ChangesResult getChanges(ChangesRequest syncReq) throws SyncException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (syncReq.getSyncToken() != null) {
            params.put("syncToken", syncReq.getSyncToken());
        }

        params.put("limit", String.valueOf(200));
        ResponseParser.ApiResponse resp = ResponseParser.requestServer(true,
                urlBuilder.recordsUrl(appId, spaceId), params);
        ChangesRequest.ChangesResult result = ResponseParser.parseDownloadResult(resp);
        return result;
    }

    /**
     * Sends the whole batch in one request, with each SyncRequest's own toJson collected into a
     * JSON array under batchContent.
     */
    @Override
    public UploadBatch.UploadBatchResult sendBatch(UploadBatch batch) {
        HashMap<String, String> params = new HashMap<String, String>();
        JSONArray batchContents = new JSONArray();
        Iterator<?> iterator = batch.iterator();
        // The iterator is untyped, so each element is cast to SyncRequest; any other element type
        // fails with ClassCastException.
        while (iterator.hasNext()) {
            batchContents.put(((SyncRequest) iterator.next()).toJson());
        }

        params.put("batchContent", batchContents.toString());
        ResponseParser.ApiResponse resp = ResponseParser.requestServer(false,
                urlBuilder.batchUrl(appId, spaceId), params);
        UploadBatch.UploadBatchResult result = ResponseParser.parseBatchUploadResult(resp);
        return result;
    }

    @Override
    public GetRequest.GetResult getRecord(GetRequest getReq) throws SyncException {
        HashMap<String, String> params = new HashMap<String, String>();
        ResponseParser.ApiResponse resp = ResponseParser.requestServer(true,
                urlBuilder.recordUrl(appId, spaceId, getReq), params);
        GetRequest.GetResult result = ResponseParser.parseGetRecordResult(resp);
        return result;
    }

    @Override
    public JSONObject buildCreateJson(CreateRequest createReq) {
        try {
            JSONObject params = new JSONObject();
            params.put("record", buildCreateRecordJson(createReq));
            JSONObject json = new JSONObject();
            json.put("path", urlBuilder.createRecordsPath(appId, spaceId));
            json.put("params", params);
            return json;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getCreateJson error", e);
            // SyncException is thrown here without a throws clause, so it is unchecked and reaches
            // the caller of the batch build.
            throw new SyncException("getCreateJson error");
        }
    }

    @Override
    public JSONObject buildUpdateJson(UpdateRequest updateReq) {
        try {
            JSONObject params = new JSONObject();
            params.put("record", buildUpdateRecordJson(updateReq));
            params.put("eTag", updateReq.getETag());
            JSONObject json = new JSONObject();
            json.put("path", urlBuilder.updateRecordPath(appId, spaceId, updateReq));
            json.put("params", params);
            return json;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getUpdateJson error", e);
            throw new SyncException("getUpdateJson error");
        }
    }

    @Override
    public JSONObject buildDeleteJson(DeleteRequest deleteReq) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", deleteReq.getType());
            params.put("id", deleteReq.getId());
            params.put("eTag", deleteReq.getETag());
            JSONObject json = new JSONObject();
            json.put("path", urlBuilder.deleteRecordPath(appId, spaceId, deleteReq));
            json.put("params", params);
            return json;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getDeleteJson error", e);
            throw new SyncException("getDeleteJson error");
        }
    }

    /**
     * Build the create request for the new record.
     */
    private JSONObject buildCreateRecordJson(CreateRequest request) throws SyncException {
        // putOpt leaves out id, uniqueKey and parentId when they are null, so a create may omit
        // its id; assetList is sent only when it is non-empty, and status is always "normal".
        try {
            JSONObject record = new JSONObject();
            record.put("type", request.getType());
            record.putOpt("id", request.getId());
            record.putOpt("uniqueKey", request.getUniqueKey());
            record.putOpt("parentId", request.getParentId());
            record.put("contentJson", request.getContent());
            if (request.getAssets() != null && request.getAssets().length() != 0) {
                record.put("assetList", request.getAssets());
            }
            record.put("status", "normal");
            return record;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getCreateRecordJson error", e);
            throw new SyncException("getCreateRecordJson error");
        }
    }

    /**
     * Build the update request for the existing record.
     */
    private JSONObject buildUpdateRecordJson(UpdateRequest request) throws SyncException {
        try {
            JSONObject record = new JSONObject();
            record.put("type", request.getType());
            record.put("id", request.getId());
            record.putOpt("uniqueKey", request.getUniqueKey());
            record.putOpt("parentId", request.getParentId());
            record.put("contentJson", request.getContent());
            if (request.getAssets() != null && request.getAssets().length() != 0) {
                record.put("assetList", request.getAssets());
            }
            record.put("status", "normal");
            return record;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getUpdateRecordJson error", e);
            throw new SyncException("getUpdateRecordJson error");
        }
    }

    @Override
    public SyncResponse uploadAsset(String type, AssetUploadInfo assetInfo) throws StorageException {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        params.put("type", type);
        try {
            // Upload the asset info.
            JSONObject fullJson = new JSONObject();
            fullJson.put("storage", assetInfo.getStorage());
            params.put("fullJson", fullJson.toString());
            headers.put("X-SUPPORT-HTTPS", "true");
            Log.d("Pdc4SyncServerAdapter", "requestUploadAsset:" + params);
        } catch (JSONException e) {
            throw new StorageException("JSONException in requestUploadAsset", e);
        }
        ResponseParser.ApiResponse resp = null;
        try {
            resp = ResponseParser.requestServerWithBody(false,
                    urlBuilder.assetUploadUrl(appId, spaceId), headers, params);
        } catch (SyncException e) {
            Log.e("Pdc4SyncServerAdapter", "requestUploadAsset SyncException", e);
            throw new StorageException("SyncException in requestUploadAsset", e);
        }
        // Copies the parsed response's fields into a SyncResponse; the server code fills two of
        // its arguments.
        return new SyncResponse(resp.success, resp.description, resp.status,
                resp.code, resp.retryDelayMs, resp.reason, resp.code, resp.data);
    }

    @Override
    public SyncResponse prepareUpload(String assetId, AssetCommitInfo commitInfo)
            throws StorageException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", assetId);
        try {
            // Commit the asset info.
            JSONObject fullJson = new JSONObject();
            fullJson.put("storage", commitInfo.getStorage());
            params.put("fullJson", fullJson.toString());
            Log.d("Pdc4SyncServerAdapter", "commitAsset:" + params);

        } catch (JSONException e) {
            throw new StorageException("JSONException in commitAsset", e);
        }
        ResponseParser.ApiResponse resp = null;
        try {
            resp = ResponseParser.requestServer(false,
                    urlBuilder.commitAssetUrl(appId, spaceId), params);
        } catch (SyncException e) {
            Log.e("Pdc4SyncServerAdapter", "commitAsset SyncException", e);
            throw new StorageException("SyncException in commitAsset", e);
        }
        return new SyncResponse(resp.success, resp.description, resp.status,
                resp.code, resp.retryDelayMs, resp.reason, resp.code, resp.data);
    }

    @Override
    public SyncResponse downloadAsset(String assetId, Asset assetInfo) throws StorageException {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        params.put("type", assetInfo.type);
        params.put("id", assetId);
        headers.put("X-SUPPORT-HTTPS", "true");
        Log.d("Pdc4SyncServerAdapter", "requestDownload:" + params);
        ResponseParser.ApiResponse resp = null;
        try {
            resp = ResponseParser.requestServerWithBody(true,
                    urlBuilder.assetDownloadUrl(appId, spaceId, assetInfo), headers, params);
        } catch (SyncException e) {
            Log.e("Pdc4SyncServerAdapter", "requestDownload SyncException", e);
            throw new StorageException("SyncException in requestDownload", e);
        }
        return new SyncResponse(resp.success, resp.description, resp.status,
                resp.code, resp.retryDelayMs, resp.reason, resp.code, resp.data);
    }

}
