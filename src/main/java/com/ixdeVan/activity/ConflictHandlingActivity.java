/*
 * Shows the revisions of one conflicting cloud document in a checkable list and, when the user
 * confirms, keeps the chosen ones and removes the rest. onCreate reads the document path and
 * component id from the intent extras and starts the CcdiClient. Its init listener posts a message
 * to mHandler, which asks CloudDocsManager for the conflict list. The reply comes back to the same
 * handler, which either builds the list or, once the keep button has set isKeepPressed, sorts rows
 * into keep, rename and delete sets, hands them to HandleConflictTask and finishes. Thumbnails are
 * fetched through ImageDownloader and set on visible rows when their download message arrives, and
 * the client is deinitialised either in onDestroy or, if the task is still running then, by the
 * task when it ends.
 */
package com.ixdeVan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.adapter.ConflictHandlingListAdapter;
import com.ixdeVan.adapter.ConflictHandlingListViewHolder;
import com.ixdeVan.common.DocsFileMetadataStruct;
import com.ixdeVan.common.FragItemObj;
import com.ixdeVan.data.CloudDocsManager;
import com.ixdeVan.utility.Def;
import com.ixdeVan.utility.OneButtonDialog;
import com.ixdeVan.utility.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConflictHandlingActivity extends ActionBarActivity implements OnClickListener{
	private static final String TAG = "ConflictHandlingActivity";
	private static final int MESSAGE_BIND_CCD_SERVICE = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, and the
	 * CloudDocsManager, the adapter and the image callbacks are all given this handler, so replies
	 * and UI updates funnel through this one switch.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
				// Posted by the init listener for a successful-enough result; the null check skips
				// the query when no manager has been assigned.
				case MESSAGE_BIND_CCD_SERVICE:
					if (mCloudDocsManager != null) {
						mCloudDocsManager.getConflictList(mCompId, mDocName);
					}
					break;

				// Serves both the first load and the re-query made by the keep button;
				// isKeepPressed decides which branch runs, and msg.obj is cast to
				// DocsFileMetadataStruct.
				case Def.MSG.QUERY_CONFLICT_COMPLETED:
					ProgressBar pb = (ProgressBar)findViewById(R.id.list_view_loading_progress);
					if(pb!=null)
						pb.setVisibility(View.GONE);
							
					// The fresh result always replaces mMetadata, which triggerDownload, the image
					// handler and the keep task all read.
					mMetadata = (DocsFileMetadataStruct) msg.obj;
					if( mMetadata != null) 
					{
						Log.e(TAG, "mMetadata.revList.size=" + mMetadata.revList.size()) ;

						// One revision or none means nothing conflicts any more, so the in-sync
						// warning is shown unless one is already up, and the break skips both the
						// keep logic and the list rebuild; dismissing that dialog finishes the
						// activity.
						if( 1 >= mMetadata.revList.size())
						{
							if(mInSyncDialog == null || mInSyncDialog.isShowing() == false)
							{
								mInSyncDialog = Utils.showOneButtonDialog(mContext, 
									 mContext.getString(R.string.warning),
									 mContext.getString(R.string.in_sync),
									mInSyncOnOkClickListener, 
									mInSyncOnCancelListener);
							}
							break;
						}
					}
				
					// "keep selected" button is pressed
					if (isKeepPressed) {
						// find out which conflict files to delete? and which to rename?
						List<Integer> toRenameIdx = new ArrayList<Integer> (); 
						List<Integer> toDeleteIdx = new ArrayList<Integer> (); 
						int toKeepOriginalNameIdx = -1;  // keep the original file name to the latest revision item of the conflict list
						
						// Selected rows compete on latestRevisionNum: the highest keeps the
						// original name, a displaced former winner and every lower or equal one
						// are renamed, and unselected rows are deleted. Example: selected rows 0
						// (rev 5), 2 (rev 7) and 3 (rev 6) with row 1 unselected give keep 2,
						// rename [0, 3], delete [1]. On a tie the earlier row keeps the name
						// because the test is strict.
						int latestRev = -1;
						for (int i=0; i<mAdapter.getCount(); i++) {
							if(ConflictHandlingListAdapter.mIsSelected.get(i) == true) {

                                int itemLatestRev = ((FragItemObj.DocsFileStruct) mAdapter.getItem(i)).latestRevisionNum;  // this is the latest revision of the item
								if (itemLatestRev > latestRev) {
									latestRev = itemLatestRev;  // keep the latest item
									if (toKeepOriginalNameIdx > -1) {
										toRenameIdx.add(Integer.valueOf(toKeepOriginalNameIdx));
										Log.i(TAG, "item " + toKeepOriginalNameIdx + " is going to be renamed");
									}
									toKeepOriginalNameIdx = i;
								} else {
									toRenameIdx.add(Integer.valueOf(i));
									Log.i(TAG, "item " + i + " is going to be renamed");
								}
							} else {
								// to be deleted.
								Log.i(TAG, "item " + i + " is going to be deleted");
								toDeleteIdx.add(Integer.valueOf(i));
							}
							
						}
						Log.i(TAG, "item " + toKeepOriginalNameIdx + " is going to be kept");
						
						// latestRev stays -1 only when no row is selected; then no task starts and
						// the activity stays open.
						if (latestRev != -1) {
				    		
							// call API to delete & rename files
							if (toRenameIdx.size() > 0 || toDeleteIdx.size() > 0) {
								
								Log.d(TAG, "To be renamed = " + toRenameIdx.size());
								Log.d(TAG, "To be deleted = " + toDeleteIdx.size());
								
								// The task resolves each index against mMetadata.revList.
								// isConflictTaskRunning is raised before execute so that
								// onDestroy, reached through the finish() below, leaves
								// deinitialising the client to the task.
								HandleConflictTask hct = new HandleConflictTask();
								hct.setMetadata(mMetadata);
								hct.setToDelete(toDeleteIdx);
								hct.setToRename(toRenameIdx);
								isConflictTaskRunning = true;
								hct.execute(mDocName, mCompId);	
							}
				    		// go back doc list.
							finish(); 
						}
						break;							
					}
					
					// A new time token is taken under the downloader's lock and pending downloads
					// are finished before the list is rebuilt; each ImageDLCallback made later by
					// triggerDownload carries the token current at that moment.
					synchronized (mImageDownloader)
					{
						mTimeToken = System.currentTimeMillis();
						ImageDLCallback.setToken(mTimeToken);
						mImageDownloader.finish();
					}
					mListView = (ListView) findViewById(R.id.conflict_handling_ListView);
					// A new adapter is built from the fresh metadata on every load and given
					// mHandler as its requester handler.
					mAdapter = new ConflictHandlingListAdapter(ConflictHandlingActivity.this, mContext, mMetadata);
					mAdapter.setRequesterHandler(mHandler);
					mListView.setAdapter(mAdapter);	 
					mListView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Clicking anywhere on a row toggles its checkbox through the view
							// holder kept in the row's tag, and the new state is stored in the
							// adapter's class-level mIsSelected map under the row position.
							ConflictHandlingListViewHolder holder = (ConflictHandlingListViewHolder) view.getTag();
				            holder.mCheckBox.toggle();
				            ConflictHandlingListAdapter.mIsSelected.put(position, holder.mCheckBox.isChecked());
				            
				            // Keep is enabled only while at least one position is checked; the
				            // scan stops at the first checked row.
				            boolean isRevSelected = false;
				            for (int i=0; i<mAdapter.getCount(); i++)
				            {
				            	if( ConflictHandlingListAdapter.mIsSelected.get(i) == true)
				            	{
				            		isRevSelected = true;
				            		break;
				            	}
				            	
				            }
				            if (isRevSelected) {
				            	mButtonKeep.setEnabled(true);
				            } else {
				            	mButtonKeep.setEnabled(false);
				            }
						}	
					});
					
					break;

				case Def.MSG.REFRESH_UI_LIST: {
					// enable "keep" only while at least one revision is selected
					boolean isRevSelected = false;
					// Same scan as the row click listener uses; it needs mAdapter to have been
					// created by a completed query.
					for (int i=0; i<mAdapter.getCount(); i++)
					{
						if( ConflictHandlingListAdapter.mIsSelected.get(i) == true)
						{
							isRevSelected = true;
							break;
						}
					}
					if (isRevSelected) {
						mButtonKeep.setEnabled(true);
					} else {
						mButtonKeep.setEnabled(false);
					}
					break;
				}
					
				// Arrives for a finished thumbnail with the row position in arg1 and the
				// DocsFileStruct in obj; the bitmap is applied only when that row is still on
				// screen and within the current revision list.
				case ImageDLCallback.MSG_IMAGE_DOWNLOADED: {

					AbsListView currentListView = mListView;
					if( null == currentListView ) {
						L.w(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED: current item list is null");
						break;
					} // end if: 
					
					int pos = msg.arg1;
					// make sure the position still in visible range, otherwise discard it
					if( pos >= currentListView.getFirstVisiblePosition() && pos <= currentListView.getLastVisiblePosition() && pos < mMetadata.revList.size()) {
						FragItemObj.DocsFileStruct item = (FragItemObj.DocsFileStruct) msg.obj;
						if( null != item.bitmap && !item.bitmap.isRecycled() ) {
							// Child views are indexed from the first visible row, so with the
							// first visible row at 12 and pos 14 the child at index 2 is updated.
							View view = currentListView.getChildAt(pos-currentListView.getFirstVisiblePosition());
							
							if( null == view ) {
								L.w(TAG, "view can't be found at pos: " + pos + ", adapter: " + mAdapter);
								break;
							} // end if: 
							
							ImageView img = (ImageView) view.findViewById(R.id.conflict_handling_list_item_img);
							if( null == img ) {
								L.w(TAG, "thumb image can't be found at pos: " + pos + ", adapter: " + mAdapter);
								break;
							} // end if: 
							
							L.e(TAG, "item bitmap : " + item.bitmap);
	
							// assign found bitmap
							img.setImageBitmap(item.bitmap);
						} else {
							L.w(TAG, "item bitmap is invalid, pos: " + pos);
						} // end if: 
					} // end if: 
					break;
				}
			}
		}
	} ;
	
	/**
	 * Set by the keep button so that the next QUERY_CONFLICT_COMPLETED runs the keep branch
	 * instead of rebuilding the list.
	 */
	private boolean isKeepPressed = false;
	/**
	 * Last first-visible position and the scroll direction derived from it, written by onScroll
	 * and read by onScrollStateChanged to choose which way to prefetch.
	 */
	private int mLastVisibleItem = 0;
	private int mLatestRevision = 0;
	private int mScrollDirection = View.FOCUS_DOWN;
	
	/**
	 * Refreshed on each list rebuild and passed to every new ImageDLCallback.
	 */
	private long mTimeToken = 0;
	
	private Button mButtonKeep = null;
	private Button mButtonCancel = null;
	
	private ListView mListView = null;
	private CloudDocsManager mCloudDocsManager = null;
	private ConflictHandlingListAdapter mAdapter = null;

	private String mDocName;
	private String mCompId;
	private Context mContext = null;
	private DocsFileMetadataStruct mMetadata  = null;
	private ImageDownloader mImageDownloader = null;
	
	private OneButtonDialog mInSyncDialog = null;
	private CcdiClient mCcdiClient = null;
	// A keep task still running at onDestroy deinitialises the client itself when it ends.
	private boolean isConflictTaskRunning = false;
	private boolean isActivityDestroyed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conflict_handling);
		
		getSupportActionBar().setTitle(R.string.resolve_conflict);
		// Save the context ref
		mContext = this;
		
		// DocName and CompId must be present, and LatestRevision must be a decimal string, as
		// Integer.parseInt throws NumberFormatException otherwise.
		final Intent myIntent = getIntent();
		final Bundle myExtras = myIntent.getExtras();	
		mDocName = myExtras.getString("DocName");
		mCompId = myExtras.getString("CompId");
		mLatestRevision = Integer.parseInt(myExtras.getString("LatestRevision"));
		
		mImageDownloader = new ImageDownloader(this, true, 4, 1, 1);
		mImageDownloader.setThumbCropType(1);
		
		mButtonCancel = (Button) findViewById(R.id.conflict_handling_button_cancel);
		mButtonCancel.setOnClickListener(new Button.OnClickListener(){
			 @Override
			 public void onClick(View arg0){
				 finish();
			 }
		});
		
		mButtonKeep = (Button) findViewById(R.id.conflict_handling_button_keep);
		// Keep does not act on the rows on screen: it re-queries the conflict list so the
		// handler's keep branch works on fresh revisions, and with an empty adapter it just
		// closes.
		mButtonKeep.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mAdapter.getCount() > 0) {
					isKeepPressed = true; // keep requested
					mCloudDocsManager.getConflictList(mCompId, mDocName);
				} else {
					finish(); // just quit
				}
			}
		});
		// Stays disabled until a row is checked.
		mButtonKeep.setEnabled(false);
		
		// Only the part after the last slash is shown; a path with no slash yields the whole
		// string because lastIndexOf returns -1.
		String filename = mDocName.substring( mDocName.lastIndexOf("/") + 1, mDocName.length() );
		TextView tv = (TextView) findViewById(R.id.conflict_handling_text_filename);
		tv.setText(filename);
		tv = (TextView) findViewById(R.id.conflict_handling_text_description);
		tv.setText(this.getText(R.string.conflict_description));

		try {
			// initSDK reports through mOnCcdiClientInitListener; if the constructor or init
			// throws, only a log is written, and a failed constructor leaves mCcdiClient null.
			mCcdiClient = new CcdiClient(mContext);
			mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
		}
		// after the client exists: the previews need its session headers
		mImageDownloader.setCcdiClient(mCcdiClient);

		// Given mHandler so that the manager's replies land in the switch above.
		mCloudDocsManager = new CloudDocsManager(getApplicationContext(), mCcdiClient, mHandler);
		
	}//onCreate() 

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Returning to this screen after signing out closes it; otherwise the existing list is
		// redrawn.
		if( false == Sys.isSignedInAcerCloud(ConflictHandlingActivity.this) ) {
			finish();
		} else if( null != mAdapter ) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		// Set before the check so that a task finishing later knows it must deinitialise the
		// client itself.
		isActivityDestroyed = true;
		if (mCcdiClient != null && !isConflictTaskRunning) {
			try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow behaves like the back key, and super still runs for every item and supplies
		// the return value.
		switch( item.getItemId() ) {

		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Queues the thumbnail for one row and returns true whenever a non-null item exists at pos,
	 * even if the inner overload then skips it. The lock is the TAG string constant, so it
	 * serialises only callers that lock that same object.
	 */
	public boolean triggerDownload(int pos)
	{
		boolean triggered = false;
		
		synchronized( TAG ) {
			int size = 0;
			// A null revList counts as size 0, so nothing is queued.
			if( null != mMetadata.revList ) {
				size = mMetadata.revList.size();
			} // end if: 
			
			if( null != mImageDownloader && pos < size ) {
				FragItemObj.DocsFileStruct item = mMetadata.revList.get(pos);
				
				if( null != item ) {
					triggerDownload( item, pos );
					triggered = true;
				} // end if: 
			} // end if: 
		} // end synchronized: 
		
		return triggered;
	} // triggerDownload()
	
	/**
	 * Rows with no thumbnail URI or with a live bitmap are skipped so repeated scroll passes do
	 * not refetch them; a recycled bitmap is fetched again.
	 */
	private void triggerDownload(FragItemObj.DocsFileStruct item, int pos)
	{
		if( null == item 
				|| null == item.thumbnailUri
				|| ( null != item.bitmap && !item.bitmap.isRecycled() ) ) {
			return;
		} // end if: 
		
		ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);

		// The local HTTP prefix is read on each call and put in front of the item's thumbnailUri;
		// if it cannot be read, the row gets no download.
		CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo(); 
		try {
			mCcdiClient.getLocalHttpInfo(localHttpInfo);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			return;
		}
		Log.e(TAG, "prfix = " + localHttpInfo.urlPrefix + ", thumbUrl = " + item.thumbnailUri + "item.compId = " + item.compId + ", callback = " + callback);
		mImageDownloader.download( localHttpInfo.urlPrefix + item.thumbnailUri, item.compId,
				0, callback, 2 );
	} // end triggerDownload()
	
	


	/**
	 * Both the OK button and cancelling the in-sync dialog end in dismiss(), which closes the
	 * activity.
	 */
	private OnClickListener mInSyncOnOkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();			
		}
	};
	
	private OnCancelListener mInSyncOnCancelListener = new OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			dismiss();
		}
	};
	
	/**
	 * Clearing mInSyncDialog lets a later in-sync result show a new dialog.
	 */
	private void dismiss() {
		
		if( null != mInSyncDialog )
		{
			mInSyncDialog.dismiss();
			mInSyncDialog = null;
		}
		finish();
	}
	
	/**
	 * Runs the deletes and renames off the UI thread. The setters must be called before execute,
	 * whose two parameters are the document path and then the component id; deleteDoc runs before
	 * renameDoc, and the result is always null.
	 */
	class HandleConflictTask extends AsyncTask<String, Integer, String> {

		private static final String TAG = "handleConflictTask";
		List<Integer> mToDelete, mToRename;
		DocsFileMetadataStruct mMetadata = null;
		String mDocName = null;
		String mCompId = null;
		
		public void setMetadata(DocsFileMetadataStruct metadata) {
			this.mMetadata = metadata;
		}
		public void setToRename(List<Integer> toRename) {
			this.mToRename = toRename;
		}
		public void setToDelete(List<Integer> toDelete) {
			this.mToDelete = toDelete;
		}
		

		@Override
		protected String doInBackground(String... params) {			
			mDocName = params[0];
			mCompId = params[1];
				
			deleteDoc();	
			renameDoc();
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that onDestroy, if it has not run yet, deinitialises the client
			// itself; if the activity is already gone, the task does it here.
			isConflictTaskRunning = false;
			if (isActivityDestroyed) {
				try {
					mCcdiClient.deInitSDK();
				} catch (AcerCloudIllegalStateException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Every index names a revision of the same document path, so each delete sends that path
		 * with the revision's latestRevisionNum. A null reply counts as failure and is only
		 * logged, so the later deletes still run.
		 */
		public void deleteDoc() {
			if (mToDelete.size() > 0) {
				CloudDocsHttpClient cloudDocsHttpClient = null;
				long tempUserId = 0;
				CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
				
				try {
					tempUserId = mCcdiClient.getUserId();
					mCcdiClient.getLocalHttpInfo(info);
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}

				cloudDocsHttpClient = new CloudDocsHttpClient(info, String.valueOf(tempUserId));
				for (int idx : mToDelete) {
				
					try {
						// URLEncoder writes spaces as + and slashes as %2F; the two replacements
						// restore %20 and /, so "/a b/c.txt" becomes "/a%20b/c.txt".
						String encodeOldName =  URLEncoder.encode(mDocName, "UTF-8")
								.replaceAll("\\+", "%20")
								.replaceAll("%2F", "/");
						// TODO: do not force to latest rev
						if (cloudDocsHttpClient.deleteDoc(encodeOldName, mCompId, String.valueOf(mMetadata.revList.get(idx).latestRevisionNum)) != null) {
							Log.i(TAG, "deleteDoc OK: " + encodeOldName);
						} else {
							Log.e(TAG, "deleteDoc fail: " + encodeOldName);
						}
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Gives each revision to rename a new name beside the original and moves it there through
		 * moveDoc; a failure is logged and the loop goes on.
		 */
		public void renameDoc() {
			if (mToRename.size() > 0) {
				long tempUserId = 0;
				try {
					tempUserId = mCcdiClient.getUserId();
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}
				CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
				
				try {
					mCcdiClient.getLocalHttpInfo(info);
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}
				CloudDocsHttpClient cloudDocsHttpClient = new CloudDocsHttpClient(info, String.valueOf(tempUserId));

				for (int idx : mToRename) {
					try {
						String encodeOldName =  URLEncoder.encode(mDocName, "UTF-8")
								.replaceAll("\\+", "%20")
								.replaceAll("%2F", "/");
						
						// file name construction
						String tmpFilename = mDocName.substring( mDocName.lastIndexOf("/") + 1, mDocName.length() );
						// The path is split into folder, base and extension: for
						// "/docs/report.txt" and device "Tablet" the new name is "/docs/report
						// (Tablet stamp).txt", where stamp is 14 digits in yyyyMMddHHmmss. A name
						// without a dot gets no extension.
						int dotIdx = tmpFilename.lastIndexOf(".");
						String extName = dotIdx >= 0 ? tmpFilename.substring( dotIdx, tmpFilename.length() ) : "";
						String fileNameWithoutExt = dotIdx >= 0 ? tmpFilename.substring(0, dotIdx) : tmpFilename;
						String nameWithoutFileName = mDocName.substring( 0, mDocName.lastIndexOf("/")+1 );
						// lastChangedTime is multiplied by 1000 because Date takes milliseconds,
						// so the field is read as seconds; the stamp is formatted in the device's
						// default time zone.
						Date d = new Date(1000L * mMetadata.revList.get(idx).lastChangedTime);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
						String newName = nameWithoutFileName
												+ fileNameWithoutExt + " (" + mMetadata.revList.get(idx).deviceName + " " + dateFormat.format(d) + ")" + extName;
						String encodeNewName =  URLEncoder.encode(newName, "UTF-8")
								.replaceAll("\\+", "%20")
								.replaceAll("%2F", "/");
						// TODO: do not force to latest rev
						if (moveDoc(encodeOldName, encodeNewName, mCompId, 
								String.valueOf(mMetadata.revList.get(idx).latestRevisionNum)) != null) {
							Log.i(TAG, "moveDoc OK: " + encodeOldName + " to " + encodeNewName);
						} else {
							Log.w(TAG, "moveDoc fail: " + encodeOldName + " to " + encodeNewName);
						}
						
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}
			}
		}
		/**
		 * Sends a POST to the local HTTP prefix plus /clouddoc/file/ and the encoded new name,
		 * with moveFrom, compId and an optional revision as query parameters and the user id,
		 * session handle and service ticket as headers. The body is returned only for status 200;
		 * any other status or an I/O error gives null.
		 */
		public String moveDoc(String oldName, String newName, String compId, String revision) {
			long tempUserId = 0;
			String response;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
				try {
					tempUserId = mCcdiClient.getUserId();
					mCcdiClient.getLocalHttpInfo(info);
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}

				StringBuilder url = new StringBuilder(info.urlPrefix + "/clouddoc/file/"+ newName);
				url.append("?");
				url.append("moveFrom").append("=").append(oldName);
				url.append("&");
				url.append("compId").append("=").append(compId);
				if (revision != null) {
					url.append("&");
					url.append("revision").append("=").append(revision);
				}
				final String httpUrl = url.toString();

				HttpResponse httpRes = null;
				HttpRequestBase httpRequest = new HttpPost(httpUrl);
				httpRequest.setHeader("x-ac-userId", String.valueOf(tempUserId));
				httpRequest.setHeader("x-ac-sessionHandle", info.sessionHandle);
				httpRequest.setHeader("x-ac-serviceTicket", info.serviceTicket);

				httpRes = httpClient.execute(httpRequest);

				int httpStatusCode = httpRes.getStatusLine().getStatusCode();
				response = EntityUtils.toString(httpRes.getEntity(), "UTF-8");
				Log.i(TAG, "moveDoc() statusCode = " + httpStatusCode + ", response = " + response);

				if( httpStatusCode != 200 ) {
					response = null;
				} // end if: 
				
			} catch (ClientProtocolException e) {
				Log.e(TAG, "moveDoc() ClientProtocolException, e = " + e);
				response = null;
			} catch (IOException e) {
				Log.e(TAG, "moveDoc() IOException, e = " + e);
				response = null;
			} finally {
				// The client is created per call, so its connection manager is shut down on every
				// path.
				httpClient.getConnectionManager().shutdown();
			}

			return response;	
		}
	} // HandleConflictTask

	/**
	 * Prefetches thumbnails around the visible rows and frees bitmaps that scroll far out of
	 * range; it shares mLastVisibleItem and mScrollDirection with the activity.
	 */
	private class OnConflictListScrollListener  implements AbsListView.OnScrollListener {

		private ArrayList<FragItemObj.DocsFileStruct> mHandleList;
		private int mLastCleanPos = 0;

		public OnConflictListScrollListener(ArrayList<FragItemObj.DocsFileStruct> itemList) {
			super();
			mHandleList = itemList;
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			if( null != mHandleList && !mHandleList.isEmpty() ) {
				if( mLastVisibleItem != firstVisibleItem ) 
				{
					mScrollDirection = mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN : View.FOCUS_UP;

					// Bitmaps are cleared only after the first visible row has moved more than a
					// screenful since the last clean: with 8 rows visible and the last clean at 0,
					// reaching row 9 cleans once and records 9.
					if( Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount ) {
						mLastCleanPos = firstVisibleItem;
						ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mHandleList);
					}
				}
				mLastVisibleItem = firstVisibleItem;
			}
		}


		@Override
		public void onScrollStateChanged(AbsListView v, int scrollState)
		{
			// Pending downloads are finished on every state change before a new window is queued.
			mImageDownloader.finish();


			int front = v.getFirstVisiblePosition();
			int rear = v.getLastVisiblePosition();
			int lastPos = mMetadata.revList.size() - 1;

			// The window extends beyond the screen by half of 150 minus the visible span: with
			// rows 10 to 19 visible, range is (150 - 9) / 2 = 70, so a downward scroll queues rows
			// 10 to 89, capped at the last revision.
			int range = (150 - (rear - front)) / 2;

			// Visible rows are queued first in both directions: downward from front to rear,
			// upward from rear back to front. An empty revList makes lastPos -1, so both loops run
			// zero times.
			if( mScrollDirection == View.FOCUS_DOWN ) {
				front = front < 0 ? 0 : front;

				rear += range;
				rear = rear > lastPos ? lastPos : rear;

				for( int i = front ; i <= rear ; ++i) {
					triggerDownload(i);
				} // end for: 
			} else {
				rear = rear >= lastPos ? lastPos : rear;

				front -= range;
				front = front < 0 ? 0 : front;

				for( int i = rear ; i >= front ; --i) {
					triggerDownload(i);
				} // end for: 
			} // end if: 
		} // end onScrollStateChanged()




	} // end class OnScrollListener:
	
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Codes 0, -4 and -1 go on to query the conflict list, -8 shows the storage-permission dialog,
	 * and -2, -3 and -5 only log; any other code is ignored.
	 */
	CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult(int resultCode) {
			Log.v(TAG, "ccdiClient is init, result:" + resultCode);
			switch (resultCode)
			{
				case 0:
				case -4:
				case -1:
					mHandler.sendEmptyMessage(MESSAGE_BIND_CCD_SERVICE);
					break;
				case -8:
					IxdeVanActivity.showStoragePermissionDeniedDialog(ConflictHandlingActivity.this);
					break;
				case -2:
				case -3:
				case -5:
					Log.e(TAG, "ccdiClient init error!");
					break;
			}
		}
	};
} // end class:
