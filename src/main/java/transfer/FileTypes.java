package transfer;

/**
 * Options of a storage transfer; callers may pass null.
 */
public class FileTypes {
    /** The User-Agent of the storage requests; null for the app's own. */
    public String userAgent;
}
