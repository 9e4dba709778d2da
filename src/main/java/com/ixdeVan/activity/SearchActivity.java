/*
 * Lets the user search docs by title in one category and returns the chosen item to the caller.
 * Typing into the title bar's input calls CloudDocsManager.getSearchList; the results come back
 * through mHandler as SEARCH_TITLE_COMPLETED and replace mAdapterList in updateAdapterList.
 * Thumbnails are requested through triggerDownload, which hands an ImageDLCallback holding the
 * item, its position and mTimeToken to the ImageDownloader; finished images return to mHandler as
 * MSG_IMAGE_DOWNLOADED and are drawn into the matching visible cell. Tapping a result puts it in
 * the result intent under "docs" with RESULT_OK and closes the screen. onCreate must build
 * mAdapterList, the manager and the downloader before setSearchGridView and setupTitleBar wire up
 * the views that use them.
 */
package com.ixdeVan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.adapter.DocsGridAdapter;
import com.ixdeVan.common.FragItemObj;
import com.ixdeVan.data.CloudDocsManager;
import com.ixdeVan.utility.ActionBarHandler;
import com.ixdeVan.utility.Def;
import com.ixdeVan.utility.TitleBarController;

import java.util.ArrayList;

public class SearchActivity extends ActionBarActivity {
	private static final String LOG_TAG = "SearchActivity";

	private int mGridViewItemSize;
	private int mGridViewItemSpacing;
	private InputMethodManager mImm;

	/**
	 * Created during construction on the main thread, so every message, including download and
	 * search results, is handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (SearchActivity.this.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case ImageDLCallback.MSG_IMAGE_DOWNLOADED: // thumbnail downloaded
				AbsListView currentListView = mSearchGridView;
				if (currentListView == null || mAdapterList == null) {
					L.w(LOG_TAG, "MSG_IDR_DOWNLOADED_NOTIFIED: current item list is null");
					break;
				}

				// arg1 is the grid position. Example: with positions 10 to 21 visible, pos 25 is
				// dropped, while pos 12 maps to child index 2 below.
				int pos = msg.arg1;

				if (pos < currentListView.getFirstVisiblePosition()|| pos > currentListView.getLastVisiblePosition() || pos >= mAdapterList.size()) {
					break;
				}

				FragItemObj.DocsFileStruct item = (FragItemObj.DocsFileStruct) msg.obj;
				DocsGridAdapter currentAdapter = mSearchGridAdapter;
				if (item.bitmap == null || item.bitmap.isRecycled()) {
					L.w(LOG_TAG, "item bitmap is invalid, pos: " + pos);
					break;
				}

				View view = currentListView.getChildAt(pos - currentListView.getFirstVisiblePosition());
				if (view == null) {
					L.w(LOG_TAG, "view can't be found at pos: " + pos + ", adapter: " + currentAdapter);
					break;
				}

				ImageView image = (ImageView) view.findViewById(R.id.docs_default);
				if (image == null) {
					L.w(LOG_TAG, "thumb image can't be found at pos: " + pos + ", adapter: " + currentAdapter);
					break;
				}

				image.setImageBitmap(item.bitmap);	 
				break;
			case Def.MSG.SEARCH_TITLE_COMPLETED: // search list ready
				// msg.obj is expected to be the result list or null; null ends up showing the
				// no-match text.
				updateAdapterList((ArrayList<FragItemObj.DocsFileStruct>) msg.obj);
				break;	
			}
		}
	};

	/**
	 * Positions past the end of the list, or null entries, are ignored, so a tap on a stale cell
	 * does nothing.
	 */
	private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (mAdapterList == null || mAdapterList.size() <= pos) {
				return;
			}

			FragItemObj.DocsFileStruct docs = mAdapterList.get(pos);
			if (docs == null) {
				return;
			}

			Bundle bundle = new Bundle();
			bundle.putSerializable("docs", docs);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			SearchActivity.this.setResult(RESULT_OK, intent);

			SearchActivity.this.close();
		}
	};

	/**
	 * Category from the "category" extra, 0 when absent; passed to every search request.
	 */
	private int mCurrentType = 0;
	/**
	 * Stamp handed to ImageDLCallback and to each new callback; it stays 0 until the first search
	 * result arrives and is renewed in updateAdapterList.
	 */
	private long mTimeToken = 0;
	private GridView mSearchGridView = null;
	private ImageView mSearchCloseBtn = null;
	private ArrayList<FragItemObj.DocsFileStruct> mAdapterList = null;
	private ActionBarHandler mActionBarHandler = null;
	private CcdiClient mCcdiClient = null;
	private CloudDocsManager mCloudDocsManager = null;
	private DocsGridAdapter mSearchGridAdapter = null;
	private ImageDownloader mImageDownloader = null;
	private KbHandleEditText mSearchInputBar = null;
	private String mKeyWord = null;
	private TitleBarController mTitleBarController = null;

	private final TextWatcher mSearchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (mSearchInputBar == null) {
				return;
			}

			boolean textChanged = false;
			// Comparing against the last keyword means a repeat notification with the same text
			// does not send a new search. Because the search uses the trimmed text, "ab " after
			// "ab" still queries "ab" again.
			if (s.toString().equals(mKeyWord) == false) {
				textChanged = true;
			}
			mKeyWord = s.toString();

			// Empty text hides the close button, clears the results and hides the no-match text
			// without any search request.
			if (s.toString().length() == 0) {
				mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mSearchCloseBtn.setVisibility(View.GONE);

				// Hide no found textView
				clearCachedResult(true);
				setNoFoundTextViewVisible(false);

			} else {
				mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mSearchCloseBtn.setVisibility(View.VISIBLE);
				if (textChanged) 
				{
					// The list is emptied before the request, so the grid stays blank until the
					// handler receives the new results.
					ImageDLCallback.setToken(mTimeToken);
					clearCachedResult(true);
					mSearchGridAdapter.notifyDataSetChanged();

					mCloudDocsManager.getSearchList(mCurrentType, s.toString().trim());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
		
		@Override
		public void onResult(int resultCode) {
			Log.v(LOG_TAG, "ccdiClient is init, result:"+resultCode);
			// -8: storage permission denied
			if(resultCode == -8)
				IxdeVanActivity.showStoragePermissionDeniedDialog(SearchActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		// If init throws, mCcdiClient is already built and is still passed to the manager and
		// downloader below.
		try {
			mCcdiClient = new CcdiClient(this);
			mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			Log.e(LOG_TAG,"CcdiClient initial error with exception: "+e.getMessage());
		}

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			mCurrentType = bundle.getInt("category");

		mAdapterList = new ArrayList<FragItemObj.DocsFileStruct>();
		mCloudDocsManager = new CloudDocsManager(this, mCcdiClient, mHandler);
		int thumbnailImageSize = (int) (getResources().getDimension(R.dimen.thumbnail_size));
		// The thumbnail size below comes from a dimension resource and is used for both width and
		// height.
		mImageDownloader = new ImageDownloader(this, true, 4, 1, 1);
		mImageDownloader.setCcdiClient(mCcdiClient);
		mImageDownloader.setThumbCropType(1);
		mImageDownloader.setThumbResolutionSize(thumbnailImageSize, thumbnailImageSize);
		
		setSearchGridView();

		setupTitleBar();

		mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Opens the soft keyboard on entry so the user can type at once.
		mImm.toggleSoftInput( InputMethodManager. SHOW_FORCED , 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so signing out while this screen is in the background closes it
		// on return.
		if (!Sys.isSignedInAcerCloud(this)) {
			finish();
		}
	};

	/**
	 * Clears focus and hides the keyboard before finishing.
	 */
	private void close() {
		if (mSearchInputBar != null) {
			mSearchInputBar.clearFocus();
			mSearchInputBar.hideSoftKeyBoard();
		}
		
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			close();
			break;
		default:
			break;
		}

		// Home closes the screen, and the item is still passed to the superclass, whose return
		// value is used.
		return super.onOptionsItemSelected(item);
	}

	private void setGridViewItemSize(int currentTab) {
		// Only tab values 0 to 2 with an existing grid go on; the layout listener always passes 0.
		if (currentTab < 0 | mSearchGridView == null) {
			return;
		}

		if (currentTab > 2) {
			return;
		}

		if (mSearchGridView == null) {
			return;
		}

		// do not change num columns if less than 1
		int autoNumColumns = (int) Math.floor(mSearchGridView.getWidth() / (mGridViewItemSize + mGridViewItemSpacing));
		if (autoNumColumns > 0 ) {
			int gridViewsize = mSearchGridView.getWidth();
			int autoItemColumnWidth = (gridViewsize / autoNumColumns - mGridViewItemSpacing);

			mSearchGridView.setColumnWidth(autoItemColumnWidth);

			mSearchGridView.setNumColumns(autoNumColumns);
		}
	}

	private void setNoFoundTextViewVisible(boolean isVisible) {
		// INVISIBLE rather than GONE, so the view keeps its layout space when hidden.
		findViewById(R.id.no_items_match_input).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	private void setSearchGridView() {
		mGridViewItemSize = getResources().getDimensionPixelSize(R.dimen.gridview_item_size);
		mGridViewItemSpacing = getResources().getDimensionPixelSize(R.dimen.gridview_item_spacing);

		mSearchGridAdapter = new DocsGridAdapter(this, mAdapterList);
		// Tiles without a thumbnail show the default image, as in MainActivity's grid.
		mSearchGridAdapter.setDefaultThumbnail(R.drawable.ic_docs_thumb_default);
		mSearchGridView = (GridView) findViewById(R.id.search_grid_view);
		mSearchGridView.setOnItemClickListener(mListOnItemClickListener);
		mSearchGridView.setAdapter(mSearchGridAdapter);

		ViewTreeObserver observer = mSearchGridView.getViewTreeObserver();
		// Runs on every layout pass of the view tree and is never removed, so the columns are
		// recomputed whenever the grid's width changes.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setGridViewItemSize(0);
			}
		});
	}

	private void setSearchInputBar(KbHandleEditText searchInputBar, ImageView image) {
		mSearchInputBar = searchInputBar;
		mSearchCloseBtn = image;

		mSearchInputBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		mSearchInputBar.addTextChangedListener(mSearchTextWatcher);
		// Enter only hides the keyboard; returning false lets the key event go on to default
		// handling.
		mSearchInputBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						mSearchInputBar.hideSoftKeyBoard();
						break;
					default:
						break;
					}
				}
				return false;
			}
		});

		// Setting empty text also fires the text watcher's empty branch, which repeats the
		// clearing done here.
		mSearchCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchInputBar.setText("");
				mSearchInputBar.showSoftKeyBoard();
				clearCachedResult(true);
				setNoFoundTextViewVisible(false);
			}
		});
	}
	
	public boolean triggerDownload(int pos) {
		// Returns false when there is no downloader, pos is past the list, or the item is null. It
		// returns true once the item is handed on, even if the call below then starts no download.
		synchronized (LOG_TAG) {
			int size = 0;
			if (mAdapterList != null) {
				size = mAdapterList.size();
			}
			if (mImageDownloader == null || pos >= size) {
				return false;
			}
			FragItemObj.DocsFileStruct item = mAdapterList.get(pos);
			if (item != null) {
				triggerDownload(item, pos);
				return true;
			}
			return false;
		}
	}
	
	private void triggerDownload(FragItemObj.DocsFileStruct item, int pos) {
		if (item == null || item.thumbnailUri == null) 
			return;

		// A download starts only when the item has no bitmap or a recycled one. The URL is the
		// local HTTP prefix plus the item's thumbnailUri, and nothing is requested if
		// getLocalHttpInfo throws.
		if (item.bitmap == null || item.bitmap.isRecycled()) { 
			ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
			CcdiClient.LocalHttpInfo localHttpInfo = new CcdiClient.LocalHttpInfo();
			try {
				mCcdiClient.getLocalHttpInfo(localHttpInfo);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				return;
			}
			mImageDownloader.download(localHttpInfo.urlPrefix + item.thumbnailUri, item.compId, 0, callback, 2);
		}
	}

	/**
	 * Empties the result list and refreshes the adapter.
	 */
	private void clearCachedResult(boolean notify) {
		if (mAdapterList != null) {
			mAdapterList.clear();
			mSearchGridAdapter.notifyDataSetChanged();
		}
	}

	private void updateAdapterList(ArrayList<FragItemObj.DocsFileStruct> list) {
		// A fresh token is set on ImageDLCallback and the downloader's finish() is called before
		// the list is replaced, so callbacks created earlier still hold the old token value.
		synchronized (mImageDownloader) {
			mTimeToken = System.currentTimeMillis();
			ImageDLCallback.setToken(mTimeToken);
			mImageDownloader.finish();
		}

		mAdapterList.clear();
		// A null or empty result shows the no-match text over an empty grid.
		if (list != null && list.size() > 0) {
			setNoFoundTextViewVisible(false);
			mAdapterList.addAll(list);
		} 
		else {
			setNoFoundTextViewVisible(true);
		}

		mSearchGridAdapter.notifyDataSetChanged();
	}

	private void setupTitleBar() {
		mTitleBarController = new TitleBarController(this, null, null);

		if (mActionBarHandler == null) {
			mActionBarHandler = new ActionBarHandler(this);
			mTitleBarController.setActionBarHandler(mActionBarHandler);
		}

		// Search mode receives the same watcher that setSearchInputBar then adds to the input bar.
		mTitleBarController.setSearchMode(true, mSearchTextWatcher);

		// The input bar and close button are looked up after search mode is set, then wired by
		// setSearchInputBar.
		mSearchInputBar = (KbHandleEditText) findViewById(R.id.action_button_search_text);
		ImageView searchCloseBtn = (ImageView) findViewById(R.id.action_button_search_close);
		setSearchInputBar(mSearchInputBar, searchCloseBtn);
	}
}
