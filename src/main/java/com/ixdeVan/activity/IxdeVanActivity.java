package com.ixdeVan.activity;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixdeVan.R;
import com.ixdeVan.utility.Utils;

/**
 * What the app's screens share when the CCD service cannot start (init result -8: the storage
 * permission is denied).
 */
public class IxdeVanActivity {

    private IxdeVanActivity() {
    }

    /**
     * Tells the user that storage is not allowed; the screen closes once the dialog does, since
     * nothing works without the service. Runs on the main thread (the init callback's thread).
     */
    public static void showStoragePermissionDeniedDialog(final Activity a) {
        if (a == null || a.isFinishing()) {
            return;
        }
        Utils.showOneButtonDialog(a, a.getString(R.string.warning),
                a.getString(R.string.storage_permission_denied), null, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        a.finish();
                    }
                });
    }
}
