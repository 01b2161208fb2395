package app.richmedia.error;

/**
 * The file service could not write an uploaded chunk.
 */
public class FileWriteException extends RichMediaException {
    public FileWriteException(String detailMessage) {
        super(detailMessage);
    }
}
