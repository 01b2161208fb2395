package transfer;

import android.content.Context;

import app.download.DownloadDestination;

import asset.AssetCommitInfo;
import asset.AssetUploadInfo;

import exception.CloudSyncException;

import io.UploadFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage's block transfer. Only the server's upload state and download info are understood
 * here; moving the blocks themselves is not part of this build, so the transfers report a
 * CloudSyncException.
 */
public class CallLogEntry {
    private static CallLogEntry instance;

    private CallLogEntry() {
    }

    public static synchronized CallLogEntry getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogEntry();
        }
        return instance;
    }

    public ContactsUris parseDownloadInfo(JSONObject data) throws JSONException {
        return new ContactsUris(data.getJSONObject("storage"));
    }

    public JSONObject parseUploadState(JSONObject data) throws JSONException {
        return data.getJSONObject("storage");
    }

    public void download(DownloadDestination destination, ContactsUris info, CallLogJsonCodec listener,
            FileTypes options) throws CloudSyncException {
        throw new CloudSyncException("storage download is not available");
    }

    public UploadFile createUploadFile(FileRequest request) throws CloudSyncException {
        throw new CloudSyncException("storage upload is not available");
    }

    public void uploadBlocks(FileRequest request, UploadFile file) throws CloudSyncException {
        throw new CloudSyncException("storage upload is not available");
    }

    public AssetUploadInfo buildFetchParams(FileRequest request) {
        return new AssetUploadInfo(request.getUploadState());
    }

    public AssetCommitInfo buildCommitParams(FileRequest request) {
        return new AssetCommitInfo(request.getUploadState());
    }
}
