/*
 * Defines a one-method Binder interface, getDeviceID, in the form the Android AIDL tool produces.
 * Stub is the receiving side: onTransact checks the interface token and dispatches the call code
 * to getDeviceID, then writes the result into the reply. asInterface returns the object itself
 * when the binder is local and otherwise wraps it in Proxy, which marshals the call into Parcels.
 * A process-wide default implementation can be registered once, and Proxy calls it when transact
 * reports the code as unhandled.
 */
package com.prisavo.service;

public interface IDeviceInfo extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements com.prisavo.service.IDeviceInfo {
        private static final java.lang.String DESCRIPTOR = "com.prisavo.service.IDeviceInfo";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this same object find it,
            // so same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.prisavo.service.IDeviceInfo asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process; a remote binder falls through
            // to a new Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.prisavo.service.IDeviceInfo))) {
                return ((com.prisavo.service.IDeviceInfo) iin);
            }
            return new com.prisavo.service.IDeviceInfo.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without calling any method.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getDeviceID: {
                    // Rejects a parcel whose token differs from DESCRIPTOR; it pairs with
                    // writeInterfaceToken in Proxy.getDeviceID.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getDeviceID();
                    // The exception header must precede the string, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.prisavo.service.IDeviceInfo {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getDeviceID() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceID, _data, _reply, 0);
                    // transact returns false when the code is not handled, and only then is a
                    // registered default used; without one, the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDeviceID();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static com.prisavo.service.IDeviceInfo sDefaultImpl;
        }

        /**
         * Both sides must agree on this code; each added method would take the next offset from
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getDeviceID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Any call after a successful registration throws; a null argument returns false and
         * leaves the slot empty, so a later non-null call still succeeds.
         */
        public static boolean setDefaultImpl(com.prisavo.service.IDeviceInfo impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.prisavo.service.IDeviceInfo getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    public java.lang.String getDeviceID() throws android.os.RemoteException;

    /**
     * Returns null from both methods, so it serves as a do-nothing implementation, for example as
     * the registered default.
     */
    class Default implements com.prisavo.service.IDeviceInfo {
        @Override
        public java.lang.String getDeviceID() throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
