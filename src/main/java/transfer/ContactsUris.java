package transfer;

import app.download.EncryptInfo;
import app.transfer.TransferTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the storage serves one asset, as the server described it: the file's SHA-1, size and
 * path, its blocks (SHA-1, size and URLs each), the stream key the storage encodes the bytes with
 * (hex, optional) and the file's encryptInfo when it was stored end-to-end encrypted.
 */
public class ContactsUris implements TransferTask {
    private static final int RETRY_LIMIT = 3;

    private final String sha1;
    private final long size;
    private final String path;
    private final byte[] key;
    private final EncryptInfo encryptInfo;
    private final List<PartInfo> parts = new ArrayList<PartInfo>();

    public ContactsUris(JSONObject storage) throws JSONException {
        sha1 = storage.getString("sha1");
        size = storage.getLong("size");
        path = storage.optString("path", null);
        try {
            key = storage.has("key") ? Hex.decodeHex(storage.getString("key").toCharArray()) : null;
        } catch (DecoderException e) {
            throw new JSONException("bad key: " + e.getMessage());
        }
        encryptInfo = EncryptInfo.fromJson(storage);
        JSONArray blocks = storage.getJSONArray("blocks");
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            JSONArray urlList = block.getJSONArray("urls");
            String[] urls = new String[urlList.length()];
            for (int u = 0; u < urls.length; u++) {
                urls[u] = urlList.getString(u);
            }
            parts.add(new PartInfo(block.getString("sha1"), path == null ? null : path + "/" + i,
                    urls, block.getLong("size")));
        }
    }

    @Override
    public int getRetryLimit() {
        return RETRY_LIMIT;
    }

    @Override
    public String getFilePath() {
        return path;
    }

    /** The URLs of the part that holds the byte at offset; none past the end. */
    @Override
    public String[] getUrlsFrom(long offset) {
        long start = 0;
        for (PartInfo part : parts) {
            if (offset < start + part.size) {
                return part.urls;
            }
            start += part.size;
        }
        return new String[0];
    }

    @Override
    public String getHash() {
        return sha1;
    }

    @Override
    public EncryptInfo getEncryptionInfo() {
        return encryptInfo;
    }

    @Override
    public long getFileSize() {
        return size;
    }

    @Override
    public int getPartCount() {
        return parts.size();
    }

    /** A part's name is its SHA-1. */
    @Override
    public PartInfo getPart(int partIndex) {
        return parts.get(partIndex);
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public long getContentLength() {
        long length = 0;
        for (PartInfo part : parts) {
            length += part.size;
        }
        return length;
    }
}
