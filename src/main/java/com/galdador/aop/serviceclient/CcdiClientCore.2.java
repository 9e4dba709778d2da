package com.galdador.aop.serviceclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.util.belvolia.Utils;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class CcdiClientCore{

	
	private final Context mContext;
	
    //-----------------------------------------------------------------------------
	//
    // User Login and User Info
    //
    //-----------------------------------------------------------------------------	
	
	private int performLogin(String username, String password, boolean eulaAgreed) {
		Log.i("CcdiClientCore", "doLogin begin");
		int errCode;
		try {
			CcdiRpc.LoginInput.Builder loginInput = CcdiRpc.LoginInput.newBuilder()
			                             .setUserName(username)
			                             .setAcEulaAgreed(eulaAgreed);
			long time1 = System.currentTimeMillis();

			// Generated protobuf setters reject null, so a null password leaves the field unset
			// rather than being sent. The username has no such guard and must not be null.
			if(password != null ) {
				loginInput.setPassword(password);
			}

			CcdiRpc.LoginOutput.Builder loginOutput = CcdiRpc.LoginOutput.newBuilder();
			errCode = getCcdiRpcClient().Login(loginInput.build(), loginOutput);
			
			long time2 = System.currentTimeMillis();
			Log.i("CcdiClientCore", " [PROFILING] doLogin end. Time = " + (time2 - time1));
			// The correction is applied to both a normal return and an AppLayerException status,
			// but not to the -100 used for RPC failures.
			errCode = correctErrorCodeIfNeeded(mContext, errCode);
		} catch(AppLayerException e) {
			errCode = correctErrorCodeIfNeeded(mContext, e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "login", e);
			// -100 marks a failed RPC in every method here that returns an int code, so callers
			// can tell it apart from service statuses.
			errCode = -100;
		}
		return errCode;
	}
	
	protected int logout() {
		return performLogout();
	}

	private int performLogout() {
		int errCode;
		try {
			Log.i("CcdiClientCore", "performLogout begin : time = " + System.currentTimeMillis());
			CcdiRpc.LogoutInput logoutInput = CcdiRpc.LogoutInput
									.newBuilder()
									.setPlayerIndex(0)
									.build();
			CcdiRpc.NoParamResponse.Builder out = CcdiRpc.NoParamResponse.newBuilder();
			errCode = getCcdiRpcClient().Logout(logoutInput, out);
			Log.i("CcdiClientCore", "performLogout end : time = " + System.currentTimeMillis());
		} catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "performLogout", e);
			errCode = -100;
		}
		return errCode;
	}

	
	protected String getUserName() {
		String userName = "";
		try {
			CcdiRpc.GetSystemStateInput in = CcdiRpc.GetSystemStateInput
				.newBuilder()
				.setGetPlayers(true)
				.build();
			CcdiRpc.GetSystemStateOutput.Builder out = CcdiRpc.GetSystemStateOutput.newBuilder();
			int errCode =  getCcdiRpcClient().GetSystemState(in, out);
			// Returns the first player's name, or "" on an error code, when there are no players,
			// or on either exception.
			if( errCode < 0 ) {
				Log.e("CcdiClientCore", "getUserName");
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
			Log.e("CcdiClientCore", "getUserName", e);
			userName = "";
		}
		
		return userName;
	}
	

	protected CcdiClient.UserProfile getUserProfile() throws AcerCloudException{
		try {
			// The user id is sent both in the request and in the form-encoded body, as "userId="
			// followed by the id.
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
			// Any status other than 200 is thrown with the response body as the message.
			if(result.getResponseCode() != 200) {
				Log.i("CcdiClientCore", "response code!=200 - " + result.getResponseCode());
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
			}
			return userProfile;
		} catch(AppLayerException e) {
			L.e("CcdiClientCore", "AppLayerException", e);
			throw new AcerCloudIOException(e.getMessage());
		} catch (ProtoRpcException e) {
			L.e("CcdiClientCore", "ProtoRpcException", e);
			throw new AcerCloudIOException(e.getMessage());
		} 
	}
	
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
	            Log.e("CcdiClientCore", "isDeviceLinked");
	        } else {
	            CcdiRpc.GetSyncStateOutput result = out.build();
	            rs = result.getIsDeviceLinked();
	        }
		} catch(AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "isDeviceLinked", e);
		}
		
		return rs;
	}
	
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
	            Log.e("CcdiClientCore", "getDeviceName");
	            deviceName = "";
	        } else{
	        	CcdiRpc.GetSyncStateOutput result = out.build();
	        	deviceName = result.getMyDeviceName();
	        }
		} catch(AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getDeviceName", e);
			deviceName = "";
		}
		
		return deviceName;
	}
	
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
		    // The result is the per-field rename status from the output, not the value returned by
		    // the RPC call.
		    errorCode = result.getSetMyDeviceNameErr(); 
		}  catch(AppLayerException e) {
			errorCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "renameDevice", e);
			errorCode = -100;
		}
		return errorCode;
	}
	
	protected long getDeviceId() {
		long deviceId = 0;
		try {
            CcdiRpc.GetSystemStateInput in = CcdiRpc.GetSystemStateInput
                    				.newBuilder()
                    				.setGetDeviceId(true)
                    				.build();
            
            CcdiRpc.GetSystemStateOutput.Builder out = CcdiRpc.GetSystemStateOutput.newBuilder();
            int errCode = getCcdiRpcClient().GetSystemState(in, out);
            
            // 0 is returned on every failure, so callers cannot tell a failure apart from a real
            // id of 0.
            if (errCode < 0) {
                L.e("CcdiClientCore","GetSystemStatus errCode = " + errCode);
            } else {
            	CcdiRpc.GetSystemStateOutput result = out.build();
                deviceId = result.getDeviceId();
            }
        } catch(AppLayerException e) {
            L.e("CcdiClientCore","getDeviceId", e);
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore","getDeviceId", e);
        }
        return deviceId;
	}
	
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
                Log.e("CcdiClientCore","getPersonalCloudState");
            } else {
	        	CcdiRpc.GetPersonalCloudStateOutput result = out.build();
	        	// Only one device is asked about, so only the first status is read. This lookup is
	        	// not limited to the cache.
	        	if(result.getDeviceConnectionStatusCount() > 0){
		            rv = result.getDeviceConnectionStatus(0).getState().getNumber();
	        	}
            }
		} catch(AppLayerException e) {
			Log.e("CcdiClientCore","getPersonalCloudState", e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore","getPersonalCloudState", e);
		}
		
		return rv;
	}
	
	protected List<CcdiRpc.LinkedDeviceInfo> getMediaServers(long userId, boolean bOnlyUseCache) {
		List<VsDirectoryServiceTypes.UserStorage> mediaserverList = listUserStorage(userId, bOnlyUseCache);
		Log.i("CcdiClientCore", "getMediaServers() after call listUserStorage()");
		// Returns null when there is no storage or no linked device, but an empty list when both
		// exist and nothing matches.
		if (mediaserverList != null && mediaserverList.size() > 0){
			// The second argument asks for storage nodes only.
			List<CcdiRpc.LinkedDeviceInfo> deviceList = getLinkedDevices(userId, true, bOnlyUseCache);
			if (deviceList != null && deviceList.size() > 0){
				List<CcdiRpc.LinkedDeviceInfo> resultList = new ArrayList<CcdiRpc.LinkedDeviceInfo>();
				for (CcdiRpc.LinkedDeviceInfo device : deviceList){
					for (VsDirectoryServiceTypes.UserStorage mediaserver : mediaserverList){
						// A device is kept only if its id matches a storage cluster id and it
						// reports a protocol version that parses as an integer. Below 2 it is
						// always kept; at 2 or above the storage must also have the media server
						// feature enabled. A device matching several storages is added once per
						// match.
						if (device.hasDeviceId() && device.getDeviceId() == mediaserver.getStorageClusterId()){
							Log.i("CcdiClientCore", "getMediaServers() name = " + device.getDeviceName() + ", protocol version = " 
									+ device.getProtocolVersion() + ", id = " + device.getDeviceId());
							try{
								if (device.hasProtocolVersion()){
									int version = Integer.parseInt(device.getProtocolVersion());
									if (version < 2 || (version >= 2 && mediaserver.getFeatureMediaServerEnabled())){
										Log.i("CcdiClientCore", "getMediaServers() storage's clusterId = " + mediaserver.getStorageClusterId() + ", ms_feature = "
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
		Log.w("CcdiClientCore", "getMediaServers() can't find any MediaServer");
		return null;
	}

	protected List<CcdiRpc.LinkedDeviceInfo> getLinkedDevices(long userId, boolean windowsOnly, boolean bOnlyUseCache) {
		List<CcdiRpc.LinkedDeviceInfo> response = null;
		try{
			CcdiRpc.ListLinkedDevicesInput in = CcdiRpc.ListLinkedDevicesInput.newBuilder()
					.setUserId(userId)
					.setStorageNodesOnly(windowsOnly)
					.setOnlyUseCache(bOnlyUseCache)
					.build();
			CcdiRpc.ListLinkedDevicesOutput.Builder out = CcdiRpc.ListLinkedDevicesOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListLinkedDevices(in, out);
			// null on any failure, kept distinct from an empty device list.
			if (errCode >= 0){
				CcdiRpc.ListLinkedDevicesOutput result = out.build();
				response = result.getDevicesList();
			}
		} catch (AppLayerException e) {
			Log.e("CcdiClientCore", "getLinkedDevices() AppLayerException, appstatus = " + e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getLinkedDevices() ProtoRpcException, e = ", e);
		}
		return response;
	}
	
	protected List<VsDirectoryServiceTypes.UserStorage> listUserStorage(long userId, boolean bOnlyUseCache) {
		List<VsDirectoryServiceTypes.UserStorage> response = null;
		try{
			CcdiRpc.ListUserStorageInput in = CcdiRpc.ListUserStorageInput.newBuilder()
					.setUserId(userId)
					.setOnlyUseCache(bOnlyUseCache)
					.build();
			CcdiRpc.ListUserStorageOutput.Builder out = CcdiRpc.ListUserStorageOutput.newBuilder();
			int errCode = getCcdiRpcClient().ListUserStorage(in, out);
			// null on any failure, kept distinct from an empty storage list.
			if (errCode >= 0){
				CcdiRpc.ListUserStorageOutput result = out.build();
				response = result.getUserStorageList();
			}
		} catch (AppLayerException e) {
			Log.e("CcdiClientCore", "listUserStorage() AppLayerException, appstatus = " + e.getAppStatus());
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "listUserStorage() ProtoRpcException, e = ", e);
		}
		return response;
	}	
	
	protected int remoteWakeup(long userId, long deviceId){
		int errCode;
		try{
			CcdiRpc.RemoteWakeupInput in = CcdiRpc.RemoteWakeupInput.newBuilder()
					.setUserId(userId)
					.setDeviceToWake(deviceId)
					.build();
			CcdiRpc.NoParamResponse.Builder out = CcdiRpc.NoParamResponse.newBuilder();
			// The wake request goes only to the given device of the given user. The return value
			// is the RPC status.
			errCode = getCcdiRpcClient().RemoteWakeup(in, out);
		} catch (AppLayerException e) {
			errCode =  e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "remoteWakeup", e);
			errCode =  -100;
		}
		return errCode;
	}
	
	protected int updateAppState(String appId, boolean inForeground) {
		int errCode;
		// The request is built outside the try block, so an exception while building it is not
		// turned into an error code.
		CcdiRpc.UpdateAppStateInput in = CcdiRpc.UpdateAppStateInput.newBuilder()
				.setAppId(appId)
				.setAppType(getAppType(appId))
				.setForegroundMode(inForeground).build();
		CcdiRpc.UpdateAppStateOutput.Builder out = CcdiRpc.UpdateAppStateOutput.newBuilder();
		try {
			long time = System.currentTimeMillis();
			errCode = getCcdiRpcClient().UpdateAppState(in, out);
			Log.i("CcdiClientCore", "UpdateAppState result = " + errCode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "updateAppState", e);
			errCode = -100;
		}
		return errCode;
	}
	
	/**
	 * get ApplicationType for UpdataAppStat
	 * @param appId: titleId
	 * @return ccd_app_t
	 */
	private CcdiRpc.CcdApp_t getAppType(String appId){
		CcdiRpc.CcdApp_t appType = CcdiRpc.CcdApp_t.CCD_APP_DEFAULT;
		if (!TextUtils.isEmpty(appId)){
			// Matching is by substring and the first match wins, so the order of these checks
			// matters. The first id maps to all-media only when the portal is in use; otherwise it
			// keeps the default type. A null or empty id also gives the default type.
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
			// The power mode is read only when the code is exactly 0. Any AppLayerException is not
			// caught here, so it reaches the caller.
			if (errCode == 0){
				CcdiRpc.GetSystemStateOutput response = getSystemStateOutput.build();
				powerMode = response.getPowerModeStatus().getPowerMode().getNumber();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
			powerMode = -100;
		}
		return powerMode;
	}
	
	protected int updateStreamPowerMode(boolean streamPowerMode) {
		int errCode;

		try {
		    long time = System.currentTimeMillis();
		    CcdiRpc.UpdateSystemStateInput in = CcdiRpc.UpdateSystemStateInput.newBuilder()
		    									.setStreamPowerMode(streamPowerMode)
		    									.build();
		    CcdiRpc.UpdateSystemStateOutput.Builder out = CcdiRpc.UpdateSystemStateOutput.newBuilder();
		    errCode = getCcdiRpcClient().UpdateSystemState(in, out);
		    Log.i("CcdiClientCore", "updateStreamPowerMode() errCode = " + errCode + ", streamPowerMode = " + streamPowerMode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}
		return errCode;
	}
	
	protected boolean getStreamPowerMode() {
		boolean streamPowerMode = false;
		try{
			CcdiRpc.GetSystemStateInput getsystemstateinput = CcdiRpc.GetSystemStateInput.newBuilder()
																		.setGetStreamPowerMode(true)
																		.build();
			CcdiRpc.GetSystemStateOutput.Builder getsystemstateoutput = CcdiRpc.GetSystemStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSystemState(getsystemstateinput, getsystemstateoutput);
			// Any nonzero code leaves the result false, so false also means the mode could not be
			// read.
			if (errCode == 0){
				CcdiRpc.GetSystemStateOutput output = getsystemstateoutput.build();
				streamPowerMode = output.getStreamPowerMode();
			}
		} catch (ProtoRpcException e) {
			e.printStackTrace();
		}
		return streamPowerMode;
	}
	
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
		    Log.i("CcdiClientCore", "updateMobileNetworkState() errCode = " + errCode + ", onlyMobileNetworkAvailable = " + onlyUseCellular + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "updateSystemState", e);
			errCode = -100;
		}
		return errCode;
	}
	
	protected int updateBackgroudDataSyncSettings(final boolean enabled) {
		// Only the background-data field is set in this request; the other sync fields stay unset.
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setBackgroundData(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateAutoSyncSettings(final boolean enabled) {
		// Only the auto-sync field is set in this request; the other sync fields stay unset.
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setAutoSync(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateMobileNetworkSyncSettings(final boolean enabled) {
		// Only the mobile-network field is set in this request; the other sync fields stay unset.
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setMobileNetworkData(enabled)
				.build();
		return updateSyncSettings(in);
	}
	
	protected int updateAllSyncSettings(final boolean backgroundDataSync, final boolean autoSync, final boolean mobileNetworkSync) {
		// All three sync fields are sent together in one request.
		CcdiRpc.UpdateSyncSettingsInput in = CcdiRpc.UpdateSyncSettingsInput.newBuilder()
				.setUserId(getUserId())
				.setBackgroundData(backgroundDataSync)
	            .setAutoSync(autoSync)
	            .setMobileNetworkData(mobileNetworkSync)
				.build();
		return updateSyncSettings(in);
	}
	
	private int updateSyncSettings(final CcdiRpc.UpdateSyncSettingsInput in) {
		int errCode;
		CcdiRpc.UpdateSyncSettingsOutput.Builder out = CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
		try {
			long time = System.currentTimeMillis();
			// Returns the RPC status, the AppLayerException status, or -100 on an RPC failure. The
			// output builder is not read.
			errCode = getCcdiRpcClient().UpdateSyncSettings(in, out);
			Log.i("CcdiClientCore", "updateSyncSettings result = " + errCode + ", time = " + (System.currentTimeMillis() - time) + "ms");
		}  catch(AppLayerException e) {
			errCode = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "updateSystemSettings", e);
			errCode = -100;
		}
		return errCode;
	}

}
