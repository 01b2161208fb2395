package app.download;

import app.util.ByteFormatter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import stream.ProgressListener;

/**
 * Writes a download into a file at the positions given by seek.
 */
class FileChunkWriter implements RangeWriter {
    private final RandomAccessFile file;

    FileChunkWriter(File target) throws IOException {
        file = new RandomAccessFile(target, "rw");
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    @Override
    public void finish() {
        flush();
    }

    @Override
    public void flush() {
        try {
            file.getFD().sync();
        } catch (IOException e) {
            // the data stays in the file; only the sync to disk failed
        }
    }

    /** The hex SHA-1 of size bytes from position, read back from the file. */
    @Override
    public String digestRange(long position, long size) throws IOException {
        byte[] bytes = new byte[(int) size];
        file.seek(position);
        file.readFully(bytes);
        return ByteFormatter.sha1Hex(bytes);
    }

    @Override
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public int write(byte[] buf, int offset, int length, ProgressListener listener) throws IOException {
        file.write(buf, offset, length);
        if (listener != null) {
            listener.received(length);
        }
        return length;
    }
}
