/*
 * Subclasses call loadPhoneInfo to fill the phoneTickets and phoneNumbers arrays, indexed by SIM
 * slot. For each slot it asks ActivateManager for activation info and then for the phone ticket. A
 * value is stored only when every check passes, so slots that fail stay null. onPerformSync adds
 * nothing beyond the parent's behavior.
 */
package cloudsync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.accountsdk.activate.ActivateManager;
import com.xiaomi.accountsdk.activate.CloudServiceFailureException;
import com.xiaomi.accountsdk.activate.OperationCancelledException;

import app.config.SyncSettings;
import app.media.MiuiUtils;
import stat.provider.AbstractSyncAdapter;
import sim.SimCardInfo;

import java.io.IOException;

import miui.cloud.telephony.PhoneNumberUtils;

  /**
    * Base sync adapter that reads the activated phone number and phone ticket of each SIM.
    */
public abstract class PhoneInfoSyncAdapterBase extends AbstractSyncAdapter {
    
    /** The tag. */
    protected final String tag = "CloudServerSyncAdapterBase";
    
    /**
     *Set up the sync adapter.
     *
     * @param context the context
     * @param autoInitialize the auto initialize
     * @param authority the authority
     */
    public PhoneInfoSyncAdapterBase(Context context, boolean autoInitialize, String authority) {
        
        super(context, autoInitialize, authority);
    }
  

    
    /**
     * Mask phone.
     *
     * @param orgPhone the org phone
     * @return the string
     */
    private String maskPhone(String orgPhone) {
        
        // Masks the tail of the value so logs do not hold the full ticket or number.
        return PhoneNumberUtils.maskPhoneNumber(orgPhone, PhoneNumberUtils.get_MASK_PHONE_NUMBER_MODE_TAIL());
    }
    
    /**
     * Load phone info.
     *
     * @return true, if successful
     */
    protected boolean loadPhoneInfo(){
        
        // Both slots are cleared first, so no value from an earlier call survives a failed check.
        phoneTickets[0] = phoneTickets[1] = null;
        phoneNumbers[0] = phoneNumbers[1] = null;
        
        for (int i =0;i<SimCardInfo.getSimCount();i++){
            Log.d(tag, "getPhoneInfo: for sim " + i);
            // A null future stops the whole load with false, even when earlier slots were already
            // filled.
            ActivateManager.ActivateManagerFuture future = ActivateManager.get(context).getActivateInfo(i);
            if (future == null) {
                Log.e(tag, "getPhoneInfo: Null ActivateManagerFuture.");
                return false;
            }

            try {
                Bundle result = future.getResult();

                if (result == null) {
                    Log.e(tag, "getPhoneInfo: Null ActivateManagerFuture bundle.");
                    continue;
                }

                // Skips the slot unless the bundle reports a SIM as inserted with an
                // activate_status of exactly 3.
                if (!result.getBoolean("sim_inserted") || result.getInt("activate_status") != 3) {
                    Log.e(tag, "getPhoneInfo: SIM not inserted or not activated for sim:" + i);
                    continue;
                }
                // A null ticket future also aborts the load with false.
                ActivateManager.ActivateManagerFuture newFuture = ActivateManager.get(context).getPhoneTicket(i);
                if (newFuture == null) {
                    Log.e(tag, "getPhoneInfo: Null ActivateManagerFuture phoneticket.");
                    return false;
                }

                Bundle result1 = newFuture.getResult();
                if (result1 == null) {
                    Log.e(tag, "getPhoneInfo: Null ActivateManagerFuture phoneticket bundle.");
                    continue;
                }

                // Skips the slot when SIM sync is off for this account, authority and slot. This
                // is checked only after both lookups succeed.
                if(!SyncSettings.isSimSyncEnabled(context, account, authority, i)) {
                    continue;
                }

                String number = result.getString("activate_phone");
                String ticket = result1.getString("activate_phone_ticket");
                // Both values must be non-empty. The log names the number if it is empty,
                // otherwise the ticket.
                if (TextUtils.isEmpty(number) || TextUtils.isEmpty(ticket)) {
                    Log.e(tag, "getPhoneInfo: Null or empty " + (TextUtils.isEmpty(number)?"number.":"ticket."));
                    continue;
                }

                phoneTickets[i] = ticket;
                phoneNumbers[i] = number;

                // Logs the masked ticket and number only when MiuiUtils.isMiui() is true.
                if (MiuiUtils.isMiui()) {
                    Log.v(tag, "getPhoneInfo: ticket=" + maskPhone(phoneTickets[i]) +
                            " number=" + maskPhone(phoneNumbers[i]));
                }

            } catch (OperationCancelledException e) {
                // A cancelled lookup is logged but not counted in the stats.
                Log.e(tag, "getPhoneInfo: ", e);
            } catch (IOException e) {
                Log.e(tag, "getPhoneInfo: ", e);
                syncResult.stats.numIoExceptions ++;
            } catch (CloudServiceFailureException e) {
                Log.e(tag, "getPhoneInfo: ", e);

                // Error codes 0 and 3 are not counted as IO exceptions; every other code is.
                if (e.getErrorCode()!=3 && e.getErrorCode()!=0)
                    syncResult.stats.numIoExceptions ++;
            }
        }
        
        // Returns true whenever no future was null, even if no slot got a number.
        return true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);
        
    }
}
