/*
 * Pairs a component id with its stored name as an immutable value; both fields are final and set
 * only in the constructor.
 */
package com.galdador.aop.util.belvolia;

/**
 * A file stored for sharing: the component id CCD gave it and the name it is stored under.
 */
public class SharedFilesStoredObject {

    public final long compId;
    public final String storedName;

    public SharedFilesStoredObject(long compId, String storedName) {
        this.compId = compId;
        this.storedName = storedName;
    }
}
