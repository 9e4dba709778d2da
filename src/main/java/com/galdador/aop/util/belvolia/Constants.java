/*
 * Holds one screenshot folder path, computed once from the public Pictures directory when the
 * class is first loaded.
 */
package com.galdador.aop.util.belvolia;

import android.os.Environment;

public final class Constants {

    /** The system's screenshot folder, uploaded with the camera roll. Ends in '/'. */
    public static final String SCREENSHOT_FOLDER_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
            + "/Screenshots/";

    private Constants() {
    }
}
