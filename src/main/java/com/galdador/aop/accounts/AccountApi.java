/*
 * Public entry point an app uses to sign a user in through a welcome screen and to sign out.
 * showWelcome passes the slides and the open-sign-in flag to WelcomeActivity as Intent extras, and
 * the outcome comes back through the caller's onActivityResult. logout drives a CcdiClient of its
 * own through init, logout and de-init.
 */
package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Account entry points of the SDK: the welcome and sign-in screen, and sign-out.
 */
public class AccountApi {

    private static final String TAG = "AccountApi";

    /** Result code of the welcome screen when the user backs out without signing in. */
    public static final int RESULT_CANCELED_BY_USER = 194;

    /**
     * Extra keys shared with WelcomeActivity, which reads them back. They are package-private, so
     * only this package uses them.
     */
    static final String EXTRA_SLIDES = "com.galdador.aop.extra.WELCOME_SLIDES";
    static final String EXTRA_OPEN_SIGN_IN = "com.galdador.aop.extra.OPEN_SIGN_IN";

    /**
     * One page of the welcome screen. The ids are resources of the calling app. It travels in the
     * Intent of the welcome screen, hence Serializable.
     */
    public static class BannerItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /** 0: header with the app name (title_string_id) and logo (icon_id); 1: text slide. */
        public int itemType;
        public int title_string_id;
        /**
         * Shown only for slides whose itemType is not 0; header slides ignore it.
         */
        public int description_string_id;
        /**
         * Used only by header slides (itemType 0); text slides ignore it.
         */
        public int icon_id;
    }

    private final Context mContext;

    /**
     * showWelcome casts this context to Activity, so an instance used for it must be built with an
     * Activity; logout works with any Context.
     */
    public AccountApi(Context context) {
        mContext = context;
    }

    /**
     * Starts the welcome screen for result on the Activity this was built with. The result is
     * Activity.RESULT_OK once signed in with this device linked, or RESULT_CANCELED_BY_USER.
     * openSignInIfNoAccount shows the sign-in form at once instead of behind the slides' button.
     */
    public void showWelcome(int requestCode, boolean openSignInIfNoAccount, ArrayList<BannerItem> slides) {
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        // A null list is allowed. WelcomeActivity then shows no slides.
        intent.putExtra(EXTRA_SLIDES, slides);
        intent.putExtra(EXTRA_OPEN_SIGN_IN, openSignInIfNoAccount);
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    /**
     * Signs out of the CCD service. It returns at once (callers include BroadcastReceivers); the
     * SDK is initialised, the logout runs on a worker thread and its result is only logged.
     */
    public void logout() {
        // Uses the application context because the client and its worker thread can outlive the
        // caller, for example a BroadcastReceiver that has already returned.
        final CcdiClient client = new CcdiClient(mContext.getApplicationContext());
        try {
            client.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    // A new thread lets onResult return at once, whatever thread delivers it.
                    // initCode is not checked, so logout is attempted even after a failed init.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                L.i(TAG, "logout result = " + client.logout());
                                client.deInitSDK();
                            } catch (AcerCloudException e) {
                                L.e(TAG, "logout failed", e);
                            }
                        }
                    }.start();
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(TAG, "logout: SDK init failed", e);
        }
    }
}
