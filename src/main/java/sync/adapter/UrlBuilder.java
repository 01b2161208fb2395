/*
 * Builds the server addresses for record and asset operations of one app and space. The URL
 * methods put BuildFlags.Server.baseUrl in front and are used for direct requests; the Path
 * methods leave it out and are used inside batch entries. Every id is encoded with URLEncoder, so
 * a spaceId of "a b" becomes "a+b" in the address.
 */
package sync.adapter;

import app.build.BuildFlags;

import java.net.URLEncoder;

import app.cloud.Asset;

import sync.DeleteRequest;
import sync.GetRequest;
import sync.UpdateRequest;

public class UrlBuilder {
    /**
     * Full URL to which whole batches of record requests are sent.
     */
    public String batchUrl(String appId, String spaceId) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/batch",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId));
    }

    public String commitAssetUrl(String appId, String spaceId) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/commit",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId));
    }

    /**
     * Relative path used in create batch entries; the base URL is left out.
     */
    public String createRecordsPath(String appId, String spaceId) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId));
    }

    /**
     * Relative delete path for one record, built from the request's id.
     */
    public String deleteRecordPath(String appId, String spaceId, DeleteRequest getReq) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/delete",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId),
                URLEncoder.encode(getReq.getId()));
    }

    /**
     * Full URL for listing changed records, as used by getChanges.
     */
    public String recordsUrl(String appId, String spaceId) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records", 
                URLEncoder.encode(appId), URLEncoder.encode(spaceId));
    }

    public String recordUrl(String appId, String spaceId, GetRequest getReq) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId),
                URLEncoder.encode(getReq.getRecordId()));
    }

    /**
     * Full URL for one asset, built from the asset's assetId.
     */
    public String assetDownloadUrl(String appId, String spaceId, Asset assetInfo) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/%s",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId),
                URLEncoder.encode(assetInfo.assetId));
    }

    public String assetUploadUrl(String appId, String spaceId) {
        return String.format(BuildFlags.Server.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/upload",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId));
    }

    /**
     * Relative update path for one record, built from the request's id.
     */
    public String updateRecordPath(String appId, String spaceId, UpdateRequest getReq) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/update",
                URLEncoder.encode(appId), URLEncoder.encode(spaceId),
                URLEncoder.encode(getReq.getId()));
    }

}
