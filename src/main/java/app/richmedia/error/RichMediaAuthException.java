package app.richmedia.error;

/**
 * The file service refused the account's credentials.
 */
public class RichMediaAuthException extends RichMediaException {
    public RichMediaAuthException(String detailMessage) {
        super(detailMessage);
    }
}
