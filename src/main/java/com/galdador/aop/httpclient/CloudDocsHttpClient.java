/*
 * Sends authenticated HTTP requests to the docs service on the CCD's local HTTP endpoint. The
 * public methods only build the path and query and hand them to request. request opens the
 * connection, adds the user, session and ticket headers, optionally streams a file body, reads the
 * reply and records the status in shared per-instance state.
 */
package com.galdador.aop.httpclient;

import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Synchronous calls to the docs service behind the CCD's local HTTP (the url prefix, session handle
 * and service ticket of {@link CcdiClient#getLocalHttpInfo}). Call it off the UI thread. Paths
 * arrive already URL-encoded ('/' kept, spaces as %20); compId and revision arrive raw. Each call
 * returns the response body on a 2xx status and null otherwise; {@link #getHttpResponseCode()}
 * then gives the status, -1 when no request could be made, or -101 on a socket timeout.
 */
public class CloudDocsHttpClient {
    private static final String TAG = "CloudDocsHttpClient";

    /**
     * Negative like -1, so it cannot clash with a real HTTP status.
     */
    private static final int SOCKET_TIMEOUT = -101;

    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    /**
     * 60000 ms, applied to both connect and read.
     */
    private static final int TIMEOUT = 60 * 1000;

    private final String mUrlPrefix;
    private final String mSessionHandle;
    private final String mServiceTicket;
    private final String mUserId;
    /**
     * Each call resets it first, so it reflects only the latest call. Concurrent calls on one
     * instance would overwrite each other's code.
     */
    private int mHttpResponseCode = -1;

    /**
     * An invalid info (null fields) is accepted; every call then fails with code -1.
     */
    public CloudDocsHttpClient(CcdiClient.LocalHttpInfo info, String userId) {
        // With an invalid info all three fields stay null. request checks only mUrlPrefix to
        // refuse every call.
        boolean valid = info != null && info.isValid();
        mUrlPrefix = valid ? info.urlPrefix : null;
        mSessionHandle = valid ? info.sessionHandle : null;
        mServiceTicket = valid ? info.serviceTicket : null;
        // Kept even when the info is invalid; it is sent as a request header.
        mUserId = userId;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    /**
     * GET /clouddoc/filelist?start=&count=&sortBy= ; count "0" means all documents.
     */
    public String getDocList(String start, String count, String sortBy) {
        // Example: start "0", count "20" and sortBy null give "?start=0&count=20&sortBy=", since
        // encode turns null into an empty value.
        return request("GET", "/clouddoc/filelist?start=" + encode(start) + "&count=" + encode(count)
                + "&sortBy=" + encode(sortBy), null);
    }

    /**
     * GET /clouddoc/filemetadata/{path}?compId=[&revision=]
     */
    public String getDocMetadata(String encodedPath, String compId, String revision) {
        // The path is inserted unencoded, as given. A null revision drops that parameter, while a
        // null compId still sends "compId=".
        return request("GET", "/clouddoc/filemetadata/" + encodedPath + query(compId, revision), null);
    }

    /**
     * DELETE /clouddoc/file/{path}?compId=[&revision=] ; without a revision the whole document goes.
     */
    public String deleteDoc(String encodedPath, String compId, String revision) {
        return request("DELETE", "/clouddoc/file/" + encodedPath + query(compId, revision), null);
    }

    /**
     * POST /clouddoc/async/{path}?compId=&baseRevision=&lastChanged= with the file's bytes as the
     * body. The service answers 201 with the request id.
     */
    public String uploadDocAsync(String encodedPath, String localFilePath, String compId,
            String baseRevision, String lastChanged) {
        // Rejected without opening a connection. isFile is false for a missing path and for a
        // directory.
        if (encodedPath == null || localFilePath == null || !new File(localFilePath).isFile()) {
            mHttpResponseCode = -1;
            return null;
        }
        // Null compId, baseRevision or lastChanged are sent as empty values.
        return request("POST", "/clouddoc/async/" + encodedPath + "?compId=" + encode(compId)
                + "&baseRevision=" + encode(baseRevision) + "&lastChanged=" + encode(lastChanged),
                new File(localFilePath));
    }

    private static String query(String compId, String revision) {
        String q = "?compId=" + encode(compId);
        if (revision != null) {
            // Example: compId "a b" and revision "3" give "?compId=a+b&revision=3".
            q += "&revision=" + encode(revision);
        }
        return q;
    }

    private static String encode(String s) {
        try {
            // URLEncoder applies form encoding, turning a space into '+' and '/' into %2F, so it
            // is applied only to query values and never to paths.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private String request(String method, String pathAndQuery, File body) {
        // Reset before the prefix check, so a refused call never leaves an older code in place.
        mHttpResponseCode = -1;
        if (mUrlPrefix == null) {
            Log.w(TAG, method + " " + pathAndQuery + ": no local HTTP info");
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // The prefix is joined directly to a path that always begins with "/clouddoc".
            conn = (HttpURLConnection) new URL(mUrlPrefix + pathAndQuery).openConnection();
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty(PARAMETER_USER_ID, mUserId);
            conn.setRequestProperty(PARAMETER_SESSION_HANDLE, mSessionHandle);
            conn.setRequestProperty(PARAMETER_SERVICE_TICKET, mServiceTicket);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length mode sends Content-Length from the file size and streams the body
                // instead of buffering it in memory.
                conn.setFixedLengthStreamingMode(body.length());
                OutputStream out = conn.getOutputStream();
                InputStream in = new FileInputStream(body);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            }
            // getResponseCode completes the exchange and blocks until the status line arrives or
            // the read timeout fires.
            mHttpResponseCode = conn.getResponseCode();
            boolean ok = mHttpResponseCode >= 200 && mHttpResponseCode < 300;
            // getErrorStream may return null when the error reply has no body, hence the null
            // check below.
            InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
            String response = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
                // Error bodies are still read to the end, although only a 2xx status returns the
                // text.
                response = bytes.toString("UTF-8");
            }
            Log.i(TAG, method + " " + pathAndQuery + " -> " + mHttpResponseCode);
            if (!ok) {
                return null;
            }
            // An empty 2xx body yields "" rather than null, so null always means failure.
            return response == null ? "" : response;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, method + " " + pathAndQuery + ": " + e);
            mHttpResponseCode = SOCKET_TIMEOUT;
            return null;
        } catch (IOException e) {
            Log.e(TAG, method + " " + pathAndQuery + ": " + e);
            // If the failure came after getResponseCode, the real status stays recorded; otherwise
            // the code is still -1.
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including failures and the early returns after a status was
                // read.
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
