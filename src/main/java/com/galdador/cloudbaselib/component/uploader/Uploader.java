/*
 * Queues local files for upload to a cloud dataset through a local HTTP client and drives each
 * upload to a final status, reporting by broadcasts, notifications and toasts. startCommand
 * receives the service's intents: cancel, pause and resume commands act directly on the shared
 * upload queue and the cloud media table, while new requests are only appended to mRequestQueue.
 * ProcessRequestThread drains mRequestQueue, turning each request into QueueItem objects in
 * mUploadQueue and rows in the content-provider table, then starts UploadThread. UploadThread
 * polls mUploadQueue one item at a time, builds the cloud destination path, starts an async upload
 * and polls its progress every second. Each queue has its own lock object, and the counters
 * mUploadTotalCount, mUploadSuccessCount and mUploadRemainCount feed the notification text and the
 * queue-size broadcasts.
 */
package com.galdador.cloudbaselib.component.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.service.CloudService;
import com.galdador.cloudbaselib.utility.Sys;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The service drives this object through the overridden startCommand. The worker threads never
 * show UI themselves; they post the MSG_ codes to mServiceHandler, and handleMessage maps the same
 * codes to toasts. One instance serves a single app type, fixed in the constructor, and every
 * branch below switches on that value.
 */
public class Uploader implements CloudService.CloudServiceImpl {

    private static final String TAG = "CloudService@Uploader";
    public static final long INVALID_UPLOAD_REQUEST_ID = -1;
    /**
     * Intent keys and actions shared with the client apps: the EXTRA_ keys are either read by
     * startCommand or put on the broadcasts, and the ACTION_ strings are the broadcast actions
     * sent by postUploadStart, postUploadProgress, postUploadCompletion, broadcastQueueSize,
     * postRemoteFilesUploadReload, cancelDevice and cancelPath.
     */
    public static final String EXTRA_UPLOAD_HANDLE = "com.galdador.mvplib.EXTRA_UPLOAD_HANDLE";
    public static final String EXTRA_UPLOAD_ID_LIST = "com.galdador.mvplib.EXTRA_UPLOAD_ID_LIST";
    public static final String EXTRA_UPLOAD_RESULT = "com.galdador.mvplib.EXTRA_UPLOAD_RESULT";
    public static final String EXTRA_UPLOAD_PATH_LIST =
            "com.galdador.mvplib.EXTRA_UPLOAD_PATH_LIST";
    public static final String EXTRA_UPLOAD_REQUESTER =
            "com.galdador.mvplib.EXTRA_UPLOAD_REQUESTER";
    public static final String EXTRA_UPLOAD_APP_TYPE =
            "com.galdador.mvplib.EXTRA_UPLOAD_APP_TYPE";
    public static final String EXTRA_UPLOAD_TOTAL_COUNTS =
            "com.galdador.mvplib.EXTRA_UPLOAD_TOTAL_COUNTS";
    public static final String EXTRA_UPLOAD_CURRENT_COUNT =
            "com.galdador.mvplib.EXTRA_UPLOAD_CURRENT_COUNT";
    public static final String EXTRA_UPLOAD_FILE_SIZE =
            "com.galdador.mvplib.EXTRA_UPLOAD_FILE_SIZE";
    public static final String EXTRA_UPLOAD_FILE_PATH =
            "com.galdador.mvplib.EXTRA_UPLOAD_FILE_PATH";
    public static final String EXTRA_UPLOAD_DEST_PATH =
            "com.galdador.mvplib.EXTRA_UPLOAD_DEST_PATH";
    public static final String EXTRA_UPLOAD_FILE_DEVICE_NAME =
            "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DEVICE_NAME";
    public static final String EXTRA_UPLOAD_FILE_FAIL_STATE =
            "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_FAIL_STATE";
    public static final String EXTRA_UPLOAD_FILE_DATA_SOURCE =
            "com.galdador.remotefiles.EXTRA_UPLOAD_FILE_DATA_SOURCE";
    public static final String EXTRA_BROADCAST_PROGRESS =
            "com.galdador.mvplib.EXTRA_BROADCAST_PROGRESS";
    public static final String EXTRA_SHOW_NOTIFICATION =
            "com.galdador.mvplib.EXTRA_SHOW_NOTIFICATION";
    public static final String EXTRA_COLLECTION_ID =
            "com.galdador.mvplib.EXTRA_COLLECTION_ID";
    public static final String EXTRA_COLLECTION_NAME =
            "com.galdador.mvplib.EXTRA_COLLECTION_NAME";
    /**
     * Only app type 0 and app type 3 have their own start, progress and completion actions; the
     * post methods return without broadcasting for any other type when broadcasting is on.
     */
    public static final String ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS =
            "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS";
    public static final String ACTION_UPLOAD_MUSIC_START =
            "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_START";
    public static final String ACTION_UPLOAD_MUSIC_COMPLETE =
            "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_COMPLETE";
    public static final String ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE =
            "com.galdador.mvp.action.ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE";
    public static final String ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS";
    public static final String ACTION_UPLOAD_REMOTEFILES_START =
            "com.galdador.mvp.action.ACTION_REMOTEFILES_UPLOAD_START";
    public static final String ACTION_UPLOAD_REMOTEFILES_COMPLETE =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_COMPLETE";
    public static final String ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE";
    public static final String ACTION_UPLOAD_REMOTEFILES_RELOAD =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_RELOAD";
    public static final String ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL";
    public static final String ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL =
            "com.galdador.mvp.action.ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL";
    public static final String EXTRA_MEDIA_STORE_URI = "com.galdador.mvplib.EXTRA_MEDIA_STORE_URI";
    /**
     * The two namespace tokens open every destination path that is built for an upload. The
     * directory-creation loop in UploadThread.run compares the first path segment with them,
     * ignoring case, and does not send that segment to makeDirectory.
     */
    public static final String NAMESPACE_LOCALAPPDATA = "[LOCALAPPDATA]";
    public static final String NAMESPACE_USERPROFILE = "[USERPROFILE]";
    /**
     * UPLOAD_PATH_MEDIADATA prefixes the paths for app types 0 to 2 and ends with a separator, so
     * getDestPath appends the user id directly after it. UPLOAD_PATH_REMOTEFILES is the fallback
     * destination when getRFDestPath finds no row, and it is the only remote-files folder that the
     * upload thread creates, in a single makeDirectory call.
     */
    public static final String UPLOAD_PATH_MEDIADATA = "[LOCALAPPDATA]/clear.fi/Upload/";
    public static final String UPLOAD_PATH_REMOTEFILES = "[USERPROFILE]/Mobile Uploads";

    // Request source
    public static final int REQUEST_BY_ID_LIST = 0;
    public static final int REQUEST_BY_FILE_PATH = 1;
    public static final int REQUEST_BY_NETWORK = 2;
    /**
     * REQUEST_BY_FILE_PATH_DEVICE_OFFLINE queues items with initial status 17 instead of 4.
     * UploadThread polls such items and drops them without uploading, while their rows keep status
     * 17 until resumeDevice sets them back to 4.
     */
    public static final int REQUEST_BY_FILE_PATH_DEVICE_OFFLINE = 3;
    public static final int REQUEST_INVALID_SOURCE = -1;

    public static final String EXTRA_COMMAND_NAME = "com.galdador.mvplib.EXTRA_COMMAND_NAME";
    public static final String EXTRA_PSN_ID = "com.galdador.mvplib.EXTRA_PSN_ID";
    /**
     * Values of EXTRA_COMMAND_NAME checked by startCommand. Any other value, including the -1
     * default when the extra is absent, falls through to the new-request branch keyed by
     * EXTRA_UPLOAD_REQUESTER.
     */
    public static final int COMMAND_CANCEL_ALL = 1;
    public static final int COMMAND_CANCEL_ITEM = 2;
    public static final int COMMAND_PAUSE_ALL = 3;
    public static final int COMMAND_RESUME_ALL = 4;
    public static final int COMMAND_GET_UPLOAD_QUEUE_SIZE = 5;
    public static final int COMMAND_CANCEL_DEVICE = 6;
    public static final int COMMAND_RESUME_DEVICE = 7;
    public static final int COMMAND_UPLOAD_ITEM = 8;
    public static final int COMMAND_CANCEL_LOCAL_PATH = 9;

    /**
     * The what codes posted to mServiceHandler and turned into toasts by handleMessage. The
     * literal 153 posted by both threads is not among them, and handleMessage ignores it through
     * its default case.
     */
    private static final int MSG_SHOW_DUPLICATE_TOAST = 1;
    private static final int MSG_SHOW_PHOTO_COMPLETE_TOAST = 2;
    private static final int MSG_SHOW_MUSIC_COMPLETE_TOAST = 3;
    private static final int MSG_FILE_MISSING_TOAST = 4;
    private static final int MSG_UPLOAD_INIT_FAIL_TOAST = 5;

    /**
     * Values for EXTRA_UPLOAD_FILE_DATA_SOURCE; startCommand defaults to the internal value, and
     * the chosen value is stored in the data_source column of each new remote-files row.
     */
    public static final int REMOTEFILES_UPLOAD_FILE_INTERNAL = 0;

    public static final int REMOTEFILES_UPLOAD_FILE_EXTERNAL = 1;

    /**
     * Folder segments that getDestPath writes after the device id for app types 0, 1 and 2. MUSIC
     * is also the dataset name that initPsnDeviceStorageDataset refuses to choose as the upload
     * target.
     */
    private static final String MUSIC = "Music";
    private static final String VIDEO = "Video";
    private static final String PHOTO = "Photo";

    // Upload requester types
    private static class UploadRequest {
        /**
         * One pending request in mRequestQueue, built by addUploadRequestBase. mediaUri and
         * dbIdArray are set only for REQUEST_BY_ID_LIST, filePathArray only for the two file-path
         * types, and a REQUEST_BY_NETWORK request carries none of them, because it makes
         * ProcessRequestThread read the stored rows instead.
         */
        public Uri mediaUri;
        public long[] dbIdArray; // for media store db only
        public String[] filePathArray;
        public int requestType = REQUEST_INVALID_SOURCE;
    }

    /**
     * One file waiting in mUploadQueue or being uploaded. The same object is shared by the request
     * thread that creates it, UploadThread that uploads it, and startCommand's cancel and pause
     * paths that rewrite its status from the caller's thread. status starts at 4. UploadThread
     * drops items at 17, 18 or 19 and stops polling progress at 8 or 16. A percent of -1 marks a
     * progress read that failed.
     */
    private static class QueueItem {
        public String objectId;
        public String handle;
        public String localOriginalPath;
        /**
         * A value of -1 means the row's _id is not known yet. UploadThread resolves it by
         * object_id before uploading and drops the item if the lookup still gives -1.
         */
        public long dbId = -1;
        public String localCopyPath;
        public int percent = 0;
        public int status = 4;
        public String fileExtension;
        public String title;
        /**
         * Used as a folder segment for video and photo destination paths. For music items read
         * from a file path, getMusicInfoFromId3 replaces it with the album name.
         */
        public String collectionId = "0";
        public String albumName;
        public String artistName;
        /**
         * Stored in whole seconds. Both sources divide a millisecond value by MS_UNIT, so 245,678
         * ms becomes 245.
         */
        public long duration; // in second
        public int trackNumber;
        /**
         * Set only by cancelCurrentItem and read by isCurrentTaskInterrupted, both under
         * mFlagLocker. It affects only the item that is being uploaded.
         */
        public boolean isBeingCancelled = false;
        /**
         * Callers pass the platform's unknown-name string, so the album, artist and genre fields
         * are never null when they are used as path segments or column values.
         */
        public QueueItem(String defaultString) {
            albumName = defaultString;
            artistName = defaultString;
            genreName = defaultString;
        }
        /**
         * Used only by the remote-files flow. UploadThread copies it into mDeviceId and looks up
         * the dataset again for each item, and cancelDevice and resumeDevice match items by it.
         */
        public long deviceID = 0;

        // For retrieving ID3 tags from a MP3 file
        public String albumArtist;
        public String genreName;

    }

    /**
     * Worker that uploads queued items one at a time. Other threads reach its mCurrentItem through
     * getCurrentItemFromThread, and the thread is stopped through stopUploadTask. Once stopped it
     * stays stopped, so startUploadThread creates a new UploadThread object rather than reusing a
     * finished one.
     */
    private class UploadThread extends Thread {
        private String mRootPath = null;
        private boolean mStopTask = false;
        private Object mFlagLocker = new Object();
        private QueueItem mCurrentItem = null;

        /**
         * Sets the stop flag under mFlagLocker before interrupting. The interrupt ends a
         * Thread.sleep in the progress loop early; the caught InterruptedException is swallowed,
         * and the loop condition then sees the flag through isCurrentTaskInterrupted and exits.
         */
        public void stopUploadTask() {
            synchronized (mFlagLocker) {
                mStopTask = true;
            }
            L.i(TAG);

            if (!isInterrupted()) {
                interrupt();
                L.i(TAG, "interrupt upload thread!");
            }
        }

        /**
         * Affects only the item currently uploading; items still waiting are removed by
         * removeItemFromQueue instead. After this flag is set, the progress loop exits, the
         * transfer is cancelled by its handle, and the thread moves on to the next item without
         * stopping.
         */
        public void cancelCurrentItem() {
            synchronized (mFlagLocker) {
                mCurrentItem.isBeingCancelled = true;
            }
        }

        /**
         * Returns true when the whole thread is stopping or when only the current item was
         * cancelled. Both checks run under mFlagLocker to pair with stopUploadTask and
         * cancelCurrentItem. Every long step in run checks this method rather than
         * Thread.isInterrupted.
         */
        private boolean isCurrentTaskInterrupted() {
            boolean result = false;
            synchronized (mFlagLocker) {
                if (mStopTask) {
                    result = true;
                    L.i(TAG, "mStopTask: " + mStopTask);
                }
                else {
                    if (mCurrentItem != null) {
                        if (mCurrentItem.isBeingCancelled) {
                            result = true;
                            L.i(TAG, "mCurrentItem.isBeingCancelled: "
                                            + mCurrentItem.isBeingCancelled);
                        }
                    }
                }
            }

            if (!result) {
                L.i(TAG, "return false");
            }

            return result;
        }

        @Deprecated
        private boolean createRootPath() {
            boolean result = false;
            File externalCacheDir = mService.getExternalCacheDir();
            if (externalCacheDir == null) {
                L.e(TAG, "externalCacheDir is null! external storage state: "
                        + Environment.getExternalStorageState());
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                if (externalStorageDirectory != null) {
                    L.e(TAG, "external storage directory: " + externalStorageDirectory.toString());
                }
            }
            else {
                mRootPath = Sys.getDownloadStorageLocation(mService);
                try {
                    File file = new File(mRootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
    
                    String noMediaPath = mRootPath + ".nomedia";
                    file = new File(noMediaPath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
    
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        public void run() {
            int totalCnt = 0;
            int curCnt = 0;
            String srcDataSet = null;

            // For app types other than 3 the dataset is resolved once, before the loop. App type 3
            // skips this step and resolves the dataset again for each item, using that item's
            // device id. If the first resolution fails, nothing is uploaded and only message 153
            // is posted.
            if (mAppType == 3 || initPsnDeviceStorageDataset()) {

                // The first run seeds mLatestOrder from the highest download_order of the stored
                // upload rows, so rows inserted later continue the sequence through mLatestOrder++
                // in the request thread.
                if (mLatestOrder == -1) {
                    updateLatestOrder();
                }

                if (mFSDataset != null) {
                    srcDataSet = String.valueOf(mFSDataset.datasetId);
                }

                // A snapshot of the queue size when the loop starts; it is sent as
                // EXTRA_UPLOAD_TOTAL_COUNTS in every start and completion broadcast of this run.
                if (mUploadQueue != null) {
                    totalCnt = mUploadQueue.size();
                }

                // Each pass polls one item under mUploadQueueLock, so items the request thread
                // adds while an upload is running are picked up in later passes of the same run.
                while (!mStopTask && !mUploadQueue.isEmpty()) {
                    String destFilePath = null;
                    String destPath = null;

                    L.i(TAG, "queue size: " + mUploadQueue.size());
                    synchronized (mUploadQueueLock) {
                        mCurrentItem = mUploadQueue.poll();
                    } // end of synchronized (mUploadQueueLock)

                    // In no-sync mode every polled item is dropped without an upload or a database
                    // change, so the loop simply drains the queue and ends.
                    if (Sys.isNoSyncMode(mService)) {
                        L.w(TAG, "no_sync mode.");
                        continue;
                    }

                    if (mCurrentItem == null) {
                        L.e(TAG, "mCurrentItem is null!");
                        continue;
                    }

                    // Statuses 17, 18 and 19 are written by an offline file-path request, by
                    // cancelDevice and by cancelPath. Such items leave the queue here without an
                    // upload, while their rows keep that status.
                    if ((mCurrentItem.status == 17)
                            || (mCurrentItem.status == 18)
                            || (mCurrentItem.status == 19)) {
                        L.w(TAG, "mCurrentItem.status is " + mCurrentItem.status);
                        continue;
                    }

                    // A remote-files item may belong to a different device than the previous item,
                    // so mDeviceId is switched to the item's device and the dataset is looked up
                    // again. A failure is reported as a failed completion, and the item is skipped
                    // without a database update.
                    if (mAppType == 3) {
                        mDeviceId = mCurrentItem.deviceID;
                        if (!initPsnDeviceStorageDataset()) {
                            L.e(TAG, "UploadThread() can't get initPsnDeviceStorageDataset, try next item in queue");
                            postUploadCompletion(null, false, totalCnt, curCnt, mCurrentItem.localCopyPath, mCurrentItem.dbId);
                            continue;
                        }
                        if (mFSDataset != null) {
                            srcDataSet = String.valueOf(mFSDataset.datasetId);
                        } else {
                            srcDataSet = null;
                        }
                    }

                    L.i(TAG, "mCurrentItem: " + mCurrentItem.title);
                    // Every database update for this item uses this selection, which matches by
                    // object_id rather than _id.
                    String currentItemSelection = "object_id = '" + mCurrentItem.objectId + "'";

                    // curCnt is increased before the dbId and file-existence checks, so items
                    // skipped by those checks still advance the current count sent in later
                    // broadcasts.
                    curCnt++;

                    // Initialize mCurrentItem.dbId
                    if (mCurrentItem.dbId == -1) {
                        // Both lookups read the item back through getCurrentItemFromThread, so
                        // they rely on mCurrentItem being set above. Exactly one matching row is
                        // required; zero or several rows leave -1, and the item is dropped.
                        if (mAppType != 3) {
                            mCurrentItem.dbId = getCurrentItemDbId();
                        } else {
                            mCurrentItem.dbId = getRFCurrentItemDbId();
                        }

                        if (mCurrentItem.dbId == -1) {
                            L.e(TAG, "mCurrentItem.dbId is -1!");
                            continue;
                        }
                    }

                    // The original path is checked, not the copy path. For a missing file the row
                    // is deleted (only for types other than 3, because removeItemInCloudMediaDB
                    // ignores type 3) and the file-missing toast is posted.
                    if (!checkFileExistence(currentItemSelection)) {
                        continue;
                    }

                    if (mShowNotification) {
                        pushUploadingNotification(mCurrentItem.percent, false);
                    }

                    destPath = getDestPath(mCurrentItem, false);
                    if (destPath == null) {
                        L.e(TAG, "destPath is null!");
                        continue;
                    }

                    if (mAppType == 3) {
                        // Only the default remote-files folder is created, in one makeDirectory
                        // call. A destination taken from the row's operation path is not created
                        // here. A failed makeDirectory breaks out of the main loop and ends the
                        // whole run, not just this item.
                        if (destPath.startsWith(Uploader.UPLOAD_PATH_REMOTEFILES)) {
                            if (isCurrentTaskInterrupted()) {
                                L.i(TAG, "upload task is stopped!");
                                break;
                            }

                            if (!mCcdHttpApi.makeDirectory(srcDataSet,
                                    Uploader.UPLOAD_PATH_REMOTEFILES)) {
                                L.e(TAG, "makeDirectory fail: " + Uploader.UPLOAD_PATH_REMOTEFILES);
                                break;
                            }
                            else {
                                L.i(TAG, "makeDirectory success: " + Uploader.UPLOAD_PATH_REMOTEFILES);
                            }
                        }

                        // Looks for a free name on the server. For each candidate name it reads
                        // the file metadata, and while the server answers HTTP 200 it retries with
                        // a counter suffix. Example: for title 'a' and extension 'txt', when
                        // 'a.txt' and 'a (2).txt' already exist, it tries a.txt and a (2).txt,
                        // then settles on a (3).txt.
                        boolean isLoop = false;
                        mCurrentItem.title = Sys.replaceInvalidChar(mCurrentItem.title);
                        String fileName = mCurrentItem.title;
                        int count = 2;
                        while (true) {
                            destFilePath = destPath
                                    + fileName;

                            if (mCurrentItem.fileExtension != null && mCurrentItem.fileExtension.length() > 0) {
                                String extension = "." + mCurrentItem.fileExtension;

                                // The extension is appended only when the name does not already
                                // end with it, so a title that already carries '.txt' does not
                                // become 'x.txt.txt'.
                                if(!destFilePath.endsWith(extension)) {
                                    destFilePath = destFilePath + extension;
                                }
                            }

                            // An interrupt here leaves only this rename loop. The interruption
                            // check after the upload block then cancels any transfer and skips the
                            // item.
                            if (isCurrentTaskInterrupted()) {
                                L.i(TAG, "upload task is stopped!");
                                break;
                            }

                            mCcdHttpApi.readFileMetadata(srcDataSet, destFilePath);

                            // Rename the file name if the file already exists on cloud
                            if (mCcdHttpApi.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                                isLoop = true;
                                fileName = mCurrentItem.title + " (" + count++ +")";
                            } else {
                                isLoop = false;
                            }

                            if (!isLoop) {
                                break;
                            }
                        }
                    }
                    else {
                        // Creates each directory level of destPath on the server, from the
                        // shortest prefix to the full path, while name accumulates the segments.
                        // Example: for '[USERPROFILE]/x/y/' the first segment is only accumulated,
                        // and then '[USERPROFILE]/x' and '[USERPROFILE]/x/y' are made, in that
                        // order.
                        int start = 0;
                        int end = 0;
                        boolean isBypass = false;
                        StringBuilder name = new StringBuilder();

                        end = destPath.indexOf(File.separator, start);
                        while (end != -1) {
                            String temp = destPath.substring(start, end);
                            if (name.length() > 0) {
                                name = name.append(File.separator);
                            }
                            name = name.append(temp);

                            // the leading namespace segment is not created as a directory
                            isBypass = (start == 0)
                                    && (name.toString().equalsIgnoreCase(NAMESPACE_LOCALAPPDATA)
                                    || name.toString().equalsIgnoreCase(NAMESPACE_USERPROFILE));

                            // An interrupt or a failed makeDirectory breaks only this directory
                            // loop; the checks that follow decide whether the item is still
                            // uploaded.
                            if (!isBypass) {
                                // check destination folder, if not exist, create first
                                if (isCurrentTaskInterrupted()) {
                                    L.i(TAG, "upload task is stopped!");
                                    break;
                                }

                                if (!mCcdHttpApi.makeDirectory(srcDataSet, name.toString())) {
                                    L.e(TAG, "makeDirectory fail: " + name.toString());
                                    break;
                                }
                                else {
                                    L.i(TAG, "makeDirectory success: " + name.toString());
                                }
                            }

                            start = end + 1;
                            end = destPath.indexOf(File.separator, start);
                        }

                        // Because destPath ends with a separator, the loop consumes every segment
                        // and leaves name without a trailing separator, so one is added back here
                        // before the sanitized title and extension.
                        name.append(File.separator).append(
                                Sys.replaceInvalidChar(mCurrentItem.title));
                        name.append(".").append(mCurrentItem.fileExtension);
                        destFilePath = name.toString();
                    }

                    L.i(TAG, "destFilePath = " + destFilePath);

                    if (!isCurrentTaskInterrupted()) {
                        // uploadAsync returns the handle used later for progress polling and
                        // cancelling. postUploadStart is broadcast even when the handle is null;
                        // in that case a failed completion follows at once and the item is
                        // skipped.
                        String handle = mCcdHttpApi.uploadAsync(
                                mFSDataset.datasetId,
                                destFilePath,
                                mCurrentItem.localCopyPath);

                        postUploadStart(handle, totalCnt, curCnt, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                        if (handle == null) {
                            L.e(TAG, "UploadThread() can't get handle, try next. http err = "
                                + mCcdHttpApi.getHttpResponseCode());
                            postUploadCompletion(null, false, totalCnt, curCnt, mCurrentItem.localCopyPath, mCurrentItem.dbId);
                            continue;
                        }

                        // Stores the handle and status 2 in the row. Status 2 lasts only until the
                        // first progress read, which replaces it with the server's status.
                        mCurrentItem.handle = handle;
                        mCurrentItem.status = 2;
                        ContentValues value = new ContentValues();
                        value.put("request_id", mCurrentItem.handle);
                        value.put("status", mCurrentItem.status);
                        updateItemInDB(currentItemSelection, value);

                        // lastPercent starts at 0, so a transfer that stays at 0% broadcasts no
                        // progress. The loop polls every CHECK_PROGRESS_TIMEOUT (1,000 ms) until
                        // the server reports 8 or 16, another thread switches the status to 17, 18
                        // or 19, the percent turns negative, the task is interrupted, or no-sync
                        // mode starts.
                        int lastPercent = 0;
                        L.w(TAG, "enter getAsyncProgress while()");
                        while ((mCurrentItem.percent >= 0)
                                && (mCurrentItem.status != 8)
                                && (mCurrentItem.status != 16)
                                && (mCurrentItem.status != 17)
                                && (mCurrentItem.status != 18)
                                && (mCurrentItem.status != 19)
                                && (!isCurrentTaskInterrupted())
                                && !Sys.isNoSyncMode(mService)) {
                            // A null progress result marks the item failed with percent -1 and
                            // leaves the loop, so updateItemStatusAndNotification records it as a
                            // failure.
                            String result = mCcdHttpApi.getAsyncProgress(mCurrentItem.handle);
                            if (result == null) {
                                L.e(TAG, "UploadThread() can't get current progress of uploading item, "
                                        +"skip this one and try next in queue");
                                mCurrentItem.percent = -1;
                                break;
                            }

                            DatasetAccessHttpClient.AsyncTransferProgress progress =
                                    DatasetAccessHttpClient.getAsyncProgressParser(result);
                            // Percent is transferred bytes over size, truncated: 3,000 of 12,000
                            // bytes gives (int)(0.25 * 100) = 25, and values above 100 are capped.
                            // A size of 0 gives -1, which ends the loop as a failure unless the
                            // empty-file rule below applies.
                            if (progress != null) {
                                // calculate current uploading percent
                                mCurrentItem.percent = (progress.size == 0 ?
                                                        -1 :
                                                        (int) ((float) progress.transfered / progress.size * 100));
                                if (mCurrentItem.percent > 100) {
                                    mCurrentItem.percent = 100;
                                }

                                // An empty file reports size 0 and 0 bytes transferred. For remote
                                // files this counts as 100% when the local file is also empty,
                                // instead of the -1 failure.
                                if (mAppType == 3
                                        && progress.size == 0
                                        && progress.transfered == 0) {
                                    File file = new File(mCurrentItem.localCopyPath);
                                    if (file != null && file.length() == 0) {
                                        mCurrentItem.percent = 100;
                                    }
                                }

                                // A success status with fewer bytes than the size is turned into
                                // 16, so the item is reported as failed. Example: status 8 with
                                // 900 of 1,000 bytes becomes 16.
                                if (progress.status == 8
                                        && progress.transfered < progress.size) {
                                    L.e(TAG, "upload status is success but transfered size is not match");
                                    progress.status = 16;
                                }
                                // The server status never overwrites 17, 18 or 19 written by
                                // cancelDevice or cancelPath, so the next loop test still sees the
                                // cancel.
                                if (mCurrentItem.status != 17
                                        && mCurrentItem.status != 18
                                        && mCurrentItem.status != 19) {
                                    mCurrentItem.status = progress.status;
                                }

                                Log.i(TAG, "mCurrentItem.status = " + mCurrentItem.status
                                    + ", Sys.isNoSyncMode(mService) = " + Sys.isNoSyncMode(mService));
                            }

                            // Broadcasts only when the percent changes, so repeated polls at the
                            // same value send nothing, and an item already switched to 17, 18 or
                            // 19 stops reporting progress.
                            if (mCurrentItem.percent != lastPercent) {
                                if (mCurrentItem.status != 17
                                        && mCurrentItem.status != 18
                                        && mCurrentItem.status != 19) {
                                    lastPercent = mCurrentItem.percent;

                                    postUploadProgress(mCurrentItem.handle,
                                                       mCurrentItem.percent, false, mCurrentItem.localCopyPath, mCurrentItem.dbId,
                                                       progress.transfered, progress.size);
                                }
                            }

                            // An interrupt from stopUploadTask ends this sleep early; the
                            // exception is swallowed and the loop condition then ends the polling.
                            try {
                                Thread.sleep(CHECK_PROGRESS_TIMEOUT);
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                        } // while loop: check progress of uploading task every CHECK_PROGRESS_TIMEOUT ms
                    } else {
                        L.i(TAG, "upload task is stopped!");
                    }

                    // An interrupted item that did not finish with status 8 has its server
                    // transfer cancelled by handle. No row is updated here; the command that set
                    // the flag updates or deletes the row through stopTaskHandler.
                    if (isCurrentTaskInterrupted()) {
                        L.i(TAG, "upload task is interrupted!");

                        if (mCurrentItem.status != 8) {
                            if (mCurrentItem.handle != null) {
                                mCcdHttpApi.cancelAsyncTransferRequest(mCurrentItem.handle);
                            }
                        }
                        continue;
                    }   // if (isCurrentTaskInterrupted())

                    // if the uploading is being cancelled, it should not update status in media db.
                    if (mAppType == 3
                            && (mCurrentItem.status == 17
                            || mCurrentItem.status == 18
                            || mCurrentItem.status == 19)) {
                        continue;
                    }

                    // Reached after a normal end of polling: success, failure, or a stop caused by
                    // no-sync mode or a lost progress value.
                    updateItemStatusAndNotification(currentItemSelection, totalCnt, curCnt);

                } // end of while

                // Cleared so that no stale current item is seen by the outer class during the
                // thread's final steps.
                mCurrentItem = null;
                L.w(TAG, "exit UploadThread while.");
                // After a stop the finished notification is not posted here; the pause command
                // closes the notification itself and the cancel-all command posts the finished
                // one.
                if (!mStopTask) {
                    pushFinishedNotification();
                }
                // Message 153 is posted 50 ms later on both exits, after a normal end and after a
                // failed initialization; handleMessage has no case for it.
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            } else {
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            }
        }

        /**
         * Returns false for a missing original file, after deleting the row that matches selection
         * (app types other than 3 only) and posting the file-missing toast, so callers skip the
         * item.
         */
        private boolean checkFileExistence(String selection) {
            boolean isExisted = true;
            File file = new File(mCurrentItem.localOriginalPath);
            if (!file.exists()) {
                L.e(TAG, "file does not exist: " + mCurrentItem.localOriginalPath);

                removeItemInCloudMediaDB(selection);

                mServiceHandler.sendEmptyMessage(MSG_FILE_MISSING_TOAST);

                isExisted = false;
            }
            return isExisted;
        }

        /**
         * Builds the cloud folder for an item, and the file name as well when includeFileName is
         * true. For types 0 to 2 it is UPLOAD_PATH_MEDIADATA, then the user id, the ANDROID_ID
         * value, the type folder and the item segments, each followed by a separator. Example for
         * music with user 5, device d1, artist A and album B: UPLOAD_PATH_MEDIADATA +
         * '5/d1/Music/0/A/B/'. Type 3 discards that prefix and uses the row's operation path.
         */
        private String getDestPath(QueueItem item, boolean includeFileName) {
            StringBuilder path = new StringBuilder();
            path.append(UPLOAD_PATH_MEDIADATA).append(mUserId).append(File.separator);
            path.append(mLocalDeviceId).append(File.separator);

            switch (mAppType) {
                case 0:
                    path.append(MUSIC).append(File.separator);
                    path.append("0").append(File.separator);
                    path.append(Sys.replaceInvalidChar(item.artistName)).append(File.separator);
                    path.append(Sys.replaceInvalidChar(item.albumName)).append(File.separator);
                    break;
                case 1:
                    path.append(VIDEO).append(File.separator);
                    path.append(item.collectionId).append(File.separator);
                    path.append(item.albumName).append(File.separator);
                    break;
                case 2:
                    path.append(PHOTO).append(File.separator);
                    path.append(item.collectionId).append(File.separator);
                    path.append(item.albumName).append(File.separator);
                    break;
                case 3:
                    String destPath = getRFDestPath(item.deviceID, item.objectId);
                    // A non-empty operation path gets a trailing separator. An empty one yields an
                    // empty destination, so run then uploads to the bare file name.
                    if (!destPath.equals("")) {
                        path = new StringBuilder(destPath);
                        path.append(File.separator);
                    }
                    else {
                        path = new StringBuilder("");
                    }
                    break;
                default:
                    break;
            }

            if (includeFileName) {
                path.append(Sys.replaceInvalidChar(item.title)).append(".").append(item.fileExtension);
            }

            L.i(TAG, "includeFileName = " + includeFileName + ", path = " + path.toString());
            return path.toString();
        }

        /**
         * Reads the operation-path column of the row that matches device and object id, taking the
         * first row in device_name order. With no cursor or no matching row it falls back to
         * UPLOAD_PATH_REMOTEFILES.
         */
        private String getRFDestPath(long deviceId, String objectId) {
            Cursor c = null;
            String result;
            String selection = "device_id = " + deviceId
                                + " AND object_id = '" + objectId + "'";
            if ((c = mService.getContentResolver().query(mCloudMediaUri, null, selection, null,
                    "device_name")) != null
                    && c.moveToFirst()) {
                result = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OPER_PATH_IDX.ordinal());
                c.close();
            } else {
                Log.e(TAG, "No cursor");
                result = UPLOAD_PATH_REMOTEFILES;
            }

            return result;
        }

        @Deprecated
        private void updateLocalCopyPath() {
            ContentValues values = new ContentValues();
            values.put("local_copy_path", mCurrentItem.localCopyPath);

            int row = mService.getContentResolver().update(
                            mCloudMediaUri,
                            values,
                            "object_id = " + mCurrentItem.objectId,
                            null);

            if (row != 1) {
                L.e(TAG, "unexpected update result, objectId: " + mCurrentItem.objectId + ", row: " + row);
            }
        }

        @Deprecated
        private boolean copyFile() {
            try {
                // Open copy streams
                InputStream is = new FileInputStream(mCurrentItem.localOriginalPath);
                OutputStream os = new FileOutputStream(mCurrentItem.localCopyPath);
                BufferedOutputStream bos = new BufferedOutputStream(os, Uploader.FILE_IOSTREAM_BUF_SIZE);
                byte[] b = new byte[Uploader.FILE_IOSTREAM_BUF_SIZE];
                int bytesRead;

                // Copy the file
                while ((bytesRead = is.read(b)) > 0) {
                    bos.write(b, 0, bytesRead);
                }

                // Close streams
                bos.flush();
                bos.close();
                os.close();
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Final bookkeeping for one item, with three outcomes. Status 8 counts a success and
         * removes the row (type 3) or marks it 8. Any other status with a percent other than -1
         * and a status other than 16 is treated as a pause and stored as 4. Everything else is a
         * failure stored as 16. Example: leaving the loop in no-sync mode at 40% with status 2
         * ends as paused at 4.
         */
        private void updateItemStatusAndNotification(String currentItemSelection,
                int totalCount, int currentCount) {
            if (mCurrentItem.status == 8) {
                L.i(TAG, mCurrentItem.title + " is uploaded successfully.");
                mCurrentItem.status = 8;
                mUploadSuccessCount ++;
                if (mAppType == 3) {
                    removeItemInRemoteFilesDB(currentItemSelection);
                } else {
                    // The number of rows actually updated is subtracted from mUploadRemainCount,
                    // which is clamped at 0, so a selection that matches nothing leaves the count
                    // unchanged.
                    int row = updateItemStatusInDB(currentItemSelection, 8);
                    mUploadRemainCount -= row;
                    if (mUploadRemainCount < 0) {
                        mUploadRemainCount = 0;
                    }
                }

                postUploadCompletion(mCurrentItem.handle, true, totalCount,
                        currentCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                if (mShowNotification) {
                    pushUploadingNotification(mCurrentItem.percent, false);
                }
            } else if (mCurrentItem.percent != -1
                    && mCurrentItem.status != 16) {
                mCurrentItem.status = 4;
                L.i(TAG, mCurrentItem.title + " is paused, percent: "
                        + mCurrentItem.percent + ", status: " + mCurrentItem.status);
                updateItemStatusInDB(currentItemSelection, 4);

                if (mShowNotification) {
                    pushUploadingNotification(mCurrentItem.percent, true);
                }

            } else {
                L.e(TAG, mCurrentItem.title + " is failed, percent: " + mCurrentItem.percent);
                mCurrentItem.status = 16;
                // Remote-files failures are always written to the row. For other types the row is
                // updated only while the source still exists, because checkFileExistence deletes
                // the row and shows a toast when the file is missing.
                if (mAppType == 3) {
                    updateItemStatusInDB(currentItemSelection, 16);
                } else if (checkFileExistence(currentItemSelection)) {
                    updateItemStatusInDB(currentItemSelection, 16);
                }

                postUploadCompletion(mCurrentItem.handle, false, totalCount,
                        currentCount, mCurrentItem.localCopyPath, mCurrentItem.dbId);

                if (mShowNotification) {
                    // A failed item can carry percent -1, which is shown as 0 on the progress bar.
                    int percent = mCurrentItem.percent < 0 ? 0 : mCurrentItem.percent;
                    pushUploadingNotification(percent, false);
                }

            }
        }
    }

    /**
     * Turns queued UploadRequests into QueueItems and table rows, then hands over to UploadThread.
     * It keeps polling mRequestQueue until it is empty, so requests that startCommand adds while
     * it runs are handled in the same run. stopProcessTask only sets a flag, which each step
     * polls; the thread is not interrupted.
     */
    private class ProcessRequestThread extends Thread {
        private boolean mStopTask = false;
        private Object mFlagLock = new Object();

        public void stopProcessTask() {
            synchronized (mFlagLock) {
                mStopTask = true;
            }
            L.i(TAG);
        }

        private boolean isCurrentTaskInterrupted() {
            synchronized (mFlagLock) {
                return mStopTask;
            }
        }

        /**
         * Reads all requested media-store rows in one IN query. For each file not already in the
         * cloud media table it prepares a row with direction 2 and status 4 and queues a
         * QueueItem. Rows are bulk-inserted in batches of 300 and then a final batch. Returns
         * false for a null or empty id array, a null or empty cursor, or an interruption, and the
         * rows prepared so far are then not inserted.
         */
        private boolean addUploadQueueFromApplication(UploadRequest req) {
            Cursor c = null;
            boolean isContained = false;

            if (req.dbIdArray == null) {
                L.i(TAG, "req.dbIdArray is null!");
                return false;
            }
            if (req.dbIdArray.length == 0) {
                L.i(TAG, "req.dbIdArray is empty!");
                return false;
            }

            ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
            ArrayList<String> projection = new ArrayList<String>();
            // The loop reads columns by position with n++, so the five common columns must come
            // first and the four music columns must stay in this order.
            projection.add(MediaStore.Files.FileColumns._ID);
            projection.add(MediaStore.Files.FileColumns.DATA);
            projection.add(MediaStore.Files.FileColumns.SIZE);
            projection.add(MediaStore.Files.FileColumns.DISPLAY_NAME);
            projection.add(MediaStore.Files.FileColumns.TITLE);
            if (mAppType == 0) {
                // Music
                projection.add(MediaStore.Audio.Media.ALBUM);
                projection.add(MediaStore.Audio.Media.ARTIST);
                projection.add(MediaStore.Audio.Media.DURATION);
                projection.add(MediaStore.Audio.Media.TRACK);
            }

            if (isCurrentTaskInterrupted()) {
                L.w(TAG, "current task is interrupted!");
                return false;
            }

            c = mService.getContentResolver().query(
                    req.mediaUri,
                    projection.toArray(new String[projection.size()]),
                    MediaStore.MediaColumns._ID
                    + " IN (" + buildIdStringFromArray(req.dbIdArray) + ")",
                    null,
                    null);
            if (c == null) {
                L.e(TAG, "cursor is null!");
                return false;
            }
            if (c.getCount() <= 0) {
                L.e(TAG, "cursor is empty!");
                c.close();
                return false;
            }

            // The genre map, keyed by media-store audio id, is built once per Uploader and reused
            // by later requests; only music needs it.
            if (mGenreMap == null && mAppType == 0) {
                mGenreMap = getGenreMap();
            }

            try {
                if (c.moveToFirst()) {
                    do {
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        QueueItem item = new QueueItem(mService
                                .getString(android.R.string.unknownName));
                        int n;

                        n = 0;
                        // This media-store _id is used only to look up the genre; the cloud row's
                        // own _id is resolved later by the upload thread.
                        long stackDbId = c.getLong(n++);

                        // Build objectId in media store db
                        item.localOriginalPath = c.getString(n++);
                        item.localCopyPath = item.localOriginalPath;
                        item.objectId = Sys.generateContentId(item.localOriginalPath);
                        if (item.objectId == null) {
                            L.w(TAG, "objectId is null, localOriginalPath: " + item.localOriginalPath);
                            continue;
                        }

                        // A file already present in the cloud media table is neither inserted nor
                        // queued again here, whatever its stored status; failed music rows come
                        // back through addFailedRequestFromCloudMediaDB instead.
                        if (isInCloudMediaDB(item.objectId)) {
                            // the item is already in db
                            isContained = true;
                            L.i(TAG, "the file is already in db, file: " + item.localOriginalPath);
                            continue;
                        }

                        long fileLength = c.getLong(n++);

                        // Get file format
                        String currFileName = c.getString(n++);
                        // The extension is everything after the last dot of the display name, so
                        // 'song.mp3' gives 'mp3'. A name without a dot gives the whole name,
                        // because lastIndexOf returns -1 and substring(0) follows.
                        item.fileExtension = currFileName.substring(currFileName.lastIndexOf(".") + 1);

                        String title = c.getString(n++);
                        if (title != null && title.length() > 0) {
                            item.title = title;
                        } else {
                            item.title = mService != null ? mService
                                    .getString(android.R.string.unknownName) : "unknown";
                        }

                        item.albumName = mCollectionName;
                        if (mCollectionId != null && mCollectionId.length() != 0) {
                            item.collectionId = mCollectionId;
                        }

                        if (mAppType == 0) {
                            String albumName = c.getString(n++);
                            String artistName = c.getString(n++);
                            // MediaStore reports the duration in milliseconds; dividing by MS_UNIT
                            // stores whole seconds.
                            item.duration = (c.getLong(n++) / MS_UNIT); // in ms
                            item.trackNumber = c.getInt(n++);

                            // Music items default to the album 'Others' when MediaStore has no
                            // album name.
                            item.albumName = "Others";
                            if (albumName != null && albumName.length() != 0) {
                                // remove < & > from the album string
                                albumName = albumName.replace("<", "").replace(">", "");
                                item.albumName = albumName;
                            }
                            if (artistName != null && artistName.length() != 0) {
                                // remove < & > from the artist string
                                artistName = artistName.replace("<", "").replace(">", "");
                                item.artistName = artistName;
                            }
                        }

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        // Insert new entity into cloud_media db
                        ContentValues value = new ContentValues();
                        value.put("object_id", item.objectId);
                        value.put("direction", 2);
                        value.put("status", 4);
                        value.put("local_original_path", item.localOriginalPath);
                        value.put("local_copy_path", item.localCopyPath);
                        value.put("file_format", item.fileExtension);
                        value.put("title", item.title);
                        value.put("collection_id_ref", item.collectionId);
                        value.put("album_name", item.albumName);
                        value.put("file_size", fileLength);
                        // mLatestOrder++ gives each new row the next download_order, which
                        // addRequestFromCloudMediaCursor sorts by when it queues stored rows.
                        value.put("download_order", mLatestOrder ++);

                        if (mAppType == 0) {
                            // For music, both the collection and album references hold the album
                            // name, replacing the collection_id_ref put above.
                            value.put("collection_id_ref", item.albumName);
                            value.put("album_id_ref", item.albumName);
                            value.put("artist", item.artistName);
                            value.put("duration_sec", item.duration);
                            value.put("track_number", item.trackNumber);
                            String genre = mGenreMap.get(stackDbId);
                            value.put("genre", genre != null ? genre : "");
                        }

                        valueList.add(value);

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        // Flushes every 300 rows. The list is cleared only when
                        // insertItemIntoCloudMediaDB returns true, otherwise the rows stay for the
                        // next flush.
                        if (valueList.size() >= 300) {
                            if (insertItemIntoCloudMediaDB(valueList, mService, mCloudMediaUri)) {
                                valueList.clear();
                            }
                        }

                        // This check comes after the row is prepared, so a file already queued
                        // still gets a row if the table lacked one, but it is never queued twice.
                        if (isInQueue(item.objectId)) {
                            L.i(TAG, "the request is already in queue, file: " +
                                            item.localOriginalPath);
                            continue;
                        }

                        synchronized (mUploadQueueLock) {
                            mUploadQueue.add(item);
                        }

                        // mUploadTotalCount counts queued items for the '(success/total)'
                        // notification text and is reduced by the cancel paths.
                        mUploadTotalCount ++;
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }

            // One duplicate toast per request, however many files were already present.
            if (isContained) {
                showDuplicateToast();
            }

            if (insertItemIntoCloudMediaDB(valueList, mService, mCloudMediaUri)) {
                valueList.clear();
            }

            return true;
        }

        /**
         * Same flow as addUploadQueueFromApplication, but from raw paths: title and extension come
         * from the file name, music fields from the file's own tags, and photos get the album
         * 'PhotoUpload'. Rows are written only when the type is not 3 and the table URI is known,
         * while the item is queued in either case.
         */
        private boolean addUploadQueueFromFilePath(String[] path) {
            boolean isContained = false;

            if (path != null && path.length > 0) {
                ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();

                for (String filePath : path) {
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        return false;
                    }

                    if (filePath != null) {
                        QueueItem item = new QueueItem(mService
                                .getString(android.R.string.unknownName));

                        // Splits the last path segment at its last dot. '/sd/a/song.mp3' gives
                        // title 'song' and extension 'mp3'. '/sd/a.b/notes' gives title 'notes'
                        // and an empty extension, because the last dot lies in a folder name,
                        // before the file name starts.
                        int start = filePath.lastIndexOf(File.separator) + 1;
                        int end = filePath.lastIndexOf(".");
                        item.localOriginalPath = filePath;
                        item.localCopyPath = filePath;
                        if (start < end) {
                            item.title = filePath.substring(start, end);
                            item.fileExtension = filePath.substring(end + 1);
                        } else if (start > 0 && start < filePath.length()) {
                            item.title = filePath.substring(start);
                            item.fileExtension = "";
                        }

                        File file = new File(filePath);
                        // File.length returns 0 for a missing file, so such a path is still
                        // recorded, with size 0.
                        long fileLength = file.length();

                        // Build objectId in media store db
                        item.objectId = Sys.generateContentId(filePath);
                        if (item.objectId == null) {
                            L.w(TAG, "objectId is null, localOriginalPath: " + item.localOriginalPath);
                            continue;
                        }

                        if (mAppType == 2) {
                            item.albumName = "PhotoUpload";

                        } else if (mAppType == 0) {
                            // Tag values replace the title, album and artist taken from the file
                            // name whenever the tags are present.
                            getMusicInfoFromId3(item);
                        }

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }
                        if (mAppType != 3 && mCloudMediaUri != null) {
                            if (isInCloudMediaDB(item.objectId)) {
                                // the item is already in db
                                isContained = true;
                                L.i(TAG, "the file is already in db, file: "
                                                + item.localOriginalPath);
                                continue;
                            }

                            // Insert new entity into cloud_media db
                            ContentValues value = new ContentValues();

                            value.put("object_id", item.objectId);
                            value.put("direction", 2);
                            value.put("status", 4);
                            value.put("local_original_path", item.localOriginalPath);
                            value.put("local_copy_path", item.localCopyPath);
                            value.put("file_format", item.fileExtension);
                            value.put("title", item.title);
                            value.put("download_order", mLatestOrder ++); // Write file order into DB
                            value.put("file_size", fileLength);

                            if (mAppType == 0) {
                                value.put("collection_id_ref", item.collectionId);
                                value.put("album_name", item.albumName);
                                value.put("album_id_ref", item.collectionId);
                                value.put("artist", item.artistName);
                                value.put("album_artist", item.albumArtist);
                                value.put("genre", item.genreName);
                                value.put("duration_sec", item.duration);
                                value.put("track_number", item.trackNumber);
                            }

                            valueList.add(value);

                            if (isCurrentTaskInterrupted()) {
                                L.w(TAG, "current task is interrupted!");
                                return false;
                            }

                            if (valueList.size() >= 300) {
                                if (insertItemIntoCloudMediaDB(valueList,
                                        mService, mCloudMediaUri)) {
                                    valueList.clear();
                                }
                            }
                        }

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        if (isInQueue(item.objectId)) {
                            L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
                            continue;
                        }

                        synchronized (mUploadQueueLock) {
                            mUploadQueue.add(item);
                        }

                        mUploadTotalCount ++;
                    }
                }

                if (isContained) {
                    showDuplicateToast();
                }

                if (insertItemIntoCloudMediaDB(valueList, mService, mCloudMediaUri)) {
                    valueList.clear();
                }
                return true;
            }

            L.e(TAG, "path is null!");
            return false;
        }

        /**
         * Queues every remote-files row whose status is outside 16 to 19, in _id order, without
         * writing to the table. Rows whose object id is already queued are skipped, and a row that
         * cannot be turned into an item is logged and skipped.
         */
        private void addUploadQueueFromRemoteFilesDB() {
            String selection = "status NOT IN (16,17,18,19)";
            Cursor c = mService.getContentResolver().query(
                            mCloudMediaUri, null, selection, null, "_id");
            if (c != null && c.moveToFirst()) {
                do {
                    QueueItem item = getUploadItemFromRemoteFilesDB(c);
                    if (item == null) {
                        L.e(TAG, "Get upload item from RemoteFiles DB error");
                        continue;
                    }

                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        c.close();
                        return;
                    }

                    if (isInQueue(item.objectId)) {
                        L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
                        continue;
                    }

                    synchronized (mUploadQueueLock) {
                        mUploadQueue.add(item);
                    }

                    mUploadTotalCount ++;
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        }

        /**
         * Remote-files version of the path flow. Each readable regular file gets a row with the
         * given initial status (4 or 17) and the current mDeviceId, mDestPath, mDataSource and
         * mDeviceName, all read when this runs. Rows with the same object ids are deleted just
         * before each batch insert, so adding a file again replaces its row, and a reload
         * broadcast follows each successful insert. Paths that are not readable files are neither
         * written nor queued.
         */
        private boolean addUploadQueueFromFilePathForRemoteFiles(String[] path , int initState) {
            boolean isContained = false;
            if (path != null && path.length > 0) {
                ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
                ArrayList<String> deleteList = new ArrayList<String>();

                for (String filePath : path) {
                    if (isCurrentTaskInterrupted()) {
                        L.w(TAG, "current task is interrupted!");
                        return false;
                    }

                    if (filePath != null) {
                        QueueItem item = new QueueItem(mService
                                .getString(android.R.string.unknownName));

                        // Example: '/sd/docs/a.txt' gives title 'a' and extension 'txt', while
                        // '/sd/.profile' has start equal to end and gives an empty title with
                        // extension 'profile'.
                        int start = filePath.lastIndexOf(File.separator) + 1;
                        int end = filePath.lastIndexOf(".");
                        item.localOriginalPath = filePath;
                        item.localCopyPath = filePath;
                        if (start < end) {
                            item.title = filePath.substring(start, end);
                            item.fileExtension = filePath.substring(end + 1);
                        } else if (start > 0 && start < filePath.length()) {
                            if (start == end) { // fileName starts with '.', keep an empty title
                                item.title = "";
                                item.fileExtension = filePath.substring(end + 1);
                            } else {
                                item.title = filePath.substring(start);
                                item.fileExtension = "";
                            }
                        }

                        // Build objectId
                        item.objectId = Sys.generateRFContentId(filePath, mDeviceId);
                        if (item.objectId == null) {
                            L.w(TAG, "objectId is null, localOriginalPath: " + item.localOriginalPath);
                            continue;
                        }
                        item.deviceID = mDeviceId;
                        item.status = initState;

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        if (mAppType == 3 && mCloudMediaUri != null) {
                            File uploadFile = new File(filePath);
                            if (uploadFile == null || !uploadFile.isFile() || !uploadFile.canRead()) {
                                continue;
                            }
                            ContentValues value = new ContentValues();
                            value.put("object_id", item.objectId);
                            value.put("file_name", uploadFile.getName());
                            value.put("cur_directory", uploadFile.getParent());
                            value.put("date_local", uploadFile.lastModified());
                            value.put("size", uploadFile.length());

                            value.put("device_id", mDeviceId);
                            value.put("status", initState);
                            value.put("path", mDestPath);
                            value.put("data_source", mDataSource);
                            value.put("device_name", mDeviceName);

                            valueList.add(value);
                            deleteList.add(item.objectId);

                            if (isCurrentTaskInterrupted()) {
                                L.w(TAG, "current task is interrupted!");
                                return false;
                            }

                            // Deleting before inserting keeps one row per object id within each
                            // 300-row batch.
                            if (valueList.size() >= 300) {
                                String selection = "object_id in (" + buildObjectIdStringFromList(deleteList) + ")";
                                removeItemInRemoteFilesDB(selection);
                                deleteList.clear();
                                if (insertItemIntoCloudMediaDB(valueList,
                                        mService, mCloudMediaUri)) {
                                    valueList.clear();
                                    postRemoteFilesUploadReload();
                                }
                            }
                        }

                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return false;
                        }

                        if (isInQueue(item.objectId)) {
                            L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
                            continue;
                        } else {
                            // The item being uploaded is checked too, so adding the same file
                            // during its upload does not queue it a second time, although its row
                            // was still replaced above.
                            QueueItem currentItem = getCurrentItemFromThread();
                            if (currentItem != null && currentItem.objectId.equals(item.objectId)) {
                                L.i(TAG, "the request is equal to current uploading item, file: " + item.localOriginalPath);
                                continue;
                            }
                        }

                        synchronized (mUploadQueueLock) {
                            mUploadQueue.add(item);
                        }

                        mUploadTotalCount ++;
                    }
                }

                if (isContained) {
                    showDuplicateToast();
                }

                // Final delete-then-insert for the rows left after the last full batch.
                String selection = "object_id in (" + buildObjectIdStringFromList(deleteList) + ")";
                removeItemInRemoteFilesDB(selection);
                deleteList.clear();
                if (insertItemIntoCloudMediaDB(valueList, mService, mCloudMediaUri)) {
                    valueList.clear();
                    postRemoteFilesUploadReload();
                }
                return true;
            }

            L.e(TAG, "path is null!");
            return false;
        }

        /**
         * Photo requests do not go through UploadThread. Each file is copied into
         * SEND_TO_PICSTREAM_PATH, the copies are passed to MediaScannerConnection so the media
         * store indexes them, and then the photo-complete toast and message 153 are posted.
         */
        private void uploadPhotoFiles(String[] paths) {
            ArrayList<String> sendList = new ArrayList<String>();
            for (String item : paths) {
            	copyFileForPicStream(item, sendList);
            }

            if (mService != null && sendList.size() > 0) {
                MediaScannerConnection.scanFile(mService,
                        sendList.toArray(new String[sendList.size()]), null,
                        null);
            }
            if (mServiceHandler != null) {
                mServiceHandler.sendEmptyMessage(MSG_SHOW_PHOTO_COMPLETE_TOAST);
                mServiceHandler.sendEmptyMessageDelayed(153, 50);
            }
        }

        /**
         * Copies sourcePath into SEND_TO_PICSTREAM_PATH under the same file name through a
         * 1,024-byte buffer; FileOutputStream truncates an existing file of that name. The
         * destination path is added to sendList only after a full copy, and a null source is
         * logged and copies nothing.
         */
        private boolean copyFileForPicStream(String sourcePath, ArrayList<String> sendList) {
        	boolean result = false;
            String destPath = SEND_TO_PICSTREAM_PATH + extractFileName(sourcePath);
            InputStream is = null;
            OutputStream os = null;
            try {
                if (sourcePath != null) {
                    // Open copy streams
                    is = new FileInputStream(sourcePath);
                    os = new FileOutputStream(destPath);
                    BufferedOutputStream bos = new BufferedOutputStream(os, Uploader.FILE_IOSTREAM_BUF_SIZE);
                    byte[] b = new byte[Uploader.FILE_IOSTREAM_BUF_SIZE];
                    int bytesRead;

                    // Copy file
                    while ((bytesRead = is.read(b)) > 0) {
                        bos.write(b, 0, bytesRead);
                    }

                    // Close streams
                    bos.flush();
                    bos.close();
                    os.close();
                    is.close();
                    result = true;

                    Log.i(TAG, "copyFile() succeed. source = " + sourcePath + ", destPath =" + destPath);
                } else {
                    Log.e(TAG, "copyFile() error, null filePath");
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "copyFile() FileNotFoundException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "copyFile() IOException");
                e.printStackTrace();
            } finally {
                // after an error too; closing a closed stream does nothing
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                }
            }

            // collect the destination path for media scanning
            if (result && sendList != null) {
            	sendList.add(destPath);
            }

            return result;
        }

        /**
         * Returns the text after the last separator; a path without one is returned whole. A null
         * path gives the MD5 of the current time in milliseconds plus '.jpg'.
         */
        private String extractFileName(String filePath) {
            return (filePath != null) ? filePath
                    .substring(filePath.lastIndexOf(File.separator) + 1) : (Sys
                    .md5(String.valueOf(System.currentTimeMillis())) + ".jpg");
        }

        /**
         * Queues upload rows paused at status 4, in download order; run calls it only for music.
         */
        private void addPausedRequestFromCloudMediaDB() {
            String selection = "direction = 2 AND status = 4";
            addRequestFromCloudMediaCursor(selection);
        }

        /**
         * Queues failed upload rows (status 16); run calls it for music each time it finds the
         * request queue empty.
         */
        private void addFailedRequestFromCloudMediaDB() {
            String selection = "direction = 2 AND status = 16";
            addRequestFromCloudMediaCursor(selection);
        }

        /**
         * Queues the upload rows that match selection, in download_order, skipping object ids
         * already queued. Failed rows (16) are queued as 4, and afterwards their table status is
         * also set to 4 in one update, so a retry starts from the paused state. Does nothing for
         * type 3 or without a table URI.
         */
        private void addRequestFromCloudMediaCursor(String selection) {
            Cursor c = null;
            if (mAppType != 3 && mCloudMediaUri != null) {
                ArrayList<Long> idList = new ArrayList<Long>();

                ArrayList<String> projection = new ArrayList<String>();
                // Values are read by position in the loop below, so this order must match the
                // reads, with artist last and present only for music.
                projection.add("object_id");
                projection.add("_id");
                projection.add("title");
                projection.add("local_original_path");
                projection.add("local_copy_path");
                projection.add("file_format");
                projection.add("collection_id_ref");
                projection.add("album_name");
                projection.add("status");
                if (mAppType == 0) {
                    projection.add("artist");
                }

                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }

                c = mService.getContentResolver().query(mCloudMediaUri,
                        projection.toArray(new String[projection.size()]),
                        selection, null,
                        "download_order");
                if (c != null) {
                    try {
                        L.i(TAG, "selection: " + selection + ", cursor count: " + c.getCount());
                        if (c.getCount() > 0 && c.moveToFirst()) {
                            do {
                                if (isCurrentTaskInterrupted()) {
                                    L.w(TAG, "current task is interrupted!");
                                    return;
                                }

                                int i = 0;
                                String objectId = c.getString(i++);
                                if (isInQueue(objectId)) {
									continue;
								}

                                QueueItem item = new QueueItem(mService
                                        .getString(android.R.string.unknownName));
                                item.objectId = objectId;
                                item.dbId = c.getLong(i++);
                                item.title = c.getString(i++);
                                item.localOriginalPath = c.getString(i++);
                                item.localCopyPath = c.getString(i++);
                                item.fileExtension = c.getString(i++);
                                item.collectionId = c.getString(i++);
                                item.albumName = c.getString(i++);
                                item.status = c.getInt(i++);

                                if (mAppType == 0) {
                                    item.artistName = c.getString(i++);
                                }

                                // Rows at 16 are queued as 4 and their _ids are collected, so all
                                // of them can be reset to 4 in the table in one update after the
                                // cursor loop.
                                if (item.status == 16) {
                                    // move the failed task into the restart list
                                    item.status = 4;
                                    idList.add(item.dbId);
                                }

                                // The stored copy path is replaced by the original path, so the
                                // upload reads the original file.
                                item.localCopyPath = item.localOriginalPath;

                                synchronized (mUploadQueueLock) {
                                    mUploadQueue.add(item);
                                }

                                mUploadTotalCount ++;
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                    }
                }

                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }

                // mark the failed tasks as paused again
                if (idList.size() > 0) {
                    int idListSize = idList.size();
                    long[] idArray = new long[idListSize];
                    for (int i = 0; i < idListSize; i++) {
                        idArray[i] = idList.get(i);
                    }

                    selection = "_id in (" + buildIdStringFromArray(idArray) + ")";
                    updateItemStatusInDB(selection, 4);
                }
            }
        }

        /**
         * Music first loads paused rows; then the loop polls requests one at a time and dispatches
         * them by app type and request type. Once the request queue is empty it loads failed music
         * rows, broadcasts the queue size, and either starts UploadThread or, with nothing queued,
         * posts message 153; in both cases the thread then ends.
         */
        @Override
        public void run() {
            // Paused rows are loaded only when no upload thread is alive, so a request that
            // arrives during an upload does not read them again.
            if ((mAppType == 0) &&
                !(mUploadThread != null && mUploadThread.isAlive())) {
                if (isCurrentTaskInterrupted()) {
                    L.w(TAG, "current task is interrupted!");
                    return;
                }

                addPausedRequestFromCloudMediaDB();
            }
            UploadRequest req = null;

            while (true) {
                if (mRequestQueue.isEmpty()) {
                    if (mAppType == 0) {
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return;
                        }

                        addFailedRequestFromCloudMediaDB();
                    }
                    broadcastQueueSize();

                    if (isUploadQueueEmpty()) {
                        L.w(TAG, "queue is empty. do not need to start upload thread");
                        mServiceHandler.sendEmptyMessageDelayed(153, 50);
                        break;
                    } else {
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return;
                        }

                        startUploadThread();
                        break;
                    }
                }

                synchronized (mRequestQueueLock) {
                    req = mRequestQueue.poll();
                }
                if (req != null) {
                    // Photo requests skip the queue: the copy folder is created if missing, and
                    // the files are copied by uploadPhotoFiles.
                    if (mAppType == 2) {
        				final File filesDir = new File(SEND_TO_PICSTREAM_PATH);

        				if (!filesDir.exists()) {
        					filesDir.mkdirs();
        				}

                        uploadPhotoFiles(req.filePathArray);
                    } else if (mAppType == 3) {
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return;
                        }
                        L.i(TAG, "request type: " + req.requestType);
                        // A plain file-path request queues items at status 4, an offline one at
                        // 17, and a network request queues the stored rows; ID-list requests are
                        // not handled for remote files.
                        if (req.requestType == REQUEST_BY_FILE_PATH) {
                            addUploadQueueFromFilePathForRemoteFiles(req.filePathArray, 4);
                        } else if (req.requestType == REQUEST_BY_FILE_PATH_DEVICE_OFFLINE) {
                            addUploadQueueFromFilePathForRemoteFiles(req.filePathArray, 17);
                        } else if (req.requestType == REQUEST_BY_NETWORK) {
                            addUploadQueueFromRemoteFilesDB();
                        }
                    } else {
                        if (isCurrentTaskInterrupted()) {
                            L.w(TAG, "current task is interrupted!");
                            return;
                        }

                        L.i(TAG, "request type: " + req.requestType);

                        // A REQUEST_BY_NETWORK request matches neither branch and is dropped here;
                        // for music, stored rows come in through addPausedRequestFromCloudMediaDB
                        // and addFailedRequestFromCloudMediaDB instead.
                        if (req.requestType == REQUEST_BY_ID_LIST) {
                            addUploadQueueFromApplication(req);
                        } else if (req.requestType == REQUEST_BY_FILE_PATH) {
                            addUploadQueueFromFilePath(req.filePathArray);
                        }
                    }
                }
            } // end of while
        }
    }

    /**
     * Handles COMMAND_UPLOAD_ITEM for remote files off the caller's thread. It reads the listed
     * rows, takes mDestPath from the first row's operation path, queues that first row unless it
     * is already queued, sets every listed row to status 4, and starts UploadThread if none is
     * alive. For other app types it does nothing.
     */
    private class ReuploadItemThread extends Thread {
        private boolean mIsInterrupted = false;
        long[] idArray = null;
        
        /**
         * interrupt also sets mIsInterrupted, and isInterrupted reports only that flag, which run
         * checks between its database steps.
         */
        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }
        
        public ReuploadItemThread (long[] list) {
            idArray = list;
        }
        
        @Override
        public void run () {
            if(mAppType == 3) {
               // get upload by ids
               mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
               String selection = "_id in (" + buildIdStringFromArray(idArray) + ")";
               if (isInterrupted ()) { return; }
               Cursor c = mService.getContentResolver().query(
                               mCloudMediaUri,
                               null,
                               selection,
                               null,
                               null);
               if (c != null && c.moveToFirst()) {
                   // mDestPath is shared state: it is later stored as the path column of new
                   // remote-files rows by addUploadQueueFromFilePathForRemoteFiles.
                   mDestPath = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OPER_PATH_IDX.ordinal());
                   QueueItem item = getUploadItemFromRemoteFilesDB(c);
                   c.close();
                   if (item == null) {
                       L.e(TAG, "Get upload item from RemoteFiles DB error");
                       return;
                   }
                    
                   if (isInQueue(item.objectId)) {
                       L.i(TAG, "the request is already in queue, file: " + item.localOriginalPath);
                   } else {
                       synchronized (mUploadQueueLock) {
                           mUploadQueue.add(item);
                       }
                       mUploadTotalCount ++;
                   }
                    
                   if (isInterrupted ()) {return;}
                    
                   // The selection covers every listed _id, so all of them are set to 4, even
                   // those not queued above.
                   updateItemStatusInDB(selection, 4);
                   if (mUploadThread == null || !mUploadThread.isAlive()) {
                       L.i(TAG, "upload thread is not alive.");
                       mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
                       startUploadThread();
                   }
                } else {
                    L.e(TAG, "Query upload item from RemoteFiles DB error, selection is " + selection);
                }
            }
        }
    }
    
    private CloudService mService;
    private CcdiClient mCcdiClient;
    private ProcessRequestThread mProcessReqThread;
    private UploadThread mUploadThread;
    /**
     * Chooses every per-type branch: getDestPath files types 0, 1 and 2 under the Music, Video and
     * Photo folders, and type 3 follows the remote-files paths. A value of -1 makes startCommand
     * ignore every intent.
     */
    private int mAppType = -1;
    /**
     * Each app type gets its own notification id, shared by the progress and finished
     * notifications, so the finished one replaces the progress one.
     */
    private int mNotificationId = 0;
    /**
     * Table URI from CloudMediaManager.getMediaTableUri for mCloudPCId. It is null until a command
     * sets it, and while it is null most database helpers log or return without touching the
     * table.
     */
    private Uri mCloudMediaUri;
    private boolean mBroadcastProgress = false;
    private boolean mShowNotification = false;
    /**
     * mDestPath, mDeviceName and mDataSource are overwritten by each new request in startCommand
     * and read later by the request thread when it builds remote-files rows.
     */
    private String mDestPath = null;
    private String mDeviceName = "";
    private String mCollectionId = null;
    private String mCollectionName = null;
    private int mDataSource;
    private int mCommand = 0;
    /**
     * -1 means the value has not been read from the table yet; UploadThread seeds it on its first
     * run.
     */
    private int mLatestOrder = -1;
    private HashMap<Long, String> mGenreMap = null;
    /**
     * mUploadTotalCount and mUploadSuccessCount make the '(success/total)' text for types 0 to 2.
     * mUploadRemainCount counts pending table rows: it is raised by inserts, lowered by deletes
     * and successes, and is what broadcastQueueSize sends. Its -1 start value makes startCommand
     * load it from Sys on the first intent.
     */
    private int mUploadTotalCount = 0;
    private int mUploadSuccessCount = 0;
    private int mUploadRemainCount = -1;
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    /**
     * The remain count sent by the last queue-size broadcast; pushUploadingNotification broadcasts
     * again only when the count differs from it.
     */
    private int mLastUploadSize = -1;

    /**
     * Folder that the photo branch copies into; ProcessRequestThread.run creates it before each
     * photo request.
     */
    private static final String SEND_TO_PICSTREAM_PATH = CcdSdkDefines.ACER_DOWNLOAD_PATH
            + "SendPicStream/";

    private static final long MS_UNIT = 1000;
    /**
     * 1 × 1,000 = 1,000 ms between progress polls in UploadThread.
     */
    private static final int CHECK_PROGRESS_TIMEOUT = 1 * (int) MS_UNIT;
    private static final int NOTIFICATION_IDENTITY_DELTA = 4182;
    private static final int FILE_IOSTREAM_BUF_SIZE = 1024;

    private final Object mRequestQueueLock = new Object(); // to be protected by multiple threads that call addUploadRequestBase()
    private final Object mUploadQueueLock = new Object();  // to be protected by multiple threads that call mUploadQueue.isEmpty()
    private Queue<UploadRequest> mRequestQueue;
    /**
     * Both queues are LinkedLists, which are not thread-safe themselves, and they are used by
     * startCommand's thread, ProcessRequestThread, UploadThread and ReuploadItemThread; the lock
     * objects above exist for that sharing.
     */
    private Queue<QueueItem> mUploadQueue;
    private Handler mServiceHandler;
    private DatasetAccessHttpClient mCcdHttpApi;
    /**
     * The upload target picked by initPsnDeviceStorageDataset: its datasetId is where uploadAsync
     * writes and, as a string, the dataset for the directory and metadata calls.
     */
    private DatasetAccessHttpClient.DatasetItem mFSDataset;
    private Notification mProgressNotify;
    private Notification mCompleteNotify;
    private NotificationManager mNotificationManager;
    /**
     * The cluster id that the chosen dataset must match; it is set from the intent, from
     * mCloudPCId, or per item for remote files.
     */
    private long mDeviceId = -1;
    private long mUserId;
    /**
     * The ANDROID_ID setting, used as a folder segment in media destination paths.
     */
    private String mLocalDeviceId;
    private long mCloudPCId = -1;


    /**
     * Only stores arguments and platform services; no thread starts until startCommand queues
     * work. The user id falls back to -32238, the same value initPsnDeviceStorageDataset treats as
     * no valid user.
     */
    public Uploader(CloudService service, CcdiClient ccdClient, int appType, Handler handler, long cloudId) {
        mService = service;
        mUploadThread = null;
        mProcessReqThread = null;
        mRequestQueue = new LinkedList<UploadRequest>();
        mUploadQueue = new LinkedList<QueueItem>();
        mAppType = appType;
        mNotificationId = mAppType + NOTIFICATION_IDENTITY_DELTA;
        mCcdiClient = ccdClient;
        mCloudPCId = cloudId;
        mServiceHandler = handler;

        mProgressNotify = new Notification();
        mCompleteNotify = new Notification();

        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        mLocalDeviceId = Settings.Secure.getString(mService.getContentResolver(), Settings.Secure.ANDROID_ID);

        mUserId = GlobalPreferencesManager.getLong(mService, "cloud_user_id", -32238);
    }

    /**
     * Dispatches on EXTRA_COMMAND_NAME. It returns true on the early exits, when the intent was
     * null, ignored or fully handled, and false otherwise; every path that starts
     * ProcessRequestThread or ReuploadItemThread returns false.
     */
    @Override
    public boolean startCommand(Intent intent) {
        if (intent == null) {
            return false;
        }

        if (mAppType == -1) {
            L.e(TAG, "invalid media type!");
            return true; // do nothing
        }else {
        	// The remaining count is loaded from Sys once, on the first intent with a valid app
        	// type, and is kept in memory afterwards.
        	if(mUploadRemainCount == -1){
                if (mAppType == 3){
                    mUploadRemainCount = Sys.getRFUploadCount(mService);
                }else{
                    mUploadRemainCount = Sys.getTransmissionCount(mService, 2);
                }
            }
        }
        mCommand = intent.getIntExtra(Uploader.EXTRA_COMMAND_NAME, -1);
        L.i(TAG, "mCommand: " + mCommand);
        // Deletes the pending rows first: for types other than 3 every upload row not yet at 8,
        // for type 3 every row. Then both threads are stopped. stopTaskHandler runs with mCommand
        // already at COMMAND_CANCEL_ALL, so it clears the queue and counters.
        if (mCommand == COMMAND_CANCEL_ALL) {
            mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            if (mAppType == 3) {
                removeItemInRemoteFilesDB(null);
            } else {
                removeItemInCloudMediaDB(null);
            }

            if (mProcessReqThread != null && mProcessReqThread.isAlive()) {
                mProcessReqThread.stopProcessTask();
            }

            if (mUploadThread != null && mUploadThread.isAlive()) {

                L.i(TAG, "stopUploadTask");
                mUploadThread.stopUploadTask();

                stopTaskHandler(null);

                pushFinishedNotification();
                mUploadThread = null;
            }
            else {
                // With no upload thread alive, the counters are reset here instead of in
                // stopTaskHandler.
                mUploadTotalCount = 0;
                mUploadSuccessCount = 0;
                mLastUploadSize = 0;
            }
            broadcastQueueSize();
            L.i(TAG, "clear db.");
            return true;
        }
        else if (mCommand == COMMAND_CANCEL_DEVICE) {
            // Applies the given status to the device's items and rows through cancelDevice. It
            // returns true early when nothing was found, and otherwise falls through to return
            // false.
            if (mAppType != 3) {
                return true;
            }

            int pauseStatus = intent.getIntExtra(EXTRA_UPLOAD_FILE_FAIL_STATE, -1);
            long deviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
            if (pauseStatus == -1 || deviceId == -1) {
                return true;
            }

            boolean intercepted = cancelDevice(deviceId, pauseStatus);
            if (!intercepted) {
                return true;
            }
        }
        else if (mCommand == COMMAND_CANCEL_LOCAL_PATH) {
            // Marks every item and row under localPath with status 19 through cancelPath; the
            // return value follows the same rule as the device cancel.
            if (mAppType != 3) {
                return true;
            }

            String localPath = intent.getStringExtra(EXTRA_UPLOAD_FILE_PATH);
            if (localPath == null || localPath.equals("")) {
                return true;
            }

            boolean intercepted = cancelPath(localPath);
            if (!intercepted) {
                return true;
            }
        }

        else if (mCommand == COMMAND_PAUSE_ALL) {
            // stopTaskHandler with COMMAND_PAUSE_ALL empties the queue and, if the current item is
            // at status 2, sets it to 4 in memory and in its row, matched by object_id. The thread
            // reference is dropped right after it is flagged, so later commands start a new
            // thread.
            if (mUploadThread != null && mUploadThread.isAlive()) {

                L.i(TAG, "stopUploadTask");
                mUploadThread.stopUploadTask();

                QueueItem item = getCurrentItemFromThread();
                String currentItemSelection = "object_id = '" + ((item == null) ? null : item.objectId) + "'";

                stopTaskHandler(currentItemSelection);
                closeNotification();
                mUploadThread = null;
            }
            return true;
        }
        else if (mCommand == COMMAND_UPLOAD_ITEM) {
            // Only the broadcast and notification flags are taken from the intent; the rows are
            // re-queued on a ReuploadItemThread so the table query runs off the caller's thread.
            if (mAppType != 3) {
                return true;
            }

            long[] idArray = intent.getLongArrayExtra(Uploader.EXTRA_UPLOAD_ID_LIST);
            if (idArray == null || idArray.length == 0) {
                L.w(TAG, "idArray is null or size is zero!");
                return true;
            }

            // start upload
            mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
            mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);

            new ReuploadItemThread(idArray).start();
        }
        else if (mCommand == COMMAND_CANCEL_ITEM) {
            // If the current upload is among the ids, the running thread is flagged to cancel it
            // and stopTaskHandler deletes its row. Otherwise removeItemFromQueue drops it from the
            // queue, for a single id only. In both cases the listed rows are then deleted from the
            // table.
            long[] idArray = intent.getLongArrayExtra(Uploader.EXTRA_UPLOAD_ID_LIST);
            if (idArray == null || idArray.length == 0) {
                L.w(TAG, "idArray is null or size is zero!");
                return true;
            }

            // remove item
            if (mUploadThread != null && mUploadThread.isAlive() && isCancelingCurrentItem(idArray)) {
                mUploadThread.cancelCurrentItem();
                stopTaskHandler("_id in (" + buildIdStringFromArray(idArray) + ")");
            } else {
                removeItemFromQueue(idArray);
            }

            mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            String selection = "_id in (" + buildIdStringFromArray(idArray) + ")";
            if(mAppType == 3){
                removeItemInRemoteFilesDB(selection);
            }else{
                removeItemInCloudMediaDB(selection);
            }

            broadcastQueueSize();

            // Returns true when nothing remains pending or no upload thread is alive, and false
            // while an upload is still running.
            if (mUploadRemainCount <= 0 || mUploadThread == null || !mUploadThread.isAlive()) {
                return true;
            }
        }
        else if (mCommand == COMMAND_RESUME_DEVICE) {
            // Sets the device's items to 4 in memory and in the table, then queues a
            // REQUEST_BY_NETWORK request so the request thread reads the rows with statuses
            // outside 16 to 19. The flags and mDeviceId from the intent are taken only when no
            // upload thread is alive, so a running upload keeps its device and flags.
            if (mAppType != 3) {
                return true;
            }

            long deviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
            if (deviceId == -1) {
                return true;
            }

            if (mUploadThread == null || !mUploadThread.isAlive()) {
                L.i(TAG, "upload thread is not alive.");
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);

                // start upload
                mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
                mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
                mDeviceId = deviceId;
            }

            resumeDevice(deviceId);

            L.i(TAG,
                    "cloudMediaUri: " + mCloudMediaUri + ", mMediaType: " + mAppType + ", mBroadcastProgress = "
                    + mBroadcastProgress + ", mShowNotification = " + mShowNotification);

            if (mCloudMediaUri != null) {
                // add upload items
                addUploadRequestFromCloudMediaDB();

                // start process request thread
                startProcessRequestThread();

                return false;
            }
        }
        else if (mCommand == COMMAND_RESUME_ALL) {
            // mDeviceId becomes mCloudPCId for the media types and the intent's EXTRA_PSN_ID for
            // remote files; the dataset search later requires a storage cluster equal to it.
            if (mUploadThread == null || !mUploadThread.isAlive()) {
                L.i(TAG, "upload thread is not alive.");
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);

                // start upload
                mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
                mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);

                if (mAppType != 3) {
                    mDeviceId = mCloudPCId;
                } else {
                    mDeviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
                }
            }

            L.i(TAG,
                    "cloudMediaUri: " + mCloudMediaUri + ", mMediaType: " + mAppType + ", mBroadcastProgress = "
                    + mBroadcastProgress + ", mShowNotification = " + mShowNotification);

            if (mCloudMediaUri == null) {
                return true;
            }

            // add upload items
            addUploadRequestFromCloudMediaDB();

            // start process request thread
            startProcessRequestThread();
        }
        else if (mCommand == COMMAND_GET_UPLOAD_QUEUE_SIZE) {
            // Sends the in-memory remaining count without touching the table.
            broadcastQueueSize();
            return true;
        }
        else {
            // Get the requester type
            int requester = intent.getIntExtra(Uploader.EXTRA_UPLOAD_REQUESTER, -1);
            // A new upload request. Its device id, flags, destination path and, for remote files,
            // data source and device name are written to shared fields before the request is
            // queued, and the request thread reads those fields later.
            if (requester == -1) {
                L.e(TAG, "invalid requester!");
                return true; // do nothing
            }

            // start upload
            mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            L.i(TAG, "cloudMediaUri: " + mCloudMediaUri);
            mDeviceId = intent.getLongExtra(EXTRA_PSN_ID, -1);
            mBroadcastProgress = intent.getBooleanExtra(EXTRA_BROADCAST_PROGRESS, false);
            mShowNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
            mDestPath = intent.getStringExtra(EXTRA_UPLOAD_DEST_PATH);
            if(mAppType == 3){
                mDataSource = intent.getIntExtra(EXTRA_UPLOAD_FILE_DATA_SOURCE, REMOTEFILES_UPLOAD_FILE_INTERNAL);
                mDeviceName = intent.getStringExtra(EXTRA_UPLOAD_FILE_DEVICE_NAME);
            }

            // An ID-list request also needs the media store URI; both file-path types pass the
            // requester value through as the request type.
            if (requester == Uploader.REQUEST_BY_ID_LIST) {
				String mediaStoreUri = intent.getStringExtra(EXTRA_MEDIA_STORE_URI);
				if (mediaStoreUri == null) {
					L.w(TAG, "uri is null!");
					return true;
				}
               
				long[] idArray = intent.getLongArrayExtra(EXTRA_UPLOAD_ID_LIST);
				addUploadRequestFromMediaStore(Uri.parse(mediaStoreUri), idArray);
            }
            else if ((requester == Uploader.REQUEST_BY_FILE_PATH)
                    || (requester == Uploader.REQUEST_BY_FILE_PATH_DEVICE_OFFLINE)) {
                addUploadRequestFromFilePath(intent.getStringArrayExtra(EXTRA_UPLOAD_PATH_LIST), requester);
            }

            L.i(TAG, "startCommand() mUserId = " + mUserId + ", mBroadcastProgress = "
                    + mBroadcastProgress + ", mShowNotification = " + mShowNotification);

            // Requester values that add nothing, such as an ID-list request with a null array or
            // REQUEST_BY_NETWORK, end here without starting a thread.
            if (isRequestQueueEmpty()) {
                L.i(TAG, "there is no request!");
                return true; // do nothing
            }

            // start process request thread
            startProcessRequestThread();
        }

        return false;
    }

    /**
     * True when any id equals the current item's dbId; with no current item the comparison uses 0.
     */
    private boolean isCancelingCurrentItem(long[] idArray) {
        boolean result = false;
        QueueItem item = getCurrentItemFromThread();
        long currDbId = (item == null) ? 0 : item.dbId;

        for (long id : idArray) {
            if (currDbId == id) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Handles a single id only. It maps the _id to its object_id through the table, then removes
     * the first queued item with that object id and decrements mUploadTotalCount. The return right
     * after remove ends the for-each before it can continue over the modified list.
     */
    private void removeItemFromQueue(long[] idArray) {
        L.i(TAG);
        if (idArray.length == 1) {
            if (mCloudMediaUri == null) {
                mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            }
            Cursor c = mService.getContentResolver().query(
                    mCloudMediaUri,
                    new String[] {
                        "object_id"
                    },
                    "_id IN (" + buildIdStringFromArray(idArray) + ")",
                    null, null);
            if (c != null && c.moveToFirst()) {
                String objectId;
                try {
                    objectId = c.getString(0);
                } finally {
                    c.close();
                }

                synchronized (mUploadQueueLock) {
                    for (QueueItem item : mUploadQueue) {
                        if (item.objectId.equals(objectId)) {
                            mUploadTotalCount--;
                            mUploadQueue.remove(item);
                            return;
                        }
                    }
                }
            }
            else {
                L.w(TAG, "cursor error!");
            }
        }
        else {
            L.w(TAG, "not implement yet!");
        }
    }

    /**
     * Prepares the HTTP client and chooses the upload dataset. It fetches the local HTTP info;
     * with a valid user id it creates mCcdHttpApi under '/media_rf' for types 0 to 2 or '/rf'
     * otherwise. It then searches the user's storages, keeping only those with the feature this
     * type needs, against the owned datasets for one whose cluster id equals both the storage's
     * and mDeviceId, and that is not named MUSIC. The first match fills mFSDataset. Any failure
     * posts MSG_UPLOAD_INIT_FAIL_TOAST and returns false.
     */
    private boolean initPsnDeviceStorageDataset() {
        boolean result = false;

        L.i(TAG);
        if (mCcdiClient != null) {
            int ret = -1;
            try {
                ret = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
            } catch (AcerCloudException e) {
                L.e(TAG, "getLocalHttpInfo error: " + e.getMessage());
                e.printStackTrace();
            }

            if (ret == 0 && mLocalHttpInfo.isValid()) {
                if (mUserId != -32238) {
                    mCcdHttpApi =
                        new DatasetAccessHttpClient(mLocalHttpInfo,
                                                String.valueOf(mUserId),
                                                isMediaAppUpload(mAppType) ? "/media_rf" : "/rf");

                    // search upload dataset information by clusterId
                    List<VsDirectoryServiceTypes.UserStorage> storages = null;
                    List<VsDirectoryServiceTypes.DatasetDetail> datasets = null;
                    try {
                         storages = mCcdiClient.listUserStorage(mUserId, true);
                         datasets = mCcdiClient.listOwnedDataSetsDetail(false);
                    } catch (AcerCloudException e) {
                        L.e(TAG, "list dataset error: " + e.getMessage());
                        e.printStackTrace();
                        storages = null;
                        datasets = null;
                    }

                    if (storages != null && datasets != null) {
                        String musicDataset = MUSIC;
                        for (VsDirectoryServiceTypes.UserStorage us: storages) {
                            if ((isMediaAppUpload(mAppType)
                                    && !us.getFeatureMediaServerEnabled()) ||
                                 (mAppType == 3
                                    && !us.getFeatureRemoteFileAccessEnabled())) {
                                continue;
                            }

                            for (VsDirectoryServiceTypes.DatasetDetail dd: datasets) {
                                 long clusterId = dd.getClusterId();
                                 String datasetName = dd.getDatasetName();
                                 // All three conditions must hold: same cluster as the storage, a
                                 // name other than MUSIC, and a cluster equal to mDeviceId; the
                                 // first such dataset ends both loops.
                                 if ((us.getStorageClusterId() == clusterId) &&
                                      !datasetName.equals(musicDataset) &&
                                      (mDeviceId == clusterId)) {
                                     if (mFSDataset == null) {
                                         mFSDataset = new DatasetAccessHttpClient.DatasetItem();
                                     }
                                     mFSDataset.datasetType = dd.getDatasetType().name();
                                     mFSDataset.datasetName = datasetName;
                                     mFSDataset.datasetId = dd.getDatasetId();
                                     mFSDataset.contentType = dd.getContentType();
                                     mFSDataset.clusterId = clusterId;

                                     result = true;
                                     break;
                                 }
                            }

                            if (result) {
                                break;
                            }
                        }

                        if (!result) {
                            L.e(TAG, "InitPsnDeviceStorageDatastTask() cannot find the dataset for upload!");
                        }
                    }
                    else {
                        L.e(TAG, "InitPsnDeviceStorageDatastTask() cannot list User Storage!");
                    }
                } else {
                    L.i(TAG, "userId is invalid!");
                }
            } else {
                L.e(TAG, "getLocalHttpInfo, code: " + ret + ", info is valid? "
                        + mLocalHttpInfo.isValid());
            }
        }
        if (!result) {
            mServiceHandler.sendEmptyMessage(MSG_UPLOAD_INIT_FAIL_TOAST);
        }
        return result;
    }

    /**
     * Types 0, 1 and 2 need a media-server storage and use the '/media_rf' client root.
     */
    private boolean isMediaAppUpload(int appType) {
        return (appType == 0 ||
                appType == 2 ||
                appType == 1);
    }

    /**
     * Reads the queue under its lock; a null queue counts as empty.
     */
    private boolean isUploadQueueEmpty() {
        boolean result = true;
        synchronized (mUploadQueueLock) {
            if (mUploadQueue != null) {
                result = mUploadQueue.isEmpty();
            }
        }
        return result;
    }

    private boolean isRequestQueueEmpty() {
        boolean result = true;
        synchronized (mRequestQueueLock) {
            if (mRequestQueue != null) {
                result = mRequestQueue.isEmpty();
            }
        }
        return result;
    }

    /**
     * Shows a short toast for each MSG_ code; other codes, such as 153, only produce the log line.
     */
    public void handleMessage(Message msg) {
        L.i(TAG, "message: " + msg.what);
        switch (msg.what) {
            case MSG_SHOW_DUPLICATE_TOAST:
                Toast.makeText(mService, R.string.duplicate_upload_files, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SHOW_PHOTO_COMPLETE_TOAST:
                Toast.makeText(mService, R.string.upload_toast, Toast.LENGTH_SHORT).show();
                break;
            case MSG_SHOW_MUSIC_COMPLETE_TOAST:
                Toast.makeText(mService, R.string.toast_uploading, Toast.LENGTH_SHORT).show();
                break;
            case MSG_FILE_MISSING_TOAST:
                Toast.makeText(mService, R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
                break;
            case MSG_UPLOAD_INIT_FAIL_TOAST:
                Toast.makeText(mService, R.string.psn_action_error, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the local file's tags with MediaMetadataRetriever and overwrites only the fields that
     * have a non-empty tag, so the unknown-name defaults survive. Duration is divided by MS_UNIT
     * into seconds. collectionId is set to the album name on every successful call. Returns false
     * below API level 10 or when setDataSource throws IllegalArgumentException.
     */
    private boolean getMusicInfoFromId3(QueueItem item) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                L.e(TAG, "API level is older than GB_MR1, skip retrieving ID3 information");
                return result;
            }

            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
            mRetriever.setDataSource(item.localOriginalPath);
            String title = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String albumName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String artistName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String albumArtist = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            String genreName = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String duration = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String track = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

            if (title != null && title.length() > 0) {
                item.title = title;
            }
            if (albumName != null && albumName.length() > 0) {
                item.albumName = albumName;
            }
            if (artistName != null && artistName.length() > 0) {
                item.artistName = artistName;
            }
            if (albumArtist != null && albumArtist.length() > 0) {
                item.albumArtist = albumArtist;
            }
            if (genreName != null && genreName.length() > 0) {
                item.genreName = genreName;
            }
            if (duration != null && duration.length() > 0) {
                item.duration = Long.parseLong(duration) / MS_UNIT;
            }
            if (track != null && track.length() > 0) {
                // A track tag can hold 'n/total'; only n is kept, so '3/12' stores 3.
                item.trackNumber = Integer.parseInt(extractMetadataValue(track, false));
            }
            item.collectionId = item.albumName;
            result = true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Splits on '/' and returns the first part, or the last part when isTotalCount is true: '3/12'
     * gives '3' or '12'. A null source gives an empty string.
     */
    private String extractMetadataValue(String source, boolean isTotalCount) {
        String result = "";
        if (source == null) {
            Log.e(TAG, "extractMetadataValue() error, source is null");
        }
        else {
            String[] value = source.split("/");
            if(value != null && value.length > 0) {
                if (isTotalCount) {
                    result = value[value.length - 1];
                }
                else {
                    result = value[0];
                }
            }
            Log.i(TAG, "extractMetadataValue() source = " + source + ", isTotalCount = "
                    + isTotalCount + ", result = " + result);
        }
        return result;
    }

    /**
     * Joins ids with commas for SQL IN clauses: {4, 9, 12} becomes '4,9,12', and an empty array
     * gives an empty string.
     */
    private String buildIdStringFromArray(long[] list) {
        int size = list.length;
        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < size; i++) {
            idList.append(list[i]);
            if (i != size - 1) {
                idList.append(",");
            }
        }
        return idList.toString();
    }

    /**
     * Quotes each object id for an IN clause: ['a', 'b'] becomes 'a','b'.
     */
    private String buildObjectIdStringFromList(ArrayList<String> objectIdlist) {
        int size = objectIdlist.size();
        StringBuilder objectId = new StringBuilder();
        for (int i = 0; i < size; i++) {
            objectId.append("'");
            objectId.append(objectIdlist.get(i));
            objectId.append("'");
            if (i != size - 1) {
                objectId.append(",");
            }
        }
        return objectId.toString();
    }

    private void showDuplicateToast() {
        mServiceHandler.sendEmptyMessage(MSG_SHOW_DUPLICATE_TOAST);
    }

    /**
     * Bulk-inserts the list and adds the number of inserted rows to mUploadRemainCount. It returns
     * true whenever an insert ran, even with fewer rows than expected, and false for an empty list
     * or a null argument; callers clear their batch only on true.
     */
    private boolean insertItemIntoCloudMediaDB(ArrayList<ContentValues> list, CloudService service, Uri uri) {
    	boolean result = false;
    	if (list != null && service != null && uri != null) {
    		int size = list.size();
            if (size > 0) {
                int rows = mService.getContentResolver().bulkInsert(uri, list.toArray(new ContentValues[size]));
                if (rows != size) {
                    L.w(TAG, "bulkInsert is not complete, uri: " + uri
                            + ", expected: " + size + ", actual: " + rows);
                }
                else {
                    L.i(TAG, "insert successfully, rows: " + rows);
                }

                mUploadRemainCount += rows;
                Log.i(TAG, "insertItemIntoCloudMediaDB mUploadRemainCount = " + mUploadRemainCount + ", rows = " + rows);

                notifyMusicOfDatabaseChange();

                result = true;
            }
    	} else {
    		L.e(TAG, "insertItemIntoCloudMediaDB() error, invalid input para");
    	}

    	return result;
    }

    /**
     * Only music listeners are told; the broadcast follows every insert and delete made by this
     * class when the type is 0.
     */
    private void notifyMusicOfDatabaseChange() {
        if (Uploader.this.mAppType == 0) {
            Intent musicIntent = new Intent("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE");
            musicIntent.putExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", 1);
            mService.sendBroadcast(musicIntent);
        }
    }

    /**
     * Linear scan under mUploadQueueLock comparing object ids.
     */
    private boolean isInQueue(String objectId) {
        boolean result = false;
        synchronized (mUploadQueueLock) {
            for (QueueItem item : mUploadQueue) {
                if (item.objectId.equals(objectId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Without a table URI nothing counts as already stored, so the callers treat every file as
     * new.
     */
    private boolean isInCloudMediaDB(String objectId) {
        boolean result = false;
        if (mCloudMediaUri == null) {
            return result;
        }

        Cursor c = mService.getContentResolver().query(
                mCloudMediaUri,
                new String[] {
                    "_id"
                },
                "object_id = '" + objectId + "'",
                null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    result = true;
                }
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Clamps percent to 0 to 100 first, so -1 becomes 0. When broadcasting is on and the type is
     * neither 0 nor 3 it returns early, which also skips the notification update below.
     */
    private void postUploadProgress(String handle, int percent, boolean isPause, String path, long id, long transferredSize, long uploadSize) {

        if (percent > 100) {
            percent = 100;
        }
        else if (percent < 0) {
            percent = 0;
        }

        Log.i(TAG, "postUploadProgress() handle = " + handle + ", percent = " + percent + ", paused = " + isPause + ", path = " + path);

        // Broadcast upload progress
        if (mBroadcastProgress) {
            String action;
            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_UPDATE_PROGRESS;
                    break;

                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_UPDATE_PROGRESS;
                    break;

                default:
                    L.w(TAG, "invalid app type: " + mAppType);
                    return;
            }

            Intent intent = new Intent(action);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_PERCENT", percent);
            intent.putExtra(Uploader.EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(Uploader.EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_TRANSFERRED_SIZE", transferredSize);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_SIZE, uploadSize);
            mService.sendBroadcast(intent);
        }

        if (mShowNotification) {
            pushUploadingNotification(percent, isPause);
        }
    }

    /**
     * Sent before the handle is checked, so clients can receive a start with a null handle.
     */
    private void postUploadStart(String handle, int total, int cnt, String path, long id) {

        if (mBroadcastProgress) {
            String action;
            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_START;
                    break;

                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_START;
                    break;

                default:
                    L.w(TAG, "invalid app type: " + mAppType);
                    return;
            }

            Intent intent = new Intent(action);
            intent.putExtra(Uploader.EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(Uploader.EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(Uploader.EXTRA_UPLOAD_TOTAL_COUNTS, total);
            intent.putExtra(Uploader.EXTRA_UPLOAD_CURRENT_COUNT, cnt);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * For remote files the device id comes from the current item and falls back to mDeviceId when
     * no upload thread is alive.
     */
    private void postUploadCompletion(String handle, boolean result, int total, int currentCount, String path, long id) {

        if (mBroadcastProgress) {
            String action;
            long deviceId = mDeviceId;
            switch (mAppType) {
                case 0:
                    action = ACTION_UPLOAD_MUSIC_COMPLETE;
                    break;

                case 3:
                    action = ACTION_UPLOAD_REMOTEFILES_COMPLETE;
                    QueueItem item = getCurrentItemFromThread();
                    if (item != null) {
                        deviceId = item.deviceID;
                    }
                    break;

                default:
                    L.w(TAG, "invalid app type: " + mAppType);
                    return;
            }

            Intent intent = new Intent(action);
            intent.putExtra(Uploader.EXTRA_UPLOAD_HANDLE, handle);
            intent.putExtra(Uploader.EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(Uploader.EXTRA_UPLOAD_TOTAL_COUNTS, total);
            intent.putExtra(Uploader.EXTRA_UPLOAD_CURRENT_COUNT, currentCount);
            intent.putExtra(Uploader.EXTRA_UPLOAD_RESULT, result);
            intent.putExtra(Uploader.EXTRA_UPLOAD_FILE_PATH, path);
            intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_ITEM_ID", id);
            intent.putExtra(Uploader.EXTRA_PSN_ID, deviceId);

            mService.sendBroadcast(intent);
        }

    }

    /**
     * Tells remote-files clients to reload after a batch of rows was inserted.
     */
    private void postRemoteFilesUploadReload() {
        Intent intent = new Intent(ACTION_UPLOAD_REMOTEFILES_RELOAD);
        intent.putExtra(Uploader.EXTRA_UPLOAD_APP_TYPE, mAppType);
        mService.sendBroadcast(intent);
    }

    /**
     * Builds an item from a remote-files row using the fixed column positions from
     * CloudMediaManager; the local path is cur_directory plus separator plus file name. Directory
     * '/sd/docs' with name 'a.tar.gz' gives extension 'gz' and title 'a.tar'. Name 'notes' gives
     * an empty extension and, since it does not end with '.', the title 'notes'. status keeps the
     * default 4. Returns null when the object id is null.
     */
    private QueueItem getUploadItemFromRemoteFilesDB(Cursor c) {
        QueueItem item = new QueueItem(mService.getString(android.R.string.unknownName));

        String curPath = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.CUR_DIR_IDX.ordinal()) + File.separator
                + c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX.ordinal());

        int start = curPath.lastIndexOf(File.separator) + 1;
        int end = curPath.lastIndexOf(".");

        item.localOriginalPath = curPath;
        item.localCopyPath = curPath;

        String fileName = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX.ordinal());
        if (start <= end) {
            item.fileExtension = curPath.substring(end + 1);
        }
        else {
            item.fileExtension = "";
        }

        if (fileName.endsWith("." + item.fileExtension)) {
            item.title = fileName.substring(0, fileName.lastIndexOf("."));
        }
        else {
            item.title = fileName;
        }

        item.objectId = c.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OBJECT_ID_IDX.ordinal());
        if (item.objectId == null) {
            L.w(TAG, "objectId is null, localOriginalPath: "
                    + item.localOriginalPath);
            return null;
        }
        item.deviceID = c.getLong(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DEVICE_ID_IDX.ordinal());
        return item;
    }

    /**
     * Builds the ongoing progress notification with a custom layout that opens the app's transfer
     * screen when tapped. The text is the percent plus '(success/total)' for types 0 to 2, such as
     * '40% (2/5)', or '(remaining)' for remote files. One Notification object and id are reused,
     * so each call replaces the last, and a queue-size broadcast follows when the remaining count
     * changed.
     */
    private void pushUploadingNotification(int percent, boolean paused) {
        Intent intent;
        PendingIntent contentIntent;

        int stringResourceID = R.string.uploading_photo;
        String packageName = null;
        switch (mAppType) {
            case 0:
                packageName = "com.galdador.c5music";
                break;
            case 1:
                packageName = "com.galdador.c5video";
                break;
            case 2:
                packageName = "com.galdador.c5photo";
                break;
            case 3:
                packageName = "com.galdador.remotefiles";
                break;
            default:
                break;
        }

        intent = new Intent();
        if (mAppType != 3) {
            intent.setClassName(packageName, "com.galdador.cloudmediacorelib.activity.TransmissionFragActivity");
        } else {
            intent.setClassName(packageName, "com.galdador.remotefiles.activity.UploadQueueActivity");
        }
        intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                         Intent.FLAG_ACTIVITY_NO_HISTORY);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            contentIntent = PendingIntent.getActivity(mService, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT |
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(mService, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (mAppType == 1) {
            stringResourceID = R.string.uploading_video;
        } else if (mAppType == 0) {
            stringResourceID = R.string.uploading_music;
        } else if (mAppType == 3) {
            stringResourceID = R.string.uploading_file;
        }

        CharSequence notifyText = mService.getText(stringResourceID);
        mProgressNotify.tickerText = notifyText;
        mProgressNotify.icon = R.drawable.stat_notify_submit_upload;

        // Construct progress notification
        RemoteViews contentView = new RemoteViews(mService.getPackageName(), R.layout.pin_notification);
        mProgressNotify.setLatestEventInfo(mService, null, null, contentIntent);
        contentView.setImageViewResource(R.id.notification_img,
                R.drawable.stat_notify_submit_upload);
        contentView.setTextViewText(R.id.notification_msg, mService.getText(stringResourceID));
        if (mAppType != 3) {
            contentView.setTextViewText(R.id.notification_percent,
                    percent + "% " + String.format("(%d/%d)", mUploadSuccessCount, mUploadTotalCount));
        } else {
            contentView.setTextViewText(R.id.notification_percent,
                    percent + "% " + String.format("(%d)", mUploadRemainCount));
        }
        contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
        mProgressNotify.contentView = contentView;

        // Alert only once and keep the notification from being cleared
        mProgressNotify.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        mProgressNotify.flags |= Notification.FLAG_NO_CLEAR;

        mNotificationManager.notify(mNotificationId, mProgressNotify);

        if (mUploadRemainCount != mLastUploadSize) {
            broadcastQueueSize();
        }
    }

    /**
     * Only when notifications are on and the queue is empty: closes the progress notification and
     * posts success or failure. Types 0 to 2 count as success if any item succeeded since the
     * counters were last reset; remote files only if no pending rows remain.
     */
    private void pushFinishedNotification() {
        if (!mShowNotification) {
            return;
        }

        boolean isEmpty = true;
        synchronized (mUploadQueueLock) {
            isEmpty = mUploadQueue.isEmpty();
        }

        if (isEmpty) {
            closeNotification();
            if (mAppType != 3) {
                if (mUploadSuccessCount > 0) {
                    L.i(TAG, "success count > 0, push finished notification.");
                    pushFinishedNotification(true);
                } else {
                    L.i(TAG, "success count <= 0, push finished notification.");
                    pushFinishedNotification(false);
                }
            } else {
                if (mUploadRemainCount == 0) {
                    L.i(TAG, "remain count = 0, push finished notification.");
                    pushFinishedNotification(true);
                } else {
                    L.i(TAG, "remain count != 0, push finished notification.");
                    pushFinishedNotification(false);
                }
            }
        }
    }

    /**
     * Does nothing when Sys reports the user is not signed in. Tapping opens the app's launch
     * activity, or the upload queue screen for remote files. It is posted under the same id with
     * auto-cancel, so it replaces the progress notification and goes away when tapped.
     */
    private void pushFinishedNotification(boolean success) {
        if (!Sys.isSignedInAcerCloud(mService)) {
            return;
        }

        String packageName = null;
        switch (mAppType) {
            case 0:
                packageName = "com.galdador.c5music";
                break;
            case 1:
                packageName = "com.galdador.c5video";
                break;
            case 2:
                packageName = "com.galdador.c5photo";
                break;
            case 3:
                packageName = "com.galdador.remotefiles";
                break;
            default:
                break;
        }

        Intent intent = mService.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mAppType == 3) {
            intent.setClassName(packageName, "com.galdador.remotefiles.activity.UploadQueueActivity");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 0, intent, 0);
        int contentId = success ? R.string.notification_message_upload_complete : R.string.notification_message_upload_fail;
        int stringResourceID = R.string.uploading_photo;

        if (mAppType == 1) {
            stringResourceID = R.string.uploading_photo;
        } else if (mAppType == 0) {
            stringResourceID = R.string.uploading_music;
        } else if (mAppType == 3) {
            stringResourceID = R.string.uploading_file;
        }

        CharSequence notifyText = mService.getText(contentId);
        CharSequence notifyTitleText = mService.getText(stringResourceID);
        CharSequence summarizedText = success ? mService.getText(R.string.notification_message_upload_complete) : mService
                .getText(R.string.notification_message_upload_fail);

        mCompleteNotify.tickerText = notifyText;
        mCompleteNotify.icon = R.drawable.stat_notify_submit_upload;
        mCompleteNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        mCompleteNotify.setLatestEventInfo(mService, notifyTitleText, summarizedText, contentIntent);
        mNotificationManager.notify(mNotificationId, mCompleteNotify);
        broadcastQueueSize();
    }

    /**
     * Cancels whichever notification currently holds the shared id.
     */
    private void closeNotification() {
        L.i(TAG);
        mNotificationManager.cancel(mNotificationId);
    }

    /**
     * Sets status 19 on the current item and queued items whose original path starts with
     * localPath, and on every row whose cur_directory starts with it; the path is escaped for SQL
     * with a trailing % wildcard. A local-path broadcast follows only if rows changed. As a plain
     * prefix, '/sd/DCIM' also matches '/sd/DCIM2/b.jpg'.
     */
    private boolean cancelPath(String localPath) {
        boolean found = false;

        QueueItem item = getCurrentItemFromThread();
        if (item != null && item.localOriginalPath.startsWith(localPath)) {
            item.status = 19;
            found = true;
        }

        // found also becomes true whenever the queue holds any item, matching or not.
        if (mUploadQueue != null && mUploadQueue.size() > 0) {
            found = true;
            synchronized (mUploadQueueLock) {
                for (QueueItem temp : mUploadQueue) {
                    if (temp.localOriginalPath.startsWith(localPath)) {
                        temp.status = 19;
                    }
                }
            }
        }

        String selection = "cur_directory LIKE " + DatabaseUtils.sqlEscapeString(localPath + "%");
        int row = updateItemStatusInDB(selection, 19);
        if (row > 0) {
            Intent intent = new Intent(ACTION_UPLOAD_REMOTEFILES_LOCAL_PATH_FAIL);

            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_UPLOAD_FILE_PATH, localPath);
            intent.putExtra(EXTRA_UPLOAD_FILE_FAIL_STATE, 19);
            mService.sendBroadcast(intent);
        }

        return found;
    }

    /**
     * Sets status 4 on every queued item and every row of the device, whatever their earlier
     * status, including 16 to 19.
     */
    private void resumeDevice(long deviceId) {
        if (mUploadQueue != null && mUploadQueue.size() > 0) {
            synchronized (mUploadQueueLock) {
                for (QueueItem temp : mUploadQueue) {
                    if (temp.deviceID == deviceId) {
                        temp.status = 4;
                    }
                }
            }
        }

        String selection = "device_id = " + deviceId;
        updateItemStatusInDB(selection, 4);
    }

    /**
     * Applies pauseStatus to the device's current and queued items: 18 always overwrites, while
     * any other value leaves items already at 17 or 18 alone. The table update follows the same
     * rule: 18 changes rows not already at 18, 17 changes rows not at 17 or 18, and any other
     * value changes all device rows. A device-fail broadcast follows if rows changed.
     */
    private boolean cancelDevice(long deviceId, int pauseStatus) {
        boolean found = false;

        QueueItem item = getCurrentItemFromThread();
        boolean isBeingCancelled = false;
        if (item != null && item.deviceID == deviceId) {
            isBeingCancelled = (item.status == 18) ||
                                (item.status == 17);
            if ((pauseStatus == 18) || !isBeingCancelled) {
                item.status = pauseStatus;
            }
            found = true;
        }

        if (mUploadQueue != null && mUploadQueue.size() > 0) {
            found = true;
            synchronized (mUploadQueueLock) {
                for (QueueItem temp : mUploadQueue) {
                    if (temp.deviceID == deviceId) {
                        isBeingCancelled = (temp.status == 18) ||
                                            (temp.status == 17);
                        if ((pauseStatus == 18) || !isBeingCancelled) {
                            temp.status = pauseStatus;
                        }
                    }
                }
            }
        }

        String selection = "device_id = " + deviceId;
        if (pauseStatus == 18) {
            mCloudMediaUri = CloudMediaManager.getMediaTableUri(mService, mCloudPCId);
            selection += " AND status <> 18";
        }
        else if (pauseStatus == 17) {
            selection += " AND status NOT IN (18, 17)";
        }

        int row = updateItemStatusInDB(selection, pauseStatus);
        if (row > 0) {
            Intent intent = new Intent(ACTION_UPLOAD_REMOTEFILES_DEVICE_FAIL);
            intent.putExtra(EXTRA_UPLOAD_APP_TYPE, mAppType);
            intent.putExtra(EXTRA_PSN_ID, deviceId);
            intent.putExtra(EXTRA_UPLOAD_FILE_FAIL_STATE, pauseStatus);
            mService.sendBroadcast(intent);
        }

        return found;
    }

    /**
     * Applies the side effects of mCommand after UploadThread has been flagged, so mCommand must
     * be set before the call. Cancel-all clears the queue and counters. Cancel-item decrements the
     * total and deletes the selected rows (types 0 to 2 only). Pause-all clears the queue and
     * counters and, if the current item is at status 2, sets it to 4 in memory and in its row.
     */
    private void stopTaskHandler(String selection) {

        L.w(TAG, "stop task because of: " + mCommand);

        if (mCommand == COMMAND_CANCEL_ALL) {
            synchronized (mUploadQueueLock) {
                mUploadQueue.clear();
                mUploadSuccessCount = 0;
                mUploadTotalCount = 0;
            }
        }
        else if (mCommand == COMMAND_CANCEL_ITEM) {
            QueueItem item = getCurrentItemFromThread();
            String handle = (item == null) ? null : item.handle;
            L.i(TAG, "cancel item handle: " + handle);

            mUploadTotalCount--;
            removeItemInCloudMediaDB(selection);
        }
        else if (mCommand == COMMAND_PAUSE_ALL) {
            synchronized (mUploadQueueLock) {
                mUploadQueue.clear();
                mUploadSuccessCount = 0;
                mUploadTotalCount = 0;
            }

            QueueItem item = getCurrentItemFromThread();
            if (item != null && item.status == 2) {
                item.status = 4;
                updateItemStatusInDB(selection, 4);
            }
        }
    }

    /**
     * Every type except remote files uses the music action. The sent count is recorded in
     * mLastUploadSize so pushUploadingNotification can skip broadcasts that would repeat it.
     */
    private void broadcastQueueSize() {
        L.i(TAG, "upload queue size: " + mUploadRemainCount);
        String action = ACTION_UPLOAD_MUSIC_GET_QUEUE_SIZE;
        if (mAppType == 3) {
            action = ACTION_UPLOAD_REMOTEFILES_GET_QUEUE_SIZE;
        }

        Intent intent = new Intent(action);
        intent.putExtra("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", 2);
        intent.putExtra("com.galdador.mvp.extra.CLOUD_TRANS_RESULT", mUploadRemainCount);
        mService.sendBroadcast(intent);
        mLastUploadSize = mUploadRemainCount;
    }

    /**
     * Returns the number of updated rows, or -1 when there is no table URI.
     */
    private int updateItemStatusInDB(String selection, int status) {
        int row = -1;
        if (mCloudMediaUri == null) {
            L.e(TAG, "updateItemStatusInDB error, mCloudMediaUri == null");
            return row;
        }

        ContentValues values = new ContentValues();
        values.put("status", status);
        row = mService.getContentResolver().update(mCloudMediaUri, values, selection, null);
        L.i(TAG, "updated row number: " + row + ", selection: " + selection);
        return row;
    }

    /**
     * A finished Thread cannot be started again, so a new UploadThread is created whenever none is
     * alive; the service is told about it through addThread.
     */
    private void startUploadThread() {
        if (mUploadThread != null && mUploadThread.isAlive()) {
            L.i(TAG, "upload thread is already running.");
        } else {
            L.e(TAG, "new uploadThread");
            mUploadThread = new UploadThread();
            mService.addThread(mUploadThread);
            mUploadThread.start();
        }
    }

    /**
     * Returns null when no upload thread is alive, even if the old thread object still holds an
     * item.
     */
    private QueueItem getCurrentItemFromThread() {
        QueueItem item = null;
        if (mUploadThread != null && mUploadThread.isAlive()) {
            item = mUploadThread.mCurrentItem;
        } else {
            L.i(TAG, "upload thread is not running.");
        }
        return item;
    }

    private void startProcessRequestThread() {
        if (mProcessReqThread != null && mProcessReqThread.isAlive()) {
            L.i(TAG, "ProcessRequest thread is already running.");
        } else {
            L.e(TAG, "new processRequest thread");
            mProcessReqThread = new ProcessRequestThread();
            mService.addThread(mProcessReqThread);
            mProcessReqThread.start();
        }
    }

    private DatasetAccessHttpClient.DatasetItem getUploadDataset(DatasetAccessHttpClient.DatasetItem[] datasets) {
        DatasetAccessHttpClient.DatasetItem uploadDataset = null;
        if (datasets != null) {
            uploadDataset = datasets[0];
        }
        return uploadDataset;
    }

    /**
     * Reads the highest download_order among upload rows (direction=2); mLatestOrder stays
     * unchanged for type 3, without a URI, or when the query fails.
     */
    private void updateLatestOrder() {
        if (mAppType != 3 && mCloudMediaUri != null) {
            Cursor cursor = mService.getContentResolver().query(
                mCloudMediaUri,
                new String[] {
                    "max(download_order) as latest_order"
                },
                "direction=2",
                null,
                null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        mLatestOrder = cursor.getInt(0);
                    }
                    else {
                        L.e(TAG, "cursor move to first fail!");
                    }
                } finally {
                    cursor.close();
                }
            } else {
                L.e(TAG, "cursor is null!");
            }
        }
    }

    /**
     * A null selection deletes every upload row not yet at 8. The deleted count is subtracted from
     * mUploadRemainCount, clamped at 0, and music listeners are notified.
     */
    private void removeItemInCloudMediaDB(String selection) {
        if (mAppType != 3 && mCloudMediaUri != null) {
            if (selection == null) {
                selection = "direction=2 AND status<>8";
            }
            int row = mService.getContentResolver().delete(
                    mCloudMediaUri,
                    selection,
                    null);
            mUploadRemainCount -= row;
            if (mUploadRemainCount < 0) {
                mUploadRemainCount = 0;
            }
            L.i(TAG, "delete item number: " + row + ", mUploadRemainCount = " + mUploadRemainCount);

            notifyMusicOfDatabaseChange();
        }
    }

    /**
     * A null selection deletes every row in the remote-files table; the count handling matches
     * removeItemInCloudMediaDB, while the music notice inside never fires for type 3.
     */
    private void removeItemInRemoteFilesDB(String selection) {
        if (mAppType == 3 && mCloudMediaUri != null) {
            int row = mService.getContentResolver().delete(mCloudMediaUri, selection, null);
            mUploadRemainCount -= row;
            if (mUploadRemainCount < 0) {
                mUploadRemainCount = 0;
            }

            Log.i(TAG, "removeItemInRemoteFilesDB mUploadRemainCount = " + mUploadRemainCount + ", row = " + row);
            L.i(TAG, "delete item number: " + row);

            notifyMusicOfDatabaseChange();
        }
        else {
            L.e(TAG, "removeItemInRemoteFilesDB: mAppType, mCloudMediaUri error!");
        }
    }

    /**
     * Looks up the _id of the upload thread's current item by object_id; exactly one row is
     * required, and -1 is returned otherwise, including when no thread is alive.
     */
    private long getCurrentItemDbId() {
        long id = -1;
        if (mAppType != 3 && mCloudMediaUri != null) {
            QueueItem item = getCurrentItemFromThread();
            String currObjectId = (item == null) ? null : item.objectId;

            Cursor c = mService.getContentResolver().query(
                    mCloudMediaUri,
                    new String[] {
                        "_id"
                    },
                    "object_id='" + currObjectId + "'",
                    null,
                    null);
            if (c != null) {
                try {
                    if (c.getCount() == 1) {
                        if (c.moveToFirst()) {
                            id = c.getLong(0);

                        } else {
                            L.e(TAG, "cursor cannot move to first!!");
                        }
                    }
                    else {
                        L.e(TAG, "there are more than two items having the same objectId in DB!! objectId: " + currObjectId);
                    }
                } finally {
                    c.close();
                }
            } else {
                L.e(TAG, "cursor is null!");
            }
        }

        return id;
    }

    /**
     * Remote-files counterpart of getCurrentItemDbId with the same exactly-one-row rule.
     */
    private long getRFCurrentItemDbId() {
        long id = -1;
        if (mAppType == 3 && mCloudMediaUri != null) {
            QueueItem item = getCurrentItemFromThread();
            String currObjectId = (item == null) ? null : item.objectId;
            Cursor c = null;

            String selection = "object_id='" + currObjectId + "'";
            c = mService.getContentResolver().query(
                                mCloudMediaUri,
                                new String[] {"_id"},
                                selection,
                                null,
                                null);

            if (c == null) {
                Log.e(TAG, "getRFCurrentItemDbId cursor is null");
            } else {
                try {
                    if (c.getCount() == 1) {
                        if (c.moveToFirst()) {
                            id = c.getLong(0);
                        } else {
                            L.e(TAG, "cursor cannot move to first!!");
                        }
                    }
                    else {
                        L.e(TAG, "there are more than two items having the same objectId in DB!! objectId: " + currObjectId);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return id;
    }

    /**
     * Maps audio id to genre name by listing all external genres and then querying each genre's
     * members URI, so it runs one query plus one per genre. An audio file in several genres keeps
     * the last genre read.
     */
    private HashMap<Long, String> getGenreMap() {
        HashMap<Long, String> result = new HashMap<Long, String>();

        final ContentResolver cr = mService.getContentResolver();
        final String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };
        Cursor c = cr.query(
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        final int idIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                        final int valueIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        final String sId = c.getString(idIndex);
                        Uri uri = null;
                        if (sId != null) {
                            uri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + sId + "/members");
                        }
                        if (uri != null) {
                            final String documentIdColumn = MediaStore.Audio.Genres.Members._ID;
                            Cursor c1 = cr.query(
                                    uri,
                                    new String[] {
                                        documentIdColumn
                                    },
                                    null, null, null);
                            if (c1 != null) {
                                try {
                                    if (c1.moveToFirst()) {
                                        do {
                                            final int documentId = c1.getColumnIndexOrThrow(
                                                                    documentIdColumn);
                                            result.put(c1.getLong(documentId),
                                                    c.getString(valueIndex));
                                        } while (c1.moveToNext());
                                    }
                                } finally {
                                    c1.close();
                                }
                            }
                        }
                    } while (c.moveToNext());
                }

            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Logs and returns without an update when there is no table URI.
     */
    private void updateItemInDB(String selection, ContentValues values) {
        if (mCloudMediaUri == null) {
            L.e(TAG, "updateItemInDB error, mCloudMediaUri == null");
            return;
        }

        int row = mService.getContentResolver().update(mCloudMediaUri, values, selection, null);
        L.i(TAG, "updated row number: " + row + ", selection: " + selection);
    }

    /**
     * A null id array is only logged, so no request is queued and startCommand then finds the
     * request queue empty.
     */
    private void addUploadRequestFromMediaStore(Uri uri, long[] dbIdArray) {
        if (dbIdArray == null) {
            L.w(TAG, "idArray is null!");
        } else {
            addUploadRequestBase(uri, dbIdArray, null, REQUEST_BY_ID_LIST);
        }
    }

    /**
     * A null path array is only logged and queues nothing.
     */
    private void addUploadRequestFromFilePath(String[] filePath, int type) {
        if (filePath == null) {
            L.w(TAG, "pathArray is null!");
        } else {
            addUploadRequestBase(null, null, filePath, type);
        }
    }

    /**
     * The request carries no data; ProcessRequestThread reacts to its type alone.
     */
    private void addUploadRequestFromCloudMediaDB() {
        addUploadRequestBase(null, null, null, REQUEST_BY_NETWORK);
    }

    /**
     * Only appends to mRequestQueue under its lock. Nothing is processed until
     * startProcessRequestThread runs, which startCommand does after adding a request.
     */
    private void addUploadRequestBase(Uri mediaUri, long[] dbIdArray,
            String[] filePathArray, int type) {
        UploadRequest req = new UploadRequest();
        req.mediaUri = mediaUri;
        req.dbIdArray = dbIdArray;
        req.filePathArray = filePathArray;
        req.requestType = type;

        synchronized (mRequestQueueLock) {
            mRequestQueue.add(req);
        }
    }
}
