/*
 * Carries a result callback across processes inside a Parcel. Writing this object to a parcel
 * creates a local binder stub on first use and writes its binder. Reading a parcel wraps the
 * incoming binder through asInterface, giving either the same-process stub or a proxy. Results
 * that reach the stub go to onReceiveResult, posted to the handler when one is set and otherwise
 * called directly on the calling thread.
 */
package app.ipc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableResultReceiver implements Parcelable {
    public static final Parcelable.Creator<ParcelableResultReceiver> CREATOR = new Parcelable.Creator<ParcelableResultReceiver>() {

        @Override
        public ParcelableResultReceiver createFromParcel(Parcel parcel) {
            return new ParcelableResultReceiver(parcel);
        }

        @Override
        public ParcelableResultReceiver[] newArray(int size) {
            return new ParcelableResultReceiver[size];
        }
    };
    final Handler handler;
    final boolean oneWay;
    ResultReceiverInterface receiver;

    /**
     * This is the receiving end created by writeToParcel, and incoming binder calls land here.
     */
    class ResultCallbackStub extends ResultReceiverInterface.ResultReceiverStub {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultDeliveryRunnable(resultCode, resultData));
            } else {
                ParcelableResultReceiver.this.onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultDeliveryRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultDeliveryRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            ParcelableResultReceiver.this.onReceiveResult(this.resultCode, this.resultData);
        }
    }

    /**
     * An object rebuilt from a parcel has no handler and holds the other side's receiver, either
     * as a proxy or as the local stub.
     */
    ParcelableResultReceiver(Parcel parcel) {
        this.oneWay = false;
        this.handler = null;
        this.receiver = ResultReceiverInterface.ResultReceiverStub.asInterface(parcel.readStrongBinder());
    }

    /**
     * Empty hook for subclasses; results are lost unless it is overridden.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The lock ensures that concurrent writes create only one stub, so every parcel written
        // from this object carries the same binder.
        synchronized (this) {
            if (this.receiver == null) {
                this.receiver = new ResultCallbackStub();
            }
            parcel.writeStrongBinder(this.receiver.asBinder());
        }
    }
}
