/*
 * Converts between bytes and URL-safe, unwrapped, unpadded Base64 text (Android flags 11), and
 * builds random 128-bit keys. It also offsets encoded byte strings as if they were big-endian
 * numbers.
 */
package app.crypto;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class HexCodec {
    // Adds delta / 16 to the decoded bytes, read as a big-endian number.
    public static String addToEncoded(long delta, String encoded) {
        byte[] bytes = decode(encoded);
        // The method divides delta by 16, then adds it from the last byte with carry. For example,
        // delta 32 on {0x00, 0xFF} adds 2: 0xFF+2 stores 0x01 and carries 1, giving {0x01, 0x01}.
        // A carry out of byte 0 is dropped, so the value wraps, and an empty array throws because
        // i starts at -1.
        for (int i = bytes.length - 1, carry = (int) (delta / 16); ; i--) {
            carry += bytes[i] & 0xFF;
            bytes[i] = (byte) carry;
            carry >>= 8;
            if (i == 0) {
                break;
            }
        }
        return encode(bytes);
    }

    public static byte[] decode(String encoded) {
        return Base64.decode(encoded, 11);
    }

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, 11);
    }

    public static String randomKey() {
        // SecureRandom fills 16 bytes, which makes a 128-bit key, and the bytes are returned
        // Base64-encoded.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return encode(bytes);
    }
}
