package brivator.compat.independent.utils;

import android.content.Context;

/**
 * Caches the relocated server host list and the account name it belongs to.
 */
abstract class RelocationCacheCompat_Base {
    public abstract void cacheHostList(Context context, String hosts);

    public abstract void cacheXiaomiAccountName(Context context, String accountName);

    public abstract String getCachedHostList(Context context);

    public abstract String getCachedXiaomiAccountName(Context context);
}
