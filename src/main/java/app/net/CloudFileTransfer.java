/*
 * Uploads files to a cloud service in fixed-size chunks and downloads files from it. It ties the
 * transfer size to the current network, with 4 MiB when a network is connected and 0 when not. A
 * connectivity receiver updates that size while an upload runs. An upload first asks the server
 * whether the file already exists and only sends chunks when no fileId or shareId comes back. A
 * download fetches file info, checks its id against the requested one, and then either fetches
 * bytes directly from the "mfs" entry or saves the "kss" entry to a cache file and reads it back.
 * Every request carries userId, authToken and the cookie built in setAuthToken, so that method
 * must be called before any transfer.
 */
package app.net;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.account.Credentials;
import app.appkey.AppKeyInfo;
import app.appkey.AppKeyServiceManager;
import app.richmedia.error.BodyParseException;
import app.richmedia.error.FileWriteException;
import app.richmedia.error.HttpStatusException;
import app.richmedia.error.ResponseException;
import app.richmedia.error.RichMediaAuthException;

import http.HttpClient;

import R.E2eeException;

import download.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

class CloudFileTransfer {
    /**
     * When true, uploadChunks looks up the latest app key and encrypts chunks with a
     * CipherKeyInfo; when false, chunks are sent with a null key info.
     */
    private final boolean cacheEnabled;

    /**
     * Bytes per request, set from getNetworkChunkSize at the start of each transfer and again by
     * NetworkReceiver; volatile so the upload loop sees values written by the receiver, and 0
     * means no connection.
     */
    private volatile int chunkSize;
    private String userId;
    private String appKey;
    private Credentials authToken;
    private String cookie;
    private Context context;
    private NetworkReceiver networkReceiver;

    /**
     * URL fields read from a download-info response by parseUrlInfo; any field missing from the
     * response stays null.
     */
    private class DownloadInfo {
        public String downloadUrl;
        public String cKey;
        public String fileSha1;
        public String fileId;
    }

    CloudFileTransfer(Context context, String userId, boolean isChunkCacheEnable) {
        this(context, userId, null, isChunkCacheEnable);
    }

    CloudFileTransfer(Context context, String userId, String appKey, boolean isChunkCacheEnable) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("The userId and authtoken should not be null");
        }

        this.userId = userId;
        this.context = context;
        this.appKey = appKey;
        this.cacheEnabled = isChunkCacheEnable;
    }

    /**
     * Builds the cookie from the stored userId, the encrypted account name reported by HttpClient
     * and the credentials' appId, then keeps the credentials for later requests.
     */
    void setAuthToken(Credentials authToken) {
        if (authToken == null) {
            throw new IllegalArgumentException("The authtoken should not be null");
        }

        String encodeAccountName = HttpClient.getInstance().queryEncryptedAccountName();
        cookie = buildCookie(userId, encodeAccountName, authToken.appId);
        this.authToken = authToken;
    }

    /**
     * Returns the existing or newly uploaded file's result, or null only when source is null;
     * every other failure ends in an exception.
     */
    UploadResult uploadFile(UploadSource source, Collection<String> users)
            throws RichMediaAuthException, BodyParseException, ResponseException,
            NetworkErrorException, IOException {
        if (source == null) {
            RichMediaManager.logDebug("The file should not be null");

            return null;
        }

        UploadResult uploadInfo = null;

        // A chunk size of 0 means no active connected network, so the upload stops before
        // registering the receiver or touching the source.
        this.chunkSize = getNetworkChunkSize(context);

        if (this.chunkSize == 0) {
            throw new NetworkErrorException("Network is not connected");
        }

        // Registered before the try block so the finally block only unregisters a receiver that
        // was actually registered.
        registerNetworkReceiver();

        try {
            // prepare runs inside the try so onReset still runs when prepare itself throws.
            source.prepare();
            // Check the file exists or not.
            uploadInfo = checkFileExists(source, users);

            // A check result with neither fileId nor shareId means the server has no copy yet, so
            // the file is sent chunk by chunk.
            if (uploadInfo == null || (TextUtils.isEmpty(uploadInfo.fileId) && TextUtils.isEmpty(uploadInfo.shareId))) {
                // A failed chunk upload must not return the incomplete check result
                uploadInfo = null;
                // Upload the file with chunks
                uploadInfo = uploadChunks(source, users);

                if (uploadInfo != null) {
                    RichMediaManager.logDebug("The file upload success:" + uploadInfo);
                }
            } else {
                RichMediaManager.logDebug("The file already exist:" + uploadInfo);
            }
        } catch (JSONException e) {
            // JSON, file-write and E2ee failures are only printed here; uploadInfo stays null and
            // turns into the ResponseException below.
            e.printStackTrace();
        } catch (FileWriteException e) {
            e.printStackTrace();
        } catch (E2eeException e) {
            e.printStackTrace();
        } finally {
            // Resetting the source and dropping the receiver happen on every path, including
            // thrown exceptions.
            source.onReset();
            unregisterNetworkReceiver();
        }

        if (uploadInfo == null) {
            throw new ResponseException("Cloud server fails when upload files");
        }

        return uploadInfo;
    }

    /**
     * Sends a single UploadRequest, with the share list joined by commas when one is given, and
     * parses the reply.
     */
    UploadResult checkFileExists(UploadSource file, Collection<String> users)
            throws RichMediaAuthException, ResponseException, JSONException {
        RichMediaManager.logDebug("Current chunk size is:" + this.chunkSize);
        FileRequest request = new UploadRequest(file, appKey, context);

        if (users != null && !users.isEmpty()) {
            request.addParam("shareTo", TextUtils.join(",", users));
        }

        JSONObject strResp = request.requestJson(userId, authToken, cookie);

        if (strResp != null) {
            ApiResponse response = ApiResponse.parse(strResp);

            if (response.code == 0) {
                // For mixin2 types the server's tmpid and _hostingserver are kept on the source so
                // later chunk requests can refer to them.
                if (FileTypes.isMixin2Type(file.getFileType())){
                    file.setTempId(response.data.optString("tmpid", null));
                    file.setHostingServer(response.data.optString("_hostingserver", null));
                }
                return UploadResult.fromJson(response.data);
            } else if (response.code == 10008) {
                throw new RichMediaAuthException(response.description);
            }
        }

        // Reached when the response is null or its code is neither 0 nor 10008.
        throw new ResponseException("Cloud service error in check file exits");
    }

    /**
     * Sends chunks until the source's offset reaches its size and returns the result parsed from
     * the final chunk's response.
     */
    private UploadResult uploadChunks(UploadSource file, Collection<String> users)
            throws E2eeException, RichMediaAuthException, BodyParseException,
            FileWriteException, ResponseException, IOException, JSONException {
        // Counts consecutive 80002 responses; it is reset by any other code, so only back-to-back
        // 80002 replies count toward the limit.
        int count = 0;

        AppKeyInfo appKeyInfo = null;
        CipherKeyInfo keyInfo = null;
        if(cacheEnabled){
            appKeyInfo = AppKeyServiceManager.getInstance().getLatestAppKey();
            if(appKeyInfo != null){
                keyInfo = new CipherKeyInfo(file, appKeyInfo);
            }
        }

        while (file.getOffset() < file.getSize()) {
            // The receiver may change the chunk size, so it is read once per chunk.
            int chunkSize = this.chunkSize;
            // The receiver can set the size to 0 when the network drops; the guard avoids dividing
            // by zero in the log line. With 4 MiB chunks and an offset of 8 MiB the log names
            // chunk 2.
            if (chunkSize != 0) {
                RichMediaManager.logDebug("Current chunk size is:" + chunkSize
                        + " the " + (file.getOffset() / chunkSize) + " chunk");
            }

            boolean isFirstChunk = file.isFirstChunk();
            boolean isFinalChunk = file.isFinalChunk(chunkSize);
            FileRequest request = new UploadChunkRequest(file, isFinalChunk,
                    chunkSize, file.getOffset(), appKey, keyInfo, context);

            if (users != null && !users.isEmpty()) {
                request.addParam("shareTo", TextUtils.join(",", users));
            }

            JSONObject strResp = request.requestJson(userId, authToken, cookie);

            if (strResp == null) {
                throw new ResponseException("Cloud service fails when upload file");
            }

            ApiResponse response = ApiResponse.parse(strResp);

            if (response.code != 80002){
                count = 0;
            }

            if (response.code == 0) {
                // Only a first chunk that is not also the final one must return tmpid and
                // _hostingserver; a single-chunk file goes straight to the final-chunk branch.
                if (isFirstChunk && !isFinalChunk) {
                    file.tempId = response.data.optString("tmpid", null);
                    file.hostingServer = response.data.optString("_hostingserver", null);

                    if (TextUtils.isEmpty(file.tempId)
                            || TextUtils.isEmpty(file.hostingServer)) {
                        throw new IllegalStateException(
                                "Server error: The first chunk's response does not contain the tempid or hosting server");
                    }
                }else if(isFinalChunk){
                    return UploadResult.fromJson(response.data);
                }
            } else if (response.code == 80005) {
                // 80005 restarts the upload from offset 0, and the cipher is reset too so
                // encryption starts over in step with the data.
                file.resetOffset();
                if(keyInfo != null){
                    keyInfo.resetCipher();
                }
            } else if (response.code == 80002) {
                // Three 80002 replies in a row each wait 5 seconds; a fourth one breaks out and
                // ends in the IOException below.
                if(count == 3){
                    break;
                }else{
                    try {
                        Thread.sleep(5000);
                        count ++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag that catching InterruptedException clears,
                        // so callers can still see the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } else if (response.code == 80001) {
                throw new IOException("The file digest error");
            } else if (response.code == 80003) {
                throw new FileWriteException("Can't write file at offset:"
                        + file.getOffset());
            } else if (response.code == 80004) {
                throw new BodyParseException("The file size:"
                        + file.getSize() + " exceeds the limit");
            } else if (response.code == 10008) {
                throw new RichMediaAuthException(response.description);
            }
        }

        // Reached after a break, or when the offset reaches the size without a final-chunk
        // response; a zero-size source also lands here because the loop never runs.
        throw new IOException("Read file error");
    }

    /**
     * Returns the file bytes, or null when the info has no data object or neither an "mfs" nor a
     * "kss" entry, or the file download is not OK; decoding and cipher failures are rethrown as
     * IOException.
     */
    byte[] downloadFile(String downloadId, String fileId, String key)
            throws RichMediaAuthException, HttpStatusException,
            ResponseException, NetworkErrorException, IOException, JSONException {

        checkDownloadPreconditions(fileId, key);

        try {
            // 1.Check the file info & get the download url.
            JSONObject resp = fetchDownloadInfo(fileId, key);

            if(resp == null) return null;

            // fetchDownloadInfo returns the response's data object, so the file info sits one
            // level deeper under another "data" key.
            JSONObject data = resp.optJSONObject("data");

            if(data == null) return null;

            // 2.Download the file data.
            if (data.has("mfs")) {
                return downloadFromMfsData(data);
            }

            if (data.has("kss")) {
                // The "kss" path saves the file to the cache directory under its fileId, reads it
                // into memory and deletes it in the finally block.
                File file = new File(context.getCacheDir() + File.separator + fileId);
                if (downloadToFile(downloadId, resp, file) == StatusMapper.Status.OK) {
                    InputStream stream = null;
                    try {
                        stream = new FileInputStream(file);
                        byte[] bytes = new byte[stream.available()];
                        stream.read(bytes);
                        return bytes;
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (DecoderException e) {
            throw new IOException(e);
        } catch (IllegalBlockSizeException e) {
            throw new IOException(e);
        } catch (BadPaddingException e) {
            throw new IOException(e);
        }

        // This null is returned when neither storage key is present or when the file download is not
        // OK.
        return null;
    }

    /**
     * Rejects an empty fileId or key and any unsupported type, then sets the chunk size, failing
     * when no network is connected.
     */
    private void checkDownloadPreconditions(String fileId, String key)
            throws NetworkErrorException {
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException(
                    "The download parameters should not be null");
        }

        if (!FileTypes.isSupportedType(key)) {
            throw new IllegalArgumentException(String.format(
                    "The type %s is not supported", key));
        }

        this.chunkSize = getNetworkChunkSize(context);

        if(this.chunkSize == 0){
            throw new NetworkErrorException(
                    "Network is not connected");
        }
    }

    /**
     * Returns response.data only when its id matches fileId; an id mismatch, a non-zero code or a
     * null response ends in an exception, and a 10008 code ends in an auth exception.
     */
    private JSONObject fetchDownloadInfo(String fileId, String key)
            throws RichMediaAuthException, ResponseException, JSONException {
        ShareDownloadRequest request = new ShareDownloadRequest(fileId, key, appKey, context);
        JSONObject strResp = request.requestJson(userId, authToken, cookie);
        JSONObject data = null;

        if(strResp != null) {
            ApiResponse response = ApiResponse.parse(strResp);

            if(response.code == 0 && response.data != null){
                String fString = "fileId";
                JSONObject fieldId = response.data;

                // Mixin2 replies carry an array, and its first entry's shareId is compared; other
                // types carry an object whose fileId is compared.
                if (FileTypes.isMixin2Type(key)) {
                    fString = "shareId";
                    fieldId = fieldId.getJSONArray("data").getJSONObject(0);
                }else{
                    fieldId = fieldId.getJSONObject("data");
                }

                if (fieldId != null) {
                    String id = fieldId.optString(fString, null);
                    if (TextUtils.equals(fileId, id)) {
                        data = response.data;
                    } else {
                        throw new ResponseException(
                                String.format("The local fileId is not accord with server fileId"));
                    }
                } else {
                    RichMediaManager.logDebug(String.format("The local fileId %s unable to obtain the download",
                            fileId));
                    return null;
                }

            }else if(response.code == 10008){
                throw new RichMediaAuthException(response.description);
            }
        }

        if(data == null){
            throw new ResponseException("Cloud service error on getDownloadUrl for " + fileId);
        }

        return data;
    }

    /**
     * Passes a null key, so parseUrlInfo takes the URL fields from the "mfs" sub-object.
     */
    private byte[] downloadFromMfsData(JSONObject data) throws JSONException, DecoderException, IllegalBlockSizeException, BadPaddingException  {
        return downloadFromUrl(data, null);
    }

    private byte[] downloadFromUrl(JSONObject data, String key) throws JSONException {
        DownloadInfo info = parseUrlInfo(data, key);

        // A direct download needs both a URL and a SHA-1; if either is missing the result is null.
        if(info.downloadUrl != null && info.fileSha1 != null){
            DirectDownloadRequest request = new DirectDownloadRequest(info.downloadUrl, info.cKey, info.fileSha1,true, context);

            return request.download(context, userId, authToken, cookie);
        }

        return null;
    }

    /**
     * Prepares FileDownloader with the current credentials, then maps the downloader's result to a
     * StatusMapper.Status; a preparation failure is rethrown carrying only its status code.
     */
    private StatusMapper.Status downloadToFile(String downloadId, JSONObject data, File file)
            throws HttpStatusException {
        try {
            FileDownloader.prepare(this.context, downloadId, this.authToken);
        } catch (HttpStatusException e) {
            throw new HttpStatusException(e.getStatusCode());
        }
        FileDownloader downloader = new FileDownloader();
        return StatusMapper.toStatus(downloader.download(this.context, null, null,
                data, file));
    }

    private int getNetworkChunkSize(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        int chunkSize = 0;

        if (networkInfo != null && networkInfo.isConnected()) {
            // 4 MiB, which is 4194304 bytes; a 10 MiB file is then sent as chunks at offsets 0, 4
            // MiB and 8 MiB.
            chunkSize = 1024 * 1024 * 4;
        }

        return chunkSize;
    }

    /**
     * Mixin2 keys read "downloadurl" from the given object; other keys read "tmpUrl" from its
     * "mfs" sub-object, which getJSONObject requires to be present.
     */
    private DownloadInfo parseUrlInfo(JSONObject jsonObject, String key) throws JSONException {
        JSONObject urlInfo = null;
        String keyName = "tmpUrl";

        if (FileTypes.isMixin2Type(key)) {
            keyName = "downloadurl";
            urlInfo = jsonObject;
        }else{
            urlInfo = jsonObject.getJSONObject("mfs");
        }
        DownloadInfo info = new DownloadInfo();

        if(urlInfo != null){
            info.downloadUrl = urlInfo.optString(keyName,null);
            info.cKey = urlInfo.optString("ckey",null);
            info.fileId = jsonObject.optString("fileId", null);
            info.fileSha1 = urlInfo.optString("fileSha1",null);
        }

        return info;
    }

    private void registerNetworkReceiver() {
        RichMediaManager.logDebug("Register network connectivity changed receiver");

        // The same receiver instance is reused across transfers, so unregisterNetworkReceiver
        // always removes the one registered last.
        if(this.networkReceiver == null){
            this.networkReceiver = new NetworkReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        RichMediaManager.logDebug("Unregister network connectivity changed receiver");
        context.unregisterReceiver(networkReceiver);
    }


    /**
     * Recomputes the chunk size on each connectivity broadcast; uploadChunks reads the new value
     * at its next chunk.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            chunkSize = getNetworkChunkSize(context);
        }
    }

    /**
     * Joins the appId as serviceToken with an optional cUserId; for appId "a1" and an empty
     * account name the result is "serviceToken=a1".
     */
    static String buildCookie(String userId, String encodeAccountName, String appId) {
        StringBuilder cookie = new StringBuilder();

        cookie.append("serviceToken=");
        cookie.append(appId);

        if (!TextUtils.isEmpty(encodeAccountName)) {
            cookie.append("; cUserId=");
            cookie.append(encodeAccountName);
        }

        return cookie.toString();
    }
}
