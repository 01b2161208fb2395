/*
 * Downloads one file from a fixed URL into memory, optionally decrypts it with a hex key, and
 * checks its SHA-1 against an expected value. downloadResumable opens the connection through the
 * inherited openConnection2. If partial bytes were cached under the expected SHA-1, it asks only
 * for the remaining range. It reads the whole body, then either returns it or starts again through
 * download when the hash does not match. Bytes still left in the buffer after an interrupted read
 * are saved back to the cache in the finally block.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import javax.crypto.CipherInputStream;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;

import app.account.Credentials;
import app.util.ByteFormatter;
import app.richmedia.error.HttpStatusException;
import app.richmedia.error.ResponseException;

public class DirectDownloadRequest extends FileRequest{
    
    private String decryptKey;
    private String expectedSha1;
    /**
     * Counts the mismatch retries this instance has already made. It is never reset, so the limit
     * of three covers every call on the same object.
     */
    private int retryCount;
    private boolean verifySha1;
    private String url;
    
    public DirectDownloadRequest(String url, String decryptKey, String sha1, boolean verifySha1, Context context) {
        // The URL and expected SHA-1 must be non-empty. decryptKey may be null, in which case the
        // body is read without decryption. The context field is inherited from FileRequest.
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(sha1))
            throw new IllegalArgumentException("The download requset parameters should not be null");
        this.url = url;
        this.decryptKey = decryptKey;
        this.expectedSha1 = sha1;
        this.retryCount = 0;
        this.verifySha1 = verifySha1;
        this.context = context;
    }

    @Override
    protected String getUrl(){
        return url;
    }
    
    @Override
    protected String getHttpMethod() {
        return "GET";
    }

    @Override
    protected List getRequestParams(String nonce) {
        return null;
    }

    @Override
    public List buildSignedParams(String serviceToken, String cookie){
        return null;
    }

    /**
     * Always resumes from cached partial data when any exists.
     */
    public byte[] download(Context context, String downloadUrl, Credentials authToken, String initCookie) {
        return downloadResumable(context, downloadUrl, authToken, initCookie, true);
    }

    @SneakyThrows
    public byte[] downloadResumable(Context context, String downloadUrl, Credentials authToken, String initCookie, boolean isResumeDownload) {
        HttpURLConnection conn = null;
        InputStream stream = null;
        byte[] body = null;
        ByteArrayOutputStream baos = null;
        try {
            conn = openConnection2(getUrl(), initCookie, 0);
            if (isResumeDownload) {
                // partial data cached by an earlier interrupted download
                baos = readCachedData(context, expectedSha1);
            }
            // For example, 4096 cached bytes produce the header value bytes=4096-, so the server
            // sends only the remainder.
            if(baos != null) {
                conn.addRequestProperty("RANGE", String.format("bytes=%d-", baos.size()));
            } else {
                baos = new ByteArrayOutputStream();
            }
            
            conn.connect();
            int code = conn.getResponseCode();
            // The accepted responses are 200, or 206 when cached bytes exist. A 206 without cached
            // data, or any other code, fails. Error statuses are thrown as HttpStatusException
            // with the connection; anything else becomes a ResponseException carrying the server
            // message.
            if (code != HttpURLConnection.HTTP_OK && (baos.size() <= 0 || baos.size() > 0 && code != HttpURLConnection.HTTP_PARTIAL)) {
                if (HttpStatusException.isErrorStatus(code))
                    throw new HttpStatusException(code, conn);
                RichMediaManager.logDebug(String.format("download:The responsed message is %s, code is %d", conn.getResponseMessage(), code));
                throw new ResponseException(conn.getResponseMessage());
            }
            // A 200 means the server ignored the range and is sending the whole file, so the
            // cached bytes are dropped to avoid duplicating the start.
            if (code == HttpURLConnection.HTTP_OK)
                baos.reset();
            
            // The key is hex text decoded to raw bytes. Invalid hex throws, and @SneakyThrows lets
            // that checked exception escape undeclared.
            if (decryptKey != null) {
                stream = new CipherInputStream(conn.getInputStream(), ByteFormatter.getCipher(Hex.decodeHex(decryptKey.toCharArray()), 2));
            } else {
                stream = conn.getInputStream();
            }

            byte[] buf = new byte[1024];
            int len;
            while ((len = stream.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            // Resetting right after taking the bytes leaves nothing for the finally block to
            // cache. Partial data is therefore saved only when reading is cut short by an
            // exception.
            body = baos.toByteArray();
            baos.reset();
            if (verifySha1 && !TextUtils.equals(ByteFormatter.sha1Hex(body), expectedSha1)) {
                // The check comes before the increment, so a persistent mismatch downloads four
                // times in total before failing.
                if (retryCount >= 3) {
                    throw new ResponseException("The download data sha1 is not consistant with server sha1");
                }
                
                RichMediaManager.logDebug(String.format("download:Retry %s time to download file because of mismatch sha1", ++retryCount));
                
                // The retry goes through download, which resumes. This call's finally block still
                // runs, and its connection stays open until the nested download returns.
                return download(context, downloadUrl, authToken, initCookie);
            } else {
                return body;
            }

        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // Bytes remain here only when reading or an earlier step threw. They are stored under
            // the expected SHA-1 so the next download can send a Range request.
            if (baos != null)
                try {
                    if (baos.size() > 0) {
                        saveCachedData(context, baos, expectedSha1);
                    }
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

}
