package app.richmedia.error;

/**
 * The file service would not take the body, for example because the file is too large.
 */
public class BodyParseException extends RichMediaException {
    public BodyParseException(String detailMessage) {
        super(detailMessage);
    }
}
