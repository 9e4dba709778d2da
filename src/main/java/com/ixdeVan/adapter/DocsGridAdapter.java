/*
 * Grid adapter over a replaceable list of documents. Each cell shows a thumbnail (the document's
 * bitmap, else an optional default resource), a conflict marker when there is more than one
 * revision, and the title. It also shows upload indicators while status is 1, and dims the
 * thumbnail when the mask is on and the document is not downloaded. Binding a cell also calls
 * triggerDownload(position) on the host when it is a MainActivity or SearchActivity.
 * setAdapterList swaps the list without calling notifyDataSetChanged.
 */
package com.ixdeVan.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdeVan.R;
import com.ixdeVan.activity.MainActivity;
import com.ixdeVan.activity.SearchActivity;
import com.ixdeVan.common.FragItemObj;

import java.util.ArrayList;

public class DocsGridAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private ArrayList<FragItemObj.DocsFileStruct> mAdapterDocsList;

	/**
	 * Float alphas are for View.setAlpha(float); the int pair is on the 0-255 scale for
	 * ImageView.setAlpha(int) on older platforms, where 127 is about half.
	 */
	private final float ALPHA_GRAYOUT = 0.5f;
	private final float ALPHA_OPAQUE = 1.0f;
	private final int ALPHA_GRAYOUT_INT = 127;
	private final int ALPHA_OPAQUE_INT = 255;
	
	/**
	 * -1 means no default was set, so the layout's own image is left in place.
	 */
	private int resDefaultThumbnail = -1;
	private boolean mIsEnableMask = false;

	public DocsGridAdapter(Activity activity, ArrayList<FragItemObj.DocsFileStruct> list) {
		mActivity = activity;
		mAdapterDocsList = list;
		mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list reports zero items.
		return ( mAdapterDocsList == null) ? 0 :  mAdapterDocsList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mAdapterDocsList == null) ? null : mAdapterDocsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		FragItemObj.DocsFileStruct docs = mAdapterDocsList.get(position);

		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.grid_view_item, null);
			vh.conflict = (ImageView) convertView.findViewById(R.id.conflict);
			vh.uploadIndicator = (ImageView) convertView.findViewById(R.id.sync_indicator);
			vh.uploadProgress = (ImageView) convertView.findViewById(R.id.sync_progress);
			vh.thumbnail = (ImageView) convertView.findViewById(R.id.docs_default);
			if(resDefaultThumbnail != -1)
				vh.thumbnail.setImageResource(resDefaultThumbnail);
			vh.title = (TextView) convertView.findViewById(R.id.file_name);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Dimming applies only when the mask is on and the document is not yet downloaded.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			vh.thumbnail.setAlpha((mIsEnableMask &&!docs.isDownloaded) ? ALPHA_GRAYOUT : ALPHA_OPAQUE);
		}else{
			vh.thumbnail.setAlpha((mIsEnableMask && !docs.isDownloaded) ? ALPHA_GRAYOUT_INT : ALPHA_OPAQUE_INT);/*View.setAlpha(float) is not available before Android 3.0*/
		}
		
		// A loaded bitmap wins over the default resource.
		if (docs.bitmap != null) {
			vh.thumbnail.setImageBitmap(docs.bitmap);
		} else if (resDefaultThumbnail != -1) {
			vh.thumbnail.setImageResource(resDefaultThumbnail);
		}

		// E.g. numOfRevisions 2 shows the marker, while 1 or 0 hides it; INVISIBLE keeps its
		// layout space.
		if (1 < docs.numOfRevisions) {
			vh.conflict.setVisibility(View.VISIBLE);
		} else {
			vh.conflict.setVisibility(View.INVISIBLE);
		}

		vh.title.setText(docs.title);

		// Checked documents are shown as disabled cells.
		if (docs.isChecked) {
			convertView.setEnabled(false);
		} else {
			convertView.setEnabled(true);
		}

		// Only status 1 shows both upload views, using the image from getProgressPercentImage; any
		// other status removes them from layout.
		if (1 == docs.status) {
			vh.uploadIndicator.setVisibility(View.VISIBLE);
			vh.uploadProgress.setVisibility(View.VISIBLE);
			vh.uploadProgress.setImageResource(docs.getProgressPercentImage());
		} else {
			vh.uploadIndicator.setVisibility(View.GONE);
			vh.uploadProgress.setVisibility(View.GONE);
		}
		
		if(mActivity instanceof MainActivity){
			((MainActivity)mActivity).triggerDownload(position);
		}else if(mActivity instanceof SearchActivity){
			((SearchActivity)mActivity).triggerDownload(position);
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView thumbnail;
		ImageView conflict;
		ImageView uploadProgress;
		ImageView uploadIndicator;
		TextView title;
	}

	/**
	 * The grid does not refresh until the caller calls notifyDataSetChanged.
	 */
	public void setAdapterList(ArrayList<FragItemObj.DocsFileStruct> list) {
		mAdapterDocsList = list;
	}
	
	public void setMask(boolean onOff){
		mIsEnableMask = onOff;
	}
	
	public void setDefaultThumbnail(int resId){
		resDefaultThumbnail = resId;
	}

}
