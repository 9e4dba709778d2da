/*
 * Transport-level RPC failure whose message is prefixed with the RpcStatus code. It can be built
 * from a caught exception or from a detail string.
 */
package belvolia.protobuf;

import belvolia.protobuf.pb.Rpc.RpcStatus;

/**
 * The RPC did not complete: the channel failed, or the request or reply could not be handled.
 * The message starts with the RpcStatus code.
 */
public class RpcLayerException extends ProtoRpcException {

	private static final long serialVersionUID = 1L;

	public RpcLayerException(RpcStatus.Status status, Throwable cause) {
		// Uses the cause's toString, so the message names the exception class as well as its text.
		super(status + ": " + cause, cause);
	}

	public RpcLayerException(RpcStatus.Status status, String detail) {
		super(status + ": " + detail);
	}

}
