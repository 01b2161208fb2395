/*
 * Stand-in for the vendor OS framework's account helper: the signed-in vendor account is the first
 * account of type com.xiaomi.
 */
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ExtraAccountManager {

    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.xiaomi");
        return accounts.length == 0 ? null : accounts[0];
    }
}
