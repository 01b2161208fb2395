package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable handle that carries a {@link ResultCallback} binder so a result can be
 * sent back across processes. Results arrive in {@link #deliverResult(int, Bundle)}.
 */
public class CallbackHandle implements Parcelable {

    /**
     * Handler the results are posted to; when null they are delivered directly.
     */
    final Handler handler;

    /**
     * Flag indicating whether the callback is local or not.
     * <code>True</code> indicates a local callback.
     * <code>False</code> indicates an remote callback.
     */
    final boolean isLocal;

    /**
     * Callback the results are sent through.
     */
    ResultCallback callback;

    /**
     * Creates the handle from a parcel, wrapping the binder read from it.
     *
     * @param parcel {@link android.os.Parcel} received.
     */
    CallbackHandle(Parcel parcel) {
        // The receiving side wraps the sender's binder. With no handler here, anything dispatched
        // on this side goes straight through the binder.
        isLocal = false;
        handler = null;
        callback = ResultCallback.ResultCallbackStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Called with each received result. Does nothing by default.
     *
     * @param resultCode
     * @param resultData
     */
    protected void deliverResult(int resultCode, Bundle resultData) {
    }

    /**
     * Always returning 0 since this is only a flattened {@link android.os.IBinder} object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the callback binder to the {@link Parcel} passed in, creating a local stub first
     * if there is no callback yet.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Synchronized so that concurrent writes create only one stub. Every parcel from this
        // handle then carries the same binder, and a handle that is never parcelled never creates
        // one.
        synchronized (this) {
            if (callback == null) {
                callback = new CallbackStub();
            }
            parcel.writeStrongBinder(callback.asBinder());
        }
    }

    /**
     * Runnable posted to the {@link Handler} to deliver a result.
     */
    class DeliverResultTask implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        /**
         * Delivers the result through {@link #deliverResult(int, Bundle)}.
         */
        @Override
        public void run() {
            deliverResult(resultCode, resultData);
        }
    }

    /**
     * Local stub that receives results through the binder.
     */
    class CallbackStub extends ResultCallback.ResultCallbackStub {

        @Override
        public void onResult(int resultCode, Bundle resultData) {
            // Posting moves deliverResult onto the handler's thread in arrival order. Without a
            // handler it runs on whichever thread called onResult.
            if (handler != null) {
                handler.post(new DeliverResultTask(resultCode, resultData));
            } else
                deliverResult(resultCode, resultData);
        }
    }

    /**
     * Parcel looks up this public static field by the name CREATOR to unparcel the class.
     */
    public static final Parcelable.Creator<CallbackHandle> CREATOR = new Parcelable.Creator<CallbackHandle>() {
        @Override
        public CallbackHandle createFromParcel(Parcel in) {
            return new CallbackHandle(in);
        }

        @Override
        public CallbackHandle[] newArray(int size) {
            return new CallbackHandle[size];
        }
    };
}
