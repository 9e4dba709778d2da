/*
 * Shows the upgrade status of one app title, whose id getFragment stores in the arguments.
 * onCreateView creates and inits a CcdiClient for that title. When initCode is 0, queryStatus
 * fetches the status on a worker thread, turns it into one string and posts it back through the
 * Handler. A non-zero or thrown init shows the unknown text instead. onDestroyView de-inits the
 * client, and showStatus drops any result that arrives after the fragment has left its activity.
 */
package com.galdador.cloudbaselib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.httpclient.PremiumServiceApi;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.R;

import java.util.ArrayList;

/**
 * The premium (upgrade) page: shows the app's upgrade status as the CCD service reports it.
 */
public class PremiumFrag extends Fragment {

    private static final String TAG = "PremiumFrag";

    private String mTitleId;
    private CcdiClient mCcdiClient;
    private TextView mStatusView;
    /**
     * Bound to the Looper of the thread that constructs the fragment. showStatus relies on that
     * being the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * The title id goes into the arguments Bundle, so it survives the framework re-creating the
     * fragment and is read back in onCreateView.
     */
    public static Fragment getFragment(String titleId) {
        Fragment frag = new PremiumFrag();
        Bundle bundle = new Bundle();
        bundle.putString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", titleId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.premium_fragment, container, false);
        mStatusView = (TextView) v.findViewById(R.id.premium_status);
        // Reads back the key that getFragment wrote.
        mTitleId = getArguments().getString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        mCcdiClient = new CcdiClient(getActivity(), mTitleId);
        try {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    // Only 0 counts as success; any other code shows the unknown text.
                    if (initCode == 0) {
                        queryStatus();
                    } else if (isAdded()) {
                        mStatusView.setText(R.string.premium_status_unknown);
                    }
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(TAG, "initSDK failed", e);
            mStatusView.setText(R.string.premium_status_unknown);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        try {
            // Released together with the view because onCreateView builds a new client each time a
            // view is created.
            mCcdiClient.deInitSDK();
        } catch (AcerCloudException e) {
            L.w(TAG, "deInitSDK: " + e.getMessage());
        }
        super.onDestroyView();
    }

    private void queryStatus() {
        // The context is taken before the worker starts, because getActivity may be null by the
        // time the query returns. The application context is enough for getString.
        final Context context = getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                String text;
                try {
                    ArrayList<PremiumServiceApi.ApplicationUpgradeStatusDetail> details = mCcdiClient
                            .getApplicationUpgradeStatus(mTitleId);
                    // Only the first detail is used. A null or empty list leads to the unknown
                    // text.
                    PremiumServiceApi.ApplicationUpgradeStatusDetail d = (details == null || details.isEmpty())
                            ? null : details.get(0);
                    // Worked cases: a null detail or null status gives unknown. Status
                    // "NOT_UPGRADED" gives the not-upgraded text. Any other status with
                    // expirationDate "X" gives the expires text formatted with X. Any other status
                    // with a null or empty date gives the upgraded text.
                    if (d == null || d.status == null) {
                        text = context.getString(R.string.premium_status_unknown);
                    } else if ("NOT_UPGRADED".equals(d.status)) {
                        text = context.getString(R.string.premium_status_not_upgraded);
                    } else if (d.expirationDate != null && d.expirationDate.length() > 0) {
                        text = context.getString(R.string.premium_status_expires, d.expirationDate);
                    } else {
                        text = context.getString(R.string.premium_status_upgraded);
                    }
                } catch (AcerCloudException e) {
                    L.e(TAG, "getApplicationUpgradeStatus failed", e);
                    text = context.getString(R.string.premium_status_unknown);
                }
                // Every path, including the exception, sets text, so the view always leaves its
                // starting state once a query has run.
                showStatus(text);
            }
        }.start();
    }

    private void showStatus(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The posted update may run after the fragment was removed; isAdded skips it then.
                if (isAdded()) {
                    mStatusView.setText(text);
                }
            }
        });
    }
}
