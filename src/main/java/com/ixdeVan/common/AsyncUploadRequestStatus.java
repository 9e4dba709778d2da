/*
 * Plain holder pairing a request id with a status string and two size counters.
 */
package com.ixdeVan.common;

public class AsyncUploadRequestStatus {
    public int id;
    public String status;
    public long totalSize;
    public long xferedSize;
}
