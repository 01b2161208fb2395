/*
 * Unchecked sync failure whose text is held in its own field and shown only through toString.
 */
package sync;

public class SyncException extends RuntimeException {
    protected String message;

    public SyncException (String message) {
        // super() leaves Throwable's message null, so getMessage returns null; any cause can only
        // come from initCause.
        super();
        this.message = message;
    }

    public String toString() {
        String typeName = this.getClass().getSimpleName();

        Throwable cause = this.getCause();
        if (cause != null) {
            typeName += "[" + cause.getClass().getSimpleName();

            if (cause.getMessage() != null) {
                typeName += ":" + cause.getMessage();
            }

            typeName += "]";
        }

        if (message == null) {
            return typeName;
        } else {
            return typeName + ",  " + message;
        }
    }
}
