package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import org.json.JSONObject;

class CcdiClientCore {

    private static final String LOG_TAG = "CcdiClientCore";
    
    private static final String ACT_PROD_DOMAIN = "cloud.vendor.example";
    
    /**
     * Used when the transport itself throws ProtoRpcException, as distinct from an application
     * status carried by AppLayerException.
     */
    protected static final int ERROR_CODE_RPC_LAYER = -100;
    
    private static final int INIT_POLLING_COUNT = 25;
    private static final long INIT_POLLING_TIME = 200; // 200 ms
    
    private final Context mContext;
    private final String mTitleId;
    private final CcdiClientRemoteBinder mClient;

    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;

    private NetworkUtility mNetworkUtility = null;

    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool = null;

    private UpdateCheckUtils mUpdateCheckerUtils = null;
    
    private static final long DOWNLOAD_STARTING_VALUE = 128 * 1024L; // 128KB
    private long mDownloadIndex = DOWNLOAD_STARTING_VALUE;
    private static final long PROGRESS_INTERVAL = 1 * 1000L; // 1 sec.

    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    private Activity mCheckUpdateAppActivity = null;

    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;

    private boolean mIsNeedToCheckCcd = false;
    private boolean mIsNeedToCheckApp = false;

    private CcdiClient.OnEventCallbackListener mEventCallback = null;
    private InitSdkTask mInitSdkTask = null;
    private boolean mIsDeInit = false;

    protected CcdiClientCore(final Context c, final String titleId, final CcdiClientRemoteBinder binder) {
        this.mContext = c;
        this.mTitleId = titleId;
        this.mClient = binder;
        mTransferTaskPool = new HashMap<String, SwUpdateDownloadTask>();

        mNetworkUtility = new NetworkUtility(mContext);
    }

    private CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        return mClient.getCcdiRpcClient();
    }
        
    // Maps the title id to the application GUID, null if unknown.
    private String getAppGuid() {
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
     * The listener is required and is stored before any work starts. The deinit flag is cleared
     * here so a new init follows an earlier deInitSDK.
     */
    protected void initSDK(CcdiClient.OnSDKInitListenerWithUpdateCheck listener, boolean isForegroundMode) throws AcerCloudIllegalArgumentException {
        if(listener == null) {
            throw new AcerCloudIllegalArgumentException("instener cannot be null");
        }
        mInitListener = listener;
        mIsDeInit = false;

        InitThread InitThread = new InitThread(mClient, mTitleId, isForegroundMode);
        InitThread.start();

        // A task that is still RUNNING is kept. A finished one is replaced, because an AsyncTask
        // instance can execute only once. InitThread is still started on every call.
        if(mInitSdkTask == null || mInitSdkTask.getStatus() != AsyncTask.Status.RUNNING){
            mInitSdkTask = new InitSdkTask();
            // From API 11, execute() runs tasks one at a time on a shared serial thread. The
            // thread pool executor keeps this task from waiting behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= 11) {
                mInitSdkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                mInitSdkTask.execute("");
            }  
        }
    }

    /**
     * The flag is set before the receiver is unregistered. The init task is cancelled only while
     * RUNNING; cancel(true) may interrupt its worker thread.
     */
    protected void deInitSDK(){
        mIsDeInit = true;
        unregisterNetworkBroadcastReceiver();
        if(mInitSdkTask != null && mInitSdkTask.getStatus() == AsyncTask.Status.RUNNING){
            mInitSdkTask.cancel(true);
        }
    }

    private class InitThread extends Thread{

        CcdiClientRemoteBinder mThreadBinder = null;
        String mThreadTitleId = null;
        boolean mThreadFgMode = false;

        public InitThread(CcdiClientRemoteBinder client, String titleId, boolean isFgMode){
            mThreadBinder = client;
            mThreadTitleId = titleId;
            mThreadFgMode = isFgMode;
        }
        
        @Override
        public void run(){
            // The service is started before bind is attempted. Both calls run on this thread, not
            // the caller's.
            mThreadBinder.startCcdiService();

            mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);
        }
    }
    
    public boolean isBound(){
        boolean isBound = false;
        if(mClient != null){
            isBound = mClient.isBound();
        }
        return isBound;
    }
    
    /**
     * Name, email and password are URL-encoded as UTF-8. If that throws, every field not yet
     * encoded keeps its raw text. countryCode and language are appended as given.
     */
    protected CcdiClient.HttpBaseResponse createAccount(String firstName, String lastName, String email, String password, String countryCode, String language) {

    	String encodedFirstName = firstName;
    	String encodedLastName = lastName;
    	String encodedEmail = email;
    	String encodedPassword = password;
    	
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

        // The password is not part of this log line; keep it out.
        Log.i(LOG_TAG, "create account form data: firstName = " + firstName + ", lastName = " + lastName + ", email = " + email + ", countryCode = " + countryCode + ", language = " + language);
        
        try {
            CcdiRpc.InfraHttpRequestInput.Builder inputBuilder = CcdiRpc.InfraHttpRequestInput.newBuilder()
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true)
                    .setPrivilegedOperation(false)
                    .setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
                    .setUrlSuffix("json/registerAutoActivate")
                    .setPostData(postData);
            CcdiRpc.InfraHttpRequestInput requestBuilder = inputBuilder.build();
            
            CcdiRpc.InfraHttpRequestOutput.Builder inputBuild = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            // Returns null if the RPC layer throws ProtoRpcException. On AppLayerException, the
            // response carries only errCode, without HTTP fields.
            int errCode = getCcdiRpcClient().InfraHttpRequest(requestBuilder, inputBuild);
            // This call maps its code through correctErrorCodeIfNeeded. The other requests in this
            // class return raw codes.
            errCode = correctErrorCodeIfNeeded(mContext, errCode);

            CcdiRpc.InfraHttpRequestOutput httpOutput = inputBuild.build();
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
     * accountId is appended without URL encoding. The RPC error code is overridden by a
     * "statusCode" field in the JSON body when present. A body that does not parse gives -1, and a
     * transport failure gives ERROR_CODE_RPC_LAYER.
     */
    protected int resendActivationMail(String accountId) {
    	String postData = "userEmail=";
    	postData = postData + accountId;
        
        int errCode = 0;
        
        try {
            CcdiRpc.InfraHttpRequestInput.Builder inputBuilder = CcdiRpc.InfraHttpRequestInput.newBuilder()
                    .setService(CcdiRpc.InfraHttpService_t.INFRA_HTTP_SERVICE_OPS)
                    .setSecure(true)
                    .setPrivilegedOperation(false)
                    .setMethod(CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST)
                    .setUrlSuffix("json/resendconfirmemail?struts.enableJSONValidation=true")
                    .setPostData(postData);
            CcdiRpc.InfraHttpRequestInput requestBuilder = inputBuilder.build();
            
            CcdiRpc.InfraHttpRequestOutput.Builder inputBuild = CcdiRpc.InfraHttpRequestOutput.newBuilder();
            errCode = getCcdiRpcClient().InfraHttpRequest(requestBuilder, inputBuild);

            CcdiRpc.InfraHttpRequestOutput httpOutput = inputBuild.build();
            
            String httpResponse = httpOutput.getHttpResponse();
			// An empty or whitespace-only body leaves the RPC error code unchanged.
			if(httpResponse!=null && httpResponse.trim().length() > 0) {
				try {
    				Log.i(LOG_TAG, httpResponse);
    				// Keeps only the span from the first '{' to the last '}', so a body like
    				// x{"statusCode":0}y parses as {"statusCode":0}. With no '{', indexOf gives
    				// -1, substring throws, and the catch below returns -1.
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
     * A negative value from getUserId is an error code and goes out as the exception message. 0
     * means no player is logged in. Any positive id means logged in.
     */
    protected boolean isLoggedIn() throws AcerCloudException {
        long userId = getUserId();
        if (userId < 0) {
            throw new AcerCloudException(String.valueOf(userId));
        }
        return userId != 0;
    }

    /**
     * Returns the first player's user id, or 0 when there are no players. Failures return a
     * negative code: the GetSystemState result, the app status, or ERROR_CODE_RPC_LAYER.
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
     * Returns null both on any failure and when no player exists, so callers cannot tell the two
     * apart.
     */
    protected String getAccountId() {
        String userId = null;
        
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
                    userId = output.getPlayers().getPlayers(0).getAccountId();
                }
            }
        } catch (AppLayerException e) {
           
        } catch (ProtoRpcException e) {
            Log.e(LOG_TAG, "getAccountId", e);
        }
        return userId;
    }
    
    /**
     * getUserId runs inside the builder, so each call makes an extra GetSystemState RPC before
     * LinkDevice.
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
    
    protected int unlinkDevice(long deviceId) {
        int errCode = 0;
        
        try {
            Log.i(LOG_TAG, "unlinkDevice by ID begin");
            long timeA = System.currentTimeMillis();

            // Same request as unlinkDevice(), with the target limited to deviceId.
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
     * Does nothing and returns 0 if already logged in. A failed login-state check returns that
     * check's code. Steps in order: optional data cleanup, root folder creation, mobile network
     * state, performLogin, sync location, device link. Any link failure logs the account out
     * again, so login never ends with an unlinked device.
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
            // The exception message is the numeric code that isLoggedIn built with String.valueOf,
            // so Integer.valueOf turns it back into the same code.
            errCode = Integer.valueOf(e.getMessage());
            return errCode;
        }
        
        boolean isUsePortal = Utils.isUsePortal(mContext);

        NetworkUtility util=new NetworkUtility(mContext);
        // On relogin the rename and the background cleanup task are skipped. The task is launched
        // only when the rename reports true.
        if(!isRelogin && Utils.renameCloudDataRootFolderForCleanUp(mContext)){
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("bundle_process_type", 178);

            Utils.launchBackgroundTask(mContext, isUsePortal, serviceIntent);
        }
        CcdSdkDefines.createAcerCloudRootFolder();
        
        long longStartTime = System.currentTimeMillis();
        updateMobileNetworkState(util.is3GConnected());
        long longEnd3GTime = System.currentTimeMillis();
        
        errCode = performLogin(username, password, isTermsAccepted);
        long longEndLogin = System.currentTimeMillis();
        
        if (errCode < 0) {
            L.e(LOG_TAG, "Failed to log in, result = " + errCode);
        } else {
            String cachePath = InnerUtils.getExternalStorageDirectory(mContext.getApplicationContext());

			// From API 19, when more than one external cache dir is reported, index 1 is used.
			// With a single entry, cachePath keeps the InnerUtils value unchanged.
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
				// Below API 19 the path is built by hand, e.g. "/sdcard" becomes
				// "/sdcard/Android/data/<package>/cache". The slash is added first so the segments
				// never run together.
				if (cachePath != null) {
					if (!cachePath.endsWith("/")) { cachePath = cachePath + "/"; }
					cachePath = String.format("%sAndroid/data/%s/cache", cachePath, mContext.getApplicationInfo().packageName);
				}
			}
            
			// "/users" is appended only to a non-null path. A null path is still passed to
			// changeMmSyncLocation.
			if (cachePath != null) {
            	cachePath += "/users";
            }
            changeMmSyncLocation(cachePath, true);      
            
            if (util.isWifiConnected()) {
            	Intent intent = new Intent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED");
            	mContext.sendBroadcast(intent);
            }
            
            String name = String.format("%s %s", Build.MANUFACTURER, Build.MODEL); 
            String deviceClass = InnerUtils.isTablet(mContext) ? "Tablet" : "Phone";  
            boolean hasCamera = true;
            
            errCode = linkDevice(name, deviceClass, hasCamera);
            long longEndLinkDeviceTime = System.currentTimeMillis();
            
            // The two specific codes and every other negative code all end in logout and differ
            // only in the log line. errCode still holds the link failure, not the logout result,
            // so the caller sees why linking failed.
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
                	String titleid = null;
                	
                    // When no branch matches, pkgName and titleid stay null. updateAppState is
                    // reached only if the version lookup still returns non-null. The state string
                    // is "titleid:version".
                    if (Utils.isUsePortal(mContext)) {
                        L.v(LOG_TAG, "UsePortal is true, set forground mode with MEDIA_ALL.");
                        pkgName = "com.galdador.ccd";
                        titleid = "0000000602000001";
                        
                    } else if ("com.galdador.c5photo".equals(mContext.getPackageName()) || "com.galdador.c5music".equals(mContext.getPackageName()) ||
							"com.galdador.c5video".equals(mContext.getPackageName())) {
						L.i(LOG_TAG, "UsePortal is false, set forground mode with " + pkgName);
						pkgName = mContext.getPackageName();
                        titleid = mTitleId;
					} else {
						L.w(LOG_TAG, "The application doesn't need to sync metadata, skip to report foreground.");
					}

                    String version = InnerUtils.getPackageVersionName(mContext, pkgName);
                    if (version != null) {
                        updateAppState (titleid + ":" + version, true);
                    } else {
                        L.w(LOG_TAG, "cannot retrieve application version name");
                    }

                    Intent ccdintent = new Intent("com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT");
                    mContext.sendBroadcast(ccdintent);
                    
                    Intent signInIntent = new Intent("com.galdador.ccd.action.ACTION_SIGN_IN_ACERCLOUD"); 
                    mContext.sendBroadcast(signInIntent);
                    
                    String aopDataSyncPermission = mContext.getString(R.string.aop_data_sync_permission);
                    // LOGIN_FINISH is sent only when the permission string is non-empty, and then
                    // only to receivers holding that permission.
                    if (!TextUtils.isEmpty(aopDataSyncPermission)) {
                        Intent loginIntent = new Intent("com.galdador.ccd.action.LOGIN_FINISH");
                        mContext.sendBroadcast(loginIntent, aopDataSyncPermission);
                    }
                    L.i(LOG_TAG, "Succeed to login, sync data set to updated.");
                    // The sync-data flag is set only after a successful link, never on a failed
                    // login.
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
}
