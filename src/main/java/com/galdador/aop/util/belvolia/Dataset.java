/*
 * Pairs a dataset id with its name as an immutable value; both fields are final and set once.
 */
package com.galdador.aop.util.belvolia;

/**
 * A dataset owned by the user, as listed by CCD.
 */
public class Dataset {

    public final long datasetId;
    public final String datasetName;

    public Dataset(long datasetId, String datasetName) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
    }
}
