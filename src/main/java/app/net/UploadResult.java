/*
 * Turns an upload reply JSON into an immutable result holding the file ID, share ID, expiration
 * and download link.
 */
package app.net;

import android.text.TextUtils;

import org.json.JSONObject;

public class UploadResult {

    /** The file ID */
    public final String fileId;

    /** The share ID */
    public final String shareId;

    /** The expiration time */
    public final long expireAt;

    /** The download link */
    public final String downloadUrl;

    private UploadResult(String fileId, String shareId, long expireAt,
            String downloadUrl) {
        this.fileId = fileId;
        this.shareId = shareId;
        this.expireAt = expireAt;
        this.downloadUrl = downloadUrl;
    }

    public static UploadResult fromJson(JSONObject res) {
        String fileId = res.optString("fileId", null);
        String shareId = res.optString("shareId", null);
        String downloadUrl = res.optString("downloadurl", null);
        // A missing expireAt gives 0, and the link is read from the lowercase downloadurl key.
        long expiration = res.optLong("expireAt", 0);
        // Returns null only when both IDs are missing or empty; otherwise either one may still be
        // null.
        if (!(TextUtils.isEmpty(fileId) && TextUtils.isEmpty(shareId)))
            return new UploadResult(fileId, shareId, expiration, downloadUrl);
        else
            return null;
    }
}
