package transfer;

import app.io.FileSource;

import io.UploadFile;

import org.json.JSONObject;

import request.ChunkUploadRequest;

/**
 * One upload to the storage: its source, the file as last prepared, and the upload state the
 * server last returned (its upload id and the blocks it still wants, with where they go).
 */
public class FileRequest {
    public final FileSource source;
    public final CallLogJsonCodec listener;
    public final FileTypes options;
    public final ChunkUploadRequest chunks;
    UploadFile file;
    private JSONObject uploadState;
    private boolean needsUpload = true;

    public FileRequest(FileSource source, CallLogJsonCodec listener, FileTypes options,
            ChunkUploadRequest chunks) {
        this.source = source;
        this.listener = listener;
        this.options = options;
        this.chunks = chunks;
    }

    /** True until every block the last upload state asked for has been sent. */
    public boolean needsUpload() {
        return needsUpload;
    }

    public void setUploadState(JSONObject state) {
        uploadState = state;
        needsUpload = true;
    }

    JSONObject getUploadState() {
        return uploadState;
    }

    void blocksSent() {
        needsUpload = false;
    }
}
