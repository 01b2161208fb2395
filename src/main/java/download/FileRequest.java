package download;

import app.download.DownloadDestination;
import app.transfer.TransferStep;

import exception.CloudSyncException;
import exception.TransferException;

import java.io.File;

import network.NetworkErrors;

import org.json.JSONException;

import params.TransferParams;

import request.ChunkUploadRequest;

import stream.ProgressListener;

import transfer.CallLogEntry;
import transfer.FileTypes;

/**
 * A download of one file from the storage a business server described, through the storage
 * transfer, with the request's options (its User-Agent).
 */
public class FileRequest {
    private final ChunkUploadRequest request;

    public FileRequest(ChunkUploadRequest request) {
        this.request = request;
    }

    /**
     * Writes the file the params describe to file, telling the listener the total and then each
     * piece written. Without overwrite an existing file is refused.
     */
    public void download(File file, boolean overwrite, ProgressListener listener, TransferParams params)
            throws TransferException, InterruptedException {
        if (!overwrite && file.exists()) {
            throw new TransferException(TransferStep.DOWNLOAD_PREPARE, file.getPath() + " exists", null, false);
        }
        FileTypes options = new FileTypes();
        options.userAgent = request.getOption(ChunkUploadRequest.OPTION_USER_AGENT);
        try {
            CallLogEntry.getInstance(null).download(DownloadDestination.forFile(file), params.toTask(),
                    listener, options);
        } catch (JSONException e) {
            throw new TransferException(TransferStep.DOWNLOAD_PREPARE, "bad storage", e, false);
        } catch (NetworkErrors e) {
            throw new TransferException(TransferStep.DOWNLOAD_GET_CONTENT, e.getMessage(), e, true);
        } catch (CloudSyncException e) {
            if (e.getCause() instanceof TransferException) {
                throw (TransferException) e.getCause();
            }
            throw new TransferException(TransferStep.DOWNLOAD_GET_CONTENT, e.getMessage(), e, false);
        }
    }
}
