/*
 * Loads and saves the one notes sync account row, including a sync state kept in its data column.
 * getInstance returns the stored row when it is the only row and matches the given account.
 * Otherwise it clears the table and inserts a new row for that account. SyncState reads the data
 * column as either a bare digit string or JSON. save inserts on the first save and later updates
 * only while the stored data still equals what was loaded.
 */
package notes;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import lombok.SneakyThrows;

import miui.provider.Notes;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEntity {
    private static final String TAG = "AccountEntity";
    /**
     * Column order matters: loadAccount reads id, name, type and data by positions 0 to 3.
     */
    private static final String[] PROJECTION = new String[]{Notes.Account.get_ID(), "account_name", "account_type", "data"};
    /**
     * Id of the account most recently returned by getInstance, shared by all instances.
     */
    private static long lastAccountId;
    private long accountId;
    private final String accountName;
    private final String accountType;
    private Account account;
    private SyncState syncState;

    /**
     * Keeps the parsed tag, extra info and counter next to the raw data string; dirty decides
     * whether toJson builds new JSON or returns that raw string.
     */
    private static class SyncState {
        private boolean dirty;
        private String syncData;
        private String syncTag;
        private String syncExtraInfo;
        private int unrecoverableCount;

        public static SyncState fromData(String data) {
            SyncState ins = new SyncState();
            ins.parse(data);
            return ins;
        }

        /**
         * A null or empty string leaves every field unset. A string of only digits becomes the
         * sync tag itself. Anything else is parsed as JSON; if parsing fails the error is logged,
         * the fields stay unset and syncData still holds the raw text.
         */
        private void parse(String data) {
            syncData = data;
            if (!TextUtils.isEmpty(data)) {
                if (TextUtils.isDigitsOnly(data)) {
                    syncTag = data;
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        syncTag = jsonObject.optString("syncTag", null);
                        unrecoverableCount = jsonObject.optInt("unrecoverableCount", 0);
                        syncExtraInfo = jsonObject.optString("syncExtraInfo", null);
                    } catch (JSONException e) {
                        Logger.error(AccountEntity.TAG, "Fail to parse account data: " + data, e);
                    }
                }
            }
        }

        public String getSyncData() {
            return syncData;
        }

        public String getSyncTag() {
            return syncTag;
        }

        public boolean isDirty() {
            return dirty;
        }

        /**
         * Stores the current JSON as syncData, so later toJson calls and the data=? check in save
         * compare against what was written.
         */
        public void markSynced() {
            this.syncData = toJson();
            dirty = false;
        }

        /**
         * When not dirty and syncData exists, that text is returned as is, even a bare digit tag.
         * Otherwise a new object is built; org.json removes a key put with null, so a new, empty
         * state yields only unrecoverableCount 0.
         */
        public String toJson() {
            if (!dirty && syncData != null) {
                return syncData;
            }
            try {
                JSONObject json = new JSONObject();
                json.put("syncTag", syncTag);
                json.put("unrecoverableCount", unrecoverableCount);
                json.put("syncExtraInfo", syncExtraInfo);
                return json.toString();
            } catch (JSONException e) {
                Logger.error(AccountEntity.TAG, "Fail to create json", e);
                return "";
            }
        }
    }

    private AccountEntity(String accountName, String accountType) {
        this.accountName = accountName;
        this.accountType = accountType;
    }

    /**
     * Returns null when loading or creating the row fails; on success it attaches the account and
     * records its id in lastAccountId.
     */
    public static AccountEntity getInstance(Context context, Account account) {
        AccountEntity accountEntity = loadAccount(context, account);
        if (accountEntity != null) {
            accountEntity.account = account;
            lastAccountId = accountEntity.accountId;
        }
        return accountEntity;
    }

    private ContentValues buildValues() {
        ContentValues values = new ContentValues();
        values.put("account_name", accountName);
        values.put("account_type", accountType);
        values.put("data", syncState.toJson());
        return values;
    }

    /**
     * A column count other than the projection's length is treated as unreadable and changes
     * nothing. Exactly one row matching both name and type is returned as loaded. Any other
     * non-empty result, such as two rows or one row for another account, clears the table first,
     * and a failed clear returns null.
     */
    private static AccountEntity loadAccount(Context context, Account account) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(miui.provider.Notes.Account.CONTENT_URI, PROJECTION, null, null, null);
            if (cursor == null) {
                Logger.error(TAG, "getInstance failed: cursor = null");
                return null;
            } else if (cursor.getColumnCount() != PROJECTION.length) {
                Logger.warn(TAG, "getInstance failed: in privacy mode");
                return null;
            } else {
                AccountEntity entity;
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    String accountName = cursor.getString(1);
                    String accountType = cursor.getString(2);
                    entity = new AccountEntity(accountName, accountType);
                    entity.accountId = cursor.getLong(0);
                    entity.syncState = SyncState.fromData(cursor.getString(3));
                    if (entity.accountName.equals(account.name) && entity.accountType.equals(account.type)) {
                        return entity;
                    }
                }
                if (cursor.getCount() > 0) {
                    Logger.error(TAG, "getInstance failed: cursor.getCount() = " + cursor.getCount());
                    if (!miui.provider.Notes.Utils.clearAccount(context, false)) {
                        Logger.error(TAG, "getInstance failed: clear account failed");
                        return null;
                    }
                }
                // The new entity has accountId 0 and an empty SyncState, so save inserts it and
                // takes the row id from the returned URI as its accountId.
                entity = new AccountEntity(account.name, account.type);
                entity.syncState = new SyncState();
                // save() throws AccountException without declaring it
                if (false) {
                    throw (AccountException) null;
                }
                entity.save(context);
                // A non-positive id after the insert is also treated as failure.
                if (entity.accountId <= 0) {
                    return null;
                }
                return entity;
            }
        } catch (AccountException e) {
            Logger.error(TAG, "Fail to load account", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getSyncTag() {
        return syncState.getSyncTag();
    }

    /**
     * SneakyThrows lets the checked AccountException escape without a throws clause, which is why
     * loadAccount needs the never-run throw to catch it. An insert runs when accountId is 0;
     * otherwise an update runs only while the state is dirty.
     */
    @SneakyThrows
    public void save(Context context) {
        if (accountId == 0) {
            ContentValues values = buildValues();
            Uri uri = context.getContentResolver().insert(miui.provider.Notes.Account.CONTENT_URI, values);
            if (uri == null) {
                throw new AccountException("Fail to insert account");
            }
            accountId = Long.parseLong(uri.getLastPathSegment());
            syncState.markSynced();
        } else if (syncState.isDirty()) {
            ContentValues values = buildValues();
            // The old syncData is the expected stored value: with data=?, the update matches no
            // row if the data changed since loading, and zero updated rows raise AccountException.
            // markSynced runs only after a successful update, so syncData still holds the old text
            // here.
            String[] selectionArgs = new String[]{syncState.getSyncData()};
            
            // The account URI goes through appendSyncAdapterFlag before this account's id is
            // appended, so the update addresses this single row.
            Uri noteUri = miui.provider.Notes.appendSyncAdapterFlag(
                miui.provider.Notes.Account.CONTENT_URI);
                
            Uri updateNoteSelectionUri = ContentUris.withAppendedId(noteUri, this.accountId);
            int result = context.getContentResolver().update(
                updateNoteSelectionUri, values, "data=?", selectionArgs);
            if (result <= 0) {
                throw new AccountException("Fail to update account");
            }
            syncState.markSynced();
        }
    }
}
