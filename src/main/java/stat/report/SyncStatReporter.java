/*
 * Process-wide singleton for sync result reports, reached through getInstance; reportSyncResult
 * has an empty body, so each call has no effect.
 */
package stat.report;

public class SyncStatReporter {
    private boolean enabled = false;
    private boolean verbose = false;

    public static SyncStatReporter getInstance() {
        return InstanceHolder.get();
    }

    public void reportSyncResult(String syncType, long syncStartTime, long syncTimeCost, int syncResultCode, String server) {
    }

    private SyncStatReporter() {
    }

    /**
     * The holder class is initialized only on the first get, so the instance is built lazily and
     * only once.
     */
    private static abstract class InstanceHolder {
        private static final SyncStatReporter INSTANCE = new SyncStatReporter();

        static SyncStatReporter get() {
            return INSTANCE;
        }
    }
}
