/*
 * A holder that QuickActionPopupWindow.addActionItem reads through package-private fields. Title,
 * colour and size are copied into the row when the item is added, so later setter calls do not
 * change that row. The listener is read only at click time, so changing it after adding still
 * takes effect.
 */
package com.galdador.cloudbaselib.ui;

import android.content.res.ColorStateList;

/**
 * One entry of a QuickActionPopupWindow: an id, a title and the listener told when it is tapped.
 */
public class QuickActionItem {
    /**
     * Stays 0 unless setId is called. The popup never reads it; it reaches the listener through
     * the item passed back.
     */
    int mId;
    String mTitle;
    /**
     * Applied only when the popup's setTitleColorList was called before this item was added.
     */
    ColorStateList mTitleColor;
    /**
     * addActionItem applies a size only when it is above 0; zero or a negative value keeps the
     * TextView default.
     */
    float mTextSize = 0;
    QuickActionPopupWindow.OnQuickItemClickListener mListener;

    public QuickActionItem() {
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitleColorStateList(ColorStateList color) {
        mTitleColor = color;
    }

    /** Text size in sp; 0 keeps the default. */
    public void setTextSize(float sp) {
        mTextSize = sp;
    }

    public void setOnClickListener(QuickActionPopupWindow.OnQuickItemClickListener listener) {
        mListener = listener;
    }
}
