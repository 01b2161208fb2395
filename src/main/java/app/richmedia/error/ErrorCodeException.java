/*
 * Checked exception carrying an integer error code, with a message such as errorCode: 404 for code
 * 404.
 */
package app.richmedia.error;

public class ErrorCodeException extends Exception {
    private final int errorCode;
    
    public ErrorCodeException(int errorCode) {
        super("errorCode: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
