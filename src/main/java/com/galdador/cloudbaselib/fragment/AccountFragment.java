/*
 * Shows the signed-in CCD account and runs sign-out. onCreateView fills in the name and keeps the
 * sign-out button disabled until the SDK init answers or throws. signOut then shows a
 * non-cancelable progress dialog, registers a one-shot receiver, and does the logout and account
 * removal on a worker thread. The receiver removes itself, dismisses the progress dialog and shows
 * a final dialog whose OK finishes the activity. onDestroy unregisters the receiver, dismisses the
 * dialog and de-inits the SDK, so a destroyed fragment leaves no receiver or window behind.
 */
package com.galdador.cloudbaselib.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * The account page: the signed-in account and sign-out. Signing out logs out of the CCD service,
 * removes the Android account and announces the end with com.galdador.aop.action.LOGOUT_FINISH
 * naming this app, on which the app's CCDEventReceiver sends ACTION_SETTING_LOGOUT_FINISH_DIALOG.
 * That broadcast ends the wait here: the user is told and the dashboard closes.
 */
public class AccountFragment extends Fragment {

    private static final String TAG = "AccountFragment";
    /**
     * The action the receiver waits for. It is not sent from this class; it arrives after the
     * LOGOUT_FINISH broadcast sent below.
     */
    private static final String ACTION_SETTING_LOGOUT_FINISH_DIALOG =
            "com.galdador.cloudbaselib.action.ACTION_SETTING_LOGOUT_FINISH_DIALOG";

    /**
     * Captured in onCreateView and used to register, unregister and finish, so registration and
     * unregistration always go through the same Context.
     */
    private Activity mAttachedActivity;
    private CcdiClient mCcdiClient;
    private Button mSignOutButton;
    private Dialog mProgressDialog;
    /**
     * Non-null exactly while the receiver is registered. Both register and unregister test it, so
     * neither runs twice.
     */
    private BroadcastReceiver mLogoutFinishReceiver;

    public AccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAttachedActivity = getActivity();
        View v = inflater.inflate(R.layout.account_fragment, container, false);
        // Null when no account of ACCOUNT_TYPE exists, in which case the label is left empty.
        String name = Sys.getAcerCloudId(mAttachedActivity);
        ((TextView) v.findViewById(R.id.account_name)).setText(name == null ? "" : name);
        mSignOutButton = (Button) v.findViewById(R.id.account_sign_out);
        // Stays disabled until initSDK answers, so logout is never called on a client that is
        // still initializing.
        mSignOutButton.setEnabled(false);
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        // The title id is looked up from this app's package name. The same client serves the
        // signOut thread and is released in onDestroy.
        mCcdiClient = new CcdiClient(mAttachedActivity,
                Sys.getTitleIdByPackageName(mAttachedActivity.getPackageName()));
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    L.i(TAG, "initSDK result = " + initCode);
                    // Signing out is offered whatever the result: the Android account goes anyway.
                    mSignOutButton.setEnabled(true);
                }
            }, false);
        } catch (AcerCloudException e) {
            // A thrown init enables sign-out just like a non-zero initCode does.
            L.e(TAG, "initSDK failed", e);
            mSignOutButton.setEnabled(true);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, so a late broadcast cannot show a dialog for a destroyed
        // fragment. Dismissing the progress dialog next keeps its window from outliving the
        // activity.
        unregisterLogoutFinishReceiver();
        dismissProgressDialog();
        try {
            mCcdiClient.deInitSDK();
        } catch (AcerCloudException e) {
            L.w(TAG, "deInitSDK: " + e.getMessage());
        }
        super.onDestroy();
    }

    private void signOut() {
        // Disabling the button stops a second tap from starting a second logout thread. Nothing
        // here enables it again; the page ends through the finish dialog.
        mSignOutButton.setEnabled(false);
        mProgressDialog = Sys.showProgressDialog(mAttachedActivity, null,
                getString(R.string.signing_out), false);
        mProgressDialog.show();
        // The receiver is registered before the thread starts, so the finish broadcast cannot
        // arrive while no receiver exists.
        registerLogoutFinishReceiver();

        // The worker uses the application context for AccountManager and the broadcast, so it does
        // not depend on the activity staying alive.
        final Context context = mAttachedActivity.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    // A failing or throwing logout does not stop the steps below. The local
                    // accounts are still removed and the finish broadcast is still sent.
                    L.i(TAG, "logout result = " + mCcdiClient.logout());
                } catch (AcerCloudException e) {
                    L.e(TAG, "logout failed", e);
                }
                AccountManager am = AccountManager.get(context);
                // Every account of the type is removed, not only the one shown. When there is none
                // the array is empty and the loop does nothing.
                for (Account account : am.getAccountsByType(Sys.ACCOUNT_TYPE)) {
                    am.removeAccountExplicitly(account);
                }
                Intent finish = new Intent("com.galdador.aop.action.LOGOUT_FINISH");
                // setPackage limits delivery to receivers inside this app.
                finish.setPackage(context.getPackageName());
                // The extra names this app as the package that signed out.
                finish.putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", context.getPackageName());
                context.sendBroadcast(finish);
            }
        }.start();
    }

    private void registerLogoutFinishReceiver() {
        if (mLogoutFinishReceiver != null) {
            return;
        }
        mLogoutFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself first, so a repeated broadcast cannot show a
                // second dialog.
                unregisterLogoutFinishReceiver();
                dismissProgressDialog();
                QuestionDialog dialog = new QuestionDialog(mAttachedActivity, true);
                dialog.setDialogTitle(R.string.signed_out_title);
                dialog.setDialogMessage(R.string.signed_out_message);
                dialog.setDialogLeftBtnText(R.string.ok);
                // The dialog cannot be cancelled, so it closes only through OK, which always
                // finishes the activity.
                dialog.setCancelable(false);
                dialog.setLeftBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAttachedActivity.finish();
                    }
                });
                dialog.show();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SETTING_LOGOUT_FINISH_DIALOG);
        // API 33 added the export flag for runtime receivers. On 33 and later the receiver is
        // registered as not exported, so broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            mAttachedActivity.registerReceiver(mLogoutFinishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mAttachedActivity.registerReceiver(mLogoutFinishReceiver, filter);
        }
    }

    private void unregisterLogoutFinishReceiver() {
        if (mLogoutFinishReceiver != null) {
            // Unregisters through the same activity it was registered with.
            mAttachedActivity.unregisterReceiver(mLogoutFinishReceiver);
            mLogoutFinishReceiver = null;
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a repeated call does
        // nothing.
        mProgressDialog = null;
    }
}
