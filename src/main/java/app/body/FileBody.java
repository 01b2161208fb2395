/*
 * Supplies an upload body backed by a file on disk. Each open() creates a new stream at the start
 * of the file, and length() reads the file's current size.
 */
package app.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An upload body read from a file.
 */
public class FileBody extends StreamBody {
    private final File file;

    public FileBody(File file) throws FileNotFoundException {
        // Rejects missing paths and directories when the object is built.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.file = file;
    }

    @Override
    public InputStream open() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long length() {
        return file.length();
    }
}
