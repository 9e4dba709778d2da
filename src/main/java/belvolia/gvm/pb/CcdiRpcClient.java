/*
 * Declares the client stub for the CCDI service as a static nested class inside a holder class.
 * Every stub method passes a fixed RPC name, the request message and the caller's response builder
 * to ProtoRpcClient.sendRpc, and returns the int it yields. The stub keeps no fields of its own.
 * Channel handling, framing and error raising are left to ProtoRpcClient and the ProtoChannel it
 * was given.
 */
package belvolia.gvm.pb;

import belvolia.protobuf.ProtoChannel;
import belvolia.protobuf.ProtoRpcClient;
import belvolia.protobuf.ProtoRpcException;

/**
 * Client stub of the CCDI service. Each method sends one RPC named after it and returns the app
 * status; the response builder is filled only when that status is not negative.
 */
public final class CcdiRpcClient {

	/**
	 * Private constructor: the outer class only groups the stub and is never instantiated.
	 */
	private CcdiRpcClient() {
	}

	/**
	 * Each call is one blocking request and reply on the shared channel. ProtoChannel serves one
	 * RPC at a time and not two threads at once, so calls through stubs that share a channel must
	 * not overlap.
	 */
	public static class CCDIServiceClient extends ProtoRpcClient {

		/**
		 * throwOnAppError is only passed on to ProtoRpcClient, which decides what a negative
		 * application status does. The stub itself never inspects the status.
		 */
		public CCDIServiceClient(ProtoChannel channel, boolean throwOnAppError) {
			super(channel, throwOnAppError);
		}

		/**
		 * The string literal, not the Java method name, is what identifies the RPC. Renaming a
		 * method leaves the wire name unchanged, and changing the literal changes which remote
		 * call runs.
		 */
		public int InfraHttpRequest(CcdiRpc.InfraHttpRequestInput request,
				CcdiRpc.InfraHttpRequestOutput.Builder response) throws ProtoRpcException {
			return sendRpc("InfraHttpRequest", request, response);
		}

		public int GetSystemState(CcdiRpc.GetSystemStateInput request,
				CcdiRpc.GetSystemStateOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetSystemState", request, response);
		}

		/**
		 * Calls that answer with NoParamResponse share that one reply type. The caller passes a
		 * NoParamResponse.Builder and mostly relies on the returned status.
		 */
		public int LinkDevice(CcdiRpc.LinkDeviceInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("LinkDevice", request, response);
		}

		public int UnlinkDevice(CcdiRpc.UnlinkDeviceInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("UnlinkDevice", request, response);
		}

		/**
		 * Login and Logout are independent RPCs here; the stub records no session between them, so
		 * any required order is up to the caller and the service.
		 */
		public int Login(CcdiRpc.LoginInput request,
				CcdiRpc.LoginOutput.Builder response) throws ProtoRpcException {
			return sendRpc("Login", request, response);
		}

		public int Logout(CcdiRpc.LogoutInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("Logout", request, response);
		}

		public int GetSyncState(CcdiRpc.GetSyncStateInput request,
				CcdiRpc.GetSyncStateOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetSyncState", request, response);
		}

		public int UpdateSyncSettings(CcdiRpc.UpdateSyncSettingsInput request,
				CcdiRpc.UpdateSyncSettingsOutput.Builder response) throws ProtoRpcException {
			return sendRpc("UpdateSyncSettings", request, response);
		}

		public int GetPersonalCloudState(CcdiRpc.GetPersonalCloudStateInput request,
				CcdiRpc.GetPersonalCloudStateOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetPersonalCloudState", request, response);
		}

		public int ListLinkedDevices(CcdiRpc.ListLinkedDevicesInput request,
				CcdiRpc.ListLinkedDevicesOutput.Builder response) throws ProtoRpcException {
			return sendRpc("ListLinkedDevices", request, response);
		}

		public int ListUserStorage(CcdiRpc.ListUserStorageInput request,
				CcdiRpc.ListUserStorageOutput.Builder response) throws ProtoRpcException {
			return sendRpc("ListUserStorage", request, response);
		}

		public int RemoteWakeup(CcdiRpc.RemoteWakeupInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("RemoteWakeup", request, response);
		}

		public int UpdateAppState(CcdiRpc.UpdateAppStateInput request,
				CcdiRpc.UpdateAppStateOutput.Builder response) throws ProtoRpcException {
			return sendRpc("UpdateAppState", request, response);
		}

		public int UpdateSystemState(CcdiRpc.UpdateSystemStateInput request,
				CcdiRpc.UpdateSystemStateOutput.Builder response) throws ProtoRpcException {
			return sendRpc("UpdateSystemState", request, response);
		}

		public int ListOwnedDatasets(CcdiRpc.ListOwnedDatasetsInput request,
				CcdiRpc.ListOwnedDatasetsOutput.Builder response) throws ProtoRpcException {
			return sendRpc("ListOwnedDatasets", request, response);
		}

		public int AddDataset(CcdiRpc.AddDatasetInput request,
				CcdiRpc.AddDatasetOutput.Builder response) throws ProtoRpcException {
			return sendRpc("AddDataset", request, response);
		}

		public int DeleteDataset(CcdiRpc.DeleteDatasetInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("DeleteDataset", request, response);
		}

		public int GetInfraHttpInfo(CcdiRpc.GetInfraHttpInfoInput request,
				CcdiRpc.GetInfraHttpInfoOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetInfraHttpInfo", request, response);
		}

		public int GetLocalHttpInfo(CcdiRpc.GetLocalHttpInfoInput request,
				CcdiRpc.GetLocalHttpInfoOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetLocalHttpInfo", request, response);
		}

		/**
		 * The wire name is "QueryPicStreamObjects" while the message types carry a CCDI prefix.
		 * Only the string reaches the service, so the type names may differ from it without
		 * effect.
		 */
		public int QueryPicStreamObjects(CcdiRpc.CCDIQueryPicStreamObjectsInput request,
				CcdiRpc.CCDIQueryPicStreamObjectsOutput.Builder response) throws ProtoRpcException {
			return sendRpc("QueryPicStreamObjects", request, response);
		}

		/**
		 * Like every method here, the response builder is merged from the reply, so a builder
		 * reused across calls may carry fields from an earlier reply unless the caller clears it.
		 */
		public int MCAQueryMetadataObjects(CcdiRpc.MCAQueryMetadataObjectsInput request,
				CcdiRpc.MCAQueryMetadataObjectsOutput.Builder response) throws ProtoRpcException {
			return sendRpc("MCAQueryMetadataObjects", request, response);
		}

		public int SharedFilesStoreFile(CcdiRpc.SharedFilesStoreFileInput request,
				CcdiRpc.SharedFilesStoreFileOutput.Builder response) throws ProtoRpcException {
			return sendRpc("SharedFilesStoreFile", request, response);
		}

		public int SharedFilesShareFile(CcdiRpc.SharedFilesShareFileInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SharedFilesShareFile", request, response);
		}

		public int SharedFilesUnshareFile(CcdiRpc.SharedFilesUnshareFileInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SharedFilesUnshareFile", request, response);
		}

		public int SharedFilesDeleteSharedFile(CcdiRpc.SharedFilesDeleteSharedFileInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SharedFilesDeleteSharedFile", request, response);
		}

		public int SharedFilesQuery(CcdiRpc.SharedFilesQueryInput request,
				CcdiRpc.SharedFilesQueryOutput.Builder response) throws ProtoRpcException {
			return sendRpc("SharedFilesQuery", request, response);
		}

		/**
		 * The SWUpdate calls are separate RPCs with no state kept between them in this stub.
		 * Ordering begin, progress, end or cancel is the caller's job.
		 */
		public int SWUpdateBeginDownload(CcdiRpc.SWUpdateBeginDownloadInput request,
				CcdiRpc.SWUpdateBeginDownloadOutput.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateBeginDownload", request, response);
		}

		public int SWUpdateEndDownload(CcdiRpc.SWUpdateEndDownloadInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateEndDownload", request, response);
		}

		public int SWUpdateCancelDownload(CcdiRpc.SWUpdateCancelDownloadInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateCancelDownload", request, response);
		}

		public int SWUpdateCheck(CcdiRpc.SWUpdateCheckInput request,
				CcdiRpc.SWUpdateCheckOutput.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateCheck", request, response);
		}

		public int SWUpdateGetDownloadProgress(CcdiRpc.SWUpdateGetDownloadProgressInput request,
				CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateGetDownloadProgress", request, response);
		}

		/**
		 * Answers with NoParamResponse, so the returned status is the only outcome the caller
		 * inspects.
		 */
		public int SWUpdateSetCcdVersion(CcdiRpc.SWUpdateSetCcdVersionInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("SWUpdateSetCcdVersion", request, response);
		}

		public int RemoteSwUpdateMessage(CcdiRpc.RemoteSwUpdateMessageInput request,
				CcdiRpc.NoParamResponse.Builder response) throws ProtoRpcException {
			return sendRpc("RemoteSwUpdateMessage", request, response);
		}

		public int GetApplicationUpgradeStatus(CcdiRpc.GetApplicationUpgradeStatusInput request,
				CcdiRpc.GetApplicationUpgradeStatusOutput.Builder response) throws ProtoRpcException {
			return sendRpc("GetApplicationUpgradeStatus", request, response);
		}

		/**
		 * Last method of the stub. Adding an RPC means a new method here with a matching literal
		 * and the generated input and output types.
		 */
		public int CreateAcceptedPairingToken(CcdiRpc.CreateAcceptedPairingTokenInput request,
				CcdiRpc.CreateAcceptedPairingTokenOutput.Builder response) throws ProtoRpcException {
			return sendRpc("CreateAcceptedPairingToken", request, response);
		}

	}

}
