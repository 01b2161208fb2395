package app.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte-level helpers of the cloud protocol: request values are encrypted with the account's
 * secret (AES-CBC, a random IV in front, base64), replies are decrypted the same way, requests are
 * signed with an HMAC over method, path and sorted parameters, and digests are hex SHA-1.
 */
public abstract class ByteFormatter {
    /** Upload blocks are hashed in pieces of this size. */
    public static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static SecretKeySpec deriveKey(String secret) {
        byte[] hash = digest("SHA-256", secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts one request value (or a whole reply) with the secret; the result is base64 of the
     * IV followed by the AES-CBC ciphertext.
     */
    public static String encodeParam(String secret, String value, String charset) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(secret), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(Charset.forName(charset)));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The inverse of encodeParam. Text that is not base64 throws IllegalArgumentException; a wrong
     * secret or cut data throws BadPaddingException or IllegalBlockSizeException.
     */
    public static String decrypt(String secret, String data, String charset)
            throws BadPaddingException, IllegalBlockSizeException {
        byte[] raw = Base64.decode(data, Base64.NO_WRAP);
        if (raw.length < 32) {
            throw new IllegalBlockSizeException("encrypted data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(secret), new IvParameterSpec(raw, 0, 16));
            return new String(cipher.doFinal(raw, 16, raw.length - 16), Charset.forName(charset));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * HMAC-SHA256, keyed with the secret, over "METHOD&path&k1=v1&k2=v2..." in key order; only the
     * path of the url counts, so the signature does not depend on the host.
     */
    public static String sign(String method, String url, SortedMap params, String secret) {
        StringBuilder text = new StringBuilder(method.toUpperCase()).append('&').append(pathOf(url));
        for (Object entry : params.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            text.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pathOf(String url) {
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : url.indexOf('/', scheme + 3);
        if (start < 0) {
            return "/";
        }
        int query = url.indexOf('?', start);
        return query < 0 ? url.substring(start) : url.substring(start, query);
    }

    /**
     * A stream cipher for the given raw key: AES-CTR from a zero counter, so encrypting and
     * decrypting are the same operation and a stream can be processed in any chunking.
     */
    public static Cipher getCipher(byte[] key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts (and, applied again, decrypts) a chunk of file bytes with a key derived from the
     * given hint.
     */
    public static byte[] encodeBytes(String keyHint, byte[] data) {
        byte[] key = digest("SHA-256", keyHint.getBytes(StandardCharsets.UTF_8));
        return getCipher(key, Cipher.ENCRYPT_MODE).update(data);
    }

    /** Hex SHA-1 of the bytes, or null for null or empty data. */
    public static String sha1Hex(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        return digestToString(digest("SHA-1", data));
    }

    /** Hex SHA-1 of each BLOCK_SIZE block of the data, in order. */
    public static List<String> computeBlockSha1List(byte[] data) {
        List<String> list = new ArrayList<String>();
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            list.add(sha1Hex(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + BLOCK_SIZE))));
        }
        return list;
    }

    /** Lower-case hex of the bytes. */
    public static String digestToString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** The id the server knows a SIM by: hex SHA-1 of its ICCID. */
    public static String format(String iccid) {
        return iccid == null ? null : sha1Hex(iccid.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex of the bytes, for logs. */
    public static String format(byte[] bytes) {
        return digestToString(bytes);
    }
}
