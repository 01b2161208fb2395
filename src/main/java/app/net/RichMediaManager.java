/*
 * Runs downloads and uploads for one Android account through a CloudFileTransfer, which it
 * supplies with an auth token fetched from AccountManager and kept in memory. Each operation first
 * makes sure a token is held, then calls the transfer. On HTTP 401 it invalidates the token,
 * fetches a new one and tries exactly once more. Other HTTP statuses become ServerErrorException,
 * while response and JSON errors are logged and end in a null result.
 */
package app.net;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.apache.http.HttpStatus;
import org.json.JSONException;

import app.account.Credentials;
import app.richmedia.error.HttpStatusException;
import app.richmedia.error.ResponseException;
import app.richmedia.error.RichMediaAuthException;
import app.richmedia.error.ServerErrorException;

public class RichMediaManager {

    private static final String TAG = "BrivaTorRichMediaManager";
    private Account account;
    private String userName;
    /**
     * Cached token. It is null until first fetched and again after invalidation.
     */
    private Credentials authToken;
    private CloudFileTransfer api;
    private Context context;

    /**
     * The account name and type must be non-empty. The name also serves as the user name passed to
     * CloudFileTransfer and to every download.
     */
    public RichMediaManager(Context context, Account account, boolean useCache) {
        if (account == null || TextUtils.isEmpty(account.name) || TextUtils.isEmpty(account.type))
            throw new IllegalArgumentException("The account should not be null" + account);
        this.account = account;
        this.context = context;
        userName = account.name;
        api = new CloudFileTransfer(context, userName, useCache);
    }

    /**
     * Returns the cached token without contacting AccountManager when one is held. Otherwise it
     * blocks on the future for the micfile token type; passing true asks the system to notify the
     * user if sign-in is needed. On success it hands the parsed token to the transfer object and
     * caches it. Cancellation, authenticator or I/O failures, and a null future, bundle or parsed
     * token all end in the same IOException.
     */
    private Credentials fetchAuthToken() throws IOException {
        if (authToken != null)
            return authToken;

        AccountManager am = AccountManager.get(context);
        AccountManagerFuture<Bundle> future = am.getAuthToken(account, "micfile", true, null, null);
        try {
            if (future != null) {
                Bundle authTokenBundle = (Bundle) future.getResult();
                if (authTokenBundle != null) {
                    authToken = Credentials.parse(future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                    if (authToken != null) {
                        api.setAuthToken(authToken);
                        return authToken;
                    }
                } else {
                    logDebug("getAuthToken: future getResult is null");
                }
            } else {
                logDebug("getAuthToken: future is null");
            }
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new IOException("failed to get auth token");
    }

    /**
     * Removes the serialized token from AccountManager's cache so the next fetch asks the
     * authenticator again. It also clears the field so fetchAuthToken does not return the stale
     * value.
     */
    private void invalidateAuthToken2() {
        logDebug("invalidateAuthToken:BrivaTor rich media token expired.");
        if (authToken != null)
            AccountManager.get(context).invalidateAuthToken(this.account.type, authToken.serialize());
        authToken = null;
    }

    /**
     * Debug logger used by this class and DirectDownloadRequest. It writes only when the tag is
     * loggable at DEBUG.
     */
    static final void logDebug(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, msg);
    }
    
    @SneakyThrows
    public byte[] download(String fileKey, String decryptKey) throws RichMediaAuthException {
        fetchAuthToken();
        try {
            return api.downloadFile(userName, fileKey, decryptKey);
        } catch (ResponseException e) {
            logDebug("download:" + e);
        } catch (HttpStatusException e) {
            // Only a 401 earns a retry. On the second attempt, any HTTP status error becomes
            // ServerErrorException instead of being retried again.
            if (e.status == HttpStatus.SC_UNAUTHORIZED && account != null) {
                invalidateAuthToken2();
                fetchAuthToken();
                try {
                    return api.downloadFile(userName, fileKey, decryptKey);
                } catch (ResponseException e1) {
                    logDebug("download:" + e1);
                } catch (JSONException jsonEx) {
                    logDebug("download:" + jsonEx);
                } catch (HttpStatusException e1) {
                    throw new ServerErrorException(e1.status);
                }
            } else {
                throw new ServerErrorException(e.status);
            }
        } catch (JSONException jsonEx) {
            logDebug("download:" + jsonEx);
        }
        return null;
    }

    public UploadResult upload(UploadSource uploadSource) throws RichMediaAuthException {
        return uploadWith(uploadSource, null);
    }

    @SneakyThrows
    public UploadResult uploadWith(UploadSource uploadSource, Collection fileJsonNodes) throws RichMediaAuthException {
        fetchAuthToken();
        try {
            if (false) {
                throw (HttpStatusException) null;
            }
            return api.uploadFile(uploadSource, fileJsonNodes);
        } catch (ResponseException e) {
            logDebug("upload:" + e);
        } catch (HttpStatusException e) {
            if (e.status == HttpStatus.SC_UNAUTHORIZED && account != null) {
                invalidateAuthToken2();
                fetchAuthToken();
                try {
                    if (false) {
                        throw (HttpStatusException) null;
                    }
                    return api.uploadFile(uploadSource, fileJsonNodes);
                } catch (ResponseException e1) {
                    logDebug("upload:" + e1);
                } catch (HttpStatusException e1) {
                    throw new ServerErrorException(e1.status);
                }
            } else {
                throw new ServerErrorException(e.status);
            }
        }
        return null;
    }

}
