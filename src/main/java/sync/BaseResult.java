/*
 * Common status fields for every result type: success flag, message, ResultCode, a long watermark
 * and an optional reason. Subclasses add their own payload, and callers branch on isSuccess and
 * isRetriable.
 */
package sync;

import android.text.TextUtils;

public abstract class BaseResult {
    private boolean success;
    private String message;
    private ResultCode code;
    private int retryCount;
    private long timestamp;
    private String reason;

    public BaseResult(boolean isSuccess, String description, ResultCode code, int retryAfter, long revisionWatermark, String reason) {
        this.success = isSuccess;
        this.message = description;
        this.code = code;
        this.retryCount = retryAfter;
        this.timestamp = revisionWatermark;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Depends only on the code, not on the success flag.
     */
    public boolean isRetriable() {
        return code == ResultCode.RETRIABLE_ERROR;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ResultCode getCode() {
        return code;
    }

    public String getDescription() {
        // TextUtils.isEmpty treats null and "" alike; e.g. message "timeout" with reason "dns"
        // gives "timeout [reason : dns]".
        if (!TextUtils.isEmpty(this.reason)) {
            return this.message + " [reason : " + reason + "]";
        } else {
            return this.message;
        }
    }

    public String getReason() {
        return reason;
    }
}
