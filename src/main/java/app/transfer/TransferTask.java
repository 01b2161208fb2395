/*
 * Describes a file transfer job: its file location, size, hash, key and encryption data, the URLs
 * to use from a given offset, and its split into parts.
 */
package app.transfer;

import app.download.EncryptInfo;

public interface TransferTask {
    int getRetryLimit();

    String getFilePath();

    String[] getUrlsFrom(long offset);

    String getHash();

    EncryptInfo getEncryptionInfo();

    long getFileSize();

    int getPartCount();

    PartInfo getPart(int partIndex);

    byte[] getKey();

    long getContentLength();

    /**
     * The fields are final, but the urls array is kept as passed in, so its elements can still be
     * changed through the caller's reference.
     */
    public static class PartInfo {
        public final String name;
        public final String path;
        public final String[] urls;
        public final long size;

        public PartInfo(String partName, String partPath, String[] partUrls, long partSize) {
            this.name = partName;
            this.path = partPath;
            this.urls = partUrls;
            this.size = partSize;
        }
    }
}
