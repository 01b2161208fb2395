package util;

import java.io.File;

/**
 * File helpers.
 */
public abstract class FileUtils {

    /** Deletes a file or a directory with its content; true when nothing is left. */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
