/*
 * Builds the content URI of one PSN device's media table in the calling app's own
 * CloudMediaProvider, choosing the provider from the app type that Sys reports for the package
 * name.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.Context;
import android.net.Uri;

import com.galdador.cloudbaselib.utility.Sys;

/**
 * The cloud media tables that the media apps (music, video, photo) keep in their
 * CloudMediaProvider, one table per personal-cloud (PSN) device.
 */
public class CloudMediaManager {

    private static final String TABLE_NAME_PREFIX = "cloudmedia_";

    /** The media table of the given PSN device in this app's CloudMediaProvider. */
    public static Uri getMediaTableUri(Context context, long psnId) {
        // Type 0 picks the music provider, type 1 the video one and any other value the photo one;
        // e.g. type 0 with psnId 42 gives table cloudmedia_42 under the c5music provider.
        String app;
        switch (Sys.getAppType(context.getPackageName())) {
        case 0:
            app = "c5music";
            break;
        case 1:
            app = "c5video";
            break;
        default:
            app = "c5photo";
            break;
        }
        return Uri.parse("content://com.galdador." + app + ".provider.CloudMediaProvider/"
                + TABLE_NAME_PREFIX + psnId);
    }
}
