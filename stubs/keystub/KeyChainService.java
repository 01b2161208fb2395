/*
 * Stand-in for the vendor cloud service's key-chain binder: hands out per-namespace AES app keys,
 * RSA-wrapped under the caller's transfer key, through the IGetAppKeyCallback binder.
 */
package keystub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getAppKey (1), getAppKeyByVersion (2) and syncAppKey (3) by a one-way onResult
 * transaction on the caller's callback. Each namespace gets version 1 on its first request;
 * getAppKey and syncAppKey answer the latest version. No interface is attached, so callers go
 * through their Proxy and the request arrives as a Parcel.
 */
public class KeyChainService extends Binder {
    public static final String DESCRIPTOR = "com.xiaomi.e2ee.appkey.IBrivaTorKeyChainService";
    public static final String CALLBACK_DESCRIPTOR = "com.xiaomi.e2ee.appkey.IGetAppKeyCallback";
    /** Result code for a version the namespace does not have. */
    public static final int CODE_UNKNOWN_VERSION = 1;
    /** Result code for a missing namespace or an unusable public key. */
    public static final int CODE_BAD_REQUEST = 2;

    private static final int TRANSACTION_GET_APP_KEY = 1;
    private static final int TRANSACTION_GET_APP_KEY_BY_VERSION = 2;
    private static final int TRANSACTION_SYNC_APP_KEY = 3;
    private static final int TRANSACTION_ON_RESULT = 1;
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final SecureRandom random = new SecureRandom();
    /** Wraps every app key into ENCRYPT_APPKEY; lives as long as this service. */
    private final SecretKeySpec masterKey = new SecretKeySpec(randomBytes(32), "AES");
    /** App keys by namespace, then by version. */
    private final Map<String, TreeMap<Long, AppKey>> keys = new HashMap<>();

    private record AppKey(long version, byte[] raw, byte[] iv, byte[] wrapped) {
    }

    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < TRANSACTION_GET_APP_KEY || code > TRANSACTION_SYNC_APP_KEY) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        String namespace = data.readString();
        Long version = code == TRANSACTION_GET_APP_KEY_BY_VERSION ? data.readLong() : null;
        String publicKey = data.readString();
        IBinder callback = data.readStrongBinder();
        if (callback == null) {
            return true;
        }
        if (namespace == null) {
            answer(callback, null, CODE_BAD_REQUEST, "namespace is null");
            return true;
        }
        AppKey appKey = version == null ? latestKey(namespace) : keyByVersion(namespace, version);
        if (appKey == null) {
            answer(callback, null, CODE_UNKNOWN_VERSION,
                    "no app key of version " + version + " in " + namespace);
            return true;
        }
        String json;
        try {
            json = toJson(appKey, publicKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            answer(callback, null, CODE_BAD_REQUEST, "unusable public key: " + e.getMessage());
            return true;
        }
        answer(callback, json, 0, "success");
        return true;
    }

    /** Returns the newest key of the namespace, making version 1 if it has none. */
    private synchronized AppKey latestKey(String namespace) {
        TreeMap<Long, AppKey> versions = keys.computeIfAbsent(namespace, n -> new TreeMap<>());
        if (versions.isEmpty()) {
            versions.put(1L, newKey(1L));
        }
        return versions.lastEntry().getValue();
    }

    private synchronized AppKey keyByVersion(String namespace, long version) {
        latestKey(namespace);
        return keys.get(namespace).get(version);
    }

    private AppKey newKey(long version) {
        byte[] raw = randomBytes(32);
        byte[] iv = randomBytes(12);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, masterKey, new GCMParameterSpec(128, iv));
            return new AppKey(version, raw, iv, cipher.doFinal(raw));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is not available", e);
        }
    }

    /** DECRYPT_APPKEY is the raw key under RSA-OAEP with SHA-1 and MGF1 SHA-1. */
    private static String toJson(AppKey appKey, String publicKey) throws GeneralSecurityException {
        if (publicKey == null) {
            throw new IllegalArgumentException("public key is null");
        }
        PublicKey transferKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, BASE64_FLAGS)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, transferKey, new OAEPParameterSpec("SHA-1", "MGF1",
                MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        byte[] forCaller = rsa.doFinal(appKey.raw());
        try {
            return new JSONObject()
                    .put("APPKEY_VERSION", appKey.version())
                    .put("ENCRYPT_APPKEY", Base64.encodeToString(appKey.wrapped(), BASE64_FLAGS))
                    .put("APPKEY_IV", Base64.encodeToString(appKey.iv(), BASE64_FLAGS))
                    .put("DECRYPT_APPKEY", Base64.encodeToString(forCaller, BASE64_FLAGS))
                    .put("APPKEY_INFO_VERSION", 1)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends onResult(json, code, message) one-way; a dead callback is ignored. */
    private static void answer(IBinder callback, String json, int code, String message) {
        Parcel data = Parcel.obtain();
        // A local callback writes into the reply even for one-way calls, so one is passed.
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            data.writeString(json);
            data.writeInt(code);
            data.writeString(message);
            callback.transact(TRANSACTION_ON_RESULT, data, reply, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // nobody left to answer
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
