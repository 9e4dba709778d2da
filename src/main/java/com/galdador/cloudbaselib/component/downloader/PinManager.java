/*
 * Derives the pin root on a given storage by taking the part of the default download path below
 * the primary storage and appending it to that storage's root.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.Context;
import android.os.Environment;

import com.galdador.aop.util.CcdSdkDefines;

/**
 * Where the media apps keep pinned (downloaded) files.
 */
public class PinManager {

    /**
     * The pin root on the storage whose root is storageRoot: the same folder as the default
     * download folder (CcdSdkDefines.ACER_DOWNLOAD_PATH) has on the primary storage, ending in '/'.
     */
    public static String generatePinRootPath(Context context, String storageRoot) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        String relative = CcdSdkDefines.ACER_DOWNLOAD_PATH.startsWith(primary)
                ? CcdSdkDefines.ACER_DOWNLOAD_PATH.substring(primary.length()) : "/AcerCloud/Download/";
        // The trailing '/' is dropped because relative starts with '/'; e.g. "/storage/sdcard1/"
        // would otherwise produce a double slash where the two parts join.
        if (storageRoot.endsWith("/")) {
            storageRoot = storageRoot.substring(0, storageRoot.length() - 1);
        }
        return storageRoot + relative;
    }
}
