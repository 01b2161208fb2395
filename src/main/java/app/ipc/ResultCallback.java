/*
 * Carries one result code and an optional Bundle across processes as a one-way binder call. A
 * subclass of the stub implements onResult on the receiving side. Callers turn an IBinder into a
 * ResultCallback with asInterface, getting the stub itself in its own process or a proxy
 * otherwise. Proxy and onTransact share one parcel layout: interface token, the int code, then 1
 * followed by the Bundle, or 0 for null.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One-way binder interface a {@link CallbackHandle} sends its results through.
 */
public interface ResultCallback extends IInterface {
    String DESCRIPTOR = "app.ipc.ResultCallback";

    void onResult(int resultCode, Bundle resultData) throws RemoteException;

    abstract class ResultCallbackStub extends Binder implements ResultCallback {
        public ResultCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null for a null binder, the local stub in its own process, else a proxy. */
        public static ResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ResultCallback) {
                return (ResultCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes other than FIRST_CALL_TRANSACTION go to Binder's own handling, which answers
            // standard queries such as the interface descriptor.
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel written for another interface before any value is read.
            data.enforceInterface(DESCRIPTOR);
            int resultCode = data.readInt();
            Bundle resultData = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            onResult(resultCode, resultData);
            return true;
        }

        private static class Proxy implements ResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resultCode);
                    if (resultData != null) {
                        data.writeInt(1);
                        resultData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns without waiting for onResult, so no reply parcel is
                    // passed and remote exceptions do not come back.
                    remote.transact(FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even if transact
                    // throws.
                    data.recycle();
                }
            }
        }
    }
}
