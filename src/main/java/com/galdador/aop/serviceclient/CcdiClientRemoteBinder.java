/*
 * Owns one binding to the remote CCD service and turns its AIDL stub into RPC transports. The
 * ServiceConnection sets and clears mService, and bindService and unbindService pair up through
 * mBindRequested. Every call reads mService once and fails with an IO_ERROR RpcLayerException when
 * it is absent. Protobuf RPCs go through BinderChannel, which serializes all calls of the process
 * on one lock because the service keeps long replies per process id.
 */
package com.galdador.aop.serviceclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.belvolia.android_services.ICcdiAidlRpc;

import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.ProtoChannel;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import belvolia.protobuf.pb.Rpc.RpcStatus.Status;

import java.io.ByteArrayOutputStream;

/**
 * Binds the CCD service (com.galdador.ccd) and carries the CCDI protobuf RPCs over its
 * ICcdiAidlRpc interface. The client counts as bound once the service is connected and answers
 * isReady().
 */
class CcdiClientRemoteBinder {

    private static final String LOG_TAG = "CcdiClientRemoteBinder";

    private static final ComponentName CCD_SERVICE_COMPONENT =
            new ComponentName("com.galdador.ccd", "com.galdador.ccd.service.CcdiService");

    /** Largest piece of a long reply read with one getNext call. */
    private static final int MAX_CHUNK_SIZE = 65536;

    /** The service keeps a long reply under the caller's process id, so one RPC at a time per process. */
    private static final Object RPC_LOCK = new Object();

    private final Context mContext;
    /**
     * Written by the connection callbacks and read by whichever thread makes a call, hence
     * volatile; null means not connected.
     */
    private volatile ICcdiAidlRpc mService = null;
    /**
     * True from a successful bindService until unbindService; it stops a second bind and an unbind
     * of a connection that was never bound.
     */
    private boolean mBindRequested = false;

    /** Read by the init task: while set, the bound client is not treated as ready. */
    public boolean forceNotReady = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOG_TAG, "onServiceConnected: " + name);
            mService = ICcdiAidlRpc.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(LOG_TAG, "onServiceDisconnected: " + name);
            mService = null;
        }
    };

    CcdiClientRemoteBinder(Context c, String titleId) {
        // Bind through the application context, so the binding outlives the calling activity and
        // unbindService finds it again.
        mContext = (c != null && c.getApplicationContext() != null) ? c.getApplicationContext() : c;
    }

    private Intent getServiceIntent() {
        return new Intent().setComponent(CCD_SERVICE_COMPONENT);
    }

    void startCcdiService() {
        if (mContext == null) {
            return;
        }
        try {
            mContext.startService(getServiceIntent());
        } catch (RuntimeException e) {
            // Background start limits (IllegalStateException) or a missing permission; the bind
            // below still creates the service.
            Log.w(LOG_TAG, "startService failed: " + e);
        }
    }

    synchronized void bindService(String titleId, boolean fgMode) {
        // A bind while one is already requested is a no-op, so the connection is registered at
        // most once.
        if (mContext == null || mBindRequested) {
            return;
        }
        // titleId and fgMode only appear in this log line; the bind itself is the same for every
        // title.
        Log.i(LOG_TAG, "bindService: titleId = " + titleId + ", fgMode = " + fgMode);
        try {
            mBindRequested = mContext.bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "bindService failed: " + e);
        }
        if (!mBindRequested) {
            Log.e(LOG_TAG, "CCD service not found: " + CCD_SERVICE_COMPONENT);
            // A failed bind must still be unbound to release the connection record.
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    synchronized void unbindService() {
        // Cleared first, so calls made after unbinding fail at getService right away.
        mService = null;
        if (mContext == null || !mBindRequested) {
            return;
        }
        mBindRequested = false;
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // Unbinding a connection the system does not know throws IllegalArgumentException;
            // here it is only logged.
            Log.w(LOG_TAG, "unbindService: " + e);
        }
    }

    boolean isBound() {
        // Read once into a local so a disconnect between the null check and isReady cannot cause a
        // NullPointerException; a RemoteException counts as not bound.
        ICcdiAidlRpc service = mService;
        try {
            return service != null && service.isReady();
        } catch (RemoteException e) {
            return false;
        }
    }

    private ICcdiAidlRpc getService() throws RpcLayerException {
        ICcdiAidlRpc service = mService;
        // Not connected is reported as IO_ERROR, the same status as a failed binder call, so
        // callers see one kind of transport failure.
        if (service == null) {
            throw new RpcLayerException(Status.IO_ERROR, "CCD service is not connected");
        }
        return service;
    }

    CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        // A new channel per call, so RPCs from different threads never share a buffer. App errors
        // throw AppLayerException, which the callers catch for the app status.
        return new CcdiRpcClient.CCDIServiceClient(new BinderChannel(getService()), true);
    }

    boolean deletePicStream(String filePath) {
        // Returns false both when the service refuses and when it cannot be reached; the two cases
        // differ only in the log.
        try {
            return getService().deletePicStream(filePath);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "deletePicStream: " + e);
        } catch (RpcLayerException e) {
            Log.e(LOG_TAG, "deletePicStream: " + e.getMessage());
        }
        return false;
    }

    boolean rotatePicStream(String filePath, String newDegree) {
        try {
            return getService().rotatePicStream(filePath, newDegree);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "rotatePicStream: " + e);
        } catch (RpcLayerException e) {
            Log.e(LOG_TAG, "rotatePicStream: " + e.getMessage());
        }
        return false;
    }

    int createEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
        // Unlike the picture calls, the event-queue and version calls rethrow transport failures
        // as IO_ERROR instead of hiding them behind a default value.
        try {
            return getService().createEventQueue(callback);
        } catch (RemoteException e) {
            throw new RpcLayerException(Status.IO_ERROR, e);
        }
    }

    int destroyEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
        try {
            return getService().destroyEventQueue(callback);
        } catch (RemoteException e) {
            throw new RpcLayerException(Status.IO_ERROR, e);
        }
    }

    int getSdkVersionCode() throws RpcLayerException {
        try {
            return getService().getSdkVersionCode();
        } catch (RemoteException e) {
            throw new RpcLayerException(Status.IO_ERROR, e);
        }
    }

    String getSdkVersionName() throws RpcLayerException {
        try {
            return getService().getSdkVersionName();
        } catch (RemoteException e) {
            throw new RpcLayerException(Status.IO_ERROR, e);
        }
    }

    /**
     * One protoRpc call per RPC. An empty reply means the service kept a long reply under this
     * process id; it is then read with getLength and getNext.
     */
    private static class BinderChannel extends ProtoChannel {
        private final ICcdiAidlRpc mRpc;

        BinderChannel(ICcdiAidlRpc rpc) {
            mRpc = rpc;
        }

        @Override
        protected byte[] transact(byte[] request) throws RpcLayerException {
            // The process id is the key under which the service stores a long reply.
            int pid = Process.myPid();
            try {
                // Held from protoRpc until the last getNext, so another thread's RPC cannot
                // replace the stored long reply mid-read; the lock is static and shared by every
                // binder instance in the process.
                synchronized (RPC_LOCK) {
                    byte[] reply = mRpc.protoRpc(pid, request);
                    // A non-empty reply is the whole answer.
                    if (reply != null && reply.length > 0) {
                        return reply;
                    }
                    int length = mRpc.getLength(pid);
                    // A zero or negative length gives an empty buffer and an empty result, because
                    // the loop never runs.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 0));
                    while (out.size() < length) {
                        // Reads at most MAX_CHUNK_SIZE from the current offset; e.g. a 150000-byte
                        // reply is read as 65536 at 0, 65536 at 65536, then 18928 at 131072.
                        byte[] chunk = mRpc.getNext(pid, out.size(), Math.min(MAX_CHUNK_SIZE, length - out.size()));
                        // An empty chunk before the full length would make the loop spin forever,
                        // so the call is aborted instead.
                        if (chunk == null || chunk.length == 0) {
                            throw new RpcLayerException(Status.IO_ERROR,
                                    "reply cut short at " + out.size() + " of " + length + " bytes");
                        }
                        out.write(chunk, 0, chunk.length);
                    }
                    return out.toByteArray();
                }
            } catch (RemoteException e) {
                // A failing or dead service surfaces as IO_ERROR.
                throw new RpcLayerException(Status.IO_ERROR, e);
            }
        }
    }
}
