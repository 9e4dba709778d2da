/*
 * SDK exception for a failed network request that keeps a status code beside the message. Both
 * constructor arguments are required.
 */
package com.galdador.aop.exception;

public class AcerCloudNetworkException extends AcerCloudException {

    /** An HTTP-like status, e.g. 404 for an unknown request id. */
    private final int mErrorCode;

    public AcerCloudNetworkException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }
}
