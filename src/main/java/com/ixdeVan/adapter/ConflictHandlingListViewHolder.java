/*
 * Holds one conflict-list row's views so getView can reuse them through the row's tag.
 */
package com.ixdeVan.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ConflictHandlingListViewHolder{
	public ImageView mThumb;
	public TextView mDate;
	public TextView mSize;
	public TextView mDeviceName;
	public CheckBox mCheckBox;
}
