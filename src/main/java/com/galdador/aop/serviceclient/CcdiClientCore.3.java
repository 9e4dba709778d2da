package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Dataset;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.vplex.pb.VsDirectoryServiceTypes;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over the CCDI RPC client for the current user. Each call maps failures to return
 * values rather than throwing: an AppLayerException becomes its app status, and a
 * ProtoRpcException becomes -100, -1, an empty value or null, depending on the method.
 */
class CcdiClientCore
{

  private final Context mContext;

  /**
   * false when the preference has never been written.
   */
  public boolean getBackgroundSyncMode() throws AcerCloudException {
    return PreferencesManager.getBoolean(mContext,
            "com.galdador.aop.pref.BACKGROUND_SYNC_MODE",
            false);
  }

  protected int updateBackgroundSyncMode(boolean enableBgSync) throws AcerCloudException {
    // Stays -10003 if the write throws, since every exception is swallowed, and becomes 0 once the
    // write succeeds.
    int errCode = -10003;
    try {
      PreferencesManager.putBoolean(mContext,
              "com.galdador.aop.pref.BACKGROUND_SYNC_MODE", enableBgSync);
      errCode = 0;
    } catch (Exception e) {
    }
    return errCode;
  }

  protected boolean getMobileNetworkSyncSettings() {
    // Only the cached state is asked for, so this does not go to the server.
    CcdiRpc.GetSyncStateInput request = CcdiRpc.GetSyncStateInput.newBuilder()
        .setGetMobileNetworkData(true).setOnlyUseCache(true).build();
    CcdiRpc.GetSyncStateOutput.Builder responseBuilder = CcdiRpc.GetSyncStateOutput.newBuilder();
    boolean mobileNetworkData = false;
    try {
      int errCode = getCcdiRpcClient().GetSyncState(request, responseBuilder);
      L.i("CcdiClientCore", "errCode: " + errCode);
      // A negative code or an AppLayerException leaves the result false, the same as mobile data
      // being off.
      if (errCode >= 0) {
        CcdiRpc.GetSyncStateOutput response = responseBuilder.build();
        mobileNetworkData = response.getMobileNetworkData();
      }
    } catch (AppLayerException e) {
    } catch (ProtoRpcException e) {
      L.e("CcdiClientCore", e.getMessage());
    }
    return mobileNetworkData;
  }

  /**
   * Never returns null. Any RPC failure yields an empty array, the same as having no datasets.
   */
  protected Dataset[] listOwnedDatasets() {
    Log.d("CcdiClientCore", "Calling listOwnedDatasets");

    CcdiRpc.ListOwnedDatasetsInput request =
        CcdiRpc.ListOwnedDatasetsInput.newBuilder().setUserId(getUserId()).build();

    CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
        CcdiRpc.ListOwnedDatasetsOutput.newBuilder();

    try {
    // The RPC return code is ignored. Only the exceptions count as failure here.
    getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
    } catch (AppLayerException e) {
      return new Dataset[0];
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "ListOwnedDatasetsOutput", e);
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
    Dataset[] tmp = new Dataset[result.size()];
    Dataset[] datasets = result.toArray(tmp);
    return datasets;
  }

  /**
   * Returns null when the RPC throws and an empty list when there are no datasets, so callers can
   * tell the two apart. useCache asks for cached data only.
   */
  protected ArrayList<VsDirectoryServiceTypes.DatasetDetail> listOwnedDataSetsDetail(boolean useCache) {

    Log.d("CcdiClientCore", "Calling listOwnedDataSets");

    CcdiRpc.ListOwnedDatasetsInput request = CcdiRpc.ListOwnedDatasetsInput.newBuilder()
        .setUserId(getUserId()).setOnlyUseCache(useCache).build();
    CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
        CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
    try {
      getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
    } catch (AppLayerException e) {
      Log.e("CcdiClientCore", "ListOwnedDatasetsOutput() AppLayerException, appstatus = " + e.getAppStatus());
      return null;
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "ListOwnedDatasetsOutput() ProtoRpcException, e = " + e);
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
   * Returns the id of the first dataset named exactly "Media MetaData VCS". It returns -1 when
   * none matches or on a ProtoRpcException, and the app status on an AppLayerException.
   */
  protected long getMediaMetadataDatasetId(boolean usecache) {
    long result = -1;
    try {
      Log.i("CcdiClientCore", "getMediaMetadataDatasetId begin");
      
      CcdiRpc.ListOwnedDatasetsInput request =
          CcdiRpc.ListOwnedDatasetsInput.newBuilder().setOnlyUseCache(usecache).setUserId(getUserId()).build();
      CcdiRpc.ListOwnedDatasetsOutput.Builder responseBuilder =
          CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
      getCcdiRpcClient().ListOwnedDatasets(request, responseBuilder);
      CcdiRpc.ListOwnedDatasetsOutput response = responseBuilder.build();
      
        int numFolders = response.getDatasetDetailsCount();
        for (int i = 0; i < numFolders; ++i) {
          VsDirectoryServiceTypes.DatasetDetail curr = response.getDatasetDetails(i);
          if(curr.getDatasetName().equals("Media MetaData VCS")) {
            Log.i("CcdiClientCore", "getMediaMetadataDatasetId() end. id = " + curr.getDatasetId());
            return curr.getDatasetId();
          }
        }
        Log.i("CcdiClientCore", "getMediaMetadataDatasetId() end, can't find match id");
    }catch (AppLayerException e) {
      Log.e("CcdiClientCore", "getMediaMetadataDatasetId AppLayerException" + e);
      result = e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "getMediaMetadataDatasetId", e);
    }
    return result;
  }
  
  /**
   * Creates a cache-type dataset named "Internet Clipboard". The new id and any error share one
   * long: a nonzero RPC return code, the app status, or -1 on ProtoRpcException.
   */
  public long addDataset() {
    long result = 0;
    try {
      L.i("CcdiClientCore", "begin"); 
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
      L.e("CcdiClientCore", "AppLayerException: " + e);
      result = e.getAppStatus();
    } catch (ProtoRpcException e) {
      L.e("CcdiClientCore", "ProtoRpcException: ", e);
      result = -1;
    }
    return result;
  }
  
  /**
   * Returns the RPC result, the app status narrowed to int, or -1 on ProtoRpcException.
   */
  public int deleteDataset(long datasetId) {
    int result = 0;
    try {
      L.i("CcdiClientCore", "begin"); 
      CcdiRpc.DeleteDatasetInput request = CcdiRpc.DeleteDatasetInput.newBuilder().setUserId(getUserId()).setDatasetId(datasetId).build() ;
      CcdiRpc.NoParamResponse.Builder responseBuilder = CcdiRpc.NoParamResponse.newBuilder();
      result = getCcdiRpcClient().DeleteDataset(request, responseBuilder);
    } catch (AppLayerException e) {
      L.e("CcdiClientCore", "AppLayerException: " + e);
      result = (int)e.getAppStatus();
    } catch (ProtoRpcException e) {
      L.e("CcdiClientCore", "ProtoRpcException: ", e);
      result = -1;
    }
    return result;
  }

  /**
   * Asks for the secure OPS service prefix. The user id goes in only when hasUserId is true. Any
   * RPC failure returns "", so callers must check for empty.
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
      Log.e("CcdiClientCore", "getInfraDomain() AppLayerException. e.getAppStatus() = " + e.getAppStatus());
      return "";
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "getInfraDomain() ", e);
      return "";
    }

    CcdiRpc.GetInfraHttpInfoOutput response = responseBuilder.build();

    return response.getUrlPrefix();
  }
  
  /**
   * Fills urlPrefix, sessionHandle and serviceTicket only on success. It returns -1 for a null
   * info, any nonzero RPC code unchanged, the app status, or -100 on ProtoRpcException, and info
   * is left untouched in all of these cases.
   */
  protected int getLocalHttpInfo(CcdiClient.LocalHttpInfo info){
    int errCode = 0;
    if (info == null){
      L.e("CcdiClientCore", "info is null");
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
        errCode = (int) e.getAppStatus();
        return errCode;
      } catch (ProtoRpcException e) {
        Log.e("CcdiClientCore", "getLocalHttpInfo", e);
        return -100;
      }
      
      CcdiRpc.GetLocalHttpInfoOutput output = responseBuilder.build();
      
      if (null != output){
        info.urlPrefix = output.getUrlPrefix();
        info.sessionHandle = output.getSessionHandle();
        info.serviceTicket = output.getServiceTicket();
        errCode = 0;
      }else{
        L.e("CcdiClientCore", "GetLocalHttpInfoOutput is null");
        errCode = -1;
      }
    }
    return errCode;
  }

  /**
   * Registers the fixed upload set: the screenshot folder, SendPicStream under the download path,
   * then the external camera folders that pass ensureExtPicStreamUploadPathValid. The two fixed
   * paths are passed to ensurePicStreamUploadPathValid before they are added.
   */
  protected int addCameraRollUploadDirs() {
    ArrayList<String> dirs = new ArrayList<String>();
    String sceenshotPath = Constants.SCREENSHOT_FOLDER_PATH;
    String sendtoPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
    ArrayList<String> extCameraPath = CcdSdkDefines.getCameraFolder(mContext);
    ensurePicStreamUploadPathValid(sceenshotPath);
    ensurePicStreamUploadPathValid(sendtoPicStream);
    dirs.add(sceenshotPath);
    dirs.add(sendtoPicStream);
    // The order sent is the screenshot folder, then SendPicStream, then the camera folders.
    dirs.addAll(ensureExtPicStreamUploadPathValid(extCameraPath));

    int addCameraRollUploadDirsErr = 0;
    try {
      CcdiRpc.UpdateSyncSettingsInput request =
          CcdiRpc.UpdateSyncSettingsInput.newBuilder().setUserId(getUserId())
              .addAllAddCameraRollUploadDirs(dirs).build();
      CcdiRpc.UpdateSyncSettingsOutput.Builder responseBuilder =
          CcdiRpc.UpdateSyncSettingsOutput.newBuilder();
      getCcdiRpcClient().UpdateSyncSettings(request, responseBuilder);
      CcdiRpc.UpdateSyncSettingsOutput response = responseBuilder.build();
      // The error comes from the response field, not from the RPC return code, which is ignored.
      addCameraRollUploadDirsErr = response.getAddCameraRollUploadDirsErr();
      Log.e("CcdiClientCore", "addCameraRollDirs() errCode = " + addCameraRollUploadDirsErr);
      // Broadcast only after the RPC returns without an exception, whatever error code the
      // response carries.
      Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
      mContext.sendBroadcast(intent);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "pauseSync", e);
      addCameraRollUploadDirsErr = -100;
    }
    return addCameraRollUploadDirsErr;
  }
  
  /**
   * Unlike the no-argument overload, this sends the given list as is, with no path checks and no
   * STOP_CONTENT_OBSERVER broadcast.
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
      L.e("CcdiClientCore", "errCode = " + addCameraRollUploadDirsErr);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      addCameraRollUploadDirsErr = -100;
    }
    return addCameraRollUploadDirsErr;
  }
  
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
      Log.e("CcdiClientCore", "removeCameraRollDirs() errCode = " + removeCameraRollUploadDirsErr);
      Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
      mContext.sendBroadcast(intent);
    } catch (AppLayerException e) {
      removeCameraRollUploadDirsErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "pauseSync", e);
      removeCameraRollUploadDirsErr = -100;
    }
    return removeCameraRollUploadDirsErr;
  }
  
  /**
   * A null path throws NullPointerException out of this method, because only the two RPC
   * exceptions are caught. The low-res variant checks for null first.
   */
  protected int addCameraRollDownloadFullResDir(String path, int count) {
    int addCameraRollUploadDirsErr = 0;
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
      // The response's add-upload-dirs error field is what this method reports.
      addCameraRollUploadDirsErr = response.getAddCameraRollUploadDirsErr();
      Log.e("CcdiClientCore", "addCameraRollDownloadFullResDir() errCode = " + addCameraRollUploadDirsErr);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "addCameraRollDownloadFullResDir() ", e);
      addCameraRollUploadDirsErr = -100;
    }
    return addCameraRollUploadDirsErr;
  }

  protected int removeCameraRollDownloadFullResDir(String path) {
    int removeCameraRollFullResDownloadDirErr = 0;
    try {
      // The preference is removed before the RPC runs, so it is gone even when the update then
      // fails.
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
      Log.e("CcdiClientCore", "removeCameraRollDownloadFullResDir() errCode = " + removeCameraRollFullResDownloadDirErr);
    } catch (AppLayerException e) {
      removeCameraRollFullResDownloadDirErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "removeCameraRollDownloadFullResDir() ", e);
      removeCameraRollFullResDownloadDirErr = -100;
    }
    return removeCameraRollFullResDownloadDirErr;
  }
  
  protected int addCameraRollDownloadLowResDir(String path, int count) {
    int addCameraRollUploadDirsErr = 0;
    try {
      // Rejected before any RPC with -13901, so nothing is sent for a null path.
      if(path == null) {
        Log.e("CcdiClientCore", "addCameraRollDownloadLowResDir() path is null");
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
      addCameraRollUploadDirsErr = response.getAddCameraRollUploadDirsErr();
      Log.e("CcdiClientCore", "addCameraRollDownloadLowResDir() errCode = " + addCameraRollUploadDirsErr);
    } catch (AppLayerException e) {
      addCameraRollUploadDirsErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "addCameraRollDownloadLowResDir() ", e);
      addCameraRollUploadDirsErr = -100;
    }
    return addCameraRollUploadDirsErr;
  }
  
  protected int removeCameraRollDownloadLowResDir(String path) {
    int removeCameraRollLowResDownloadDirErr = 0;
    try {
      // The preference is removed before the RPC, so it is cleared even if the removal below
      // fails.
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
      Log.e("CcdiClientCore", "removeCameraRollDownloadLowResDir() errCode = " + removeCameraRollLowResDownloadDirErr);
    } catch (AppLayerException e) {
      removeCameraRollLowResDownloadDirErr = (int) e.getAppStatus();
    } catch (ProtoRpcException e) {
      Log.e("CcdiClientCore", "removeCameraRollDownloadLowResDir() ", e);
      removeCameraRollLowResDownloadDirErr = -100;
    }
    return removeCameraRollLowResDownloadDirErr;
  }
}
