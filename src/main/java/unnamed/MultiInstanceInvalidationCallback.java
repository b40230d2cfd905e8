/*
 * Binder interface that carries table-invalidation notices between processes under the descriptor
 * androidx.room.IMultiInstanceInvalidationCallback. asInterface returns the local object when the
 * binder lives in this process and otherwise wraps it in Proxy2. Proxy2's onInvalidated parcels
 * the table names as transaction 1, and Stub.onTransact on the receiving side unpacks that parcel
 * and calls the implementation's onInvalidated.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {
    void onInvalidated(String[] tables) throws RemoteException;

    public static abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {
        public static MultiInstanceInvalidationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("androidx.room.IMultiInstanceInvalidationCallback");
            // A local object of some other type is also wrapped, so a non-null binder yields a
            // usable callback in both cases.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof MultiInstanceInvalidationCallback)) {
                return new Proxy2(binder);
            }
            return (MultiInstanceInvalidationCallback) queryLocalInterface;
        }

        /** Transaction 1, as Proxy2 writes it, hands the table names to onInvalidated. */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the parcel's interface token differs, so calls written
            // for another interface are rejected.
            data.enforceInterface("androidx.room.IMultiInstanceInvalidationCallback");
            onInvalidated(data.createStringArray());
            return true;
        }


        public static class Proxy2 implements MultiInstanceInvalidationCallback {
            public IBinder remote;

            public Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override 
            public IBinder asBinder() {
                return this.remote;
            }

            @Override 
            public void onInvalidated(String[] tables) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("androidx.room.IMultiInstanceInvalidationCallback");
                    obtain.writeStringArray(tables);
                    // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting and no
                    // reply parcel is needed.
                    this.remote.transact(1, obtain, null, 1);
                } finally {
                    // Recycled in finally so the pooled parcel is returned even when transact
                    // throws.
                    obtain.recycle();
                }
            }
        }
    }
}
