package com.galdador.aop.serviceclient;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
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
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps the CCDI sync-settings, sync-state and PicStream query RPCs as int or boolean
 * results. Failures are logged instead of thrown. Reads pass the only-use-cache flag, so their
 * results reflect the service's cached state.
 */
class CcdiClientCore{
	
	private final Context mContext;
	private final CcdiClientRemoteBinder mClient;
	
	
	/**
	 * Add Camera Roll download (low-res thumbnails) directory.
	 * 
	 * @param path
	 * @param max_files
	 * @return int, 0 means successful, negative value means error.
	 */
	protected int addCameraRollDownloadThumbnailDir(String path, int max_files) {
		int res = -100;
		try {
			if(path != null) {
				// The match is a case-insensitive substring test against the external storage
				// root. Only paths containing that root get the storage-conservation limits: keep
				// 30% and 1 GiB of disk free. Any other path is added with only its directory and
				// file cap.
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
					
					res = build.getAddCameraRollUploadDirsErr();
					Log.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() errCode = " + res);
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
					
					res = build.getAddCameraRollUploadDirsErr();
					Log.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() errCode = " + res);
				}
			}
			else {
				Log.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() path is null");
				// A null path makes no RPC and returns -13901.
				res = -13901;
			}
		} catch (AppLayerException e) {
			// An application-level failure returns the service's own status code. A transport
			// failure is reported as -100.
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "addCameraRollDownloadThumbnailDir() ", e);
			res = -100;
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
		int res = -100;
		try {
			if(mContext != null)
			{
				// The conservation preference is removed before the RPC is attempted. It stays
				// removed even if the RPC fails or throws.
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
			Log.e("CcdiClientCore", "removeCameraRollDownloadThumbnailDir() errCode = " + res);
		} catch (AppLayerException e) {
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "removeCameraRollDownloadThumbnailDir() ", e);
			res = -100;
		}
		return res;
	}
	
	protected boolean isCameraRollUploadEnabled() {
		// Any error or exception reports upload as disabled. Only the service's cached state is
		// consulted.
		boolean enabled = false;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetIsCameraRollUploadEnabled(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "isCameraRollUploadEnabled() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				enabled = build.getIsCameraRollUploadEnabled();
			}
		} catch (AppLayerException e) {
			;
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "isSyncEnabled", e);
		}
		return enabled;
	}
	
	protected List<String> getCameraRollUploadDirs() {
		// The result stays null on any error or exception.
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollUploadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "getCameraRollUploadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				// Null means the call failed, while an empty list means there are no directories.
				dirs = build.getCameraRollUploadDirsList();
				Log.e("CcdiClientCore", "getCameraRollUploadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "isSyncEnabled", e);
		}
		return dirs;
	}
	
	protected List<String> getCameraRollLowResDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "getCameraRollLowResDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				// The three download-directory getters send the same request and differ only in
				// which list they read. Each returns a new list of directory strings: empty when
				// the service has none, null on error.
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollLowResDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e("CcdiClientCore", "getCameraRollLowResDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getCameraRollLowResDownloadDirs", e);
		}
		return dirs;
	}
	
	protected List<String> getCameraRollFullResDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "getCameraRollFullResDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollFullResDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e("CcdiClientCore", "getCameraRollFullResDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getCameraRollFullResDownloadDirs", e);
		}
		return dirs;
	}
	
	protected List<String> getCameraRollThumbnailDownloadDirs() {
		List<String> dirs = null;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetCameraRollDownloadDirs(true)
					.setOnlyUseCache(true).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				List<CameraRollDownloadDirSpec> downloadDirs = build.getCameraRollThumbDownloadDirsList();
				dirs = new ArrayList<String>();
				for(CameraRollDownloadDirSpec spec : downloadDirs)
				{
					dirs.add(spec.getDir());
				}
				Log.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs() dirs = " + dirs);
			}
		} catch (AppLayerException e) {
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getCameraRollThumbnailDownloadDirs", e);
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
		int res = -100;
		try{
			UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setEnableCameraRoll(enable)
					.build();
			
			UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();

			getCcdiRpcClient().UpdateSyncSettings(request, response);
			
			UpdateSyncSettingsOutput build = response.build();
			
			// On success this is the service's error code for the enable request.
			res = build.getEnableCameraRollErr();
		} catch (AppLayerException e) {
			res = e.getAppStatus();
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "pauseSync", e);
			res = -100;
		}
		return res;
	}
	
	/**
	 * Get the number of files waiting to be uploaded in PicStream.
	 * 
	 * @return number of files
	 */
	protected int getPicstreamUploadingFilesCount() {
		// Returns -1 on any error, or when the service returns no summary. Only the upload feature
		// is requested, so the first summary is the one for that feature.
		int uploadingFiles = -1;
		try{
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setUserId(getUserId())
					.addGetSyncStatesForFeatures(SyncFeature_t.SYNC_FEATURE_PICSTREAM_UPLOAD).build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if(errCode < 0) {
				Log.e("CcdiClientCore", "getSyncStatus");
			} else {
				GetSyncStateOutput build = response.build();
				// An empty summary list leaves the -1 result, so a caller cannot tell it apart
				// from a failed call.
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
	
	private boolean ensurePicStreamUploadPathValid(String path)
	{
		if(path == null)
		{
			Log.e("CcdiClientCore", "ensurePicStreamUploadPathValid() error, invalid input path");
			return false;
		}
		// Returns true for any non-null path. The mkdirs result is not checked, so true does not
		// guarantee that the directory now exists.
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
				L.i("CcdiClientCore","The PicStream upload path doesn't exist and is not created, put to monitor queue. path: "+path);
				queuedPath.add(path);
			}
		}
		
		// If any path could not be created, the joined list is saved and the content observer is
		// started. Otherwise the observer is stopped. Exactly one of the two broadcasts is sent on
		// every call.
		if(queuedPath.size()>0) // create Queue of path to preferences
		{
			StringBuilder concat_path = new StringBuilder("");
			for(String path:queuedPath)
			{
				concat_path.append(path).append(":");
			}
			
			// Each queued path is appended with a trailing ':', so the last separator is dropped
			// here. For example, ["/a", "/b"] is stored as "/a:/b". This runs only when at least
			// one path was queued, so the builder is never empty at this point.
			concat_path.deleteCharAt(concat_path.length()-1);

			GlobalPreferencesManager.putString(mContext, "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH", concat_path.toString());
			Intent intent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
			mContext.sendBroadcast(intent);
		}
		else
		{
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
		
		// Null means the query failed, while an empty list means nothing matched.
		List<PicStreamQueryObject> resPicStreamItems = null;
		
		// formation of request
		CCDIQueryPicStreamObjectsInput.Builder request_builder = CCDIQueryPicStreamObjectsInput.newBuilder()
				.setFilterField(filterField);
		
		// Null arguments leave the field unset instead of sending an empty string.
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
				Log.e("CcdiClientCore", "queryPicStreamObject() error. errCode = " + errCode);
			}
			else{
				CCDIQueryPicStreamObjectsOutput build = response.build();
				resPicStreamItems = build.getContentObjectsList();
			}
		}catch (AppLayerException e) {
			Log.e("CcdiClientCore", "queryPicStreamObject() AppLayerException: " + e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "queryPicStreamObject() ProtoRpcException: " + e);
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
		List<PicStreamQueryObject> resObjList = queryPicStreamObject(PicStream_DBFilterType_t.PICSTREAM_QUERY_ALBUM, search, sort);
		
			// The result is null both on a failed query and when nothing matches. It never returns
			// an empty list.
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
		return mClient.deletePicStream(file_path);
	}
	
	/**
	 * Rotates a PicStream file.
	 * @param name the picstream fullfilepath
	 * @param degrees String of degree
	 * @return true if the request is sent successfully.
	 */
	protected boolean rotatePicStream(String name,String degrees){
		return mClient.rotatePicStream( name, degrees);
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

	protected int changeMmSyncLocation(final String to, final boolean enableThumbSync) {
		int err = -100;
		
		try {
			Log.i("CcdiClientCore", "changeMmSyncLocation() to = " + to + ", enableThumbSync = " + enableThumbSync);
			final MediaMetadataThumbMigrate thumbMigr;
			// A null destination sends a migrate message with no destination directory. The
			// request is still sent, together with the enable flag.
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
			Log.e("CcdiClientCore", "changeMmSyncLocation AppLayerException:", e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "changeMmSyncLocation ProtoRpcException:", e);
		}
		
		return err;
	}
	
	protected int updateMmThumbSyncState(final boolean enable) {
		// Both exceptions are logged and return -100. No service status is passed through.
		int err = -100;
		
		try {
			Log.i("CcdiClientCore", "updateMmThumbSyncState() enable = " + enable);
			
			final UpdateSyncSettingsInput request = UpdateSyncSettingsInput.newBuilder()
					.setUserId(getUserId())
					.setEnableMmThumbSync(enable)
					.build();
			
			final UpdateSyncSettingsOutput.Builder response = UpdateSyncSettingsOutput.newBuilder();
			getCcdiRpcClient().UpdateSyncSettings(request, response);
			final UpdateSyncSettingsOutput build = response.build();
			err = build.getMigrateMmThumbDownloadPathErr();
		} catch (AppLayerException e) {
			Log.e("CcdiClientCore", "changeMmSyncLocation AppLayerException:", e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "changeMmSyncLocation ProtoRpcException:", e);
		}
		
		return err;
	}
	
	protected boolean isMmThumbSyncEnabled() {
		// Unlike isCameraRollUploadEnabled, this defaults to true. Any error or exception reports
		// thumbnail sync as enabled.
		boolean enabled = true;
		
		try {
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetMmThumbSyncEnabled(true)
					.setOnlyUseCache(true)
					.build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "isMmThumbSyncEnabled() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				
				enabled = build.getMmThumbSyncEnabled();
			}
		} catch (AppLayerException e) {
			Log.e("CcdiClientCore", "isMmThumbSyncEnabled() AppLayerException, e = " + e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "isMmThumbSyncEnabled() ProtoRpcException, e = " + e);
		}
		
		return enabled;
	}
	
	protected String getMmThumbDownloadPath() {
		// The result stays null on any error or exception.
		String downloadPath = null;
		
		try {
			GetSyncStateInput request = GetSyncStateInput.newBuilder()
					.setGetMmThumbDownloadPath(true)
					.setOnlyUseCache(true)
					.build();
			
			GetSyncStateOutput.Builder response = GetSyncStateOutput.newBuilder();
			int errCode = getCcdiRpcClient().GetSyncState(request, response);
			if (errCode < 0) {
				Log.e("CcdiClientCore", "getMmThumbDownloadPath() error. errCode = "
						+ errCode);
			} else {
				GetSyncStateOutput build = response.build();
				downloadPath = build.getMmThumbDownloadPath();
			}
		} catch (AppLayerException e) {
			Log.e("CcdiClientCore", "getMmThumbDownloadPath() AppLayerException, e = " + e);
		} catch (ProtoRpcException e) {
			Log.e("CcdiClientCore", "getMmThumbDownloadPath() ProtoRpcException, e = " + e);
		}
		
		return downloadPath;
	}
}
