/*
 * Binder interface that lets the activity side read SipService's SipStatus, park state, ready
 * state and whether a ringtone is playing. The Proxy sends only the interface token;
 * Stub.onTransact dispatches by code and writes either an int for the ringtone flag or a
 * Parcelable, which the Proxy reads back. The codes are a contiguous range starting at
 * FIRST_CALL_TRANSACTION, and onTransact relies on that range.
 */
package com.allaza.AGEphone.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.allaza.AGEphone.Activity.SipStatus.SipStatus;
import com.allaza.AGEphone.Helper.ParkState;

/**
 * Binder interface of SipService, read by the activity side once it is bound: the service's
 * SipStatus, park state, ready state and ringtone state.
 */
public interface ServiceBinderInterface extends IInterface {

    SipStatus getSipStatus() throws RemoteException;

    ParkState getParkState() throws RemoteException;

    SipServiceState.ReadyState getReadyState() throws RemoteException;

    boolean isPlayingRingtone() throws RemoteException;

    /**
     * Implemented by the service; asInterface hands the caller the local object in the same process
     * and a Proxy across processes.
     */
    abstract class Stub extends Binder implements ServiceBinderInterface {
        private static final String DESCRIPTOR = "com.allaza.AGEphone.Service.ServiceBinderInterface";
        /**
         * These four codes must stay contiguous and in this order: onTransact accepts exactly the
         * range from the first to the last and chooses the getter by comparison.
         */
        static final int TRANSACTION_getSipStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getParkState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getReadyState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isPlayingRingtone = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the service object itself when it lives in this process,
         * and a Proxy otherwise.
         */
        public static ServiceBinderInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ServiceBinderInterface) {
                return (ServiceBinderInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the descriptor query directly with the descriptor string.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range are left to Binder.onTransact, which returns false for codes
            // it does not know.
            if (code < TRANSACTION_getSipStatus || code > TRANSACTION_isPlayingRingtone) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // The no-exception marker is written before the getter runs, so the Proxy's
            // readException passes and the value follows it.
            reply.writeNoException();
            if (code == TRANSACTION_isPlayingRingtone) {
                // The boolean travels as an int, 1 or 0, and the Proxy reads it with readInt.
                reply.writeInt(isPlayingRingtone() ? 1 : 0);
                return true;
            }
            // Any in-range code other than the first two falls through to getReadyState, so a new
            // code must also be added to this chain.
            android.os.Parcelable result = (code == TRANSACTION_getSipStatus) ? getSipStatus()
                    : (code == TRANSACTION_getParkState) ? getParkState() : getReadyState();
            // writeParcelable records the concrete class along with the data, so the Proxy can
            // rebuild it with readParcelable without knowing the type.
            reply.writeParcelable(result, 0);
            return true;
        }

        private static class Proxy implements ServiceBinderInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Recycles only the request parcel; the reply is returned still filled, and the caller
             * must read it and recycle it.
             */
            private Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private <T> T read(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    // Reads through the Proxy's class loader to find the Parcelable's creator, and
                    // unchecked-casts to the type expected by the getter that asked.
                    return (T) reply.readParcelable(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public SipStatus getSipStatus() throws RemoteException {
                return read(TRANSACTION_getSipStatus);
            }

            @Override
            public ParkState getParkState() throws RemoteException {
                return read(TRANSACTION_getParkState);
            }

            @Override
            public SipServiceState.ReadyState getReadyState() throws RemoteException {
                return read(TRANSACTION_getReadyState);
            }

            @Override
            public boolean isPlayingRingtone() throws RemoteException {
                Parcel reply = call(TRANSACTION_isPlayingRingtone);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
