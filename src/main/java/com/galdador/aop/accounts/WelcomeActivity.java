/*
 * Runs the sign-in flow started by showWelcome. onCreate builds slides from the caller's items,
 * wires the form and starts SDK init, which releases a latch when it reports back. signIn reads
 * the fields on the UI thread; a worker thread waits on the latch, logs in, links the device if
 * needed and posts the code to onSignInResult. The client is created in onCreate and
 * de-initialised in onDestroy.
 */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The welcome screen of AccountApi.showWelcome: the caller's banner slides, then a sign-in through
 * CcdiClient. It returns Activity.RESULT_OK once signed in with this device linked; leaving it any
 * other way returns AccountApi.RESULT_CANCELED_BY_USER. A refused sign-in is shown and the screen
 * stays.
 */
public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";

    private CcdiClient mCcdiClient = null;
    /**
     * Released once SDK init reports back or throws. login waits on it, so a tap made before init
     * finishes does not reach the client early.
     */
    private final CountDownLatch mInitDone = new CountDownLatch(1);

    private View mForm;
    private EditText mAccountId;
    private EditText mPassword;
    private TextView mMessage;
    private Button mSubmit;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so every exit other than the success path of onSignInResult reports
        // RESULT_CANCELED_BY_USER.
        setResult(AccountApi.RESULT_CANCELED_BY_USER);
        setContentView(R.layout.aop_welcome_activity);

        ViewGroup slides = (ViewGroup) findViewById(R.id.aop_welcome_slides);
        // Unchecked cast of the Serializable extra back to the ArrayList that AccountApi put in.
        // It is null when the caller passed no slides.
        ArrayList<AccountApi.BannerItem> items =
                (ArrayList<AccountApi.BannerItem>) getIntent().getSerializableExtra(AccountApi.EXTRA_SLIDES);
        if (items != null) {
            for (AccountApi.BannerItem item : items) {
                slides.addView(createSlide(slides, item));
            }
        }

        mForm = findViewById(R.id.aop_welcome_form);
        mAccountId = (EditText) findViewById(R.id.aop_welcome_account_id);
        mPassword = (EditText) findViewById(R.id.aop_welcome_password);
        mMessage = (TextView) findViewById(R.id.aop_welcome_message);
        mSubmit = (Button) findViewById(R.id.aop_welcome_submit);
        final View openSignIn = findViewById(R.id.aop_welcome_open_sign_in);
        openSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn.setVisibility(View.GONE);
                mForm.setVisibility(View.VISIBLE);
            }
        });
        if (getIntent().getBooleanExtra(AccountApi.EXTRA_OPEN_SIGN_IN, false)) {
            // Runs the listener registered just above, hiding the button and showing the form, so
            // both paths share one code path. It must stay after setOnClickListener.
            openSignIn.performClick();
        }
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    L.i(TAG, "initSDK result = " + initCode);
                    // Counts down whatever initCode is, so login proceeds after any init outcome
                    // and leaves the client to report failures.
                    mInitDone.countDown();
                }
            }, true);
        } catch (AcerCloudException e) {
            L.e(TAG, "initSDK failed", e);
            // Also released on a thrown init, so login does not sit out the full 30-second wait.
            mInitDone.countDown();
        }
    }

    /** itemType 0: logo and app name; otherwise a title and a description. */
    private View createSlide(ViewGroup parent, AccountApi.BannerItem item) {
        LayoutInflater inflater = getLayoutInflater();
        View view;
        // Header slides get logo and app name; any other itemType value, not just 1, gets the
        // title-and-description layout.
        if (item.itemType == 0) {
            view = inflater.inflate(R.layout.aop_welcome_header, parent, false);
            ((ImageView) view.findViewById(R.id.aop_welcome_logo)).setImageResource(item.icon_id);
            ((TextView) view.findViewById(R.id.aop_welcome_app_name)).setText(item.title_string_id);
        } else {
            view = inflater.inflate(R.layout.aop_welcome_slide, parent, false);
            ((TextView) view.findViewById(R.id.aop_welcome_slide_title)).setText(item.title_string_id);
            ((TextView) view.findViewById(R.id.aop_welcome_slide_description)).setText(item.description_string_id);
        }
        return view;
    }

    private void signIn() {
        final String accountId = mAccountId.getText().toString().trim();
        final String password = mPassword.getText().toString();
        // Disabled so only one sign-in thread runs at a time. It is re-enabled only on failure,
        // since success finishes the activity.
        mSubmit.setEnabled(false);
        mMessage.setText(R.string.aop_welcome_signing_in);
        new Thread() {
            @Override
            public void run() {
                final int result = login(accountId, password);
                // Views may only be touched on the UI thread, hence the result is posted back with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSignInResult(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Logs in, then links this device when it is not linked yet. Returns the first negative code,
     * or CcdiClient.ERROR_CODE_RPC_LAYER when the SDK could not be used.
     */
    private int login(String accountId, String password) {
        try {
            // Waits at most 30 seconds for init. On timeout the same code as an SDK exception is
            // returned.
            if (!mInitDone.await(30, TimeUnit.SECONDS)) {
                return CcdiClient.ERROR_CODE_RPC_LAYER;
            }
            int result = mCcdiClient.login(accountId, password, true, false);
            if (result >= 0 && !mCcdiClient.isDeviceLinked()) {
                // Example: a smallestScreenWidthDp of 600 gives "Tablet" and 599 gives "Phone".
                // The name joins manufacturer and model with a space.
                String deviceClass = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "Tablet" : "Phone";
                // result is replaced by linkDevice's code, so a failed link fails the sign-in even
                // though login itself succeeded.
                result = mCcdiClient.linkDevice(Build.MANUFACTURER + " " + Build.MODEL, deviceClass, true);
            }
            L.i(TAG, "sign-in result = " + result);
            return result;
        } catch (AcerCloudException e) {
            L.e(TAG, "sign-in failed", e);
            return CcdiClient.ERROR_CODE_RPC_LAYER;
        } catch (InterruptedException e) {
            return CcdiClient.ERROR_CODE_RPC_LAYER;
        }
    }

    private void onSignInResult(int result) {
        // Zero counts as success, like any non-negative code.
        if (result >= 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The string resource takes the numeric code as its format argument, and the form
            // stays open for another try.
            mMessage.setText(getString(R.string.aop_welcome_sign_in_failed, result));
            mSubmit.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with initSDK from onCreate and runs on every exit, including finish after
            // success. A failure is only logged.
            mCcdiClient.deInitSDK();
        } catch (AcerCloudException e) {
            L.e(TAG, "deInitSDK failed", e);
        }
    }
}
