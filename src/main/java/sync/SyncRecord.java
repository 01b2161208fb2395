/*
 * Immutable value describing one record as stored locally and on the server, used both as upload
 * input and as downloaded output. Equality and hashing cover only the synced fields, so
 * PdcSyncer's bad-record set matches a record regardless of local id and revision.
 */
package sync;

import java.util.Arrays;

import app.cloud.Asset;
import org.json.JSONObject;

public class SyncRecord {
    /**
     * Information (content and metadata) of a data record.
     */

    public final long localId;  //本地id，long：64位
    /**
     * Both localId and revision are -1 when the record is built with the shorter constructor.
     */
    public final long revision; //版本号，long：64位

    /**
     * PdcSyncer treats an eTag ≤ 0 as a new record to create, and a positive value as an update or
     * delete of an existing one.
     */
    public final long eTag;
    public final String id;     //记录id
    public final String uniqueKey;  //唯一键
    public final String parentId;   //上级记录的id
    public final String type;       //记录类型
    public final JSONObject content;

    public final Asset[] assets;

    public final RecordStatus status;   //记录状态

    public SyncRecord(long eTag, String id, String uniqueKey, String parentId, String type, JSONObject content, Asset[] assets, RecordStatus status) {
        this(-1, -1, eTag, id, uniqueKey, parentId, type, content, assets, status);
    }

    public SyncRecord(long localId, long revision, long eTag, String id, String uniqueKey, String parentId, String type, JSONObject content, Asset[] assets, RecordStatus status) {
        this.localId = localId;
        this.revision = revision;
        this.eTag = eTag;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.type = type;
        this.content = content;
        this.assets = assets;
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        // Checking the type first also makes equals(null) return false.
        if (!(obj instanceof SyncRecord))
            return false;

        if (this == obj)
            return true;

        SyncRecord that = (SyncRecord) obj;

        // The eTag is boxed to Long and Arrays.equals compares each slot with equals, so assets
        // match only when they are the same array object, and status matches by enum identity.
        Object[] thisFields = new Object[]{
                this.eTag,
                this.id,
                this.uniqueKey,
                this.parentId,
                this.type,
                this.content,
                this.assets,
                this.status
        };

        Object[] thatFields = new Object[]{
                that.eTag,
                that.id,
                that.uniqueKey,
                that.parentId,
                that.type,
                that.content,
                that.assets,
                that.status
        };

        return Arrays.equals(thisFields, thatFields);
    }

    @Override
    public int hashCode() {
        // Uses the same field list as equals, keeping hash and equality consistent for HashSet
        // use.
        Object[] fields = new Object[]{
                this.eTag,
                this.id,
                this.uniqueKey,
                this.parentId,
                this.type,
                this.content,
                this.assets,
                this.status
        };

        return Arrays.hashCode(fields);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("eTag=").append(eTag);
        b.append("; id=").append(id);
        b.append("; uniqueKey=").append(uniqueKey);
        b.append("; parentId=").append(parentId);
        b.append("; type=").append(type);
        b.append("; status=").append(status);
        b.append("; content=").append(content);

        // localId and revision are left out of the text; a null asset array prints as "no assets".
        if (assets != null) {
            for (Asset asset : assets) {
                b.append("; asset=").append(asset);
            }
        } else {
            b.append("; no assets");
        }

        return b.toString();
    }
}
