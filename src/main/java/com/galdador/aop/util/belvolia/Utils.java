/*
 * Checks whether the portal app is installed and runs background work either in its service or on
 * a thread of this process. Clean-up takes two steps that must come in order:
 * renameCloudDataRootFolderForCleanUp moves the root folder aside under a suffixed name, and a
 * later task of type PROCESS_TYPE_CLEAN_UP deletes every sibling folder that carries that suffix.
 * Because the rename comes first, a new session can create a fresh root at once while the slow
 * delete runs in the background.
 */
package com.galdador.aop.util.belvolia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;

import java.io.File;

public final class Utils {

    private static final String LOG_TAG = "Utils";

    private static final String PORTAL_PACKAGE = "com.galdador.ccd";
    private static final String PORTAL_SERVICE = "com.galdador.ccd.service.CcdiService";

    /** The "bundle_process_type" of the task that deletes the folders renamed for clean-up. */
    public static final int PROCESS_TYPE_CLEAN_UP = 178;

    /** Appended, with a time stamp, to the root folder's name when it is renamed for clean-up. */
    private static final String CLEAN_UP_SUFFIX = ".cleanup_";

    private Utils() {
    }

    /**
     * True when the CCD portal app is installed; its version and service are then used.
     */
    public static boolean isUsePortal(Context context) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the only path that returns false.
        try {
            context.getPackageManager().getPackageInfo(PORTAL_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Moves the cloud data root folder of an earlier session out of the way, so a new login starts
     * with an empty one and the old data can be deleted in the background. Returns true only when
     * a folder was renamed, i.e. there is something to clean up.
     */
    public static boolean renameCloudDataRootFolderForCleanUp(Context context) {
        File root = new File(CcdSdkDefines.ACER_CLOUD_ROOT_PATH);
        if (!root.isDirectory()) {
            return false;
        }
        // The time stamp keeps the names apart, e.g. the root name plus ".cleanup_" plus the
        // current milliseconds, so a folder left by an earlier rename that was never deleted does
        // not block this one.
        File target = new File(root.getParentFile(), root.getName() + CLEAN_UP_SUFFIX + System.currentTimeMillis());
        boolean renamed = root.renameTo(target);
        L.i(LOG_TAG, "rename " + root + " to " + target + ": " + renamed);
        return renamed;
    }

    /**
     * Runs the task named by the intent's "bundle_process_type". With the portal the portal's
     * service runs it; without the portal, or when that service cannot be started, it runs on a
     * thread of this process.
     */
    public static void launchBackgroundTask(Context context, boolean usePortal, Intent intent) {
        if (usePortal) {
            intent.setComponent(new ComponentName(PORTAL_PACKAGE, PORTAL_SERVICE));
            try {
                // startService returns null when no matching service exists; only a non-null
                // result means the portal took the task, and otherwise control falls through to
                // the local thread.
                if (context.startService(intent) != null) {
                    return;
                }
            } catch (RuntimeException e) {
                // e.g. a background start that the platform refuses; the task runs here instead
                L.w(LOG_TAG, "cannot start the portal service: " + e.getMessage());
            }
        }

        // Read before the thread starts; a missing extra gives -1, which reaches the unknown-type
        // branch and is only logged.
        final int type = intent.getIntExtra("bundle_process_type", -1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (type == PROCESS_TYPE_CLEAN_UP) {
                    deleteRenamedRootFolders();
                } else {
                    L.w(LOG_TAG, "unknown background task type: " + type);
                }
            }
        }).start();
    }

    private static void deleteRenamedRootFolders() {
        File root = new File(CcdSdkDefines.ACER_CLOUD_ROOT_PATH);
        File[] siblings = root.getParentFile().listFiles();
        if (siblings == null) {
            return;
        }
        for (File f : siblings) {
            // Matching by prefix also deletes leftovers from earlier renames whose clean-up never
            // ran.
            if (f.getName().startsWith(root.getName() + CLEAN_UP_SUFFIX)) {
                deleteRecursively(f);
                L.i(LOG_TAG, "cleaned up " + f);
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty;
     * listFiles returns null for a plain file, and that ends the recursion.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
