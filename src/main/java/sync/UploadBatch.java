/*
 * A list of write requests sent to the server in one call, together with the per-item results the
 * client returns for it.
 */
package sync;

import java.util.ArrayList;

//上传的批请求，其中每一项都是一个SyncRequest
public class UploadBatch extends ArrayList {
    private final SyncClient client;    //自己保留一个client，以便单独执行

    public static class UploadBatchResult extends BaseResult {
        /**
         * PdcSyncer reads item i as the outcome of the i-th request added to the batch.
         */
        private ArrayList items;

        public UploadBatchResult(boolean isSuccess, String description, ResultCode code, int retryAfter,
                                 long revisionWatermark, String reason, ArrayList items) {
            super(isSuccess, description, code, retryAfter, revisionWatermark, reason);
            this.items = items;
        }

        public SyncRequest.ItemResult getItem(int i) {
            return (SyncRequest.ItemResult) items.get(i);
        }

        public int itemCount() {
            // A null item list counts as zero items.
            return items == null ? 0 : items.size();
        }
    }

    public UploadBatch(SyncClient client) {
        if (client == null) {
            throw new IllegalArgumentException("null parameters");
        }
        this.client = client;
    }

    public UploadBatchResult fetchResult() {
        // Sends the whole current list on each call, so a retry resends it unchanged.
        return client.sendBatch(this);
    }
}
