/*
 * Process-wide entry point for end-to-end encryption of strings. init stores the context and
 * passes context and namespace to the shared AppKeyServiceManager; encryptData, decryptData,
 * getKeyEntry, isE2eeEnabled and release throw IllegalStateException until init has run.
 * getKeyEntry builds a fresh record key wrapped with the latest app key, and encryptData and
 * decryptData hand a string and such a KeyEntry to a new PrefixedCrypto on each call.
 * isE2eeEnabled reads a secure system setting, and release drops the cached app keys while the
 * manager stays initialized.
 */
package R;

import app.appkey.AppKeyInfo;
import app.appkey.AppKeyServiceManager;
import app.appkey.KeyEntry;
import app.crypto.HexCodec;
import app.crypto.MainThreadGuard;
import app.crypto.RecordKeys;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class E2eeManager {
   /**
    * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
    */
   private static volatile E2eeManager instance;
   private final AppKeyServiceManager appKeyManager = AppKeyServiceManager.getInstance();
   private Context context;
   /**
    * Set only by init and never cleared, not even by release.
    */
   private boolean initialized;

   private E2eeManager() {
   }

   private void checkArgs(Context context, String nameSpace) {
      if (context == null || nameSpace == null) {
         throw new IllegalArgumentException("context or nameSpace is null");
      }
   }

   private void checkInit() {
      if (!this.initialized) {
         throw new IllegalStateException("not init E2EE yet");
      }
   }

   public static E2eeManager getInstance() {
      if (instance == null) {
         synchronized (E2eeManager.class) {
            if (instance == null) {
               instance = new E2eeManager();
            }
         }
      }

      return instance;
   }

   public String decryptData(String encrypted, KeyEntry key) {
      MainThreadGuard.assertNotMainThread("decryptData method should not run in main thread");
      this.checkInit();
      // A new PrefixedCrypto per call keeps no state between operations; a failure reaches the
      // caller as an E2eeException even though this method declares none.
      CryptoOperation<String> operation = new PrefixedCrypto();
      return (String)operation.decrypt(encrypted, key);
   }

   public String encryptData(String plainText, KeyEntry key) {
      MainThreadGuard.assertNotMainThread("encryptData method should not run in main thread");
      this.checkInit();
      CryptoOperation<String> operation = new PrefixedCrypto();
      return (String)operation.encrypt(plainText, key);
   }

   public KeyEntry getKeyEntry() {
      // getLatestAppKey below may bind a service and wait up to 30 seconds for it, so the call
      // must not block the main thread.
      MainThreadGuard.assertNotMainThread("getKeyEntry method should not run in main thread");
      this.checkInit();
      AppKeyInfo source = this.appKeyManager.getLatestAppKey();
      // Null when no app key has been obtained yet, for example when the first service bind
      // failed; callers must handle a null KeyEntry.
      if (source == null) {
         return null;
      } else {
         // Each call makes a fresh random IV and record key; the record key is encrypted with the
         // app key's decryptAppKey, and only the encrypted record key, the IV and the app key
         // version go into the KeyEntry.
         String ivStr = HexCodec.randomKey();
         String recordKey = RecordKeys.generateRecordKey();
         String encryptedRK = RecordKeys.encryptRecordKey(recordKey, source.decryptAppKey, ivStr);
         return new KeyEntry(encryptedRK, ivStr, source.version);
      }
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   /**
    * Must run before the other methods; calling it again replaces the context and re-runs the key
    * manager's init with the new namespace.
    */
   public void init(Context context, String nameSpace) {
      Log.i("E2EEManager_Log", "init e2ee");
      this.checkArgs(context, nameSpace);
      this.context = context;
      this.appKeyManager.init(context, nameSpace);
      this.initialized = true;
   }

   public boolean isE2eeEnabled() {
      this.checkInit();

      try {
         // Reports enabled only when the setting holds exactly 0; any other value means disabled.
         return Settings.Secure.getInt(this.context.getContentResolver(), "hyper_cloud_e2ee_status_brivator") == 0;
      } catch (Settings.SettingNotFoundException e) {
         // A device without this setting is treated as disabled instead of failing.
         Log.e("E2EEManager_Log", "not found hyper_cloud_e2ee_status_brivator");
         return false;
      }
   }

   /**
    * initialized stays true, so later calls still pass checkInit, and keys requested by version
    * are fetched again on demand.
    */
   public void release() {
      this.checkInit();
      this.appKeyManager.clearCache();
   }
}
