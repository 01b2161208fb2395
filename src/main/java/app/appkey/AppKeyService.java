/*
 * Binder interface for a remote app-key service. Its Stub.asInterface returns the local
 * implementation when queryLocalInterface finds one, and otherwise wraps the binder in a Proxy.
 * Every Proxy method writes the interface token, then its arguments in a fixed order, then the
 * callback binder, and sends a one-way transaction with no reply parcel. Results therefore never
 * come back as return values: they arrive through the IGetAppKeyCallback passed in, so callers
 * must wait on that callback.
 */
package app.appkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppKeyService extends IInterface {

    void syncAppKey(String account, String appId, IGetAppKeyCallback callback)
            throws RemoteException;

    void getAppKeyByVersion(String account, long version, String appId,
                                   IGetAppKeyCallback callback)
            throws RemoteException;

    void getAppKey(String account, String appId, IGetAppKeyCallback callback)
            throws RemoteException;

    abstract class Stub extends Binder implements AppKeyService {
        public static AppKeyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The same descriptor string is written as the interface token in every Proxy call
            // below. Changing one copy without the others breaks the match.
            IInterface local = binder.queryLocalInterface("com.xiaomi.e2ee.appkey.IBrivaTorKeyChainService");
            if ((local != null) && (local instanceof AppKeyService)) {
                return (AppKeyService) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements AppKeyService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void syncAppKey(String account, String appId,
                                   IGetAppKeyCallback callback) throws RemoteException {
                // The write order here is the wire layout that the receiving side must read back
                // in the same order.
                Parcel request = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.xiaomi.e2ee.appkey.IBrivaTorKeyChainService");
                    request.writeString(account);
                    request.writeString(appId);
                    request.writeStrongInterface(callback);
                    // FLAG_ONEWAY returns without waiting for the service, and the null reply
                    // parcel means nothing is read back. The transaction code is what tells the
                    // receiver which method this is.
                    remote.transact(3, request,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws RemoteException.
                    request.recycle();
                }
            }

            @Override
            public void getAppKeyByVersion(String account, long version, String appId,
                                           IGetAppKeyCallback callback) throws RemoteException {
                Parcel request = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.xiaomi.e2ee.appkey.IBrivaTorKeyChainService");
                    request.writeString(account);
                    // The long version sits between account and appId, a layout unlike the other
                    // two calls, and the reader must match it.
                    request.writeLong(version);
                    request.writeString(appId);
                    request.writeStrongInterface(callback);
                    remote.transact(2,
                            request, null, IBinder.FLAG_ONEWAY);
                } finally {
                    request.recycle();
                }
            }

            @Override
            public void getAppKey(String account, String appId, IGetAppKeyCallback callback)
                    throws RemoteException {
                Parcel request = Parcel.obtain();
                try {
                    request.writeInterfaceToken("com.xiaomi.e2ee.appkey.IBrivaTorKeyChainService");
                    request.writeString(account);
                    request.writeString(appId);
                    request.writeStrongInterface(callback);
                    remote.transact(1, request,
                            null, IBinder.FLAG_ONEWAY);
                } finally {
                    request.recycle();
                }
            }
        }
    }
}
