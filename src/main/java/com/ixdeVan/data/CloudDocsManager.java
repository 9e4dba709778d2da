/*
 * Keeps a local content-provider cache of cloud documents in step with the cloud. Each list,
 * search, conflict, download and delete request runs on its own worker thread and reports back
 * only through Handler messages. getDocsList starts a cache query and then, when the network is
 * up, a cloud query; the cloud query diffs the cloud list against the cached list, writes the
 * added, removed and changed rows to the provider, and posts the re-sorted list. Both list tasks
 * lock the shared mCachedDocsList, so whichever takes the lock first runs to the end before the
 * other starts. Every task class except DeleteFileTask overrides interrupt() and isInterrupted()
 * with its own flag, and a cancel is only noticed at the checks its run() makes between steps.
 */
package com.ixdeVan.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.common.DocsFileMetadataStruct;
import com.ixdeVan.common.FragItemObj.DocsFileStruct;
import com.ixdeVan.utility.DocsResponseParser;
import com.ixdeVan.utility.Def;
import com.ixdeVan.utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudDocsManager
{
	private final static String LOG_TAG = "CloudDocsManager";
	/**
	 * Rows last loaded from the provider and then edited in place by the cloud task. Both list
	 * tasks lock on this object, and list messages carry this same instance rather than a copy.
	 */
	private ArrayList<DocsFileStruct> mCachedDocsList;
	/**
	 * Result of the latest title search, refilled under its own lock and posted as the message
	 * object.
	 */
	private ArrayList<DocsFileStruct> mSearchedDocsList;
	/**
	 * Header names sent with the download request, carrying the user id and the session handle and
	 * service ticket from the local HTTP info.
	 */
	private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
	private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
	private static final String PARAMETER_USER_ID = "x-ac-userId";
	/**
	 * Placed between the local HTTP URL prefix and the encoded document path; compId and revision
	 * follow in the query string.
	 */
	private static final String URL_PREFIX_GET_DOWNLOAD_DOC = "/clouddoc/file/";
	private static final String PARAMETER_COMPID = "compId";
	private static final String PARAMETER_REVISION = "revision";

	/**
	 * Provider table of cached document rows; every update and delete here selects rows by
	 * comp_id.
	 */
	private static final Uri mUri = Uri
		.parse("content://com.ixdeVan.provider.CacheProvider/docs");

	private CcdiClient mCcdiClient;
	private Context mContext;
	private Handler mHandler;

	/**
	 * Latest thread of each kind. The public methods check isAlive() on these to interrupt,
	 * restart or skip a request, and each new thread replaces the reference.
	 */
	private Thread mQueryDocsCachingTask;
	private Thread mQueryDocsCloudingTask;
	private Thread mQueryDocsConflictingTask;
	private Thread mQueryDocsSearchingTask;
	private Thread mDownloadFileTask;
	private Thread mDeleteFileTask;

	private NetworkUtility mNetworkUtility = null;
	/**
	 * Def.SORTING_TYPE_NAME sorts by title ascending and any other value by last_changed
	 * descending; tasks read this when they run, not when they are started.
	 */
	private int mCurrentSortingType;

	/**
	 * Starts with date sorting and empty lists; no thread runs until a public request method is
	 * called.
	 */
	public CloudDocsManager(Context context, CcdiClient ccdiClient,
							Handler handler) {
		mCcdiClient = ccdiClient;
		mContext = context;
		mHandler = handler;
		mQueryDocsCachingTask = null;
		mQueryDocsCloudingTask = null;
		mQueryDocsConflictingTask = null;
		mQueryDocsSearchingTask = null;
		mDownloadFileTask = null;
		mCurrentSortingType = Def.SORTING_TYPE_DATE;
		mCachedDocsList = new ArrayList<DocsFileStruct>();
		mSearchedDocsList = new ArrayList<DocsFileStruct>();
		mNetworkUtility = new NetworkUtility(mContext);

	}

	/**
	 * The four helpers below always create a fresh thread; the guards against overlapping runs are
	 * in the public callers.
	 */
	private void getDocsListFromCache()
	{
		mQueryDocsCachingTask = new QueryDocsCachingTask();
		mQueryDocsCachingTask.start();
	}

	private void getDocsListFromCloud()
	{
		mQueryDocsCloudingTask = new QueryDocsCloudingTask();
		mQueryDocsCloudingTask.start();
	}

	private void getConflictListFromCloud(String compId, String name)
	{
		mQueryDocsConflictingTask = new QueryDocsConflictingTask(compId, name);
		mQueryDocsConflictingTask.start();
	}

	private void getSearchListFromCache(int category, String searchString)
	{
		mQueryDocsSearchingTask = new QueryDocsSearchingTask(category,
			searchString);
		mQueryDocsSearchingTask.start();
	}

	/**
	 * Dumps one entry's fields to the log; num_of_revision goes out at error level while the rest
	 * use debug.
	 */
	private void printDocsInfo(DocsFileStruct docsFile)
	{
		Log.d(LOG_TAG, "comp_id = " + docsFile.compId);
		Log.d(LOG_TAG, "category = " + docsFile.category);
		Log.d(LOG_TAG, "type = ");
		Log.d(LOG_TAG, "name = " + docsFile.fullPath);
		Log.d(LOG_TAG, "path = " + docsFile.path);
		Log.d(LOG_TAG, "title = " + docsFile.title);
		Log.d(LOG_TAG, "extension = " + docsFile.extension);
		Log.e(LOG_TAG, "num_of_revision = " + docsFile.numOfRevisions);
		Log.d(LOG_TAG, "revision = " + docsFile.latestRevisionNum);
		Log.d(LOG_TAG, "size = " + docsFile.size);
		Log.d(LOG_TAG, "preview_uri = " + docsFile.thumbnailUri);
		Log.d(LOG_TAG, "origin_device = " + docsFile.deviceId);
		Log.d(LOG_TAG, "origin_device_name = " + docsFile.deviceName);
		Log.d(LOG_TAG, "update_device = "
			+ docsFile.latestRevisionUpdateDeviceID);
		Log.d(LOG_TAG, "datetime = " + docsFile.dateTime);
		Log.d(LOG_TAG, "last_changed = " + docsFile.lastChangedTime);
	}

	/**
	 * Only the tracked download is interrupted. Its thread then either posts a CANCEL result or,
	 * if stopped before the response status is checked, returns without posting anything.
	 */
	public void cancelDownload()
	{
		if (null != mDownloadFileTask && mDownloadFileTask.isAlive())
		{
			mDownloadFileTask.interrupt();
		}
	}

	/**
	 * Null or empty lists are ignored; each call starts a new delete thread without waiting for an
	 * earlier one.
	 */
	public void deleteFiles(ArrayList<DocsFileStruct> deleteFileList)
	{
		if (null != deleteFileList && deleteFileList.size() != 0)
		{
			mDeleteFileTask = new DeleteFileTask(deleteFileList);
			mDeleteFileTask.start();
		}
	}

	/**
	 * Any running download is interrupted first, so only the newest request is tracked and can be
	 * cancelled; a null file is ignored.
	 */
	public void downloadFile(DocsFileStruct file, int arg)
	{
		if (null != file)
		{
			cancelDownload();
			mDownloadFileTask = new DownloadFileTask(file, arg);
			mDownloadFileTask.start();
		}
	}

	/**
	 * Sets the sort order for later task runs, then decides which queries start. With isForced
	 * false a fresh cache query starts, and a cloud query already running is left to finish
	 * instead of starting a second one. With isForced true the cache query is skipped, and any
	 * running cloud query is interrupted and replaced. Offline, no cloud task starts and
	 * QUERY_CLOUD_COMPLETED goes out with NETWORK_ERROR as arg2 and no list.
	 */
	public void getDocsList(int sortingType, boolean isForced)
	{
		mCurrentSortingType = sortingType;
		// Interrupting only sets the task's flag; a cache query already past its start check still
		// runs and posts its result.
		if (null != mQueryDocsCachingTask && mQueryDocsCachingTask.isAlive())
		{
			mQueryDocsCachingTask.interrupt();
		}

		if (!isForced)
		{
			getDocsListFromCache();
		}

		// isPowerModeSync is only logged; it does not change which queries run.
		boolean isPowerModeSync = false;
		if (!Sys.isNoSyncMode(mContext, mCcdiClient))
			isPowerModeSync = true;
		Log.e(LOG_TAG, "isPowerModeSync = " + isPowerModeSync);
		boolean isNetworkConnected = mNetworkUtility.isNetworkConnected();
		if (isNetworkConnected)
		{
			if (!isForced)
			{
				if (null == mQueryDocsCloudingTask
					|| !mQueryDocsCloudingTask.isAlive())
					getDocsListFromCloud();
			}
			else
			{
				if (null != mQueryDocsCloudingTask
					&& mQueryDocsCloudingTask.isAlive())
					mQueryDocsCloudingTask.interrupt();
				getDocsListFromCloud();
			}
		}
		else
		{
			if (null != mHandler)
			{
				mHandler.sendMessage(mHandler.obtainMessage(
					Def.MSG.QUERY_CLOUD_COMPLETED, 0,
					Def.QueryCloudListStatus.NETWORK_ERROR, null));
			}
		}
	}

	/**
	 * A request made while a conflict query is still running is dropped, not queued.
	 */
	public void getConflictList(String compId, String name)
	{
		if (null == mQueryDocsConflictingTask
			|| !mQueryDocsConflictingTask.isAlive())
			getConflictListFromCloud(compId, name);
	}

	/**
	 * Empty strings are ignored, as are requests made while a search is running. The string has
	 * SQL special characters replaced by Sys before it becomes the LIKE pattern.
	 */
	public void getSearchList(int documentCategory, String searchString)
	{
		if (!searchString.isEmpty()
			&& (null == mQueryDocsSearchingTask || !mQueryDocsSearchingTask
				.isAlive()))
		{
			getSearchListFromCache(documentCategory,
				Sys.replaceSqlSpecialChar(searchString));
		}
	}

	/**
	 * Deletes files on the cloud one by one, then removes the matching provider rows and local
	 * cached copies. It posts DELETE_COMPLETED with the files that were removed, or with null when
	 * local HTTP info could not be had.
	 */
	private class DeleteFileTask extends Thread
	{

		private ArrayList<DocsFileStruct> mFileList = null;

		public DeleteFileTask(ArrayList<DocsFileStruct> deleteFileList)
		{
			mFileList = deleteFileList;
		}

		@Override
		public void run()
		{
			super.run();
			if (null != mFileList)
			{
				CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
				int code = 0;
				long userId = 0;
				// If the client throws, code stays 0 and the validity of info alone decides
				// whether to go on.
				try
				{
					code = mCcdiClient.getLocalHttpInfo(info);
					userId = mCcdiClient.getUserId();
				}
				catch (AcerCloudException e)
				{
					e.printStackTrace();
				}
				if (code == 0 && info.isValid())
				{
					ArrayList<DocsFileStruct> deletedFileList = new ArrayList<DocsFileStruct>();
					String selection = null;
					ArrayList<String> selectionArgs = new ArrayList<String>();

					CloudDocsHttpClient httpClient = new CloudDocsHttpClient(
						info, String.valueOf(userId));
					for (DocsFileStruct file : mFileList)
					{
						String response = httpClient.deleteDoc(
							Utils.encodeUTF8String(file.fullPath), file.compId,
							null);

						if (null != response)
						{
							deletedFileList.add(file);
							// Builds one OR-joined selection so all rows go in a single delete;
							// after three files it reads "comp_id=? OR comp_id=? OR comp_id=?"
							// with one argument each.
							if (null == selection)
								selection = "comp_id=?";
							else
								selection += " OR comp_id=?";
							selectionArgs.add(String.valueOf(file.compId));

							Utils.deleteCacheFile(mContext, file);
						}
						else
						{
							// A null response ends the loop at the first failure, so later files
							// are neither tried nor reported; a response code of -101 also posts
							// SOCKET_TIMEOUT.
							if ((-101 == httpClient.getHttpResponseCode()))
							{
								mHandler.sendMessage(mHandler
									.obtainMessage(Def.MSG.SOCKET_TIMEOUT));
							}
							break;
						}
					}

					// Skipped when nothing was deleted, so no empty selection reaches the
					// provider.
					if (null != selection)
					{
						mContext.getContentResolver().delete(CloudDocsManager.mUri,
							selection,
							selectionArgs.toArray(new String[selectionArgs.size()]));
					}

					// Posted even after an early stop, carrying only the files deleted before it.
					mHandler
						.sendMessage(mHandler
							.obtainMessage(Def.MSG.DELETE_COMPLETED, deletedFileList));
				}
				else
				{
					mHandler
						.sendMessage(mHandler
							.obtainMessage(
								Def.MSG.DELETE_COMPLETED, null));
				}
			}
		}

	}

	/**
	 * Downloads into "<name>.cache" in the download folder, then renames it to the final name once
	 * complete. Results go out as message 4. Its arg1 is 0 done, 1 no path, 2 no space, 4 no local
	 * HTTP info, 5 bad HTTP status, 6 cancelled, 7 network lost, or 8 other failure. Its arg2 is
	 * the caller's arg.
	 */
	private class DownloadFileTask extends Thread
	{
		/**
		 * Read size per loop pass; progress is recomputed after every block.
		 */
		private static final int INPUT_STREAM_BLOCK_SIZE = 4096;
		/**
		 * Set by interrupt() and never cleared, so a cancel stays visible even after a blocking
		 * call consumes the thread's own interrupt status.
		 */
		private boolean mIsInterrupted;
		private DocsFileStruct mFile = null;
		private int mArg = 0;

		public DownloadFileTask(DocsFileStruct file, int arg)
		{
			mFile = file;
			mArg = arg;
		}

		@Override
		public boolean isInterrupted()
		{
			return mIsInterrupted;
		}

		@Override
		public void interrupt()
		{
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			String downloadFolder = null;
			super.run();

			downloadFolder = Utils.getFileDownloadPath(mContext, mFile);
			if (null == downloadFolder)
			{
				Log.e(LOG_TAG, "DownloadFileTask end with PATH_ERROR");
				mHandler.sendMessage(mHandler
					.obtainMessage(
						Def.MSG.DOWNLOAD_COMPLETED,
						Def.DownloadStatus.PATH_ERROR, mArg,
						null));
				return;
			}

			File cacheFile = null;
			long cacheFileSize = 0;

			// The partial file keeps the final name plus .cache. Its current length is both the
			// resume offset and the starting downloadedSize.
			cacheFile = new File(downloadFolder + "/" + mFile.getFullName()
				+ ".cache");
			if (null != cacheFile && cacheFile.isFile())
			{
				cacheFileSize = cacheFile.length();
			}
			mFile.downloadedSize = cacheFileSize;

			String cacheFolderPath = Utils.getFilesDirectoryPath(mContext);
			// Eviction is considered only for a fresh download. If the files directory plus this
			// file's size would pass Def.cacheMaxSize, the whole directory is deleted before
			// downloading.
			if (cacheFileSize == 0) // a new file
			{
				if ((Utils.getFolderSize(cacheFolderPath) + mFile.size) > Def.cacheMaxSize)
				{
					// first download new file, only delete files if over 100m
					Utils.deleteFolder(cacheFolderPath);
				}
			}

			File folder = new File(downloadFolder);
			if (null != folder && !folder.exists())
			{
				folder.mkdirs();
			}

			long freeSpace = Sys.getSDFreeSpace();
			// Only the bytes still missing must fit: a 10,000-byte file with 4,000 already cached
			// needs 6,000 free.
			if (freeSpace < (mFile.size - cacheFileSize))
			{
				Log.e(LOG_TAG, "free space is not enough !!");
				mHandler
					.sendMessage(mHandler
						.obtainMessage(
							Def.MSG.DOWNLOAD_COMPLETED,
							Def.DownloadStatus.SPACE_NOT_ENOUGH,
							mArg, null));
				return;
			}

			HttpURLConnection conn = null;
			CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
			int code = 0;
			long userId = 0;
			try
			{
				code = mCcdiClient.getLocalHttpInfo(info);
				userId = mCcdiClient.getUserId();
			}
			catch (AcerCloudException e)
			{
				e.printStackTrace();
			}
			if (code == 0 && info.isValid())
			{
				// A cancel before the request is made ends the task with no message.
				if (!isInterrupted())
				{
					try
					{
						String compId = mFile.compId;
						String revision = String
							.valueOf(mFile.latestRevisionNum);
						long pos = cacheFileSize;
						StringBuilder sbUrl = new StringBuilder(info.urlPrefix
							+ URL_PREFIX_GET_DOWNLOAD_DOC
							+ Utils.encodeUTF8String(mFile.fullPath));

						// The URL ends as prefix, /clouddoc/file/, encoded path, then ?compId= and
						// &revision= with both values URL-encoded.
						if (compId != null)
						{
							sbUrl.append("?");
							sbUrl
								.append(PARAMETER_COMPID)
								.append("=")
								.append(URLEncoder.encode(compId, "UTF-8"));
						}

						if (revision != null)
						{
							sbUrl.append("&");
							sbUrl
								.append(PARAMETER_REVISION)
								.append("=")
								.append(URLEncoder.encode(revision, "UTF-8"));
						}
						Log.i(LOG_TAG, "download sbUrl = " + sbUrl);

						conn = (HttpURLConnection) new URL(sbUrl.toString())
							.openConnection();
						conn.setRequestMethod("GET");
						conn.setUseCaches(false);
						conn.setRequestProperty(PARAMETER_USER_ID,
							String.valueOf(userId));
						conn.setRequestProperty(PARAMETER_SESSION_HANDLE,
							info.sessionHandle);
						conn.setRequestProperty(PARAMETER_SERVICE_TICKET,
							info.serviceTicket);
						// With 4,000 bytes cached the header is "Range: bytes=4000-", asking only
						// for the rest of the body.
						if (pos > 0)
						{
							// resume from the partially downloaded cache file
							conn.setRequestProperty("Range", "bytes=" + pos
								+ "-");
						}
						// A timeout while connecting lands in the outer catch and reports
						// EXCEPTION; one while reading the body lands in the IOException handler.
						conn.setConnectTimeout(60000);
						conn.setReadTimeout(60 * 1000);

						int httpStatusCode = conn.getResponseCode();
						Log.i(LOG_TAG, "httpStatusCode =" + httpStatusCode);

						// A cancel noticed here returns quietly; the outer finally still
						// disconnects.
						if (isInterrupted())
							return;

						// Both 200 and 206 are accepted, since a resumed request is answered with
						// partial content.
						if (!(httpStatusCode == HttpURLConnection.HTTP_OK || httpStatusCode == HttpURLConnection.HTTP_PARTIAL))
						{
							Log.e(LOG_TAG, "DownloadFileTask end with "
								+ "HTTP_RESPONSE_ERROR, " + "httpStatusCode = "
								+ httpStatusCode);
							mHandler
								.sendMessage(mHandler
									.obtainMessage(
										Def.MSG.DOWNLOAD_COMPLETED,
										Def.DownloadStatus.HTTP_RESPONSE_ERROR,
										mArg, null));
							return;
						}

						if (isInterrupted())
							return;

						InputStream in = conn.getInputStream();

						long ntotal = 0;
						int n = 0;

						// Opened in append mode so new bytes follow the ones already in the cache
						// file.
						FileOutputStream out = new FileOutputStream(cacheFile,
							true);
						boolean isFinished = false;
						boolean isRenamed = false;
						try
						{
							int percent = 0, currentPercent = 0;
							byte[] buffer = new byte[INPUT_STREAM_BLOCK_SIZE];
							// downloadedSize is clamped to size so the percentage tops out at 100;
							// with size 10,000 and 5,000 bytes held it is 50. A progress message
							// goes out only when the whole percentage rises, so there is at most
							// one per percent.
							while ((n = in.read(buffer)) > 0)
							{
								if (isInterrupted())
								{
									Log.w(LOG_TAG,
										"current download is interrupted while reading buffer");
									break;
								}

								out.write(buffer, 0, n);
								ntotal += n;
								mFile.downloadedSize += n;
								if (mFile.downloadedSize > mFile.size)
									mFile.downloadedSize = mFile.size;
								currentPercent = (int) (mFile.downloadedSize * 100 / mFile.size);

								if (currentPercent > percent)
								{
									percent = currentPercent;
									Message msg = mHandler
										.obtainMessage(
											Def.MSG.DOWNLOAD_PROGRESS,
											currentPercent, mArg, mFile);
									mHandler.sendMessage(msg);
								}

							}

							// Completion means a zero-size file, or at least one byte read in this
							// run with progress at 100 percent. Only then is the cache file
							// renamed and the provider row marked downloaded with its path and
							// file time.
							if (mFile.size == 0
								|| (ntotal > 0 && currentPercent == 100))
							{
								File downloadedFile = new File(downloadFolder
									+ "/" + mFile.getFullName());
								if (cacheFile.renameTo(downloadedFile))
								{
									isRenamed = true;
									mFile.isDownloaded = true;
									mFile.downloadPath = downloadedFile
										.getPath();

									ContentValues cv = new ContentValues();
									cv.put("is_downloaded", 1);
									cv.put("download_path", mFile.downloadPath);
									cv.put("download_file_time",
										downloadedFile.lastModified());

									mContext
										.getContentResolver()
										.update(CloudDocsManager.mUri, cv,
											"comp_id = ?",
											new String[] { String.valueOf(mFile.compId) });
								}
							}

							// A cancel seen after the last read reports 6, even if the file was
							// just renamed. A body that ended short or a failed rename reports 8.
							if (isInterrupted())
							{
								Log.w(LOG_TAG,
									"current download is canceled!");
								mHandler
									.sendMessage(mHandler
										.obtainMessage(
											Def.MSG.DOWNLOAD_COMPLETED,
											Def.DownloadStatus.CANCEL,
											mArg, null));
							}
							else if (isRenamed)
							{
								isFinished = true;
							}
							else
							{
								mHandler
									.sendMessage(mHandler
										.obtainMessage(
											Def.MSG.DOWNLOAD_COMPLETED,
											Def.DownloadStatus.EXCEPTION,
											mArg, null));
							}
						}
						catch (IOException e)
						{
							Log.e(LOG_TAG, "IOException happened !!");
							e.printStackTrace();
							// An I/O error reports 6 if cancelled, else 7 when the network is
							// down and 8 when it is up.
							if (mNetworkUtility.isNetworkConnected() == false)
							{
								if (isInterrupted())
								{
									mHandler
										.sendMessage(mHandler
											.obtainMessage(
												Def.MSG.DOWNLOAD_COMPLETED,
												Def.DownloadStatus.CANCEL,
												mArg, null));
								}
								else
								{
									mHandler
										.sendMessage(mHandler
											.obtainMessage(
												Def.MSG.DOWNLOAD_COMPLETED,
												Def.DownloadStatus.IO_EXCEPTION,
												mArg, null));
								}
							}
							else
							{
								mHandler
									.sendMessage(mHandler
										.obtainMessage(
											Def.MSG.DOWNLOAD_COMPLETED,
											isInterrupted() ? Def.DownloadStatus.CANCEL : Def.DownloadStatus.EXCEPTION,
											mArg, null));
							}
						}
						finally
						{
							// The streams close here before any success message; an exception from
							// closing goes to the outer catch, and no success message follows it.
							if (in != null)
								in.close();
							if (out != null)
								out.close();
						}

						// Success is posted only after the streams are closed and carries the file
						// entry, whose isDownloaded and downloadPath were set on rename.
						if (isFinished)
						{
							mHandler
								.sendMessage(mHandler
									.obtainMessage(
										Def.MSG.DOWNLOAD_COMPLETED,
										Def.DownloadStatus.SUCCESS,
										mArg, mFile));
						}
					}
					catch (Exception e)
					{
						// Covers connection, URL and stream-close failures outside the body loop;
						// the finally below disconnects in every case.
						Log.e(LOG_TAG, "Exception happened !!");
						e.printStackTrace();
						mHandler
							.sendMessage(mHandler
								.obtainMessage(
									Def.MSG.DOWNLOAD_COMPLETED,
									Def.DownloadStatus.EXCEPTION,
									mArg, null));
					}
					finally
					{
						if (conn != null)
							conn.disconnect();
					}
				}
			}
			else
			{
				Log.e(LOG_TAG, "DownloadFileTask end with "
					+ "LOCAL_HTTP_INFO_ERROR, "
					+ "code = " + code);
				mHandler
					.sendMessage(mHandler
						.obtainMessage(
							Def.MSG.DOWNLOAD_COMPLETED,
							Def.DownloadStatus.LOCAL_HTTP_INFO_ERROR,
							mArg, null));
			}
		}

	}

	/**
	 * Runs a title LIKE search within one category against the provider and posts
	 * SEARCH_TITLE_COMPLETED with the refilled shared search list.
	 */
	private class QueryDocsSearchingTask extends Thread
	{
		private final String[] PROJECTION = new String[] {"*"};
		private int mDocumentCategory;
		private String mSearchString;
		private boolean mIsInterrupted;

		public QueryDocsSearchingTask(int documentCategory, String searchString)
		{
			mDocumentCategory = documentCategory;
			// Wrapped for a contains match: "plan" becomes "%plan%".
			mSearchString = "%" + searchString + "%";
			mIsInterrupted = false;
		}

		@Override
		public boolean isInterrupted()
		{
			return mIsInterrupted;
		}

		@Override
		public void interrupt()
		{
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			super.run();
			// The interrupt flag is checked only here, so a search that has passed this point
			// finishes and posts.
			if (!isInterrupted())
			{
				// Query the data from the database.
				synchronized (mSearchedDocsList)
				{
					String selection, sortOrder = null;
					String[] selectionArgs = null;

					selection = "category = ? AND title LIKE ?";
					selectionArgs = new String[] {
						String.valueOf(mDocumentCategory), mSearchString};

					if (Def.SORTING_TYPE_NAME == mCurrentSortingType)
						sortOrder = "title ASC";
					else
						sortOrder = "last_changed DESC";

					ContentResolver contentResolver = mContext
						.getContentResolver();
					Cursor cursor = contentResolver.query(mUri, PROJECTION,
						selection, selectionArgs, sortOrder);

					// Cleared even when the query finds nothing, so an empty result replaces the
					// previous search.
					mSearchedDocsList.clear();
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						do
						{
							DocsFileStruct docsFile = new DocsFileStruct();
							docsFile.category = cursor.getInt(cursor
								.getColumnIndex("category"));
							docsFile.compId = cursor.getString(cursor
								.getColumnIndex("comp_id"));
							docsFile.extension = cursor.getString(cursor
								.getColumnIndex("extension"));
							docsFile.path = cursor.getString(cursor
								.getColumnIndex("path"));
							docsFile.thumbnailUri = cursor.getString(cursor
								.getColumnIndex("preview_uri"));
							docsFile.title = cursor.getString(cursor
								.getColumnIndex("title"));
							docsFile.size = cursor.getInt(cursor
								.getColumnIndex("size"));
							docsFile.numOfRevisions = cursor.getInt(cursor
								.getColumnIndex("num_of_revision"));
							docsFile.downloadUrl = cursor.getString(cursor
								.getColumnIndex("download_url"));
							docsFile.fullPath = cursor.getString(cursor
								.getColumnIndex("name"));
							docsFile.dateTime = cursor.getString(cursor
								.getColumnIndex("datetime"));
							docsFile.deviceName = cursor.getString(cursor
								.getColumnIndex("origin_device_name"));
							docsFile.lastChangedTime = cursor.getLong(cursor
								.getColumnIndex("last_changed"));
							docsFile.deviceId = cursor.getInt(cursor
								.getColumnIndex("origin_device"));
							docsFile.latestRevisionNum = cursor.getInt(cursor
								.getColumnIndex("revision"));
							docsFile.latestRevisionUpdateDeviceID = cursor
								.getInt(cursor.getColumnIndex("update_device"));

							// Only a stored 1 counts as downloaded.
							int isDownloaded = cursor.getInt(cursor
								.getColumnIndex("is_downloaded"));
							if (isDownloaded == 1)
							{
								docsFile.isDownloaded = true;
							}
							else
							{
								docsFile.isDownloaded = false;
							}
							docsFile.downloadPath = cursor.getString(cursor
								.getColumnIndex("download_path"));

							mSearchedDocsList.add(docsFile);
						}
						while (cursor.moveToNext());
					}
					else
					{
						Log.w(LOG_TAG, "Could NOT find any data in database.");
					}
					if (cursor != null)
						cursor.close();

					mHandler.sendMessage(mHandler.obtainMessage(
						Def.MSG.SEARCH_TITLE_COMPLETED,
						mSearchedDocsList));
				}
			}
			else
			{
				Log.w(LOG_TAG, "The QueryDocCachingTask is interrupted!");
			}
		}
	}

	/**
	 * Loads every cached row in the current sort order into mCachedDocsList and posts
	 * QUERY_CACHE_COMPLETED with it. The lock on the list makes the cloud task wait until the load
	 * is done.
	 */
	private class QueryDocsCachingTask extends Thread
	{
		private final String[] PROJECTION = new String[] {"*"};
		private boolean mIsInterrupted;

		public QueryDocsCachingTask()
		{
			mIsInterrupted = false;
		}

		@Override
		public boolean isInterrupted()
		{
			return mIsInterrupted;
		}

		@Override
		public void interrupt()
		{
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			super.run();
			if (!isInterrupted())
			{
				// Query the data from the database.
				synchronized (mCachedDocsList)
				{
					String sortOrder = null;
					if (Def.SORTING_TYPE_NAME == mCurrentSortingType)
						sortOrder = "title ASC";
					else
						sortOrder = "last_changed DESC";

					ContentResolver contentResolver = mContext
						.getContentResolver();
					Cursor cursor = contentResolver.query(mUri, PROJECTION,
						null, null, sortOrder);

					// Cleared and refilled under the lock, so the cloud task never diffs against a
					// half-filled list.
					mCachedDocsList.clear();
					if (cursor != null && cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						do
						{
							DocsFileStruct docsFile = new DocsFileStruct();
							docsFile.category = cursor.getInt(cursor
								.getColumnIndex("category"));
							docsFile.compId = cursor.getString(cursor
								.getColumnIndex("comp_id"));
							docsFile.extension = cursor.getString(cursor
								.getColumnIndex("extension"));
							docsFile.path = cursor.getString(cursor
								.getColumnIndex("path"));
							docsFile.thumbnailUri = cursor.getString(cursor
								.getColumnIndex("preview_uri"));
							docsFile.title = cursor.getString(cursor
								.getColumnIndex("title"));
							docsFile.size = cursor.getInt(cursor
								.getColumnIndex("size"));
							docsFile.numOfRevisions = cursor.getInt(cursor
								.getColumnIndex("num_of_revision"));
							docsFile.downloadUrl = cursor.getString(cursor
								.getColumnIndex("download_url"));
							docsFile.fullPath = cursor.getString(cursor
								.getColumnIndex("name"));
							docsFile.dateTime = cursor.getString(cursor
								.getColumnIndex("datetime"));
							docsFile.deviceName = cursor.getString(cursor
								.getColumnIndex("origin_device_name"));
							docsFile.lastChangedTime = cursor.getLong(cursor
								.getColumnIndex("last_changed"));
							docsFile.deviceId = cursor.getInt(cursor
								.getColumnIndex("origin_device"));
							docsFile.latestRevisionNum = cursor.getInt(cursor
								.getColumnIndex("revision"));
							docsFile.latestRevisionUpdateDeviceID = cursor
								.getInt(cursor.getColumnIndex("update_device"));

							int isDownloaded = cursor.getInt(cursor
								.getColumnIndex("is_downloaded"));
							if (isDownloaded == 1)
							{
								docsFile.isDownloaded = true;
							}
							else
							{
								docsFile.isDownloaded = false;
							}
							docsFile.downloadPath = cursor.getString(cursor
								.getColumnIndex("download_path"));

							mCachedDocsList.add(docsFile);
						}
						while (cursor.moveToNext());
					}
					else
					{
						Log.w(LOG_TAG, "Could NOT find any data in database.");
					}

					mHandler.sendMessage(mHandler.obtainMessage(
						Def.MSG.QUERY_CACHE_COMPLETED,
						mCachedDocsList));
				}
			}
			else
			{
				Log.w(LOG_TAG, "The QueryDocCachingTask is interrupted!");
			}
		}

	}

	/**
	 * Fetches the document list from the cloud, compares it with mCachedDocsList, and brings both
	 * that list and the provider rows in line.
	 */
	private class QueryDocsCloudingTask extends Thread
	{
		private boolean mIsInterrupted = false;
		private CloudDocsHttpClient mCloudDocsHttpClient;
		private CcdiClient.LocalHttpInfo mLocalHttpInfo;
		private int mCode;
		private long mUserId;
		/**
		 * Taken from the outer context when the task object is created.
		 */
		private ContentResolver mContentResolver = mContext
			.getContentResolver();

		/**
		 * Appends each entry to the in-memory list and writes all rows in one bulkInsert.
		 * prepareContentValue also fills the entries with path, title, extension and category.
		 */
		private void addToDb(ArrayList<DocsFileStruct> addedList)
		{
			int idx = 0;
			ContentValues[] contentValues = new ContentValues[addedList.size()];

			for (DocsFileStruct docsFile : addedList)
			{
				contentValues[idx++] = prepareContentValue(docsFile);
				mCachedDocsList.add(docsFile);
			}

			mContentResolver.bulkInsert(mUri, contentValues);
		}

		/**
		 * Deletes only regular files directly inside the document's download folder; subfolders
		 * are left, and failed deletes are only logged.
		 */
		private void delCacheFolder(DocsFileStruct docsFile)
		{
			String dir = Utils.getFileDownloadPath(mContext, docsFile);

			Log.v(LOG_TAG, "Start delete file in Directory:" + dir);
			File f = new File(dir);
			File[] files = f.listFiles();

			if (null != files)
			{
				for (File file : files)
				{
					if (file.isFile())
					{
						if (!file.delete())
							Log.e(LOG_TAG, "Failed to delete " + file);
					}
				}
			}
		}

		/**
		 * Splits fullPath at its last '/' and last '.': "/Docs/report.docx" gives path "/Docs",
		 * title "report", extension "docx" and category 1. A leading d, p or x in either case maps
		 * to 1, 2 or 3, and anything else to 0. The split values are also written back into the
		 * entry.
		 */
		private ContentValues prepareContentValue(DocsFileStruct docsFile)
		{
			int category = 0;

			int dotPos = docsFile.fullPath.lastIndexOf('.');
			int pos = docsFile.fullPath.lastIndexOf('/');
			String path = docsFile.fullPath.substring(0, pos);
			String title = docsFile.fullPath.substring(pos + 1, dotPos);
			String extension = docsFile.fullPath.substring(dotPos + 1);

			switch (extension.charAt(0))
			{
			case 'D':
			case 'd':
				category = 1;
				break;
			case 'X':
			case 'x':
				category = 3;
				break;
			case 'P':
			case 'p':
				category = 2;
				break;
			}

			docsFile.category = category;
			docsFile.extension = extension;
			docsFile.path = path;
			docsFile.title = title;

			// datetime is formatted in the device's default time zone to the minute; last_changed
			// keeps the raw milliseconds used for sorting.
			java.util.Date lastChangedDate = new java.util.Date(docsFile.lastChangedTime);
			java.text.DateFormat dateTimeFormat = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm");

			ContentValues contentValues = new ContentValues();

			contentValues.put("comp_id", docsFile.compId);
			contentValues.put("category", category);
			contentValues.put("type", "file");
			contentValues.put("name", docsFile.fullPath);
			contentValues.put("path", path);
			contentValues.put("title", title);
			contentValues.put("extension", extension);
			contentValues.put("num_of_revision", docsFile.numOfRevisions);
			contentValues.put("revision", docsFile.latestRevisionNum);
			contentValues.put("size", docsFile.size);
			contentValues.put("preview_uri", docsFile.thumbnailUri);
			contentValues.put("download_url", docsFile.downloadUrl);
			// New and rewritten rows start as not downloaded; the update path removes this key to
			// keep the stored flag.
			contentValues.put("is_downloaded", false);
			contentValues.put("origin_device", docsFile.deviceId);
			contentValues.put("origin_device_name", docsFile.deviceName);
			contentValues.put("update_device",
				docsFile.latestRevisionUpdateDeviceID);
			contentValues.put("datetime", dateTimeFormat.format(lastChangedDate));
			contentValues.put("last_changed", docsFile.lastChangedTime);

			return contentValues;
		}

		public QueryDocsCloudingTask()
		{

		}

		@Override
		public boolean isInterrupted()
		{
			return mIsInterrupted;
		}

		@Override
		public void interrupt()
		{
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			super.run();
			if (!isInterrupted())
			{
				// The lock is held across the network call and the whole diff, so a cache query
				// started meanwhile waits for it.
				synchronized (mCachedDocsList)
				{
					mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
					try
					{
						mCode = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
						mUserId = mCcdiClient.getUserId();
					}
					catch (AcerCloudException e)
					{
						e.printStackTrace();
					}

					if (mCode == 0 && mLocalHttpInfo.isValid())
					{
						boolean isNetworkConnected = mNetworkUtility
							.isNetworkConnected();
						// If the network dropped since the request, the task ends without posting
						// anything.
						if (isNetworkConnected)
						{
							mCloudDocsHttpClient = new CloudDocsHttpClient(
								mLocalHttpInfo, String.valueOf(mUserId));

							String response = mCloudDocsHttpClient.getDocList(
								"0", "0", "time");
							// The interrupt flag is checked after the request and again after
							// parsing; past the second check the sync runs to the end.
							if (!isInterrupted())
							{
								int errorCode = -1;
								if (null != response)
								{
									ArrayList<DocsFileStruct> docsList = new ArrayList<DocsFileStruct>();
									DocsResponseParser docResponseParser = new DocsResponseParser();
									int numOfFiles = docResponseParser
										.getDocumentList(mCcdiClient, mUserId,
											response, docsList);
									Log.i(LOG_TAG, "numOfFiles = " + numOfFiles);
									if (!isInterrupted())
									{
										if (numOfFiles > 0)
										{
											int numOfCachedDocs;
											if ((numOfCachedDocs = mCachedDocsList
												.size()) > 0)
											{
												Log.i(LOG_TAG,
													"numOfCachedDocs = "
														+ numOfCachedDocs);
												// The three lists come from collection operations on
												// DocsFileStruct equality: with cached {A, B, C} and
												// cloud {B, C, D}, removed is {A}, added is {D} and
												// updated starts as {B, C}.
												List<DocsFileStruct> removed, added, updated;

												// Detect if the list has been removed files or not.
												removed = new ArrayList<DocsFileStruct>(
													mCachedDocsList);
												removed.removeAll(docsList);

												// Detect if the list has been
												// created files or not.
												added = new ArrayList<DocsFileStruct>(
													docsList);
												added.removeAll(mCachedDocsList);

												// Detect if the list has been
												// changed files or not.
												updated = new ArrayList<DocsFileStruct>(
													mCachedDocsList);
												updated.retainAll(docsList);

												// An entry stays in updated only if its compId,
												// revision count, latest revision or full path
												// differ from the cloud entry it matched. idx steps
												// back after each removal so the next entry is not
												// skipped.
												for (int idx = 0; idx < updated
													.size(); idx++)
												{
													int pos = docsList
														.indexOf(updated
															.get(idx));
													DocsFileStruct docs = docsList
														.get(pos);
													DocsFileStruct cache = updated
														.get(idx);

													if (cache.compId
														.equals(docs.compId)
														&& cache.numOfRevisions == docs.numOfRevisions
														&& cache.latestRevisionNum == docs.latestRevisionNum
														&& cache.fullPath
															.equals(docs.fullPath))
													{
														// no change
														updated.remove(idx);
														idx--;
													}
												}

												Log.d(LOG_TAG, "To be removed = "
													+ removed.size());
												Log.d(LOG_TAG, "To be added   = "
													+ added.size());
												Log.d(LOG_TAG, "To be updated = "
													+ updated.size());

												// Each removed document loses its local files, its
												// provider row and its place in the in-memory list.
												if (removed.size() > 0)
												{
													for (DocsFileStruct docs : removed)
													{
														delCacheFolder(docs);
														mContentResolver
															.delete(
																CloudDocsManager.mUri,
																"comp_id = ?",
																new String[] { docs.compId });
														mCachedDocsList
															.remove(docs);
													}

													// The info panel gets the removed count through the
													// items_removed string.
													String info = mContext
														.getString(
															R.string.items_removed,
															removed.size());
													mHandler
														.sendMessage(mHandler
															.obtainMessage(
																Def.MSG.UPDATE_INFO_PANEL,
																info));
												}

												if (added.size() > 0)
												{
													addToDb((ArrayList<DocsFileStruct>) added);
													mHandler
														.sendMessage(mHandler
															.obtainMessage(
																Def.MSG.UPDATE_INFO_PANEL,
																mContext.getString(R.string.new_updates)));
												}

												if (updated.size() > 0)
												{
													// If the device id cannot be read it stays 0 and is
													// compared as such.
													long deviceID = 0;
													try
													{
														deviceID = mCcdiClient
															.getDeviceId();
													}
													catch (AcerCloudException e)
													{
														e.printStackTrace();
													}

													// Only the changed entries are rewritten, each from its
													// cloud entry; a local copy that is kept stays marked
													// as downloaded.
													for (DocsFileStruct updatedFile : updated)
													{
														DocsFileStruct docsFile = docsList.get(docsList.indexOf(updatedFile));
														ContentValues contentValues = prepareContentValue(docsFile);
														// When this device made the latest revision the
														// stored flag is kept; otherwise the row is reset to
														// not downloaded and the local files are cleared
														// below.
														if (deviceID == docsFile.latestRevisionUpdateDeviceID)
															contentValues.remove("is_downloaded");
														mContentResolver
															.update(CloudDocsManager.mUri,
																contentValues,
																"comp_id = ?",
																new String[] { docsFile.compId });

														// lastIndexOf finds the cached entry equal to the
														// cloud entry; it is there because updated was built
														// from the cached list.
														int pos = mCachedDocsList
															.lastIndexOf(docsFile);
														DocsFileStruct cache = mCachedDocsList
															.get(pos);

														if (deviceID != docsFile.latestRevisionUpdateDeviceID)
														{
															delCacheFolder(cache);
															cache.isDownloaded = false;
														}

														// detect change and
														// update changed
														// field , not the
														// entire reference
														cache.title = docsFile.title;
														cache.fullPath = docsFile.fullPath;
														cache.numOfRevisions = docsFile.numOfRevisions;
														cache.latestRevisionNum = docsFile.latestRevisionNum;
														cache.size = docsFile.size;
														cache.thumbnailUri = docsFile.thumbnailUri;
														cache.downloadUrl = docsFile.downloadUrl;
														cache.latestRevisionUpdateDeviceID = docsFile.latestRevisionUpdateDeviceID;
														// Takes the formatted string just written to the
														// row, so the list and the provider show the same
														// text.
														cache.dateTime = contentValues
															.getAsString("datetime");
														cache.lastChangedTime = docsFile.lastChangedTime;
													}

													mHandler
														.sendMessage(mHandler
															.obtainMessage(
																Def.MSG.UPDATE_INFO_PANEL,
																mContext.getString(R.string.new_updates)));
												}
											}
											else
											{
												// No cached exist
												addToDb(docsList);

												mHandler
													.sendMessage(mHandler
														.obtainMessage(
															Def.MSG.UPDATE_INFO_PANEL,
															mContext.getString(R.string.new_updates)));
											}

											// New entries were appended: the list goes out in the
											// order of the cache query.
											Collections.sort(mCachedDocsList, new Comparator<DocsFileStruct>()
											{
												@Override
												public int compare(DocsFileStruct a, DocsFileStruct b)
												{
													return Def.SORTING_TYPE_NAME == mCurrentSortingType ? a.title.compareTo(b.title)
														: Long.compare(b.lastChangedTime, a.lastChangedTime);
												}
											});
											mHandler.sendMessage(mHandler
												.obtainMessage(
													Def.MSG.QUERY_CLOUD_COMPLETED,
													mCachedDocsList));
										}
										else
										{
											Log.w(LOG_TAG,
												"Could NOT find any data from cloud.");
											// An empty cloud result only clears the in-memory
											// list; provider rows are not deleted here.
											mCachedDocsList.clear();
											mHandler.sendMessage(mHandler
												.obtainMessage(
													Def.MSG.QUERY_CLOUD_COMPLETED,
													mCachedDocsList));
										}
									}
								}
								else
								{
									errorCode = mCloudDocsHttpClient
										.getHttpResponseCode();
									Log.e(LOG_TAG, "An error occurred, code = "
										+ errorCode);
									// Status goes out as arg2: UNKNOWN_ERROR by default,
									// NETWORK_LIMITED on a walled-garden connection, and
									// SERVER_ERROR on HTTP 500, which wins because it is checked
									// last.
									int result = Def.QueryCloudListStatus.UNKNOWN_ERROR;
									if (mNetworkUtility.isWalledGardenConnection()) {
										result = Def.QueryCloudListStatus.NETWORK_LIMITED;
									}
									if (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
										result = Def.QueryCloudListStatus.SERVER_ERROR;
									}
									mHandler
										.sendMessage(mHandler
											.obtainMessage(
												Def.MSG.QUERY_CLOUD_COMPLETED,
												0, result, null));
									// A code of -101 also posts SOCKET_TIMEOUT after the
									// completion message.
									if ((-101 == errorCode))
									{
										mHandler.sendMessage(mHandler
											.obtainMessage(Def.MSG.SOCKET_TIMEOUT));
									}
								}
							}
						}
					}
					else
					{
						// With no usable local HTTP info only LOCAL_HTTP_INFO_ERROR is posted, and
						// no QUERY_CLOUD_COMPLETED.
						Log.w(LOG_TAG,
							"QueryDocsCloudingTask http info error, code = "
								+ mCode);
						mHandler
							.sendMessage(mHandler
								.obtainMessage(Def.MSG.LOCAL_HTTP_INFO_ERROR));
					}
				}
			}
			else
			{
				Log.w(LOG_TAG, "The QueryDocCloudingTask is interrupted!");
			}
		}

	}

	/**
	 * Asks the cloud for the metadata of one document by path and compId, and posts
	 * QUERY_CONFLICT_COMPLETED with it only on HTTP 200.
	 */
	private class QueryDocsConflictingTask extends Thread
	{
		private String mCompId;
		private String mName;
		private boolean mIsInterrupted;
		private CloudDocsHttpClient mCloudDocsHttpClient;
		private CcdiClient.LocalHttpInfo mLocalHttpInfo;
		private int mCode;
		private long mUserId;

		/**
		 * Local HTTP info and user id are read here on the caller's thread, before start().
		 */
		public QueryDocsConflictingTask(String compId, String name)
		{
			mCompId = compId;
			mName = name;
			mIsInterrupted = false;
			mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
			try
			{
				mCode = mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
				mUserId = mCcdiClient.getUserId();
			}
			catch (AcerCloudException e)
			{
				e.printStackTrace();
			}
			mCloudDocsHttpClient = new CloudDocsHttpClient(mLocalHttpInfo,
				String.valueOf(mUserId));
		}

		@Override
		public boolean isInterrupted()
		{
			return mIsInterrupted;
		}

		@Override
		public void interrupt()
		{
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run()
		{
			super.run();
			if (!isInterrupted())
			{
				// Starting at 400 means a run that gets no response, or skips the request, posts
				// nothing.
				int errorCode = 400;
				DocsFileMetadataStruct metadata = null;
				if (mCode == 0 && mLocalHttpInfo.isValid())
				{
					String encodeName = null;
					// Each path segment is encoded alone so the slashes survive, and the '+'
					// URLEncoder gives for a space becomes %20: "/a b/c.doc" splits into "", "a b"
					// and "c.doc", and ends as "/a%20b/c.doc" once the trailing slash is cut.
					String[] nameTokens = mName.split("/");
					CloudDocsHttpClient httpClient = new CloudDocsHttpClient(
						mLocalHttpInfo, String.valueOf(mUserId));

					try
					{
						for (String nameToken : nameTokens)
						{
							if (encodeName == null)
							{
								encodeName = URLEncoder.encode(nameToken,
									"UTF-8").replace("+", "%20")
									+ "/";
							}
							else
							{
								encodeName += URLEncoder.encode(nameToken,
									"UTF-8").replace("+", "%20")
									+ "/";
							}
						}

						// remove the last "/"
						if (encodeName.endsWith("/"))
						{
							encodeName = encodeName.substring(0,
								encodeName.length() - 1);
							Log.i(LOG_TAG, "Final encode name: " + encodeName);
						}
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "encode name fail " + e.getMessage());
					}

					String response = httpClient.getDocMetadata(encodeName,
						mCompId, null);
					if (null != response)
					{
						errorCode = httpClient.getHttpResponseCode();
						metadata = DocsResponseParser.getMetadataOfDocument(
							mCcdiClient, mUserId, response);
					}
				}
				else
				{
					Log.w(LOG_TAG, "");
				}

				if (HttpURLConnection.HTTP_OK == errorCode)
				{
					// The request's compId and path replace whatever the parsed metadata held.
					metadata.compId = mCompId;
					metadata.fullPath = mName;

					mHandler.sendMessage(mHandler.obtainMessage(
						Def.MSG.QUERY_CONFLICT_COMPLETED,
						metadata));
				}
			}
		}

	}

}
