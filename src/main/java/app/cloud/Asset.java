/*
 * Holds one stored asset's type, id and size, plus whether the server said it already existed;
 * AssetParser builds these and uploads return them.
 */
package app.cloud;

public class Asset {
    public final String type;
    public final String assetId;
    public final long size;
    public final boolean existed;

    public Asset(String type, String assetId, long size) {
        this(type, assetId, size, false);
    }

    public Asset(String type, String assetId, long size, boolean existed) {
        this.type = type;
        this.assetId = assetId;
        this.size = size;
        this.existed = existed;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Asset) {
            Asset other = (Asset) o;
            return this.type.equals(other.type)
                    && this.assetId.equals(other.assetId)
                    && this.size == other.size;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing the toString text keeps hashCode consistent with equals, because that text holds
        // the same three fields and leaves out existed.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "AssetEntity [type=" + type + ", assetID=" + assetId + ", size=" + size + "]";
    }
}
