/*
 * Decides from an update check result whether to open SoftwareUpdateActivity, passing along the
 * calling package and the title id this helper was built with.
 */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.Intent;

import com.galdador.aop.debug.L;
import com.galdador.aop.ui.SoftwareUpdateActivity;

/**
 * Acts on the result of a background update check for the activity it was built with: a critical
 * (1) or optional (2) update opens the software update screen for the calling app. Other results
 * (no update, or an error code) are only logged.
 */
class UpdateCheckUtils {

    private static final String LOG_TAG = "UpdateCheckUtils";

    private final Activity mActivity;
    private final String mTitleId;

    UpdateCheckUtils(Activity activity, CcdiClientCore core, String titleId) {
        mActivity = activity;
        mTitleId = titleId;
    }

    void handleUpdateResult(int updateBit, boolean isQA, boolean isInfraDownload,
            String latestAppVersion, String latestCcdVersion) {
        L.i(LOG_TAG, "update result: " + updateBit + ", isQA: " + isQA + ", isInfraDownload: " + isInfraDownload
                + ", latestAppVersion: " + latestAppVersion + ", latestCcdVersion: " + latestCcdVersion);

        // Only 1 and 2 go further; every other code, including errors, ends after the log line.
        if ((updateBit != 1) && (updateBit != 2)) {
            return;
        }
        // An activity that is already closing does not start the update screen, so the result is
        // dropped.
        if (mActivity.isFinishing()) {
            L.w(LOG_TAG, "activity is finishing, update screen not shown");
            return;
        }
        // The update screen runs its own check for this package and title and lists what it finds.
        Intent intent = new Intent(mActivity, SoftwareUpdateActivity.class);
        intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mActivity.getPackageName());
        intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
        mActivity.startActivity(intent);
    }
}
