/*
 * Adds an int result code and a JSON data payload to a BaseResult.
 */
package app.cloud;

import org.json.JSONObject;

import sync.BaseResult;
import sync.ResultCode;

public class SyncResponse extends BaseResult {
    /**
     * Package-private so AssetUploader reads resultCode and data directly.
     */
    int resultCode;
    JSONObject data;

    public SyncResponse(boolean result, String description, ResultCode code, int errorSubCode,
                        long delay, String isRetriable, int resultCode, JSONObject data) {
        super(result, description, code, errorSubCode, delay, isRetriable);
        this.resultCode = resultCode;
        this.data = data;
    }
}
