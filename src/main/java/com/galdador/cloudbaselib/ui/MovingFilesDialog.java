/*
 * Shows a progress dialog while files move between local storage and external storage, driven by
 * broadcasts. The constructor hides the buttons and the percentage row, then picks three broadcast
 * action names from the app type. show registers a receiver for those actions and dismiss
 * unregisters it, so the receiver exists only while the dialog is open. A start broadcast supplies
 * the total item count and progress broadcasts supply the moved count. The complete broadcast may
 * first open a storage-full dialog, then dismisses this one.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * MovingFilesDialog is a dialog with the progressbar to represent the file migration happening between
 * local storage and external storage(SD card).<br>
 * MovingFilesDialog<br>
 * |- Title<br>
 * |- Downloading status<br>
 * |- Progressbar<br>
 * It will listen the broadcast event about the file migration status and update the
 * progressbar.
 *
 */
public class MovingFilesDialog extends Dialog {
    private static final String TAG = MovingFilesDialog.class.getName();

    private String mMovefileActionComplete; // Event for transfer complete
    private String mMovefileActionProgress; // Event for transfer progress
    private String mMovefileActionStart; // Event for start to transfer

    /**
     * Used for both registering and unregistering the receiver, so the two calls always use the
     * same context.
     */
    private Context mContext = null;
    private ProgressBar mProgressBar = null;
    /**
     * Non-null exactly while registered; this guard stops a second registration and an unregister
     * of a receiver that was never registered.
     */
    private MovingFilesBroadcastReceiver mMovingFilesBroadcastReceiver;
    /**
     * Affects only the wording of the storage-full dialog: SD card text when true, local storage
     * text when false.
     */
    private boolean mMoveToExternalStorage = true;

    protected TextView mTitle;
    protected TextView mMessage;

    public MovingFilesDialog(Context context, boolean moveToExternalStorage) {
        super(context, R.style.dialog_noborder);
        mContext = context;
        mMoveToExternalStorage = moveToExternalStorage;
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_download);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage = (TextView) findViewById(R.id.dialog_text_message);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_download);
        mProgressBar.setProgress(0);

        View buttonWrapper = findViewById(R.id.button_set_wrapper);
        // With no buttons, touches outside the dialog are ignored too, so the complete broadcast
        // is the dialog's own way to close.
        buttonWrapper.setVisibility(View.GONE);
        View percentage = findViewById(R.id.linearLayout1);
        percentage.setVisibility(View.INVISIBLE);

        mTitle.setText(R.string.title_migrating_files);
        mMessage.setText(R.string.please_wait);
        // Must run before show, because registerReceiver depends on the action names set here.
        prepareDownloadAction();
    }

    @Override
    public void show() {
        // Registering before super.show() means broadcasts sent as the dialog appears are already
        // received.
        registerReceiver();
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // dismiss can run twice, from the user and from the receiver; the null check in
        // unregisterReceiver makes the second call do nothing.
        unregisterReceiver();
    }

    /**
     * Prepare download action info.<br>
     */
    private void prepareDownloadAction() {
        // App types 0, 1 and 2 pick the music, video and photo broadcast actions. Any other type
        // leaves all three actions null, and no receiver is registered.
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        switch (appType) {
            case 0:
                mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE";
                mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_PROGRESS";
                mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_START";
                break;
            case 1:
                mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE";
                mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_PROGRESS";
                mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_START";
                break;
            case 2:
                mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
                mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
                mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
                break;
            default:
                break;
        }
    }

    private void registerReceiver() {
        // Checking the start action alone is enough, because prepareDownloadAction sets all three
        // actions or none.
        if (mMovingFilesBroadcastReceiver == null && mMovefileActionStart != null) {
            mMovingFilesBroadcastReceiver = new MovingFilesBroadcastReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(mMovefileActionComplete);
            filter.addAction(mMovefileActionProgress);
            filter.addAction(mMovefileActionStart);
            mContext.registerReceiver(mMovingFilesBroadcastReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (mMovingFilesBroadcastReceiver != null) {
            mContext.unregisterReceiver(mMovingFilesBroadcastReceiver);
            mMovingFilesBroadcastReceiver = null;
        }
    }

    /**
     * Receive moving status about file transfer.<br>
     */
    private class MovingFilesBroadcastReceiver extends BroadcastReceiver {
        /**
         * A new receiver is created on each show, so the total starts at 0 for every showing.
         */
        private int mTotalCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "MovingFilesBroadcastReceiver.onReceive(): intent is null");
                return;
            }

            String action = intent.getAction();
            // The receiver exists only when all three actions are set, so these equals calls never
            // run on a null field.
            if (mMovefileActionStart.equals(action)) {
                mTotalCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", 0);
                // A missing or zero total leaves the wait message and an empty bar. Later progress
                // is then ignored as well, because the check below also needs a nonzero total.
                if (mTotalCount != 0) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, 0, mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(0);
                }
            } else if (mMovefileActionProgress.equals(action)) {
                int movedCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", 0);
                // Example: a total of 40 and a moved count of 10 format the message with 10 and
                // 40, and set the bar to 10 of 40, a quarter full.
                if (mTotalCount != 0 && movedCount != 0) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, movedCount, mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(movedCount);
                }
            } else if (mMovefileActionComplete.equals(action)) {
                // A missing extra reads as false, so only the dismiss below happens.
                boolean insufficientSpace = intent.getBooleanExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", false);
                if (insufficientSpace) {
                    // The storage-full dialog opens on the broadcast's context. This dialog is
                    // then dismissed either way, which also unregisters the receiver.
                    Sys.showQuestionDialog(context,
                            mMoveToExternalStorage ? R.string.title_sdcard_is_full : R.string.title_local_storage_is_full,
                            mMoveToExternalStorage ? R.string.message_sdcard_is_full : R.string.message_storage_is_full,
                            R.string.ok, null);
                }

                // Move files complete, dismiss the dialog
                dismiss();
            }
        }
    }
}
