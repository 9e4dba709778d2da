/*
 * On launch, checks whether a cloud account is already signed in; if so it shows a toast, then
 * closes. Otherwise it builds a list of welcome slides and hands them to AccountApi.showWelcome.
 * That flow's result comes back through onActivityResult. Codes 196, 195 and cancel close the
 * screen, while RESULT_OK starts a background thread that sets mAddAccount and initializes a
 * CcdiClient. The SDK init listener then, unless it reports -8, registers the signed-in user with
 * AccountManager on another background thread and finishes the activity on the UI thread;
 * onDestroy releases the client.
 */
package com.ixdeVan.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.utility.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePageActivity extends Activity {

    private final static String TAG = "WelcomePage";
    /**
     * Request code given to showWelcome and matched in onActivityResult to recognise the welcome
     * flow's result.
     */
    private final int REQUEST_WELCOMEPAGE = 5;

    /**
     * Set just before initSDK on the RESULT_OK path and read then cleared by the init listener, so
     * an account is registered only after the welcome flow succeeded.
     */
    private boolean mAddAccount = false;
    /**
     * Created lazily by initSDK, read by addAccount for the user name and ids, and released with
     * deInitSDK in onDestroy.
     */
    private CcdiClient mCcdiClient = null;
    private Activity mActivity  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        boolean isSignedInCcd = Sys.isSignedInAcerCloud(getApplicationContext());
        if (isSignedInCcd) {
            Log.i(TAG, "Close welcome since account has signed in.");
            Toast.makeText(mActivity, getString(R.string.message_cannot_add_account), Toast.LENGTH_LONG).show();
            finish();
        } else {
            // False is forwarded unchanged as showWelcome's openSignInIfNoAccount argument.
            startWelcomeActivity(false);
        }
    }

    private void startWelcomeActivity(boolean openSignInIfNoAccount){
        // The slide list holds one head item of type 0 (app name and logo) followed by three
        // type-1 items, each pairing a title with a description; insertion order is the order
        // passed to showWelcome.
        ArrayList<AccountApi.BannerItem> listPageSlides = new ArrayList<>();
        AccountApi.BannerItem head = new AccountApi.BannerItem();
        head.itemType = 0;
        head.title_string_id = R.string.app_name;
        head.icon_id = R.drawable.ic_docs_logo;
        listPageSlides.add(head);

        AccountApi.BannerItem pageSlide1 = new AccountApi.BannerItem();
        pageSlide1.itemType = 1;
        pageSlide1.title_string_id = R.string.app_name;
        pageSlide1.description_string_id = R.string.welcome_descript_sign_in;
        listPageSlides.add(pageSlide1);

        AccountApi.BannerItem pageSlide2 = new AccountApi.BannerItem();
        pageSlide2.itemType = 1;
        pageSlide2.title_string_id = R.string.welcome_title_synchronization;
        pageSlide2.description_string_id = R.string.welcome_descript_access_office_docs;
        listPageSlides.add(pageSlide2);

        AccountApi.BannerItem pageSlide3 = new AccountApi.BannerItem();
        pageSlide3.itemType = 1;
        pageSlide3.title_string_id = R.string.welcome_title_synchronization;
        pageSlide3.description_string_id = R.string.welcome_descript_edit_office_doc;
        listPageSlides.add(pageSlide3);

        AccountApi accountApi = new AccountApi(this);
        accountApi.showWelcome(REQUEST_WELCOMEPAGE, openSignInIfNoAccount, listPageSlides);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "WelcomePageActivity.onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "WelcomePageActivity.onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client exists only once the RESULT_OK path has run initSDK; a deInitSDK failure is
        // only printed, and the reference is cleared either way.
        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
            mCcdiClient = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);
        switch(requestCode){
            case REQUEST_WELCOMEPAGE:
                // The welcome flow's result code is passed on unchanged as this activity's result
                // before any branch runs.
                setResult(resultCode);
                // Codes 196 and 195 and a user cancel just close; RESULT_OK goes on to SDK setup;
                // any other code leaves the activity open.
                if (resultCode == 196) {
                    finish();
                } else if (resultCode == 195) {
                    finish();
                } else if (resultCode == AccountApi.RESULT_CANCELED_BY_USER) {
                    finish();
                } else if (resultCode == Activity.RESULT_OK) {
                    // SDK setup runs off the UI thread, and the flag is set first so the init
                    // listener knows to register the account.
                    new Thread(){
                        @Override
                        public void run() {
                            mAddAccount = true;
                            initSDK();
                        }
                    }.start();
                }
                break;
            default:
                break;
        }
    }

    private void initSDK() {
        // Once a client exists, further calls do nothing.
        if (mCcdiClient == null) {
            try {
                mCcdiClient = new CcdiClient(mActivity);
                mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
                // No init callback will come to close the screen, so it closes here.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
            }
        }
    }

    private CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int resultCode) {
            L.i(TAG, "CcdiClient initSDK result is " + resultCode);
            // -8: storage permission denied
            if (resultCode == -8) {
                // On -8 the permission dialog is shown and the activity is not finished here.
                IxdeVanActivity.showStoragePermissionDeniedDialog(mActivity);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        // The flag is cleared after the attempt, so a later init callback does not
                        // register the account again.
                        if(mAddAccount) {
                            addAccount();
                        }
                        mAddAccount = false;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.finish();
                            }
                        });

                    }
                }.start();
            }
        }
    };

    /**
     * Reads the user name, user id and device id from the client; if any call throws, the
     * remaining values stay null or 0, which fails the check below, so nothing is registered.
     */
    private void addAccount() {
        String acerID = null;
        long userID = 0;
        long deviceID = 0;
        try {
            acerID = mCcdiClient.getUserName();
            userID = mCcdiClient.getUserId();
            deviceID = mCcdiClient.getDeviceId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }

        // All three values must be present: a non-empty name and nonzero user and device ids.
        if (!TextUtils.isEmpty(acerID) && userID != 0 && deviceID != 0) {
            Account account = new Account(acerID, "com.galdador.accounts.ACERCLOUD");
            AccountManager am = AccountManager.get(getApplicationContext());

            // The ids are stored as one JSON string, e.g. {"USER_ID":12,"DEVICE_ID":34}, in the
            // account's user data; the account has no password.
            JSONObject accountIds = new JSONObject();
            try {
                accountIds.putOpt("USER_ID", userID);
                accountIds.putOpt("DEVICE_ID", deviceID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle userData = new Bundle();
            if (accountIds != null) {
                userData.putString("com.galdador.ccd.extra.ACCOUNT_SHARED", accountIds.toString());
            }
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added; the sign-in flag below is set either way.
            boolean accountCreated = am.addAccountExplicitly(account, null, userData);
            Log.i(TAG, "addAccount() accountCreated = " + accountCreated);
            Utils.setAcerDocsSignIn(mActivity, true);

        } else {
            L.e(TAG, "necessory information is invalid.");
        }
    }
}
