/*
 * Carries one installed app's guid, package, name and version as a Serializable value whose public
 * fields callers set and read directly.
 */
package com.galdador.aop.util;

import java.io.Serializable;

/**
 * One installed app in the install list that the portal sends to the software update screen. The
 * list travels as a Serializable extra, so the class name must stay as it is.
 */
public class ClearfiAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String appGuid;
    public String appPackage;
    public String appName;
    public String versionName;
}
