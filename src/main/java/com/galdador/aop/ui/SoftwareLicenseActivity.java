/*
 * Runs the license-and-install step for one update item. onCreate picks the checked item, builds a
 * CcdiClient for that item's title and starts SDK init, and Accept stays disabled until init
 * reports. startDownload records the request id, and the listener tracks progress and on finish
 * launches the installer, closes on cancel or reports failure. A non-null mRequestId is what marks
 * a download as running; cancel, onDestroy and the Accept button all check it.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.FileTransfer;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.UpdateItem;

import java.io.File;

/**
 * Started for result by SoftwareUpdateActivity with the update list. It shows the license of the
 * checked update; Accept downloads that update through the SDK's app-update download, starts the
 * package installer on the file and returns RESULT_OK. Cancel stops a running download, or closes
 * the screen when none runs.
 */
public class SoftwareLicenseActivity extends Activity {

    private static final String LOG_TAG = "SoftwareLicenseActivity";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /** Download results of FileTransfer.OnTransferProgressListener.onFinish. */
    private static final int DOWNLOAD_DONE = 4;
    private static final int DOWNLOAD_CANCELLED = 16;

    private CcdiClient mCcdiClient = null;
    private UpdateItem mItem = null;
    private File mApkFile = null;
    /**
     * Non-null only while a download runs; set by startDownload and cleared by onFinish or
     * downloadFailed.
     */
    private String mRequestId = null;
    /**
     * Set once SDK init reports, whatever its result; it decides whether Accept comes back after a
     * failed download.
     */
    private boolean mIsInit = false;
    /**
     * Total size from onStart and the divisor in showProgress; 0 until then.
     */
    private long mTotalSize = 0;

    private Button mAcceptButton = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aop_software_license_activity);

        Intent intent = getIntent();
        String fromWhichApp = intent.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
        String titleId = intent.getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        // The list arrives as a serialized array, so it is read as Object[] and each element is
        // cast to UpdateItem.
        Object[] list = (Object[]) intent.getSerializableExtra("com.galdador.ccd.extra.UPDATE_LIST");
        if (list != null) {
            // The list is single-selection, so the first checked item is the one to install.
            for (Object o : list) {
                if (((UpdateItem) o).isChecked()) {
                    mItem = (UpdateItem) o;
                    break;
                }
            }
        }
        // With no checked item there is nothing to license, so the screen closes with the default
        // result, RESULT_CANCELED.
        if (mItem == null) {
            L.w(LOG_TAG, "no checked update in the list");
            finish();
            return;
        }

        // The SDK downloads the update of its client's title, so an item other than the caller's
        // own app (the CCD portal, or an app of the install list) needs the title of its package.
        if (!mItem.getPackageName().equals(fromWhichApp)) {
            // A null caller package also takes this path, since equals(null) is false.
            titleId = SoftwareUpdateActivity.getTitleIdByPackage(mItem.getPackageName());
        }
        mCcdiClient = new CcdiClient(this, titleId);
        // e.g. package com.example.app at version 1.2 is saved as com.example.app-1.2.apk in the
        // download folder, so a version always maps to the same file.
        mApkFile = new File(CcdSdkDefines.ACER_DOWNLOAD_PATH,
                mItem.getPackageName() + "-" + mItem.getVersion() + ".apk");

        ((TextView) findViewById(R.id.license_product)).setText(mItem.getProductName() + " " + mItem.getVersion());
        mProgressBar = (ProgressBar) findViewById(R.id.license_progress);
        mProgressText = (TextView) findViewById(R.id.license_progress_text);
        mAcceptButton = (Button) findViewById(R.id.license_accept_button);
        // Disabled until the init callback, so no download starts on an uninitialized client.
        mAcceptButton.setEnabled(false);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        findViewById(R.id.license_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int rv) {
                    L.i(LOG_TAG, "CcdiClient initSDK result is " + rv);
                    mIsInit = true;
                    // Stays disabled if a download is already running when init reports.
                    mAcceptButton.setEnabled(mRequestId == null);
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "initSDK failed", e);
            // Accept is not enabled on this path; the user sees the failure message.
            showMessage(R.string.aop_license_download_failed);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCcdiClient != null) {
            // A download still running when the screen goes away is cancelled before the client is
            // de-initialized.
            cancelDownload();
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as Cancel, so it stops a running download instead of just
        // closing.
        cancel();
    }

    private void startDownload() {
        // Disabled for the whole download, so a second tap cannot start a second request.
        mAcceptButton.setEnabled(false);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
        showMessage(R.string.aop_license_downloading);
        try {
            // The request id is kept so the download can be cancelled later.
            mRequestId = mCcdiClient.downloadAppUpdateToDestinationPath(mApkFile.getAbsolutePath(), mListener);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "download failed to start", e);
            downloadFailed();
        }
    }

    /** Stops a running download (its onFinish then closes the screen), or closes the screen. */
    private void cancel() {
        // When a cancel is accepted the screen stays open, and onFinish with DOWNLOAD_CANCELLED
        // closes it.
        if (!cancelDownload()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private boolean cancelDownload() {
        if (mRequestId == null) {
            return false;
        }
        try {
            // Returns the SDK's answer; a failed call also gives false, which makes cancel close
            // the screen directly.
            return mCcdiClient.cancelAppUpdateRequestByRequestId(mRequestId);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "cancel failed", e);
            return false;
        }
    }

    private final FileTransfer.OnTransferProgressListener mListener = new FileTransfer.OnTransferProgressListener() {
        @Override
        public void onStart(String requestId, long totalSize) {
            mTotalSize = totalSize;
            showProgress(0);
        }

        @Override
        public void onProgress(String requestId, long transferredBytes) {
            showProgress(transferredBytes);
        }

        @Override
        public void onFinish(String requestId, int result) {
            L.i(LOG_TAG, "download " + requestId + " finished: " + result);
            // Cleared first, so a later cancel or onDestroy does not try to cancel a finished
            // request.
            mRequestId = null;
            // A screen that is already closing starts no installer and keeps its result.
            if (isFinishing()) {
                return;
            }
            // A done result without the file on disk counts as a failure.
            if (result == DOWNLOAD_DONE && mApkFile.isFile()) {
                showProgress(mTotalSize);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(mApkFile), APK_MIME_TYPE);
                // The installer starts in its own task, and this screen finishes right after
                // launching it.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                setResult(RESULT_OK);
                finish();
            } else if (result == DOWNLOAD_CANCELLED) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                downloadFailed();
            }
        }
    };

    private void showProgress(long transferredBytes) {
        // e.g. 500000 of 2000000 bytes gives 500000*100/2000000 = 25; multiplying first in long
        // keeps precision, and a total of 0 shows 0%.
        int percent = (mTotalSize > 0) ? (int) (transferredBytes * 100 / mTotalSize) : 0;
        mProgressBar.setProgress(percent);
        mProgressText.setText(getString(R.string.aop_license_downloading) + " " + percent + "%");
    }

    private void downloadFailed() {
        // Clearing the request lets cancel close the screen and lets Accept start a retry.
        mRequestId = null;
        mProgressBar.setVisibility(View.GONE);
        showMessage(R.string.aop_license_download_failed);
        // A retry is offered only once init has reported; before that Accept stays off.
        mAcceptButton.setEnabled(mIsInit);
    }

    private void showMessage(int resId) {
        mProgressText.setText(resId);
        mProgressText.setVisibility(View.VISIBLE);
    }
}
