package transfer;

/**
 * Options of a storage transfer; callers may pass null.
 */
public class FileTypes {
}
