/*
 * Stand-in for the vendor OS framework's cloud service failure. Unchecked here: nothing in the app
 * declares it, callers only catch it.
 */
package miui.cloud.exception;

public class CloudServiceFailureException extends RuntimeException {
    public CloudServiceFailureException(String message) {
        super(message);
    }
}
