/*
 * Declares the one-call binder contract setForeground(int) and its plumbing. Stub is the
 * service-side base, and its onTransact unpacks an incoming call. asInterface gives callers either
 * the Stub itself within one process or a Proxy that writes the call into a Parcel and transacts
 * it. Both sides must agree on DESCRIPTOR, the transaction code and the order of the values
 * written.
 */
package com.midevio.travel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of LocationHelperService (written by hand in the shape aidl generates): the
 * location service asks the helper to post and remove its foreground notification.
 */
public interface IHelperService extends IInterface {

    void setForeground(int notificationId) throws RemoteException;

    /**
     * Local-side implementation base, and the way to reach a bound helper.
     */
    abstract class Stub extends Binder implements IHelperService {

        /**
         * Written by the proxy as interface token, checked by enforceInterface and returned for
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.midevio.travel.service.IHelperService";
        /**
         * The only call code; a further method would take the next value, and onTransact and Proxy
         * must change together.
         */
        static final int TRANSACTION_setForeground = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it within
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy that transacts.
         */
        public static IHelperService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IHelperService) {
                return (IHelperService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setForeground:
                    // Throws when the caller's token differs; the int is then read in the order
                    // the proxy wrote it.
                    data.enforceInterface(DESCRIPTOR);
                    setForeground(data.readInt());
                    // Writes the success header that the proxy's readException reads.
                    reply.writeNoException();
                    return true;
                default:
                    // Codes this interface does not know go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHelperService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setForeground(int notificationId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(notificationId);
                    // Flags 0 make a blocking two-way call: the caller waits until the helper's
                    // setForeground has returned.
                    remote.transact(TRANSACTION_setForeground, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
