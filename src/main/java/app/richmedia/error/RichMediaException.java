/*
 * General checked exception for rich media operations, built from a message, a cause, or both.
 */
package app.richmedia.error;

public class RichMediaException extends Exception{
    public RichMediaException(String detailMessage) {
        super(detailMessage);
    }

    public RichMediaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public RichMediaException(Throwable ex) {
        super(ex);
    }
}
