/*
 * Registers a media-state receiver on the activity, and on each mount, unmount or eject broadcast
 * runs checkExternalStorageChanged on the given handler's thread. That check compares the saved
 * download location with the primary storage and with the SD card Sys currently reports. When
 * neither contains the location, it resets the location to the pin root on primary storage and
 * shows one dialog. Calls to registerMediaStateReceiver and unregisterMediaStateReceiver must be
 * paired over the activity's life.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Watches the SD card of a media app whose downloads are stored on it. When that card is gone, the
 * download location goes back to the primary storage and the user is told so in a dialog.
 */
public class DownloadStorageHandler {

    private static final String TAG = "DownloadStorageHandler";

    private final Activity mActivity;
    private final Handler mHandler;
    private DialogInterface.OnDismissListener mDismissListener;
    private BroadcastReceiver mMediaStateReceiver;
    private QuestionDialog mDialog;

    public DownloadStorageHandler(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /** Runs when the "storage changed" dialog closes. */
    public void setDialogDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void registerMediaStateReceiver() {
        // A second register call does nothing, so the receiver is never registered twice and one
        // unregister removes it.
        if (mMediaStateReceiver != null) {
            return;
        }
        mMediaStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast only posts the check, so the check and any dialog it shows run on
                // the handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkExternalStorageChanged();
                    }
                });
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI as their data, and a filter without this scheme would
        // not match them.
        filter.addDataScheme("file");
        // From API 33 the exported flag is passed so that broadcasts sent by the system reach the
        // receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            mActivity.registerReceiver(mMediaStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(mMediaStateReceiver, filter);
        }
    }

    public void unregisterMediaStateReceiver() {
        if (mMediaStateReceiver != null) {
            mActivity.unregisterReceiver(mMediaStateReceiver);
            mMediaStateReceiver = null;
        }
    }

    /**
     * When downloads are stored outside the primary storage and that storage is no longer the
     * mounted SD card, moves the download location back to the primary storage and shows why.
     */
    public void checkExternalStorageChanged() {
        String location = Sys.getDownloadStorageLocation(mActivity);
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A location under the primary storage needs no further check.
        if (location.startsWith(primary)) {
            return;
        }
        String sdCard = Sys.getExternalStorageDirectory(mActivity);
        // A location still under the card Sys reports is left alone; when Sys reports no card
        // (null), only the reset path remains.
        if (sdCard != null && location.startsWith(sdCard)) {
            return;
        }
        L.w(TAG, "download storage " + location + " is gone, back to " + primary);
        Sys.setDownloadStorageLocation(mActivity, PinManager.generatePinRootPath(mActivity, primary));
        // A dialog that is already showing is kept, so the unmount and eject broadcasts of one
        // removal produce one dialog, not two.
        if (mDialog == null || !mDialog.isShowing()) {
            mDialog = new QuestionDialog(mActivity, true);
            mDialog.setDialogTitle(R.string.title_sdcard_removed);
            mDialog.setDialogMessage(R.string.message_sdcard_removed);
            mDialog.setDialogLeftBtnText(R.string.ok);
            mDialog.setOnDismissListener(mDismissListener);
            mDialog.show();
        }
    }
}
