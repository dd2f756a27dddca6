/*
 * Binder interface through which a client queries the jar service's ready state and has it dial,
 * accept or hang up a call. The client-side Proxy writes the interface token and, for dial only,
 * the phone number into a Parcel. Stub.onTransact checks the token, calls the implementation and
 * writes a presence flag followed by the Parcelable result. Proxy.transact reads the flag back and
 * rebuilds the result with the matching CREATOR. Stub and Proxy must agree on the transaction
 * codes and on this reply layout.
 */
package com.allaza.AGEphone.Jar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.allaza.AGEphone.Service.SipServiceState;

/**
 * Binder interface of AGEphoneJarService: its ready state and the dial, accept and hangup commands.
 * Results travel as the Parcelable enums they are; a missing result reads back as null.
 */
public interface AGEphoneJarServiceBinderInterface extends IInterface
{
    SipServiceState.ReadyState getReadyState() throws RemoteException;

    AGEphoneJarTypes.CallDialResultType callDial(String phoneNumberToCall) throws RemoteException;

    AGEphoneJarTypes.CallAcceptResultType callAccept() throws RemoteException;

    AGEphoneJarTypes.CallHangupResultType callHangup() throws RemoteException;

    /**
     * Service side of the interface; asInterface gives callers the service itself in its own
     * process and a Proxy in any other.
     */
    abstract class Stub extends Binder implements AGEphoneJarServiceBinderInterface
    {
        /**
         * Written by the Proxy and checked by enforceInterface in onTransact, so both sides must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.allaza.AGEphone.Jar.AGEphoneJarServiceBinderInterface";
        /**
         * The four codes are consecutive from FIRST_CALL_TRANSACTION and are shared by Stub and
         * Proxy; renumbering one side alone would call the wrong method.
         */
        private static final int TRANSACTION_GET_READY_STATE = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_CALL_DIAL = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_CALL_ACCEPT = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_CALL_HANGUP = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Registers this object under the descriptor, which is what lets queryLocalInterface
            // find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; in the same process it returns the implementation itself
         * with no marshalling, and otherwise a Proxy.
         */
        public static AGEphoneJarServiceBinderInterface asInterface(IBinder binder)
        {
            if (binder == null)
                return null;

            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof AGEphoneJarServiceBinderInterface)
                return (AGEphoneJarServiceBinderInterface) localInterface;

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Each known code checks the interface token before reading arguments; codes it does not
         * know, including the interface-descriptor query, go to Binder.onTransact.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            Parcelable result;
            switch (code)
            {
                case TRANSACTION_GET_READY_STATE:
                    data.enforceInterface(DESCRIPTOR);
                    result = getReadyState();
                    break;
                case TRANSACTION_CALL_DIAL:
                    data.enforceInterface(DESCRIPTOR);
                    // Only dial reads an argument, matching the Proxy, which writes the number
                    // only for this code.
                    result = callDial(data.readString());
                    break;
                case TRANSACTION_CALL_ACCEPT:
                    data.enforceInterface(DESCRIPTOR);
                    result = callAccept();
                    break;
                case TRANSACTION_CALL_HANGUP:
                    data.enforceInterface(DESCRIPTOR);
                    result = callHangup();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            // A 1 flag followed by the parcel data marks a result and a lone 0 marks null; the
            // Proxy reads them in this order.
            if (result != null)
            {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            }
            else
            {
                reply.writeInt(0);
            }
            return true;
        }

        private static class Proxy implements AGEphoneJarServiceBinderInterface
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * The argument is written only when the code is the dial transaction and is ignored
             * otherwise. Both parcels are recycled in the finally block, so the result must be
             * fully built before returning.
             */
            private <T> T transact(int code, String argumentOrNull, Parcelable.Creator<T> creator) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_CALL_DIAL)
                        data.writeString(argumentOrNull);
                    remote.transact(code, data, reply, 0);
                    // Rethrows on the client side any exception the service reported in the reply,
                    // before the flag is read.
                    reply.readException();
                    // A 0 flag yields null, so callers must expect null for any of the four
                    // results.
                    return (reply.readInt() != 0) ? creator.createFromParcel(reply) : null;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SipServiceState.ReadyState getReadyState() throws RemoteException
            {
                return transact(TRANSACTION_GET_READY_STATE, null, SipServiceState.ReadyState.CREATOR);
            }

            @Override
            public AGEphoneJarTypes.CallDialResultType callDial(String phoneNumberToCall) throws RemoteException
            {
                return transact(TRANSACTION_CALL_DIAL, phoneNumberToCall, AGEphoneJarTypes.CallDialResultType.CREATOR);
            }

            @Override
            public AGEphoneJarTypes.CallAcceptResultType callAccept() throws RemoteException
            {
                return transact(TRANSACTION_CALL_ACCEPT, null, AGEphoneJarTypes.CallAcceptResultType.CREATOR);
            }

            @Override
            public AGEphoneJarTypes.CallHangupResultType callHangup() throws RemoteException
            {
                return transact(TRANSACTION_CALL_HANGUP, null, AGEphoneJarTypes.CallHangupResultType.CREATOR);
            }
        }
    }
}
