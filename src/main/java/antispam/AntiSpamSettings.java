package antispam;

import android.content.Context;
import android.provider.Settings;

/**
 * The Class AntiSpamSettings providers functions to get last synced account,
 * syncToken, waterMark and setter or last synced account, syncToken, waterMark.
 */
public abstract class AntiSpamSettings {
	
	/**
	 * Gets the last synced account.
	 *
	 * @param context the context
	 * @return the last synced account
	 */
	public static String getLastSyncedAccount(Context context) {
		// Settings.Secure returns null when the key has never been written.
		return Settings.Secure.getString(context.getContentResolver(), "last_synced_account");
	}
	
	/**
	 * Gets the sync token.
	 *
	 * @param context the context
	 * @return the sync token
	 */
	public static String getSyncToken(Context context) {
		// Null when unset, and downloadChanges passes it on as the starting token.
		return Settings.Secure.getString(context.getContentResolver(), "antispam_sync_token");
	}
	
	/**
	 * Gets the water mark.
	 *
	 * @param context the context
	 * @return the water mark
	 */
	public static long getWaterMark(Context context) {
		// Defaults to 0 when unset, which matches the value used for a from-scratch resync.
		return Settings.Secure.getLong(context.getContentResolver(), "antispam_water_mark", 0);
	}
	
	/**
	 * Sets the last synced account.
	 *
	 * @param context the context
	 * @param newAccount the new account
	 */
	public static void setLastSyncedAccount(Context context, String newAccount) {
		// Writing Settings.Secure requires the WRITE_SECURE_SETTINGS permission.
		Settings.Secure.putString(context.getContentResolver(), "last_synced_account", newAccount);
	}
	
	/**
	 * Sets the sync token.
	 *
	 * @param context the context
	 * @param newToken the new token
	 */
	public static void setSyncToken(Context context, String newToken) {
		Settings.Secure.putString(context.getContentResolver(), "antispam_sync_token", newToken);
	}
	
	/**
	 * Sets the water mark.
	 *
	 * @param context the context
	 * @param newmark the newmark
	 */
	public static void setWaterMark(Context context, long newmark) {
		// The stored watermark is compared against push data to decide whether to skip a sync.
		Settings.Secure.putLong(context.getContentResolver(), "antispam_water_mark", newmark);
	}
}
