/*
 * Defines the events a service can deliver to a client. An ICcdiServiceCallback passed to
 * ICcdiAidlRpc.createEventQueue reaches the service side as a Proxy, and each Proxy call crosses
 * back into the client's Stub. Every Proxy method sends its arguments as a one-way transaction
 * with no reply parcel, so the sender does not wait for the handler and learns nothing of failures
 * inside it. onTransact reads the fields back in the order the Proxy wrote them and calls the
 * matching handler method.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdador.aop.service.callback.UserSession;

public interface ICcdiServiceCallback extends IInterface {

    public abstract class Stub extends Binder implements ICcdiServiceCallback {
        
        /**
         * Token written by each Proxy call and checked before any handler runs. Both ends must use
         * the identical string.
         */
        private static final String DESCRIPTOR = "com.belvolia.android_services.ICcdiServiceCallback";
        
        /**
         * One code per callback, as consecutive offsets from FIRST_CALL_TRANSACTION. Reordering
         * them would route, for example, a sync status event to the drive status handler on a peer
         * using the other order.
         */
        static final int TRANSACTION_onDriveContentChange = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onSyncStatusChange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDriveStatusChange = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onDriveConnectionChange = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onUserSessionChange = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onFindSdkUpdate = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onAppUpgradeStatusChange = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registration lets asInterface return this object directly when client and service
            // run in one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.belvolia.android_services.ICcdiServiceCallback
         * interface, generating a proxy if needed.
         */
        public static ICcdiServiceCallback asInterface(IBinder obj) {
            // A null binder maps to null, which is how a callback left out by the client reaches
            // createEventQueue or destroyEventQueue.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Only a local object of this type is returned directly; anything else is wrapped in a
            // Proxy.
            if (((iin != null) && (iin instanceof ICcdiServiceCallback))) {
                return ((ICcdiServiceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // None of the event cases writes to reply, because the Proxy sends them one-way with a
            // null reply parcel and never calls readException.
            boolean result;
            switch (code) {
                case TRANSACTION_onDriveContentChange:
                    data.enforceInterface(DESCRIPTOR);
                    long driveId = data.readLong();
                    this.onDriveContentChange(driveId);
                    result = true;
                    break;
                case TRANSACTION_onSyncStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    int feature = data.readInt();
                    int state = data.readInt();
                    this.onSyncStatusChange(feature, state);
                    result = true;
                    break;
                case TRANSACTION_onDriveStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    // The long must be read before the int, matching writeLong then writeInt in
                    // the Proxy; reading in the other order would misplace the change type.
                    long statusDriveId = data.readLong();
                    int changeType = data.readInt();
                    this.onDriveStatusChange(statusDriveId, changeType);
                    result = true;
                    break;
                case TRANSACTION_onDriveConnectionChange:
                    data.enforceInterface(DESCRIPTOR);
                    long connectionDriveId = data.readLong();
                    int connectionType = data.readInt();
                    this.onDriveConnectionChange(connectionDriveId, connectionType);
                    result = true;
                    break;
                case TRANSACTION_onUserSessionChange:
                    data.enforceInterface(DESCRIPTOR);
                    UserSession userSession;
                    // A leading int marks whether a UserSession follows. Non-zero means its fields
                    // come next and CREATOR rebuilds them; zero means the sender passed null and
                    // nothing else was written.
                    if (0 != data.readInt()) {
                        userSession = UserSession.CREATOR.createFromParcel(data);
                    } else {
                        userSession = null;
                    }
                    this.onUserSessionChange(userSession);
                    result = true;
                    break;
                case TRANSACTION_onFindSdkUpdate:
                    data.enforceInterface(DESCRIPTOR);
                    int updateBit = data.readInt();
                    this.onFindSdkUpdate(updateBit);
                    result = true;
                    break;
                case TRANSACTION_onAppUpgradeStatusChange:
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null if the sender passed a null titleId.
                    String titleId = data.readString();
                    this.onAppUpgradeStatusChange(titleId);
                    result = true;
                    break;
                // Answers the framework's interface query with the descriptor and no token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                default:
                    // Other codes go to Binder.onTransact, which returns false for codes it does
                    // not know.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        /**
         * Internal proxy class to allow remote calls
         */
        private static class Proxy implements ICcdiServiceCallback {
            /**
             * Remote binder for the client's Stub; asBinder returns it, so the same binder can be
             * passed back to destroyEventQueue.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onDriveContentChange(long driveId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(driveId);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // handler. Only the data parcel needs recycling, and there is no reply to
                    // read.
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onDriveContentChange, data, null, IBinder.FLAG_ONEWAY);
                    
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSyncStatusChange(int feature, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(feature);
                    data.writeInt(state);
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onSyncStatusChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDriveStatusChange(long driveId, int changeType) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(driveId);
                    data.writeInt(changeType);
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onDriveStatusChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDriveConnectionChange(long driveId, int connectionType) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(driveId);
                    data.writeInt(connectionType);
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onDriveConnectionChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onUserSessionChange(UserSession userSession) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and then the session's own fields with flags 0, or only 0 for null.
                    // This order must match the stub's flag read followed by
                    // CREATOR.createFromParcel.
                    if (userSession != null) {
                        data.writeInt(1);
                        userSession.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onUserSessionChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onFindSdkUpdate(int updateBit) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(updateBit);
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onFindSdkUpdate, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onAppUpgradeStatusChange(String titleId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes out as is; a null titleId reaches the handler as null.
                    data.writeString(titleId);
                    this.mRemote.transact(ICcdiServiceCallback.Stub.TRANSACTION_onAppUpgradeStatusChange, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }// end Proxy class

    }// end Stub class

    /**
     * Every callback returns void, since a one-way call brings no reply. RemoteException can still
     * come from transact itself on the sending side.
     */
    void onDriveContentChange(long driveId) throws RemoteException;
    void onSyncStatusChange(int feature, int state) throws RemoteException;
    void onDriveStatusChange(long driveId, int changeType) throws RemoteException;
    void onDriveConnectionChange(long driveId, int connectionType) throws RemoteException;
    void onUserSessionChange(UserSession userSession) throws RemoteException;
    void onFindSdkUpdate(int updateBit) throws RemoteException;
    void onAppUpgradeStatusChange(String titleId) throws RemoteException;
}
