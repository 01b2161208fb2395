package exception;

import app.transfer.TransferStep;

/**
 * A storage transfer that failed at one step; network tells a failure of the connection from a
 * refused or broken answer.
 */
public class TransferException extends Exception {
    public final TransferStep step;
    public final boolean network;

    public TransferException(TransferStep step, String message, Throwable cause, boolean network) {
        super(step + ": " + message, cause);
        this.step = step;
        this.network = network;
    }
}
