package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator() {

        @Override // android.os.Parcelable.Creator
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ParcelableResultReceiver[] newArray(int i) {
            return new ParcelableResultReceiver[i];
        }
    };
    final Handler handler;
    final boolean oneWay;
    ResultReceiverInterface receiver;

    class ResultCallbackStub extends ResultReceiverInterface.ResultReceiverStub {
        @Override // app.ipc.ResultReceiverInterface
        public void onReceiveResult(int i, Bundle bundle) {
            Handler handler = ParcelableResultReceiver.this.handler;
            if (handler != null) {
                // With a handler, the result runs on the handler's thread. Without one, it runs on
                // the binder thread that took the call.
                handler.post(new ResultDeliveryRunnable(i, bundle));
            } else {
                ParcelableResultReceiver.this.onReceiveResult(i, bundle);
            }
        }
    }

    class ResultDeliveryRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDeliveryRunnable(int i, Bundle bundle) {
            this.resultCode = i;
            this.resultData = bundle;
        }

        @Override // java.lang.Runnable
        public void run() {
            ParcelableResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    ParcelableResultReceiver(Parcel parcel) {
        this.oneWay = false;
        this.handler = null;
        // An unparceled copy has no handler and oneWay false. Its receiver points back at the stub
        // of the instance that was written, so results reach that original.
        this.receiver = ResultReceiverInterface.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Does nothing by default; subclasses override it to consume results.
     */
    protected void onReceiveResult(int i, Bundle bundle) {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // The lock makes concurrent writes create only one stub, so every parceled copy shares the
        // same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultCallbackStub();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
