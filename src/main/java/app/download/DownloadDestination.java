package app.download;

import util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The constructor is private, so only classes nested here can extend it.
 */
public abstract class DownloadDestination {
    /*
      Local file target representation.
     */
    private final static class LocalFileTarget extends DownloadDestination {

        private final File file;

        LocalFileTarget(File file) {
            // length is captured once when the target is built and is not updated as data is
            // written. File.length gives 0 for a missing file.
            super(file, file.length());
            this.file = file;
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public RangeWriter openWriter() throws IOException, InterruptedException {
            return new FileChunkWriter(file);
        }

        @Override
        public void prepare(boolean shouldShrinkDestFile, long expectedFileSize) {
            if (file.exists()) {
                // An existing file is kept only when shrinking is allowed, it is not a directory,
                // and it is no larger than expected. For example, with 100 expected, 80 bytes on
                // disk is kept and 120 bytes is deleted.
                if (!shouldShrinkDestFile || file.isDirectory() || file.length() > expectedFileSize) {
                    if (!FileUtils.delete(file)) {
                        // A failed delete stops the download with an unchecked exception instead
                        // of writing over the old content.
                        throw new SecurityException("Failed delete target file. Can't download to dest path: " + file);
                    }
                }
            } else {
                // Only parent directories are created here. The file itself is left for the
                // writer.
                file.getParentFile().mkdirs();
            }
        }

        @Override
        public void setLastModified(long lastModified) {
            // Zero or negative times are skipped, which leaves the file's current modification
            // time unchanged.
            if (lastModified > 0) {
                file.setLastModified(lastModified);
            }
        }
    }

    public static DownloadDestination forFile(File file) {
        return new LocalFileTarget(file);
    }

    public final File file;
    public final long length;

    private DownloadDestination(File file, long length) {
        this.file = file;
        this.length = length;
    }

    /**
     * @return {@code true} if target destination already exists and {@code false} otherwise.
     */
    public abstract boolean exists();

    /**
     * @return new writer for downloading data to this target.
     */
    public abstract RangeWriter openWriter() throws IOException, InterruptedException;

    /**
     * Make initial preparations for download.
     * <ul>
     *     <li>An existing target is deleted if {@code shouldShrinkDestFile = false}, if it is a directory,
     *     or if it is larger than {@code expectedFileSize}.</li>
     *     <li>If the target does not exist, its parent directories are created.</li>
     * </ul>
     *
     * @param shouldShrinkDestFile whether an existing target may be kept.
     * @param expectedFileSize     the file size, fetched from server.
     */
    public abstract void prepare(boolean shouldShrinkDestFile, long expectedFileSize);

    public abstract void setLastModified(long lastModified);
}
