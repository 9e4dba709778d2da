/*
 * Client side of a blocking protobuf call over a shared ProtoChannel. A header naming the method
 * and then the request are written and flushed, then a status message is read, and the response is
 * read into the caller's builder only when the app status is non-negative. Stream and build
 * failures are rewrapped as RpcLayerException with a status code, so sends and receives must stay
 * paired and in order on the channel.
 */
package belvolia.protobuf;

import com.google.protobuf.MessageLite;
import com.google.protobuf.UninitializedMessageException;

import belvolia.protobuf.pb.Rpc.RpcRequestHeader;
import belvolia.protobuf.pb.Rpc.RpcStatus;
import belvolia.protobuf.pb.Rpc.RpcStatus.Status;

import java.io.IOException;

public class ProtoRpcClient {

	private ProtoChannel _channel;
	/**
	 * When true, a negative app status throws AppLayerException instead of being returned.
	 */
	private final boolean _throwOnAppError;

	public ProtoRpcClient(ProtoChannel channel, boolean throwOnAppError) {
		_channel = channel;
		_throwOnAppError = throwOnAppError;
	}

	// Request

	// Blocking RPC
	protected int sendRpc(String methodName, MessageLite request,
			MessageLite.Builder responseBuilder) throws ProtoRpcException {
		// The request is flushed before reading, since the reply comes back on the same channel.
		sendRpcRequest(methodName, request);
		return recvRpcResponse(responseBuilder);
	}

	protected void sendRpcRequest(String methodName, MessageLite request)
			throws RpcLayerException {
		try {
			RpcRequestHeader reqHdr = RpcRequestHeader.newBuilder()
					.setMethodName(methodName).build();
			_channel.writeMessage(reqHdr);
			_channel.writeMessage(request);
			// Flushing here pushes both header and body out before the caller blocks waiting for
			// the reply.
			_channel.flushOutputStream();
		} catch (RpcLayerException e) {
			// Rethrown unchanged so its own status isn't replaced by the INTERNAL_ERROR catch-all
			// below.
			throw e;
		} catch (IOException e) {
			throw new RpcLayerException(Status.IO_ERROR, e);
		} catch (UninitializedMessageException e) {
			// A request missing required fields maps to BAD_REQUEST.
			throw new RpcLayerException(Status.BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			throw new RpcLayerException(Status.INTERNAL_ERROR, e);
		}
	}

	// Response

	/*
	 * Returns the app status. A negative app status leaves the response
	 * unread and throws AppLayerException if the client was created to throw
	 * on app errors.
	 */
	protected int recvRpcResponse(MessageLite.Builder responseBuilder)
			throws ProtoRpcException {
		try {
			RpcStatus.Builder statusBuilder = RpcStatus.newBuilder();

			// Get RpcStatus
			_channel.extractMessage(statusBuilder);
			RpcStatus status = statusBuilder.build();

			// A non-OK status ends the call before the response message is read.
			if (status.getStatus() != Status.OK)
				throw new RpcLayerException(status.getStatus(),
						status.getErrorDetail());

			// Get response message (if app status is not negative)
			if (status.getAppStatus() >= 0)
				_channel.extractMessage(responseBuilder);
			else if (_throwOnAppError)
				throw new AppLayerException(status.getAppStatus());

			// Return app status
			return status.getAppStatus();
		} catch (ProtoRpcException e) {
			// Exceptions thrown above pass through as they are instead of being rewrapped.
			throw e;
		} catch (IOException e) {
			throw new RpcLayerException(Status.IO_ERROR, e);
		} catch (UninitializedMessageException e) {
			// A status or response missing required fields maps to BAD_RESPONSE.
			throw new RpcLayerException(Status.BAD_RESPONSE, e.getMessage());
		} catch (Exception e) {
			throw new RpcLayerException(Status.INTERNAL_ERROR, e);
		}
	}

}
