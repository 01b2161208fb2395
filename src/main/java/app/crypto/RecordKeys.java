/*
 * Creates, encrypts and decrypts per-record AES keys, and caches each encoded encrypted key with
 * its plain encoded form. Encryption runs AES-GCM with the given key and IV, then appends a 4-byte
 * CRC32 of the plain key. Decryption strips those 4 bytes, fetches the app key for the entry's
 * version from AppKeyServiceManager, and decrypts with GCM. Both paths fill the cache, so a key
 * encrypted here later decrypts without a service lookup.
 */
package app.crypto;

import android.util.LruCache;

import app.appkey.AppKeyServiceManager;

import R.E2eeException;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;

public abstract class RecordKeys {
    /**
     * sizeOf is not overridden, so the capacity of 200 counts entries. Android's LruCache is
     * synchronized, so threads can share it.
     */
    private static final LruCache cache = new LruCache(200);

    // Appends the big-endian CRC32 of input to recordKey.
    private static byte[] appendCrc(byte[] input, byte[] recordKey) {
        CRC32 crc32 = new CRC32();
        crc32.update(input);

        long value = crc32.getValue();
        // The bytes go most significant first: a CRC of 0x11223344 becomes {0x11, 0x22, 0x33,
        // 0x44}, placed after recordKey.
        byte[] crcBytes = new byte[4];
        int i = 0;
        crcBytes[3] = (byte) (int) ((value >> i) & 0xFF);
        i += 8;
        crcBytes[2] = (byte) (int) ((value >> i) & 0xFF);
        i += 8;
        crcBytes[1] = (byte) (int) ((value >> i) & 0xFF);
        i += 8;
        crcBytes[0] = (byte) (int) ((value >> i) & 0xFF);

        byte[] recordKeyCipherWithCrcBytes = new byte[recordKey.length + crcBytes.length];
        System.arraycopy(recordKey, 0, recordKeyCipherWithCrcBytes, 0, recordKey.length);
        System.arraycopy(crcBytes, 0, recordKeyCipherWithCrcBytes, recordKey.length, crcBytes.length);

        return recordKeyCipherWithCrcBytes;
    }

    public static String decryptRecordKey(String encryptedRecordKey, String recordIV, long appKeyVersion)
            throws E2eeException, InterruptedException {
        // A cache hit skips both the app-key lookup and the decryption.
        String cachedValue = (String) cache.get(encryptedRecordKey);
        if (cachedValue != null) {
            return cachedValue;
        }
        try {
            // Mode 2 is Cipher.DECRYPT_MODE, so the GCM tag is 128 bits. The app-key lookup may
            // block, and it is where InterruptedException comes from.
            Cipher cipher = CipherFactory.createGcmCipher(
                    AppKeyServiceManager.getInstance().getAppKey(appKeyVersion).decryptAppKey,
                    recordIV, 2);
            // stripCrc drops the 4 CRC bytes that encryptRecordKey appends, leaving the GCM
            // ciphertext and tag. A failed tag check surfaces as AEADBadTagException, a
            // BadPaddingException.
            String result = HexCodec.encode(cipher.doFinal(stripCrc(encryptedRecordKey)));
            cache.put(encryptedRecordKey, result);
            return result;
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new E2eeException(e);
        }
    }

    public static String encryptRecordKey(String recordKey, String encryptedAppKey,
                                          String recordIV) {
        try {
            try {
                byte[] recordKeyBytes = HexCodec.decode(recordKey);
                // The value passed as encryptedAppKey is used directly as the AES key.
                Cipher cipher = CipherFactory.createGcmCipher(encryptedAppKey, recordIV, Cipher.ENCRYPT_MODE);
                byte[] data = appendCrc(recordKeyBytes, cipher.doFinal(recordKeyBytes));
                String result = HexCodec.encode(data);
                // Caching under the encoded result lets a later decryptRecordKey of that exact
                // string return recordKey directly.
                cache.put(result, recordKey);
                return result;
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                throw new E2eeException(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] stripCrc(String encodedRecordKey) {
        byte[] nonceWithCrc = HexCodec.decode(encodedRecordKey);
        // Input shorter than 4 bytes makes the end index negative, and copyOfRange then throws
        // IllegalArgumentException.
        return Arrays.copyOfRange(nonceWithCrc, 0, nonceWithCrc.length - 4);
    }

    public static String generateRecordKey() {
        try {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                // The 32-byte key encodes to 43 characters, since padding is off.
                keyGenerator.init(256);
                return HexCodec.encode(keyGenerator.generateKey().getEncoded());
            } catch (NoSuchAlgorithmException e) {
                throw new E2eeException(
                        "NoSuchAlgorithmException happened when get record key", e);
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
