/*
 * Keeps the user's own profile card in step between the local contacts profile and the "cloudcard"
 * sync server, along with the card's messages and relations. sync() checks the initial sync state,
 * clears unsynced deleted profiles, downloads the card, downloads messages and relations, and then
 * uploads the local card; syncPush() only downloads the card. mTag holds the last eTag seen, and
 * download and upload share it, so a card whose eTag has not moved is skipped. The
 * "PREF_KEY_MIPROFILE_COMPLETE" preference records whether the last card download was fully
 * applied; while it is false, the next download reapplies the card even when the eTag is
 * unchanged.
 */
package com.miui.micloudsync.miprofile;

import app.media.ContentQueryBuilder;

import app.sync.PhotoOperations;
import app.sync.ProfileManager;
import sync.RawProfile;
import app.sync.Photo;
import app.sync.ChunkCache;

import sync.GetRequest;
import sync.PdcSyncer;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.SyncException;
import sync.SyncRecord;

import sync.adapter.SyncServerAdapter;

import app.cloud.Asset;
import app.cloud.AssetUploader;

import app.util.ByteFormatter;

import com.miui.micloudsync.miprofile.schema.MiProfileMessageSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileRelationSchema;

import support.SyncSupport;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.accounts.ExtraAccountManager;

import org.json.JSONException;

public class MiProfileSyncer {

    private static final String TAG = "MiProfileSyncer";

    private Context mContext;
    private Account mAccount;
    /**
     * Last card eTag seen, starting at 0. download() seeds it from the local profile tag,
     * getProfileSyncRecord() sets it to the tag being sent, and each server answer is compared
     * against it through updateTag().
     */
    private long mTag;
    /**
     * Raw contact id of the local card. upload() sets it from the queried profile and
     * onMiProfileDownloaded() from the stored profile; syncPhotos(), the dirty-flag clearing and
     * the upload callback then read it.
     */
    private long mRawContactId;
    private MiBindedNumbers mMiBindedNumbers;

    /**
     * Photo assets attached to the next card record. upload() resets this to null, and it is only
     * set when uploadPhotos() collects exactly two assets.
     */
    private Asset[] mAssets;

    private RequestFactory mSyncFactory;
    private SyncServerAdapter mSyncServer;
    private PdcSyncer mPdcSyncer;

    private MiProfileSyncer(Context context) {
        mContext = context;
        // This adapter serves the card record and its photo assets; messages and relations each
        // get their own "cloudcard" adapter in downloadMessages().
        mSyncServer = new SyncServerAdapter("cloudcard", "mycard");
        mSyncFactory = new RequestFactory(mSyncServer);
        mPdcSyncer = new PdcSyncer(context);
        mAccount = ExtraAccountManager.getXiaomiAccount(context);
        // Built once per syncer. A card counts as upgraded when it holds one of these numbers.
        mMiBindedNumbers = new MiBindedNumbers(MiProfileHelper.getUserPhoneList(context));
    }

    public static MiProfileSyncer create(Context context) {
        return new MiProfileSyncer(context);
    }

    private static void deleteProfileData(Context context, String mimetype) {
        // Deletes every profile data row of the given mimetype; onMiProfileDownloaded() uses it to
        // drop the local photo when the server card has none.
        int count = ContentQueryBuilder.with(context)
                .uri(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"))
                .selection("mimetype=?").args(mimetype).delete();
        MpLog.d(TAG, "deleteProfileData(): mimetype= " + mimetype + ", count = " + count);
    }

    private void download() {
        MpLog.d(TAG, "download()...");
        RawProfile localProfile = null;
        // Seeds mTag from the stored profile's tag, so an unchanged server card can be skipped.
        // For example, local tag "42" sets mTag to 42, and a server card with eTag 42 is then
        // ignored. A non-numeric tag leaves mTag as it was.
        if ((localProfile = ProfileManager.getLocalProfile2(mContext, mAccount, false)) != null) {
            try {
                updateTag(Long.parseLong(localProfile.getTag()));
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        mPdcSyncer.download3(mSyncServer, new MiProfileClientDownload() {

            @Override
            public boolean onRecordDownloaded(SyncRecord record) {
                // Only "card" records are applied, and their result becomes the completion flag;
                // any other type is acknowledged as success.
                if (TextUtils.equals("card", record.type)) {
                    boolean success = onMiProfileDownloaded(record);
                    MpLog.d(TAG, "download(): success = " + success);
                    markMiProfileComplete(success);
                    return success;
                }
                return true;
            }
        });
        MpLog.d(TAG, "download() end...");
    }

    /**
     * The card messages (requests, recommendations) and the relations the server keeps come down
     * into the card cache and the card contacts; a deleted relation leaves nothing behind.
     */
    private void downloadMessages() {
        mPdcSyncer.download3(new SyncServerAdapter("cloudcard", "message"), new MiProfileClientDownload() {

            @Override
            public boolean onRecordDownloaded(SyncRecord record) {
                // A deleted message is removed from the cache by record id; a message that fails
                // to parse is acknowledged without being stored.
                if (RecordStatus.DELETED.equals(record.status)) {
                    MiProfileDatabase.deleteMiProfileMessage(mContext, record.id);
                    return true;
                }
                MiProfileMessageSchema message = MiProfileMessageSchema.fromSyncRecord(record);
                if (message != null) {
                    // The same parsed message is passed to both the request cache and the
                    // recommendation cache.
                    MiProfileDatabase.cacheMiProfileRequestMessage(mContext, message);
                    MiProfileDatabase.cacheMiProfileRecommendMessage(mContext, message);
                }
                return true;
            }
        });
        mPdcSyncer.download3(new SyncServerAdapter("cloudcard", "relation"), new MiProfileClientDownload() {

            @Override
            public boolean onRecordDownloaded(SyncRecord record) {
                MiProfileRelationSchema relation;
                // A deleted relation becomes a schema carrying only its sourceId and goes through
                // the same update call as a live one.
                if (RecordStatus.DELETED.equals(record.status)) {
                    relation = new MiProfileRelationSchema();
                    relation.sourceId = record.id;
                } else {
                    relation = MiProfileRelationSchema.fromSyncRecord(record);
                }
                if (relation != null) {
                    MiProfileDatabase.updateMiProfileRelation(mContext, relation, true);
                }
                return true;
            }
        });
    }

    /**
     * Linear search that matches the given file id against each asset's assetId. It returns null
     * when the record has no assets or none match.
     */
    private Asset findAssetEntity(SyncRecord record, String url) {
        Asset[] assets = record.assets;
        if (assets != null) {
            for (Asset asset : assets) {
                if (TextUtils.equals(asset.assetId, url)) {
                    return asset;
                }
            }
        }
        return null;
    }

    private SyncRecord getProfileSyncRecord(RawProfile record) {
        // A tag of -1 means the card was never stored on the server, so a record is created.
        // Otherwise the record is updated, or deleted if the profile is marked deleted. For
        // example, tag "17" on a live profile yields updateRecord(17, ...), and mTag becomes 17.
        long tag = -1;
        if (record.getTag() != null) {
            tag = Long.valueOf(record.getTag());
        }
        updateTag(tag);
        record.normalizePhoneNumbers();

        SyncRecord result = null;
        if (tag == -1) {
            result = PdcSyncer.createRecord("default", null,
                    null, "card", record.toJson(), mAssets);
        } else if (!record.isDeleted()) {
            result = PdcSyncer.updateRecord(tag, "default",
                    null, null, "card",
                    record.toJson(), mAssets);
        } else {
            result = PdcSyncer.deleteRecord(tag, "default",
                    "card");
        }
        return result;
    }

    /**
     * Marks the card as upgraded, but only sets it visible when the server accepts the
     * "ContactSnippetVisible" switch.
     */
    private void initMiProfilePrefs() {
        MiProfileHelper.setMiProfileUpgraded(mContext, true);
        if (MiProfileHttp.switchMiProfileSettings(mContext, "ContactSnippetVisible", true)) {
            MiProfileHelper.setMiProfileVisible(mContext, true);
        }
    }

    /**
     * Defaults to true, so before any download has run an unchanged eTag is still skipped.
     */
    private boolean isMiProfileComplete() {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("PREF_KEY_MIPROFILE_COMPLETE", true);
    }

    private void markMiProfileComplete(boolean net) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
            .putBoolean("PREF_KEY_MIPROFILE_COMPLETE", net).commit();
    }

    /**
     * Returns false when the record cannot be parsed, when the profile JSON fails, or when photo
     * download fails. The caller stores that result as the completion flag, so the card is
     * reapplied on the next download.
     */
    private boolean onMiProfileDownloaded(SyncRecord record) {
        MpLog.d(TAG, "onMiProfileDownloaded()");
        MpLog.v("onMiProfileDownloaded(): " + record.content.toString());
        RawProfile remoteProfile = RawProfile.fromSyncRecord(record);
        if (remoteProfile == null) {
            MpLog.e(TAG, "onMiProfileDownloaded(): unparsable profile record");
            return false;
        }

        if (RecordStatus.NORMAL.equals(record.status)) {
            // A live card is upgraded only when it contains one of the user's bound numbers; a
            // deleted card clears every card flag.
            boolean upgraded = remoteProfile.hasBindedNumber(mMiBindedNumbers);
            updateMiProfilePrefs(upgraded);
        } else if (RecordStatus.DELETED.equals(record.status)) {
            updateMiProfilePrefs(false);
        }

        // While the flag says complete, an unchanged eTag ends here and a new one is recorded.
        // While incomplete, the card is applied without touching mTag.
        if (isMiProfileComplete()) {
            if (!updateTag(record.eTag)) {
                // already up-to-date, ignore
                return true;
            }
        }

        if (RecordStatus.NORMAL.equals(record.status)) {
            try {
                // Writes the server card into the local profile, then looks up the stored raw
                // profile by the remote id to learn its raw contact id. If the lookup finds
                // nothing, mRawContactId keeps its earlier value.
                ProfileManager.syncProfile2(mContext, mAccount, remoteProfile.toJson());
                RawProfile localProfile = MiProfileSyncHelper.queryRawProfile(mContext, remoteProfile.getId(), false);
                if (localProfile != null) {
                    mRawContactId = localProfile.getCkeyHigh();
                    MpLog.d(TAG, "onMiProfileDownloaded(): mRawContactId=" + mRawContactId);
                } else {
                    MpLog.d(TAG, "onMiProfileDownloaded(): (localRawContact == null) mRawContactId=" + mRawContactId);
                }

                // If the server card has no photos, the local photo rows are deleted. Otherwise
                // the photos must download, or the whole card counts as incomplete.
                if (remoteProfile.getPhotos() == null) {
                    deleteProfileData(mContext, "vnd.android.cursor.item/photo");
                } else if (!syncPhotos(record)) {
    				return false;
    			}

                // The dirty flag is cleared only after both the profile and its photos have been
                // applied.
                MiProfileHelper.clearRawContactDirtyFlag(mContext, mRawContactId, true);

            } catch (JSONException e) {
                MpLog.e(TAG, "onMiProfileDownloaded(): sync profile exception", e);
                return false;
            }
        }
        return true;
    }

    private boolean syncPhotos(SyncRecord record) {
        // When photo sync is not allowed, this returns false, so the card download is marked
        // incomplete and retried on the next sync.
        if (!MiProfileHelper.shouldSyncPhoto(mContext)) {
            MpLog.d(TAG, "syncPhotos(): skip without WIFI");
            return false;
        }

        // Each dirty photo is matched to a record asset by fileId and downloaded into a temp file.
        // Its bytes are written only when checkFile() passes, and the temp file is always deleted.
        // Photos with no matching asset are skipped, and any exception aborts with false.
        List<PhotoOperations.PhotoData> photos = MiProfileSyncHelper.getDirtyPhotos(mContext, mAccount, mRawContactId);
        if (photos != null && !photos.isEmpty()) {
            MpLog.d(TAG, "syncPhotos()");
            for (PhotoOperations.PhotoData photoData : photos) {
                MpLog.d(TAG, "syncPhotos(): photoData=" + photoData);

                Asset asset = findAssetEntity(record, photoData.fileId);
                if (asset != null) {
                    File file = MiProfileHelper.createTempPhotoFile(mContext, photoData.fileId);
                    try {
                        AssetUploader.getInstance(mContext).download(record.id, asset, mSyncServer, file, null);
                        byte[] photoBytes = MiProfileHelper.getByteFromFile(file);
                        if (MiProfileHelper.checkFile(file)) {
                            PhotoOperations.updatePhotoData2(mContext, photoData, photoBytes, true);
                        }
                        MpLog.d(TAG, "syncPhotos(): asset=" + asset + ", digest=" + (photoBytes != null ? ByteFormatter.sha1Hex(photoBytes) : 0));
                    } catch (Exception e) {
                        MpLog.e(TAG, "syncPhotos(): sync photo exception", e);
                        return false;
                    } finally {
                        MiProfileHelper.deleteTempPhotoFile(file);
                    }
                }
            }
        }

        return true;
    }

    /**
     * When upgraded, the on and visible flags come from the server's settings status; otherwise
     * all three flags are set to false.
     */
    private void updateMiProfilePrefs(boolean upgraded) {
        if (upgraded) {
            MiProfileHelper.setMiProfileUpgraded(mContext, true);
            MiProfileHelper.setMiProfileOn(mContext,
                    MiProfileHttp.statusMiProfileSettings(mContext, "CloudCard"));
            MiProfileHelper.setMiProfileVisible(mContext,
                    MiProfileHttp.statusMiProfileSettings(mContext, "ContactSnippetVisible"));
        } else {
            MiProfileHelper.setMiProfileUpgraded(mContext, false);
            MiProfileHelper.setMiProfileOn(mContext, false);
            MiProfileHelper.setMiProfileVisible(mContext, false);
        }
    }

    /**
     * Returns false and leaves mTag alone when the eTag is equal; otherwise stores it and returns
     * true. For example, with mTag 5, eTag 6 sets mTag to 6 and returns true, and a second call
     * with 6 returns false.
     */
    private boolean updateTag(long eTag) {
        if (eTag == mTag) {
            MpLog.w(TAG, "updateTag(): same tag " + eTag);
            return false;
        }
        MpLog.w(TAG, "updateTag(): tag " + mTag + " to " + eTag);
        mTag = eTag;
        return true;
    }

    /**
     * Returns true when there is no local card, false when the card has no display name, and
     * otherwise the result of uploadAll().
     */
    private boolean upload() {
        MpLog.d(TAG, "upload()...");
        // Get MiProfile raw contact
        RawProfile profile = MiProfileSyncHelper.queryMiProfile(mContext, mAccount);
        if (profile == null) {
            MpLog.d(TAG, "upload() none...");
            return true;
        }
        mRawContactId = profile.getCkeyHigh();
        MpLog.d(TAG, "upload(): syncRawContact=" + mRawContactId);
        MpLog.v("upload(): syncRawContact=" + mRawContactId + ", " + profile.toJson().toString());

        if (TextUtils.isEmpty(profile.getDisplayName())) {
            MpLog.w(TAG, "upload(): no profile name, skip!");
            return false;
        }

        // When bound numbers were added, the profile is reloaded so the uploaded copy carries
        // them.
        if (MiProfileSyncHelper.ensureBindedNumbers(mContext, mRawContactId, mMiBindedNumbers)) {
            profile = ProfileManager.getProfileById(mContext, mRawContactId);
        }

        // Reset so that assets from an earlier upload are never attached to this record.
        mAssets = null;
        if (!profile.isDeleted()) {
            uploadPhotos(profile);
        } else {
            profile.setPhotos(null);
        }
        // uploadPhotos() wrote new asset ids and digests into the photo rows, so the photos are
        // reloaded to carry them.
        if (mAssets != null) {
            RawProfile reloadedProfile = ProfileManager.getProfileById(mContext, mRawContactId);
            profile.setPhotos(reloadedProfile.getPhotos());
        }

        // Any id other than "default" marks a first upload. The id is forced to "default" and the
        // tag to -1, so getProfileSyncRecord() creates the record, and the callback later
        // initialises the card preferences.
        final boolean initMiProfile = !TextUtils.equals(profile.getId(), "default");
        if (initMiProfile) {
            Log.i(TAG, "upload(): initMiProfile...");
            profile.setId("default");
            profile.setTag(String.valueOf(-1L));
        }

        MpLog.d(TAG, "upload() upload miprofile... asset size " + (mAssets != null ? mAssets.length : 0));
        final RawProfile uploadRawContact = profile;
        boolean success = mPdcSyncer.uploadAll(mSyncServer, new MiProfileClientUpload() {
            // Makes getNextLocalRecord() hand out the single card record once and return null on
            // every later call.
            boolean uploaded = false;

            @Override
            public Pair<Long, SyncRecord> getNextLocalRecord() {
                if (!uploaded) {
                    SyncRecord record = getProfileSyncRecord(uploadRawContact);
                    uploaded = true;
                    MpLog.d(TAG, "getNextLocalRecord()");
                    MpLog.v("getNextLocalRecord(): " + record);
                    return new Pair<Long, SyncRecord>(uploadRawContact.getCkeyHigh(), record);
                }
                return null;
            }

            @Override
            public void onRecordUploaded(Long localId, SyncRecord localRecord,
                    SyncRecord serverRecord) {
                MpLog.d(TAG, "onRecordUploaded(): mRawContactId=" + mRawContactId);
                MpLog.v("onRecordUploaded(): mRawContactId=" + mRawContactId + ", " + serverRecord);
                // mTag holds the tag that was just sent, so a server answer with the same eTag
                // needs nothing more. For example, sent 17 and answered 18 means the answer is
                // applied.
                if (!updateTag(serverRecord.eTag)) {
                    // already up-to-date, no need to update
                    return;
                }
                // A card deleted on the server removes the local raw profile. Otherwise duplicate
                // cards are reduced to this raw contact, a first upload with a bound number sets
                // the card preferences, and the server copy is written back as the local profile.
                if (serverRecord.status == RecordStatus.DELETED) {
                    MiProfileSyncHelper.deleteRawProfile(mContext, mRawContactId);
                    return;
                } else {
                    MiProfileSyncHelper.uniqueMiProfile(mContext, mAccount, mRawContactId);
                    if (initMiProfile && uploadRawContact.hasBindedNumber(mMiBindedNumbers)) {
                        initMiProfilePrefs();
                    }
                    RawProfile serverProfile = RawProfile.fromSyncRecord(serverRecord);
                    ProfileManager.updateDirtyRawProfile2(mContext, mAccount, serverProfile);
                }
            }
        });
        MpLog.d(TAG, "upload() end...");
        return success;
    }

    /**
     * The card needs exactly two photos; any other count drops the photos from the record.
     * ChunkCache photos supply their display photo and others supply their raw data, and a null
     * digest skips the photo.
     */
    private void uploadPhotos(RawProfile profile) {
        if (profile.isDeleted()) {
            return;
        }

        List<Photo> photos = profile.getPhotos();
        if (photos == null) {
            MpLog.d(TAG, "uploadPhotos(): no photos");
            return;
        } else if (photos.size() != 2) {
            profile.setPhotos(null);
            MpLog.d(TAG, "uploadPhotos(): photos size not equals to 2");
            return;
        }
        MpLog.d(TAG, "uploadPhotos(): photo size=" + photos.size());

        List<Asset> assets = new ArrayList<Asset>();
        for (Photo photo : photos) {
            byte[] bytes = null;
            if (photo instanceof ChunkCache) {
                bytes = ((ChunkCache) photo).loadDisplayPhoto(mContext);
            } else {
                bytes = photo.getData();
            }
            String digest = ByteFormatter.sha1Hex(bytes);
            if (digest == null) {
                MpLog.d(TAG, "uploadPhotos(): empty photo data, continue");
                continue;
            }
            Log.v(TAG, "uploadPhotos(): photoValue=" + photo.getValue() + ", digest=" + digest
                    + ", photoDigest=" + photo.getHash() + ", photoId=" + photo.getId());
            // A photo is uploaded when photo sync is allowed and its stored value is empty, its
            // stored hash differs from the new digest, or its value contains the account name.
            // Otherwise, a non-empty value without the account name is reused as the asset id,
            // with the byte length, and no upload happens.
            if (MiProfileHelper.shouldSyncPhoto(mContext)
                    && (TextUtils.isEmpty(photo.getValue())
                            || !TextUtils.equals(digest, photo.getHash())
                            || photo.getValue().contains(mAccount.name))) {
                File file = MiProfileHelper.createTempPhotoFile(mContext, digest, bytes);
                if (file == null) {
                    MpLog.w(TAG, "uploadPhotos(): failed to create temp photo file");
                    continue;
                }
                try {
                    Asset asset = AssetUploader.getInstance(mContext)
                            .upload("card", mSyncServer, file, null, false);
                    if (asset != null) {
                        assets.add(asset);
                        MpLog.d(TAG, "uploadPhotos(): asset uploaded ==> " + asset);
                        // store the asset id and digest in the photo data's sync columns
                        ContentValues cv = new ContentValues();
                        // The asset id and digest go to data_sync3/4 for ChunkCache photos and to
                        // data_sync1/2 for the rest, marking the photo as uploaded with this
                        // digest.
                        if (photo instanceof ChunkCache) {
                            cv.put("data_sync3", asset.assetId);
                            cv.put("data_sync4", digest);
                        } else {
                            cv.put("data_sync1", asset.assetId);
                            cv.put("data_sync2", digest);
                        }
                        PhotoOperations.updateDataWithUri(mContext, photo.getId(), cv, true, true);
                    } else {
                        MpLog.w(TAG, "uploadPhotos(): upload photo failed!");
                        // A null asset stops the loop, which leaves fewer than two assets, while
                        // an exception only skips that photo.
                        break;
                    }
                } catch (Exception e) {
                    MpLog.e(TAG, "uploadPhotos(): exception", e);
                } finally {
                    MiProfileHelper.deleteTempPhotoFile(file);
                }
            } else if (!TextUtils.isEmpty(photo.getValue())
                    && !photo.getValue().contains(mAccount.name)) {
                Asset asset = new Asset("card", photo.getValue(), bytes.length);
                assets.add(asset);
                MpLog.d(TAG, "uploadPhotos(): asset saved = " + asset);
            }
        }

        // Only a full pair of assets is attached. For example, with one uploaded and one failed,
        // mAssets stays null, the photos are not reloaded, and the record is sent without assets.
        if (assets.size() == 2) {
            mAssets = assets.toArray(new Asset[0]);
            MpLog.d(TAG, "uploadPhotos(): asset size=" + assets.size());
        } else {
            MpLog.w(TAG, "uploadPhotos(): upload photos incomplete!");
        }
    }

    /**
     * Returns false whenever SyncSupport is disabled. Otherwise a fetched "default" record counts
     * as upgraded whatever its status, with the deleted state only logged. When the fetch fails or
     * returns nothing, the stored preference decides.
     */
    public boolean isMiProfileUpgraded() {
        boolean miProfileDeleted = false;
        boolean success = false;
        if (SyncSupport.isEnabled()) {
            try {
                GetRequest.GetResult getResult = mSyncFactory.fetchRecord("default");
                success = (getResult != null) && (getResult.getRecord() != null);
                if (success) {
                    miProfileDeleted = (getResult.getRecord().status != RecordStatus.NORMAL);
                }
            } catch (SyncException e) {
                MpLog.e(TAG, "isMiProfileUpgraded()", e);
            }

            if (!success) {
                success = MiProfileHelper.isMiProfileUpgraded(mContext);
            }
        }
        MpLog.d(TAG, "isMiProfileUpgraded(): " + success + ", miProfileDeleted = " + miProfileDeleted);
        return success;
    }

    /**
     * Without an account nothing runs. An exception in any step skips the steps after it and is
     * only logged.
     */
    public void sync() {
        if (mAccount == null) {
            MpLog.w(TAG, "sync(): no mi account!");
            return;
        }

        MpLog.d(TAG, "sync()...");
        try {
            MiProfileHelper.checkMiProfileInitialSync(mContext, mPdcSyncer);
        	MiProfileSyncHelper.clearUnsyncedDeletedProfiles(mContext, mAccount);
			download();
			downloadMessages();
			boolean success = upload();
			MpLog.d(TAG, "upload(): success = " + success);
        } catch (Exception e) {
            MpLog.e(TAG, "sync() exception", e);
        }
    }

    /**
     * Only the card is downloaded here; messages, relations and local changes wait for sync().
     */
    public void syncPush() {
        if (mAccount == null) {
            MpLog.w(TAG, "syncPush(): no mi account!");
            return;
        }

        MpLog.d(TAG, "syncPush()...");
        try {
            download();
        } catch (Exception e) {
            MpLog.e(TAG, "syncPush() exception", e);
        }
    }

}
