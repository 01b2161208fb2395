package request;

import android.content.Context;

import app.appkey.KeyEntry;
import app.crypto.CipherFactory;
import app.crypto.HexCodec;
import app.crypto.RecordKeys;

import R.E2eeException;
import R.E2eeManager;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a file's blocks are stored: as they are, or end-to-end encrypted with a record key of its
 * own (AES-CTR over the whole file, so each block is encrypted at its offset). Options such as the
 * User-Agent go with the storage requests.
 */
public class ChunkUploadRequest {
    /** The option naming the User-Agent of the storage requests. */
    public static final int OPTION_USER_AGENT = 4;

    private final KeyEntry keyEntry;
    private final String recordKey;
    private final Map<Integer, String> options = new HashMap<Integer, String>();

    private ChunkUploadRequest(KeyEntry keyEntry, String recordKey) {
        this.keyEntry = keyEntry;
        this.recordKey = recordKey;
    }

    /** A request for plain files, such as card photos. */
    public ChunkUploadRequest(Context context) {
        this(null, null);
    }

    public void setOption(int option, String value) {
        options.put(option, value);
    }

    /** The option's value, or null when it was never set. */
    public String getOption(int option) {
        return options.get(option);
    }

    /** The block as the storage keeps it; offset is the block's place in the file. */
    public byte[] encode(byte[] block, long offset) throws E2eeException {
        if (keyEntry == null) {
            return block;
        }
        String iv = offset == 0 ? keyEntry.recordIV : HexCodec.addToEncoded(offset, keyEntry.recordIV);
        return CipherFactory.createCtrCipher(recordKey, iv, Cipher.ENCRYPT_MODE).update(block);
    }

    /** What a download needs to decrypt the file, or null for a plain one. */
    public JSONObject encryptInfo(String encryptedSha1) throws JSONException {
        if (keyEntry == null) {
            return null;
        }
        return new JSONObject().put("appKeyVersion", keyEntry.appKeyVersion)
                .put("encryptedSha1", encryptedSha1).put("recordIV", keyEntry.recordIV)
                .put("encryptedRecordKey", keyEntry.encryptedRecordKey);
    }

    public static class Factory {

        /** An E2EE request takes a new record key wrapped with the latest app key. */
        public static ChunkUploadRequest create(boolean e2ee) throws E2eeException, InterruptedException {
            if (!e2ee) {
                return new ChunkUploadRequest(null, null);
            }
            KeyEntry entry = E2eeManager.getInstance().getKeyEntry();
            if (entry == null) {
                throw new E2eeException(-200, "no app key");
            }
            return new ChunkUploadRequest(entry, RecordKeys.decryptRecordKey(entry.encryptedRecordKey,
                    entry.recordIV, entry.appKeyVersion));
        }
    }
}
