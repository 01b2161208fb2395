/*
 * Builds initialized AES ciphers from keys and IVs that HexCodec decodes: a CTR cipher, a GCM
 * cipher, and a GCM cipher for a stored record whose key is first recovered through RecordKeys.
 * JCA setup failures become E2eeException with code -600. createRecordCipher declares no checked
 * exceptions, so sneakyThrow passes any E2eeException or InterruptedException from key recovery
 * through unchanged.
 */
package app.crypto;

import app.appkey.KeyEntry;

import R.E2eeException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherFactory {
    /**
     * mode is a Cipher mode constant. The decoded key length picks AES-128, -192 or -256, and CTR
     * needs a 16-byte decoded IV. Any other length makes init fail, which surfaces as code -600.
     */
    public static Cipher createCtrCipher(String key, String iv, int mode)
            throws E2eeException {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(HexCodec.decode(key), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(HexCodec.decode(iv));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, keySpec, ivSpec);
            return cipher;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException
                | NoSuchAlgorithmException e) {
            throw new E2eeException(-600, e);
        }
    }

    public static Cipher createGcmCipher(String key, String iv, int mode)
            throws E2eeException {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(HexCodec.decode(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Any mode other than ENCRYPT_MODE, such as DECRYPT_MODE, takes the GCMParameterSpec
            // branch with a 128-bit tag.
            if (mode == Cipher.ENCRYPT_MODE) {
                IvParameterSpec ivSpec = new IvParameterSpec(HexCodec.decode(iv));
                cipher.init(mode, keySpec, ivSpec);
            } else {
                GCMParameterSpec gcmSpec = new GCMParameterSpec(128, HexCodec.decode(iv));
                cipher.init(mode, keySpec, gcmSpec);
            }
            return cipher;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException
                | NoSuchAlgorithmException e) {
            throw new E2eeException(-600, e);
        }
    }

    public static Cipher createRecordCipher(KeyEntry keyEntry, int mode) {
        try {
            try {
                // Recovering the record key can block on the app-key lookup and throw
                // InterruptedException, which the outer catch rethrows untouched.
                String recordKey = RecordKeys.decryptRecordKey(keyEntry.encryptedRecordKey,
                        keyEntry.recordIV, keyEntry.appKeyVersion);
                SecretKeySpec keySpec = new SecretKeySpec(HexCodec.decode(recordKey), "AES");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                if (mode == Cipher.ENCRYPT_MODE) {
                    // The same record IV serves both to decrypt the record key and as this
                    // cipher's IV.
                    IvParameterSpec ivSpec = new IvParameterSpec(HexCodec.decode(keyEntry.recordIV));
                    cipher.init(mode, keySpec, ivSpec);
                } else {
                    GCMParameterSpec gcmSpec = new GCMParameterSpec(128, HexCodec.decode(keyEntry.recordIV));
                    cipher.init(mode, keySpec, gcmSpec);
                }
                return cipher;
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException
                    | NoSuchAlgorithmException e) {
                throw new E2eeException(-600, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
