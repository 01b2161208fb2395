/*
 * Checked exception for a server response the caller could not use.
 */
package app.richmedia.error;

public class ResponseException extends Exception {
    public ResponseException(String detailMessage) {
        super(detailMessage);
    }
}
