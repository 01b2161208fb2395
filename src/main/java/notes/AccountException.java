/*
 * Checked exception for a failed account row insert or update; it carries an optional cause and a
 * retriable flag, which defaults to true.
 */
package notes;

public class AccountException extends Exception {
    private Exception cause;
    private boolean retriable;

    public AccountException(String detailMessage) {
        this(detailMessage, null, true);
    }

    public AccountException(String detailMessage, Exception cause, boolean retriable) {
        super(detailMessage, cause);
        this.cause = cause;
        this.retriable = retriable;
    }
}
