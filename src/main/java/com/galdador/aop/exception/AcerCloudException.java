/*
 * Checked base for the SDK's own exceptions, so callers can catch every SDK failure with one
 * clause.
 */
package com.galdador.aop.exception;

/**
 * Base of the SDK's checked exceptions. The message is kept unchanged, because callers parse it
 * back (an error code built with String.valueOf is read with Integer.valueOf).
 */
public class AcerCloudException extends Exception {

    public AcerCloudException(String message) {
        super(message);
    }
}
