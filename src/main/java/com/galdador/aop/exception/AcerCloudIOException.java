/*
 * SDK exception for a failed input/output or RPC step that also stores a status. The
 * single-argument form delegates to the two-argument one.
 */
package com.galdador.aop.exception;

public class AcerCloudIOException extends AcerCloudException {

    /** The application status of the failed RPC, 0 when none was given. */
    private final int mErrorCode;

    public AcerCloudIOException(String message) {
        this(message, 0);
    }

    public AcerCloudIOException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }
}
