/*
 * Fetches a single record by id through the client and wraps it in a GetResult with the usual
 * status fields; RequestFactory.fetchRecord is a one-call shortcut.
 */
package sync;

//命令Client根据id拉取数据
public class GetRequest {
    private final SyncClient client;
    private final String recordId;

    //获取数据的result专门写一个类
    public static class GetResult extends BaseResult {
        private final SyncRecord record;

        public GetResult(
                boolean success,
                String description,
                ResultCode code,
                int retryAfter,
                long revisionWatermark,
                String reason,
                SyncRecord record) {
            super(success, description, code, retryAfter, revisionWatermark, reason);
            this.record = record;
        }

        public SyncRecord getRecord() {
            return record;
        }
    }

    public GetRequest(SyncClient client, String recordId) {
        if (client == null || recordId == null) {
            throw new IllegalArgumentException("null parameters");
        }
        this.client = client;
        this.recordId = recordId;
    }

    public GetResult fetch() throws SyncException {
        // Returns the client's answer directly; SyncException is unchecked, so callers are not
        // forced to catch it.
        return client.getRecord(this);
    }

    public String getRecordId() {
        return recordId;
    }
}
