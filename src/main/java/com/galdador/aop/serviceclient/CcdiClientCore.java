/*
 * Bridges app code to a bound CCDI RPC service. Nearly every method builds a protobuf input, asks
 * the binder for the RPC client, makes one call and turns the outcome into an int, long, boolean,
 * list, string or null; a few account and update methods throw the library's own exceptions
 * instead. initSDK must run first: a worker thread starts and binds the service, and a polling
 * task waits for the binding, fetches the infra domain, runs the CCD update check and reports to
 * the init listener, unless deInitSDK has set the flag that drops that report. login chains the
 * login RPC, cache-path migration, device linking and several broadcasts, and logs out again if
 * linking fails. App-update downloads run as background tasks kept in a map keyed by request ids
 * from a shared counter, and update checks skipped for lack of network are remembered in flags and
 * replayed by a one-shot connectivity receiver.
 */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Dataset;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;
import com.galdador.aop.util.belvolia.Utils;
import com.google.protobuf.ByteString;
import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpc.CCDIQueryPicStreamObjectsInput;
import belvolia.gvm.pb.CcdiRpc.CCDIQueryPicStreamObjectsOutput;
import belvolia.gvm.pb.CcdiRpc.CameraRollDownloadDirSpec;
import belvolia.gvm.pb.CcdiRpc.GetSyncStateInput;
import belvolia.gvm.pb.CcdiRpc.GetSyncStateOutput;
import belvolia.gvm.pb.CcdiRpc.MediaMetadataThumbMigrate;
import belvolia.gvm.pb.CcdiRpc.PicStreamAlbumFields;
import belvolia.gvm.pb.CcdiRpc.PicStreamQueryObject;
import belvolia.gvm.pb.CcdiRpc.PicStream_DBFilterType_t;
import belvolia.gvm.pb.CcdiRpc.SyncFeature_t;
import belvolia.gvm.pb.CcdiRpc.UpdateSyncSettingsInput;
import belvolia.gvm.pb.CcdiRpc.UpdateSyncSettingsOutput;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>CcdiClientCore</code> is a class that encapsulates all AOP RPC calls
 *
 * Thin wrapper over the CCDI RPC client for the current user. Each call maps failures to return
 * values rather than throwing: an AppLayerException becomes its app status, and a
 * ProtoRpcException becomes -100, -1, an empty value or null, depending on the method.
 *
 * This class wraps the CCDI sync-settings, sync-state and PicStream query RPCs as int or boolean
 * results. Failures are logged instead of thrown. Reads pass the only-use-cache flag, so their
 * results reflect the service's cached state.
 *
 * Wraps the CCDI software-update RPCs and tracks app-update downloads by request id. RPC methods
 * return the service status, the application status from AppLayerException, or -100 on a transport
 * or JSON failure.
 */
class CcdiClientCore {

    private static final String LOG_TAG = "CcdiClientCore";
    
    /**
     * Substring looked for in the infra URL prefix by InitSdkTask.onPostExecute. Init reports -2
     * only when the prefix contains it and the title id is 000000060200000B; every other
     * combination reports 0.
     */
    private static final String ACT_PROD_DOMAIN = "cloud.vendor.example";
    
    /**
     * Returned when the transport itself fails with ProtoRpcException. Several setters below also
     * use it as the starting value and leave it in place when they catch an AppLayerException
     * without assigning, so there it also stands for an application-layer failure.
     */
    protected static final int ERROR_CODE_RPC_LAYER = -100;
    
    /**
     * InitSdkTask sleeps before each check rather than after, so even a service that is already
     * bound is first checked after 200 ms.
     */
    private static final int INIT_POLLING_COUNT = 25;
    private static final long INIT_POLLING_TIME = 200; // 200 ms
    
    /**
     * Kept for the life of this object; used for broadcasts, preferences, package lookups and
     * receiver registration.
     */
    private final Context mContext;
    private final String mTitleId;
    /**
     * Source of the RPC client on every call, and also the owner of service start and bind,
     * PicStream delete and rotate, event queues and SDK version queries.
     */
    private final CcdiClientRemoteBinder mBinder;

    /**
     * Set by initSDK and then notified twice per init: onUpdateResult from swUpdateCheckCcd inside
     * the poller, then onResult from onPostExecute.
     */
    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;

    /**
     * Shared connectivity helper used by the update checks and the connectivity receiver; login
     * and correctErrorCodeIfNeeded build their own instances on the same context.
     */
    private NetworkUtility mNetworkUtility = null;

    // running download tasks, keyed by request id
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool = null;

    /**
     * Created lazily on the first completed background app check with that call's activity and
     * reused afterwards, so later checks hand their results to the helper built with the first
     * activity.
     */
    private UpdateCheckUtils mUpdateCheckerUtils = null;
    
    /**
     * 128 * 1024 is 131072, which is 0x20000. Request ids are counter values just above it, which
     * is why the cancel and status lookups test the 0x00020000 bit.
     */
    private static final long DOWNLOAD_STARTING_VALUE = 128 * 1024L; // 128KB
    // incremental number used to generate unique request ids
    private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
    /**
     * Sleep between progress polls in SwUpdateDownloadTask; it is also how often that loop can
     * notice cancellation.
     */
    private static final long PROGRESS_INTERVAL = 1 * 1000L; // 1 sec.

    /**
     * Sticky results of background app checks. The two booleans are OR-ed with every response and
     * are not reset anywhere here, while the two version strings take whatever the last response
     * held.
     */
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    /**
     * Remembered so the connectivity receiver can replay bgCheckAppUpdate with the same activity
     * once the network returns.
     */
    private Activity mCheckUpdateAppActivity = null;

    /**
     * Non-null exactly while registered; register and unregister use it as their guard, so one
     * receiver serves both pending checks.
     */
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;

    /**
     * Set when a CCD or app check was deferred for lack of network; the receiver runs each pending
     * check once and then clears its flag.
     */
    private boolean mIsNeedToCheckCcd = false;
    private boolean mIsNeedToCheckApp = false;

    /**
     * Stored by createEventQueue; swUpdateCheckCcd pushes its critical, optional and code-5
     * results through it as -3, -4 and -5.
     */
    private CcdiClient.OnEventCallbackListener mEventCallback = null;
    /**
     * Kept so a second initSDK does not start another poller while one is still running, and so
     * deInitSDK can cancel it.
     */
    private InitSdkTask mInitSdkTask = null;
    /**
     * Set by deInitSDK and cleared by initSDK; only onPostExecute reads it, to decide whether the
     * init result is delivered.
     */
    private boolean mIsDeInit = false;

    /**
     * Only stores collaborators and creates the task pool and network helper; no service is
     * started or bound until initSDK.
     */
    protected CcdiClientCore(final Context c, final String titleId, final CcdiClientRemoteBinder binder) {
        this.mContext = c;
        this.mTitleId = titleId;
        this.mBinder = binder;
        mTransferTaskPool = new HashMap<String, SwUpdateDownloadTask>();

        mNetworkUtility = new NetworkUtility(mContext);
    }

    /**
     * Every RPC in this class goes through here, asking the binder each time, so a
     * ProtoRpcException thrown while obtaining the client is handled by the caller's catch like
     * any transport failure.
     */
    private CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        return mBinder.getCcdiRpcClient();
    }
        
    // Maps the title id to the application GUID, null if unknown.
    private String getAppGuid() {
        // Seven title ids are known. Any other title leaves null, which bgCheckAppUpdate turns
        // into an illegal-state exception and SwUpdateDownloadTask into an early return of 8;
        // downloadAppUpdateToDestinationPath checks the same seven ids up front.
        String appGuid = null;

        if(mTitleId.equals("0000000602000001")) {
            appGuid = "APP_GUID_PLACEHOLDER_1";
        } else if(mTitleId.equals("0000000602000004")) {
            appGuid = "APP_GUID_PLACEHOLDER_2";
        } else if(mTitleId.equals("0000000602000002")) {
            appGuid = "APP_GUID_PLACEHOLDER_3";
        } else if(mTitleId.equals("0000000602000003")) {
            appGuid = "APP_GUID_PLACEHOLDER_4";
        } else if(mTitleId.equals("0000000602000005")) {
            appGuid = "APP_GUID_PLACEHOLDER_5";
        } else if(mTitleId.equals("0000000602000008")) {
            appGuid = "APP_GUID_PLACEHOLDER_6";
        } else if(mTitleId.equals("0000000602000009")) {
            appGuid = "APP_GUID_PLACEHOLDER_7";
        }
        return appGuid;
    }

    /**
     * A null listener is rejected before any state changes. The binding thread is started on every
     * call, even while a poller is already running; only the poller is deduplicated.
     */
    protected void initSDK(CcdiClient.OnSDKInitListenerWithUpdateCheck listener, boolean isForegroundMode) throws AcerCloudIllegalArgumentException {
        if(listener == null) {
            throw new AcerCloudIllegalArgumentException("instener cannot be null");
        }
        mInitListener = listener;
        // Clearing the flag lets an init after deInitSDK deliver its result again.
        mIsDeInit = false;

        // Starting and binding the service run on their own thread so the caller is not blocked;
        // the poller learns that they finished by watching isBound.
        InitThread initThread = new InitThread(mBinder, mTitleId, isForegroundMode);
        initThread.start();

        // A poller that finished or was cancelled is replaced; one still running is reused, and
        // its result reaches the listener stored just above because onPostExecute reads the field
        // at delivery time.
        if(mInitSdkTask == null || mInitSdkTask.getStatus() != AsyncTask.Status.RUNNING){
            mInitSdkTask = new InitSdkTask();
            // From API 11 the plain execute runs tasks one after another, so the thread pool is
            // named explicitly to keep the poller from queuing behind other tasks.
            if (Build.VERSION.SDK_INT >= 11) {
                mInitSdkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mInitSdkTask.execute("");
            }  
        }
    }

    /**
     * Does not unbind the service or touch download tasks. It drops the connectivity receiver, so
     * deferred update checks no longer run, and cancels a running poller; if the poller completes
     * anyway, mIsDeInit makes onPostExecute drop its result.
     */
    protected void deInitSDK(){
        mIsDeInit = true;
        unregisterNetworkBroadcastReceiver();
        if(mInitSdkTask != null && mInitSdkTask.getStatus() == AsyncTask.Status.RUNNING){
            mInitSdkTask.cancel(true);
        }
    }

    /**
     * Copies binder, title id and foreground mode at construction, so the thread uses exactly the
     * values passed to that initSDK call.
     */
    private class InitThread extends Thread{

        CcdiClientRemoteBinder mThreadBinder = null;
        String mThreadTitleId = null;
        boolean mThreadFgMode = false;

        public InitThread(CcdiClientRemoteBinder binder, String titleId, boolean isFgMode){
            mThreadBinder = binder;
            mThreadTitleId = titleId;
            mThreadFgMode = isFgMode;
        }
        
        @Override
        public void run(){
            // Start first, then bind, both on this worker thread; isBound turns true only after
            // bindService has done its work.
            mThreadBinder.startCcdiService();

            mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);
        }
    }
    
    /**
     * False when there is no binder; InitSdkTask polls this to find out when the service is ready.
     */
    public boolean isBound(){
        boolean isBound = false;
        if(mBinder != null){
            isBound = mBinder.isBound();
        }
        return isBound;
    }
    
    /**
     * Returns null only when the transport fails. An AppLayerException still yields a response,
     * carrying just the corrected error code with the HTTP fields left at their defaults; a normal
     * return carries code, HTTP status and body.
     */
    protected CcdiClient.HttpBaseResponse createAccount(String firstName, String lastName, String email, String password, String countryCode, String language) {

    	String encodedFirstName = firstName;
    	String encodedLastName = lastName;
    	String encodedEmail = email;
    	String encodedPassword = password;
    	
		// Each field is URL-encoded as UTF-8; if encoding throws, fields already encoded keep
		// their encoding and the rest are sent raw, since the variables start out holding the raw
		// values.
		try {
			String encode = "UTF-8";
			encodedFirstName = URLEncoder.encode(firstName, encode);
			encodedLastName = URLEncoder.encode(lastName, encode);
			encodedEmail = URLEncoder.encode(email, encode);
			encodedPassword = URLEncoder.encode(password, encode);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Your device does not support UTF-8 encoding, use original password to sign up.");
			e.printStackTrace();
		}
    	
        String postData = "userFirstName="+encodedFirstName+"&userLastName="+encodedLastName+"&userEmail="+encodedEmail+"&userPwd="+encodedPassword+"&countryCode="+countryCode+"&language="+language+"&regKey=4444";
        CcdiClient.HttpBaseResponse response = null;

        // The password is left out of this log line; names, email, country and language are
        // logged.
        Log.i(LOG_TAG, "create account form data: firstName = " + firstName + ", lastName = " + lastName + ", email = " + email + ", countryCode = " + countryCode + ", language = " + language);
        
        try {
            CcdiRpc.InfraHttpRequestInput.Builder inputBuilder = CcdiRpc.InfraHttpRequestInput.newBuilder()
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true)
                    .setPrivilegedOperation(false)
                    .setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
                    .setUrlSuffix("json/registerAutoActivate")
                    .setPostData(postData);
            CcdiRpc.InfraHttpRequestInput request = inputBuilder.build();
            
            CcdiRpc.InfraHttpRequestOutput.Builder outputBuilder = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            // -9611 becomes -9032 on a walled-garden network before the code is stored in the
            // response.
            int errCode = getCcdiRpcClient().InfraHttpRequest(request, outputBuilder);
            errCode = correctErrorCodeIfNeeded(mContext, errCode);

            // The output is built whatever the status, so the HTTP fields hold whatever the
            // service filled in even on a negative code.
            CcdiRpc.InfraHttpRequestOutput httpOutput = outputBuilder.build();
            response = new CcdiClient.HttpBaseResponse();
            response.errCode = errCode;
            response.httpResponseCode = httpOutput.getResponseCode();
            response.httpResponse = httpOutput.getHttpResponse();
        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "createAccountAutoActivation", e);

            response = new CcdiClient.HttpBaseResponse();
            response.errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "createAccountAutoActivation", e);
        }
        
        return response;
    }

    /**
     * accountId is URL-encoded as UTF-8, as createAccount encodes the email. The RPC error code
     * is overridden by a "statusCode" field in the JSON body when present. A body that does not
     * parse gives -1, and a transport failure gives ERROR_CODE_RPC_LAYER.
     */
    protected int resendActivationMail(String accountId) {
    	String postData = "userEmail=";
    	try {
    		postData = postData + URLEncoder.encode(accountId, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		Log.e(LOG_TAG, "Your device does not support UTF-8 encoding, use original email.");
    		postData = postData + accountId;
    	}
        
        int errCode = 0;
        
        try {
            CcdiRpc.InfraHttpRequestInput.Builder inputBuilder = CcdiRpc.InfraHttpRequestInput.newBuilder()
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true)
                    .setPrivilegedOperation(false)
                    .setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
                    .setUrlSuffix("json/resendconfirmemail?struts.enableJSONValidation=true")
                    .setPostData(postData);
            CcdiRpc.InfraHttpRequestInput request = inputBuilder.build();
            
            CcdiRpc.InfraHttpRequestOutput.Builder outputBuilder = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            // This status is replaced below when the body carries statusCode, so a successful RPC
            // can still return the service's own failure code.
            errCode = getCcdiRpcClient().InfraHttpRequest(request, outputBuilder);

            CcdiRpc.InfraHttpRequestOutput httpOutput = outputBuilder.build();
            
            String httpResponse = httpOutput.getHttpResponse();
			if(httpResponse!=null && httpResponse.trim().length() > 0) {
				try {
    				Log.i(LOG_TAG, httpResponse);
    				// Keeps only the outermost braces and what lies between them, so JSON wrapped
    				// in other text still parses. Example: x{"statusCode":0}y becomes
    				// {"statusCode":0} and the result is 0. A body without "{" makes indexOf
    				// return -1, substring throws, and the catch below yields -1.
    				httpResponse = httpResponse.substring(httpResponse.indexOf("{"));
    				httpResponse = httpResponse.substring(0, httpResponse.lastIndexOf("}") + 1);
    				JSONObject root = new JSONObject(httpResponse);
    					
    				if(root != null) {
                        if(root.has("statusCode")){
                        	errCode=root.optInt("statusCode");
                        } 
    				}
    			} catch(Exception e) {
    				Log.e(LOG_TAG,"Error parsing http response." + e.getMessage());
    				errCode=-1;
    			}
      		}          
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "resendActivationMail(): ", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }

    /**
     * A negative user id is an error code from getUserId; it is thrown as the exception message,
     * which login parses back with Integer.valueOf. Zero means no player, so not logged in.
     */
    protected boolean isLoggedIn() throws AcerCloudException {
        long userId = getUserId();
        if (userId < 0) {
            throw new AcerCloudException(String.valueOf(userId));
        }
        return userId != 0;
    }

    /**
     * Three kinds of result: a positive user id, 0 when the state lists no players, or a negative
     * code (the RPC status, the app status, or -100). Callers such as linkDevice pass it straight
     * into setUserId without checking it.
     */
    protected long getUserId() {
        long userId = 0;
        
        try {
            Log.i(LOG_TAG, "getUserId begin : time = "+System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput input = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder outputBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSystemState(input, outputBuilder);
            if (errCode < 0) {
                Log.e(LOG_TAG, "getUserId() failed");
                userId = errCode;
            } else {
                CcdiRpc.GetSystemStateOutput output = outputBuilder.build();
                int playerNumber = output.getPlayers().getPlayersCount();
                // Only the first player is read, matching logout, which always targets player
                // index 0.
                if (playerNumber >= 1) {
                    Log.i(LOG_TAG, "getUserId end : time = "+System.currentTimeMillis());
                    userId = output.getPlayers().getPlayers(0).getUserId();
                }
            }
        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "AppLayerException", e);
            userId = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "ProtoRpcException", e);
            userId = ERROR_CODE_RPC_LAYER;
        }
        return userId;
    }
    
    /**
     * Returns null when the RPC fails, when no player exists, and on an AppLayerException, which
     * is swallowed without logging.
     */
    protected String getAccountId() {
        String accountId = null;
        
        try {
            Log.i(LOG_TAG, "getAccountId begin : time = "+System.currentTimeMillis());
            CcdiRpc.GetSystemStateInput input = CcdiRpc.GetSystemStateInput.newBuilder().setGetPlayers(true).build();
            CcdiRpc.GetSystemStateOutput.Builder outputBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSystemState(input, outputBuilder);
            if (errCode < 0) {
                Log.e(LOG_TAG, "getAccountId() failed: " + errCode);
            } else {
                CcdiRpc.GetSystemStateOutput output = outputBuilder.build();
                int playerNumber = output.getPlayers().getPlayersCount();
                if (playerNumber >= 1) {
                    Log.i(LOG_TAG, "getAccountId end : time = "+System.currentTimeMillis());
                    accountId = output.getPlayers().getPlayers(0).getAccountId();
                }
            }
        } catch (AppLayerException e) {
           
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "getAccountId", e);
        }
        return accountId;
    }
    
    /**
     * Calls getUserId first, so two RPCs are made. Name, class and camera flag come from the
     * caller, while the OS version string ("Android " plus the release) and the vendor-device flag
     * are read here.
     */
    protected int linkDevice(String deviceName, String deviceClass, boolean hasCamera) {
        int errCode = 0;
        try {
            Log.i(LOG_TAG, "linkDevice begin");
            long timeA = System.currentTimeMillis();
            CcdiRpc.LinkDeviceInput input = CcdiRpc.LinkDeviceInput.newBuilder().setUserId(getUserId())
                    .setDeviceName(deviceName)
                    .setIsAcerDevice(CcdSdkDefines.isAcerDevice())
                    .setOsVersion("Android " + Build.VERSION.RELEASE)
                    .setDeviceClass(deviceClass)
                    .setDeviceHasCamera(hasCamera)
                    .build();
            CcdiRpc.NoParamResponse.Builder outputBuild = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().LinkDevice(input, outputBuild);
            long timeB = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] linkDevice end. Time = "+(timeB-timeA));
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "linkDevice", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }
    
    /**
     * Unlinks with only the user id set; the overload below adds a device id.
     */
    protected int unlinkDevice() {
        int errCode = 0;
        
        try {
            Log.i(LOG_TAG, "unlinkDevice begin");
            long timeA = System.currentTimeMillis();
            CcdiRpc.UnlinkDeviceInput input = CcdiRpc.UnlinkDeviceInput.newBuilder().setUserId(getUserId()).build();
            CcdiRpc.NoParamResponse.Builder outputBuild = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().UnlinkDevice(input, outputBuild);
            long timeB = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] unlinkDevice end. Time = "+(timeB-timeA));
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "unlinkDevice", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }
    
    /**
     * Same as unlinkDevice() but names the device to unlink by its id.
     */
    protected int unlinkDevice(long deviceId) {
        int errCode = 0;
        
        try {
            Log.i(LOG_TAG, "unlinkDevice by ID begin");
            long timeA = System.currentTimeMillis();

            CcdiRpc.UnlinkDeviceInput input = CcdiRpc.UnlinkDeviceInput.newBuilder().setDeviceId(deviceId).setUserId(getUserId()).build();
            CcdiRpc.NoParamResponse.Builder outputBuild = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().UnlinkDevice(input, outputBuild);
            long timeB = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] unlinkDevice by ID end. Time = "+(timeB-timeA));
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "unlinkDevice by ID", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }
    
    /**
     * Returns 0 and does nothing when already logged in, and returns the negative code when the
     * login check itself fails. On success it links this device; any negative link result is
     * followed by logout, so the result is the linkDevice code, or performLogin's code when the
     * login RPC failed.
     */
    protected int login(String username, String password, boolean isTermsAccepted, boolean isRelogin) {
        int errCode = 0;
        try {
            if (isLoggedIn()) {
                L.w(LOG_TAG, "login() still in login state, ignore the requrest");
                return 0;
            }
        } catch (AcerCloudException e) {
            L.w(LOG_TAG, "check login error: "+e.getMessage());
            // The message is the decimal user id thrown by isLoggedIn, so parsing it restores the
            // code; for example a transport failure comes back as -100.
            errCode = Integer.valueOf(e.getMessage());
            return errCode;
        }
        
        boolean isUsePortal = Utils.isUsePortal(mContext);

        // A local helper is used here instead of mNetworkUtility; both wrap the same context.
        NetworkUtility util=new NetworkUtility(mContext);
        // On a first login, not a relogin, a successful rename of the cloud data root folder
        // triggers a background cleanup task; portal mode decides how that task is launched.
        if(!isRelogin && Utils.renameCloudDataRootFolderForCleanUp(mContext)){
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("bundle_process_type", Utils.PROCESS_TYPE_CLEAN_UP);

            Utils.launchBackgroundTask(mContext, isUsePortal, serviceIntent);
        }
        // Runs after the possible rename so the root folder exists again before login continues.
        CcdSdkDefines.createAcerCloudRootFolder();
        
        long longStartTime = System.currentTimeMillis();
        // The cellular-only flag comes from the helper's 3G check and is reported before the login
        // RPC; the timestamps taken around each step feed the profiling log on success.
        updateMobileNetworkState(util.is3GConnected());
        long longEnd3GTime = System.currentTimeMillis();
        
        errCode = performLogin(username, password, isTermsAccepted);
        long longEndLogin = System.currentTimeMillis();
        
        if (errCode < 0) {
            L.e(LOG_TAG, "Failed to log in, result = " + errCode);
        } else {
            // Builds the base path for changeMmSyncLocation. On API 19 and later it takes the
            // second external cache dir when more than one exists, or null if that entry is null;
            // with a single entry the external storage path from InnerUtils is kept as it is.
            // Older APIs build Android/data/<package>/cache under that path.
            String cachePath = InnerUtils.getExternalStorageDirectory(mContext.getApplicationContext());

			if (android.os.Build.VERSION.SDK_INT >= 19) {
				File[] cachePaths = mContext.getExternalCacheDirs();
				if( (cachePaths != null) && (cachePaths.length > 1) ) {
	            	if (cachePaths[1] == null) {
    	                L.e(LOG_TAG, "external cache dir list is not empty, but cachePaths[1] is null.");
    	                cachePath = null;
    	            } else {
    	            	cachePath = cachePaths[1].getAbsolutePath();
            	    }

				}
			} else {
				if (cachePath != null) {
					// Example: /mnt/sdcard gains a slash and becomes
					// /mnt/sdcard/Android/data/pkg/cache for package pkg.
					if (!cachePath.endsWith("/")) { cachePath = cachePath + "/"; }
					cachePath = String.format("%sAndroid/data/%s/cache", cachePath, mContext.getApplicationInfo().packageName);
				}
			}
            
			// A null base stays null, so changeMmSyncLocation clears the destination instead of
			// receiving the text "null/users".
			if (cachePath != null) {
            	cachePath += "/users";
            }
            changeMmSyncLocation(cachePath, true);      
            
            // Only on Wi-Fi is a broadcast sent asking for a delayed device-state send.
            if (util.isWifiConnected()) {
            	Intent intent = new Intent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED");
            	mContext.sendBroadcast(intent);
            }
            
            // The device name is manufacturer and model joined by one space; hasCamera is set to
            // true here for every device.
            String name = String.format("%s %s", Build.MANUFACTURER, Build.MODEL); 
            String deviceClass = InnerUtils.isTablet(mContext) ? "Tablet" : "Phone";  
            boolean hasCamera = true;
            
            errCode = linkDevice(name, deviceClass, hasCamera);
            long longEndLinkDeviceTime = System.currentTimeMillis();
            
            // The two specific codes and every other negative code all log out; they differ only
            // in the log line. A non-negative code carries on with the sign-in steps below.
            switch (errCode) {
            case -32262: {
                int ret = logout();
                L.e(LOG_TAG, "doSignIn() too many deivce, invoke doLogout() ret = " + ret);
                break;
            }
            case -32240: {
                int ret = logout();
                L.e(LOG_TAG, "doSignIn() too many non Acer deivce, invoke doLogout() ret = " + ret);
                break;
            }
            default:
                if (errCode < 0) {
                    int ret = logout();
                    L.e(LOG_TAG, "doSignIn() Failed to linkDevice, result = " + errCode + ", invoke doLogout() ret = " + ret);
                } else {
                	
                	String pkgName = null;
                	String titleId = null;
                	
                    // When no branch matches, pkgName and titleId stay null. updateAppState is
                    // reached only if the version lookup still returns non-null. The state string
                    // is "titleId:version".
                    if (Utils.isUsePortal(mContext)) {
                        L.v(LOG_TAG, "UsePortal is true, set forground mode with MEDIA_ALL.");
                        pkgName = "com.galdador.ccd";
                        titleId = "0000000602000001";
                        
                    } else if ("com.galdador.c5photo".equals(mContext.getPackageName()) || "com.galdador.c5music".equals(mContext.getPackageName()) ||
							"com.galdador.c5video".equals(mContext.getPackageName())) {
						L.i(LOG_TAG, "UsePortal is false, set forground mode with " + pkgName);
						pkgName = mContext.getPackageName();
                        titleId = mTitleId;
					} else {
						L.w(LOG_TAG, "The application doesn't need to sync metadata, skip to report foreground.");
					}

                    String version = InnerUtils.getPackageVersionName(mContext, pkgName);
                    if (version != null) {
                        // getAppType looks for a title id inside this string by substring match,
                        // so the ":version" suffix does not change the app type.
                        updateAppState (titleId + ":" + version, true);
                    } else {
                        L.w(LOG_TAG, "cannot retrieve application version name");
                    }

                    // These two broadcasts go out on every successful link; the login-finished one
                    // is sent only when a permission string is configured, and only receivers
                    // holding that permission get it.
                    Intent ccdintent = new Intent("com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT");
                    mContext.sendBroadcast(ccdintent);
                    
                    Intent signInIntent = new Intent("com.galdador.ccd.action.ACTION_SIGN_IN_ACERCLOUD"); 
                    mContext.sendBroadcast(signInIntent);
                    
                    String aopDataSyncPermission = mContext.getString(R.string.aop_data_sync_permission);
                    if (!TextUtils.isEmpty(aopDataSyncPermission)) {
                        Intent loginIntent = new Intent("com.galdador.ccd.action.LOGIN_FINISH");
                        mContext.sendBroadcast(loginIntent, aopDataSyncPermission);
                    }
                    L.i(LOG_TAG, "Succeed to login, sync data set to updated.");
                    // The sync-data-updated flag is set only on this success path, after the
                    // broadcasts and before the settings update.
                    PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", true);
                    InnerUtils.updateNetworkAndSyncSettings(mContext, isUsePortal, 7);
                    
                    Log.i(LOG_TAG, " [PROFILING] updateMobileNetworkState()="+(longEnd3GTime-longStartTime)
                            +" login()="+(longEndLogin-longEnd3GTime)
                            +" linkDevice()="+(longEndLinkDeviceTime-longEndLogin));
                }
                break;
            }
        }
        
        return errCode;
    }

	
    //-----------------------------------------------------------------------------
	//
    // User Login and User Info
    //
    //-----------------------------------------------------------------------------	
	
	private int performLogin(String username, String password, boolean eulaAgreed) {
		// Both the normal status and the app-status path pass through correctErrorCodeIfNeeded; a
		// transport failure returns -100 uncorrected.
		Log.i(LOG_TAG, "doLogin begin");
		int errCode;
		try {
			CcdiRpc.LoginInput.Builder loginInput = CcdiRpc.LoginInput.newBuilder()
			                             .setUserName(username)
			                             .setAcEulaAgreed(eulaAgreed);
			long time1 = System.currentTimeMillis();

			// A null password is left unset on the request; any other value, empty included, is
			// sent.
			if(password != null ) {
				loginInput.setPassword(password);
			}

			CcdiRpc.LoginOutput.Builder loginOutput = CcdiRpc.LoginOutput.newBuilder();
			errCode = getCcdiRpcClient().Login(loginInput.build(), loginOutput);
			
			long time2 = System.currentTimeMillis();
			Log.i(LOG_TAG, " [PROFILING] doLogin end. Time = " + (time2 - time1));
			errCode = correctErrorCodeIfNeeded(mContext, errCode);
		} catch(AppLayerException e) {
			errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "login", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}
	
	/**
	 * Delegates to performLogout, which always logs out player index 0.
	 */
	protected int logout() {
		return performLogout();
	}

	/**
	 * Returns the RPC status, the app status, or -100 on a transport failure.
	 */
	private int performLogout() {
		int errCode;
		try {
			Log.i(LOG_TAG, "performLogout begin : time = " + System.currentTimeMillis());
			CcdiRpc.LogoutInput logoutInput = CcdiRpc.LogoutInput
									.newBuilder()
									.setPlayerIndex(0)
									.build();
			CcdiRpc.NoParamResponse.Builder out = CcdiRpc.NoParamResponse.newBuilder();
			errCode = getCcdiRpcClient().Logout(logoutInput, out);
			Log.i(LOG_TAG, "performLogout end : time = " + System.currentTimeMillis());
		} catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "performLogout", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}

	
	/**
	 * Any failure yields the empty string: a negative status, no players, a transport error, or an
	 * AppLayerException, which is swallowed and leaves the initial value.
	 */
	protected String getUserName() {
		String userName = "";
		try {
			CcdiRpc.GetSystemStateInput in = CcdiRpc.GetSystemStateInput
				.newBuilder()
				.setGetPlayers(true)
				.build();
			CcdiRpc.GetSystemStateOutput.Builder out = CcdiRpc.GetSystemStateOutput.newBuilder();
			int errCode =  getCcdiRpcClient().GetSystemState(in, out);
			if( errCode < 0 ) {
				Log.e(LOG_TAG, "getUserName");
				userName = "";
			}
			else{
				CcdiRpc.GetSystemStateOutput result = out.build();
				if (result.getPlayers().getPlayersCount() >= 1) {
	                userName = result.getPlayers().getPlayers(0).getUsername();
	            } else {
	                userName = "";
	            }
			}
		} catch(AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getUserName", e);
			userName = "";
		}
		
		return userName;
	}
	

	/**
	 * Throws instead of returning codes: a non-200 HTTP status throws with the body as message,
	 * and JSON or RPC failures throw with their message. The RPC status itself is not checked, and
	 * JSON keys that are absent leave their profile fields at the defaults.
	 */
	protected CcdiClient.UserProfile getUserProfile() throws AcerCloudException{
		try {
			// getUserId is called twice, once for this form body and once for the request's user
			// id field, so two state reads precede the HTTP call.
			String post_data = "userId=";
			post_data += getUserId();
			CcdiRpc.InfraHttpRequestInput in = CcdiRpc.InfraHttpRequestInput
					.newBuilder()
					.setUserId(getUserId())
					.setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
					.setSecure(true)
					.setPrivilegedOperation(false)
					.setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
					.setUrlSuffix("json/getuserprofile")
					.setPostData(post_data)
					.build();

			CcdiRpc.InfraHttpRequestOutput.Builder out = CcdiRpc.InfraHttpRequestOutput.newBuilder();
			getCcdiRpcClient().InfraHttpRequest(in, out);
			CcdiRpc.InfraHttpRequestOutput result = out.build();
			if(result.getResponseCode() != 200) {
				Log.i(LOG_TAG, "response code!=200 - " + result.getResponseCode());
				throw new AcerCloudIOException(result.getHttpResponse());
			}

			CcdiClient.UserProfile userProfile = null;
			try {
				JSONObject json = new JSONObject(result.getHttpResponse());
				if(json != null) {
					userProfile = new CcdiClient.UserProfile();
					if(json.has("firstName"))
						userProfile.firstName = json.getString("firstName");
					if(json.has("lastName"))
						userProfile.lastName = json.getString("lastName");				
					if(json.has("countryCode"))
						userProfile.countryCode = json.getString("countryCode");
					if(json.has("language"))
						userProfile.language = json.getString("language");
					if(json.has("userEmail"))
						userProfile.userEmail = json.getString("userEmail");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new AcerCloudIOException(e.getMessage());
			}
			return userProfile;
		} catch(AppLayerException e) {
			L.e(LOG_TAG, "AppLayerException", e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (ProtoRpcException e) {
			L.e(LOG_TAG, "ProtoRpcException", e);
			throw new AcerCloudIOException(e.getMessage());
		} 
	}
	
	/**
	 * Reads only the service's cache; every failure yields false, the same value as an unlinked
	 * device.
	 */
	protected boolean isDeviceLinked() {
		boolean rs = false;

		try {
		    CcdiRpc.GetSyncStateInput in = CcdiRpc.GetSyncStateInput
		                            .newBuilder()
		                            .setOnlyUseCache(true)
		                            .build();
		    CcdiRpc.GetSyncStateOutput.Builder out = CcdiRpc.GetSyncStateOutput.newBuilder();
		    int errCode = getCcdiRpcClient().GetSyncState(in, out);
	        if (errCode < 0) {
	            Log.e(LOG_TAG, "isDeviceLinked");
	        } else {
	            CcdiRpc.GetSyncStateOutput result = out.build();
	            rs = result.getIsDeviceLinked();
	        }
		} catch(AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "isDeviceLinked", e);
		}
		
		return rs;
	}
	
	/**
	 * Cache-only read of this device's name; every failure yields the empty string.
	 */
	protected String getDeviceName() {
		String deviceName = "";
		try {
		    CcdiRpc.GetSyncStateInput in = CcdiRpc.GetSyncStateInput
		                            .newBuilder()
		                            .setGetDeviceName(true)
		                            .setOnlyUseCache(true)
		                            .build();
		    CcdiRpc.GetSyncStateOutput.Builder out = CcdiRpc.GetSyncStateOutput.newBuilder();
		    int errCode = getCcdiRpcClient().GetSyncState(in, out);
		    if (errCode < 0) {
	            Log.e(LOG_TAG, "getDeviceName");
	            deviceName = "";
	        } else{
	        	CcdiRpc.GetSyncStateOutput result = out.build();
	        	deviceName = result.getMyDeviceName();
	        }
		} catch(AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getDeviceName", e);
			deviceName = "";
		}
		
		return deviceName;
	}
	
	/**
	 * The RPC's own return value is discarded; the result is the per-field error the output
	 * reports for the name change, the app status, or -100.
	 */
	protected int renameDevice(String deviceName) {
		int errorCode;

		try {
		    //rename the device
		    CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput
		                                .newBuilder()
		                                .setUserId(getUserId())
		                                .setSetMyDeviceName(deviceName)
		                                .build();
		    CcdiRpc.UpdateSyncSettingsOutput.Builder out = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
		    getCcdiRpcClient().UpdateSyncSettings(in, out);
		    CcdiRpc.UpdateSyncSettingsOutput result = out.build();
		    errorCode = result.getSetMyDeviceNameErr(); 
		}  catch(AppLayerException e) {
			errorCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "renameDevice", e);
			errorCode = ERROR_CODE_RPC_LAYER;
		}
		return errorCode;
	}
	
	/**
	 * 0 is both the value for an unreadable id and the default, so a failed read returns 0.
	 */
	protected long getDeviceId() {
		long deviceId = 0;
		try {
            CcdiRpc.GetSystemStateInput in = CcdiRpc.GetSystemStateInput
                    				.newBuilder()
                    				.setGetDeviceId(true)
                    				.build();
            
            CcdiRpc.GetSystemStateOutput.Builder out = CcdiRpc.GetSystemStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSystemState(in, out);
            
            if (errCode < 0) {
                L.e(LOG_TAG,"GetSystemStatus errCode = " + errCode);
            } else {
            	CcdiRpc.GetSystemStateOutput result = out.build();
                deviceId = result.getDeviceId();
            }
        } catch(AppLayerException e) {
            L.e(LOG_TAG,"getDeviceId", e);
        } catch (ProtoRpcException e) {
            L.e(LOG_TAG,"getDeviceId", e);
        }
        return deviceId;
	}
	
	/**
	 * Bypasses the cache and asks about this single device only, so the first status entry is the
	 * one whose enum number is returned.
	 */
	protected int getPersonalCloudState(long deviceId) {
		// state returned when no status can be read
		int rv = 4;
		try {
	        CcdiRpc.GetPersonalCloudStateInput in = CcdiRpc.GetPersonalCloudStateInput
	                                        .newBuilder()
	                                        .setUserId(getUserId())
	                                        .setOnlyUseCache(false)
	                                        .addGetDeviceConnectionStatus(deviceId)
	                                        .build();
	        CcdiRpc.GetPersonalCloudStateOutput.Builder out = CcdiRpc.GetPersonalCloudStateOutput.newBuilder();
	        int errCode = getCcdiRpcClient().GetPersonalCloudState(in, out);
            if (errCode < 0) {
                Log.e(LOG_TAG,"getPersonalCloudState");
            } else {
	        	CcdiRpc.GetPersonalCloudStateOutput result = out.build();
	        	if(result.getDeviceConnectionStatusCount() > 0){
		            rv = result.getDeviceConnectionStatus(0).getState().getNumber();
	        	}
            }
		} catch(AppLayerException e) {
			Log.e(LOG_TAG,"getPersonalCloudState", e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG,"getPersonalCloudState", e);
		}
		
		return rv;
	}
	
	/**
	 * Joins storage-node devices with user storage by device id equal to storage cluster id. A
	 * device is kept when its protocol version parses below 2, or at 2 or above with the
	 * media-server feature on; devices without a version or with a non-numeric one are dropped.
	 * Null when either list is null or empty, otherwise a list that may be empty and holds one
	 * entry per matching storage.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean bOnlyUseCache) {
		List<VsDirectoryServiceTypes.UserStorage> mediaserverList = listUserStorage(userId, bOnlyUseCache);
		Log.i(LOG_TAG, "getMediaServers() after call listUserStorage()");
		if (mediaserverList != null && mediaserverList.size() > 0){
			List<CcdiRpc.LinkedDeviceInfo> deviceList = getLinkedDevices(userId, true, bOnlyUseCache);
			if (deviceList != null && deviceList.size() > 0){
				List<CcdiRpc.LinkedDeviceInfo> resultList = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
				for (CcdiRpc.LinkedDeviceInfo device : deviceList){
					for (VsDirectoryServiceTypes.UserStorage mediaserver : mediaserverList){
						if (device.hasDeviceId() && device.getDeviceId() == mediaserver.getStorageClusterId()){
							Log.i(LOG_TAG, "getMediaServers() name = " + device.getDeviceName() + ", protocol version = " 
									+ device.getProtocolVersion() + ", id = " + device.getDeviceId());
							try{
								if (device.hasProtocolVersion()){
									int version = Integer.parseInt(device.getProtocolVersion());
									// Same as version below 2 or feature enabled. Example: "1"
									// passes on its own, "3" passes only with the feature flag
									// set.
									if (version < 2 || (version >= 2 && mediaserver.getFeatureMediaServerEnabled())){
										Log.i(LOG_TAG, "getMediaServers() storage's clusterId = " + mediaserver.getStorageClusterId() + ", ms_feature = "
												+ mediaserver.getFeatureMediaServerEnabled());
										resultList.add(device);
									}
								}
							}
							catch (NumberFormatException e){
								e.printStackTrace();
							}
						}
					}
				}
				return resultList;
			}
		}
		Log.w(LOG_TAG, "getMediaServers() can't find any MediaServer");
		return null;
	}

	/**
	 * Null on a negative status or any exception; on success the service's list, which may be
	 * empty.
	 */
	protected List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(long userId, boolean storageNodesOnly, boolean bOnlyUseCache) {
		List<CcdiRpc.LinkedDeviceInfo> response = null;
		try{
			CcdiRpc.ListLinkedDevicesInput in = CcdiRpc.ListLinkedDevicesInput.newBuilder()
					.setUserId(userId)
					.setStorageNodesOnly(storageNodesOnly)
					.setOnlyUseCache(bOnlyUseCache)
					.build();
			CcdiRpc.ListLinkedDevicesOutput.Builder out = CcdiRpc.ListLinkedDevicesOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListLinkedDevices(in, out);
			if (errCode >= 0){
				CcdiRpc.ListLinkedDevicesOutput result = out.build();
				response = result.getDevicesList();
			}
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "getLinkedDevices() AppLayerException, appstatus = " + e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getLinkedDevices() ProtoRpcException, e = ", e);
		}
		return response;
	}
	
	/**
	 * Null on a negative status or any exception; otherwise the user's storage list, used by
	 * getMediaServers for the cluster-id match.
	 */
	protected List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean bOnlyUseCache) {
		List<VsDirectoryServiceTypes.UserStorage> response = null;
		try{
			CcdiRpc.ListUserStorageInput in = CcdiRpc.ListUserStorageInput.newBuilder()
					.setUserId(userId)
					.setOnlyUseCache(bOnlyUseCache)
					.build();
			CcdiRpc.ListUserStorageOutput.Builder out = CcdiRpc.ListUserStorageOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListUserStorage(in, out);
			if (errCode >= 0){
				CcdiRpc.ListUserStorageOutput result = out.build();
				response = result.getUserStorageList();
			}
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "listUserStorage() AppLayerException, appstatus = " + e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "listUserStorage() ProtoRpcException, e = ", e);
		}
		return response;
	}	
	
	/**
	 * Returns the RPC status, the app status, or -100.
	 */
	protected int remoteWakeup(long userId, long deviceId){
		int errCode;
		try{
			CcdiRpc.RemoteWakeupInput in = CcdiRpc.RemoteWakeupInput.newBuilder()
					.setUserId(userId)
					.setDeviceToWake(deviceId)
					.build();
			CcdiRpc.NoParamResponse.Builder out = CcdiRpc.NoParamResponse.newBuilder();
			errCode = getCcdiRpcClient().RemoteWakeup(in, out);
		} catch (AppLayerException e) {
			errCode =  e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "remoteWakeup", e);
			errCode =  ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}
	
	/**
	 * The input is built outside the try since building throws no RPC exception; only the call
	 * itself is guarded. Returns status, app status or -100.
	 */
	protected int updateAppState(String appId, boolean inForeground) {
		int errCode;
		CcdiRpc.UpdateAppStateInput in = CcdiRpc.UpdateAppStateInput.newBuilder()
				.setAppId(appId)
				.setAppType(getAppType(appId))
				.setForegroundMode(inForeground).build();
		CcdiRpc.UpdateAppStateOutput.Builder out = CcdiRpc.UpdateAppStateOutput.newBuilder();
		try {
			long time = System.currentTimeMillis();
			errCode = getCcdiRpcClient().UpdateAppState(in, out);
			Log.i(LOG_TAG, "UpdateAppState result = " + errCode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "updateAppState", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}
	
	/**
	 * get ApplicationType for UpdataAppStat
	 * @param appId: titleId
	 * @return ccd_app_t
	 */
	private CcdiRpc.CcdApp_t getAppType(String appId){
		// Matches by substring, so the "titleId:version" string from login works. The first title
		// maps to all-media only in portal mode and otherwise stays default; three other titles
		// map to photo, music and video, and every unknown or empty id stays default.
		CcdiRpc.CcdApp_t appType = CcdiRpc.CcdApp_t.CCD_APP_DEFAULT;
		if (!TextUtils.isEmpty(appId)){
			if (appId.contains("0000000602000001")){
				if (Utils.isUsePortal(mContext)){
					appType = CcdiRpc.CcdApp_t.CCD_APP_ALL_MEDIA;
				}
			}
			else if (appId.contains("0000000602000002")){
				appType = CcdiRpc.CcdApp_t.CCD_APP_PHOTO;
			}
			else if (appId.contains("0000000602000004")){
				appType = CcdiRpc.CcdApp_t.CCD_APP_MUSIC;
			}
			else if (appId.contains("0000000602000003")){
				appType = CcdiRpc.CcdApp_t.CCD_APP_VIDEO;
			}
		}
		return appType;
	}

	/**
	 * On status 0 the result is the power mode's enum number; a transport failure gives -100. Mode
	 * numbers and error codes therefore share one int.
	 */
	protected int getPowerMode() {
		int powerMode;
		CcdiRpc.GetSystemStateInput getSystemStateInput = CcdiRpc.GetSystemStateInput .newBuilder()
				.setGetPowerMode(true)
				.build();
		CcdiRpc.GetSystemStateOutput.Builder getSystemStateOutput = CcdiRpc.GetSystemStateOutput.newBuilder();
		try {
			int errCode = getCcdiRpcClient().GetSystemState(getSystemStateInput, getSystemStateOutput);
			// a non-zero error code is returned as it is
			powerMode = errCode;
			if (errCode == 0){
				CcdiRpc.GetSystemStateOutput response = getSystemStateOutput.build();
				powerMode = response.getPowerModeStatus().getPowerMode().getNumber();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
			powerMode = ERROR_CODE_RPC_LAYER;
		}
		return powerMode;
	}
	
	/**
	 * Returns the RPC status, the app status, or -100, and logs the call's duration.
	 */
	protected int updateStreamPowerMode(boolean streamPowerMode) {
		int errCode;

		try {
		    long time = System.currentTimeMillis();
		    CcdiRpc.UpdateSystemStateInput in = CcdiRpc.UpdateSystemStateInput.newBuilder()
		    									.setStreamPowerMode(streamPowerMode)
		    									.build();
		    CcdiRpc.UpdateSystemStateOutput.Builder out = CcdiRpc.UpdateSystemStateOutput.newBuilder();
		    errCode = getCcdiRpcClient().UpdateSystemState(in, out);
		    Log.i(LOG_TAG, "updateStreamPowerMode() errCode = " + errCode + ", streamPowerMode = " + streamPowerMode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "updateSystemState", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}
	
	/**
	 * False both for a stream power mode that is off and for any failure; the flag is read only
	 * when the status is exactly 0.
	 */
	protected boolean getStreamPowerMode() {
		boolean streamPowerMode = false;
		try{
			CcdiRpc.GetSystemStateInput getsystemstateinput = CcdiRpc.GetSystemStateInput.newBuilder()
																		.setGetStreamPowerMode(true)
																		.build();
			CcdiRpc.GetSystemStateOutput.Builder getsystemstateoutput = CcdiRpc.GetSystemStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSystemState(getsystemstateinput, getsystemstateoutput);
			if (errCode == 0){
				CcdiRpc.GetSystemStateOutput output = getsystemstateoutput.build();
				streamPowerMode = output.getStreamPowerMode();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}
		return streamPowerMode;
	}
	
	/**
	 * Reports the network as connected on every call, along with the cellular-only flag; login
	 * calls this with the helper's 3G check before logging in.
	 */
	protected int updateMobileNetworkState(boolean onlyUseCellular) {
		int errCode;

		try {
		    long time = System.currentTimeMillis();
		    CcdiRpc.UpdateSystemStateInput in = CcdiRpc.UpdateSystemStateInput.newBuilder()
		    									.setReportNetworkConnected(true)
		    									.setOnlyMobileNetworkAvailable(onlyUseCellular)
		    									.build();
		    CcdiRpc.UpdateSystemStateOutput.Builder out = CcdiRpc.UpdateSystemStateOutput.newBuilder();
		    errCode = getCcdiRpcClient().UpdateSystemState(in, out);
		    Log.i(LOG_TAG, "updateMobileNetworkState() errCode = " + errCode + ", onlyMobileNetworkAvailable = " + onlyUseCellular + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "updateSystemState", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}
	
	/**
	 * Each of these four setters fills the user id and only its own fields, then funnels into
	 * updateSyncSettings; each costs a getUserId RPC before the update.
	 */
	protected int updateBackgroundDataSyncSettings(final boolean enabled) {
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setBackgroundData(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateAutoSyncSettings(final boolean enabled) {
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setAutoSync(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateMobileNetworkSyncSettings(final boolean enabled) {
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setMobileNetworkData(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateAllSyncSettings(final boolean backgroundDataSync, final boolean autoSync, final boolean mobileNetworkSync) {
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setBackgroundData(backgroundDataSync)
	            .setAutoSync(autoSync)
	            .setMobileNetworkData(mobileNetworkSync)
				.build();
		return updateSyncSettings(in);
	}
	
	/**
	 * Returns the RPC's own status, unlike the camera-roll and thumbnail setters, which return
	 * per-field errors from the output; app status or -100 on exceptions.
	 */
	private int updateSyncSettings(final CcdiRpc.UpdateSyncSettingsInput in) {
		int errCode;
		CcdiRpc.UpdateSyncSettingsOutput.Builder out = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
		try {
			long time = System.currentTimeMillis();
			errCode = getCcdiRpcClient().UpdateSyncSettings(in, out);
			Log.i(LOG_TAG, "updateSyncSettings result = " + errCode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "updateSystemSettings", e);
			errCode = ERROR_CODE_RPC_LAYER;
		}
		return errCode;
	}



  /**
   * Reads a local preference only, with no RPC; false when unset.
   */
  public boolean getBackgroundSyncMode() throws AcerCloudException {
    return PreferencesManager.getBoolean(mContext,
            "com.galdador.aop.pref.BACKGROUND_SYNC_MODE",
            false);
  }

  /**
   * Writes the same preference key; -10003 remains only if the write throws.
   */
  protected int updateBackgroundSyncMode(boolean enableBgSync) throws AcerCloudException {
    int errCode = -10003;
    try {
      PreferencesManager.putBoolean(mContext,
              "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", enableBgSync);
      errCode = 0;
    } catch (Exception e) {
    }
    return errCode;
  }

  /**
   * Cache-only read; false on a negative status, an AppLayerException (swallowed) or a transport
   * error.
   */
  protected boolean getMobileNetworkSyncSettings() {
    CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
        .setGetMobileNetworkData(true).setOnlyUseCache(true).build();
    CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
    boolean mobileNetworkData = false;
    try {
      int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);
      L.i(LOG_TAG, "errCode: " + errCode);
      if (errCode >= 0) {
        CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
        mobileNetworkData = response.getMobileNetworkData();
      }
    } catch (AppLayerException e) {
    } catch (ProtoRpcException e) {
      L.e(LOG_TAG, e.getMessage());
    }
    return mobileNetworkData;
  }

  /**
   * The RPC's return status is not checked; only exceptions produce the empty array, so the result
   * is never null. The created-by-this-device flags are read with the same index as the detail
   * list, pairing the two lists by position.
   */
  protected Dataset[] listOwnedDatasets() {
    Log.d(LOG_TAG, "Calling listOwnedDatasets");

    CcdiRpc.ListOwnedDatasetsInput request =
        CcdiRpc.ListOwnedDatasetsInput.newBuilder().setUserId(getUserId()).build();

    CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
        CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

    try {
    getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
    } catch (AppLayerException e) {
      return new Dataset[0];
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "ListOwnedDatasetsOutput", e);
      return new Dataset[0];
    }

    CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();

    ArrayList<Dataset> result = new ArrayList<Dataset>();
    int count = response.getDatasetDetailsCount();
    for (int i = 0; i < count; ++i) {
      VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
      // Camera datasets created by this device are left out
      if (!response.getCreatedByThisDevice(i) || !curr.getContentType().equals("CAMERA")) {
        Dataset ds = new Dataset(curr.getDatasetId(), curr.getDatasetName());
        result.add(ds);
      }
    }
    return result.toArray(new Dataset[result.size()]);
  }

  /**
   * Unlike listOwnedDatasets, exceptions give null and every dataset is returned unfiltered as
   * full details; the cache flag is passed through.
   */
  protected ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean useCache) {

    Log.d(LOG_TAG, "Calling listOwnedDataSets");

    CcdiRpc.ListOwnedDatasetsInput request = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
        .setUserId(getUserId()).setOnlyUseCache(useCache).build();
    CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
        CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
    try {
      getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
    } catch (AppLayerException e) {
      Log.e(LOG_TAG, "ListOwnedDatasetsOutput() AppLayerException, appstatus = " + e.getAppStatus());
      return null;
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "ListOwnedDatasetsOutput() ProtoRpcException, e = " + e);
      return null;
    }
    CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
    ArrayList<VsDirectoryServiceTypes.DatasetDetail> result = new ArrayList<VsDirectoryServiceTypes.DatasetDetail>();

    int cnt = response.getDatasetDetailsCount();
    for (int i = 0; i < cnt; i++) {
      result.add(response.getDatasetDetails(i));
    }
    return result;
  }

  /**
   * -1 when no dataset has exactly this name (case-sensitive) or on a transport failure; the app
   * status on an application-layer failure. The first match wins and returns at once.
   */
  protected long getMediaMetadataDatasetId(boolean useCache) {
    long result = -1;
    try {
      Log.i(LOG_TAG, "getMediaMetadataDatasetId begin");
      
      CcdiRpc.ListOwnedDatasetsInput request =
          CcdiRpc.ListOwnedDatasetsInput.newBuilder().setOnlyUseCache(useCache).setUserId(getUserId()).build();
      CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
          CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
      getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
      CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
      
        int numFolders = response.getDatasetDetailsCount();
        for (int i = 0; i < numFolders; ++i) {
          VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
          if(curr.getDatasetName().equals("Media MetaData VCS")) {
            Log.i(LOG_TAG, "getMediaMetadataDatasetId() end. id = " + curr.getDatasetId());
            return curr.getDatasetId();
          }
        }
        Log.i(LOG_TAG, "getMediaMetadataDatasetId() end, can't find match id");
    }catch (AppLayerException e) {
      Log.e(LOG_TAG, "getMediaMetadataDatasetId AppLayerException" + e);
      result = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "getMediaMetadataDatasetId", e);
    }
    return result;
  }
  
  /**
   * Returns the new dataset id on status 0, otherwise the non-zero status, the app status, or -1;
   * ids and error codes share one long. Each call asks for a cache-type dataset with the same
   * fixed name.
   */
  public long addDataset() {
    long result = 0;
    try {
      L.i(LOG_TAG, "begin"); 
      CcdiRpc.AddDatasetInput request = CcdiRpc.AddDatasetInput.newBuilder().setUserId(getUserId())
          .setDatasetName("Internet Clipboard").setDatasetType(CcdiRpc.NewDatasetType_t.NEW_DATASET_TYPE_CACHE).build();
      CcdiRpc.AddDatasetOutput.Builder responseBuilder = CcdiRpc.AddDatasetOutput.newBuilder();
      int ret = getCcdiRpcClient().AddDataset(request, responseBuilder);
      CcdiRpc.AddDatasetOutput response = responseBuilder.build();
      if(ret == 0) {
        result = response.getDatasetId();
      } else {
        result = ret;
      }
    } catch (AppLayerException e) {
      L.e(LOG_TAG, "AppLayerException: " + e);
      result = e.getAppStatus();
    } catch (ProtoRpcException e) {
      L.e(LOG_TAG, "ProtoRpcException: ", e);
      result = -1;
    }
    return result;
  }
  
  /**
   * Returns the RPC result, the app status, or -1 on ProtoRpcException.
   */
  public int deleteDataset(long datasetId) {
    // Returns the RPC status or the app status; any transport failure gives -1 rather than -100.
    int result = 0;
    try {
      L.i(LOG_TAG, "begin"); 
      CcdiRpc.DeleteDatasetInput request = CcdiRpc.DeleteDatasetInput.newBuilder().setUserId(getUserId()).setDatasetId(datasetId).build() ;
      CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
      result = getCcdiRpcClient().DeleteDataset(request, responseBuilder);
    } catch (AppLayerException e) {
      L.e(LOG_TAG, "AppLayerException: " + e);
      result = e.getAppStatus();
    } catch (ProtoRpcException e) {
      L.e(LOG_TAG, "ProtoRpcException: ", e);
      result = -1;
    }
    return result;
  }

  /**
   * Returns the URL prefix of the secure OPS service, or an empty string on exceptions; the RPC
   * status is not checked. With hasUserId false no getUserId call is made, and InitSdkTask calls
   * it that way.
   */
  protected String getInfraDomainName(boolean hasUserId) {

    CcdiRpc.GetInfraHttpInfoInput request = null;
    if (hasUserId) {
      request =
          CcdiRpc.GetInfraHttpInfoInput.newBuilder().setUserId(getUserId()).setSecure(true)
              .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).build();
    } else {
      request =
          CcdiRpc.GetInfraHttpInfoInput.newBuilder().setSecure(true)
              .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS).build();
    }

    CcdiRpc.GetInfraHttpInfoOutput.Builder responseBuilder =
        CcdiRpc.GetInfraHttpInfoOutput.newBuilder();
    try {
      getCcdiRpcClient().GetInfraHttpInfo(request, responseBuilder);
    } catch (AppLayerException e) {
      Log.e(LOG_TAG, "getInfraDomain() AppLayerException. e.getAppStatus() = " + e.getAppStatus());
      return "";
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "getInfraDomain() ", e);
      return "";
    }

    CcdiRpc.GetInfraHttpInfoOutput response = responseBuilder.build();

    return response.getUrlPrefix();
  }
  
  /**
   * Fills the caller's holder with URL prefix, session handle and service ticket and returns 0. A
   * null holder gives -1 with no RPC, and a non-zero status, app status or -100 returns early with
   * the holder untouched.
   */
  protected int getLocalHttpInfo(CcdiClient.LocalHttpInfo info){
    int errCode = 0;
    if (info == null){
      L.e(LOG_TAG, "info is null");
      errCode = -1;
    } else{
      CcdiRpc.GetLocalHttpInfoInput request = CcdiRpc.GetLocalHttpInfoInput.newBuilder().setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES).setUserId(getUserId()).build() ;
      CcdiRpc.GetLocalHttpInfoOutput.Builder responseBuilder = CcdiRpc.GetLocalHttpInfoOutput.newBuilder();
      
      try {
        errCode = getCcdiRpcClient().GetLocalHttpInfo(request, responseBuilder) ;
        if ( 0 != errCode ){
          return errCode;
        }
      } catch (AppLayerException e) {
        errCode = e.getAppStatus();
        return errCode;
      } catch (ProtoRpcException e) {
        Log.e(LOG_TAG, "getLocalHttpInfo", e);
        return ERROR_CODE_RPC_LAYER;
      }
      
      CcdiRpc.GetLocalHttpInfoOutput output = responseBuilder.build();
      
      if (null != output){
        info.urlPrefix = output.getUrlPrefix();
        info.sessionHandle = output.getSessionHandle();
        info.serviceTicket = output.getServiceTicket();
        errCode = 0;
      }else{
        L.e(LOG_TAG, "GetLocalHttpInfoOutput is null");
        errCode = -1;
      }
    }
    return errCode;
  }

  /**
   * Registers the screenshot folder, the SendPicStream folder under the download path, and every
   * external camera folder that exists or could be created. Folder checking may send a start or
   * stop broadcast for the content observer; after a successful RPC a stop broadcast follows.
   * Returns the per-field add error, the app status or -100.
   */
  protected int addCameraRollUploadDirs() {
    ArrayList<String> dirs = new ArrayList<String>();
    String screenshotPath = Constants.SCREENSHOT_FOLDER_PATH;
    String sendtoPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
    ArrayList<String> extCameraPath = CcdSdkDefines.getCameraFolder(mContext);
    // ensurePicStreamUploadPathValid only tries to create each folder; both fixed folders go into
    // the list whatever the outcome.
    ensurePicStreamUploadPathValid(screenshotPath);
    ensurePicStreamUploadPathValid(sendtoPicStream);
    dirs.add(screenshotPath);
    dirs.add(sendtoPicStream);
    dirs.addAll(ensureExtPicStreamUploadPathValid(extCameraPath));

    int addCameraRollUploadDirsErr = 0;
    try {
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .addAllAddCameraRollUploadDirs(dirs).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      // The result is the per-field error for the added dirs, not the RPC status.
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      addCameraRollUploadDirsErr = response.getAddCameraRollUploadDirsErr();
      Log.e(LOG_TAG, "addCameraRollDirs() errCode = " + addCameraRollUploadDirsErr);
      Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
      mContext.sendBroadcast(intent);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "pauseSync", e);
      addCameraRollUploadDirsErr = ERROR_CODE_RPC_LAYER;
    }
    return addCameraRollUploadDirsErr;
  }
  
  /**
   * Passes the given dirs as they are, with no folder creation, queueing or broadcast; returns the
   * per-field error, app status or -100.
   */
  protected int addCameraRollUploadDirs(List<String> dirs) {
    int addCameraRollUploadDirsErr = 0;
    try {
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .addAllAddCameraRollUploadDirs(dirs).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      addCameraRollUploadDirsErr = response.getAddCameraRollUploadDirsErr();
      L.e(LOG_TAG, "errCode = " + addCameraRollUploadDirsErr);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      addCameraRollUploadDirsErr = ERROR_CODE_RPC_LAYER;
    }
    return addCameraRollUploadDirsErr;
  }
  
  /**
   * A null list means remove every dir getCameraRollUploadDirs reports from the cache, which is
   * one extra RPC; afterwards a stop broadcast goes to the content observer.
   */
  protected int removeCameraRollUploadDirs(List<String> dirs) {
    int removeCameraRollUploadDirsErr = 0;
    try {
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .addAllRemoveCameraRollUploadDirs(dirs != null ? dirs : getCameraRollUploadDirs()).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      removeCameraRollUploadDirsErr = response.getRemoveCameraRollUploadDirsErr();
      Log.e(LOG_TAG, "removeCameraRollDirs() errCode = " + removeCameraRollUploadDirsErr);
      Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
      mContext.sendBroadcast(intent);
    } catch (AppLayerException e) {
      removeCameraRollUploadDirsErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "pauseSync", e);
      removeCameraRollUploadDirsErr = ERROR_CODE_RPC_LAYER;
    }
    return removeCameraRollUploadDirsErr;
  }
  
  /**
   * For a path under external storage (case-insensitive substring match) the spec also reserves
   * 30% and 1073741824 bytes (1 GiB) of free disk; other paths set only dir and max files.
   * Example: /storage/emulated/0/DCIM matches when external storage is /storage/emulated/0. The
   * path must be non-null, since toLowerCase is called on it first.
   */
  protected int addCameraRollDownloadFullResDir(String path, int count) {
    int addCameraRollFullResDownloadDirErr = 0;
    try {
      CcdiRpc.CameraRollDownloadDirSpec spec;
      // Keep free space reserved when the directory is on the external storage
      if (path.toLowerCase().contains(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase())) {
        spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path)
            .setMaxFiles(count)
            .setPreserveFreeDiskPercentage(30)
            .setPreserveFreeDiskSizeBytes(1073741824L).build();
      } else {
        spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path)
            .setMaxFiles(count).build();
      }
      
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .setAddCameraRollFullResDownloadDir(spec).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      addCameraRollFullResDownloadDirErr = response.getAddCameraRollFullResDownloadDirErr();
      Log.e(LOG_TAG, "addCameraRollDownloadFullResDir() errCode = " + addCameraRollFullResDownloadDirErr);
    } catch (AppLayerException e) {
      addCameraRollFullResDownloadDirErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "addCameraRollDownloadFullResDir() ", e);
      addCameraRollFullResDownloadDirErr = ERROR_CODE_RPC_LAYER;
    }
    return addCameraRollFullResDownloadDirErr;
  }

  /**
   * The stored storage-conservation preference is cleared before the RPC, so it is gone even when
   * the RPC then fails.
   */
  protected int removeCameraRollDownloadFullResDir(String path) {
    int removeCameraRollFullResDownloadDirErr = 0;
    try {
      if (mContext != null) {
        GlobalPreferencesManager.remove(mContext,
            "pcs_storage_conservation");
      }
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .setRemoveCameraRollFullResDownloadDir(path).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      removeCameraRollFullResDownloadDirErr = response.getRemoveCameraRollFullResDownloadDirErr();
      Log.e(LOG_TAG, "removeCameraRollDownloadFullResDir() errCode = " + removeCameraRollFullResDownloadDirErr);
    } catch (AppLayerException e) {
      removeCameraRollFullResDownloadDirErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "removeCameraRollDownloadFullResDir() ", e);
      removeCameraRollFullResDownloadDirErr = ERROR_CODE_RPC_LAYER;
    }
    return removeCameraRollFullResDownloadDirErr;
  }
  
  /**
   * Same spec rules as the full-res add, but a null path returns -13901 before any RPC.
   */
  protected int addCameraRollDownloadLowResDir(String path, int count) {
    int addCameraRollLowResDownloadDirErr = 0;
    try {
      if(path == null) {
        Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() path is null");
        return -13901;
      }
      CcdiRpc.CameraRollDownloadDirSpec spec;
      // Keep free space reserved when the directory is on the external storage
      if (path.toLowerCase().contains(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase())) {
        spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path)
            .setMaxFiles(count)
            .setPreserveFreeDiskPercentage(30)
            .setPreserveFreeDiskSizeBytes(1073741824L).build();
      } else {
        spec = CcdiRpc.CameraRollDownloadDirSpec.newBuilder().setDir(path)
            .setMaxFiles(count).build();
      }
      
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .setAddCameraRollLowResDownloadDir(spec).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      addCameraRollLowResDownloadDirErr = response.getAddCameraRollLowResDownloadDirErr();
      Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() errCode = " + addCameraRollLowResDownloadDirErr);
    } catch (AppLayerException e) {
      addCameraRollLowResDownloadDirErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "addCameraRollDownloadLowResDir() ", e);
      addCameraRollLowResDownloadDirErr = ERROR_CODE_RPC_LAYER;
    }
    return addCameraRollLowResDownloadDirErr;
  }
  
  /**
   * Clears the storage-conservation preference first, like the other removers, then returns the
   * per-field removal error.
   */
  protected int removeCameraRollDownloadLowResDir(String path) {
    int removeCameraRollLowResDownloadDirErr = 0;
    try {
      if (mContext != null) {
        GlobalPreferencesManager.remove(mContext,
            "pcs_storage_conservation");
      }
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .setRemoveCameraRollLowResDownloadDir(path).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      removeCameraRollLowResDownloadDirErr = response.getRemoveCameraRollLowResDownloadDirErr();
      Log.e(LOG_TAG, "removeCameraRollDownloadLowResDir() errCode = " + removeCameraRollLowResDownloadDirErr);
    } catch (AppLayerException e) {
      removeCameraRollLowResDownloadDirErr = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e(LOG_TAG, "removeCameraRollDownloadLowResDir() ", e);
      removeCameraRollLowResDownloadDirErr = ERROR_CODE_RPC_LAYER;
    }
    return removeCameraRollLowResDownloadDirErr;
  }

	
	
	/**
	 * Add Camera Roll download (low-res thumbnails) directory.
	 * 
	 * @param path
	 * @param max_files
	 * @return int, 0 means successful, negative value means error.
	 */
	protected int addCameraRollDownloadThumbnailDir(String path, int max_files) {
		int res = ERROR_CODE_RPC_LAYER;
		try {
			if(path != null) {
				// 1 * 1024 * 1024 * 1024 is computed in int and equals 1073741824, which fits, so
				// the reserve matches the 1073741824L used by the full-res and low-res adders.
				if(path.toLowerCase().contains(Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase())) {
					// path contains external storage, apply storage conservation
					CameraRollDownloadDirSpec addCrollDownloadDirs = CameraRollDownloadDirSpec.newBuilder()
							.setDir(path).setMaxFiles(max_files)
							.setPreserveFreeDiskPercentage(30)
							.setPreserveFreeDiskSizeBytes(1 * 1024 * 1024 * 1024)
							.build();
					
					UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
							.setUserId(getUserId())
							.setAddCameraRollThumbDownloadDir(addCrollDownloadDirs)
							.build();
					
					UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
					getCcdiRpcClient().UpdateSyncSettings(request, response);
					UpdateSyncSettingsOutput build = response.build();
					
					res = build.getAddCameraRollThumbDownloadDirErr();
					Log.e(LOG_TAG, "addCameraRollDownloadThumbnailDir() errCode = " + res);
				}
				else {
					CameraRollDownloadDirSpec addCrollDownloadDirs = CameraRollDownloadDirSpec.newBuilder()
							.setDir(path).setMaxFiles(max_files)
							.build();
					
					UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
							.setUserId(getUserId())
							.setAddCameraRollThumbDownloadDir(addCrollDownloadDirs)
							.build();
					
					UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
					getCcdiRpcClient().UpdateSyncSettings(request, response);
					UpdateSyncSettingsOutput build = response.build();
					
					res = build.getAddCameraRollThumbDownloadDirErr();
					Log.e(LOG_TAG, "addCameraRollDownloadThumbnailDir() errCode = " + res);
				}
			}
			else {
				Log.e(LOG_TAG, "addCameraRollDownloadThumbnailDir() path is null");
				res = -13901;
			}
		} catch (AppLayerException e) {
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "addCameraRollDownloadThumbnailDir() ", e);
			res = ERROR_CODE_RPC_LAYER;
		}
		return res;
	}
	
	/**
	 * Remove Camera Roll download (low-res thumbnails) directory.
	 * 
	 * @param path
	 * @return Returns below.
	 * 0: Successful
	 * E_CCDI_SYSTEM:
	 * E_CCDI_REQUEST: Error in request.
	 * E_CCDI_CORE_TRANS_FAILED: Error in RPC translation.
	 */
	protected int removeCameraRollDownloadThumbnailDir(String path) {
		// Starts at -100, but every path reassigns it: the per-field removal error on success, the
		// app status or -100 on exceptions.
		int res = ERROR_CODE_RPC_LAYER;
		try {
			if(mContext != null)
			{
				GlobalPreferencesManager.remove(mContext, "pcs_storage_conservation");
			}
			
			UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setRemoveCameraRollThumbDownloadDir(path)
					.build();
			
			UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
			getCcdiRpcClient().UpdateSyncSettings(request, response);
			UpdateSyncSettingsOutput build = response.build();
			
			res = build.getRemoveCameraRollThumbDownloadDirErr();
			Log.e(LOG_TAG, "removeCameraRollDownloadThumbnailDir() errCode = " + res);
		} catch (AppLayerException e) {
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "removeCameraRollDownloadThumbnailDir() ", e);
			res = ERROR_CODE_RPC_LAYER;
		}
		return res;
	}
	
	/**
	 * Cache-only; false both for disabled upload and for any failure.
	 */
	protected boolean isCameraRollUploadEnabled() {
		boolean enabled = false;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetIsCameraRollUploadEnabled(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "isCameraRollUploadEnabled() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				enabled = build.getIsCameraRollUploadEnabled();
			}
		} catch (AppLayerException e) {
			;
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "isSyncEnabled", e);
		}
		return enabled;
	}
	
	/**
	 * Null on any failure; otherwise the cached list of upload dirs, which
	 * removeCameraRollUploadDirs falls back to when given null.
	 */
	protected List<String> getCameraRollUploadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollUploadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "getCameraRollUploadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				dirs = build.getCameraRollUploadDirsList();
				Log.e(LOG_TAG, "getCameraRollUploadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "isSyncEnabled", e);
		}
		return dirs;
	}
	
	/**
	 * The three download-dir getters send the same request and differ only in which output list
	 * they read; each copies the dir of every spec and drops its limits. Null on failure, an empty
	 * list when none is set.
	 */
	protected List<String> getCameraRollLowResDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollLowResDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getCameraRollLowResDownloadDirs", e);
		}
		return dirs;
	}
	
	/**
	 * Reads the full-res list from the same request as the low-res getter.
	 */
	protected List<String> getCameraRollFullResDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "getCameraRollFullResDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollFullResDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e(LOG_TAG, "getCameraRollFullResDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getCameraRollFullResDownloadDirs", e);
		}
		return dirs;
	}
	
	/**
	 * Reads the thumbnail list from the same request as the other two getters.
	 */
	protected List<String> getCameraRollThumbnailDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "getCameraRollThumbnailDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollThumbDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e(LOG_TAG, "getCameraRollThumbnailDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getCameraRollThumbnailDownloadDirs", e);
		}
		return dirs;
	}
	

	/**
	 * Start or stop Camera Roll upload.
	 * 
	 * @param enable True to start, false to stop.
	 * @return Also returns following errors.
	 * 0: Successful.
	 * E_CCDI_SYSTEM:
	 * E_CCDI_REQUEST: Error in request.
	 * E_CCDI_CORE_TRANS_FAILED: Error in RPC translation.
	 */
	protected int setCameraRollUpload(boolean enable) {
		int res = ERROR_CODE_RPC_LAYER;
		try{
			UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setEnableCameraRoll(enable)
					.build();
			
			UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();

			getCcdiRpcClient().UpdateSyncSettings(request, response);
			
			UpdateSyncSettingsOutput build = response.build();
			
			// Returns the per-field error for enabling, not the RPC status.
			res = build.getEnableCameraRollErr();
		} catch (AppLayerException e) {
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "pauseSync", e);
			res = ERROR_CODE_RPC_LAYER;
		}
		return res;
	}
	
	/**
	 * Get the number of files waiting to be uploaded in PicStream.
	 * 
	 * @return number of files
	 */
	protected int getPicstreamUploadingFilesCount() {
		// -1 on failure or when no summary comes back; otherwise the pending count of the first
		// summary, which is the only feature requested. Unlike the other sync-state reads here,
		// this one does not ask for cache-only data.
		int uploadingFiles = -1;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setUserId(getUserId())
					.addGetSyncStatesForFeatures(SyncFeature_t.SYNC_FEATURE_PICSTREAM_UPLOAD).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if(errCode < 0) {
				Log.e(LOG_TAG, "getSyncStatus");
			} else {
				GetSyncStateOutput build = response.build();
				if (build.getFeatureSyncStateSummaryCount() > 0) {
					uploadingFiles = build.getFeatureSyncStateSummary(0).getPendingFiles();
				}
			}
		} catch (AppLayerException e) {
			;
		} catch (ProtoRpcException e) {
			;
		}
		return uploadingFiles;
	}
	
	/**
	 * Returns false only for a null path; true even when mkdirs fails.
	 */
	private boolean ensurePicStreamUploadPathValid(String path)
	{
		if(path == null)
		{
			Log.e(LOG_TAG, "ensurePicStreamUploadPathValid() error, invalid input path");
			return false;
		}
		File file=new File(path);
		if(!file.exists()) {
			file.mkdirs();//mkdirs() creates all the directories if not exist
		}
		return true;
	}
	
	
	
	/**
	 * This method is to ensure valid path,if the provided path does not exist, it creates the path.
	 * In case path creation fails then it pushes it to queue and puts the path in sharedpreferences 
	 * 
	 * @param extCameraPath
	 * @return the paths that exist or were created
	 */
	private List<String> ensureExtPicStreamUploadPathValid(List<String> extCameraPath) {
		// make new queue
		GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");
		
		// Each path that exists, or that mkdirs creates, goes to validPath; the rest are queued.
		// Example: with /a present and /b uncreatable, the result is [/a] and /b is stored for the
		// observer.
		List<String> validPath = new ArrayList<String>();
		List<String> queuedPath = new ArrayList<String>();
		for(String path:extCameraPath)
		{
			File file = new File(path);
			if(file.exists())
			{
				validPath.add(path);
				continue;	
			}
				
			if(file.mkdirs())
			{
				validPath.add(path);	
			}
			else
			{
				L.i(LOG_TAG,"The PicStream upload path doesn't exist and is not created, put to monitor queue. path: "+path);
				queuedPath.add(path);
			}
		}
		
		if(queuedPath.size()>0) // create Queue of path to preferences
		{
			// Queued paths are joined with ":"; the trailing separator is then dropped, so [/x,
			// /y] is stored as /x:/y.
			StringBuilder concat_path = new StringBuilder("");
			for(String path:queuedPath)
			{
				concat_path.append(path).append(":");
			}
			
			// The loop ran at least once, so there is a trailing ":" to remove.
			concat_path.deleteCharAt(concat_path.length()-1);

			GlobalPreferencesManager.putString(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH", concat_path.toString());
			Intent intent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
			mContext.sendBroadcast(intent);
		}
		else
		{
			// With nothing queued, the stored queue is removed and the content observer is told to
			// stop.
			GlobalPreferencesManager.remove(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");			
			Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
			mContext.sendBroadcast(intent);
		}		
		
		return validPath;
	}
	
	/**
	 * This is the main query function, all PicStream queries to be made on the Database will be made 
	 * through this function.
	 * 
	 * @param filterField 
	 * @param searchField @nullable optional selection code i.e. where args string that needs to be queried
	 * @param sortField @nullable optional sort order
	 * @return the queried objects, or null on error
	 */
	private List<PicStreamQueryObject> queryPicStreamObject(PicStream_DBFilterType_t filterField, String searchField, String sortField) {
		
		// Null on failure. Search and sort are set only when non-null, so null leaves those fields
		// off the request.
		List<PicStreamQueryObject> resPicStreamItems = null;
		
		// formation of request
		CCDIQueryPicStreamObjectsInput.Builder request_builder = CCDIQueryPicStreamObjectsInput.newBuilder()
				.setFilterField(filterField);
		
		if(searchField != null)
		{
			request_builder = request_builder.setSearchField(searchField);
		}
		if(sortField != null)
		{
			request_builder = request_builder.setSortField(sortField);
		}
		CCDIQueryPicStreamObjectsInput request = request_builder.build();
		
		//sending request to ccdi service 
		CCDIQueryPicStreamObjectsOutput.Builder response = CCDIQueryPicStreamObjectsOutput.newBuilder();
		try{
			int errCode = getCcdiRpcClient().QueryPicStreamObjects(request, response);
			if(errCode < 0){
				Log.e(LOG_TAG, "queryPicStreamObject() error. errCode = " + errCode);
			}
			else{
				CCDIQueryPicStreamObjectsOutput build = response.build();
				resPicStreamItems = build.getContentObjectsList();
			}
		}catch (AppLayerException e) {
			Log.e(LOG_TAG, "queryPicStreamObject() AppLayerException: " + e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "queryPicStreamObject() ProtoRpcException: " + e);
		}
		
		return resPicStreamItems;
	}
	
	/**
	 * This function returns the List of PicStreamQueryObject of the matching PicStream items.
	 * 
	 */
	protected List<PicStreamQueryObject> queryPicStreamItem(String search, String sort) {
		
		return queryPicStreamObject(PicStream_DBFilterType_t.PICSTREAM_QUERY_ITEM, search, sort);
	
	}
	
	/**
	 * This function returns the List of PicStreamAlbumFields Object of the matching albums,
	 * or null if there are none.
	 * 
	 */
	protected List<PicStreamAlbumFields> queryPicStreamAlbum(String search, String sort) {
		List<PicStreamAlbumFields> resAlbumList = null;
		// Null when the query fails or finds nothing; otherwise one album per returned object, in
		// query order.
		List<PicStreamQueryObject> resObjList = queryPicStreamObject(PicStream_DBFilterType_t.PICSTREAM_QUERY_ALBUM, search, sort);
		
			if(resObjList != null && resObjList.size() != 0)
			{	
				resAlbumList = new ArrayList<PicStreamAlbumFields>();
				for(PicStreamQueryObject obj : resObjList) {
					PicStreamAlbumFields album = obj.getPicStreamAlbum();
					if(album != null)
						resAlbumList.add(album);
				}
			}
		return resAlbumList;
	}
	
	/*
	 * This function takes file path of file to be deleted as an argument and deletes that PicStream file.
	 * 
	 * @return return true if exected successfully else returns false 
	 */
	protected boolean deletePicStream(String file_path)
	{
		// Delegates to the binder; no RPC client is involved here.
		return mBinder.deletePicStream(file_path);
	}
	
	/**
	 * Rotates a PicStream file.
	 * @param filePath the picstream fullfilepath
	 * @param degrees String of degree
	 * @return true if the request is sent successfully.
	 */
	protected boolean rotatePicStream(String filePath,String degrees){
		return mBinder.rotatePicStream( filePath, degrees);
	}

	/**
	 * No longer supported.
	 * 
	 * @param delGlobalFlag ignored
	 * @return always -1
	 */
	@Deprecated
	protected int updatePicStreamGlobalDeleteState(boolean delGlobalFlag)
	{
		return -1;
	}

	/**
	 * A null destination explicitly clears the dir field; thumbnail sync is switched in the same
	 * request. Returns the migration's per-field error, or -100 on any exception,
	 * application-layer ones included.
	 */
	protected int changeMmSyncLocation(final String to, final boolean enableThumbSync) {
		int err = ERROR_CODE_RPC_LAYER;
		
		try {
			Log.i(LOG_TAG, "changeMmSyncLocation() to = " + to + ", enableThumbSync = " + enableThumbSync);
			final MediaMetadataThumbMigrate thumbMigr;
			if (to == null) {
				thumbMigr = MediaMetadataThumbMigrate.newBuilder().clearMmDestDir().build();
			} else {
				thumbMigr = MediaMetadataThumbMigrate.newBuilder().setMmDestDir(to).build();
			}
			
			final UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setMigrateMmThumbDownloadPath(thumbMigr)
					.setEnableMmThumbSync(enableThumbSync)
					.build();
			
			final UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
			getCcdiRpcClient().UpdateSyncSettings(request, response);
			final UpdateSyncSettingsOutput build = response.build();
			
			err = build.getMigrateMmThumbDownloadPathErr();
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "changeMmSyncLocation AppLayerException:", e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "changeMmSyncLocation ProtoRpcException:", e);
		}
		
		return err;
	}
	
	/**
	 * Returns the per-field error for the thumbnail-sync switch, or -100 on any exception,
	 * application-layer ones included.
	 */
	protected int updateMmThumbSyncState(final boolean enable) {
		int err = ERROR_CODE_RPC_LAYER;
		
		try {
			Log.i(LOG_TAG, "updateMmThumbSyncState() enable = " + enable);
			
			final UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setEnableMmThumbSync(enable)
					.build();
			
			final UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
			getCcdiRpcClient().UpdateSyncSettings(request, response);
			final UpdateSyncSettingsOutput build = response.build();
			err = build.getEnableMmThumbSyncErr();
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "changeMmSyncLocation AppLayerException:", e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "changeMmSyncLocation ProtoRpcException:", e);
		}
		
		return err;
	}
	
	/**
	 * Starts as true, so any failed read reports thumbnail sync as enabled.
	 */
	protected boolean isMmThumbSyncEnabled() {
		boolean enabled = true;
		
		try {
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetMmThumbSyncEnabled(true)
					.setOnlyUseCache(true)
					.build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "isMmThumbSyncEnabled() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				
				enabled = build.getMmThumbSyncEnabled();
			}
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "isMmThumbSyncEnabled() AppLayerException, e = " + e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "isMmThumbSyncEnabled() ProtoRpcException, e = " + e);
		}
		
		return enabled;
	}
	
	/**
	 * Null on failure; on success the cached path, which protobuf gives as an empty string when
	 * unset.
	 */
	protected String getMmThumbDownloadPath() {
		String downloadPath = null;
		
		try {
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetMmThumbDownloadPath(true)
					.setOnlyUseCache(true)
					.build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e(LOG_TAG, "getMmThumbDownloadPath() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				downloadPath = build.getMmThumbDownloadPath();
			}
		} catch (AppLayerException e) {
			Log.e(LOG_TAG, "getMmThumbDownloadPath() AppLayerException, e = " + e);
		} catch (ProtoRpcException e) {
			Log.e(LOG_TAG, "getMmThumbDownloadPath() ProtoRpcException, e = " + e);
		}
		
		return downloadPath;
	}


    /**
     * Obtain the media file meta data of media
     * 
     * @return 0 means success, otherwise means failed
     */
    protected int getMetaData(long cloudDeviceId, String selection, String orderBy,
                              int ctntType, ArrayList<HashMap<String, String>> ctntList) {
        // ctntType 1 to 8 selects both the query filter, through getMCAContentType, and how each
        // object is flattened into a string map appended to ctntList; other values query music
        // albums and add nothing. The list is appended to, never cleared, and only when the status
        // is 0.
        int status;
        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request =
                    CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder().setCloudDeviceId(cloudDeviceId)
                            .setSearchField(selection).setSortField(orderBy)
                            .setFilterField(getMCAContentType(ctntType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response =
                    CcdiRpc.MCAQueryMetadataObjectsOutput.newBuilder();

            long startTime = System.currentTimeMillis();
            status = getCcdiRpcClient().MCAQueryMetadataObjects(request, response);
            long endTime = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] getMetaData() cost = " + (endTime - startTime) + ", size: "
                    + response.getContentObjectsCount());

            if (status == 0){
                CcdiRpc.MCAQueryMetadataObjectsOutput output = response.build();
                output.getContentObjectsCount();
                // Music tracks; keys follow Android MediaStore column names. An object without a
                // track part still adds a map with only _id and source.
                if (ctntType == 1) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasMusicTrack()) {
                            media.put("media", "audio");
                            String title = cdo.getMusicTrack().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            media.put("artist", cdo.getMusicTrack().getArtist());
                            media.put("_size", String.valueOf(cdo.getMusicTrack().getFileSize()));
                            String mime = cdo.getMusicTrack().getFileFormat();
                            // The file format is used as an extension for the MIME lookup; an
                            // unknown one stores null. Example: title Song with format mp3 gives
                            // audio/mpeg and the display name Song.mp3.
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            if(cdo.getMusicTrack().hasAlbumName())
                                media.put("album", cdo.getMusicTrack().getAlbumName());
                            if(cdo.getMusicTrack().hasTrackNumber())
                                media.put("track", String.valueOf(cdo.getMusicTrack().getTrackNumber()));
                            media.put("name", cdo.getMusicTrack().getGenre());
                            // Seconds times 1000 in long arithmetic, so 215 s is stored as 215000
                            // ms.
                            media.put("duration", String.valueOf(cdo.getMusicTrack().getDurationSec()*1000L));
                            media.put("album_id", cdo.getMusicTrack().getAlbumRef());
                            media.put("date_modified",String.valueOf(cdo.getMusicTrack().getDateTimeUpdated()));
                            media.put("abs_path", cdo.getMusicTrack().getAbsolutePath());
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 2) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        // Albums use the collection id for _id rather than the object id.
                        media.put("_id", item.getCollectionId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasMusicAlbum()) {
                            media.put("media", "album");
                            media.put("album", cdo.getMusicAlbum().getAlbumName());
                            if(cdo.getMusicAlbum().hasAlbumArtist())
                                media.put("artist", cdo.getMusicAlbum().getAlbumArtist());
                            media.put("album_art", item.getThumbnailUrl());
                            if(cdo.getMusicAlbum().hasAlbumThumbnail())
                                media.put("album_art_id", cdo.getMusicAlbum().getAlbumThumbnail());
                            media.put("numsongs", String.valueOf(cdo.getMusicAlbum().getAlbumTrackcount()));
                            media.put("total_size", String.valueOf(cdo.getMusicAlbum().getAlbumTracksize()));
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 3) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        // Photos follow the same title-plus-extension rule; bucket_id is the
                        // collection id and bucket_display_name the album name.
                        if(cdo.hasPhotoItem()) {
                            media.put("media", "photo");
                            String title = cdo.getPhotoItem().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            String mime = cdo.getPhotoItem().getFileFormat();
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            media.put("thumbnailUrl", item.getThumbnailUrl());
                            if(cdo.getPhotoItem().hasThumbnail())
                                media.put("thumbnailId", cdo.getPhotoItem().getThumbnail());
                            if(cdo.getPhotoItem().hasDimensions())
                                media.put("dimensions", cdo.getPhotoItem().getDimensions());
                            media.put("datetaken", String.valueOf(cdo.getPhotoItem().getDateTime()));
                            media.put("bucket_display_name", cdo.getPhotoItem().getAlbumName());
                            media.put("_size", String.valueOf(cdo.getPhotoItem().getFileSize()));
                            media.put("date_modified",String.valueOf(cdo.getPhotoItem().getDateTimeUpdated()));
                            media.put("bucket_id", item.getCollectionId());
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 4) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.ContentDirectoryObject cdo = item.getCdo();
                        media.put("_id", cdo.getObjectId());
                        media.put("source", String.valueOf(cdo.getSource().getNumber()));
                        if(cdo.hasVideoItem()) {
                            media.put("media", "video");
                            String title = cdo.getVideoItem().getTitle();
                            media.put("_display_name", title);
                            media.put("title", title);
                            media.put("_size", String.valueOf(cdo.getVideoItem().getFileSize()));
                            String mime = cdo.getVideoItem().getFileFormat();
                            media.put("mime_type",MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime));

                            if (title != null && mime != null) {
                                String abs_name = title + "." + mime;
                                media.put("_display_name", abs_name);
                            }

                            media.put("_data", item.getUrl());
                            media.put("thumbnailUrl", item.getThumbnailUrl());
                            if(cdo.getVideoItem().hasThumbnail())
                                media.put("thumbnailId", cdo.getVideoItem().getThumbnail());
                            media.put("bucket_display_name", cdo.getVideoItem().getAlbumName());
                            // Same seconds-to-milliseconds conversion as music tracks.
                            media.put("duration", String.valueOf(cdo.getVideoItem().getDurationSec()*1000L));
                            media.put("date_modified",String.valueOf(cdo.getVideoItem().getDateTimeUpdated()));
                        }
                        ctntList.add(media);
                    }
                } else if (ctntType == 5) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        // Artists and genres come from dedicated fields of the query object, not
                        // from the content directory object, and carry only counts and sizes.
                        MediaMetadata.MusicArtistFields cdo = item.getMusicArtist();
                        media.put("artist", cdo.getArtist());
                        media.put("number_of_albums", String.valueOf(cdo.getAlbumCount()));
                        media.put("number_of_tracks", String.valueOf(cdo.getTrackCount()));
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        ctntList.add(media);
                    }
                } else if (ctntType == 6) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.MusicGenreFields cdo = item.getMusicGenre();
                        media.put("name", cdo.getGenre());
                        media.put("song_count_in_genre", String.valueOf(cdo.getTrackCount()));
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("album_count_in_genre", String.valueOf(cdo.getAlbumCount()));
                        ctntList.add(media);
                    }
                } else if (ctntType == 7) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        // Photo albums are read from the content directory object's photo album,
                        // while video albums (type 8) use the query object's own field; here _id
                        // and bucket_id both get the collection id.
                        MediaMetadata.ImageAlbumFields cdo = item.getCdo().getPhotoAlbum();
                        media.put("bucket_display_name", cdo.getAlbumName());
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("count_in_album", String.valueOf(cdo.getItemCount()));
                        media.put("thumbnailUrl", item.getThumbnailUrl());
                        media.put("_id", item.getCollectionId());
                        media.put("bucket_id", item.getCollectionId());
                        ctntList.add(media);
                    }
                } else if (ctntType == 8) {
                    for (MediaMetadata.MCAMetadataQueryObject item : output.getContentObjectsList()) {
                        HashMap<String, String> media = new HashMap<String, String>();
                        MediaMetadata.VideoAlbumFields cdo = item.getVideoAlbum();
                        media.put("bucket_display_name", cdo.getAlbumName());
                        media.put("total_size", String.valueOf(cdo.getItemTotalSize()));
                        media.put("count_in_album", String.valueOf(cdo.getItemCount()));
                        ctntList.add(media);
                    }
                }
            }
        } catch (AppLayerException e) {
            status = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "getMetaData", e);
            status = ERROR_CODE_RPC_LAYER;
        }

        return status;
    }

    /**
     * Same query as getMetaData without flattening; null on a non-zero status or any exception.
     */
    protected List<MediaMetadata.MCAMetadataQueryObject> getRawMetaData(long cloudDeviceId, String selection, String orderBy, int ctntType) {
        List<MediaMetadata.MCAMetadataQueryObject> content = null;

        try {
            CcdiRpc.MCAQueryMetadataObjectsInput request =
                    CcdiRpc.MCAQueryMetadataObjectsInput.newBuilder().setCloudDeviceId(cloudDeviceId)
                            .setSearchField(selection).setSortField(orderBy)
                            .setFilterField(getMCAContentType(ctntType)).build();

            CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response =
                    CcdiRpc.MCAQueryMetadataObjectsOutput.newBuilder();

            long startTime = System.currentTimeMillis();
            int status = getCcdiRpcClient().MCAQueryMetadataObjects(request, response);
            long endTime = System.currentTimeMillis();

            if (status != 0) {
                Log.e(LOG_TAG, "getRawMetaData() error, errCode = " + status);
            } else {
                Log.i(LOG_TAG, " [PROFILING] getRawMetaData() cost = " + (endTime - startTime)
                        + ", content size = " + response.getContentObjectsCount());
                CcdiRpc.MCAQueryMetadataObjectsOutput output = response.build();
                content = output.getContentObjectsList();
            }

        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "getRawMetaData encountered error, appStatus = " + e.getAppStatus());
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "getRawMetaData", e);
        }

        return content;
    }

    /**
     * Unknown numbers fall back to the music-album filter, the same as 2.
     */
    private MediaMetadata.DBFilterType_t getMCAContentType(int ctntType) {
        MediaMetadata.DBFilterType_t mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;

        switch(ctntType) {
            case 1:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICTRACK;
                break;
            case 2:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICALBUM;
                break;
            case 3:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOITEM;
                break;
            case 4:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOITEM;
                break;
            case 5:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICARTIST;
                break;
            case 6:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_MUSICGENRE;
                break;
            case 7:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOALBUM;
                break;
            case 8:
                mcaCtntType = MediaMetadata.DBFilterType_t.MCA_MDQUERY_VIDEOALBUM;
                break;
            default:
                break;
        }

        return mcaCtntType;
    }


    /**
     * Shared-by-me and shared-with-me are switched together; returns the RPC status from
     * updateSyncSettings.
     */
    protected int updatePhotoSharingSettings(boolean enableSharing) {
        CcdiRpc.UpdateSyncSettingsInput.Builder setting = CcdiRpc.UpdateSyncSettingsInput.newBuilder();
        long userId = this.getUserId();

        setting.setUserId(userId);
        setting.setEnableSharedByMe(enableSharing);
        setting.setEnableSharedWithMe(enableSharing);

        CcdiRpc.UpdateSyncSettingsInput settingInput = setting.build();

        return updateSyncSettings(settingInput);
    }

    /**
     * Null for a null path or a non-zero status. The result pairs the comp id and stored name that
     * the share, unshare and delete calls take; metadata and preview are sent only when non-null.
     * Only ProtoRpcException is caught.
     */
    protected SharedFilesStoredObject sharedFilesStoreFile(String filePath, String metadataDesc, String previewPath) {
        SharedFilesStoredObject result = null;

        if (filePath == null) {
            return result;
        }

        try {
            CcdiRpc.SharedFilesStoreFileInput.Builder request = CcdiRpc.SharedFilesStoreFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setAbsFilePath(filePath);

            if (metadataDesc != null) {
                 request.setOpaqueMetadata(metadataDesc);
            }

            if (previewPath != null) {
                request.setAbsPreviewPath(previewPath);
            }

            CcdiRpc.SharedFilesStoreFileInput input = request.build();
            CcdiRpc.SharedFilesStoreFileOutput.Builder output_builder =
                    CcdiRpc.SharedFilesStoreFileOutput.newBuilder();

            int errCode = getCcdiRpcClient().SharedFilesStoreFile(input, output_builder);

            if (errCode != 0) {
                Log.e(LOG_TAG, "sharedFilesStoreFile() error, errCode = " + errCode);
            } else {
                CcdiRpc.SharedFilesStoreFileOutput output = output_builder.build();
                result = new SharedFilesStoredObject(output.getCompId(), output.getStoredName());
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * -10005 for a negative comp id or a null name or recipient array, before any RPC; otherwise
     * the RPC status, or -100 on a transport failure. Recipients are added in array order.
     */
    protected int sharedFilesShareFile(long compId, String storedName, String[] recipientEmails, boolean isSendMail) {
        int errCode = -10005;

        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        if (recipientEmails == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesShareFileInput.Builder request = CcdiRpc.SharedFilesShareFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName)
                    .setIsSendSharingMail(isSendMail)
                    .clearRecipientEmails();

            if (recipientEmails != null) {
                for (String recipientEmail : recipientEmails) {
                    request.addRecipientEmails(recipientEmail);
                }
            }

            CcdiRpc.SharedFilesShareFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesShareFile(input, output_builder);

            if (errCode != 0) {
                Log.e(LOG_TAG, "sharedFilesShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }

    /**
     * Same checks as sharing, except a null recipient array is allowed and sends an empty
     * recipient list.
     */
    protected int sharedFilesUnShareFile(long compId, String storedName, String[] recipientEmails) {
        int errCode = -10005;

        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesUnshareFileInput.Builder request = CcdiRpc.SharedFilesUnshareFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName)
                    .clearRecipientEmails();

            if (recipientEmails != null) {
                for (String recipientEmail : recipientEmails) {
                    request.addRecipientEmails(recipientEmail);
                }
            }

            CcdiRpc.SharedFilesUnshareFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesUnshareFile(input, output_builder);

            if (errCode != 0) {
                Log.e(LOG_TAG, "sharedFilesUnShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }

    /**
     * -10005 for a negative comp id or null name; otherwise the RPC status or -100.
     */
    protected int sharedFilesDeleteShareFile(long compId, String storedName) {
        int errCode = -10005;

        if (compId < 0) {
            return errCode;
        }

        if (storedName == null) {
            return errCode;
        }

        try {
            CcdiRpc.SharedFilesDeleteSharedFileInput.Builder request = CcdiRpc.SharedFilesDeleteSharedFileInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setCompId(compId)
                    .setStoredName(storedName);

            CcdiRpc.SharedFilesDeleteSharedFileInput input = request.build();
            CcdiRpc.NoParamResponse.Builder output_builder = CcdiRpc.NoParamResponse.newBuilder();

            errCode = getCcdiRpcClient().SharedFilesDeleteSharedFile(input, output_builder);

            if (errCode != 0) {
                Log.e(LOG_TAG, "sharedFilesDeleteShareFile() error, errCode = " + errCode);
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
            errCode = ERROR_CODE_RPC_LAYER;
        }

        return errCode;
    }

    /**
     * Null on a non-zero status or a transport failure; search and sort are set only when
     * non-null.
     */
    private List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuery(CcdiRpc.SyncFeature_t syncFeature, String searchItem, String sortItem) {

        List<CcdiRpc.SharedFilesQueryObject> result = null;

        try {
            CcdiRpc.SharedFilesQueryInput.Builder request = CcdiRpc.SharedFilesQueryInput.newBuilder()
                    .setUserId(this.getUserId())
                    .setSyncFeature(syncFeature);

            if (searchItem != null) {
                request.setSearchField(searchItem);
            }

            if (sortItem != null) {
                request.setSortField(sortItem);
            }

            CcdiRpc.SharedFilesQueryInput input = request.build();
            CcdiRpc.SharedFilesQueryOutput.Builder output_builder = CcdiRpc.SharedFilesQueryOutput.newBuilder();

            int errCode = getCcdiRpcClient().SharedFilesQuery(input, output_builder);

            if (errCode != 0) {
                Log.e(LOG_TAG, "sharedFilesDeleteShareFile() error, errCode = " + errCode);
            } else {
                CcdiRpc.SharedFilesQueryOutput output = output_builder.build();
                result = output.getQueryObjectsList();
            }

        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedByMe(String searchCondition, String sortCondition) {
        return this.sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME, searchCondition, sortCondition);
    }

    protected List<CcdiRpc.SharedFilesQueryObject> sharedFilesQuerySharedWithMe(String searchCondition, String sortCondition) {
        return this.sharedFilesQuery(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME, searchCondition, sortCondition);
    }

    /**
     * Keeps the listener so update-check results can also reach it, then registers it with the
     * binder. Only the latest listener is kept.
     */
    protected int createEventQueue(CcdiClient.OnEventCallbackListener callback)
            throws RpcLayerException {
        mEventCallback = callback;
        return mBinder.createEventQueue(mEventCallback);
    }

    /**
     * Passes the given listener to the binder; mEventCallback is left as it is.
     */
    protected int destroyEventQueue(CcdiClient.OnEventCallbackListener callback)
            throws RpcLayerException {
        return mBinder.destroyEventQueue(callback);
    }

    /**
     * Returns a download handle on success or the negative status; SwUpdateDownloadTask treats any
     * value of 0 or less as failure.
     */
    protected long swUpdateBeginDownload(String appGuid, String appVersion) {
        long status;
        try {
            CcdiRpc.SWUpdateBeginDownloadInput request =
                    CcdiRpc.SWUpdateBeginDownloadInput.newBuilder().setAppGuid(appGuid)
                            .setAppVersion(appVersion).build();

            CcdiRpc.SWUpdateBeginDownloadOutput.Builder response =
                    CcdiRpc.SWUpdateBeginDownloadOutput.newBuilder();

            int status32 = getCcdiRpcClient().SWUpdateBeginDownload(request, response);
            if (status32 < 0) {
                status = status32;
            } else {
                status = response.getHandle();
            }
        } catch (AppLayerException e) {
            status = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "swUpdateBeginDownload", e);
            status = ERROR_CODE_RPC_LAYER;
        }

        return status;
    }


    
 // begin SWUPDATE protobuf RPC definition
    protected int swUpdateEndDownload(long handle, String fileLocation) {
        // Sends the handle and target file location; returns the RPC status, the app status, or
        // -100.
        int errCode = 0;
        try {
            CcdiRpc.SWUpdateEndDownloadInput.Builder requestBuilder = CcdiRpc.SWUpdateEndDownloadInput.newBuilder().setHandle(handle).setFileLocation(fileLocation);
            CcdiRpc.SWUpdateEndDownloadInput req = requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder responseBuilder =  CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().SWUpdateEndDownload(req, responseBuilder);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = ERROR_CODE_RPC_LAYER;
            Log.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
        }
        return errCode;
    }

    /**
     * Only ProtoRpcException is caught; returns the RPC status or -100.
     */
    protected int swUpdateCancelDownload(long handle) {
         int errCode = 0;
         CcdiRpc.SWUpdateCancelDownloadInput.Builder _requestBuilder = CcdiRpc.SWUpdateCancelDownloadInput.newBuilder().setHandle(handle);
         CcdiRpc.SWUpdateCancelDownloadInput req = _requestBuilder.build();
         CcdiRpc.NoParamResponse.Builder _responseBuilder=CcdiRpc.NoParamResponse.newBuilder();
         try {
             errCode = getCcdiRpcClient().SWUpdateCancelDownload(req, _responseBuilder);
         }
         catch (ProtoRpcException ex) {
             errCode = ERROR_CODE_RPC_LAYER;
             Log.e(LOG_TAG, "swUpdateCancelDownload", ex);
         }
         return errCode;
    }
    
    /**
     * On a non-negative status, seven output fields are copied into the caller's JSON object. The
     * caller must pass a non-null object to see them, since an object created here is not
     * returned. A JSON put failure gives -100.
     */
    protected int swUpdateCheck(String appGuid, String appVersion, boolean withCacheFileName, JSONObject response){
        int errCode = 0;
        try {
        	CcdiRpc.SWUpdateCheckInput req;
        	// With the flag set, update-cache is explicitly requested; otherwise the field is left
        	// unset.
        	if (true == withCacheFileName) {
	            CcdiRpc.SWUpdateCheckInput.Builder requestBuilder = CcdiRpc.SWUpdateCheckInput.newBuilder().clearUpdateCache().setAppGuid(appGuid).setAppVersion(appVersion).setUpdateCache(true);
	            req = requestBuilder.build();
        	} else {
        		CcdiRpc.SWUpdateCheckInput.Builder requestBuilder = CcdiRpc.SWUpdateCheckInput.newBuilder().setAppGuid(appGuid).setAppVersion(appVersion);
        		req = requestBuilder.build();
        	}

            CcdiRpc.SWUpdateCheckOutput.Builder responseBuilder = CcdiRpc.SWUpdateCheckOutput.newBuilder();
            errCode = getCcdiRpcClient().SWUpdateCheck(req, responseBuilder);
            if (errCode >= 0) {
                if (response == null) {
                    response = new JSONObject();
                }
                response.put("UpdateMask", responseBuilder.getUpdateMask());
                response.put("LatestAppVersion", responseBuilder.getLatestAppVersion());
                response.put("LatestCcdVersion", responseBuilder.getLatestCcdVersion());
                response.put("AppSize", responseBuilder.getAppSize());
                response.put("ChangeLog", responseBuilder.getChangeLog());
                response.put("IsQA", responseBuilder.getIsQa());
                response.put("IsInfraDownload", responseBuilder.getIsInfraDownload());
            }
        } catch (AppLayerException e) {
            L.e(LOG_TAG, e.getMessage());
            errCode = e.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = ERROR_CODE_RPC_LAYER;
            Log.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
        } catch (JSONException e) {
            e.printStackTrace();
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }
    
    /**
     * Registers the current CCD version, then checks the given app and returns its update mask, 0
     * meaning none. Failures throw an update exception: a registration failure as -1, -9610 as it
     * is, -9611 as 4 on a walled-garden network and as it is otherwise, and any other status
     * except -14325 as 3; -14325 yields mask 0. The JSON object must be non-null because the
     * results are read back from it.
     */
    protected long swUpdateCheckApp(String appGuid, String appVersion, boolean withCacheFileName, final JSONObject response) throws AcerCloudUpdateException {
    	long updateMask = 0;
    	String latestAppVersion = null;
    	String latestCcdVersion = null;
    	String ccdVersion = null;
    	
        int errCode = 0;
        
        // With the portal, the version comes from the installed com.galdador.ccd package, and its
        // absence is an error with code -1. Without the portal, a fixed version is used.
        boolean usePortal = Utils.isUsePortal(mContext);
        if (usePortal) {
	        try {
	            PackageManager pm = mContext.getPackageManager();
	            PackageInfo pinfo = pm.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
	            ccdVersion = pinfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	            throw new AcerCloudUpdateException("check udpate error", -1);
	        }
        } else {
        	ccdVersion = "3.3.0.2001";
        }
        L.i(LOG_TAG, "set ccdVersion: " + ccdVersion);
        // The CCD version is registered before every check; a failure throws -1 and the check is
        // not attempted.
        errCode = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion);
        if (errCode != 0) {
        	L.e(LOG_TAG, "set ccd version error!");
            throw new AcerCloudUpdateException("check udpate error", -1);
        }
        
        errCode = swUpdateCheck(appGuid, appVersion, withCacheFileName, response);
        if (errCode == 0) {
            try {
                 updateMask = response.getLong("UpdateMask");
                 latestAppVersion  = response.getString("LatestAppVersion");
                 latestCcdVersion = response.getString("LatestCcdVersion");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (updateMask != 0) {
                // Versions are compared part by part as numbers, so "3.10.0" is above "3.9.0". An
                // app version above the server's clears the mask. The ccd version is compared only
                // when the app version is not above the server's.
                if (compareVersion(appVersion, latestAppVersion) > 0) {
                    Log.i(LOG_TAG, "app version is larger than server, treat as NO_UPDATE");
                    updateMask = 0;
                } else {
                    if (compareVersion(ccdVersion, latestCcdVersion) > 0) {
                        Log.i(LOG_TAG, "ccd version is larger than server, treat as NO_UPDATE");
                        updateMask = 0;
                    }
                }
            }
            
        } else {
            if (-9610 == errCode) {
                Log.i(LOG_TAG, "UPDATE FAIL FOR VPL_ERR_SSL");
                throw new AcerCloudUpdateException("check udpate error", errCode);
            } else if (-9611 == errCode) {
                NetworkUtility network = new NetworkUtility(mContext);
                if (network.isWalledGardenConnection()) {
                    errCode = 4;
                    Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 but with unauthronized network present"
                            + ", map error code to SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
                    throw new AcerCloudUpdateException("check udpate error", errCode);
                } else {
                    Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611 with normal network present, broadcast to application layer!");
                    throw new AcerCloudUpdateException("check udpate error", errCode);
                }
            } else if (-14325 != errCode) {
                errCode = 3;
                throw new AcerCloudUpdateException("check udpate error", errCode);
            } else {
                Log.i(LOG_TAG, "swUpdateCheck returns -14325");
                updateMask = 0;
                
            }
        }
        return updateMask;
    }

    // Compares dot-separated versions part by part, numerically where both parts are digits; a
    // missing part counts as "0", so "1.0" equals "1.0.0".
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Example: "1.2" against "1.2.1" pads the missing part to "0" and returns -1; "1a"
            // against "2" compares as strings. BigInteger lets digit runs longer than a long still
            // compare.
            int c = (p.matches("\\d+") && q.matches("\\d+")) ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
    
    /**
     * The first title skips the check and reports 0. Without network the check is deferred through
     * its flag and the receiver. Otherwise the CCD package is checked as an app under the fixed
     * GUID; mask bit 2 or 8 gives 1, bit 1 or 4 gives 2, neither gives 0, and an update exception
     * passes its code through. The listener gets the result, and the event callback gets -3, -4 or
     * -5 for 1, 2 or 5.
     */
    private void swUpdateCheckCcd() {
        if (mTitleId.equals("0000000602000001")) {
            L.i(LOG_TAG, "skip ccd update check");
            if (mInitListener != null) {
                mInitListener.onUpdateResult(0);
            }
        } else {
            boolean ret  = mNetworkUtility.isNetworkConnected();
            if (!ret) {
                L.i(LOG_TAG, "no network connection, pending ccd update check");
                mIsNeedToCheckCcd = true;
                registerNetworkBroadcastReceiver();
            } else {
                L.i(LOG_TAG, "start ccd update check");

                String ccdVersion = null;
                boolean usePortal = Utils.isUsePortal(mContext.getApplicationContext());
                try {
                    if (usePortal) {
                        PackageManager pm = mContext.getPackageManager();
                        PackageInfo pinfo = pm.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
                        ccdVersion = pinfo.versionName;
                    } else {
                        ccdVersion = "3.3.0.2001";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // With no ccd package installed, the listener gets -1, the code that
                    // swUpdateCheckApp reports for it, and no check runs.
                    if (mInitListener != null) {
                        mInitListener.onUpdateResult(-1);
                    }
                    return;
                }
                L.i(LOG_TAG, "ccdVersion: " + ccdVersion + ", mUsePortal: " + usePortal);
                
                JSONObject rsp = new JSONObject();
                int updateBit = 0;
                
                try {
                    // Example: mask 10 (8 + 2) gives 1 and mask 5 (4 + 1) gives 2; critical bits
                    // are tested first, so mask 3 gives 1.
                    long updateInfo = swUpdateCheckApp("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion, false, rsp);
                    if ((2L == (2L & updateInfo)) ||
                            (8L == (8L & updateInfo))) {
                        // mark as critical
                        updateBit = 1;
                    } else if ((1L == (1L & updateInfo)) ||
                            (4L == (4L & updateInfo))) {
                        // mark as optional
                        updateBit = 2;
                    }
                } catch (AcerCloudUpdateException e) {
                    L.i(LOG_TAG, "ccd update check error: " + e.getMessage());
                    updateBit = e.getErrorCode();
                }

                if (mInitListener != null) {
                    mInitListener.onUpdateResult(updateBit);
                }
                if (mEventCallback != null) {
                    if (updateBit == 1) {
                        try {
                            mEventCallback.onFindSdkUpdate(-3);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (updateBit == 2) {
                        try {
                            mEventCallback.onFindSdkUpdate(-4);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (updateBit == 5) {
                        try {
                            mEventCallback.onFindSdkUpdate(-5);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                L.i(LOG_TAG, "check ccd update: " + updateBit);
            }
        }
	}
    
    /**
     * On a non-negative status, writes bytes transferred, total size and the state's enum number
     * into the caller's JSON object, which the download task reads back.
     */
    protected int swUpdateGetDownloadProgress(long handle, JSONObject response){
        int errCode = 0;
        try {
           CcdiRpc.SWUpdateGetDownloadProgressInput.Builder requestBuilder = CcdiRpc.SWUpdateGetDownloadProgressInput.newBuilder().setHandle(handle);
           CcdiRpc.SWUpdateGetDownloadProgressInput req = requestBuilder.build();
           CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder responseBuilder = CcdiRpc.SWUpdateGetDownloadProgressOutput.newBuilder();
           errCode = getCcdiRpcClient().SWUpdateGetDownloadProgress(req, responseBuilder);
           if(errCode>=0) {
               if(response == null) {
                   response = new JSONObject();
               }
               response.put("BytesTransferredCnt", responseBuilder.getBytesTransferredCnt());
               response.put("TotalTransferSize", responseBuilder.getTotalTransferSize());
               response.put("DownloadState", responseBuilder.getState().getNumber());
           }
       }
       catch(AppLayerException e) {
           errCode = e.getAppStatus();
       }
       catch(ProtoRpcException ex) {
           errCode = ERROR_CODE_RPC_LAYER;
           Log.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
       }
       catch(JSONException e) {
           e.printStackTrace();
           errCode = ERROR_CODE_RPC_LAYER;
       }
       return errCode;
       
    }

    /**
     * Returns the RPC status, the app status, or -100; called before every update check and every
     * download.
     */
    protected int swUpdateSetCcdVersion(String ccdGuid, String ccdVersion){
        int errCode = 0;
        try {
            CcdiRpc.SWUpdateSetCcdVersionInput.Builder requestBuilder = CcdiRpc.SWUpdateSetCcdVersionInput.newBuilder().setCcdGuid(ccdGuid).setCcdVersion(ccdVersion);
            CcdiRpc.SWUpdateSetCcdVersionInput req = requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().SWUpdateSetCcdVersion(req, responseBuilder);
        }catch(AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = ERROR_CODE_RPC_LAYER;
            Log.e(LOG_TAG, "swUpdateSetCcdVersion", ex);
        }
        return errCode;
    }

    /**
     * Returns the RPC status, the app status, or -100.
     */
    protected int remoteSwUpdate(long userId, long deviceId) {
        int errCode = 0;
        try {
            CcdiRpc.RemoteSwUpdateMessageInput.Builder _requestBuilder = CcdiRpc.RemoteSwUpdateMessageInput.newBuilder()
                    .setTargetDeviceId(deviceId).setUserId(userId);
            CcdiRpc.RemoteSwUpdateMessageInput req = _requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder _responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().RemoteSwUpdateMessage(req, _responseBuilder);
            Log.i(LOG_TAG, "remoteSwUpdate() userId = " + userId + ", deviceId = " + deviceId + ", errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = ERROR_CODE_RPC_LAYER;
            Log.e(LOG_TAG, "remoteSwUpdate", ex);
        }
        return errCode;
    }
    
	/**
	 * Each call takes the next counter value as its request id, so the first is 131073, starts a
	 * task on the thread pool where available, records it, and returns the id at once while the
	 * task runs.
	 */
	protected String downloadAppUpdateToDestinationPath(
			String destinationPath, FileTransfer.OnTransferProgressListener listener) throws AcerCloudException {
		
		// only the known titles may download their update
		if (!(mTitleId.equals("0000000602000001")
				|| mTitleId.equals("0000000602000004")
				|| mTitleId.equals("0000000602000002")
				|| mTitleId.equals("0000000602000003")
				|| mTitleId.equals("0000000602000005")
				|| mTitleId.equals("0000000602000008")
				|| mTitleId.equals("0000000602000009"))) {
			throw new AcerCloudIllegalStateException("invalid application Title ID");
		}
		String requestId;
		// mDownloadIndex grows by one on every call and is never reset here, so ids stay unique
		// for this object.
		requestId = String.valueOf(mDownloadIndex += 1L);
		SwUpdateDownloadTask subTask = new SwUpdateDownloadTask(
				requestId,destinationPath, listener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			subTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		}else{
			subTask.execute("");
		}
		mTransferTaskPool.put(requestId, subTask);
		return requestId;
	}
	
	/**
	 * Null throws an argument exception and an unknown id throws with code 404. An id without the
	 * bit, or a task already cancelled, gives false. Non-numeric text raises
	 * NumberFormatException, rethrown as a generic exception with its message.
	 */
	protected boolean cancelAppUpdateRequestByRequestId (String requestId)
			throws AcerCloudException {
		try {

			if (requestId == null) {
				throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
			}

			long id = Long.valueOf(requestId);

			// Example: 131073 is 0x20001, so the bit is set; an id of 5 lacks it and returns
			// false.
			if ((id & 0x00020000) != 0x00020000)
				return false;
			
			SwUpdateDownloadTask task = mTransferTaskPool.get(requestId);

			if (task == null) {
				throw new AcerCloudNetworkException("requestId does not exist.",
						404);
			}

			if(task.isCancelled()){
				L.i(LOG_TAG,"the task is cancelled or cancelling");
				return false;
			}else{
				return task.cancel(true);
			}

		} catch (AcerCloudException e) {
			throw e;
		} catch (Exception e) {
			L.e(LOG_TAG,"Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		}
	}
	
	/**
	 * Same id checks as cancelling, except a missing bit throws 404 instead of returning false.
	 * Returns a snapshot of the task's public fields.
	 */
	protected FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(
			String requestId) throws AcerCloudException {

		if (requestId == null) {
			throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
		}

		long id = Long.valueOf(requestId);

		if ((id & 0x00020000) != 0x00020000){
			throw new AcerCloudNetworkException("requestId does not exist.",
					404);
		}
		SwUpdateDownloadTask task = mTransferTaskPool.get(requestId);
		if (task == null) {
			throw new AcerCloudNetworkException("requestId does not exist.",
					404);
		}

		FileTransfer.RequestStatus status = new FileTransfer.RequestStatus();
		status.id = task.requestId;
		status.status = task.status;
		status.totalSize = task.totalSize;
		status.transferredSize = task.transferredSize;
		
		// A finished task is removed on its first status query, so querying the same id again
		// throws 404.
		if (task.getStatus() == AsyncTask.Status.FINISHED) {
			mTransferTaskPool.remove(requestId);
		}

		return status;
	}
	
	/**
	 * Background mode runs the check on the calling thread and returns its update bit; otherwise
	 * it only starts the update activity for this package and title and returns 3.
	 */
	protected int checkAppUpdate(Activity activity, boolean bgCheckOnly) throws AcerCloudException {
		int state = 3;
		
		if (bgCheckOnly) {
			state = bgCheckAppUpdate(activity);
		} else {
			Intent checkUpdate = new Intent(activity, SoftwareUpdateActivity.class);
			checkUpdate.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", activity.getPackageName());
			checkUpdate.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
			checkUpdate.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
			activity.startActivity(checkUpdate);
		}
		
		return state;
	}
	
	/**
	 * Returns 3 for a finishing activity, and also 3 after deferring the check when there is no
	 * network. Otherwise, in portal mode it checks the CCD package under the fixed GUID first,
	 * then the app itself, except for the first title in portal mode where the second check is
	 * skipped. Bit 2 gives 1 and bit 1 gives 2, and the combined bit goes to UpdateCheckUtils.
	 */
	private int bgCheckAppUpdate(Activity activity) throws AcerCloudException {
		// check portal, then app
		int state = 3;
		
		mCheckUpdateAppActivity = activity;
		
		if (mCheckUpdateAppActivity.isFinishing()) {
			return 3;
		}
		
		boolean ret  = mNetworkUtility.isNetworkConnected();
		if (!ret) {
			L.i(LOG_TAG, "no network connection, pending app update check");
			mIsNeedToCheckApp = true;
			registerNetworkBroadcastReceiver();
		} else {
			L.i(LOG_TAG, "start app update check");
			
			String guid = getAppGuid();
			if (guid == null) {
				throw new AcerCloudIllegalStateException("invalid application Title ID");
			}
	
			boolean usePortal = Utils.isUsePortal(mContext.getApplicationContext());
			String pack = mContext.getPackageName();
			String version = InnerUtils.getPackageVersionName(mContext, pack);
			String ccdVersion = null;
			if (usePortal) {		
				ccdVersion = InnerUtils.getPackageVersionName(mContext, "com.galdador.ccd");
			} else {
				ccdVersion = "3.3.0.2001";
			}
			
			int updateBit = 3;
			try {
				JSONObject rsp = new JSONObject();
				long updateInfo = 0;
				int portalUpdateBit = 0;
				
				L.i(LOG_TAG, "check portal, isUsePortal: " + usePortal);
				if (usePortal) {
					updateInfo = swUpdateCheckApp("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion, false, rsp);
			
					if (2L == (2L & updateInfo)) {
						portalUpdateBit = 1;
					} else if (1L == (1L & updateInfo)) {
						portalUpdateBit = 2;
					} else {
						portalUpdateBit = 0;
					}
					
					// OR keeps a true seen in any earlier response, while the versions are
					// overwritten with the latest ones.
					mCheckUpdateIsQA = (mCheckUpdateIsQA || rsp.optBoolean("IsQA", false));
					mIsInfraDownload = (mIsInfraDownload || rsp.optBoolean("IsInfraDownload", false));
					mLatestAppVersion = rsp.getString("LatestAppVersion");
					mLatestCcdVersion = rsp.getString("LatestCcdVersion");
					L.i(LOG_TAG, "check portal, app version: " + ccdVersion + ", latestAppVersion: " + mLatestAppVersion
							+ ", latestCcdVersion: " + mLatestCcdVersion);
				}
				L.i(LOG_TAG, "check portal update: " + portalUpdateBit);
			
				int appUpdateBit = 0;
				// Here the app check runs with the app's own GUID and installed version; its mask
				// can also raise the portal bit just below.
				if (!(usePortal && mTitleId.equals("0000000602000001"))) {
					updateInfo = swUpdateCheckApp(guid, version, false, rsp);
					if (2L == (2L & updateInfo)) {
						appUpdateBit = 1;
					} else if (1L == (1L & updateInfo)) {
						appUpdateBit = 2;
					} else {
						appUpdateBit = 0;
					}
					
					mCheckUpdateIsQA = (mCheckUpdateIsQA || rsp.optBoolean("IsQA", false));
					mIsInfraDownload = (mIsInfraDownload || rsp.optBoolean("IsInfraDownload", false));
					mLatestAppVersion = rsp.getString("LatestAppVersion");
					mLatestCcdVersion = rsp.getString("LatestCcdVersion");
					L.i(LOG_TAG, "check app, app version: " + version + ", latestAppVersion: " + mLatestAppVersion
							+ ", latestCcdVersion: " + mLatestCcdVersion);
					
					// In portal mode an optional portal result is raised to 1 when the app's mask
					// has bit 8.
					if (usePortal && (portalUpdateBit == 2) &&
							(8L == (8L & updateInfo))) {
						
						portalUpdateBit = 1;
						L.i(LOG_TAG, "portal is optional and ccd update bit is critical, change portal to critical");
					}
					
				} else {
					// for update ccd, the guid is the device guid, it is unnecessary to check twice
					appUpdateBit = portalUpdateBit;
				}
				L.i(LOG_TAG, "check app update: " + appUpdateBit);
			
				// Outside portal mode the app bit is the result. In portal mode the first matching
				// rule wins: both 0 gives 0, then any 1 gives 1, then any 2 gives 2, then any 5
				// gives 5. Example: portal 2 and app 0 gives 2.
				updateBit = appUpdateBit;
				if (usePortal) {
					if ((portalUpdateBit == 0) && (appUpdateBit == 0)) {
						// no update
						updateBit = 0;
					} else if ((portalUpdateBit == 1) || (appUpdateBit == 1)) {
						// critical update
						updateBit = 1;
					} else if ((portalUpdateBit == 2) || (appUpdateBit == 2)) {
						// optional update
						updateBit = 2;
					} else if ((portalUpdateBit == 5) || (appUpdateBit == 5)) {
						updateBit = 5;
					}
				}
			} catch (AcerCloudUpdateException e) {
				L.i(LOG_TAG, "update check error: " + e.getMessage());
				// An update exception skips the rest, and its code, such as 3 or 4 from
				// swUpdateCheckApp, becomes the result; a JSON error leaves the starting 3.
				updateBit = e.getErrorCode();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The result is handed on together with the sticky QA, infra-download and version
			// fields set above.
			if (mUpdateCheckerUtils == null) {
				mUpdateCheckerUtils = new UpdateCheckUtils(activity, this, mTitleId);
			}
			mUpdateCheckerUtils.handleUpdateResult(updateBit, mCheckUpdateIsQA, mIsInfraDownload, mLatestAppVersion, mLatestCcdVersion);
			state = updateBit;
		}	
		return state;
	}


    /**
     * Does nothing while already registered, so pending CCD and app checks share one receiver.
     */
    private void registerNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver == null) {
            mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mNetworkChangeBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Does nothing when not registered; deInitSDK and the receiver itself both call it.
     */
    private void unregisterNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeBroadcastReceiver);
            mNetworkChangeBroadcastReceiver = null;
        }
    }

    /**
     * Asks the service to run its background tasks now; returns the RPC status, the app status, or
     * -100.
     */
    protected int forceBackgroundTCPPing() {
        int errCode = ERROR_CODE_RPC_LAYER;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput.newBuilder().setPerformBackgroundTasks(true)
                    .build();
            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
            errCode = getCcdiRpcClient().UpdateSystemState(input, outputBuilder);
            Log.i(LOG_TAG, "forceBgTCPPing() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "forceBackgroundTCPPing", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }
    
    /**
     * Reports that the device is on a different network; returns the RPC status, the app status,
     * or -100.
     */
    protected int reportDifferentNetwork() {
        int errCode = ERROR_CODE_RPC_LAYER;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput.newBuilder().setReportDifferentNetwork(true)
                    .build();
            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
            errCode = getCcdiRpcClient().UpdateSystemState(input, outputBuilder);
            Log.i(LOG_TAG, "reportDifferentNetwork: UpdateSystemState() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "reportDifferentNetwork()", e);
            errCode = ERROR_CODE_RPC_LAYER;
        }
        return errCode;
    }

    /**
     * -1 on any failure, including an AppLayerException, which is swallowed; keepMediaServerAwake
     * treats -1 as no proxy.
     */
    protected int getProxyAgentPort() {
        int port = -1;

        try {
            CcdiRpc.GetSystemStateInput input = CcdiRpc.GetSystemStateInput.newBuilder().setGetNetworkInfo(true).build();
            CcdiRpc.GetSystemStateOutput.Builder outputBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();
            int returnCode = getCcdiRpcClient().GetSystemState(input, outputBuilder);

            if (returnCode < 0) {
                Log.e(LOG_TAG, "GetSystemState() error. errCode = " + returnCode);
            } else {
                CcdiRpc.GetSystemStateOutput output = outputBuilder.build();
                port = output.getNetworkInfo().getProxyAgentPort();
            }
        } catch (AppLayerException e) {

        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "getSyncStatus", e);
        }
        return port;
    }
    
    /**
     * Sends a GET to the local proxy on the loopback address with the device id in its keepAwake
     * command path and returns the HTTP status code. 0 is returned when the port is unknown or the
     * request fails.
     */
    protected long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        try {
            long timeStart = System.currentTimeMillis();
            int proxyPort = getProxyAgentPort();
            if (proxyPort == -1) {
                L.e(LOG_TAG, "proxy agent port: " + proxyPort);
                return 0;
            }
            
            HttpClient client = new DefaultHttpClient();

            HttpGet request = new HttpGet();
            
            // Sixteen lowercase hex digits, zero-padded; device id 255 becomes 00000000000000ff.
            String hexCloudId = String.format("%016x", cloudDeviceId);
            
            StringBuilder url = new StringBuilder();
            url.append("http://127.0.0.1:").append(proxyPort).append("/cmd/").append(hexCloudId).append("/keepAwake");
            
            L.i(LOG_TAG, "url: " + url.toString());
            request.setURI(new URI(url.toString()));
 
            HttpResponse response = client.execute(request);
            long timeEnd = System.currentTimeMillis();
            long duration = timeEnd - timeStart;
            L.i(LOG_TAG, " [PROFILING] total time: " + duration);

            /* Checking response */
            return response.getStatusLine().getStatusCode();
 
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Only -9611 is remapped, to -9032, and only on a walled-garden network; every other code
     * passes through unchanged.
     */
    private int correctErrorCodeIfNeeded(Context context, int errCode) {
        if (errCode == -9611) {
            NetworkUtility networkUtility = new NetworkUtility(context);
            
            if (networkUtility.isWalledGardenConnection()) {
                Log.i(LOG_TAG, "correctErrorCodeIfNeeded(): isWalledGardenConnection is true, errCode = " + errCode);
                errCode = -9032;
            }
        }
        
        return errCode;
    }
    
    /**
     * Cache-only. Null on failure; otherwise one item per status entry, copying only the optional
     * fields that are present and leaving the rest at their defaults.
     */
    protected ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> getApplicationUpgradeStatus(String serviceTitleId) {
        ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> ret = null;

        try {
            CcdiRpc.GetApplicationUpgradeStatusInput input = CcdiRpc.GetApplicationUpgradeStatusInput.newBuilder()
                    .setUserId(getUserId()).setTitleId(serviceTitleId).setOnlyUseCache(true).build();
            CcdiRpc.GetApplicationUpgradeStatusOutput.Builder outputBuilder =
                    CcdiRpc.GetApplicationUpgradeStatusOutput.newBuilder();
            int returnCode = getCcdiRpcClient().GetApplicationUpgradeStatus(input, outputBuilder);

            if (returnCode < 0) {
                Log.e(LOG_TAG, "getApplicationUpgradeStatus() failed");
            } else {
                ret = new ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail>();
                CcdiRpc.GetApplicationUpgradeStatusOutput output = outputBuilder.build();
                for (int i = 0; i < output.getUpgradeStatusCount(); i++) {
                    CcdiRpc.UpgradeStatusDetails details = output.getUpgradeStatus(i);
                    PremiumServiceApi.ApplicationUpgradeStatusDetail item = new PremiumServiceApi.ApplicationUpgradeStatusDetail();
                    if (details.hasUpgradeStatus())
                        item.status = details.getUpgradeStatus();
                    if (details.hasExpirationDate())
                        item.expirationDate = details.getExpirationDate();
                    if (details.hasItemReferenceId())
                        item.itemReferenceId = details.getItemReferenceId();

                    ret.add(item);
                }
            }
        } catch (AppLayerException e) {
            Log.e(LOG_TAG, "AppLayerException", e);
            ret = null;
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "ProtoRpcException", e);
            ret = null;
        }

        return ret;
    }

    
    /**
     * Null or empty suffix, body or method is rejected before any RPC; exceptions become IO
     * exceptions. Unlike createAccount this sets the user id and does not correct the status.
     */
    protected CcdiClient.HttpBaseResponse sendInfraHttpRequest(String urlSuffix, String postData, String method) throws AcerCloudException {
        if ((null == urlSuffix) || (urlSuffix.length() <= 0) || (null == postData) ||
                (postData.length() <= 0) || (null == method) || (method.length() <= 0)) {
            throw new AcerCloudIllegalArgumentException("invalid parameter");
        } else {
            try {
                CcdiRpc.InfraHttpRequestInput request = CcdiRpc.InfraHttpRequestInput.newBuilder()
                        .setUserId(getUserId())
                        .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                        .setSecure(true)
                        .setPrivilegedOperation(false)
                        .setMethod(getOpsRequestMethod(method))
                        .setUrlSuffix(urlSuffix)
                        .setPostData(postData)
                        .build();
                CcdiRpc.InfraHttpRequestOutput.Builder outputBuilder = CcdiRpc.InfraHttpRequestOutput.newBuilder();
                int errCode = getCcdiRpcClient().InfraHttpRequest(request, outputBuilder);

                CcdiRpc.InfraHttpRequestOutput output = outputBuilder.build();
                CcdiClient.HttpBaseResponse httpresp = new CcdiClient.HttpBaseResponse();
                httpresp.errCode = errCode;
                httpresp.httpResponseCode = output.getResponseCode();
                httpresp.httpResponse = output.getHttpResponse();
                L.i(LOG_TAG, "got response. suffix = " + urlSuffix + ", errCode = " + errCode
                        + ", httpRespCode = " + httpresp.httpResponseCode
                        + ", response = " + httpresp.httpResponse);
                return httpresp;
            } catch (AppLayerException e) {
                L.e(LOG_TAG, "AppLayerException", e);
                throw new AcerCloudIOException(e.getMessage());
            } catch (ProtoRpcException e) {
                L.e(LOG_TAG, "ProtoRpcException", e);
                throw new AcerCloudIOException(e.getMessage());
            }
        }
    }
    
    /**
     * Matches case-insensitively; anything other than GET, an unknown method such as PUT included,
     * is sent as POST.
     */
    private CcdiRpc.InfraHttpRequestMethod_t getOpsRequestMethod(String method) {
        CcdiRpc.InfraHttpRequestMethod_t ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST;

        if ((null == method) || (method.length() <= 0)) {
            L.e(LOG_TAG, "invalid method, use http post by default");
            // do nothing, use the default one
        } else if (method.equalsIgnoreCase("POST")) {
            ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST;
        } else if (method.equalsIgnoreCase("GET")) {
            ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_GET;
        }

        return ret;
    }
    
    /**
     * Get the version code of current SDK.
     * 
     * @return The version code current sdk
     */
    public int getSdkVersionCode() {
        // 0 when the binder call fails.
        int versionCode = 0;
        try {
            versionCode = mBinder.getSdkVersionCode();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Get the version name of current SDK.
     * 
     * @return The version name current sdk
     */
    public String getSdkVersionName() {
        // Null when the binder call fails.
        String versionName = null;
        try {
            versionName = mBinder.getSdkVersionName();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Call CCD to generate acceptedPairingToken for specific iot devices.
     * 
     * @return PairingToken for given HardwareId
     */
    protected String getPairingTokenOfIotDevice(String hardwareId, String password) throws AcerCloudIOException {
        // The hardware id is sent as its UTF-8 bytes and an empty password is treated like none.
        // An AppLayerException throws with its status; a negative status, a missing token or a
        // transport failure returns null.
        String ret = null;
        try {
            // request
            CcdiRpc.CreateAcceptedPairingTokenInput.Builder inputBuilder = CcdiRpc.CreateAcceptedPairingTokenInput.newBuilder()
                    .setHardwareInfo(ByteString.copyFromUtf8(hardwareId)).setUserId(getUserId()) ;
            if ((password != null) && (password.length() > 0)) {
            	inputBuilder.setPassword(password);
            }
            CcdiRpc.CreateAcceptedPairingTokenInput input = inputBuilder.build();

            // call
            CcdiRpc.CreateAcceptedPairingTokenOutput.Builder outputBuilder = CcdiRpc.CreateAcceptedPairingTokenOutput
                    .newBuilder();
            int errCode = getCcdiRpcClient().CreateAcceptedPairingToken(input, outputBuilder);

            // response
            if (errCode < 0) {
                Log.e(LOG_TAG, "GetApprovedPairingToken");
            } else {
                CcdiRpc.CreateAcceptedPairingTokenOutput output = outputBuilder.build();
                if (output.hasPairingToken()) {
                    ret = output.getPairingToken();
                }
            }
        } catch (AppLayerException e) {
            e.printStackTrace();
            throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Acts on the first connectivity broadcast that finds the network up: it runs the pending
     * checks on a new thread and unregisters itself at once, so later changes are ignored until a
     * check registers it again.
     */
    private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (mNetworkUtility.isNetworkConnected()) {
                    // The checks make RPC calls, so they run on a separate thread rather than in
                    // onReceive; each flag is cleared after its check has run.
                    new Thread() {
                        public void run() {
                            if (mIsNeedToCheckCcd) {
                                swUpdateCheckCcd();
                                mIsNeedToCheckCcd = false;
                            }

                            if (mIsNeedToCheckApp) {
                                try {
                                    bgCheckAppUpdate(mCheckUpdateAppActivity);
                                } catch (AcerCloudException e) {
                                    e.printStackTrace();
                                }
                                mIsNeedToCheckApp = false;
                            }
                        }
                    }.start();

                    // Unregistered immediately, before the thread has finished its checks.
                    unregisterNetworkBroadcastReceiver();
                }
            }
        }
    }
    
    
    
    /**
     * Runs one app-update download: register the CCD version, check for an update, begin the
     * download, poll progress once a second until success, interruption, failure or cancellation,
     * then place the file. The public fields are what checkAppUpdateRequestStatusByRequestId
     * copies.
     */
    private class SwUpdateDownloadTask extends AsyncTask<String, Long, Integer> {
        public String requestId = null;
        /**
         * Starts at 8 and becomes 4 only after a successful download and file placement, or 16
         * when the download is interrupted.
         */
        public int status = 8;
        public long totalSize = -1;
        public long transferredSize = -1;

        private String mFileLocation = null;
        private FileTransfer.OnTransferProgressListener mListener = null;

        public SwUpdateDownloadTask(String rId, String fileLocation, FileTransfer.OnTransferProgressListener cb){
            requestId = rId;
            mFileLocation = fileLocation;
            mListener = cb;
        }

        @Override
        protected Integer doInBackground(String... args) {
            // Early returns of 8 leave the status field at its starting 8 as well.
            String guid = getAppGuid();
            if (null == guid) {
                return 8;
            }
            
            String currentVersion = null;
            String version = null;
            
            // When the portal is used, the CCD version comes from the installed "com.galdador.ccd"
            // package. A missing package in either lookup aborts with 8.
            boolean usePortal = Utils.isUsePortal(mContext.getApplicationContext());

            /* Get current app version */
            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                version = pinfo.versionName;
                
                // In portal mode a missing CCD package aborts with 8 through the same catch as a
                // missing app package.
                if (usePortal == true) {
                    PackageInfo ccdInfo = mContext.getPackageManager().getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
                    currentVersion = ccdInfo.versionName;
                } else
                    currentVersion = "3.3.0.2001";
                
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return 8;
            }
            
            /* Setting Ccd version */
            int rv = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", currentVersion);

            if (rv != 0) {
                Log.e(LOG_TAG, "CCD FAIL: SWUpdateSetCcdVersion rv = "
                        + rv);
                return 8;
            }

            int ret = 8;
            int state = 8;
            JSONObject swUpdateResult = new JSONObject();
           
            
            // A check status other than 0 returns 8 without starting a download. On 0 the latest
            // app version is downloaded; the update mask is not consulted.
            if (swUpdateCheck(guid, version, false, swUpdateResult) == 0) {
                String newVersion = null;
                try {
                    newVersion = swUpdateResult.getString("LatestAppVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 8;
                }

                // A handle of 0 or less is a failure code from swUpdateBeginDownload.
                long handle = swUpdateBeginDownload(guid, newVersion);
                if (handle <= 0)
                    return ret;

                
                if (swUpdateGetDownloadProgress(handle, swUpdateResult) == 0) {
                    try {
                        totalSize = swUpdateResult.getLong("TotalTransferSize");
                        transferredSize = swUpdateResult.getLong("BytesTransferredCnt");
                        state = swUpdateResult.getInt("DownloadState");
                        if (mListener != null) {
                            // publishProgress(0, total) becomes onStart on the main thread; later
                            // (1, transferred) becomes onProgress.
                            this.publishProgress(0L, totalSize);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // download states: 4 = success, 5 = interrupted, 2 = failed
                    while (4 != state){
                        // End states are tested before sleeping, so a terminal state read by the
                        // last poll exits without another wait.
                        if (5 == state) {
                                status = 16;
                                Log.e(LOG_TAG,"Download Interrupted!");
                                break;
                            } 
                            else if (2 == state) {
                                status = 8;
                                Log.e(LOG_TAG,"Download Failed!");
                                break;
                            }
                            
                            
                            try {
                                Thread.sleep(PROGRESS_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        // Cancellation is noticed only after a sleep, so up to one interval can
                        // pass. The service download is then cancelled and the state set to 5, or
                        // to 2 with status 8 when cancelling fails.
                        if(isCancelled()){
                            rv = swUpdateCancelDownload(handle);
                            state = 5;
                            Log.i(LOG_TAG,"swUpdateCancelDownload return code = " + rv);
                            if (rv < 0){
                                status = 8;
                                state = 2;
                            }
                            break;
                        }
                        
                        // A failed progress read cancels the service download; if that cancel
                        // succeeds the loop keeps polling the same handle.
                        if (swUpdateGetDownloadProgress(handle, swUpdateResult)== 0){
                            try {
                                totalSize = swUpdateResult.getLong("TotalTransferSize");
                                transferredSize = swUpdateResult.getLong("BytesTransferredCnt");
                                state = swUpdateResult.getInt("DownloadState");
                                if (mListener != null) {
                                    this.publishProgress(1L, transferredSize);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            rv = swUpdateCancelDownload(handle);
                            Log.i(LOG_TAG,"swUpdateCancelDownload return code = " + rv);
                            if (rv < 0) {
                                status = 8;
                                state = 2;
                                break;
                            }
                        }
                    }
                    
                }else
                    return ret;
                
                // Only success places the file: parent dirs are created first, and a failing
                // end-download turns status into 8. An empty location skips placement but still
                // reports 4.
                if (4 == state) {
                    status = 4;
                    if (!TextUtils.isEmpty(mFileLocation)) {
                        File outputFile = new File(mFileLocation);

                        if (!outputFile.getParentFile().exists()) {
                            outputFile.getParentFile().mkdirs();
                        }
                        
                        if (swUpdateEndDownload(handle, mFileLocation) != 0) {
                            status = 8;
                        }
                    }
                }
                // ret takes the status field, so interruption returns 16 and failure 8.
                ret = status;
            }else
                return  ret;
            
            return ret;
        }
        /**
         * progress[0] selects the callback: 0 means start with the total size, anything else means
         * progress with bytes so far.
         */
        @Override
        protected void onProgressUpdate(Long... progress) {
            L.i(LOG_TAG);
            if (mListener != null) {
                if( progress[0] == 0 ) {
                    mListener.onStart(requestId, progress[1]);
                }
                else {
                    mListener.onProgress(requestId, progress[1]);
                }
            }
        }

        /**
         * Receives doInBackground's result, which equals the status field except on early returns
         * of 8.
         */
        @Override
        protected void onPostExecute(Integer result) {
            L.i(LOG_TAG);
            if (mListener != null) {
                mListener.onFinish(requestId, result);
            }
        }

        /**
         * Both cancel callbacks report 16. From API 11 the framework calls this one; the
         * no-argument form below serves older versions, and onPostExecute is not called for a
         * cancelled task.
         */
        @Override
        protected void onCancelled(Integer result) {
            L.i(LOG_TAG);
            if (mListener != null) {
                mListener.onFinish(requestId, 16);
            }
        }

        @Override
        protected void onCancelled() {
            L.i(LOG_TAG);
            if (mListener != null) {
                mListener.onFinish(requestId, 16);
            }
        }
    }

    /**
     * Checks for a bound client up to 25 times at 200 ms intervals, about 5 s in all. Cancellation
     * is checked before each step, so a cancelled task never fetches the domain or runs the CCD
     * check. While forceNotReady is set, the bound branch is never taken and the task ends with
     * false.
     */
    private class InitSdkTask extends AsyncTask<Object, Integer, Boolean> {
        private String mInfraDomain;
        @Override
        protected Boolean doInBackground(Object... arg0) {
            // Stays true unless the task is cancelled or the last poll also finds the service
            // unbound.
            Boolean ret = true;
        	for (int timesToWaitFor = 0 ; timesToWaitFor < INIT_POLLING_COUNT ; timesToWaitFor++) {
        		try {
        			Thread.sleep(INIT_POLLING_TIME);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
        		if(isCancelled()) {
        			ret = false;
        			break;
        		}
        		// Once bound, the domain is fetched without a user id and the CCD check runs,
        		// which may call onUpdateResult before onResult is delivered; then polling stops.
        		if (isBound() && ! mBinder.forceNotReady ) {
        			if(isCancelled()) {
        				ret = false;
        				break;
        			} else {
            			mInfraDomain = getInfraDomainName(false);
        			}
        			if(isCancelled()) {
        				ret = false;
        				break;
        			} else {
            			swUpdateCheckCcd();
        			}
        			break;
        		} else if (timesToWaitFor == INIT_POLLING_COUNT - 1) {
        			ret = false;
        		}
        	}
            return ret;
        }

        /**
         * After deInitSDK nothing is reported and mInitSdkTask keeps pointing at this finished
         * task, which the next initSDK replaces. A timeout still reports 0, and a fetched domain
         * decides between 0 and -2 as ACT_PROD_DOMAIN describes.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if(mIsDeInit) {
                L.w(LOG_TAG, "SDK was de-initialized, won't return result to application");
            } else {
                int ret = 0;
                if(!result) {
                    L.w(LOG_TAG, "SDK initiation timeout, still return SDK_INIT_OK to application and leave error handling to core");
                } else if (mInfraDomain != null) {
                    if (mInfraDomain.contains(ACT_PROD_DOMAIN)) {
                	    if (mTitleId.equals("000000060200000B"))
               		        ret = -2;
        	        } else {
        		        ret = 0;
        	        }
                }
                mInitListener.onResult(ret);
                mInitSdkTask = null;
            }
        }
    };
}
