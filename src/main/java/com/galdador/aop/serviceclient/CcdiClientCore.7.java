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
import android.text.TextUtils;
import android.util.Log;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import com.google.protobuf.ByteString;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore
{
    private final CcdiClientRemoteBinder mClient;
    private final Context mContext;
    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;
    private NetworkUtility mNetworkUtility = null;
    private Activity mCheckUpdateAppActivity = null;
    /**
     * These pending-check flags are consumed by the network receiver once connectivity returns.
     */
    private boolean mIsNeedToCheckCcd = false;
    private boolean mIsNeedToCheckApp = false;

    private final String mTitleId;
    
    private InitSdkTask mInitSdkTask = null;
    /**
     * Once set, InitSdkTask stops sending its result to the listener.
     */
    private boolean mIsDeInit = false;
    
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver = null;

    /**
     * The null check keeps at most one receiver registered. Unregistering nulls the field, so the
     * receiver can be registered again later.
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
     * The guard avoids calling unregisterReceiver on a receiver that isn't registered, which
     * Android rejects with IllegalArgumentException.
     */
    private void unregisterNetworkBroadcastReceiver() {
        if (mNetworkChangeBroadcastReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeBroadcastReceiver);
            mNetworkChangeBroadcastReceiver = null;
        }
    }

    /**
     * An AppLayerException yields its app status. Transport failures map to -100, the same value
     * the method starts with.
     */
    protected int forceBackgroundTCPPing() {
        int errCode = -100;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput.newBuilder().setPerformBackgroundTasks(true)
                    .build();
            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
            errCode = getCcdiRpcClient().UpdateSystemState(input, outputBuilder);
            Log.i("CcdiClientCore", "forceBgTCPPing() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "forceBackgroundTCPPing", e);
            errCode = -100;
        }
        return errCode;
    }
    
    /**
     * Same error mapping as forceBackgroundTCPPing, but the request asks for the different-network
     * report instead.
     */
    protected int reportDifferentNetwork() {
        int errCode = -100;
        try {
            CcdiRpc.UpdateSystemStateInput input = CcdiRpc.UpdateSystemStateInput.newBuilder().setReportDifferentNetwork(true)
                    .build();
            CcdiRpc.UpdateSystemStateOutput.Builder outputBuilder = CcdiRpc.UpdateSystemStateOutput.newBuilder();
            errCode = getCcdiRpcClient().UpdateSystemState(input, outputBuilder);
            Log.i("CcdiClientCore", "reportDifferentNetwork: UpdateSystemState() errCode = " + errCode);
        } catch (AppLayerException e) {
            errCode = e.getAppStatus();
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "reportDifferentNetwork()", e);
            errCode = -100;
        }
        return errCode;
    }

    /**
     * Returns -1 on a negative return code or any exception. keepMediaServerAwake treats -1 as no
     * port.
     */
    protected int getProxyAgentPort() {
        int port = -1;

        try {
            CcdiRpc.GetSystemStateInput input = CcdiRpc.GetSystemStateInput.newBuilder().setGetNetworkInfo(true).build();
            CcdiRpc.GetSystemStateOutput.Builder outputBuilder = CcdiRpc.GetSystemStateOutput.newBuilder();
            int returnCode = getCcdiRpcClient().GetSystemState(input, outputBuilder);

            if (returnCode < 0) {
                Log.e("CcdiClientCore", "GetSystemState() error. errCode = " + returnCode);
            } else {
                CcdiRpc.GetSystemStateOutput output = outputBuilder.build();
                port = output.getNetworkInfo().getProxyAgentPort();
            }
        } catch (AppLayerException e) {

        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "getSyncStatus", e);
        }
        return port;
    }
    
    /**
     * Returns the HTTP status from the proxy's keepAwake command. It returns 0 when the port is
     * unknown or the request fails.
     */
    protected long keepMediaServerAwake(long cloudDeviceId) throws AcerCloudException {
        try {
            long timeStart = System.currentTimeMillis();
            int proxyPort = getProxyAgentPort();
            if (proxyPort == -1) {
                L.e("CcdiClientCore", "proxy agent port: " + proxyPort);
                return 0;
            }
            
            HttpClient client = new DefaultHttpClient();

            HttpGet request = new HttpGet();
            
            // %016x zero-pads to 16 lowercase hex digits, so id 255 becomes "00000000000000ff"; a
            // negative id prints as its two's complement, so -1 becomes "ffffffffffffffff".
            String hexCloudId = String.format("%016x", cloudDeviceId);
            
            StringBuilder url = new StringBuilder();
            url.append("http://127.0.0.1:").append(proxyPort).append("/cmd/").append(hexCloudId).append("/keepAwake");
            
            L.i("CcdiClientCore", "url: " + url.toString());
            request.setURI(new URI(url.toString()));
 
            HttpResponse response = client.execute(request);
            long timeEnd = System.currentTimeMillis();
            // The timing includes the port lookup RPC as well as the HTTP call, because timeStart
            // is taken before it.
            long duration = timeEnd - timeStart;
            L.i("CcdiClientCore", " [PROFILING] total time: " + duration);

            /* Checking response */
            int status_code = response.getStatusLine().getStatusCode();
            return status_code;
 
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
     * Only -9611 is remapped, and only when the connection is a walled garden; every other code
     * passes through unchanged.
     */
    private int correctErrorCodeIfNeeded(Context context, int errCode) {
        if (errCode == -9611) {
            NetworkUtility networkUtility = new NetworkUtility(context);
            
            if (networkUtility.isWalledGardenConnection()) {
                Log.i("CcdiClientCore", "correctErrorCodeIfNeeded(): isWalledGardenConnection is true, errCode = " + errCode);
                errCode = -9032;
            }
        }
        
        return errCode;
    }
    
    /**
     * Reads only the cached status. It returns null on any failure and an empty list when the call
     * succeeds with no entries; fields absent in a detail keep their defaults.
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
                Log.e("CcdiClientCore", "getApplicationUpgradeStatus() failed");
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
            Log.e("CcdiClientCore", "AppLayerException", e);
            ret = null;
        } catch (ProtoRpcException e) {
            Log.e("CcdiClientCore", "ProtoRpcException", e);
            ret = null;
        }

        return ret;
    }

    
    /**
     * All three arguments must be non-null and non-empty, and postData is required even for GET. A
     * negative RPC code is returned in errCode, not thrown. The output is still built, so its
     * fields then hold protobuf defaults. Only exceptions become AcerCloudIOException.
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
                L.i("CcdiClientCore", "got response. suffix = " + urlSuffix + ", errCode = " + errCode
                        + ", httpRespCode = " + httpresp.httpResponseCode
                        + ", response = " + httpresp.httpResponse);
                return httpresp;
            } catch (AppLayerException e) {
                L.e("CcdiClientCore", "AppLayerException", e);
                throw new AcerCloudIOException(e.getMessage());
            } catch (ProtoRpcException e) {
                L.e("CcdiClientCore", "ProtoRpcException", e);
                throw new AcerCloudIOException(e.getMessage());
            }
        }
    }
    
    /**
     * Matching ignores case. Any method other than GET, including PUT, falls back to POST; only a
     * null or empty method is logged.
     */
    private CcdiRpc.InfraHttpRequestMethod_t getOpsRequestMethod(String method) {
        CcdiRpc.InfraHttpRequestMethod_t ret = CcdiRpc.InfraHttpRequestMethod_t.INFRA_HTTP_METHOD_POST;

        if ((null == method) || (method.length() <= 0)) {
            L.e("CcdiClientCore", "invalid method, use http post by default");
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
        // An RPC failure yields 0 here, and null from getSdkVersionName.
        int versionCode = 0;
        try {
            versionCode = mClient.getSdkVersionCode();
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
        String versionName = null;
        try {
            versionName = mClient.getSdkVersionName();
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
        // An AppLayerException is rethrown together with its app status. A negative code, a
        // ProtoRpcException, or a reply without a token gives null. An empty password is left out
        // of the request instead of being sent.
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
                Log.e("CcdiClientCore", "GetApprovedPairingToken");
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
     * Fires on the first broadcast that finds the network connected. It runs the pending checks on
     * a new thread, away from the main thread that delivers onReceive, and then unregisters
     * itself. mNetworkUtility must be set before any broadcast arrives.
     */
    private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (mNetworkUtility.isNetworkConnected()) {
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

                    // Unregistering happens right after the thread starts, not after the checks
                    // finish. Each pending flag is cleared only once its check has run.
                    unregisterNetworkBroadcastReceiver();
                }
            }
        }
    }
    
    
    
    /**
     * The result is 4 when the download reached state 4 and any requested file was written, 16
     * when it was interrupted, and 8 otherwise. A user cancel goes through onCancelled rather than
     * onPostExecute.
     */
    private class SwUpdateDownloadTask extends AsyncTask<String, Long, Integer> {
        public String requestId = null;
        /**
         * Stays at 8 unless the download loop or the end-of-download step changes it.
         */
        public int status = 8;
        /**
         * These sizes stay -1 until a progress read succeeds.
         */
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
            // A null guid aborts with 8 before any RPC is made.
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

            // Any nonzero result aborts before the update check, so no download starts.
            if (rv != 0) {
                Log.e("CcdiClientCore", "CCD FAIL: SWUpdateSetCcdVersion rv = "
                        + rv);
                return 8;
            }

            int ret = 8;
            int state = 8;
            JSONObject swUpdateResult = new JSONObject();
           
            
            // "LatestAppVersion" is read only after a 0 return. The same JSON object is reused for
            // the progress fields later.
            if (swUpdateCheck(guid, version, false, swUpdateResult) == 0) {
                String newVersion = null;
                try {
                    newVersion = swUpdateResult.getString("LatestAppVersion");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 8;
                }

                // Zero or negative handles count as failure and return 8, since ret is still 8
                // here.
                long handle = swUpdateBeginDownload(guid, newVersion);
                if (handle <= 0)
                    return ret;

                
                // If the first progress read fails to parse, state stays 8, which is none of 4, 5
                // or 2, so the loop keeps polling instead of stopping.
                if (swUpdateGetDownloadProgress(handle, swUpdateResult) == 0) {
                    try {
                        totalSize = swUpdateResult.getLong("TotalTransferSize");
                        transferredSize = swUpdateResult.getLong("BytesTransferredCnt");
                        state = swUpdateResult.getInt("DownloadState");
                        if (mListener != null) {
                            this.publishProgress((Long)0L, (Long)totalSize);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // download states: 4 = success, 5 = interrupted, 2 = failed
                    while (4 != state){
                        if (5 == state) {
                                status = 16;
                                Log.e("CcdiClientCore","Download Interrupted!");
                                break;
                            } 
                            else if (2 == state) {
                                status = 8;
                                Log.e("CcdiClientCore","Download Failed!");
                                break;
                            }
                            
                            
                            try {
                                // The one-second sleep limits polling to about one progress query
                                // per second. An interrupt is ignored, and cancellation is checked
                                // next.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        // Cancellation is checked after each sleep, so a cancel is seen within
                        // about one second; a cancel forces state 5, and a failed cancel forces
                        // state 2, so neither is taken as success.
                        if(isCancelled()){
                            rv = swUpdateCancelDownload(handle);
                            state = 5;
                            Log.i("CcdiClientCore","swUpdateCancelDownload return code = " + rv);
                            if (rv < 0){
                                status = 8;
                                state = 2;
                            }
                            break;
                        }
                        
                        if (swUpdateGetDownloadProgress(handle, swUpdateResult)== 0){
                            try {
                                totalSize = swUpdateResult.getLong("TotalTransferSize");
                                transferredSize = swUpdateResult.getLong("BytesTransferredCnt");
                                state = swUpdateResult.getInt("DownloadState");
                                if (mListener != null) {
                                    this.publishProgress((Long)1L, (Long)transferredSize);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            rv = swUpdateCancelDownload(handle);
                            Log.i("CcdiClientCore","swUpdateCancelDownload return code = " + rv);
                            if (rv < 0) {
                                status = 8;
                                state = 2;
                                break;
                            }
                        }
                    }
                    
                }else
                    return ret;
                
                // The download is only ended into a file when mFileLocation is non-empty, and
                // missing parent directories are created first. With an empty location, status
                // stays 4 and no file is written.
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
                ret = status;
            }else
                return  ret;
            
            return ret;
        }
        @Override
        protected void onProgressUpdate(Long... progress) {
            L.i("CcdiClientCore");
            if (mListener != null) {
                // The first element marks the kind of update: 0 means start, carrying the total
                // size, and anything else means progress, carrying the bytes transferred so far.
                if( progress[0] == 0 ) {
                    mListener.onStart(requestId, progress[1]);
                }
                else {
                    mListener.onProgress(requestId, progress[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            L.i("CcdiClientCore");
            if (mListener != null) {
                mListener.onFinish(requestId, result);
            }
        }

        /**
         * Both cancel callbacks report 16, so the listener gets a single onFinish with 16
         * whichever one AsyncTask calls.
         */
        @Override
        protected void onCancelled(Integer result) {
            L.i("CcdiClientCore");
            if (mListener != null) {
                mListener.onFinish(requestId, 16);
            }
        }

        @Override
        protected void onCancelled() {
            L.i("CcdiClientCore");
            if (mListener != null) {
                mListener.onFinish(requestId, 16);
            }
        }
    }

    /**
     * Checks for a bound client up to 25 times at 200 ms intervals, about 5 s in all. Cancellation
     * is checked before each step, so a cancelled task never fetches the domain or runs the CCD
     * check. While forceReady is set, the bound branch is never taken and the task ends with
     * false.
     */
    private class InitSdkTask extends AsyncTask<Object, Integer, Boolean> {
        private String mInfraDomain;
        @Override
        protected Boolean doInBackground(Object... arg0) {
            Boolean ret = true;
        	for (int timesToWaitFor = 0 ; timesToWaitFor < 25 ; timesToWaitFor++) {
        		try {
        			Thread.sleep(200);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
        		if(isCancelled()) {
        			ret = false;
        			break;
        		}
        		if (isBound() && ! mClient.forceReady ) {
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
        		} else if (timesToWaitFor == 24) {
        			ret = false;
        		}
        	}
            return ret;
        }

        /**
         * AsyncTask skips this method when the task was cancelled, so a cancelled init never
         * reaches the listener. After de-init, the result is dropped and mInitSdkTask is left set.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if(mIsDeInit) {
                L.w("CcdiClientCore", "SDK was de-initialized, won't return result to application");
            } else {
                int ret = 0;
                // A timeout or cancel still reports 0. Only a domain containing the vendor string,
                // combined with that exact title id, yields -2.
                if(!result) {
                    L.w("CcdiClientCore", "SDK initiation timeout, still return SDK_INIT_OK to application and leave error handling to core");
                } else if (mInfraDomain != null) {
                    if (mInfraDomain.contains("cloud.vendor.example")) {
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
    
    /**
     * Runs startCcdiService and then bindService on a separate thread, so neither call blocks the
     * caller.
     */
    private class InitThread extends Thread {
        CcdiClientRemoteBinder mThreadBinder = null;
        String mThreadTitleId = null;
        boolean mThreadFgMode = false;
        public InitThread(CcdiClientRemoteBinder binder, String titleId, boolean fgMode){
            mThreadBinder = binder;
            mThreadTitleId = titleId;
            mThreadFgMode = fgMode;
        }
        public void run(){
            mThreadBinder.startCcdiService();
            mThreadBinder.bindService(mThreadTitleId, mThreadFgMode);
        }
    };


}
