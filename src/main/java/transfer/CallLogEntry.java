/*
 * Moves one asset's bytes between the device and block storage. A download runs parseDownloadInfo,
 * then download, which walks the parts in order: fetchPart gets and checks each part, and the
 * bytes are then end-to-end decrypted if needed and written at their offset. An upload must call
 * createUploadFile first, because it sets request.file, which buildFetchParams, buildCommitParams
 * and readBlock's callers depend on. uploadBlocks then sends what the request's upload state
 * lists. Every HTTP call goes through request, which holds the whole response in memory. The
 * shared instance keeps no per-transfer state; that lives in FileRequest and ContactsUris.
 */
package transfer;

import android.content.Context;
import android.util.Log;

import app.download.DownloadDestination;
import app.download.EncryptInfo;
import app.download.RangeWriter;
import app.io.ResettableInputEntity;
import app.transfer.E2eeTransferDecoder;
import app.transfer.KeyedStreamDecoder;
import app.transfer.NoopDecoder;
import app.transfer.ProgressTracker;
import app.transfer.TransferStep;
import app.transfer.TransferTask;
import app.util.ByteFormatter;

import asset.AssetCommitInfo;
import asset.AssetUploadInfo;

import exception.CloudSyncException;
import exception.TransferException;

import http.HttpClient;

import io.UploadFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import network.NetworkErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import R.E2eeException;

import stream.ProgressListener;
import stream.StreamDecoder;

/**
 * The storage's block transfer. An upload describes the file (SHA-1, size, block SHA-1s) to the
 * record engine, which answers with the blocks it still wants and their URLs; each is sent there
 * as the request body. A download reads the blocks from the URLs the record engine gave, undoes
 * the storage's stream key and the file's end-to-end encryption, checks each block's SHA-1 and
 * writes it at its place in the destination.
 */
public class CallLogEntry {
    private static final String TAG = "StorageTransfer";
    /** Blocks are 4 MiB, a multiple of the cipher block, so each starts on a counter boundary. */
    static final int BLOCK_SIZE = 4 * 1024 * 1024;
    /**
     * Used for both the connect and the read timeout, so a stall of 30 seconds in either phase
     * raises an IOException, which request turns into a TransferException.
     */
    private static final int TIMEOUT_MS = 30000;

    private static CallLogEntry instance;

    private CallLogEntry() {
    }

    /**
     * Synchronized so that concurrent first calls still share one instance; the context argument
     * is not stored.
     */
    public static synchronized CallLogEntry getInstance(Context context) {
        if (instance == null) {
            instance = new CallLogEntry();
        }
        return instance;
    }

    /**
     * Throws JSONException when "storage" or any required field inside it is missing, before any
     * transfer starts.
     */
    public ContactsUris parseDownloadInfo(JSONObject data) throws JSONException {
        return new ContactsUris(data.getJSONObject("storage"));
    }

    /**
     * Returns the storage object as is, ready for FileRequest.setUploadState.
     */
    public JSONObject parseUploadState(JSONObject data) throws JSONException {
        return data.getJSONObject("storage");
    }

    public void download(DownloadDestination destination, ContactsUris info, ProgressListener listener,
            FileTypes options) throws CloudSyncException, NetworkErrors, InterruptedException {
        StreamDecoder decoder;
        StreamDecoder fileDecoder = null;
        try {
            // A file with no stream key still passes through a decoder, so fetchPart can always
            // call skip and decode.
            decoder = info.getKey() == null ? new NoopDecoder() : new KeyedStreamDecoder(info.getKey());
            EncryptInfo encryptInfo = info.getEncryptionInfo();
            if (encryptInfo != null) {
                // The record key must be decrypted before getRecordKey can feed the file decoder.
                encryptInfo.decryptRecordKey();
                fileDecoder = new E2eeTransferDecoder(encryptInfo.getRecordKey(),
                        encryptInfo.getRecordIV(), Cipher.DECRYPT_MODE);
            }
        } catch (InvalidKeyException | E2eeException e) {
            throw new CloudSyncException(e);
        }
        ProgressListener progress = null;
        if (listener != null) {
            progress = new ProgressTracker(listener, true).openTracker(0);
            progress.setReceiveTotal(info.getFileSize());
        }
        // The destination is sized before the writer opens, because parts are written by seek
        // rather than appended.
        destination.prepare(false, info.getFileSize());
        try {
            RangeWriter writer = destination.openWriter();
            try {
                long offset = 0;
                // The offset is summed from the lengths actually received, so parts must come in
                // file order. For example, parts of 4 MiB and 1 MiB are written at 0 and 4194304,
                // and the loop ends at 5242880.
                for (int i = 0; i < info.getPartCount(); i++) {
                    TransferTask.PartInfo part = info.getPart(i);
                    byte[] data = fetchPart(info, part, offset, decoder, options);
                    if (fileDecoder != null) {
                        // The one file decoder serves every part, so it is moved to the part's
                        // absolute offset before each decode.
                        fileDecoder.skip(offset);
                        fileDecoder.decode(data, 0, data.length);
                    }
                    writer.seek(offset);
                    writer.write(data, 0, data.length, progress);
                    offset += data.length;
                }
                // Catches parts whose lengths do not add up to the announced size. The check runs
                // after every write, so finish is not reached and only close runs.
                if (offset != info.getFileSize()) {
                    throw new CloudSyncException("downloaded " + offset + " of " + info.getFileSize() + " bytes");
                }
                writer.finish();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new CloudSyncException(new TransferException(TransferStep.DOWNLOAD_WRITE_FILE,
                    destination.file.getPath(), e, false));
        }
    }

    // One part as stored, tried up to the task's retry limit over its URLs; its SHA-1 is checked
    // after the stream key is undone.
    private byte[] fetchPart(TransferTask task, TransferTask.PartInfo part, long offset,
            StreamDecoder decoder, FileTypes options) throws CloudSyncException, NetworkErrors {
        TransferException last = null;
        // Attempts rotate through the part's URLs. With the retry limit of 3 and two URLs, the
        // order is url0, url1, url0.
        for (int attempt = 0; attempt < task.getRetryLimit(); attempt++) {
            String url = part.urls[attempt % part.urls.length];
            try {
                byte[] data = request("GET", url, null, TransferStep.DOWNLOAD_GET_CONTENT, options);
                // decode advances the decoder, so each attempt resets it to the part's start
                // first. Otherwise a retry would be decoded at the wrong position.
                decoder.skip(offset);
                decoder.decode(data, 0, data.length);
                // The SHA-1 is taken after the stream key is undone but before any end-to-end
                // decryption, which matches how createUploadFile hashes the encoded blocks.
                if (part.name.equals(ByteFormatter.sha1Hex(data))) {
                    return data;
                }
                last = new TransferException(TransferStep.DOWNLOAD_VERIFY_FILE,
                        "part " + part.path + " does not match its SHA-1", null, false);
            } catch (TransferException e) {
                last = e;
            }
            Log.w(TAG, "download: " + last.getMessage());
        }
        // Whether the error is reported as a network error depends only on the last attempt's
        // failure.
        if (last.network) {
            throw new NetworkErrors(last.getMessage(), 0);
        }
        throw new CloudSyncException(last);
    }

    /**
     * Reads the source once and describes it as the storage will keep it; the request keeps the
     * result for the record engine's requests that follow.
     */
    public UploadFile createUploadFile(FileRequest request) throws CloudSyncException {
        if (request.source.isUnreadable()) {
            throw new CloudSyncException("can't read " + request.source.path);
        }
        List<String> blocks = new ArrayList<String>();
        long size = 0;
        try (InputStream in = request.source.openStream()) {
            MessageDigest whole = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[BLOCK_SIZE];
            int length;
            // readFully fills the buffer unless the stream ends, so every block but the last is
            // exactly BLOCK_SIZE. A 10 MiB file gives blocks of 4, 4 and 2 MiB. The loop stops
            // when readFully returns 0.
            while ((length = readFully(in, buffer)) > 0) {
                // Each block is encoded with its plain-byte offset. The whole-file and block
                // hashes cover the encoded bytes, while size counts plain bytes.
                byte[] block = request.chunks.encode(Arrays.copyOf(buffer, length), size);
                whole.update(block);
                blocks.add(ByteFormatter.sha1Hex(block));
                size += length;
            }
            // Stored on the request because the later parameter builders read request.file instead
            // of taking it as an argument.
            request.file = new UploadFile(ByteFormatter.digestToString(whole.digest()), size, BLOCK_SIZE, blocks);
            return request.file;
        } catch (IOException | E2eeException | NoSuchAlgorithmException e) {
            throw new CloudSyncException(new TransferException(TransferStep.UPLOAD_GET_FILE_INFO,
                    request.source.path, e, false));
        }
    }

    /**
     * Sends the blocks the last upload state asks for. Without a state nothing is sent yet; a block
     * that fails is left for the next round, when the record engine says again what it lacks.
     */
    public void uploadBlocks(FileRequest request, UploadFile file) throws CloudSyncException {
        JSONObject state = request.getUploadState();
        if (state == null) {
            return;
        }
        ProgressListener progress = null;
        if (request.listener != null) {
            progress = new ProgressTracker(request.listener, false).openTracker(0);
            progress.setSendTotal(file.size);
        }
        // A state with no "blocks" array sends nothing, leaves sent true, and so marks the request
        // as done.
        JSONArray wanted = state.optJSONArray("blocks");
        boolean sent = true;
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            JSONObject block = wanted.optJSONObject(i);
            try {
                int index = block.getInt("index");
                byte[] data = readBlock(request, file, index);
                request("PUT", block.getString("url"),
                        new ResettableInputEntity(new ByteArrayInputStream(data), data.length),
                        TransferStep.UPLOAD_REQUEST_XMS_HTTP, request.options);
                if (progress != null) {
                    progress.sended(data.length);
                }
            } catch (TransferException | JSONException e) {
                // i is the position in the wanted list, not the block's "index" value.
                Log.w(TAG, "upload: block " + i + " not sent: " + e.getMessage());
                sent = false;
            }
        }
        // A single failed block keeps needsUpload true, so the caller goes through another round.
        if (sent) {
            request.blocksSent();
        }
    }

    private static byte[] readBlock(FileRequest request, UploadFile file, int index) throws CloudSyncException {
        try (InputStream in = request.source.openStream()) {
            // The source is reopened for each block and skipped forward to it. skip may move fewer
            // bytes than asked, hence the loop, and a zero or negative result means the source now
            // ends early.
            long skip = file.offset(index);
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped <= 0) {
                    throw new IOException("source is shorter than before");
                }
                skip -= skipped;
            }
            byte[] data = new byte[file.length(index)];
            // A short read means the source shrank after createUploadFile, so its hashes no longer
            // describe these bytes.
            if (readFully(in, data) != data.length) {
                throw new IOException("source is shorter than before");
            }
            // The block is encoded at the same offset createUploadFile used, so the bytes sent
            // match the SHA-1 already reported.
            return request.chunks.encode(data, file.offset(index));
        } catch (IOException | E2eeException e) {
            throw new CloudSyncException(new TransferException(TransferStep.UPLOAD_PREPARE_STREAM,
                    request.source.path, e, false));
        }
    }

    /** The file as the storage will keep it: {sha1, size, blockSize, blocks: [{sha1, size}], encryptInfo}. */
    public AssetUploadInfo buildFetchParams(FileRequest request) {
        UploadFile file = request.file;
        try {
            JSONArray blocks = new JSONArray();
            for (int i = 0; i < file.blockSha1s.size(); i++) {
                // Each block's size comes from file.length(i), so the last entry carries the
                // shorter tail length.
                blocks.put(new JSONObject().put("sha1", file.blockSha1s.get(i)).put("size", file.length(i)));
            }
            return new AssetUploadInfo(new JSONObject().put("sha1", file.sha1).put("size", file.size)
                    .put("blockSize", file.blockSize).put("blocks", blocks)
                    .putOpt("encryptInfo", request.chunks.encryptInfo(file.sha1)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asks the record engine to keep the uploaded file: {uploadId, sha1, size}. */
    public AssetCommitInfo buildCommitParams(FileRequest request) {
        JSONObject state = request.getUploadState();
        try {
            return new AssetCommitInfo(new JSONObject()
                    .put("uploadId", state == null ? null : state.optString("uploadId", null))
                    .put("sha1", request.file.sha1).put("size", request.file.size));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // A storage request; the storage answers 2xx with the bytes asked for, anything else fails.
    private static byte[] request(String method, String url, ResettableInputEntity body,
            TransferStep step, FileTypes options) throws TransferException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            // A caller-supplied user agent takes precedence, and the HTTP client's default applies
            // otherwise.
            connection.setRequestProperty("User-Agent", options != null && options.userAgent != null
                    ? options.userAgent : HttpClient.getUserAgent());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length streaming sends the body without buffering it again, but it needs
                // the exact length, which ResettableInputEntity supplies.
                connection.setFixedLengthStreamingMode(body.getContentLength());
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails, for example 404 or 304, and the response body
            // is not read.
            if (status / 100 != 2) {
                throw new TransferException(step, "HTTP " + status + " from " + url, null, false);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } catch (IOException e) {
            // The network flag recorded here is what later makes fetchPart throw NetworkErrors
            // instead of CloudSyncException.
            throw new TransferException(step, String.valueOf(e.getMessage()), e,
                    NetworkErrors.isNetworkError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int n;
        // A single read may return fewer bytes than asked, so reads repeat until the buffer is
        // full or the stream ends. The result is below buffer.length only at end of stream, and 0
        // once nothing is left.
        while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1) {
            total += n;
        }
        return total;
    }
}
