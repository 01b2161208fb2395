package sync;

import asset.AssetCommitInfo;
import asset.AssetUploadInfo;
import app.cloud.Asset;
import app.cloud.StorageException;
import app.cloud.SyncResponse;
import org.json.JSONObject;

/**
 * PdcSyncer reads the results of sendBatch and getChanges at once, so implementations must not
 * return null. sendBatch declares no checked exception, so its failures come back in the result.
 * The build methods are called once per request by toJson, which caches what they return.
 */
public interface SyncClient {
    /**
     * Send a read (fetch) request.
     *
     * @return changes
     * @throws SyncException
     */
    ChangesRequest.ChangesResult getChanges(ChangesRequest req) throws SyncException;

    /**
     * @return record in given request
     * @throws SyncException
     */
    GetRequest.GetResult getRecord(GetRequest req) throws SyncException;

    /**
     * Send a batch of write requests.
     *
     * @return the result of the batch.
     */
    UploadBatch.UploadBatchResult sendBatch(UploadBatch batch);

    /**
     * Tell the server to be aware of the asset.
     */
    SyncResponse prepareUpload(String assetId, AssetCommitInfo commitInfo) throws StorageException;

    /**
     * Ask the server where an asset of a record is downloaded from.
     */
    SyncResponse downloadAsset(String assetId, Asset asset) throws StorageException;

    /**
     * Ask the server whether an asset is there already, or where its blocks are uploaded.
     */
    SyncResponse uploadAsset(String assetId, AssetUploadInfo uploadInfo) throws StorageException;

    /**
     * Build the JSON of a create request.
     */
    JSONObject buildCreateJson(CreateRequest req);

    /**
     * Build the JSON of a delete request.
     */
    JSONObject buildDeleteJson(DeleteRequest req);

    /**
     * Build the JSON of an update request.
     */
    JSONObject buildUpdateJson(UpdateRequest req);

    /**
     * Get account Id
     */
    String getAccountId();

    /**
     * Get dataset Id
     */
    String getDatasetId();
}
