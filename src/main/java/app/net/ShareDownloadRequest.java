/*
 * Describes a GET request for a shared file built on FileRequest. It picks the endpoint from the
 * share type and marks the body form-encoded. Its parameters are the type and the share or file
 * id, each encoded with the request nonce.
 */
package app.net;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import app.util.ByteFormatter;
import app.richmedia.error.HttpStatusException;

public class ShareDownloadRequest extends FileRequest {

    protected String type;
    protected String fileKey;

    public ShareDownloadRequest(String shareId, String shareType, String downloadUrl, Context context) {
        fileKey = shareId;
        type = shareType;
        customUrl = downloadUrl;
        this.context = context;
    }

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        // mixin2 shares append /dlrequest to the base URL; other types use the base URL unchanged.
        if (FileTypes.isMixin2Type(type)) {
            url += "/dlrequest";
        }
        return url;
    }

    @Override
    protected HttpURLConnection openConnection2(String urlStr, String initCookie, int slicePosition) throws HttpStatusException {
        HttpURLConnection conn = super.openConnection2(urlStr, initCookie, slicePosition);
        // The header is added only when the superclass returned a connection; a null is passed
        // back to the caller as is.
        if (conn != null)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    @Override
    protected String getHttpMethod() {
        return "GET";
    }

    @Override
    protected List getRequestParams(String nonce) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("type", ByteFormatter.encodeParam(nonce, type, "UTF-8")));
        // mixin2 shares send the constructor's id as shareId, and every other type sends it as
        // fileId.
        if (FileTypes.isMixin2Type(type)) {
            params.add(new BasicNameValuePair("shareId", ByteFormatter.encodeParam(nonce, fileKey, "UTF-8")));
        } else {
            params.add(new BasicNameValuePair("fileId", ByteFormatter.encodeParam(nonce, fileKey, "UTF-8")));
        }
        return params;
    }
}
