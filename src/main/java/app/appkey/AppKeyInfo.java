/*
 * Immutable holder for one app key record parsed from a JSON object; AppKeyServiceManager caches
 * these by version, and E2eeManager wraps record keys with decryptAppKey.
 */
package app.appkey;

import org.json.JSONException;
import org.json.JSONObject;

public class AppKeyInfo {
   public final String decryptAppKey;
   public final String encryptAppKey;
   public final String iv;
   public final int infoVersion;
   /**
    * Used as the cache key in AppKeyServiceManager and copied into each KeyEntry.
    */
   public final long version;

   /**
    * The arguments come in a different order from the fields: encryptAppKey comes before
    * decryptAppKey.
    */
   public AppKeyInfo(int infoVersion, long version, String encryptAppKey, String decryptAppKey, String iv) {
      this.infoVersion = infoVersion;
      this.version = version;
      this.encryptAppKey = encryptAppKey;
      this.decryptAppKey = decryptAppKey;
      this.iv = iv;
   }

   /**
    * All five keys are required; a missing key or a value that cannot be converted throws
    * JSONException, so no partial object is ever built.
    */
   public static AppKeyInfo fromJson(String json) throws JSONException {
      JSONObject jsonObject = new JSONObject(json);
      long version = jsonObject.getLong("APPKEY_VERSION");
      String encryptAppKey = jsonObject.getString("ENCRYPT_APPKEY");
      String iv = jsonObject.getString("APPKEY_IV");
      String decryptAppKey = jsonObject.getString("DECRYPT_APPKEY");
      int infoVersion = jsonObject.getInt("APPKEY_INFO_VERSION");
      return new AppKeyInfo(infoVersion, version, encryptAppKey, decryptAppKey, iv);
   }
}
