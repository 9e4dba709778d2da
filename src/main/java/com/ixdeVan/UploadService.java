/*
 * Handles file-change intents on a worker thread by asking the cloud docs service to upload the
 * locally edited copy of a downloaded docs file. onCreate starts the CcdiClient SDK and onDestroy
 * shuts it down. mCcdiClientReady gates onHandleIntent; it is set by the init callback, or
 * directly when initSDK throws. Each intent is checked against the sync preference, its path is
 * normalized, and the file is matched to a row in the docs content provider by download path.
 * Files with no row, or whose modification time still equals the recorded download time, are
 * skipped; otherwise the user id and local HTTP info build a CloudDocsHttpClient for the upload
 * call.
 */
package com.ixdeVan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.ixdeVan.utility.DocsResponseParser;

import java.io.File;
import java.net.URLEncoder;

public class UploadService extends IntentService {
	private static final String TAG = "UploadService";

	/**
	 * Extra keys read from each incoming intent: the change type, which is only logged, and the
	 * changed file's path.
	 */
	public static final String EXTRA_DOCS_FILE_CHANGED_TYPE = "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE";
	public static final String EXTRA_DOCS_FILE_CHANGED_PATH = "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH";
	public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_MOVE_TO = "MOVED_TO";

	public CcdiClient mCcdiClient = null;
	private SharedPreferences mSharedPreferences = null;

	/**
	 * Volatile so that the polling loop on the worker thread sees the write made by the init
	 * callback or by onCreate's catch blocks.
	 */
	private volatile boolean mCcdiClientReady = false;
	private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult(int resultCode) {
			mCcdiClientReady = true;
			Log.i(TAG, "mOnSDKInitListener get result: " + resultCode);
		}
	};

	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context = this.getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		mCcdiClient = new CcdiClient(context);
		try {
			// The listener only marks the client ready, whatever result code it receives, so a
			// failed init still lets queued intents proceed.
			mCcdiClient.initSDK(mOnSDKInitListener, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
			mCcdiClientReady = true; // no callback comes
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
			mCcdiClientReady = true; // no callback comes
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Paired with initSDK in onCreate; IntentService calls onDestroy once its queue of
			// intents has been handled.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// When the preference has never been set, the default of true allows uploads.
		boolean syncback = mSharedPreferences.getBoolean("preference_sync_docs_edit", true);

		if (syncback == false) {
			Log.i(TAG, "Not allow to syncback");
			return;
		}
		
		// This blocks the worker thread, polling every 100 ms, until the init callback has fired
		// or initSDK has thrown.
		// An interrupt is logged and the wait goes on.
		while(mCcdiClientReady == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Log.e(TAG, "onHandleIntent wait ccdiClient ready exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		String action = intent.getAction();
		Log.i(TAG, "Get action: " + action);

		// The intent must carry extras, because getExtras() returns null when it has none and this
		// call would then throw.
		String changeType = intent.getExtras().getString(EXTRA_DOCS_FILE_CHANGED_TYPE);
		Log.i(TAG, "Get change type: " + changeType);

		String filePath = intent.getExtras().getString(EXTRA_DOCS_FILE_CHANGED_PATH);
		Log.w(TAG, "Get change path: " + filePath);

		// Strip everything up to and including "//" (e.g. a "file://" scheme)
		final String prefix = "//";
		int prefixIdx = filePath.indexOf(prefix);
		if (prefixIdx != -1) {
			filePath = filePath.substring(prefixIdx+2, filePath.length());
			Log.w(TAG, "filePath modified: " + filePath);
		}

		File downloadedFile = new File(filePath);

		// Only tackle with exist file
		if (downloadedFile.exists() == false) {
			Log.w(TAG, "The file doesn't exist");
			return;
		}

		// Match info from provider resources
		final Uri uri = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
		final String[] projection = new String[] {
				"*"
		};

		final String selection = "download_path = ?";
		// The normalized path is the lookup key, so it must match download_path exactly as the
		// provider stores it.
		final String[] selArgs = { filePath };

		// Only the first row is read, so when several rows share a path, the one with the oldest
		// last_changed wins.
		final String sortOrder = "last_changed ASC";
		ContentResolver resolver = this.getContentResolver();

		// work variables across try-catch-finally block
		Cursor cursor = null;
		String name = null;
		String compID = null;
		long downloadFileTime = 0;
		String revision = null;
		boolean matched = false;

		// Any exception from the query or column reads is swallowed here and leaves matched false,
		// which ends the handling below.
		try {
			cursor = resolver.query(uri, projection, selection, selArgs, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				downloadFileTime = cursor.getLong(cursor.getColumnIndex("download_file_time"));
				name = cursor.getString(cursor.getColumnIndex("name"));
				compID = cursor.getString(cursor.getColumnIndex("comp_id"));
				// The revision is read as an int and sent as its decimal string.
				revision = String.valueOf(cursor.getInt(cursor.getColumnIndex("revision")));
				matched = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Only tackle with files downloaded from the docs provider
		if (!matched) {
			Log.w(TAG, "The file is not a downloaded docs file");
			return;
		}

		// if downloaded time is equal to downloaded file time, it means it is a moved file (downloaded file, not user modified), just return
		if (downloadFileTime > 0 && 
			downloadedFile != null && 
			downloadedFile.lastModified() == downloadFileTime) {

			Log.i(TAG, "Moved file is downloaded cache file, not modified.");
			return;
		}
		
		// info is filled in by getLocalHttpInfo and passed to the HTTP client constructor below; a
		// zero result code is required to go on.
		CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
		int result = -1;
		long userId = 0;
		// If either call throws, result stays -1 and nothing is uploaded.
		try {
			userId = mCcdiClient.getUserId();
			result = mCcdiClient.getLocalHttpInfo(info);
		} catch (AcerCloudException e1) {
			e1.printStackTrace();
		}
		
		CloudDocsHttpClient docsClient = new CloudDocsHttpClient(info, String.valueOf(userId));
		Log.i(TAG, "userId = " + userId + ", code = " + result);
		if (result != 0) {
			return;
		}

		String encodeName = null;
        try {
        	// Example: "My Doc/a+b.txt" encodes to "My+Doc%2Fa%2Bb.txt", then becomes
        	// "My%20Doc%2Fa%2Bb.txt", then "My%20Doc/a%2Bb.txt"; a literal plus stays %2B. If
        	// encoding throws, encodeName stays null and is still passed on.
        	encodeName = URLEncoder.encode(name, "UTF-8")
				 			.replaceAll("\\+", "%20")
				 			.replaceAll("%2F", "/");
        } catch (Exception e) {
        	Log.w(TAG, "encode name fail " + e.getMessage());
        }

		// Milliseconds are cut to whole seconds, e.g. 12345678 ms gives "12345".
		String clientLastModifiedTime = String.valueOf(new File(filePath).lastModified()/1000);

		Log.i(TAG, "encodeName = " + encodeName + ", compId = " + compID + ", revision = " + revision + ", lastModified = " + clientLastModifiedTime);

		String response = docsClient.uploadDocAsync(encodeName, filePath, compID, revision, clientLastModifiedTime);
		// A null response logs nothing; only a 201 status leads to parsing the async request id
		// from the body.
		if (response != null) {
			Log.i(TAG, "Get uploadDocAsync response: " + response);
			if (docsClient.getHttpResponseCode() == 201) { // 201 means ok for upload async request
				int requestId = DocsResponseParser.getAsyncUploadRequestId(response);
				Log.i(TAG, "uploadDocAsync successfully, " + encodeName + ", reqid= " + requestId);
			} else {
				Log.w(TAG, "uploadDocAsync fail: " + encodeName);
			}
		}
	}
}
