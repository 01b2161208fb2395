/*
 * Plain in-memory form of one phone-list entry, used both for rows read from the local provider
 * and for records decoded from the cloud. fromCursor fills every field except syncState from the
 * cursor's current row. PhoneRecordHelper.fromCloudRecord sets syncState, eTag, recordId and, when
 * content is present, the content fields. It leaves id and syncDirty at their defaults.
 */
package antispam;

import android.database.Cursor;

import miui.cloud.provider.ExtraTelephony;

import sync.RecordStatus;

public class PhoneRecord {
    /**
     * Local provider _id; stays 0 for records built from cloud data, which have no local row yet.
     */
    private int id;
    private String number;
    /**
     * These defaults only matter for objects filled field by field; fromCursor overwrites every
     * one of them from the row.
     */
    private String notes = "";
    private int state = 0;
    private int isDisplay = 1;
    private int type;
    private int simId = 1;
    /**
     * Cloud-side status compared against RecordStatus.NORMAL and DELETED; fromCursor never sets
     * it, so it is null for rows read locally.
     */
    private RecordStatus syncState;
    /**
     * Local sync-dirty flag as stored in the provider, compared against the ExtraTelephony
     * SyncDirty constants.
     */
    private int syncDirty = 0;
    /**
     * Server version tag and cloud record id, written back into the provider so later downloads
     * can be matched to this row.
     */
    private String eTag;
    private String recordId;

    /**
     * Reads the cursor's current row, so the caller must have positioned it first. A null cursor
     * gives null. Any exception, such as a missing column yielding index -1, is printed and also
     * gives null, so callers must check the result.
     */
    public static PhoneRecord fromCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                PhoneRecord phoneRecord = new PhoneRecord();
                phoneRecord.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                phoneRecord.setNumber(cursor.getString(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_NUMBER())));
                phoneRecord.setNotes(cursor.getString(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_NOTES())));
                phoneRecord.setState(cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_STATE())));
                phoneRecord.setIsDisplay(cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_IS_DISPLAY())));
                phoneRecord.setType(cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_TYPE())));
                phoneRecord.setSimId(cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_SIM_ID())));
                phoneRecord.setSyncDirty(cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_SYNC_DIRTY())));
                phoneRecord.setETag(cursor.getString(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_E_TAG())));
                phoneRecord.setRecordId(cursor.getString(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_RECORD_ID())));
                return phoneRecord;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String getETag() {
        return this.eTag;
    }

    public int getId() {
        return this.id;
    }

    public int getIsDisplay() {
        return this.isDisplay;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getNumber() {
        return this.number;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public int getSimId() {
        return this.simId;
    }

    public int getState() {
        return this.state;
    }

    public RecordStatus getSyncState() {
        return this.syncState;
    }

    public int getSyncDirty() {
        return this.syncDirty;
    }

    public int getType() {
        return this.type;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDisplay(int isDisplay) {
        this.isDisplay = isDisplay;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setSimId(int simId) {
        this.simId = simId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSyncState(RecordStatus syncState) {
        this.syncState = syncState;
    }

    public void setSyncDirty(int syncDirty) {
        this.syncDirty = syncDirty;
    }

    public void setType(int type) {
        this.type = type;
    }
}
