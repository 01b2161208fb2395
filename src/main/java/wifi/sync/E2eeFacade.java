/*
 * Static, synchronized wrapper over the E2eeManager singleton: each method fetches the instance
 * lazily and delegates to it, and getKeyEntry returns null while E2EE is disabled. It never calls
 * E2eeManager.init, so init must have run elsewhere first, or the delegated calls throw
 * IllegalStateException. release clears the key cache and drops the reference, and the next call
 * fetches the same singleton again.
 */
package wifi.sync;

import R.E2eeManager;
import app.appkey.KeyEntry;

import android.util.Log;

public abstract class E2eeFacade {
   private static volatile E2eeManager manager;

   public static synchronized String decryptData(String encrypted, KeyEntry key) {
      init();
      return manager.decryptData(encrypted, key);
   }

   public static synchronized String encryptData(String plainText, KeyEntry key) {
      init();
      return manager.encryptData(plainText, key);
   }

   public static KeyEntry getKeyEntry() {
      KeyEntry keyEntry;
      synchronized (E2eeFacade.class) {
         init();
         keyEntry = isE2eeEnabled() ? manager.getKeyEntry() : null;
      }

      return keyEntry;
   }

   public static synchronized void init() {
      if (manager == null) {
         Log.d(WifiSyncManager.class.getName(), "WifiE2EE init E2EEManager");
         manager = E2eeManager.getInstance();
      }

   }

   public static synchronized boolean isE2eeEnabled() {
      init();
      return manager.isE2eeEnabled();
   }

   public static synchronized void release() {
      if (manager != null) {
         Log.d(WifiSyncManager.class.getName(), "WifiE2EE release E2EEManager");
         manager.release();
         manager = null;
      }

   }
}
