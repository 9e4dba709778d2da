/*
 * Turns each start intent into one form-encoded feedback POST. onStartCommand builds the body on
 * the main thread and creates a fresh CcdiClient; the init callback then sends on a new thread and
 * de-initializes that client. mPending counts requests in flight: it rises before init, and every
 * path ends in done(), so the service stops itself only when the count is back to zero.
 */
package com.galdador.aop.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends the user's feedback, as FeedbackFragment hands it over, through the SDK to the CCD
 * service's OPS gateway (json/sendfeedback). With the command "uploadCcdLog" the request asks the
 * CCD service to attach its logs. Each start is one request; the service stops when all are done.
 */
public class SubmitLogService extends Service {

    private static final String LOG_TAG = "SubmitLogService";
    private static final String FEEDBACK_API = "json/sendfeedback";

    /**
     * Requests started but not yet finished; lowered and tested under the instance lock in done
     * and stopIfIdle.
     */
    private int mPending = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no feedback, so nothing is sent; the service stops only if no
        // other request is pending.
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final String titleId = intent.getStringExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
        // Every text value is URL-encoded and a missing one becomes empty, e.g. email "a b@x" is
        // sent as email=a+b%40x; uploadCcdLog is the literal true or false.
        final String postData = "appType=" + intent.getIntExtra("setAppType", 5)
                + "&titleId=" + encode(titleId)
                + "&uploadCcdLog=" + "uploadCcdLog".equals(intent.getStringExtra("command"))
                + "&email=" + encode(intent.getStringExtra("email"))
                + "&description=" + encode(intent.getStringExtra("description"));
        final CcdiClient client = new CcdiClient(this, titleId);
        // Counted before initSDK, so the done() from the callback or from the catch below always
        // has a matching increment.
        mPending++;
        try {
            client.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int initCode) {
                    // The HTTP request runs off the thread that delivers the callback, and done()
                    // follows send whether the request succeeded or not.
                    new Thread() {
                        @Override
                        public void run() {
                            send(client, postData);
                            done();
                        }
                    }.start();
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "initSDK failed, feedback not sent", e);
            // A failed init still releases its count here, so the service can stop.
            done();
        }
        return START_NOT_STICKY;
    }

    private void send(CcdiClient client, String postData) {
        // Both failures are only logged; deInitSDK is attempted even when the request failed.
        try {
            CcdiClient.HttpBaseResponse resp = client.sendInfraHttpRequest(FEEDBACK_API, postData, "POST");
            L.i(LOG_TAG, "feedback sent: errCode = " + resp.errCode + ", http = " + resp.httpResponseCode);
        } catch (AcerCloudException e) {
            L.e(LOG_TAG, "feedback not sent", e);
        }
        try {
            client.deInitSDK();
        } catch (AcerCloudException e) {
            L.w(LOG_TAG, "deInitSDK: " + e.getMessage());
        }
    }

    private synchronized void done() {
        mPending--;
        stopIfIdle();
    }

    private synchronized void stopIfIdle() {
        if (mPending <= 0) {
            stopSelf();
        }
    }

    private static String encode(String s) {
        // A null value is sent as an empty field.
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this raw-text fallback is not
            // expected to run.
            return s;
        }
    }
}
