/*
 * Immutable record of one successful network request that can travel through an Android Parcel. It
 * holds the URL, start time, cost, flow, response code, retry count and transferred size.
 * writeToParcel and the Parcel constructor must use the same field order. CREATOR lets the
 * platform rebuild instances from that stream.
 */
package stat.report;

import android.os.Parcel;
import android.os.Parcelable;

public class NetSuccessStatParam implements Parcelable {
    /**
     * The Parcelable contract looks for this field by name; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<NetSuccessStatParam> CREATOR = new Creator<NetSuccessStatParam>() {
        public NetSuccessStatParam createFromParcel(Parcel in) {
            return new NetSuccessStatParam(in);
        }

        public NetSuccessStatParam[] newArray(int size) {
            return new NetSuccessStatParam[size];
        }
    };
    public final long netFlow;
    public final long requestStartTime;
    public final int responseCode;
    public final int retryCount;
    public final int resultType;
    public final long timeCost;
    public final long transferDataSize;
    public final String url;

    /**
     * resultType is fixed at 0 here; only a Parcel can bring in another value.
     */
    public NetSuccessStatParam(String urlText, long startTime, long cost, long flow, int responseCode2, int retry, long bytes) {
        this.url = urlText;
        this.requestStartTime = startTime;
        this.timeCost = cost;
        this.netFlow = flow;
        this.responseCode = responseCode2;
        this.retryCount = retry;
        this.transferDataSize = bytes;
        this.resultType = 0;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public String toString() {
        return "NetSuccessStatParam{url='" + this.url + "', requestStartTime=" + this.requestStartTime + ", timeCost=" + this.timeCost + ", netFlow=" + this.netFlow + ", resultType=" + this.resultType + ", responseCode=" + this.responseCode + ", retryCount=" + this.retryCount + ", transferDataSize=" + this.transferDataSize + "}";
    }

    /**
     * The order is url, start time, cost, flow, result type, response code, retry, size; changing
     * it without changing the Parcel constructor would shift every later field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeLong(this.requestStartTime);
        dest.writeLong(this.timeCost);
        dest.writeLong(this.netFlow);
        dest.writeInt(this.resultType);
        dest.writeInt(this.responseCode);
        dest.writeInt(this.retryCount);
        dest.writeLong(this.transferDataSize);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a round trip restores every field,
     * resultType included.
     */
    protected NetSuccessStatParam(Parcel in) {
        this.url = in.readString();
        this.requestStartTime = in.readLong();
        this.timeCost = in.readLong();
        this.netFlow = in.readLong();
        this.resultType = in.readInt();
        this.responseCode = in.readInt();
        this.retryCount = in.readInt();
        this.transferDataSize = in.readLong();
    }
}
