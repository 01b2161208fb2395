/*
 * Finds contact photo rows whose server images are not yet stored locally, and writes downloaded
 * bytes back into the Contacts provider. queryPhotos lists pending thumbnails and full photos as
 * PhotoData entries. updatePhotoData2 stores one entry's bytes and records their SHA-1 hash in the
 * matching data_sync column, which takes that side of the row out of DIRTY_PHOTO_SELECTION. The
 * isProfile flag chooses between the regular and profile entity and data URIs.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.media.CloudSyncLog;
import app.media.FileProviderUtils;
import app.media.PhoneNumberMasker;

import app.util.ByteFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import miui.provider.BatchOperation;

public abstract class PhotoOperations {
    /**
     * One pending download: the data row to update, the server file id, and whether it is the
     * "thumbnail" or "photo" side.
     */
    public static class PhotoData {
        public long dataId;
        public String fileId;
        public String photoType;

        public PhotoData(long dataId, String fileId, String photoType) {
            this.dataId = dataId;
            this.fileId = fileId;
            this.photoType = photoType;
        }

        @Override
        public String toString() {
            // The file id is printed as *** so it is left out of any text built from this.
            return "mDataId: " + this.dataId + "; mFileId: ***; mPhotoType: " + this.photoType;
        }
    }

    private static final Uri rawContactEntityUri = ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContactsEntity.CONTENT_URI);
    private static final Uri profileRawContactEntityUri = ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContactsEntity.PROFILE_CONTENT_URI);
    private static final Uri profileDataUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");

    /**
     * Matches one account's non-dirty photo rows with no data set where a server id is stored but
     * its hash is not. AND binds before OR, so the bracket reads (data_sync2 null and data_sync1
     * set) or (data_sync4 null and data_sync3 set). The bound arguments are account name, then
     * type.
     */
    public static final String DIRTY_PHOTO_SELECTION = "dirty" + "=0 AND " +
            "(" + "data_sync2" + " IS NULL AND " + "data_sync1" + " IS NOT NULL OR " +
            "data_sync4" + " IS NULL AND " + "data_sync3" + " IS NOT NULL)" +
            " AND " + "mimetype" + "=" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/photo") + " AND " +
            "account_name" + "=? AND " + "account_type" + "=? AND " + "data_set" + " IS NULL ";
    /**
     * queryPhotos reads index 0 as the data id, 1 as the thumbnail file id and 2 as the photo file
     * id, so this order must not change.
     */
    public static String[] projection = new String[]{"data_id", "data_sync1", "data_sync3"};

    private static Uri getRawContactUri(boolean isProfile) {
        return isProfile ? profileRawContactEntityUri : rawContactEntityUri;
    }

    private static Uri getDataUri(boolean isProfile) {
        return isProfile ? profileDataUri : ContactsContract.Data.CONTENT_URI;
    }

    /**
     * A row can yield two entries, one for each non-empty id column, even when only one side still
     * lacks its hash. A row with both ids gives a thumbnail entry, then a photo entry. A null
     * cursor returns null, and the cursor is closed in every other case.
     */
    public static ArrayList queryPhotos(Context context, Account account, boolean isProfile) {
        Cursor cursor = context.getContentResolver().query(getRawContactUri(isProfile), projection, DIRTY_PHOTO_SELECTION,
                new String[]{account.name, account.type}, null);
        if (cursor == null) {
            return null;
        }
        ArrayList<PhotoData> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long dataId = cursor.getLong(0);
                String thumbnailId = cursor.getString(1);
                if (!TextUtils.isEmpty(thumbnailId)) {
                    result.add(new PhotoData(dataId, thumbnailId, "thumbnail"));
                }
                String photoId = cursor.getString(2);
                if (!TextUtils.isEmpty(photoId)) {
                    result.add(new PhotoData(dataId, photoId, "photo"));
                }
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * If hashing returns null, nothing is written. Thumbnails go straight into data15 with the
     * hash in data_sync2, and profile thumbnails also set EXTRA_SKIP_COMPRESS. Full photos are
     * written to a pictures file named by fileId; its granted URI goes to data1 and the hash to
     * data_sync4, and the file is deleted after the batch runs.
     */
    public static void updatePhotoData2(Context context, PhotoData photoData, byte[] data, boolean isProfile) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        android.content.ContentProviderOperation.Builder builder = android.content.ContentProviderOperation.newUpdate(
                ContactDataConverter.buildSyncAdapterUri(getDataUri(isProfile)));
        builder.withSelection("_id=?", new String[]{Long.toString(photoData.dataId)});
        String hash = ByteFormatter.sha1Hex(data);
        if (hash == null) {
            return;
        }
        File tmpFile = null;
        if ("thumbnail".equals(photoData.photoType)) {
            builder.withValue("data15", data);
            builder.withValue("data_sync2", hash);
            if (isProfile) {
                builder.withValue("EXTRA_SKIP_COMPRESS", true);
            }
        } else {
            tmpFile = FileProviderUtils.getPicturesFile(context, photoData.fileId);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            FileOutputStream fos = null;
            try {
                try {
                    fos = new FileOutputStream(tmpFile);
                    fos.write(data);
                    fos.flush();
                    try {
                        fos.close();
                    } catch (Exception e) {
                        CloudSyncLog.logError("PhotoOperations", "updatePhotoData(): failed to close fos \n" + PhoneNumberMasker.maskPhoneNumber(CloudSyncLog.getErrorInfoFromException(e)));
                    }
                } catch (Exception e2) {
                    CloudSyncLog.logError("PhotoOperations", "updatePhotoData(): failed to write photo data \n" + PhoneNumberMasker.maskPhoneNumber(CloudSyncLog.getErrorInfoFromException(e2)));
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e3) {
                            CloudSyncLog.logError("PhotoOperations", "updatePhotoData(): failed to close fos \n" + PhoneNumberMasker.maskPhoneNumber(CloudSyncLog.getErrorInfoFromException(e3)));
                        }
                    }
                    tmpFile.delete();
                    return;
                }
            } catch (Throwable th) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e4) {
                        CloudSyncLog.logError("PhotoOperations", "updatePhotoData(): failed to close fos \n" + PhoneNumberMasker.maskPhoneNumber(CloudSyncLog.getErrorInfoFromException(e4)));
                    }
                }
                throw th;
            }
            CloudSyncLog.logDebugFormat("PhotoOperations", "tmpFile size=%s", tmpFile.length());
            // The contacts provider package is granted the file URI so it can read the image when
            // the batch executes.
            builder.withValue("data1", FileProviderUtils.grantFileUri(context, tmpFile, "com.android.providers.contacts").toString());
            builder.withValue("data_sync4", hash);
        }
        batchOperation.add(builder.build());
        batchOperation.execute();
        if (tmpFile != null && tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    public static void updateData(Context context, long dataId, ContentValues values, boolean isProfile) {
        updateDataWithUri(context, dataId, values, isProfile, true);
    }

    /**
     * Updates only the data row whose _id is dataId. asSyncAdapter decides whether the URI passes
     * through buildSyncAdapterUri; updateData always passes true.
     */
    public static void updateDataWithUri(Context context, long dataId, ContentValues values, boolean isProfile, boolean asSyncAdapter) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        Uri uri = getDataUri(isProfile);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(
                asSyncAdapter ? ContactDataConverter.buildSyncAdapterUri(uri) : uri);
        builder.withSelection("_id=?", new String[]{Long.toString(dataId)});
        builder.withValues(values);
        batchOperation.add(builder.build());
        batchOperation.execute();
    }
}
