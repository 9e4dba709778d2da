/*
 * Drives an activity's title bar through normal, multi-select and search modes, and passes the
 * actual bar changes to an ActionBarHandler. Call setActionBarHandler before using any mode,
 * because most steps are skipped while the handler is null. setMultiSelectMode enters multi-select
 * with an item count and a list. After that, increaseSelectedCount and decreaseSelectedCount
 * redraw the "n selected" title and turn share and delete on or off. Tapping the title opens a
 * popup with one select-all or deselect-all item, whose click goes to the listener given to the
 * constructor. setSearchMode wires the handler's search field to a watcher that toggles the search
 * icon and the close button, then forwards each text event to the caller's watcher.
 */
package com.ixdeVan.utility;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.ui.KbHandleEditText;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.ixdeVan.R;
import com.ixdeVan.common.FragItemObj;

import java.util.ArrayList;

public class TitleBarController{
    /**
     * Values stored in mMode; only isMultiSelectMode reads it, so search and normal mode differ
     * only in this value.
     */
    private final int MODE_NORMAL = 0;
    private final int MODE_MULTISELECT = 1;
    private final int MODE_SEARCH = 2;
    private Activity mActivity = null;
    private int mMode = MODE_NORMAL;
    private ActionBarHandler mActionBarHandler = null;
    private ArrayList<FragItemObj.DocsFileStruct> mAdapterList = null;
    /**
     * The increase and decrease methods keep this between 0 and mMaxItemCount. setSelectedCount
     * writes it with no bounds check and no redraw, so callers follow it with
     * updateMultiSelectTitleBar.
     */
    private int mSelectedCount = 0;
    /**
     * Upper bound for the selection count, taken from itemCount on each setMultiSelectMode call;
     * isSelectAll compares against it.
     */
    private int mMaxItemCount = 0;
    private View mCancelBtn = null;
    private View mSpinnerView = null;
    private TextView mSpinnerTitle = null;
    private View.OnClickListener mCancelClickListener = null;
    private QuickActionPopupWindow.OnQuickItemClickListener mTitleMenuClickListener = null;
    private QuickActionPopupWindow mTitlePopupWindow = null;
    private KbHandleEditText mEditText = null;
    private ImageView mCloseSearchBtn = null;
    /**
     * The caller's watcher; the controller's own watcher forwards each text event to it.
     */
    private TextWatcher mTextChangedListener = null;

    /**
     * Instantiates a new title bar controller.
     *
     * @param activity            the activity
     * @param cancelBtnClick      Cancel listener, mainly used for cancel multi-select mode.
     * @param titleOption         is the title operation when entering the multi-select mode.
     */
    public TitleBarController(
            Activity activity,
            View.OnClickListener cancelBtnClick,
            QuickActionPopupWindow.OnQuickItemClickListener titleOption
            ) {
        mActivity = activity;
        mCancelClickListener = cancelBtnClick;
        mTitleMenuClickListener = titleOption;
    }

    /*================================================================================
    * Title of multi-select view
    ================================================================================*/

    private View.OnClickListener mMultiSelectTitleClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds one popup entry whose id is the string resource itself, so the title-menu
            // listener can tell select-all from deselect-all by the item id. With 3 of 3 selected,
            // isSelectAll is true and the entry reads deselect_all.
            QuickActionItem item = new QuickActionItem();

            // create action item: select/deselect
            int titleRes = R.string.select_all;
            if(isSelectAll())
                titleRes = R.string.deselect_all;
            item.setId(titleRes);
            item.setTitle(mActivity.getString(titleRes));
            item.setTitleColorStateList(mActivity.getResources().getColorStateList(R.color.sel_action_bar_list_text));
            item.setTextSize(18);
            item.setOnClickListener(mTitleMenuClickListener);

            showTitleOptionItem(v, item);
        }
    };

    private void setMultiSelectTitle(){
        if(mSpinnerTitle != null){
            // Counts above one use the plural resource; 0 and 1 both use the singular one, so a
            // count of 0 shows item_selected formatted with 0.
            if(mSelectedCount > 1)
                mSpinnerTitle.setText(mActivity.getString(R.string.items_selected, mSelectedCount));
            else
                mSpinnerTitle.setText(mActivity.getString(R.string.item_selected, mSelectedCount));
        }
    }

    private void setShareButtonEnable(boolean enable){
        if(mActionBarHandler != null)
            mActionBarHandler.setShareEnable(enable);
    }

    private void setDeleteButtonEnable(boolean enable){
        if(mActionBarHandler != null)
            mActionBarHandler.setDeleteEnable(enable);
    }

    /**
     * Share is enabled only when exactly one item is selected; delete is enabled for any count of
     * one or more.
     */
    private void setMultiSelectButtons(){
        // share button
        if(mSelectedCount == 1){
            // With a single selection, the first checked entry in mAdapterList is passed to the
            // handler to build the share submenu. This walk needs mAdapterList to have been set
            // through setMultiSelectMode.
            setShareButtonEnable(true);
            for(FragItemObj.DocsFileStruct dfs : mAdapterList) {
                if(dfs.isChecked){
                    if(mActionBarHandler != null){
                        mActionBarHandler.setShareMenuSubItem(dfs);
                    }
                    break;
                }
            }
        }else{
            setShareButtonEnable(false);
        }
        // delete button
        if(mSelectedCount == 0)
            setDeleteButtonEnable(false);
        else
            setDeleteButtonEnable(true);
    }

    private void setupMultiSelectUI(){
        if(mActivity != null){
            // The views are looked up on every entry into multi-select and used without a null
            // check, so the activity layout must contain btn_cancel, layout_spinner and
            // spinner_title.
            mCancelBtn = mActivity.findViewById(R.id.btn_cancel);
            mCancelBtn.setOnClickListener(mCancelClickListener);

            mSpinnerView = mActivity.findViewById(R.id.layout_spinner);
            mSpinnerView.setOnClickListener(mMultiSelectTitleClick);
            mSpinnerTitle = (TextView)mActivity.findViewById(R.id.spinner_title);
            // Redraws the title and buttons with the count as it stands, since entering the mode
            // does not reset it.
            setMultiSelectTitle();
            setMultiSelectButtons();
        }
    }

    /*================================================================================
    * ActionBarHandler
    ================================================================================*/
    public void setActionBarHandler(ActionBarHandler bar){
        mActionBarHandler = bar;
    }

    /*================================================================================
    * Title's option item popup menu
    ================================================================================*/
    public void showTitleOptionItem(View anchor, QuickActionItem item){
        // Each call builds a new popup and replaces the stored reference, so
        // dismissTitleOptionItem closes only the most recent one.
        mTitlePopupWindow = new QuickActionPopupWindow(anchor);
        mTitlePopupWindow.setTitleColorList();
        mTitlePopupWindow.setAnimStyle(6);
        mTitlePopupWindow.addActionItem(item);
        mTitlePopupWindow.show();
    }

    public void dismissTitleOptionItem(){
        if(mTitlePopupWindow != null)
            mTitlePopupWindow.dismiss();
    }


    /*================================================================================
    * public methods
    ================================================================================*/

    public boolean isSelectAll(){
        // Also true when both values are zero, so an empty list offers deselect_all.
        return (mSelectedCount == mMaxItemCount);
    }

    public void updateMultiSelectTitleBar(){
        setMultiSelectTitle();
        setMultiSelectButtons();
    }

    public int increaseSelectedCount(){
        // At the cap, the count is returned unchanged and nothing is redrawn; with max 5 and count
        // 5, the result stays 5.
        if(mSelectedCount < mMaxItemCount) {
            mSelectedCount++;
            setMultiSelectTitle();
            setMultiSelectButtons();
        }
        return mSelectedCount;
    }

    public int decreaseSelectedCount(){
        // Never goes below zero; at zero, nothing is redrawn.
        if(mSelectedCount > 0){
            mSelectedCount--;
            setMultiSelectTitle();
            setMultiSelectButtons();
        }
        return mSelectedCount;
    }

    public int getSelectedCount(){
        return mSelectedCount;
    }

    public void setSelectedCount(int count){
        mSelectedCount = count;
    }

    /**
     * Enter or leave multi-select mode with the given item count and adapter list.
     */
    public void setMultiSelectMode(boolean multiSelect, int itemCount, ArrayList<FragItemObj.DocsFileStruct>list){
        // Mode, bound and list are stored before the branch, so isMultiSelectMode and isSelectAll
        // reflect this call even when no handler is set.
        mMode = (multiSelect) ? MODE_MULTISELECT : MODE_NORMAL;
        mMaxItemCount = itemCount;
        mAdapterList = list;

        if(multiSelect){
            if(mActionBarHandler != null)
                mActionBarHandler.enterMultiSelect();

            setupMultiSelectUI();
        }else{
            if(mActionBarHandler != null)
                mActionBarHandler.leaveMultiSelect();

            // Leaving resets the count to zero without redrawing the title, so the next entry
            // shows 0 selected.
            mSelectedCount = 0;
        }
    }

    public boolean isMultiSelectMode() {
        return (mMode == MODE_MULTISELECT);
    }

    public ArrayList<ResolveInfo> getShareAppList() {
        if(mActionBarHandler != null)
            return mActionBarHandler.getShareAppList();

        // Returns null, not an empty list, when no handler is set.
        return null;
    }

    /**
     * set action bar mode, only normal and wizard mode
     *
     * @param wizardDisplay the wizard display
     */
    public void setWizardMode(boolean wizardDisplay) {
        // Both branches set the same icon. Wizard mode swaps the title and hides every menu item,
        // and normal mode restores them. Nothing happens unless both the activity and the handler
        // are present.
        if ((mActivity != null) && (mActionBarHandler != null)) {
            if (wizardDisplay) {
                mActionBarHandler.setIcon(R.drawable.icon);
                mActionBarHandler.setTitle(R.string.wizard_title);
                mActionBarHandler.setAllMenuVisible(false);
            } else {
                mActionBarHandler.setIcon(R.drawable.icon);
                mActionBarHandler.setTitle(R.string.app_title_acer_docs);
                mActionBarHandler.setAllMenuVisible(true);
            }
        }
    }

    /**************************
     * search part
     **************************/

    private TextWatcher mControllerTextChangedListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if(mTextChangedListener != null)
                mTextChangedListener.afterTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if(mTextChangedListener != null)
                mTextChangedListener.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text hides the leading search icon and shows the close button; empty text
            // restores the icon and hides the button. setupSearchUI assigns both views before
            // attaching this watcher.
            if (s != null && s.length() > 0) {
                mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mCloseSearchBtn.setVisibility(View.VISIBLE);
            } else {
                mEditText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_actionbar_search_box_search_n, 0, 0, 0);
                mCloseSearchBtn.setVisibility(View.GONE);
            }

            if(mTextChangedListener != null)
                mTextChangedListener.onTextChanged(s, start, before, count);
        }
    };

    private View.OnClickListener mControllerCloseSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing the text runs through the watcher above, which hides this button again and
            // passes the empty text on to the caller.
            mEditText.setText("");
        }
    };

    private void setupSearchUI(boolean enable) {
        if ((mActivity != null) && (mActionBarHandler != null)) {
            // On disable, only the handler is told; the field, the watcher and the close button
            // stay as they are.
            mActionBarHandler.setSearchMode(enable);
            View v = mActionBarHandler.getActionBarView();
            if(v != null) {
                if (enable) {
                    mEditText = (KbHandleEditText) v
                            .findViewById(R.id.action_button_search_text);
                    mCloseSearchBtn = (ImageView) v
                            .findViewById(R.id.action_button_search_close);

                    // The field is cleared before the watcher is attached, so this reset does not
                    // reach the caller's watcher.
                    mEditText.setText("");
                    mEditText.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_actionbar_search_box_search_n, 0, 0, 0);
                    mEditText.addTextChangedListener(mControllerTextChangedListener);
                    mEditText.showSoftKeyBoard();
                    mCloseSearchBtn.setOnClickListener(mControllerCloseSearchClickListener);

                    if (mActionBarHandler != null)
                        mActionBarHandler.showOptionMenu(false);
                }
            }
        }
    }

    public void setSearchMode(boolean enable, TextWatcher textChangedListener){
        // The caller's watcher is stored before setupSearchUI attaches the forwarding watcher.
        // With a null watcher, text changes only toggle the icon and the close button.
        mMode = (enable) ? MODE_SEARCH : MODE_NORMAL;
        mTextChangedListener = textChangedListener;
        setupSearchUI(enable);
    }
}
