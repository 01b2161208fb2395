/*
 * Converts phone-list entries between PhoneRecord, the cloud JSON form and the local provider, and
 * keeps a little sync bookkeeping. toJson and fromCloudRecord mirror each other. Number and notes
 * are encrypted with the given KeyEntry on the way out, and decrypted with the key rebuilt from
 * encryptInfo on the way in. Both steps happen only when E2eeManager reports end-to-end encryption
 * enabled. isNumberInPhonelist is the dedupe step PhoneListSync.updateLocalDB runs before
 * inserting, and it may rewrite the matching local row.
 */
package antispam;

import app.appkey.KeyEntry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import R.E2eeManager;

import java.lang.reflect.Method;

import sync.SyncRecord;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PhoneRecordHelper {
    /**
     * Builds the upload payload. Without a keyEntry, or with E2EE off, number and notes go out as
     * plain text. encryptInfo is added only when keyEntry is present, while encryptFields lists
     * both field names every time. Any throwable, checked or not, propagates unchanged through
     * sneakyThrow.
     */
    public static JSONObject toJson(PhoneRecord phoneRecord, KeyEntry keyEntry) {
        try {
            JSONObject json = new JSONObject();
            E2eeManager e2eeManager = E2eeManager.getInstance();
            String antispamStr = phoneRecord.getNumber();
            String notes = phoneRecord.getNotes();
            if (keyEntry != null) {
                if (e2eeManager.isE2eeEnabled()) {
                    // Empty values are left as they are rather than encrypted, so an empty number
                    // or note stays empty on both ends.
                    if (!TextUtils.isEmpty(antispamStr)) {
                        antispamStr = e2eeManager.encryptData(antispamStr, keyEntry);
                    }

                    if (!TextUtils.isEmpty(notes)) {
                        notes = e2eeManager.encryptData(notes, keyEntry);
                    }
                }
            }

            json.put("antispamStr", antispamStr);
            json.put("type", phoneRecord.getType());
            json.put("isDisplay", phoneRecord.getIsDisplay());
            json.put("state", phoneRecord.getState());
            json.put("notes", notes);
            json.put("simId", phoneRecord.getSimId());
            if (keyEntry != null) {
                // Embeds the key description so fromCloudRecord can rebuild the same KeyEntry for
                // decryption.
                json.put("encryptInfo", keyEntry.toJson());
            }

            JSONArray encryptFields = new JSONArray();
            encryptFields.put("antispamStr");
            encryptFields.put("notes");
            json.put("encryptFields", encryptFields);
            return json;
        } catch (Throwable throwable) {
            // sneakyThrow never returns normally; the throw keyword only lets this branch end
            // without a return value.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads the ro.radio.noril system property by reflection on android.os.SystemProperties,
     * defaulting to false; any reflection failure is logged and also yields false.
     */
    public static boolean isNoRil() {
        boolean state = false;

        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getBoolean", String.class, Boolean.TYPE);
            state = (boolean) method.invoke(null, "ro.radio.noril", false);
            Log.e("AntiSpamSyncAdapter", "IccCard result = " + state);
        } catch (Exception e) {
            Log.e("AntiSpamSyncAdapter", "disableIccCard, get boolean system prop fail", e);
        }

        return state;
    }

    /**
     * Compares the current line number with the one stored by saveLineNumber. If the current
     * number is empty, the result is true only when a non-empty value is saved. Otherwise it is
     * plain string inequality, for example "123" against "124" gives true.
     */
    public static boolean isLineNumberChanged(Context context, String currLineNumber) {
        String lastSyncedAccount = AntiSpamSettings.getLastSyncedAccount(context);
        if (TextUtils.isEmpty(currLineNumber)) {
            return !TextUtils.isEmpty(lastSyncedAccount);
        } else {
            return !currLineNumber.equals(lastSyncedAccount);
        }
    }

    /**
     * Looks for a local row with the same number, type and SIM id that is not flagged DELETE.
     * Returns true at the first acceptable row, after possibly updating it. Returns false for an
     * empty number, no match or any exception.
     */
    public static boolean isNumberInPhonelist(Context context, PhoneRecord phoneRecord) {
        if (TextUtils.isEmpty(phoneRecord.getNumber())) {
            return false;
        } else {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(ExtraTelephony.Phonelist.get_CONTENT_URI(), (String[])null, ExtraTelephony.Phonelist.get_NUMBER() + " = ? AND " + ExtraTelephony.Phonelist.get_TYPE() + " = ? AND " + ExtraTelephony.Phonelist.get_SIM_ID() + " = ? AND " + ExtraTelephony.Phonelist.get_SYNC_DIRTY() + " <> ? ", new String[]{phoneRecord.getNumber(), String.valueOf(phoneRecord.getType()), String.valueOf(phoneRecord.getSimId()), String.valueOf(ExtraTelephony.Phonelist.SyncDirty.get_DELETE())}, (String)null);
                if (cursor != null) {
                    while(cursor.moveToNext()) {
                        int state = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_STATE()));
                        int syncDirty = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_SYNC_DIRTY()));
                        int isDisplay = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_IS_DISPLAY()));
                        // For type 2 the isDisplay value must also match; for example, a record
                        // with isDisplay 1 skips a row with isDisplay 0 and keeps scanning.
                        if (phoneRecord.getType() == 2 && phoneRecord.getIsDisplay() != isDisplay) {
                            continue;
                        }

                        // A non-zero local state that differs from the cloud state is reset to 0
                        // and the row flagged UPDATE so the change gets uploaded; a row still
                        // flagged ADD also takes the cloud eTag and record id, tying it to the
                        // existing cloud record.
                        if (state != 0 && state != phoneRecord.getState()) {
                            ContentValues values = new ContentValues();
                            values.put(ExtraTelephony.Phonelist.get_STATE(), 0);
                            values.put(ExtraTelephony.Phonelist.get_SYNC_DIRTY(), ExtraTelephony.Phonelist.SyncDirty.get_UPDATE());
                            if (syncDirty == ExtraTelephony.Phonelist.SyncDirty.get_ADD()) {
                                values.put(ExtraTelephony.Phonelist.get_E_TAG(), phoneRecord.getETag());
                                values.put(ExtraTelephony.Phonelist.get_RECORD_ID(), phoneRecord.getRecordId());
                            }

                            // The row id is taken from column 0 of the full-column projection.
                            Uri uri = Uri.withAppendedPath(ExtraTelephony.Phonelist.get_CONTENT_URI(), String.valueOf(cursor.getLong(0)));
                            context.getContentResolver().update(uri, values, (String)null, (String[])null);
                        } else if (syncDirty == ExtraTelephony.Phonelist.SyncDirty.get_ADD()) {
                            ContentValues values = new ContentValues();
                            values.put(ExtraTelephony.Phonelist.get_E_TAG(), phoneRecord.getETag());
                            values.put(ExtraTelephony.Phonelist.get_RECORD_ID(), phoneRecord.getRecordId());
                            values.put(ExtraTelephony.Phonelist.get_SYNC_DIRTY(), ExtraTelephony.Phonelist.SyncDirty.get_UPDATE());
                            Uri uri = Uri.withAppendedPath(ExtraTelephony.Phonelist.get_CONTENT_URI(), String.valueOf(cursor.getLong(0)));
                            context.getContentResolver().update(uri, values, (String)null, (String[])null);
                        }

                        // Returning here means at most one row, the first qualifying one, is ever
                        // changed.
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                Log.e("AntiSpamSyncAdapter", "cursor error when check number is in phonelist. " + e);
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    /**
     * Clears the saved line number and sets the watermark to 0; afterwards isLineNumberChanged
     * reports a change for any non-empty line.
     */
    public static void resetSyncState(Context context) {
        AntiSpamSettings.setLastSyncedAccount(context, "");
        AntiSpamSettings.setWaterMark(context, 0L);
    }

    /**
     * Decodes a downloaded SyncRecord. With null content only eTag, record id and status are set,
     * and the number stays null. Otherwise absent number or notes become empty strings through
     * optString. type, isDisplay and simId default to 1, and state defaults to 0.
     */
    public static PhoneRecord fromCloudRecord(SyncRecord record) {
        if (record == null) {
            return null;
        } else {
            Log.i("AntiSpamSyncAdapter", "resolveSingleRecord !");
            PhoneRecord phoneRecord = new PhoneRecord();
            phoneRecord.setETag(String.valueOf(record.eTag));
            phoneRecord.setRecordId(record.id);
            phoneRecord.setSyncState(record.status);
            JSONObject object = record.content;
            if (object != null) {
                String antispamStr = object.optString("antispamStr");
                String notes = object.optString("notes");
                JSONObject encryptObject = object.optJSONObject("encryptInfo");
                KeyEntry keyEntry = null;
                if (encryptObject != null) {
                    keyEntry = KeyEntry.fromJson(encryptObject);
                }

                E2eeManager e2eeManager = E2eeManager.getInstance();
                // Decryption needs both an embedded key and E2EE enabled; in every other case the
                // number and notes are taken exactly as received.
                if (keyEntry != null && e2eeManager.isE2eeEnabled()) {
                    if (!TextUtils.isEmpty(antispamStr)) {
                        antispamStr = E2eeManager.getInstance().decryptData(antispamStr, keyEntry);
                    }

                    if (!TextUtils.isEmpty(notes)) {
                        notes = E2eeManager.getInstance().decryptData(notes, keyEntry);
                    }
                }

                phoneRecord.setNumber(antispamStr);
                phoneRecord.setType(object.optInt("type", 1));
                phoneRecord.setIsDisplay(object.optInt("isDisplay", 1));
                phoneRecord.setState(object.optInt("state"));
                phoneRecord.setNotes(notes);
                phoneRecord.setSimId(object.optInt("simId", 1));
            }

            return phoneRecord;
        }
    }

    /**
     * Stores the value that isLineNumberChanged later compares against.
     */
    public static void saveLineNumber(Context context, String lineNumber) {
        AntiSpamSettings.setLastSyncedAccount(context, lineNumber);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
