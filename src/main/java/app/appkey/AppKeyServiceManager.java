/*
 * Obtains app keys from a bound key service, caches them by version, and keeps the latest one for
 * E2eeManager. Each request binds on demand, sends an RSA transfer public key from AndroidKeyStore
 * with a pooled callback, caches the callback's result, and then schedules an unbind 30 seconds
 * later that happens only if no request is pending. expired being true means latestAppKey is
 * current; the status receiver, registered while connected, sets it false so the next
 * getLatestAppKey refetches. getLatestAppKey, getAppKey, clearCache and markExpired throw
 * IllegalArgumentException until init has run.
 */
package app.appkey;

import R.E2eeException;

import android.util.Base64;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyServiceManager implements ServiceConnection {
   private static volatile AppKeyServiceManager instance;
   /**
    * Guards only the refetch in getLatestAppKey; it is separate from the instance monitor that
    * bindService and the service callbacks use.
    */
   private final Object lock = new Object();
   /**
    * Concurrent so getAppKey can read it outside any lock; only non-null results are added.
    */
   private final Map<Long, AppKeyInfo> appKeyCache = new ConcurrentHashMap<>();
   /**
    * One monitor per version, so fetches for different versions don't block each other; getLock
    * reads and fills this plain HashMap under the instance monitor.
    */
   private final Map<Long, Object> lockMap = new HashMap();
   /**
    * Counts requests in flight; unbindIfIdle unbinds only at 0, so a scheduled unbind does not
    * drop a connection that a pending request counted on.
    */
   private final AtomicInteger pendingCount = new AtomicInteger();
   private Context context;
   private String nameSpace;
   /**
    * Set in onServiceConnected and cleared on disconnect or unbind; bindService waits on the
    * instance monitor until it is set.
    */
   private AppKeyService service;
   private volatile AppKeyInfo latestAppKey;
   /**
    * True after requestAppKey gets past the service call, meaning latestAppKey is current;
    * markExpired sets it false so getLatestAppKey fetches again.
    */
   private volatile boolean expired;
   /**
    * True from a successful bindService call until unbind or disconnect, so the service is not
    * bound twice.
    */
   private volatile boolean bound;
   private final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         Log.i("AppKeyServiceManager_Log", "onReceive");
         // Any status broadcast invalidates the latest key; the intent's contents are not read.
         AppKeyServiceManager.this.markExpired();
      }
   };

   private AppKeyServiceManager() {
   }

   private void cacheAppKey(AppKeyInfo info) {
      // Null results are dropped, so a failed fetch leaves no entry and getAppKey then returns
      // null.
      if (info != null) {
         this.appKeyCache.put(info.version, info);
      }

   }

   private void checkConfig() {
      if (this.context == null || this.nameSpace == null) {
         throw new IllegalArgumentException("context is null or nameSpace is null");
      }
   }

   private String rsaDecrypt(String base64Data) throws E2eeException {
      try {
         PrivateKey privateKey = AppKeyServiceManager.KeyStoreHelper.getTransferPrivateKey();
         // The OAEP transformation has to match the padding and digest that KeyStoreHelper gives
         // the key pair.
         Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, privateKey);
         // Flags 11 are URL_SAFE, NO_WRAP and NO_PADDING, used for both decode and encode, so the
         // result is Base64 of the decrypted bytes, not plain text.
         byte[] decoded = Base64.decode(base64Data, 11);
         byte[] decrypted = cipher.doFinal(decoded);
         return Base64.encodeToString(decrypted, 11);
      } catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
         // KeyStore failures from getTransferPrivateKey are already E2eeException with code -500
         // and pass through unchanged.
         throw new E2eeException(-400, e);
      }
   }

   private AppKeyInfo getCachedAppKey(long version) {
      return this.appKeyCache.get(version);
   }

   /**
    * Fetches one version from the service, caches it and returns it; returns null when binding
    * fails, and turns a RemoteException, including the 30-second bind timeout, into E2eeException
    * with code -200.
    */
   private AppKeyInfo fetchAppKey(long version) throws E2eeException, InterruptedException {
      AppKeyInfo requestedKey = this.getCachedAppKey(version);
      if (requestedKey != null) {
         return requestedKey;
      } else {
         OnGetAppKeyCallback callback = CallbackPool.obtain();
         String publicKey = AppKeyServiceManager.KeyStoreHelper.getTransferKeyString();
         // Stays true unless a RemoteException occurs; only in that case is the callback kept out
         // of the pool instead of being reset and recycled.
         boolean requestSuccess = true;

         try {
            // Counted before binding, so a scheduled unbind sees this request as pending.
            this.pendingCount.incrementAndGet();
            AppKeyService service = this.bindService();
            if (service != null) {
               service.getAppKeyByVersion(this.nameSpace, version, publicKey, callback);
               // Whatever awaitAppKey returns is cached and returned, so a null result gives null
               // and leaves no cache entry.
               AppKeyInfo result = callback.awaitAppKey();
               this.cacheAppKey(result);
               return result;
            }

            Log.i("AppKeyServiceManager_Log", "bind service failed, return");
         } catch (RemoteException e) {
            requestSuccess = false;
            throw new E2eeException(-200, e.getMessage());
         } finally {
            if (requestSuccess) {
               callback.reset();
               CallbackPool.recycle(callback);
            }

            this.pendingCount.decrementAndGet();
            // Runs on every path, including bind failure and exceptions, so each request schedules
            // its own delayed idle check.
            this.scheduleUnbind();
         }

         return null;
      }
   }

   public static AppKeyServiceManager getInstance() {
      if (instance == null) {
         synchronized (AppKeyServiceManager.class) {
            if (instance == null) {
               instance = new AppKeyServiceManager();
            }
         }
      }

      return instance;
   }

   /**
    * Synchronized on the instance, so two threads asking for a new version get the same monitor;
    * after clearCache a version gets a fresh one.
    */
   private synchronized Object getLock(long version) {
      Object lock = this.lockMap.get(version);
      if (lock == null) {
         lock = new Object();
         this.lockMap.put(version, lock);
      }

      return lock;
   }

   /**
    * The wait below releases the instance monitor, so onServiceConnected, which is also
    * synchronized, can set service and call notifyAll.
    */
   private synchronized AppKeyService bindService() throws RemoteException, InterruptedException {
      if (!this.bound) {
         Intent intent = new Intent();
         intent.setAction("com.cloud.action.BRIVATOR_KEYCHAIN");
         intent.setPackage("com.miui.cloudservice");
         // BIND_AUTO_CREATE starts the service if needed; a false return leaves bound false, and
         // callers then log and return without a key.
         boolean success = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
         if (!success) {
            return null;
         }

         this.bound = true;
      }

      if (this.service == null) {
         // Waits at most 30 seconds, and only once: if service is still null when the wait ends,
         // for any reason, the check below throws.
         this.wait(30000L);
      }

      if (this.service == null) {
         // Thrown as RemoteException so callers map the timeout to code -200, the same code as a
         // failed remote call.
         throw new RemoteException("bind service time out");
      } else {
         return this.service;
      }
   }

   private synchronized void unbindIfIdle() {
      // Skips while a request is pending, when not bound, or when the service never connected; the
      // receiver is unregistered here because onServiceConnected registered it.
      if (this.service != null && this.bound && this.pendingCount.get() == 0) {
         Log.i("AppKeyServiceManager_Log", "unbind keychain service");
         this.context.unbindService(this);
         this.unregisterReceiver();
         this.service = null;
         this.bound = false;
      }

   }

   private void registerReceiver() {
      // Registered as exported, so the status broadcast can come from another app.
      IntentFilter filter = new IntentFilter("com.cloud.e2ee.E2EE_STATUS_CHANGED");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // API 33 and later take an explicit export flag.
         this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
         this.context.registerReceiver(this.receiver, filter);
      }

   }

   private void unregisterReceiver() {
      this.context.unregisterReceiver(this.receiver);
   }

   private void scheduleUnbind() {
      // A fresh single-thread scheduler on each call; shutdown still lets the task already
      // scheduled run once, and then the thread ends.
      ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
      executor.schedule(this::unbindIfIdle, 30000L, TimeUnit.MILLISECONDS);
      executor.shutdown();
   }

   /**
    * Replaces DECRYPT_APPKEY with its RSA-decrypted bytes in Base64 and keeps every other key, so
    * AppKeyInfo.fromJson can still parse the result.
    */
   public String decryptAppKeyJson(String appKeyJson) throws E2eeException, JSONException {
      JSONObject jsonObject = new JSONObject(appKeyJson);
      jsonObject.put("DECRYPT_APPKEY", this.rsaDecrypt(jsonObject.getString("DECRYPT_APPKEY")));
      return jsonObject.toString();
   }

   /**
    * Same bind, request and recycle sequence as fetchAppKey, but for the current key, with isSync
    * choosing syncAppKey over getAppKey; the outer catch rethrows checked exceptions undeclared,
    * so getLatestAppKey callers can receive E2eeException or InterruptedException.
    */
   public void requestAppKey(boolean isSync) {
      try {
         OnGetAppKeyCallback callback = CallbackPool.obtain();
         String publicKey = AppKeyServiceManager.KeyStoreHelper.getTransferKeyString();
         boolean requestSuccess = true;

         try {
            this.pendingCount.incrementAndGet();
            AppKeyService service = this.bindService();
            if (service != null) {
               if (isSync) {
                  service.syncAppKey(this.nameSpace, publicKey, callback);
               } else {
                  service.getAppKey(this.nameSpace, publicKey, callback);
               }

               // latestAppKey is replaced even by a null result, yet expired still becomes true,
               // so later calls return null without refetching until markExpired.
               this.latestAppKey = callback.awaitAppKey();
               this.cacheAppKey(this.latestAppKey);
               this.expired = true;
               return;
            }

            // A failed bind leaves expired false, so the next getLatestAppKey tries again.
            Log.i("AppKeyServiceManager_Log", "bind service failed, return");
         } catch (RemoteException e) {
            requestSuccess = false;
            throw new E2eeException(-200, e.getMessage());
         } finally {
            if (requestSuccess) {
               callback.reset();
               CallbackPool.recycle(callback);
            }

            this.pendingCount.decrementAndGet();
            this.scheduleUnbind();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   public AppKeyInfo getLatestAppKey() {
      this.checkConfig();
      // Double-checked on the volatile flag under lock, so concurrent callers trigger a single
      // sync request; later callers return the key it stored.
      if (!this.expired) {
         synchronized(this.lock) {
            if (!this.expired) {
               this.requestAppKey(true);
            }
         }
      }

      return this.latestAppKey;
   }

   public AppKeyInfo getAppKey(long version) throws E2eeException, InterruptedException {
      this.checkConfig();
      AppKeyInfo cached = this.getCachedAppKey(version);
      if (cached != null) {
         return cached;
      } else {
         // On a cache miss the per-version lock lets one thread fetch while others wait and then
         // read the cache.
         synchronized(this.getLock(version)) {
            if (this.getCachedAppKey(version) == null) {
               // The return value is ignored; the result is read from the cache below, which holds
               // null if the fetch produced nothing.
               this.fetchAppKey(version);
            }
         }

         return this.getCachedAppKey(version);
      }
   }

   public void init(Context context, String nameSpace) {
      this.nameSpace = nameSpace;
      // Keeps the application context instead of the caller's, so the singleton does not hold a
      // shorter-lived context.
      this.context = context.getApplicationContext();
   }

   @Override
   public synchronized void onServiceConnected(ComponentName className, IBinder service) {
      // Sets service, wakes threads waiting in bindService, and then registers the status receiver
      // for as long as the connection lasts.
      this.service = AppKeyService.Stub.asInterface(service);
      this.notifyAll();
      this.registerReceiver();
      Log.i("AppKeyServiceManager_Log", "onServiceConnected");
   }

   @Override
   public synchronized void onServiceDisconnected(ComponentName className) {
      this.service = null;
      this.bound = false;
      // Undoes the registration made on connect; bound is reset so the next request binds again.
      this.unregisterReceiver();
      Log.i("AppKeyServiceManager_Log", "onServiceDisconnected");
   }

   public void clearCache() {
      this.checkConfig();
      // latestAppKey and expired are left as they are, so getLatestAppKey keeps returning the last
      // key.
      this.appKeyCache.clear();
      this.lockMap.clear();
   }

   public void markExpired() {
      this.checkConfig();
      Log.i("AppKeyServiceManager_Log", "set appkey expired");
      // Only sets the flag; the fetch happens on the next getLatestAppKey call.
      this.expired = false;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Manages one RSA key pair named e2ee.transferkey in AndroidKeyStore: the Base64 public key is
    * sent with each request, and the private key decrypts the returned app key.
    */
   private abstract static class KeyStoreHelper {
      private static synchronized String getOrCreateTransferKey() throws E2eeException {
         KeyStore keyStore = loadKeyStore();

         try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("e2ee.transferkey", (KeyStore.ProtectionParameter)null);
            // An existing pair is reused, so the key pair is generated once and kept across calls.
            if (entry != null) {
               PublicKey publicKey = entry.getCertificate().getPublicKey();
               return encodePublicKey(publicKey);
            }
         } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException e) {
            throw new E2eeException(-500, e);
         }

         try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Purposes 3 means encrypt plus decrypt; SHA-1, OAEP and ECB line up with the
            // RSA/ECB/OAEPPadding cipher in rsaDecrypt.
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder(
               "e2ee.transferkey", 
               3
            )).setDigests(new String[]{"SHA-1"})
               .setEncryptionPaddings(new String[]{"OAEPPadding"})
               .setBlockModes(new String[]{"ECB"})
               .setCertificateSerialNumber(BigInteger.TEN)
               .setCertificateSubject(new X500Principal("CN=e2ee.transferkey"))
               .build();
            keyPairGenerator.initialize(spec);
            // Checked again before generating, so an existing entry is reused instead of being
            // replaced under the same alias.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry("e2ee.transferkey", (KeyStore.ProtectionParameter)null);
            if (entry != null) {
               PublicKey publicKey = entry.getCertificate().getPublicKey();
               return encodePublicKey(publicKey);
            }

            PublicKey publicKey = keyPairGenerator.generateKeyPair().getPublic();
            return encodePublicKey(publicKey);
         } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | NoSuchProviderException e) {
            throw new E2eeException(-500, e);
         }
      }

      private static String encodePublicKey(PublicKey publicKey) {
         byte[] encoded = publicKey.getEncoded();
         // Flags 11 (URL_SAFE, NO_WRAP, NO_PADDING) give a single-line, URL-safe string of the
         // key's X.509 encoding.
         return Base64.encodeToString(encoded, 11);
      }

      private static PrivateKey getPrivateKey() throws E2eeException {
         KeyStore keyStore = loadKeyStore();

         try {
            PrivateKey privateKey = (PrivateKey)keyStore.getKey("e2ee.transferkey", (char[])null);
            // No key means no request has created the pair yet; this is reported with code -500.
            if (privateKey == null) {
               throw new E2eeException(-500, "not init e2ee transferKey");
            } else {
               return privateKey;
            }
         } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new E2eeException(-500, e);
         }
      }

      private static KeyStore loadKeyStore() throws E2eeException {
         try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before entries can be read.
            keyStore.load((java.security.KeyStore.LoadStoreParameter)null);
            return keyStore;
         } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new E2eeException(-500, e);
         }
      }

      static String getTransferKeyString() throws E2eeException {
         return getOrCreateTransferKey();
      }

      static PrivateKey getTransferPrivateKey() throws E2eeException {
         return getPrivateKey();
      }
   }
}
