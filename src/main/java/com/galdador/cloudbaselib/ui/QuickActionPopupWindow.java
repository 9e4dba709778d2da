/*
 * Wraps a focusable PopupWindow around a vertical LinearLayout holding one TextView row per added
 * item, dropped down below the anchor. Set options first, then add items, then show. The colour
 * flag is read when each item is added, and the animation choice is read on each show. Touching
 * outside the popup dismisses it.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup list dropped down from an anchor view. Tapping an entry dismisses the popup and
 * then tells the entry's listener.
 */
public class QuickActionPopupWindow {

    public interface OnQuickItemClickListener {
        void onItemClick(QuickActionItem item);
    }

    private final View mAnchor;
    private final Context mContext;
    private final LinearLayout mList;
    private final PopupWindow mWindow;
    private boolean mUseTitleColor = false;
    private int mAnimStyle = 0;

    public QuickActionPopupWindow(View anchor) {
        mAnchor = anchor;
        mContext = anchor.getContext();
        mList = new LinearLayout(mContext);
        mList.setOrientation(LinearLayout.VERTICAL);
        // WRAP_CONTENT in both directions sizes the popup to its widest row. The true argument
        // makes it focusable.
        mWindow = new PopupWindow(mList, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mWindow.setOutsideTouchable(true);
    }

    /**
     * Entries added from now on show their title in the item's colour list (see
     * QuickActionItem.setTitleColorStateList).
     */
    public void setTitleColorList() {
        mUseTitleColor = true;
    }

    /**
     * Any non-zero style shows and hides the popup with the framework's dialog animation.
     */
    public void setAnimStyle(int style) {
        mAnimStyle = style;
    }

    public void addActionItem(final QuickActionItem item) {
        TextView title = new TextView(mContext);
        // 12dp converted to pixels for the current density. For example, at density 2.0 this gives
        // 24px of vertical padding and 48px of horizontal padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());
        title.setPadding(pad * 2, pad, pad * 2, pad);
        title.setText(item.mTitle);
        if (mUseTitleColor && item.mTitleColor != null) {
            title.setTextColor(item.mTitleColor);
        }
        if (item.mTextSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.mTextSize);
        }
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the listener runs, so anything the listener opens
                // is not left under or behind this popup.
                dismiss();
                if (item.mListener != null) {
                    item.mListener.onItemClick(item);
                }
            }
        });
        // Rows appear in the order the items were added.
        mList.addView(title);
    }

    public void show() {
        // Only zero versus non-zero matters here. It is applied before every show, so a
        // setAnimStyle call made after construction still takes effect.
        mWindow.setAnimationStyle(mAnimStyle != 0 ? android.R.style.Animation_Dialog : 0);
        mWindow.showAsDropDown(mAnchor);
    }

    public void dismiss() {
        // The guard makes dismiss a no-op when the popup is not showing, so both the row click and
        // callers may call it freely.
        if (mWindow.isShowing()) {
            mWindow.dismiss();
        }
    }
}
