/*
 * Declares a Binder callback interface with three calls and a Stub that decodes incoming
 * transactions into them. A remote process sends transaction 1 with a result, a procedure name, a
 * stage and an optional Bundle; transaction 2 with an availability flag and a string; and
 * transaction 3 to ask for availability. Subclasses of Stub implement the three methods, and the
 * parcel layout read here must match the sender's write order exactly.
 */
package cn.m4399.single;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {

    void onCallbackResult(String result, String procedure, int stage, Bundle ext)
            throws RemoteException;

    void onCallbackStatus(boolean available, final String ext)
            throws RemoteException;

    boolean isAvailable() throws RemoteException;

    public static abstract class Stub extends Binder implements RemoteCallback {

        /**
         * enforceInterface checks this descriptor on every call, and INTERFACE_TRANSACTION returns
         * it, so it must equal the one the caller writes.
         */
        private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Bundle is preceded by an int flag; zero means no Bundle follows and null
                    // is passed.
                    onCallbackResult(
                            data.readString(),
                            data.readString(),
                            data.readInt(),
                            0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    onCallbackStatus(0 != data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean availability = isAvailable();
                    // The exception header must be written before the result int, since the caller
                    // reads them in that order.
                    reply.writeNoException();
                    reply.writeInt(availability ? 1 : 0);

                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
