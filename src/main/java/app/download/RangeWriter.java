/*
 * Writer for downloaded bytes at chosen file positions: seek sets the offset, write reports
 * progress, digestRange returns a digest string for a span.
 */
package app.download;

import java.io.IOException;

import stream.ProgressListener;

public interface RangeWriter {
    void close() throws IOException;

    void finish();

    void flush();

    String digestRange(long position, long size) throws IOException;

    void seek(long position) throws IOException;

    int write(byte[] buf, int offset, int length, ProgressListener listener) throws IOException;
}
