/*
 * Drives the support action bar and options menu of one activity across three looks: normal title
 * and logo, a custom multi-select view, and a custom search view. createActionMenu puts the
 * overflow items and search in group 0, share and delete in group 1, and the progress item in
 * group 2. Whole looks can therefore be toggled with setGroupVisible plus a few explicit findItem
 * calls. setMenu and createActionMenu must run before any method that reads mMenu without a null
 * check. The set...Visible flags are only stored and take effect on the next updateMenu, while the
 * share submenu is rebuilt for each selected file.
 */
package com.ixdeVan.utility;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.common.FragItemObj;

import java.util.ArrayList;

public class ActionBarHandler {

	/**
	 * The share-app items get their own group, apart from groups 0, 1 and 2, so group toggles
	 * never touch them.
	 */
	public static final int SHARE_MENU_GROUP_ID = Integer.MAX_VALUE;

	private ActionBarActivity mActivity;
	private ActionBar mActionBar;
	private View mMultiSelectView;
	private View mSearchView;

	private SubMenu mShareSubMenu;

	private Menu mMenu;
	private boolean mLoadingVisible = false;
	private boolean mSelectItemVisible = true;
	private boolean mSortByNameVisible = true;
	private boolean mSortByDateVisible = true;

	/**
	 * Filled by setShareMenuSubItem. The position of each entry matches the offset of its menu
	 * item id from Def.MENU_ITEM_SHARE_MENU_BEGIN.
	 */
	ArrayList<ResolveInfo> mShareAppInfoList = null;

	/**
	 * At construction mMenu is still null. showOptionMenu therefore does nothing, and
	 * showNormalView only records that loading is hidden.
	 */
	public ActionBarHandler(ActionBarActivity activity) {
		mActivity = activity;
		mActionBar = mActivity.getSupportActionBar();
		mMultiSelectView = mActivity.getLayoutInflater().inflate(
				R.layout.action_multiselect, null);
		mSearchView = mActivity.getLayoutInflater().inflate(
				R.layout.action_search_area, null);
		showOptionMenu();
		showNormalView();
	}

	public void setMenu(Menu menu) {
		mMenu = menu;
	}

	/**
	 * Only group 0 is toggled. The progress item (group 2) and share/delete (group 1) keep their
	 * own visibility.
	 */
	public void showOptionMenu(boolean value) {
		if (mMenu != null) {
			// group 0 holds the default menu items
			mMenu.setGroupVisible(0, value);
		}
	}

	/**
	 * Clearing the up and custom-view flags and then setting title, home and logo undoes both the
	 * multi-select and search layouts. Hiding the loading indicator on each return also clears a
	 * stale spinner.
	 */
	private void showNormalView() {
		if (mActionBar != null) {
			// reset display options
			mActionBar.setDisplayOptions(0,
					ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			// then enable displaying title, home and logo
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);

			mActionBar.setTitle(R.string.app_title_acer_docs);
			mActionBar.setIcon(R.drawable.icon);
			mActionBar.setBackgroundDrawable(mActivity.getResources()
					.getDrawable(R.drawable.ic_actionbar_bg));
			setLoadingVisible(false);
		}
	}

	/**
	 * Unlike showNormalView, this does not check mActionBar for null.
	 */
	private void showMultiSelectView() {
		// reset display options
		mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_USE_LOGO);
		// enable displaying custom view
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		mActionBar.setBackgroundDrawable(mActivity.getResources().getDrawable(
				R.drawable.btn_longpress_bg));
		mActionBar.setCustomView(mMultiSelectView);
	}

	/**
	 * mMenu must already hold the items from createActionMenu, or findItem returns null here.
	 * Group 0 is hidden, leaving share and delete as the actions.
	 */
	public void enterMultiSelect() {
		showMultiSelectView();
		showOptionMenu(false);
		mMenu.findItem(Def.MENU_ITEM_SHARE).setVisible(true);
		mMenu.findItem(Def.MENU_ITEM_DELETE).setVisible(true);
	}

	public void leaveMultiSelect() {
		showNormalView();
		showOptionMenu(true);
		mMenu.findItem(Def.MENU_ITEM_SHARE).setVisible(false);
		mMenu.findItem(Def.MENU_ITEM_DELETE).setVisible(false);
	}

	public void createActionMenu() {
		// Action bar for refresh
		MenuItem refreshItem = mMenu
				.add(2,
						Def.MENU_ITEM_PROGRESS, 0,
						R.string.refresh)
				.setVisible(true);
		// The refresh item shows the R.layout.progress view in place of an icon;
		// setLoadingVisibility drives it through Sys.showProgressbar.
		MenuItemCompat.setShowAsAction(refreshItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setActionView(refreshItem, R.layout.progress);

		// Action bar for Search
		MenuItem searchAction = mMenu
				.add(0,
						Def.MENU_ITEM_SEARCH, 0,
						R.string.ab_search)
				.setIcon(R.drawable.ic_actionbar_search_n);
		// Only tablets get SHOW_AS_ACTION_ALWAYS for search.
		if (Sys.isTablet(mActivity)) {
			MenuItemCompat.setShowAsAction(searchAction,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		// Action bar for over flow
		mMenu
				.add(0,
						Def.MENU_ITEM_SELECT_ITEM, 0,
						R.string.ab_select_item)
				.setVisible(true);

		mMenu
				.add(0,
						Def.MENU_ITEM_SORTBY_NAME, 0,
						R.string.ab_sort_by_name).setVisible(true);

		mMenu
				.add(0,
						Def.MENU_ITEM_SORTBY_DATE, 0,
						R.string.ab_sort_by_date).setVisible(true);

		mMenu
				.add(0,
						Def.MENU_ITEM_REFRESH, 0,
						R.string.ab_refresh).setVisible(true);

		mMenu
				.add(0,
						Def.MENU_ITEM_SETTINGS, 0,
						R.string.ab_settings).setVisible(true);

		// Action bar for action
		mShareSubMenu = mMenu.addSubMenu(1,
				Def.MENU_ITEM_SHARE, 0, R.string.ab_share).setIcon(
				R.drawable.sel_action_share);
		// Share is a submenu rather than a plain item, so setShareMenuSubItem can fill it with the
		// apps able to receive the chosen file.
		MenuItemCompat.setShowAsAction(mShareSubMenu.getItem(),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		MenuItem removeItem = mMenu.add(1,
				Def.MENU_ITEM_DELETE, 0,
				R.string.ab_remove);
		removeItem.setIcon(R.drawable.sel_action_delete);
		MenuItemCompat.setShowAsAction(removeItem,
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * true restores the normal bar and group 0, and false hides group 0. Search is also switched
	 * directly by id each time.
	 */
	public void setAllMenuVisible(boolean value) {
		if (value) {
			showNormalView();
			showOptionMenu(true);
			MenuItem searchAction = mMenu
					.findItem(Def.MENU_ITEM_SEARCH);
			if (searchAction != null) {
				searchAction.setVisible(true);
			}
		} else {
			showOptionMenu(false);
			MenuItem searchAction = mMenu
					.findItem(Def.MENU_ITEM_SEARCH);
			if (searchAction != null) {
				searchAction.setVisible(false);
			}
		}
	}

	public void setLoadingVisible(boolean value) {
		mLoadingVisible = value;
		setLoadingVisibility();
	}

	/**
	 * This does nothing until setMenu has been called. The stored mLoadingVisible is applied when
	 * setLoadingVisible next runs.
	 */
	private void setLoadingVisibility() {
		if (mMenu != null) {
			Sys.showProgressbar(
					mMenu.findItem(Def.MENU_ITEM_PROGRESS),
					R.id.action_progress_loading, mLoadingVisible);
		}
	}

	public void showOptionMenu() {
		if (mMenu == null) {
		}
	}

	public void setSelectItemVisible(boolean visible) {
		mSelectItemVisible = visible;
	}

	public void setSortByNameVisible(boolean visible) {
		mSortByNameVisible = visible;
	}

	public void setSortByDateVisible(boolean visible) {
		mSortByDateVisible = visible;
	}

	public void setShareEnable(boolean enable) {
		mMenu.findItem(Def.MENU_ITEM_SHARE).setEnabled(enable);
	}

	public ArrayList<ResolveInfo> getShareAppList() {
		return mShareAppInfoList;
	}

	/**
	 * The submenu is cleared first, so entries never build up across selections. If three apps can
	 * receive the file, they get ids MENU_ITEM_SHARE_MENU_BEGIN, +1 and +2 in list order. A null
	 * or empty list leaves the submenu empty.
	 */
	public void setShareMenuSubItem(FragItemObj.DocsFileStruct item) {
		mShareSubMenu.clear();
		mShareAppInfoList = Utils.querySendIntentActivities(mActivity,
				item.getFullName());
		PackageManager pm = mActivity.getPackageManager();
		if (mShareAppInfoList != null && mShareAppInfoList.size() > 0) {
			for (int i = 0; i < mShareAppInfoList.size(); i++) {
				ResolveInfo info = mShareAppInfoList.get(i);
				// share app item ids start at 11
				MenuItem shareAppItem = mShareSubMenu.add(SHARE_MENU_GROUP_ID,
						Def.MENU_ITEM_SHARE_MENU_BEGIN + i, 0, info
								.loadLabel(pm).toString());
				shareAppItem.setIcon(info.loadIcon(pm));
			}
		}
	}

	public void setDeleteEnable(boolean enable) {
		mMenu.findItem(Def.MENU_ITEM_DELETE).setEnabled(enable);
	}

	/**
	 * Applies the flags saved by the setters and the loading state, and always hides share and
	 * delete, as for the non-multi-select state.
	 */
	public void updateMenu() {
		mMenu.findItem(Def.MENU_ITEM_SELECT_ITEM).setVisible(
				mSelectItemVisible);
		mMenu.findItem(Def.MENU_ITEM_SORTBY_NAME).setVisible(
				mSortByNameVisible);
		mMenu.findItem(Def.MENU_ITEM_SORTBY_DATE).setVisible(
				mSortByDateVisible);
		mMenu.findItem(Def.MENU_ITEM_PROGRESS)
				.setVisible(mLoadingVisible);
		mMenu.findItem(Def.MENU_ITEM_SHARE).setVisible(false);
		mMenu.findItem(Def.MENU_ITEM_DELETE).setVisible(false);
	}

	/**
	 * Returns whichever custom view was set last, the multi-select or the search layout.
	 */
	public View getActionBarView() {
		return mActionBar.getCustomView();
	}

	public void setTitle(int resId) {
		mActionBar.setTitle(resId);
	}

	public void setIcon(int resId) {
		mActionBar.setIcon(resId);
	}

	/**
	 * The home button is enabled only in search mode, where a transparent icon and the custom
	 * search view replace the title.
	 */
	public void setSearchMode(boolean isSearch) {
		mActionBar.setHomeButtonEnabled(isSearch);

		if (isSearch) {
			// reset display options
			mActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_HOME);
			// then enable displaying custom view with home, up and logo
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_USE_LOGO);
			mActionBar.setIcon(android.R.color.transparent);
			mActionBar.setCustomView(mSearchView);
		} else {
			// Leaving search restores the normal bar and group 0 but does not reapply the flags
			// that updateMenu uses.
			showNormalView();
			showOptionMenu(true);
		}
	}
}
