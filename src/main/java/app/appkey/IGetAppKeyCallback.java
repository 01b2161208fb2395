/*
 * Binder interface through which the key service returns a result string, an int code and a
 * message; Stub unmarshals transaction 1 into onResult.
 */
package app.appkey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGetAppKeyCallback extends IInterface {
   void onResult(String result, int code, String message);

   public abstract static class Stub extends Binder implements IGetAppKeyCallback {
      public Stub() {
         // Registers the descriptor so queryLocalInterface returns this object for callers in the
         // same process.
         this.attachInterface(this, "com.xiaomi.e2ee.appkey.IGetAppKeyCallback");
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Codes 1 to 16777215 are the FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION range; only
         // these must carry the interface token.
         if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.xiaomi.e2ee.appkey.IGetAppKeyCallback");
         }

         switch (code) {
            case 1:
               // Reading order string, int, string must match the order in which the sender wrote
               // the parcel.
               String resultData = data.readString();
               int resultCode = data.readInt();
               String resultMessage = data.readString();
               this.onResult(resultData, resultCode, resultMessage);
               reply.writeNoException();
               return true;
            // INTERFACE_TRANSACTION, answered with the descriptor for interface queries.
            case 1598968902:
               reply.writeString("com.xiaomi.e2ee.appkey.IGetAppKeyCallback");
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }
   }
}
