/*
 * Holds SDK constants and small storage helpers. The path constants are computed once, when the
 * class is first loaded, from the primary external storage root at that moment.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galdador.aop.util.internal.Version;

import java.io.File;
import java.util.ArrayList;

/**
 * Fixed values of the SDK: its version, the cloud folders on external storage and the camera
 * folders offered for upload.
 */
public final class CcdSdkDefines {

    /** The cloud's root folder on the primary external storage, ending in '/'. */
    public static final String ACER_CLOUD_ROOT_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcerCloud/";

    /** Where cloud files are downloaded to, ending in '/' so a sub folder can be appended. */
    public static final String ACER_DOWNLOAD_PATH = ACER_CLOUD_ROOT_PATH + "Download/";

    /**
     * Relative to a storage root, giving DCIM/Camera.
     */
    private static final String CAMERA_FOLDER = Environment.DIRECTORY_DCIM + "/Camera";

    private CcdSdkDefines() {
    }

    public static String getSdkVersion() {
        return Version.AOP_SDK_VERSION_NAME;
    }

    public static boolean isAcerDevice() {
        // Compares the device manufacturer, ignoring case, with a fixed name.
        return "acer".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Creates the root folder if it is missing. A failure is only visible as a missing folder.
     */
    public static void createAcerCloudRootFolder() {
        File root = new File(ACER_CLOUD_ROOT_PATH);
        if (!root.exists()) {
            root.mkdirs();
        }
    }

    /**
     * The camera folder of the primary external storage, followed by the camera folder of each
     * secondary storage (e.g. an SD card) the app can see. The folders need not exist yet. Never
     * null.
     */
    public static ArrayList<String> getCameraFolder(Context context) {
        ArrayList<String> folders = new ArrayList<String>();
        // The primary storage's folder is always first in the list.
        folders.add(new File(Environment.getExternalStorageDirectory(), CAMERA_FOLDER).getAbsolutePath());

        // The app's files dir on a volume is <volume root>/Android/data/<package>/files, so the
        // volume root is what comes before "/Android/data/".
        // Secondary volumes are only listed from API 19 on.
        File[] dirs = (Build.VERSION.SDK_INT >= 19) ? context.getExternalFilesDirs(null) : null;
        // Starts at 1 because entry 0 of getExternalFilesDirs is the primary storage, already
        // added; null entries are volumes that are not available.
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            // e.g. /storage/1234-ABCD/Android/data/pkg/files gives root /storage/1234-ABCD and
            // folder /storage/1234-ABCD/DCIM/Camera; a path without the marker, or with it at the
            // start, is skipped.
            int end = path.indexOf("/Android/data/");
            if (end > 0) {
                String folder = new File(path.substring(0, end), CAMERA_FOLDER).getAbsolutePath();
                // Volumes that resolve to a folder already listed are added only once.
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }
}
