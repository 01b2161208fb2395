/*
 * Sends one slice of an UploadSource as a hand-built multipart POST body and parses the JSON
 * reply. The query string carries signed parameters, and which ones are sent depends on the file
 * type, on whether this is the first chunk, and on encryption. The body carries the chunk either
 * through the CipherKeyInfo's shared CTR cipher or through ByteFormatter.encodeBytes keyed by a
 * random per-request UUID. requestJson evaluates the URL, then reads the next chunk and advances
 * the source offset. prepareConnection instead rewinds the offset by one chunk and rekeys the
 * cipher so the same bytes are produced again.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import R.E2eeException;
import app.richmedia.error.HttpStatusException;
import app.util.ByteFormatter;
import app.util.Log2;
import app.util.LogUtils;

class UploadChunkRequest extends PostUploadRequest {
    
    private boolean encrypted;
    private int chunkSize;
    /**
     * Random per request. It is sent as ckeyhint and used to encode the chunk, but only when
     * keyInfo is null.
     */
    private String boundary;
    private final CipherKeyInfo keyInfo;
    /**
     * Start offset sent to the server as the offset parameter. The bytes themselves come from the
     * source's own offset.
     */
    private int offset;
    
    /**
     * Create a request to upload the given chunk.
     * @param file The file whose chunk will be uploaded
     * @param encrypted Whether the chunk is encrypted
     * @param chunkSize The size of the chunk to upload
     * @param offset The chunk start offset
     * @param host The server will host the given chunk
     * @param keyInfo The cipher key info, or null when the chunk is not encrypted with a record key
     * @param ctx The context
     */
    public UploadChunkRequest(UploadSource file, 
            boolean encrypted, 
            int chunkSize, 
            int offset, 
            String host, 
            CipherKeyInfo keyInfo, 
            Context ctx) {
        super(file);
        this.encrypted = encrypted;
        this.chunkSize = chunkSize;
        this.boundary = UUID.randomUUID().toString(); 
        this.offset = offset;
        this.customUrl = host;
        this.keyInfo = keyInfo;
        this.context = ctx;
    }
    
    @Override 
    protected String getUrl() {
        String res = super.getUrl();
        // A mixin2 type always gets /upload. Other types get /more only when the source offset is
        // non-zero, and the bare URL for the first chunk.
        if (FileTypes.isMixin2Type(source.getFileType())) {
            res += "/upload";
        } else {
            if (!source.isFirstChunk()) {
                res += "/more";
            } 
        }
        return res;
    }
    
    @Override
    protected HttpURLConnection openConnection2(String url, String nonce, int flags)
            throws HttpStatusException {
        HttpURLConnection connection = super.openConnection2(url, nonce, flags);
        if (connection != null) {
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The declared boundary must match the literal ***** delimiters written in requestJson
            // and prepareConnection, not the UUID boundary field.
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "*****");
        }
        return connection;
    }

    @Override
    protected List getRequestParams(String nonce) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("type", ByteFormatter.encodeParam(nonce, source.getFileType(), "UTF-8")));

        if (keyInfo == null)
            nvps.add(new BasicNameValuePair("ckeyhint", ByteFormatter.encodeParam(nonce, boundary, "ASCII")));
        
        // Follow-up chunks and every mixin2 chunk must refer to the temp file created earlier.
        // Without its ID and hosting server the request cannot be built, so an
        // IllegalArgumentException is thrown.
        if (!source.isFirstChunk() || FileTypes.isMixin2Type(source.getFileType())) {
            if (!TextUtils.isEmpty(source.getTempId()) 
                    && !TextUtils.isEmpty(source.getHostingServer())) {
                nvps.add(new BasicNameValuePair("tmpid", ByteFormatter.encodeParam(nonce, source.getTempId(), "ASCII")));
                // The hosting server value is added as is, unlike the other values, which go
                // through encodeParam with the nonce.
                nvps.add(new BasicNameValuePair("_hostingserver", source.getHostingServer()));
                nvps.add(new BasicNameValuePair("offset", ByteFormatter.encodeParam(nonce, String.valueOf(offset), "UTF-8")));
            } else {
                throw new IllegalArgumentException("The tempid or hosting server should not be null for the non first chunk or mixin2");
            }
        }
        
        // st is 2 for encrypted uploads and 1 otherwise. ext and digest are sent only when
        // encrypted, and encryptInfo and the block list only when a key info also exists.
        if (encrypted) {
            if (keyInfo != null) {
                nvps.add(new BasicNameValuePair("encryptInfo", ByteFormatter.encodeParam(nonce, keyInfo.toJson(), "UTF-8")));
                // add the block origin sha1 list
                nvps.add(new BasicNameValuePair("blockOriginSha1", ByteFormatter.encodeParam(nonce, TextUtils.join(",", source.blockSha1List), "UTF-8")));
            }
            nvps.add(new BasicNameValuePair("st", ByteFormatter.encodeParam(nonce, "2", "UTF-8")));
            nvps.add(new BasicNameValuePair("ext", ByteFormatter.encodeParam(nonce, source.getExt(), "UTF-8")));
            nvps.add(new BasicNameValuePair("digest", ByteFormatter.encodeParam(nonce, source.getUploadId(), "UTF-8")));
            
        } else {
            nvps.add(new BasicNameValuePair("st", ByteFormatter.encodeParam(nonce, "1", "UTF-8")));
        }
        return nvps;
    }
    
    @Override
    public JSONObject requestJson(String nonce, Credentials creds, String deviceId) {
        DataOutputStream output = null;
        HttpURLConnection conn = null;
        try {
            final List<NameValuePair> params = buildSignedParams(creds.appSecret, nonce);
            // The URL is used as a format string with the nonce, and the signed parameters are
            // then URL-encoded into its query.
            final String url = appendQuery(String.format(getUrl(), nonce), URLEncodedUtils.format(params, "UTF-8"));
            conn = openConnection2(url, deviceId, 0);
            if (conn == null) return null;
            conn.connect();
            output = new DataOutputStream(conn.getOutputStream());
            output.writeBytes("--" + "*****" + "\r\n");
            output.writeBytes("Content-Disposition:form-data;name=\"uploadfile"
                    + 0 + "\";" + "filename=\"" + "uploadfile" + 0 + "\"\r\n");

            output.writeBytes("\r\n");

            // Reading advances the source offset by the number of bytes returned, which changes
            // isFirstChunk and the next chunk's URL.
            final byte[] data = source.readChunk(chunkSize);
            // update continues the single CTR keystream kept by keyInfo, so chunks must go out in
            // file order for each byte to get the keystream of its position.
            if (keyInfo != null)
                output.write(keyInfo.getCipher().update(data));
            else
                output.write(ByteFormatter.encodeBytes(boundary, data));

            output.writeBytes("\r\n--" + "*****" + "--" + "\r\n");
            output.flush();

            final int status = conn.getResponseCode();
            final JSONObject json;
            if (status == HttpURLConnection.HTTP_OK) {
                final String response = readResponse(conn, creds, deviceId, 0);
                json = new JSONObject(response);
            } else {
                // An HttpStatusException is not caught below and leaves the method. Other non-200
                // statuses are logged and give null.
                if (HttpStatusException.shouldThrow(status)) {
                    throw new HttpStatusException(status, conn);
                } else {
                    CallLogJsonCodec.log(String.format("The responsed message is %s, code is %d", conn.getResponseMessage(), status));
                }
                json = null;
            }

            return json;
        } catch (IOException e) {
            Log2.log("UploadChunkRequest", LogUtils.sanitize(e.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (E2eeException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
            
        return null;
    }

    @Override
    protected void prepareConnection(HttpURLConnection conn) throws IOException,
            E2eeException, BadPaddingException, IllegalBlockSizeException {
        DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.writeBytes("--" + "*****" + "\r\n");
        output.writeBytes("Content-Disposition:form-data;name=\"uploadfile"
                + 0 + "\";" + "filename=\"" + "uploadfile" + 0 + "\"\r\n");

        output.writeBytes("\r\n");
        // Rewinds to the start of the chunk last read. Example with size 10 and chunkSize 4: at
        // offset 10 the remainder 2 moves it to 8, and at offset 4 it moves to 0.
        if (source.getOffset() == source.getSize()) {
            // rewind to the start of the last chunk, which is a full chunk when the size divides evenly
            final int remainder = source.getSize() % chunkSize;
            source.offset -= remainder == 0 ? chunkSize : remainder;
        } else {
            // Before the end of the file, the last read was always a full chunk.
            source.offset -= chunkSize;
        }
            
        final byte[] data = source.readChunk(chunkSize);
        
        if (keyInfo != null) {
            // After the read the offset is back at the chunk's end, so subtracting its length
            // gives the chunk start. In the example above, 10 minus 2 gives 8, and offset 0
            // restores the initial cipher, so the re-sent bytes match the first encryption.
            keyInfo.rekeyForOffset(this.source.offset - data.length);
            output.write(keyInfo.getCipher().update(data));
        } else {
            output.write(ByteFormatter.encodeBytes(boundary, data));
        }

        output.writeBytes("\r\n--" + "*****" + "--" + "\r\n");
        output.flush();
    }
}
