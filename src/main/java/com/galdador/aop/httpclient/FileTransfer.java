/*
 * Holds the callback interface and status snapshot shared by download requests. A listener
 * receives onStart with the total size, onProgress with the running byte count, then onFinish with
 * the request's result code.
 */
package com.galdador.aop.httpclient;

/**
 * Types shared by the SDK's app-update download requests. A request ends with one of the results 4
 * (done), 8 (failed) or 16 (interrupted or cancelled).
 */
public class FileTransfer {

    /**
     * Progress of one request, called on the UI thread.
     */
    public interface OnTransferProgressListener {
        void onStart(String requestId, long totalSize);

        /**
         * transferredBytes is the running total for the request, not the size of the latest chunk.
         */
        void onProgress(String requestId, long transferredBytes);

        void onFinish(String requestId, int result);
    }

    /**
     * A snapshot of one request. The sizes are -1 until the first progress has been read.
     */
    public static class RequestStatus {
        public String id;
        public int status;
        public long totalSize;
        /**
         * Compared against totalSize to derive progress; both stay -1 until progress has been
         * read.
         */
        public long transferredSize;
    }
}
