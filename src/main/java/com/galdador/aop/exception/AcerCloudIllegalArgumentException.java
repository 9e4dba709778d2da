/*
 * SDK exception for a rejected argument, carrying only a message.
 */
package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends AcerCloudException {

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
