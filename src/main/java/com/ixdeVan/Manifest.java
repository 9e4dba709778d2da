/*
 * Holds the permission name string constant under a nested permission class.
 */
package com.ixdeVan;

public final class Manifest { 
    public static final class permission { 
        public static final String DATA_SYNCHRONIZATION = "com.galdador.aop.permission.DATA_SYNCHRONIZATION";
    } 
}
