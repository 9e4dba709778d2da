/*
 * Holds compile-time constants naming the SDK build; the feedback screen logs
 * AOP_SDK_VERSION_NAME.
 */
package com.galdador.aop.util.internal;

public class Version {
    public static final String AOP_SDK_VERSION_NAME = "3.3.0.2001";
    public static final String AOP_SDK_VERSION_CODE = "3302001";
    public static final String AOP_SDK_BUILD_TIMESTAMP = "20141117182735";
    
}
