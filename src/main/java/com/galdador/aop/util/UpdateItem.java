/*
 * Holds one update entry as private fields that are set one by one through setters while the list
 * is built; package, name, version, size and the checked flag are read back through getters.
 * mChecked keeps the row's selection inside the same object that is serialized onward, so the
 * selection travels with the item.
 */
package com.galdador.aop.util;

import java.io.Serializable;

/**
 * One row of the software update list: an app with an available update. It is passed on to the
 * licence screen in a Serializable extra.
 */
public class UpdateItem implements Serializable {

    /**
     * Fixed so an instance written into the extra can be read back on the receiving side as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean mCritical;
    private String mGuid;
    private String mPackageName;
    private String mProductName;
    private String mVersion;
    private long mTotalTransferSize;
    private boolean mChecked;
    private int mUid;

    public void setCritical(boolean critical) {
        mCritical = critical;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    /** The download size in bytes. */
    public void setTotalTransferSize(long totalTransferSize) {
        mTotalTransferSize = totalTransferSize;
    }

    public long getTotalTransferSize() {
        return mTotalTransferSize;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setUid(int uid) {
        mUid = uid;
    }
}
