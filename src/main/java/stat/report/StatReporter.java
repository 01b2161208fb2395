/*
 * Process-wide singleton that is created lazily through a holder class. Its report methods have
 * empty bodies and isStatEnabled always returns false, so every report passed in is dropped.
 */
package stat.report;

public class StatReporter {
    private boolean enabled = false;
    private boolean verbose = false;

    public static StatReporter getInstance() {
        return InstanceHolder.get();
    }

    public boolean isStatEnabled(String eventName, String packageName) {
        return false;
    }

    public void reportNetSuccess(NetSuccessStatParam param) {
    }

    public void reportDownloadFileFailed(DownloadFileFailedStatParam param) {
    }

    public void reportEvent(StatEvent event) {
    }

    public void reportRecord(StatRecord record) {
    }

    private StatReporter() {
    }

    /**
     * The holder's static field is initialized on the first get, so creation is lazy and happens
     * once under JVM class-initialization rules.
     */
    private static abstract class InstanceHolder {
        private static final StatReporter INSTANCE = new StatReporter();

        static StatReporter get() {
            return INSTANCE;
        }
    }
}
