/*
 * Checked exception that carries only a message; push2 logs it and then clears that slot's bind
 * id.
 */
package calllog.sync;

public class CallLogPushException extends Exception {
    public CallLogPushException(String message) {
        super(message);
    }
}
