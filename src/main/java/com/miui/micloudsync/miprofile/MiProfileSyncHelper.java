package com.miui.micloudsync.miprofile;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.sync.ContactDataConverter;
import app.sync.PhotoOperations;
import app.sync.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import miui.accounts.ExtraAccountManager;

import org.json.JSONException;

import phone.PhoneNumberNormalizer;
import sync.RawProfile;

/**
 * Reads and tidies the device profile raw contacts that carry the card.
 */
public abstract class MiProfileSyncHelper {
    private static final String TAG = "MiProfileSyncHelper";
    private static final Uri PROFILE_RAW_CONTACTS =
            ContactDataConverter.buildSyncAdapterUri(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI);
    private static final Uri PROFILE_DATA =
            Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");

    /** The account's profile, dirty or not; null without an account or profile. */
    public static RawProfile queryRawProfile(Context context) {
        return ProfileManager.getLocalProfile2(context, ExtraAccountManager.getXiaomiAccount(context), false);
    }

    /** The profile with this server id; with onlyDirty, only when it has local changes. */
    public static RawProfile queryRawProfile(Context context, String sourceId, boolean onlyDirty)
            throws JSONException {
        RawProfile profile = ProfileManager.getProfileBySourceId(context, sourceId);
        return profile == null || (onlyDirty && !profile.isDirty()) ? null : profile;
    }

    /** The profile with local changes to upload, or null. */
    public static RawProfile queryMiProfile(Context context, Account account) {
        return ProfileManager.getLocalProfile2(context, account, true);
    }

    /**
     * Adds the account's bound numbers the profile lacks as mobile numbers. Returns whether the
     * account has bound numbers at all.
     */
    public static boolean ensureBindedNumbers(Context context, long rawContactId, MiBindedNumbers numbers) {
        List<String> bound = numbers.getBindedNumbers();
        if (bound.isEmpty() || rawContactId <= 0) {
            return !bound.isEmpty();
        }
        List<String> present = new ArrayList<String>();
        try (Cursor cursor = context.getContentResolver().query(PROFILE_DATA, new String[] {"data1"},
                "raw_contact_id=? AND mimetype=?",
                new String[] {String.valueOf(rawContactId), "vnd.android.cursor.item/phone_v2"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                present.add(PhoneNumberNormalizer.normalize(cursor.getString(0)));
            }
        }
        for (String number : bound) {
            if (!present.contains(number)) {
                ContentValues values = new ContentValues();
                values.put("raw_contact_id", rawContactId);
                values.put("mimetype", "vnd.android.cursor.item/phone_v2");
                values.put("data1", number);
                values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                values.put("is_primary", 0);
                context.getContentResolver().insert(PROFILE_DATA, values);
                MpLog.d(TAG, "ensureBindedNumbers(): added a bound number to " + rawContactId);
            }
        }
        return true;
    }

    /** The profile's photos whose file is known but not yet downloaded. */
    public static List<PhotoOperations.PhotoData> getDirtyPhotos(Context context, Account account,
            long rawContactId) {
        return PhotoOperations.queryPhotos(context, account, true);
    }

    public static void deleteRawProfile(Context context, long rawContactId) {
        int count = context.getContentResolver().delete(PROFILE_RAW_CONTACTS, "_id=?",
                new String[] {String.valueOf(rawContactId)});
        MpLog.d(TAG, "deleteRawProfile(): " + rawContactId + ", count = " + count);
    }

    /** Removes the account's other profile raw contacts, keeping rawContactId. */
    public static void uniqueMiProfile(Context context, Account account, long rawContactId) {
        int count = context.getContentResolver().delete(PROFILE_RAW_CONTACTS,
                "account_name=? AND account_type=? AND _id!=?",
                new String[] {account.name, account.type, String.valueOf(rawContactId)});
        MpLog.d(TAG, "uniqueMiProfile(): kept " + rawContactId + ", removed " + count);
    }

    /** Removes profiles deleted on the device before they ever reached the server. */
    public static void clearUnsyncedDeletedProfiles(Context context, Account account) {
        if (account == null || TextUtils.isEmpty(account.name)) {
            return;
        }
        int count = context.getContentResolver().delete(PROFILE_RAW_CONTACTS,
                "account_name=? AND account_type=? AND deleted=1 AND sourceid IS NULL",
                new String[] {account.name, account.type});
        MpLog.d(TAG, "clearUnsyncedDeletedProfiles(): count = " + count);
    }
}
