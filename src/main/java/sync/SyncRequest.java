/*
 * Common shape of a write request that can render itself as JSON, plus the per-item outcome a
 * batch reply reports for each request.
 */
package sync;

import org.json.JSONObject;

public interface SyncRequest {
    JSONObject toJson();

    public static class ItemResult extends BaseResult {
        // The record on server caused conflict, or the record on server with
        // newer version respectively.
        private ConflictPolicy conflictPolicy;
        /**
         * On a plain success, PdcSyncer hands this to onRecordUploaded as the new server record.
         */
        private SyncRecord uploadedRecord;
        /**
         * On a conflict, PdcSyncer passes this to onUploadConflict as the server's copy.
         */
        private SyncRecord serverRecord;

        public ItemResult(boolean isSuccess, String description, ResultCode code, int retryAfter,
                          long revisionWatermark, String reason, ConflictPolicy conflictPolicy,
                          SyncRecord uploadedRecord, SyncRecord serverRecord) {
            super(isSuccess, description, code, retryAfter, revisionWatermark, reason);
            this.conflictPolicy = conflictPolicy;
            this.uploadedRecord = uploadedRecord;
            this.serverRecord = serverRecord;
        }

        public SyncRecord getServerRecord() {
            return serverRecord;
        }

        public ConflictPolicy getConflictPolicy() {
            return conflictPolicy;
        }

        public SyncRecord getUploadedRecord() {
            return uploadedRecord;
        }
    }
}
