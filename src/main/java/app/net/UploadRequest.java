/*
 * Builds the upload request for an UploadSource. The URL ends in /ulrequest for mixin2 files and
 * /digest otherwise, and the body is form-encoded. The parameters carry the file type, the upload
 * id as digest and, for mixin2 only, the extension, each encoded with binaryKey.
 */
package app.net;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import app.util.ByteFormatter;
import app.richmedia.error.HttpStatusException;

class UploadRequest extends PostUploadRequest {

    public UploadRequest(UploadSource uploadSource, String postUrl, Context ctx) {
        super(uploadSource);
        // Sets the inherited customUrl and context fields; source itself is stored by the
        // superclass constructor.
        customUrl = postUrl;
        context = ctx;
    }

    @Override
    protected String getUrl() {
        String url = super.getUrl();
        if (FileTypes.isMixin2Type(source.getFileType())) {
            url += "/ulrequest";
        } else
            url += "/digest";
        return url;
    }

    @Override
    protected HttpURLConnection openConnection2(String urlStr, String initCookie, int slicePosition) throws HttpStatusException {
        HttpURLConnection conn = super.openConnection2(urlStr, initCookie, slicePosition);
        if (conn != null)
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        return conn;
    }

    @Override
    protected List getRequestParams(String binaryKey) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("type", ByteFormatter.encodeParam(binaryKey, source.getFileType(), "UTF-8")));
        params.add(new BasicNameValuePair("digest", ByteFormatter.encodeParam(binaryKey, source.getUploadId(), "UTF-8")));
        // Only mixin2 uploads send the extension, matching their separate /ulrequest endpoint.
        if (FileTypes.isMixin2Type(source.getFileType())) {
            params.add(new BasicNameValuePair("ext", ByteFormatter.encodeParam(binaryKey, source.getExt(), "UTF-8")));
        }
        return params;
    }

}
