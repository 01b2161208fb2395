package app.body;

import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an upload, read as a stream.
 */
public abstract class StreamBody {

    public abstract InputStream open() throws IOException;

    public abstract long length();
}
