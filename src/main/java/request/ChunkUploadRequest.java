package request;

import R.E2eeException;

/**
 * How a file's blocks are sent: plain, or end-to-end encrypted.
 */
public class ChunkUploadRequest {
    public final boolean e2ee;

    private ChunkUploadRequest(boolean e2ee) {
        this.e2ee = e2ee;
    }

    public static class Factory {

        public static ChunkUploadRequest create(boolean e2ee) throws E2eeException {
            return new ChunkUploadRequest(e2ee);
        }
    }
}
