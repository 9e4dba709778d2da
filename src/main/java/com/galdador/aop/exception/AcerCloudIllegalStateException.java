/*
 * SDK exception that carries only a message; callers tell it apart by its class.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
