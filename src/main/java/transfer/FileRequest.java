package transfer;

import app.io.FileSource;

import org.json.JSONObject;

import request.ChunkUploadRequest;

/**
 * One upload to the storage: its source and the upload state the server last returned.
 */
public class FileRequest {
    public final FileSource source;
    public final CallLogJsonCodec listener;
    public final FileTypes options;
    public final ChunkUploadRequest chunks;
    private JSONObject uploadState;
    private boolean needsUpload = true;

    public FileRequest(FileSource source, CallLogJsonCodec listener, FileTypes options,
            ChunkUploadRequest chunks) {
        this.source = source;
        this.listener = listener;
        this.options = options;
        this.chunks = chunks;
    }

    public boolean needsUpload() {
        return needsUpload;
    }

    /** Stores the server's state; no state means nothing is left to send. */
    public void setUploadState(JSONObject state) {
        uploadState = state;
        needsUpload = state != null;
    }

    public JSONObject getUploadState() {
        return uploadState;
    }
}
