/*
 * Runs one WifiSyncManager per sync for the account and credentials held by the base class, skips
 * the run when the pushed marker equals the stored one, and forwards cancellation to the running
 * task.
 */
package wifi.sync;

import cloudsync.PhoneInfoSyncAdapterBase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WifiSyncAdapter extends PhoneInfoSyncAdapterBase {
   private WifiSyncManager syncTask;

   public WifiSyncAdapter(Context context, boolean autoInitialize) {
      super(context, autoInitialize, "brivator");
      this.context = context;
   }

   @Override
   public void onSyncCanceled() {
      Log.d("WifiSyncAdapter", "onSyncCanceled");
      super.onSyncCanceled();
      // Copied to a local so the null check and setCanceled act on the same task.
      WifiSyncManager task = this.syncTask;
      if (task != null) {
         task.setCanceled(true);
      }

   }

   public void releaseE2ee() {
      E2eeFacade.release();
   }

   @Override
   public void performSync(Bundle extras) {
      if (extras != null) {
         // With no stored row the marker is 0, so a push carrying "0" also aborts; a missing
         // pushData never equals the marker string.
         long currentWaterMarker = WifiUtils.getMarker(this.context, this.account);
         String pushWaterMarker = extras.getString("pushData");
         if (TextUtils.equals(String.valueOf(currentWaterMarker), pushWaterMarker)) {
            WifiUtils.logDebug("WifiSyncAdapter", "currentWaterMarker is same as pushWaterMarker, abort sync!");
            return;
         }
      }

      // Each run replaces the previous reference, so a later cancel reaches only this newest task.
      this.syncTask = new WifiSyncManager(this.context, this.account, this.credentials, this.syncResult);
      this.syncTask.sync();
   }
}
