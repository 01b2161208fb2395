package app.net;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import app.appkey.AppKeyInfo;
import app.crypto.CipherFactory;
import R.E2eeException;
import app.crypto.HexCodec;
import app.crypto.RecordKeys;

/**
 * The class will parse the {@link AppKeyInfo} and compute the encryptedRecordKey and encryptedSha1 according to to the
 * appKeyConfig and file to be uploaded.<br>
 * Also, the class manages a cipher which corresponds to a record key and a IV.
 */
public class CipherKeyInfo {

    public final AppKeyInfo appKeyConfig;
    /** recordKey encrypted by AppKey */
    public final String encryptedRecordKey;

    /** sha1 of the whole file encrypted with the record key */
    public final String encryptedSha1;

    /** The record IV */
    public final String recordIv;

    /** The record key */
    public final String recordKey;

    private Cipher cipher;

    /**
     * Each instance gets a random IV and record key. The record key is sent encrypted with the app
     * key and that IV.
     */
    public CipherKeyInfo(UploadSource file, AppKeyInfo keyConfig) throws E2eeException {
        appKeyConfig = keyConfig;
        recordIv = HexCodec.randomKey();
        recordKey = RecordKeys.generateRecordKey();
        encryptedRecordKey = RecordKeys.encryptRecordKey(this.recordKey,
                this.appKeyConfig.decryptAppKey, this.recordIv);
        this.cipher = CipherFactory.createCtrCipher(this.recordKey, this.recordIv,
                Cipher.ENCRYPT_MODE);
        // Must run after recordKey and recordIv are set, because encryptSha1 builds its cipher
        // from them.
        encryptedSha1 = encryptSha1(file);

    }

    /**
     * Uses a separate cipher so the doFinal over the whole file does not advance the cipher used
     * for chunk uploads.
     */
    private String encryptSha1(UploadSource file) throws E2eeException {
        Cipher cipher = CipherFactory.createCtrCipher(this.recordKey, this.recordIv,
                Cipher.ENCRYPT_MODE);
        return file.computeSha1(cipher);
    }

    public Cipher getCipher() {
        return cipher;
    }

    /**
     * Reset the current cipher to the initiated one
     */
    public void resetCipher() throws E2eeException {
        this.cipher = CipherFactory.createCtrCipher(this.recordKey, this.recordIv,
                Cipher.ENCRYPT_MODE);
    }

    /**
     * Creates a new cipher for the given offset.
     * @param offset The offset to which the created cipher corresponds
     * @throws E2eeException Thrown when the cipher can't be created
     */
    public void rekeyForOffset(int offset) throws E2eeException {
        // Offset 0 returns to the original IV. Any other offset derives the IV from it so the
        // keystream resumes at that byte position.
        if (offset == 0) {
            resetCipher();
            return;
        }
        final String iv = HexCodec.addToEncoded(offset, recordIv);
        cipher = CipherFactory.createCtrCipher(recordKey, iv, Cipher.ENCRYPT_MODE);
    }

    public String toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("appKeyVersion", appKeyConfig.version);
            json.put("encryptedSha1", this.encryptedSha1);
            json.put("recordIV", this.recordIv);
            json.put("encryptedRecordKey", this.encryptedRecordKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
