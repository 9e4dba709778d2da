package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the CCDI software-update RPCs and tracks app-update downloads by request id. RPC methods
 * return the service status, the application status from AppLayerException, or -100 on a transport
 * or JSON failure.
 */
class CcdiClientCore {

    // running download tasks, keyed by request id
    private HashMap<String, SwUpdateDownloadTask> mTransferTaskPool;
    // incremental number used to generate unique request ids
    private long mDownloadIndex = 0x00020000L;
    
    private CcdiClient.OnSDKInitListenerWithUpdateCheck mInitListener = null;

    private final Context mContext;
    private final String mTitleId;
    private NetworkUtility mNetworkUtility = null;
    private UpdateCheckUtils mUpdateCheckerUtils = null;
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    private Activity mCheckUpdateAppActivity = null;
    private boolean mIsNeedToCheckCcd = false;
    private boolean mIsNeedToCheckApp = false;
    
    private CcdiClient.OnEventCallbackListener mEventCallback = null;
    
 // begin SWUPDATE protobuf RPC definition
    protected int swUpdateEndDownload(long handle, String fileLocation) {
        int errCode = 0;
        try {
            CcdiRpc.SWUpdateEndDownloadInput.Builder requestBuilder = CcdiRpc.SWUpdateEndDownloadInput.newBuilder().setHandle(handle).setFileLocation(fileLocation);
            CcdiRpc.SWUpdateEndDownloadInput req = requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder responseBuilder =  CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().SWUpdateEndDownload(req, responseBuilder);
        } catch (AppLayerException application) {
            errCode = application.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = -100;
            Log.e("CcdiClientCore", "swUpdateSetCcdVersion", ex);
        }
        return errCode;
    }

    protected int swUpdateCancelDownload(long handle) {
         int errCode = 0;
         CcdiRpc.SWUpdateCancelDownloadInput.Builder _requestBuilder = CcdiRpc.SWUpdateCancelDownloadInput.newBuilder().setHandle(handle);
         CcdiRpc.SWUpdateCancelDownloadInput req = _requestBuilder.build();
         CcdiRpc.NoParamResponse.Builder _responseBuilder=CcdiRpc.NoParamResponse.newBuilder();
         try {
             errCode = getCcdiRpcClient().SWUpdateCancelDownload(req, _responseBuilder);
         }
         catch (ProtoRpcException ex) {
             errCode = -100;
             Log.e("CcdiClientCore", "swUpdateCancelDownload", ex);
         }
         return errCode;
    }
    
    /**
     * Result fields are written into response only when the status is >= 0. Pass a non-null object
     * to receive them, because a null one is replaced by a local object the caller never sees.
     */
    protected int swUpdateCheck(String appGuid, String appVersion, boolean withCacheFileName, JSONObject response){
        int errCode = 0;
        try {
        	CcdiRpc.SWUpdateCheckInput req;
        	// withCacheFileName adds updateCache=true to the request.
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
        } catch (AppLayerException application) {
            L.e("CcdiClientCore", application.getMessage());
            errCode = application.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = -100;
            Log.e("CcdiClientCore", "swUpdateSetCcdVersion", ex);
        } catch (JSONException e) {
            e.printStackTrace();
            errCode = -100;
        }
        return errCode;
    }
    
    /**
     * Registers the current ccd version first, then checks the given app, and returns its update
     * mask. Errors are thrown as AcerCloudUpdateException carrying the codes mapped below.
     */
    protected long swUpdateCheckApp(String appGuid, String appVersion, boolean withCacheFileName, final JSONObject response) throws AcerCloudUpdateException {
    	long updateMask = 0;
    	String latestAppVersion = null;
    	String latestCcdVersion = null;
    	String ccdVersion = null;
    	
        int errCode = 0;
        
        // With the portal, the version comes from the installed com.galdador.ccd package, and its
        // absence is an error with code -1. Without the portal, a fixed version is used.
        boolean mUsePortal = Utils.isUsePortal(mContext);
        if (mUsePortal) {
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
        L.i("CcdiClientCore", "set ccdVersion: " + ccdVersion);
        // The ccd version must be set before the check. Any nonzero status aborts with -1.
        errCode = swUpdateSetCcdVersion("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion);
        if (errCode != 0) {
        	L.e("CcdiClientCore", "set ccd version error!");
            throw new AcerCloudUpdateException("check udpate error", -1);
        }
        
        errCode = swUpdateCheck(appGuid, appVersion, withCacheFileName, response);
        if (errCode == 0) {
            try {
                 // If parsing fails, updateMask stays 0 and the version comparisons below are
                 // skipped.
                 updateMask = response.getLong("UpdateMask");
                 latestAppVersion  = response.getString("LatestAppVersion");
                 latestCcdVersion = response.getString("LatestCcdVersion");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (updateMask != 0) {
                // String.compareTo compares character by character, not by numeric parts, so
                // "3.10.0".compareTo("3.9.0") is negative. An app version above the server's
                // clears the mask. The ccd version is compared only when the app version is not
                // above the server's.
                if (appVersion.compareTo(latestAppVersion) > 0) {
                    Log.i("CcdiClientCore", "app version is larger than server, treat as NO_UPDATE");
                    updateMask = 0;
                } else {
                    if (ccdVersion.compareTo(latestCcdVersion) > 0) {
                        Log.i("CcdiClientCore", "ccd version is larger than server, treat as NO_UPDATE");
                        updateMask = 0;
                    }
                }
            }
            
        } else {
            // Error mapping: -9610 is rethrown as is. -9611 becomes 4 on a walled-garden network
            // and stays -9611 otherwise. -14325 is treated as no update with mask 0. Any other
            // status becomes 3.
            if (-9610 == errCode) {
                Log.i("CcdiClientCore", "UPDATE FAIL FOR VPL_ERR_SSL");
                throw new AcerCloudUpdateException("check udpate error", errCode);
            } else if (-9611 == errCode) {
                NetworkUtility network = new NetworkUtility(mContext);
                if (network.isWalledGardenConnection()) {
                    errCode = 4;
                    Log.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611 but with unauthronized network present"
                            + ", map error code to SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
                    throw new AcerCloudUpdateException("check udpate error", errCode);
                } else {
                    Log.i("CcdiClientCore", "SwUpdateCheckThread() run receive -9611 with normal network present, broadcast to application layer!");
                    throw new AcerCloudUpdateException("check udpate error", errCode);
                }
            } else if (-14325 != errCode) {
                errCode = 3;
                throw new AcerCloudUpdateException("check udpate error", errCode);
            } else {
                Log.i("CcdiClientCore", "swUpdateCheck returns -14325");
                updateMask = 0;
                
            }
        }
        return updateMask;
    }
    
    /**
     * Title 0000000602000001 skips the check and reports 0. When offline, the check is only
     * flagged and the listener is not called now.
     */
    private void swUpdateCheckCcd() {
        if (mTitleId.equals("0000000602000001")) {
            L.i("CcdiClientCore", "skip ccd update check");
            if (mInitListener != null) {
                mInitListener.onUpdateResult(0);
            }
        } else {
            boolean ret  = mNetworkUtility.isNetworkConnected();
            if (!ret) {
                L.i("CcdiClientCore", "no network connection, pending ccd update check");
                mIsNeedToCheckCcd = true;
                registerNetworkBroadcastReceiver();
            } else {
                L.i("CcdiClientCore", "start ccd update check");

                String ccdVersion = null;
                boolean mUsePortal = Utils.isUsePortal(mContext.getApplicationContext());
                try {
                    if (mUsePortal) {
                        PackageManager pm = mContext.getPackageManager();
                        PackageInfo pinfo = pm.getPackageInfo("com.galdador.ccd", PackageManager.GET_ACTIVITIES);
                        ccdVersion = pinfo.versionName;
                    } else {
                        ccdVersion = "3.3.0.2001";
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // With no ccd package installed, this returns without notifying any listener.
                    return;
                }
                L.i("CcdiClientCore", "ccdVersion: " + ccdVersion + ", mUsePortal: " + mUsePortal);
                
                JSONObject rsp = new JSONObject();
                int updateBit = 0;
                
                try {
                    long updateInfo = swUpdateCheckApp("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion, false, rsp);
                    // Bits 2 or 8 mean critical (1), and bits 1 or 4 mean optional (2). Critical
                    // wins when both are present, so a mask of 0x9 gives 1.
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
                    L.i("CcdiClientCore", "ccd update check error: " + e.getMessage());
                    // On failure the listener receives the error code (for example 3, 4, -1, -9610
                    // or -9611) instead of 1 or 2.
                    updateBit = e.getErrorCode();
                }

                if (mInitListener != null) {
                    mInitListener.onUpdateResult(updateBit);
                }
                // Critical maps to event -3, optional to -4 and 5 to -5. Other results raise no
                // event.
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
                L.i("CcdiClientCore", "check ccd update: " + updateBit);
            }
        }
	}
    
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
       catch(AppLayerException application) {
           errCode = application.getAppStatus();
       }
       catch(ProtoRpcException ex) {
           errCode = -100;
           Log.e("CcdiClientCore", "swUpdateSetCcdVersion", ex);
       }
       catch(JSONException e) {
           e.printStackTrace();
           errCode = -100;
       }
       return errCode;
       
    }

    protected int swUpdateSetCcdVersion(String ccdGuid, String ccdVersion){
        int errCode = 0;
        try {
            CcdiRpc.SWUpdateSetCcdVersionInput.Builder requestBuilder = CcdiRpc.SWUpdateSetCcdVersionInput.newBuilder().setCcdGuid(ccdGuid).setCcdVersion(ccdVersion);
            CcdiRpc.SWUpdateSetCcdVersionInput req = requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().SWUpdateSetCcdVersion(req, responseBuilder);
        }catch(AppLayerException application) {
            errCode = application.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = -100;
            Log.e("CcdiClientCore", "swUpdateSetCcdVersion", ex);
        }
        return errCode;
    }

    protected int remoteSwUpdate(long userId, long deviceId) {
        int errCode = 0;
        try {
            CcdiRpc.RemoteSwUpdateMessageInput.Builder _requestBuilder = CcdiRpc.RemoteSwUpdateMessageInput.newBuilder()
                    .setTargetDeviceId(deviceId).setUserId(userId);
            CcdiRpc.RemoteSwUpdateMessageInput req = _requestBuilder.build();
            CcdiRpc.NoParamResponse.Builder _responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
            errCode = getCcdiRpcClient().RemoteSwUpdateMessage(req, _responseBuilder);
            Log.i("CcdiClientCore", "remoteSwUpdate() userId = " + userId + ", deviceId = " + deviceId + ", errCode = " + errCode);
        } catch (AppLayerException application) {
            errCode = application.getAppStatus();
        } catch (ProtoRpcException ex) {
            errCode = -100;
            Log.e("CcdiClientCore", "remoteSwUpdate", ex);
        }
        return errCode;
    }
    
	/**
	 * Only the listed titles may download. The returned request id is the key for the cancel and
	 * status calls.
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
		// Pre-increment, so the first id is 0x00020001 (131073). Cancel and status lookups reject
		// ids without bit 0x00020000 set.
		requestId = String.valueOf(mDownloadIndex += 1L);
		SwUpdateDownloadTask subTask = new SwUpdateDownloadTask(
				requestId,destinationPath, listener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
			// downloads run concurrently.
			subTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		}else{
			subTask.execute("");
		}
		// The id is returned only after the task is in the pool, so a caller never holds an id
		// that is not there yet.
		mTransferTaskPool.put(requestId, subTask);
		return requestId;
	}
	
	protected boolean cancelAppUpdateRequestByRequestId (String requestId)
			throws AcerCloudException {
		try {

			if (requestId == null) {
				throw new AcerCloudIllegalArgumentException("requestId cannot be null.");
			}

			// A non-numeric id throws NumberFormatException, which the generic catch wraps as
			// AcerCloudException.
			long id = Long.valueOf(requestId);

			// Ids without the pool bit make cancel return false, whereas the status lookup throws
			// a 404 for them.
			if ((id & 0x00020000) != 0x00020000)
				return false;
			
			SwUpdateDownloadTask task = mTransferTaskPool.get(requestId);

			if (task == null) {
				throw new AcerCloudNetworkException("requestId does not exist.",
						404);
			}

			// isCancelled is true once a cancel has been requested, so a second cancel returns
			// false.
			if(task.isCancelled()){
				L.i("CcdiClientCore","the task is cancelled or cancelling");
				return false;
			}else{
				// This may interrupt a running download. It returns false if the task has already
				// completed.
				return task.cancel(true);
			}

		} catch (AcerCloudException e) {
			// Rethrown so that domain exceptions, such as the 404, reach the caller unwrapped.
			throw e;
		} catch (Exception e) {
			L.e("CcdiClientCore","Exception, e = " + e);
			throw new AcerCloudException(e.getMessage());
		}
	}
	
	protected FileTransfer.RequestStatus checkAppUpdateRequestStatusByRequestId(
			String requestId) throws AcerCloudException {

		if (requestId == null) {
			throw new AcerCloudIllegalArgumentException("requestId shouldn't be null.");
		}

		// Unlike the cancel path, a NumberFormatException from a non-numeric id propagates here as
		// is.
		long id = Long.valueOf(requestId);

		if ((id & 0x00020000) != 0x00020000){
			throw new AcerCloudNetworkException("requestId does not exist.",
					404);
		}
		SwUpdateDownloadTask mTask = mTransferTaskPool.get(requestId);
		if (mTask == null) {
			throw new AcerCloudNetworkException("requestId does not exist.",
					404);
		}

		// This is a snapshot of the task's fields at the moment of the call.
		FileTransfer.RequestStatus status = new FileTransfer.RequestStatus();
		status.id = mTask.requestId;
		status.status = mTask.status;
		status.totalSize = mTask.totalSize;
		status.transferredSize = mTask.transferredSize;
		
		// A finished task is removed once its status has been read. A later query for the same id
		// gets the 404 exception.
		if (mTask.getStatus() == AsyncTask.Status.FINISHED) {
			mTransferTaskPool.remove(requestId);
		}

		return status;
	}
	
	/**
	 * Only a background check returns a real result. Otherwise the update activity is launched and
	 * 3 is returned.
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
	 * Checks the portal first, then the app, and hands the combined result to UpdateCheckUtils. It
	 * returns 3 without checking if the activity is finishing or there is no network.
	 */
	private int bgCheckAppUpdate(Activity activity) throws AcerCloudException {
		// check portal, then app
		int state = 3;
		
		mCheckUpdateAppActivity = activity;
		
		if (mCheckUpdateAppActivity.isFinishing()) {
			return 3;
		}
		
		boolean ret  = mNetworkUtility.isNetworkConnected();
		// Offline, the check is only flagged and state stays 3.
		if (!ret) {
			L.i("CcdiClientCore", "no network connection, pending app update check");
			mIsNeedToCheckApp = true;
			registerNetworkBroadcastReceiver();
		} else {
			L.i("CcdiClientCore", "start app update check");
			
			String guid = getAppGuid();
			if (guid == null) {
				throw new AcerCloudIllegalStateException("invalid application Title ID");
			}
	
			boolean mUsePortal = Utils.isUsePortal(mContext.getApplicationContext());
			String pack = mContext.getPackageName();
			String version = InnerUtils.getPackageVersionName(mContext, pack);
			String ccdVersion = null;
			if (mUsePortal) {		
				ccdVersion = InnerUtils.getPackageVersionName(mContext, "com.galdador.ccd");
			} else {
				ccdVersion = "3.3.0.2001";
			}
			
			int updateBit = 3;
			try {
				JSONObject rsp = new JSONObject();
				long updateInfo = 0;
				int portalUpdateBit = 0;
				
				L.i("CcdiClientCore", "check portal, isUsePortal: " + mUsePortal);
				if (mUsePortal) {
					updateInfo = swUpdateCheckApp("951D885F-BD9F-4F74-A013-E296B194F46B", ccdVersion, false, rsp);
			
					// Only bits 2 and 1 are read here. Bits 8 and 4 count only in the promotion
					// below.
					if (2L == (2L & updateInfo)) {
						portalUpdateBit = 1;
					} else if (1L == (1L & updateInfo)) {
						portalUpdateBit = 2;
					} else {
						portalUpdateBit = 0;
					}
					
					// These flags are only ever ORed, so once true they stay true for this object
					// across later checks.
					mCheckUpdateIsQA = (mCheckUpdateIsQA || rsp.optBoolean("IsQA", false));
					mIsInfraDownload = (mIsInfraDownload || rsp.optBoolean("IsInfraDownload", false));
					mLatestAppVersion = rsp.getString("LatestAppVersion");
					mLatestCcdVersion = rsp.getString("LatestCcdVersion");
					L.i("CcdiClientCore", "check portal, app version: " + ccdVersion + ", latestAppVersion: " + mLatestAppVersion
							+ ", latestCcdVersion: " + mLatestCcdVersion);
				}
				L.i("CcdiClientCore", "check portal update: " + portalUpdateBit);
			
				int appUpdateBit = 0;
				// For title 0000000602000001 with the portal, the portal check already covers the
				// app, so its result is reused.
				if (!(mUsePortal && mTitleId.equals("0000000602000001"))) {
					// rsp is the same object as in the portal check, so this call overwrites its
					// keys.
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
					L.i("CcdiClientCore", "check app, app version: " + version + ", latestAppVersion: " + mLatestAppVersion
							+ ", latestCcdVersion: " + mLatestCcdVersion);
					
					// A portal result of optional is raised to critical when the app check's mask
					// has bit 8 set.
					if (mUsePortal && (portalUpdateBit == 2) &&
							(8L == (8L & updateInfo))) {
						
						portalUpdateBit = 1;
						L.i("CcdiClientCore", "portal is optional and ccd update bit is critical, change portal to critical");
					}
					
				} else {
					// for update ccd, the guid is the device guid, it is unnecessary to check twice
					appUpdateBit = portalUpdateBit;
				}
				L.i("CcdiClientCore", "check app update: " + appUpdateBit);
			
				// Without the portal, the app result is used unchanged.
				updateBit = appUpdateBit;
				if (mUsePortal) {
					// With the portal, critical beats optional. Portal 2 with app 1 gives 1, and
					// portal 0 with app 2 gives 2.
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
				L.i("CcdiClientCore", "update check error: " + e.getMessage());
				// The version fields may keep values from the portal check or from earlier runs.
				updateBit = e.getErrorCode();
			} catch (JSONException e) {
				// A missing version key ends up here, and updateBit keeps its initial value 3.
				e.printStackTrace();
			}
			
			// Created once and bound to the first activity passed in. Later checks reuse it.
			if (mUpdateCheckerUtils == null) {
				mUpdateCheckerUtils = new UpdateCheckUtils(activity, this, mTitleId);
			}
			// Called on errors too, with updateBit holding the error code.
			mUpdateCheckerUtils.handleUpdateResult(updateBit, mCheckUpdateIsQA, mIsInfraDownload, mLatestAppVersion, mLatestCcdVersion);
			state = updateBit;
		}	
		return state;
	}
}
