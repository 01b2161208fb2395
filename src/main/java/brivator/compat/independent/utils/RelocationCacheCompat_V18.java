/*
 * Stores and reads back a host-list string and an account-name string in one private
 * shared-preferences file, each under its own key, so both survive process restarts. Writes use
 * commit(), which blocks until the file is written, and reads fall back to an empty string when
 * nothing has been stored yet.
 */
package brivator.compat.independent.utils;

import android.content.Context;

class RelocationCacheCompat_V18 extends RelocationCacheCompat_Base {
    private static final String BRIVATOR_SP_NAME = "pref_relocation_cache";
    private static final String BRIVATOR_HOSTS_V2 = "pref_brivator_hosts_v2";
    private static final String BRIVATOR_ACCOUNTNAME_V2 = "pref_brivator_accountname_v2";

    @Override
    public void cacheHostList(Context context, String hosts) {
        // Mode 0 is Context.MODE_PRIVATE, and commit() writes synchronously, so a read made right
        // after this call sees the new value.
        context.getSharedPreferences(BRIVATOR_SP_NAME, 0).edit()
                .putString(BRIVATOR_HOSTS_V2, hosts).commit();
    }

    @Override
    public void cacheXiaomiAccountName(Context context, String accountName) {
        context.getSharedPreferences(BRIVATOR_SP_NAME, 0).edit()
                .putString(BRIVATOR_ACCOUNTNAME_V2, accountName).commit();
    }

    @Override
    public String getCachedHostList(Context context) {
        // Returns an empty string both when nothing was cached and when an empty string was
        // cached, so callers cannot tell those two cases apart.
        return context.getSharedPreferences(BRIVATOR_SP_NAME, 0).getString(BRIVATOR_HOSTS_V2, "");
    }

    @Override
    public String getCachedXiaomiAccountName(Context context) {
        return context.getSharedPreferences(BRIVATOR_SP_NAME, 0).getString(BRIVATOR_ACCOUNTNAME_V2, "");
    }
}
