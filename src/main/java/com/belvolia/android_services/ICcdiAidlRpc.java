/*
 * Defines a Binder call interface between two processes with ten methods. It fetches byte chunks
 * and lengths for a process id, exchanges serialized request and reply bytes, checks readiness,
 * adds or removes an ICcdiServiceCallback, acts on picture files by path, and reads an SDK version
 * code and name. Stub is the service-side base class: onTransact unpacks each incoming Parcel,
 * calls the abstract method the service supplies, and writes the result back. Proxy is the client
 * side: it packs arguments, sends them under the matching code, and unpacks the reply. Both sides
 * must agree on codes and field order.
 */
package com.belvolia.android_services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICcdiAidlRpc extends IInterface {

    public abstract class Stub extends Binder implements ICcdiAidlRpc {
        
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks in
         * onTransact. The same string answers INTERFACE_TRANSACTION, so both ends must carry the
         * identical value.
         */
        private static final String DESCRIPTOR = "com.belvolia.android_services.ICcdiAidlRpc";
        
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, one per method. Client and
         * service must share this numbering: inserting or reordering an entry shifts every later
         * code, and a peer using the other numbering would run the wrong method.
         */
        static final int TRANSACTION_getNext = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getLength = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_protoRpc = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isReady = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_createEventQueue = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_destroyEventQueue = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_deletePicStream = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_rotatePicStream = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getSdkVersionCode = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getSdkVersionName = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface gives callers in the same process the object itself instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.belvolia.android_services.ICcdiAidlRpc
         * interface, generating a proxy if needed.
         */
        public static ICcdiAidlRpc asInterface(IBinder obj) {
            // A null binder yields null instead of a Proxy, so callers must check the result
            // before use.
            if (obj == null) {
                return null;
            }
            // Only a binder in this process returns a local interface. If the object found is not
            // an ICcdiAidlRpc, the code falls through and builds a Proxy instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICcdiAidlRpc))) {
                return ((ICcdiAidlRpc) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case first checks the token, then reads arguments in exactly the order the
            // matching Proxy method wrote them. It calls the abstract method, writes a
            // no-exception marker followed by the result, and reports the code as handled by
            // returning true.
            boolean result;
            switch (code) {
                case TRANSACTION_getNext:
                    // enforceInterface throws SecurityException when the token does not match
                    // DESCRIPTOR, so a parcel meant for another interface never reaches getNext.
                    data.enforceInterface(DESCRIPTOR);
                    // The three ints arrive in the order processId, offset, size, matching
                    // Proxy.getNext. If two of these reads were swapped, an offset such as 4096
                    // would be passed on as the size with no error raised.
                    int processId = data.readInt();
                    int offset = data.readInt();
                    int size = data.readInt();
                    byte[] nextChunk = this.getNext(processId, offset, size);
                    // The marker must come before the payload because Proxy calls readException
                    // before reading the array.
                    reply.writeNoException();
                    // writeByteArray stores a length prefix, using -1 for null, so a null chunk
                    // reaches the client as null through createByteArray.
                    reply.writeByteArray(nextChunk);
                    result = true;
                    break;
                case TRANSACTION_getLength:
                    data.enforceInterface(DESCRIPTOR);
                    int lengthProcessId = data.readInt();
                    int replyLength = this.getLength(lengthProcessId);
                    reply.writeNoException();
                    reply.writeInt(replyLength);
                    result = true;
                    break;
                case TRANSACTION_protoRpc:
                    data.enforceInterface(DESCRIPTOR);
                    int rpcProcessId = data.readInt();
                    // createByteArray builds a new array from the length-prefixed data, so
                    // protoRpc receives its own array, or null when the client sent null.
                    byte[] serializedRequest = data.createByteArray();
                    byte[] serializedReply = this.protoRpc(rpcProcessId, serializedRequest);
                    reply.writeNoException();
                    reply.writeByteArray(serializedReply);
                    result = true;
                    break;
                case TRANSACTION_isReady:
                    data.enforceInterface(DESCRIPTOR);
                    boolean ready = this.isReady();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false. Proxy.isReady reads
                    // any non-zero value as true.
                    reply.writeInt((ready ? 1 : 0));
                    result = true;
                    break;
                case TRANSACTION_createEventQueue:
                    data.enforceInterface(DESCRIPTOR);
                    ICcdiServiceCallback createCallback;
                    // readStrongBinder yields the client's callback binder. asInterface returns
                    // null when the client sent none, returns the object itself when both sides
                    // share a process, and otherwise wraps the binder in a callback Proxy.
                    createCallback = ICcdiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int createResult = this.createEventQueue(createCallback);
                    reply.writeNoException();
                    reply.writeInt(createResult);
                    result = true;
                    break;
                case TRANSACTION_destroyEventQueue:
                    data.enforceInterface(DESCRIPTOR);
                    ICcdiServiceCallback destroyCallback;
                    // Each call wraps the binder afresh with asInterface, so this Proxy object is
                    // not the one built during createEventQueue. Its asBinder still returns the
                    // binder read from this parcel.
                    destroyCallback = ICcdiServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int destroyResult = this.destroyEventQueue(destroyCallback);
                    reply.writeNoException();
                    reply.writeInt(destroyResult);
                    result = true;
                    break;
                case TRANSACTION_deletePicStream:
                    data.enforceInterface(DESCRIPTOR);
                    // The path is handed to deletePicStream as read and may be null if the client
                    // wrote null.
                    String filePath =data.readString();
                    boolean deleted =deletePicStream(filePath);
                    reply.writeNoException();
                    reply.writeInt((deleted ? 1 : 0));
                    result =true;
                    break;
                case TRANSACTION_rotatePicStream:
                    data.enforceInterface(DESCRIPTOR);
                    String rotateFilePath =data.readString();
                    // The degree travels as a String, not a number, and is read after the path to
                    // match Proxy.rotatePicStream.
                    String newDegree = data.readString();
                    boolean rotated =rotatePicStream(rotateFilePath,newDegree);
                    reply.writeNoException();
                    reply.writeInt((rotated ? 1 : 0));
                    result =true;
                    break;
                case TRANSACTION_getSdkVersionCode:
                    data.enforceInterface(DESCRIPTOR);
                    int sdkVersionCode =getSdkVersionCode();
                    reply.writeNoException();
                    reply.writeInt(sdkVersionCode);
                    result =true;
                    break;
                case TRANSACTION_getSdkVersionName:
                    data.enforceInterface(DESCRIPTOR);
                    String sdkVersionName =getSdkVersionName();
                    reply.writeNoException();
                    reply.writeString(sdkVersionName);
                    result =true;
                    break;
                // Framework query for the interface name. It skips enforceInterface and the
                // no-exception marker and replies with the descriptor alone.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result =true;
                    break;
                default:
                    // Other codes go to Binder.onTransact, which handles the remaining framework
                    // codes and returns false for unknown ones.
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        /**
         * Client side: each method performs a synchronous transact on the remote binder and reads
         * the reply once the service has finished.
         */
        private static class Proxy implements ICcdiAidlRpc {
            /**
             * Binder that every call goes through. asBinder returns it, so passing this Proxy into
             * another call sends the underlying binder, not the wrapper.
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
            public byte[] getNext(int processId, int offset, int size) throws RemoteException {
                // Both parcels come from a shared pool. The finally block recycles them even when
                // transact throws RemoteException, so the result must be read out before that
                // block runs.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(processId);
                    data.writeInt(offset);
                    data.writeInt(size);
                    // Flag 0 makes the call synchronous: transact returns only after the service's
                    // onTransact has filled reply.
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_getNext, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply and
                    // moves past the marker, so it must run before the result is read.
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getLength(int processId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(processId);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_getLength, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public byte[] protoRpc(int processId, byte[] serializedRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(processId);
                    data.writeByteArray(serializedRequest);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_protoRpc, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_isReady, data, reply, 0);
                    reply.readException();
                    // Any non-zero int counts as true, matching the 1 or 0 that onTransact writes.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int createEventQueue(ICcdiServiceCallback callback) throws RemoteException {
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                int result;
                try{
                data.writeInterfaceToken(DESCRIPTOR);
                // A null callback is sent as a null binder, which the service side turns back into
                // null through asInterface.
                data.writeStrongBinder((callback !=null?(callback.asBinder()):null));
                this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_createEventQueue, data, reply, 0);
                reply.readException();
                result = reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int destroyEventQueue(ICcdiServiceCallback callback) throws RemoteException {
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                int result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Passing the same callback object given to createEventQueue sends the same
                    // binder, which the service receives in the matching case.
                    data.writeStrongBinder((callback!=null?(callback.asBinder()):null));
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_destroyEventQueue, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean deletePicStream(String filePath)throws RemoteException {
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                boolean result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_deletePicStream, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean rotatePicStream(String filePath, String newDegree) throws RemoteException{
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                boolean result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeString(newDegree);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_rotatePicStream, data, reply, 0);
                    // Any exception written by the service surfaces here before the boolean is
                    // read.
                    reply.readException();
                    result = (0 != reply.readInt());
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getSdkVersionCode()throws RemoteException {
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                int result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_getSdkVersionCode, data, reply, 0);
                    reply.readException();
                    result =reply.readInt();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getSdkVersionName()throws RemoteException {
                Parcel data =Parcel.obtain();
                Parcel reply =Parcel.obtain();
                String result;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(ICcdiAidlRpc.Stub.TRANSACTION_getSdkVersionName, data, reply, 0);
                    reply.readException();
                    // readString returns null when the service wrote a null name.
                    result =reply.readString();
                }finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /**
     * Each declaration pairs with one transaction code and one case in onTransact. A new method
     * needs all three, with Proxy's write order matching the stub's read order.
     */
    byte[] getNext(int processId, int offset, int size) throws RemoteException;
    int getLength(int processId) throws  RemoteException;
    byte[] protoRpc(int processId, byte[] serializedRequest) throws RemoteException;
    boolean isReady() throws RemoteException;
    int createEventQueue(ICcdiServiceCallback callback) throws RemoteException;
    int destroyEventQueue(ICcdiServiceCallback callback) throws RemoteException;
    boolean deletePicStream(String filePath)throws RemoteException;
    boolean rotatePicStream(String filePath, String newDegree)throws RemoteException;
    int getSdkVersionCode()throws RemoteException;
    String getSdkVersionName() throws RemoteException;
}
