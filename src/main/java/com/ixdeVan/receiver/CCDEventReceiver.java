/*
 * Reacts to account and logout broadcasts. When the accounts change and no AcerCloud account is
 * left, it logs out, marks the app signed out, clears the remote-files cache and deletes the
 * cached document records. A dedicated account-removed broadcast runs only the cache clearing. A
 * logout-start broadcast removes the current account unless its reason code marks the logout as
 * user-triggered. A logout-finish broadcast from the expected sender asks the settings screen to
 * show its logout-finished dialog.
 */
package com.ixdeVan.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.utility.Utils;

public class CCDEventReceiver extends BroadcastReceiver
{
    private static final String TAG = "CCDEventReceiver";

    /**
     * Empty constructor
     */
    public CCDEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            Log.i(TAG, "action = " + action);
            if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
            {
                processAccountChange(context);
            }
            // Not an else: an accounts-changed broadcast also clears the cache here.
            if (action.equals("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT") || action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
            {
                // clean up local cache data.
                Account[] acerCloudAccount = AccountManager.get(context).getAccountsByType("com.galdador.accounts.ACERCLOUD");
                // Cache data is cleared only when no account of the AcerCloud type is left on the
                // device. That means both the remote-files cache and the CacheProvider "docs"
                // rows, deleted with no selection.
                if (acerCloudAccount.length == 0) {
                    Log.w(TAG, "no AcerCloud account,delete cache");
                    Sys.clearRemoteFilesCache(context);
                    Uri uri = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
                    context.getContentResolver().delete(uri,null,null);
                } else {
                    Log.w(TAG, "AcerCloud account exist,don't delete cache data");
                }
            }
            else if (action.equals("com.galdador.aop.action.LOGOUT_START"))
            {
                // when the logout is not triggered by the user, remove the
                // current account.
                int reasonCode = intent.getIntExtra("com.galdador.aop.extra.LOGOUT_REASON_CODE", 1);
                if (reasonCode != 1)
                {
                    Log.i(TAG, "receive com.galdador.aop.action.LOGOUT_START, logout reason: "
                            + reasonCode + ", account will be removed.");
                    Utils.removeCurrentAccount(context);
                }
                else
                {
                    Log.i(TAG, "receive com.galdador.aop.action.LOGOUT_START, logout reason: "
                            + reasonCode + ", logout is triggered by user, won't remove account.");
                }
            }
            else if (action.equals("com.galdador.aop.action.LOGOUT_FINISH"))
            {
                Log.i(TAG, "receive com.galdador.aop.action.ACTION_LOGOUT_FINISH");
                String logoutSender = intent.getStringExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME");
                Log.i(TAG, "ACTION_LOGOUT_FINISH sender: " + logoutSender);
                boolean isShowLogoutToast = false;
                // The expected sender depends on portal mode: "com.galdador.ccd" when the portal
                // is in use, otherwise this app's own package. Both comparisons return false for a
                // null sender, so no dialog is requested.
                if(com.galdador.aop.util.belvolia.Utils.isUsePortal(context))
                {                    
                    isShowLogoutToast = ("com.galdador.ccd".equals(logoutSender));
                }
                else
                {
                    isShowLogoutToast = (context.getPackageName().equals(logoutSender));
                }
                if( isShowLogoutToast )
                {
                    // ask the settings screen to show the logout finish dialog
                    Intent showDlgIntent = new Intent("com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG");
                    context.sendBroadcast(showDlgIntent);
                }
            }
        }
    }

    /**
     * Runs before the cache-clearing block in onReceive. It does nothing while at least one
     * AcerCloud account exists. Otherwise it logs out through AccountApi and stores the signed-out
     * state.
     */
    private void processAccountChange(Context context)
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.galdador.accounts.ACERCLOUD");
        if (accounts.length == 0)
        {
            AccountApi accountApi = new AccountApi(context);
            accountApi.logout();
            // if no account, set as logout status.
            Utils.setAcerDocsSignIn(context, false);
        }
    }
}
