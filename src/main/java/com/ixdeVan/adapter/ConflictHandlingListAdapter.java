/*
 * Lists every revision in one file's metadata (revList). Each row shows an icon chosen by the file
 * name's extension, the revision's date, size and device name, and a check box. Selection lives in
 * a static map from position to Boolean. Each check change updates that map and sends
 * REFRESH_UI_LIST to the handler given through setRequesterHandler. Binding a row also calls
 * triggerDownload(position) on the host, so the activity passed in must be a
 * ConflictHandlingActivity.
 */
package com.ixdeVan.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdeVan.R;
import com.ixdeVan.activity.ConflictHandlingActivity;
import com.ixdeVan.common.DocsFileMetadataStruct;
import com.ixdeVan.utility.Def;
import com.ixdeVan.utility.DisplaySize;

import java.sql.Date;
import java.text.DateFormat;
import java.util.HashMap;

public class ConflictHandlingListAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private Activity mActivity;
	public DocsFileMetadataStruct mMetadata;
	private Handler mHandler;
	DisplaySize mDisplaySize = new DisplaySize();
	/**
	 * Public and static, so it is shared across instances and replaced by each new adapter's
	 * constructor; keys 0 to size-1 all start false.
	 */
	public static HashMap<Integer, Boolean> mIsSelected;
	public ConflictHandlingListAdapter(Activity activity, Context context,
			DocsFileMetadataStruct metadata) {
		mActivity = activity;
		mMetadata = metadata;
		layoutInflater = LayoutInflater.from(context);
		mIsSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mMetadata.revList.size(); i++) {

			mIsSelected.put(i, false);
		}
	}

	/**
	 * The check box listener sends to this handler directly, so it must be set before any row's
	 * check state changes.
	 */
	public void setRequesterHandler(Handler hdl){
		mHandler = hdl;
	}
	
	@Override
	public int getCount() {
		return mMetadata.revList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMetadata.revList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConflictHandlingListViewHolder listItem;

		if(convertView == null){
			listItem = new ConflictHandlingListViewHolder();
			convertView = layoutInflater.inflate(R.layout.conflict_handling_listview, null);

			listItem.mThumb = (ImageView)convertView.findViewById(R.id.conflict_handling_list_item_img);
			listItem.mDate = (TextView)convertView.findViewById(R.id.conflict_handling_list_item_date);
			listItem.mSize = (TextView)convertView.findViewById(R.id.conflict_handling_list_item_size);
			listItem.mDeviceName = (TextView)convertView.findViewById(R.id.conflict_handling_list_item_device_name);
			listItem.mCheckBox = (CheckBox)convertView.findViewById(R.id.conflict_handling_list_item_cb);
			// The listener is attached once per inflated row and finds its position through the
			// check box tag, which every bind resets.
			listItem.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						mIsSelected.put((Integer)buttonView.getTag(), true);
					}else{
						mIsSelected.put((Integer)buttonView.getTag(), false);
					}
					// A refresh message goes out for both checking and unchecking, including when
					// getView's setChecked call below actually changes the state.
					Message msg = new Message();
					msg.what = Def.MSG.REFRESH_UI_LIST;
					mHandler.sendMessage(msg);
				}
			});
			
			convertView.setTag(listItem);
		}else{
			listItem = (ConflictHandlingListViewHolder) convertView.getTag();
		}
		// recycled rows must point at the current position
		listItem.mCheckBox.setTag(new Integer(position));

		// The icon depends only on the file name, so every row gets the same one: e.g.
		// "Report.DOCX" lowercases to "report.docx" and gets the Word icon; other extensions only
		// make the image visible.
		if(	mMetadata.name.toLowerCase().endsWith("doc") || 
			mMetadata.name.toLowerCase().endsWith("docx")   ){
			
			listItem.mThumb = (ImageView)convertView.findViewById(R.id.conflict_handling_list_item_img);
			listItem.mThumb.setImageResource(R.drawable.ic_portrait_word_default);
			listItem.mThumb.setVisibility(View.VISIBLE);
			
		}else if(mMetadata.name.toLowerCase().endsWith("ppt") ||
				 mMetadata.name.toLowerCase().endsWith("pptx")){
			
			listItem.mThumb = (ImageView)convertView.findViewById(R.id.conflict_handling_list_item_img);
			listItem.mThumb.setImageResource(R.drawable.ic_portrait_ppt_default);
			listItem.mThumb.setVisibility(View.VISIBLE);
			
		}else if(mMetadata.name.toLowerCase().endsWith("xls") ||
				 mMetadata.name.toLowerCase().endsWith("xlsx")){
			
			listItem.mThumb = (ImageView)convertView.findViewById(R.id.conflict_handling_list_item_img);
			listItem.mThumb.setImageResource(R.drawable.ic_portrait_excel_default);
			listItem.mThumb.setVisibility(View.VISIBLE);
		}else{
			listItem.mThumb = (ImageView)convertView.findViewById(R.id.conflict_handling_list_item_img);
			listItem.mThumb.setVisibility(View.VISIBLE);
		}
		
		
		// lastChangedTime is taken as seconds and scaled to milliseconds, e.g. 1000 becomes
		// 1,000,000 ms; the text is the device's date format and time format joined by a space.
		Date d = new Date(mMetadata.revList.get(position).lastChangedTime*1000L);
		DateFormat sysDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
		DateFormat sysTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
		String stNewDate = sysDateFormat.format(d) + " " + sysTimeFormat.format(d);
		listItem.mDate.setText(stNewDate);

		listItem.mSize.setText(mDisplaySize.getDisplaySize(mMetadata.revList.get(position).size));

		listItem.mDeviceName.setText(mMetadata.revList.get(position).deviceName);
		
		// Unboxing is sound for any position below revList's size, since the constructor filled
		// those keys.
		if(mIsSelected.get(position)){
			listItem.mCheckBox.setChecked(true);	
		}else{
			listItem.mCheckBox.setChecked(false);
		}
		
		((ConflictHandlingActivity)mActivity).triggerDownload(position);

		return convertView;
	}

}
