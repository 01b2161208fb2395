package io;

import java.util.List;

/**
 * One file on its way to the storage, as the storage will keep it: its SHA-1, size and the SHA-1
 * of each block of blockSize bytes (the last one may be shorter).
 */
public class UploadFile {
    public final String sha1;
    public final long size;
    public final int blockSize;
    public final List<String> blockSha1s;

    public UploadFile(String sha1, long size, int blockSize, List<String> blockSha1s) {
        this.sha1 = sha1;
        this.size = size;
        this.blockSize = blockSize;
        this.blockSha1s = blockSha1s;
    }

    public long offset(int index) {
        return (long) index * blockSize;
    }

    public int length(int index) {
        return (int) Math.min(blockSize, size - offset(index));
    }
}
