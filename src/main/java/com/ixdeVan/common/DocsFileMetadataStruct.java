/*
 * Plain holder of one file's identity and path, with a DocsFileStruct list and a separately kept
 * revision count.
 */
package com.ixdeVan.common;

import java.util.ArrayList;

public class DocsFileMetadataStruct {
    public String compId;
    public String fullPath;
    public String     name;

    public int numOfRevisions = 0;
    public ArrayList<FragItemObj.DocsFileStruct> revList = new ArrayList<FragItemObj.DocsFileStruct>();
    public long originDevice;
}
