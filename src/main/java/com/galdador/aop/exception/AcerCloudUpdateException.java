/*
 * Lets an update check fail with a code the caller reads through getErrorCode, without parsing the
 * message. The code is fixed at construction.
 */
package com.galdador.aop.exception;

/**
 * Thrown by an update check. The error code is the update result the caller reports instead of an
 * update mask, e.g. -1, 3, 4, -9610 or -9611.
 */
public class AcerCloudUpdateException extends AcerCloudException {

    private final int mErrorCode;

    public AcerCloudUpdateException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
