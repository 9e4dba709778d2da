/*
 * Exception carrying the negative application status of an RPC reply as an int, so callers can
 * branch on it without parsing the message.
 */
package belvolia.protobuf;

/**
 * The RPC itself succeeded, but the service answered with a negative application status.
 */
public class AppLayerException extends ProtoRpcException {

	private static final long serialVersionUID = 1L;

	private final int _appStatus;

	public AppLayerException(int appStatus) {
		super("app status " + appStatus);
		_appStatus = appStatus;
	}

	public int getAppStatus() {
		return _appStatus;
	}

}
