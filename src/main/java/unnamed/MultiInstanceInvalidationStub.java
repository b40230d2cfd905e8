/*
 * Binder-side dispatcher for the "androidx.room.IMultiInstanceInvalidationService" interface.
 * onTransact reads each call's arguments from the data parcel in a fixed order and forwards them
 * to this object cast to MultiInstanceInvalidationService$b, so a concrete subclass must be of
 * that type. Code 1 registers a callback with a string and replies with the int result. Code 2
 * unregisters a callback by an int. Code 3 broadcasts an int with a string array and writes no
 * reply.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.room.MultiInstanceInvalidationService$b;

public abstract class MultiInstanceInvalidationStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Attaching the descriptor lets queryLocalInterface return this object to callers in the same
     * process, so their calls skip parceling.
     */
    public MultiInstanceInvalidationStub() {
        this.attachInterface(this, "androidx.room.IMultiInstanceInvalidationService");
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case 1: {
                // enforceInterface throws when the parcel's interface token differs from this
                // descriptor, so a mismatched caller never reaches the handler.
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                MultiInstanceInvalidationCallback _arg0 = MultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder());
                String _arg1 = data.readString();
                int _result = ((MultiInstanceInvalidationService$b) this).registerCallback(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case 2: {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                MultiInstanceInvalidationCallback _arg0 = MultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder());
                int _arg1 = data.readInt();
                ((MultiInstanceInvalidationService$b) this).unregisterCallback(_arg0, _arg1);
                reply.writeNoException();
                return true;
            }
            case 3: {
                data.enforceInterface("androidx.room.IMultiInstanceInvalidationService");
                int _arg0 = data.readInt();
                String[] _arg1 = data.createStringArray();
                ((MultiInstanceInvalidationService$b) this).broadcastInvalidation(_arg0, _arg1);
                return true;
            }
            // This code answers with the descriptor string alone, and every other unknown code
            // goes to Binder's default handling.
            case 1598968902:
                reply.writeString("androidx.room.IMultiInstanceInvalidationService");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
