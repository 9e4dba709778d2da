/*
 * Plain mutable holder of one asynchronous upload request's fields, with no behavior of its own.
 */
package com.ixdeVan.common;

public class AsyncUploadRequestInfo {
    public int id;
    public long datasetId;
    public String type;
    public String name;
    public String compId;
    public String newName;      // new name
    public String baseRevision;
    public boolean active;
    public long userId;
    public long lastChanged;
}
