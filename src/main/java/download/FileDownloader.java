package download;

import android.content.Context;
import android.text.TextUtils;

import app.account.Credentials;
import app.contacts.ContactsUris.ResultCode;
import app.richmedia.error.HttpStatusException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads a file the file service keeps in its "kss" storage: the reply's data.kss names the
 * URL the stored file is read from.
 */
public class FileDownloader {

    /** Checks that the download can be made for the user; without a token it is refused as 401. */
    public static void prepare(Context context, String userId, Credentials credentials)
            throws HttpStatusException {
        if (TextUtils.isEmpty(userId) || credentials == null) {
            throw new HttpStatusException(401);
        }
    }

    /**
     * Writes the stored file to file. listener and options are optional and unused by this
     * storage.
     */
    public ResultCode download(Context context, Object listener, Object options, JSONObject response,
            java.io.File file) {
        JSONObject data = response == null ? null : response.optJSONObject("data");
        JSONObject kss = data == null ? null : data.optJSONObject("kss");
        String url = kss == null ? null : kss.optString("url", null);
        if (TextUtils.isEmpty(url)) {
            return ResultCode.DataCorrupted;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ResultCode.Error;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return ResultCode.OK;
        } catch (SocketTimeoutException e) {
            return ResultCode.NetTimeout;
        } catch (IOException e) {
            return ResultCode.Error;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
