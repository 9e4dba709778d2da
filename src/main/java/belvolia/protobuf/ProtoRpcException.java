/*
 * Checked base exception that lets callers catch transport and application failures with one
 * clause. Subclasses choose whether to keep a cause.
 */
package belvolia.protobuf;

/**
 * Base of the errors raised by a protobuf RPC: RpcLayerException for transport and framing
 * trouble, AppLayerException for a negative application status.
 */
public class ProtoRpcException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProtoRpcException(String message) {
		super(message);
	}

	public ProtoRpcException(String message, Throwable cause) {
		super(message, cause);
	}

}
