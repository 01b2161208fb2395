/*
 * Static helpers that keep the contacts provider in step with profile card sync. Some methods edit
 * raw contact rows and their data rows through sync-adapter URIs: they clear dirty flags, delete
 * data by MIME type, and find or write photos. Others manage temporary photo files in the pictures
 * directory, and others read and write profile flags kept in system settings, default shared
 * preferences or a contacts provider path. checkMiProfileInitialSync ties two of these together:
 * while the provider-held initial-sync flag reads true, it clears three cloudcard sync states and
 * then stores false, so the reset runs once.
 */
package com.miui.micloudsync.miprofile;

import app.sync.ContactDataConverter;

import app.media.FileProviderUtils;
import app.media.ContentQueryBuilder;
import app.media.ContentQueryBuilder.QueryResult;
import app.config.SyncSettings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sync.PdcSyncer;

import miui.accounts.ExtraAccountManager;
import miui.provider.BatchOperation;

import support.SyncSupport;
import phone.PhoneNumberNormalizer;

/**
 * Contacts helpers for MiProfile sync: dirty flags, photos, initial sync and
 * the MiProfile settings flags.
 */
public class MiProfileHelper {
    private static final String TAG = "MiProfileHelper";

    /**
     * Selection fragment for a single MIME type; each caller binds the type as the matching
     * argument.
     */
    private static final String sDataMimeSelection = Data.MIMETYPE + "=?";

    /**
     * Data URI passed through ContactDataConverter.buildSyncAdapterUri; the delete helpers below
     * issue their operations against it.
     */
    private static final Uri sDataUri = ContactDataConverter.buildSyncAdapterUri(Data.CONTENT_URI);
    /**
     * Binds sDataMimeSelection to the photo MIME type for the query in shouldDownloadPhoto.
     */
    private static final String[] sDataPhotoSelectionArgs = new String[] {
            Photo.CONTENT_ITEM_TYPE
    };

    /**
     * Returns true only for an existing file longer than 1024 bytes, and false for null. An
     * existing file that fails the size test is deleted, so a 1024-byte file returns false and is
     * removed, while a missing file just returns false.
     */
    public static boolean checkFile(File file) {
        if (file == null) {
            return false;
        }
        // photos of 1 KB or less are treated as invalid and removed
        boolean result = file.exists() && file.length() > 1024;
        if (!result && file.exists()) {
            MpLog.d(TAG, "checkFile(): invalid PHOTO " + file.getName());
            file.delete();
        }
        return result;
    }

    /**
     * The flag is written false even when the syncer is null, because clearPdcSyncTags only logs
     * and returns in that case, so a null syncer still uses up the one-time reset.
     */
    public static void checkMiProfileInitialSync(Context context, PdcSyncer syncer) {
        if (isMiProfileInitialSync(context)) {
            clearPdcSyncTags(syncer);
            setMiProfileInitialSync(context, false);
        }
    }

    /**
     * A null syncer is logged and skipped rather than thrown, and leaves all three sync states
     * untouched.
     */
    private static void clearPdcSyncTags(PdcSyncer syncer) {
        if (syncer == null) {
            MpLog.e(TAG, "clearPdcSyncTags(): null pdc syncer!");
            return;
        }
        syncer.clearSyncState("cloudcard", "mycard");
        syncer.clearSyncState("cloudcard", "message");
        syncer.clearSyncState("cloudcard", "relation");
        MpLog.d(TAG, "clearPdcSyncTags()");
    }

    /**
     * Sets DIRTY to 0 on one raw contact, using the profile raw contacts table when isProfile is
     * true; the logged count is 0 if the id is not in that table.
     */
    public static void clearRawContactDirtyFlag(Context context, long rawContactId, boolean isProfile) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.DIRTY, 0);
        int count = ContentQueryBuilder.of(context)
                .uri(isProfile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI)
                .where(BaseColumns._ID + "=?")
                .whereArgs(rawContactId)
                .update(values).execute();
        MpLog.d(TAG, "clearRawContactDirtyFlag(): rawContactId = " + rawContactId + ", isProfile = " + isProfile + ", count = " + count);
    }

    public static File createTempPhotoFile(Context context, String prefix) {
        // The one-byte buffer makes a placeholder file, which checkFile rejects and deletes
        // because it is far below 1024 bytes.
        return createTempPhotoFile(context, prefix, new byte[]{0});
    }

    /**
     * Builds and executes its own batch at once, removing every data row of the given MIME type
     * for the raw contact.
     */
    public static void deleteRawContactData(Context context, long rawContactId, String mimeType) {
        BatchOperation batch = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        batch.add(ContentProviderOperation.newDelete(sDataUri)
                .withSelection(TextUtils.join(" AND ", new String[]{
                    Data.RAW_CONTACT_ID + "=?",
                    sDataMimeSelection
                }), new String[]{
                String.valueOf(rawContactId),
                mimeType
        }).build());
        batch.execute();
    }

    /**
     * Only queues the delete on the caller's batch; nothing is removed until the caller executes
     * it. Every data row of the raw contact goes except photo and profileVideo rows.
     */
    public static void deleteRawContactNonPhotoVideoData(BatchOperation batch, long rawContactId) {
        batch.add(ContentProviderOperation.newDelete(sDataUri)
                .withSelection(TextUtils.join(" AND ", new String[]{
                    Data.RAW_CONTACT_ID + "=?",
                    Data.MIMETYPE + "!=?",
                    Data.MIMETYPE + "!=?"
                }), new String[]{
                String.valueOf(rawContactId),
                Photo.CONTENT_ITEM_TYPE,
                "vnd.com.miui.cursor.item/profileVideo"
        }).build());
    }

    public static void deleteTempPhotoFile(File file) {
        file.delete();
    }

    /**
     * The buffer is sized from available() and filled by one read call. If opening the file
     * throws, the exception is logged and null is returned.
     */
    public static byte[] getByteFromFile(File file) {
        FileInputStream in = null;
        byte[] buffer = null;
        try {
            in = new FileInputStream(file);
            buffer = new byte[in.available()];
            if (in.read(buffer) == -1) {
                MpLog.i(TAG, "getByteFromFile(): read exception");
            }
        } catch (Exception e) {
            MpLog.e(TAG, "getByteFromFile(): exception", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * For rawContactId 42 this gives the raw_contacts/42/data directory, or
     * profile/raw_contacts/42/data when isProfile is true, wrapped as a sync-adapter URI.
     */
    public static Uri getDataUri(long rawContactId, boolean isProfile) {
        return ContactDataConverter.buildSyncAdapterUri(Uri.withAppendedPath(Uri.withAppendedPath(
                isProfile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI,
                String.valueOf(rawContactId)), RawContacts.Data.CONTENT_DIRECTORY));
    }

    public static long getPhotoDataId(Context context, long rawContactId, boolean isProfile) {
        QueryResult result = ContentQueryBuilder.of(context)
                .uri(getDataUri(rawContactId, isProfile))
                .projection(Data._ID)
                .selectType(Long.class)
                .where(Data.RAW_CONTACT_ID + "=?")
                .where(sDataMimeSelection)
                .whereArgs(rawContactId, Photo.CONTENT_ITEM_TYPE)
                .query();

        // Returns -1 when the raw contact has no photo data row, otherwise the id of the first
        // matching row.
        long id = result.isEmpty() ? -1 : result.first().getLong();
        MpLog.d(TAG, "getPhotoDataId(): rawContactId = " + rawContactId + ", isProfile = " + isProfile + ", dataId = " + id);
        return id;
    }

    public static File getPhotoFile(Context context, String accountSid, String md5) {
        return FileProviderUtils.getPicturesFile(context, PhoneNumberNormalizer.combine(accountSid, md5));
    }

    public static String getUserPhoneList(Context context) {
        // Returns the empty string when no account is found. With an account, it returns the
        // stored user data value, which AccountManager gives as null when the key is absent.
        String userPhoneList = "";
        Account vAccount = ExtraAccountManager.getXiaomiAccount(context);
        if (vAccount != null) {
            AccountManager localAccountManager = AccountManager.get(context);
            userPhoneList = localAccountManager.getUserData(vAccount, "acc_user_phone_list");
        }
        return userPhoneList;
    }

    /**
     * Returns false if the message table has a Snapshot row for this number. Otherwise it takes
     * the sid of a SendCard row for the number and returns true only if a raw contact with that
     * SOURCE_ID has a CONTACT_ID above 0. If any step finds no row, the result is false.
     */
    public static boolean isInvalidRequestMessage(Context context, String message) {
        int capcityUid = ContentQueryBuilder.of(context)
                .uri(SyncSupport.messageUri)
                .projection("sid")
                .where("type=?")
                .where("number=?")
                .args("Snapshot", message)
                .count();
        if (capcityUid > 0) {
            return false;
        }
        QueryResult sidResult = ContentQueryBuilder.of(context)
                .uri(SyncSupport.messageUri)
                .projection("sid")
                .where("type=?")
                .where("number=?")
                .args("SendCard", message)
                .query();
        // Only the first SendCard row is used; an empty or null sid skips the contact lookup and
        // returns false.
        String uid = sidResult.isEmpty() ? null : sidResult.first().getString();
        if (!TextUtils.isEmpty(uid)) {
            QueryResult contactResult = ContentQueryBuilder.of(context)
                    .uri(RawContacts.CONTENT_URI)
                    .projection(RawContacts.CONTACT_ID)
                    .selectType(Long.class)
                    .where(RawContacts.SOURCE_ID + "=?")
                    .args(uid)
                    .query();
            if (!contactResult.isEmpty()) {
                return contactResult.first().getLong() > 0;
            }
        }
        return false;
    }

    private static boolean isMiProfileInitialSync(Context context) {
        boolean initialSync;
        QueryResult result = ContentQueryBuilder.of(context)
                .uri(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "miprofile_initial_sync"))
                .projection("miprofile_initial_sync")
                .queryRows();
        // No row counts as true, so the first run triggers the reset. The stored string is parsed
        // with Boolean.valueOf, so null or anything other than "true" (ignoring case) reads as
        // false.
        initialSync = result.isEmpty() ? true : Boolean.valueOf(result.first().getString());
        MpLog.d(TAG, "isMiProfileInitialSync(): " + initialSync);
        return initialSync;
    }

    /**
     * Reads false when the preference has never been written.
     */
    public static boolean isMiProfileRecommendInited(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("miprofile.settings.miprofile_recommend_inited", false);
    }

    public static boolean isMiProfileUpgraded(Context context) {
        boolean upgraded = false;

        // When sync support is off, the result is false whatever the setting holds.
        if (!SyncSupport.isSupported()) {
            return false;
        }
        try {
            // Only the value 1 counts as upgraded. A missing setting throws
            // SettingNotFoundException, which is swallowed, so the result stays false.
            upgraded = Settings.System.getInt(context.getContentResolver(),
                    "miprofile.settings.miprofile_set") == 1 ? true : false;
        } catch (SettingNotFoundException e) {
        }
        return upgraded;
    }

    /**
     * Grants the contacts provider a URI for the file and streams it in 16 KB chunks into the raw
     * contact's display photo directory, opened in "rw" mode. It returns false only when opening
     * or copying throws IOException; errors while closing are logged and still return true.
     */
    public static boolean savePhoto(Context context, long rawContactId, File file) {
        Uri inputUri = FileProviderUtils.grantFileUri(context, file, "com.android.providers.contacts");
        Uri outputUri = Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(inputUri);
            AssetFileDescriptor defaultPhotoFd = context.getContentResolver().openAssetFileDescriptor(outputUri, "rw");
            outputStream = defaultPhotoFd.createOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int len;
            int sum = 0;
            // Copying stops when read returns -1 at end of stream, and also on a zero-length read.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
                sum += len;
            }
            MpLog.d(TAG, inputUri + " to " + outputUri + " with " + sum + " bytes");
        } catch (IOException e) {
            MpLog.e(TAG, "savePhoto(): IOException", e);
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                MpLog.e(TAG, "savePhoto(): IOException", e);
            }
        }
        return true;
    }

    private static void setMiProfileInitialSync(Context context, boolean initialSync) {
        ContentValues values = new ContentValues();
        // Stored as the string "true" or "false", which isMiProfileInitialSync parses back with
        // Boolean.valueOf.
        values.put("miprofile_initial_sync", String.valueOf(initialSync));
        int count = ContentQueryBuilder.of(context)
                .uri(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "miprofile_initial_sync"))
                .update(values).execute();
        MpLog.d(TAG, "setMiProfileInitialSync(): initialSync = " + initialSync + ", count = " + count);
    }

    /**
     * Stored as 1 or 0 in system settings, the same encoding as the other profile flags here.
     */
    public static void setMiProfileOn(Context context, boolean enabled) {
        MpLog.d(TAG, "setMiProfileOn(): " + enabled);
        Settings.System.putInt(context.getContentResolver(),
                "miprofile.settings.miprofile_on", enabled ? 1 : 0);
    }

    public static void setMiProfileRecommendInited(Context context, boolean inited) {
        MpLog.d(TAG, "setMiProfileRecommendInited() " + inited);
        // commit writes the preference synchronously before returning, so a following
        // isMiProfileRecommendInited call sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("miprofile.settings.miprofile_recommend_inited", inited)
                .commit();
    }

    public static void setMiProfileUpgraded(Context context, boolean upgraded) {
        MpLog.d(TAG, "setMiProfileUpgraded(): " + upgraded);
        // Writes the same key that isMiProfileUpgraded reads, where only 1 counts as upgraded.
        Settings.System.putInt(context.getContentResolver(), "miprofile.settings.miprofile_set", upgraded ? 1 : 0);
    }

    public static void setMiProfileVisible(Context context, boolean visible) {
        MpLog.d(TAG, "setMiProfileVisible(): " + visible);
        Settings.System.putInt(context.getContentResolver(),
                "miprofile.settings.miprofile_visible", visible ? 1 : 0);
    }

    /**
     * Returns true when a download is needed. A negative rawContactId means there is no local
     * contact yet, so it always downloads. Otherwise it reads the stored value from the photo data
     * row where both columns of the chosen pair are non-null. It downloads if no such row exists
     * or the stored value differs from sync4. Example for a thumbnail: stored SYNC1 "abc" with
     * sync4 "abc" gives false; with sync4 "abd" it gives true.
     */
    public static boolean shouldDownloadPhoto(Context context, long rawContactId, boolean isProfile,
            String sync4, boolean isThumbnail) {
        if (rawContactId < 0) {
            return true;
        }
        // thumbnails are tracked in SYNC1/SYNC2, full photos in SYNC3/SYNC4
        String sync3 = Data.SYNC3;
        String sync5 = Data.SYNC4;
        if (isThumbnail) {
            sync3 = Data.SYNC1;
            sync5 = Data.SYNC2;
        }
        // The raw contact is chosen by the per-contact data URI path; the selection only filters
        // by MIME type and non-null columns.
        QueryResult result = ContentQueryBuilder.of(context)
                .uri(getDataUri(rawContactId, isProfile))
                .projection(sync3)
                .where(sDataMimeSelection)
                .where(sync3 + " IS NOT NULL")
                .where(sync5 + " IS NOT NULL")
                .args(sDataPhotoSelectionArgs)
                .query();
        // The selection guarantees the stored value is non-null, so a null sync4 never matches and
        // leads to a download.
        boolean result2 = result.isEmpty() ? true : !TextUtils.equals(sync4, result.first().getString());
        if (result2) {
            MpLog.d(TAG, "shouldDownloadPhoto(): isProfile = " + isProfile + ", rawContactId = " + rawContactId + ", isThumbnail = " + isThumbnail + ", result = " + result2);
        }
        return result2;
    }

    public static boolean shouldSyncPhoto(Context context) {
        // Returns whether contact photos may sync on the current network, unchanged.
        return SyncSettings.isContactPhotoSyncAllowed(context);
    }

    /**
     * Writes the buffer to the pictures file named by prefix, replacing any existing file, and
     * returns null if the write throws. A null buffer returns the path without creating or
     * touching the file.
     */
    public static File createTempPhotoFile(Context context, String prefix, byte[] buffer) {
        File file = FileProviderUtils.getPicturesFile(context, prefix);
        if (buffer == null) {
            return file;
        }
        FileOutputStream out = null;
        try {
            // An existing file is deleted before the new stream opens, so the written file holds
            // exactly the buffer's bytes.
            if (file.exists()) {
                file.delete();
            }
            out = new FileOutputStream(file);
            out.write(buffer);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }
}
