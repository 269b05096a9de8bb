/*
 * Defines a one-method binder interface for delivering a result code and an optional Bundle.
 * ResultReceiverStub is the receiving side and dispatches FIRST_CALL_TRANSACTION to
 * onReceiveResult. ResultReceiverProxy is the sending side and marshals each call as a one-way
 * transaction. asInterface chooses between the local object and a proxy. The wire format is the
 * interface token, the int code, a presence int (1 or 0), then the Bundle only when that int is 1.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {
    /**
     * Each '$' is replaced with '.'; the stub and the proxy must use this same string, because
     * enforceInterface checks the token against it.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    void onReceiveResult(int resultCode, Bundle resultData);

    abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface {
        public ResultReceiverStub() {
            // Registering the descriptor lets queryLocalInterface in the same process return this
            // object.
            attachInterface(this, DESCRIPTOR);
        }

        public static ResultReceiverInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process this returns the stub itself, so calls skip parceling entirely.
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof ResultReceiverInterface)) {
                return (ResultReceiverInterface) queryLocalInterface;
            }
            return new ResultReceiverProxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes in the user call range must start with the interface token the proxy writes.
            // System codes such as the descriptor query carry no token, so they skip the check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the framework's descriptor query with this interface's name.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != IBinder.FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Reads fields in the same order the proxy writes them: the code, then the
                // optional Bundle.
                onReceiveResult(data.readInt(), (Bundle) ParcelHelper.readParcelableOrNull(data, Bundle.CREATOR));
                return true;
            }
        }

        private static class ResultReceiverProxy implements ResultReceiverInterface {
            private IBinder remote;

            ResultReceiverProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // The parcel comes from a pool, and the finally block returns it even when
                // transact throws.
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
                    // The one-way flag with a null reply means the caller does not wait and
                    // nothing is sent back.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    // the receiving side is gone; the result is dropped
                } finally {
                    data.recycle();
                }
            }
        }
    }

    abstract class ParcelHelper {
        /**
         * A presence int of 0 gives null; any other value lets the creator read the Bundle that
         * follows.
         */
        private static Object readParcelableOrNull(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
