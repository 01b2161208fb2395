/*
 * Moves asset files between a local file or source and cloud storage through a SyncClient, with
 * CallLogEntry doing the block transfer. The download chain (download, uploadFileWithListener,
 * uploadFromSource) asks the client for download info and hands it to CallLogEntry to write the
 * data. The upload chain (upload, downloadFile, downloadAssetFromSource) sends blocks in rounds
 * until the server needs nothing more, then commits and returns the parsed Asset. Every server
 * failure becomes a StorageException and is mapped by handleException into the caller-facing
 * exception types. One shared instance keeps the first Context it was given.
 */
package app.cloud;

import android.content.Context;
import android.text.TextUtils;

import R.E2eeException;

import app.download.DownloadDestination;

import exception.AuthFailedException;
import exception.CloudSyncException;
import network.NetworkErrors;

import request.ChunkUploadRequest;
import app.io.FileSource;
import io.UploadFile;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import sync.SyncClient;

import transfer.CallLogEntry;
import transfer.CallLogJsonCodec;
import transfer.ContactsUris;
import transfer.FileRequest;
import transfer.FileTypes;

public final class AssetUploader {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AssetUploader instance;

    /**
     * Caps the upload rounds in downloadAssetFromSource at five.
     */
    private static int MAX_RETRY_COUNT = 5;
    private Context context;

    private AssetUploader(Context context){
        this.context = context;
    }

    /**
     * The context is checked only when the instance is first created; later calls ignore their
     * argument, even a null one, and return the existing instance.
     */
    public static AssetUploader getInstance(Context context){
        if(instance == null) {
            synchronized (AssetUploader.class) {
                if(instance == null) {
                    if(context==null){
                        throw new IllegalArgumentException("context can't be null");
                    }
                    instance = new AssetUploader(context);
                }
            }
        }
        return instance;
    }

    /**
     * For the two exception types its callers pass it always throws, so control never returns to
     * them; any other exception type would return silently.
     */
    private void handleException(Exception e) throws AuthFailedException, NetworkErrors, CloudSyncException {
        if(e instanceof StorageException ){
            StorageException se = (StorageException) e;
            // An exception built with a message and cause has no errorCode, so its whole toString
            // text becomes the message.
            if(se.errorCode==null)
                throw new CloudSyncException(se.toString());
            switch(se.errorCode){
                case RETRIABLE_ERROR:
                    // Only retriable errors carry retryDelay onward, letting the caller wait
                    // before trying again.
                    throw new NetworkErrors(se.message,se.retryDelay);
                case UNRETRIABLE_ERROR:
                    throw new CloudSyncException(se.message,se.errorSubCode);
                case AUTH_FAILED:
                    throw new AuthFailedException();
                default:
                    throw new CloudSyncException(se.message);
            }
        }
        else if(e instanceof JSONException){
            throw new CloudSyncException(e);
        }
    }

    /**
     * Passes null file types and goes through the same path as uploadFileWithListener.
     */
    public void download(String assetType,Asset asset,SyncClient assetClient,File file,CallLogJsonCodec codec) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        uploadFileWithListener(assetType,asset,assetClient,file,codec,null);
    }

    public void uploadFileWithListener(String assetType, Asset asset, SyncClient assetClient, File file, CallLogJsonCodec codec, FileTypes fileTypes) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        if(file==null){
            throw new CloudSyncException("参数错误，请参考API文档");
        }
        uploadFromSource(assetType,asset,assetClient,DownloadDestination.forFile(file),codec,fileTypes);
    }

    /**
     * Fetches download info from the server for the given asset and lets CallLogEntry write the
     * data into the destination.
     */
    public void uploadFromSource(String assetType, Asset asset, SyncClient assetClient, DownloadDestination source, CallLogJsonCodec codec, FileTypes fileTypes) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        if(TextUtils.isEmpty(assetType) || asset==null  || assetClient==null || source==null){
            throw new CloudSyncException("参数错误，请参考API文档");
        }
        ContactsUris response;
        SyncResponse result;
        try {
            result = assetClient.downloadAsset(assetType,asset);
            if(!result.isSuccess()){
                // The response's int resultCode becomes errorSubCode and its timestamp becomes
                // retryDelay, which handleException reads.
                throw new StorageException(result.getDescription(),result.getCode(),result.resultCode, result.isRetriable(), result.getTimestamp());
            }
            // parseDownloadInfo must succeed before any data is written; a JSONException here is
            // mapped to CloudSyncException.
            response = CallLogEntry.getInstance(context).parseDownloadInfo(result.data);
            CallLogEntry.getInstance(context).download(source,response,codec,fileTypes);
        }catch(StorageException e){
            handleException(e);
        }catch(JSONException e){
            handleException(e);
        }
    }

    public Asset downloadFile(String assetType, SyncClient assetClient, File downloadFile,CallLogJsonCodec codec, FileTypes fileTypes,boolean isE2eeEnable) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        if(downloadFile==null)
            throw new CloudSyncException("参数错误，请参考API文档");
        return downloadAssetFromSource(assetType, assetClient, FileSource.fromFile(downloadFile), codec, fileTypes, isE2eeEnable);
    }

    /**
     * Passes null file types and continues through downloadFile.
     */
    public Asset upload(String assetType, SyncClient syncClient, File downloadFile,CallLogJsonCodec codec, boolean isE2eeEnable) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        return downloadFile(assetType,syncClient,downloadFile,codec,null,isE2eeEnable);
    }

    /**
     * Sends a local file to the server and returns the committed Asset, or the existing one if the
     * server already holds it.
     */
    public Asset downloadAssetFromSource(String assetType,SyncClient assetClient, FileSource source,CallLogJsonCodec codec,FileTypes fileTypes,boolean isE2eeEnable) throws AuthFailedException, NetworkErrors, CloudSyncException, InterruptedException {
        if(TextUtils.isEmpty(assetType) || assetClient==null || source==null){
            throw new CloudSyncException("参数错误，请参考API文档");
        }
        Asset uploadAsset = null;
        UploadFile uploadFile;
        ChunkUploadRequest chunkUploadRequest;
        try {
            // The isE2eeEnable flag picks the chunk request kind; a setup failure is wrapped in
            // CloudSyncException before any transfer starts.
            chunkUploadRequest = ChunkUploadRequest.Factory.create(isE2eeEnable);
        } catch (E2eeException e) {
            throw new CloudSyncException(e);
        }
        FileRequest request = new FileRequest(source,codec,fileTypes,chunkUploadRequest);
        int i = 0;
        // The first block upload runs before the loop and outside the try, so its exceptions are
        // not mapped by handleException.
        uploadFile = CallLogEntry.getInstance(context).createUploadFile(request);
        CallLogEntry.getInstance(context).uploadBlocks(request,uploadFile);
        try{
            // Retry at most MAX_RETRY_COUNT times; stop early once the server reports the asset as existing.
            while(request.needsUpload() && i<MAX_RETRY_COUNT){
                // The first round reuses the upload file made before the loop; each later round
                // builds a fresh one from the request's current state.
                if(i!=0){
                    uploadFile = CallLogEntry.getInstance(context).createUploadFile(request);
                }
                SyncResponse response = assetClient.uploadAsset(assetType,CallLogEntry.getInstance(context).buildFetchParams(request));
                if(!response.isSuccess()){
                    throw new StorageException(response.getDescription(),response.getCode(),response.resultCode, response.isRetriable(), response.getTimestamp());
                }
                JSONObject data = response.data;
                // A missing "existed" key throws JSONException, mapped to CloudSyncException. When
                // it is true the method returns at once with no commit; parseAsset then needs the
                // "assetInfo" object in this reply.
                if(data.getBoolean("existed")){
                    return AssetParser.parseAsset(assetType,data);
                }else{
                    // The server's reply updates the request's upload state, so needsUpload and
                    // the next round's upload file reflect what is still missing.
                    request.setUploadState(CallLogEntry.getInstance(context).parseUploadState(data));
                    CallLogEntry.getInstance(context).uploadBlocks(request,uploadFile);
                }
                i++;
            }
            // Reached when needsUpload turns false or after five rounds; for example, if the first
            // round's blocks complete the request, i becomes 1, the loop stops and the commit
            // follows.
            SyncResponse response = assetClient.prepareUpload(assetType, CallLogEntry.getInstance(context).buildCommitParams(request));
            if(!response.isSuccess()){
                throw new StorageException(response.getDescription(),response.getCode(),response.resultCode, response.isRetriable(), response.getTimestamp());
            }
            uploadAsset = AssetParser.parseAsset(assetType,response.data);
        }catch(StorageException e){
            handleException(e);
        }catch (JSONException e){
            handleException(e);
        }
        return uploadAsset;
    }
}
