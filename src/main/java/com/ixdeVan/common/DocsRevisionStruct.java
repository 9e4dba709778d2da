/*
 * Plain holder of one revision: number, size, devices, preview and download locations, change
 * time.
 */
package com.ixdeVan.common;

public class DocsRevisionStruct {
    public int revision;
    public long size;
    public String deviceName;
    public long updateDevice;
    public String previewUri;
    public String downloadUrl;
    public String localPreviewPath;
    public long lastChanged;
}
