/*
 * Asks the client for the page of changes after a sync token and carries the answer: the records,
 * the token to resume from, a watermark and whether more pages follow. PdcSyncer.download3 builds
 * one request per page and feeds each page's next token into the next request until isMore is
 * false.
 */
package sync;

import java.util.ArrayList;

//拉取数据变更的请求
public class ChangesRequest {
    private final SyncClient client;
    private final String syncToken;

    // 拉取变更的结果
    public static class ChangesResult extends BaseResult {
        /**
         * Separate from the base class timestamp; this is the value download3 stores as the
         * watermark after a page.
         */
        private long watermark; // 版本水印
        private String nextToken;   // 当前拉取结果的结束Token，也是下一次拉取的起始token
        private boolean more;   // 是否还有更多数据未拉取
        private ArrayList records;

        public ChangesResult(
                boolean isSuccess,
                String description,   //对结果的描述
                ResultCode code,
                int retryAfter,       //如果出错，重试的等待时间
                long revisionWatermark,
                String reason,
                long watermark,
                String nextToken,
                boolean more,
                ArrayList records) {
            super(isSuccess, description, code, retryAfter, revisionWatermark, reason);
            this.watermark = watermark;
            this.nextToken = nextToken;
            this.more = more;
            this.records = records;
        }

        public SyncRecord getRecord(int i) {
            // Unchecked cast: the list is expected to hold only SyncRecord objects.
            return (SyncRecord) records.get(i);
        }

        public int getRecordCount() {
            // A null list reads as an empty page.
            return records == null ? 0 : records.size();
        }

        public String getNextToken() {
            return nextToken;
        }

        public long getWatermark() {
            return watermark;
        }

        public boolean isMore() {
            return more;
        }
    }

    public ChangesRequest(SyncClient client, String syncToken) {
        if (client == null) {
            // The token may be null, as on a first download with nothing stored.
            throw new IllegalArgumentException("null parameters");
        }
        this.client = client;
        this.syncToken = syncToken;
    }

    public ChangesResult fetch() throws SyncException {
        return client.getChanges(this);
    }

    public String getSyncToken() {
        return syncToken;
    }
}
