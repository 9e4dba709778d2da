/*
 * Watches a directory tree recursively for file writes, moves, creations and self-deletions. For
 * office-type files it starts UploadService with the change type and full path. startWatching
 * walks the tree once and starts one SingleFileObserver per directory. Each of those forwards its
 * events, with the path made absolute, to the outer onEvent. The outer onEvent keeps the shared
 * mObservers list current, adding observers for new subdirectories and dropping them for deleted
 * ones. The overridden startWatching does not call super, so the outer observer's own watch is not
 * started there. The list is updated only inside synchronized methods.
 */
package com.ixdeVan.utility;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class DocsFileObserver extends FileObserver{
    private static final String TAG = "CloudDocsFileObserver";
    /**
     * A single static mask shared by every observer. Events outside these four kinds, such as
     * MODIFY or the deletion of individual files, are never delivered.
     */
    static int mMask = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO |
            FileObserver.CREATE | FileObserver.DELETE_SELF;
    
    public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_WRITE = "CLOSE_WRITE";
    public static final String DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_MOVE_TO = "MOVED_TO";    
    
    public static final String ACTION_DOCS_FILE_CHANGED = "com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED";  
    public static final String EXTRA_DOCS_FILE_CHANGED_TYPE = "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE";
    public static final String EXTRA_DOCS_FILE_CHANGED_PATH = "com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH";
    
    private Context mParentContext;
    private String mAbsolutePath = null;
    /**
     * This list stays null while nothing is being watched. startWatching treats a non-null list as
     * meaning it has already started.
     */
    ArrayList<SingleFileObserver> mObservers = null;
    
    /**
     * A non-static inner class, so each instance can reach mMask and forward its events to the
     * enclosing observer's onEvent.
     */
    class SingleFileObserver extends FileObserver{
        public String mPath;

        public SingleFileObserver(String path){
            this(path,mMask);
            mPath = path;
        }

        public SingleFileObserver(String path, int mask){
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path){
            // The event path is relative to the watched directory, so it is joined to mPath; for
            // example, "dir" and "a.docx" become "dir/a.docx". For DELETE_SELF the directory's own
            // mPath is passed instead, because the outer onEvent matches that value against its
            // observers.
            String newPath = mPath + "/" + path;
            if (event == FileObserver.DELETE_SELF){
                DocsFileObserver.this.onEvent(event, mPath);
            }else {
                DocsFileObserver.this.onEvent(event, newPath);
            }
        }
    }
    
    public DocsFileObserver(String path, Context context) {
        super(path,mMask);
        mAbsolutePath = path;
        mParentContext = context;
    }
    
    @Override
    public synchronized void startWatching() {
        // If the root does not exist, this returns early and leaves mObservers null, so a later
        // call can still try again.
        File f = new File(mAbsolutePath);
        if (! f.exists()) {
            Log.w(TAG, mAbsolutePath + " not exists");
            return;
        }
        if(mObservers !=null)
            return;
        mObservers = new ArrayList<SingleFileObserver>();
        // The tree is walked depth-first with an explicit stack, and each popped directory gets
        // exactly one observer. The observers are started only after the walk has finished.
        Stack<String> stack = new Stack<String>();
        stack.push(mAbsolutePath);

        while (!stack.isEmpty()) {
            String parent = String.valueOf(stack.pop());
            mObservers.add(new SingleFileObserver(parent, mMask));
            Log.i(TAG, "Start monitor path: " + parent);
          /* Because the auto monitor can't monitor subdirectory, we need monitor every level directory.*/
            f = new File(parent);
            File[] files = f.listFiles();
            // listFiles returns null for a path it cannot list, so that branch is skipped.
            if (files == null) 
                continue;
            for(File item : files) {
                if (item.isDirectory()) {
                    if (!item.getName().equals(".") && !item.getName().equals("..")) {
                        stack.push(item.getPath());
                    }
                }
            }
        }
        for (SingleFileObserver sfo : mObservers) {
            sfo.startWatching(); 
        } 
    }

    @Override
    public synchronized void stopWatching() {
        // This also clears mAbsolutePath. A later startWatching finds that "" does not exist and
        // returns, so setMonitorPath must be called before watching again.
        if (mObservers != null) {
            for (SingleFileObserver sfo : mObservers) {
                sfo.stopWatching();
            }
            mObservers.clear();
            mObservers = null;
            mAbsolutePath = "";
        }
    }
    @Override
    public synchronized void onEvent(int event, String path){
        
        // TextUtils.isEmpty already treats null as empty, so null and "" are both ignored here.
        if (path == null || TextUtils.isEmpty(path))
            return;

    /* Because the auto monitor can't monitor subdirectory,  we need monitor every level directory.*/
    /* IN_DELETE_SELF and IN_IGNORED event will automatically remove monitor*/

        if ((event & FileObserver.CREATE) != 0) {
            // A newly created directory gets its own observer, started at once, so files written
            // inside it are reported. Created plain files fail the isDirectory check and get no
            // observer.
            File f = new File(path);
            if (f.isDirectory()) {
                if (!f.getName().equals(".") && !f.getName().equals("..")) {
                    SingleFileObserver sfo = new SingleFileObserver(f.getPath(), mMask);
                    mObservers.add(sfo);
                    sfo.startWatching();
                    Log.i(TAG, "New monitor path " + f.getPath());
                }
            }
        }
        
        if ((event & FileObserver.DELETE_SELF) != 0) {
            // After the loop, i is the index of the matching observer, or the list size if no
            // observer matched.
            int i = 0;
            for (SingleFileObserver sfo : mObservers) {
                if (path.equals(sfo.mPath)) {
                    Log.i(TAG, "Remove monitor path " + path);
                    sfo.stopWatching();
                    break;
                }
                i++;
            }
            // The remove happens only when a match was found.
            if (mObservers.size() > 0 && i < mObservers.size())
                mObservers.remove(i);
            
            // Once the last directory's observer is gone, the state is reset the same way
            // stopWatching resets it.
            if (mObservers.size() == 0) {
                Log.i(TAG, "No folders are monitored");
                mObservers = null;
                mAbsolutePath = "";
            }
        }
        
        String send_type = null;
        if ((event & FileObserver.CLOSE_WRITE) != 0) {
            send_type = DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_WRITE;
            Log.i(TAG, path + " is written and closed.");
        }
        // MOVED_TO is checked after CLOSE_WRITE, so if both bits were set, MOVED_TO would be the
        // type sent.
        if ((event & FileObserver.MOVED_TO) != 0) {
            send_type = DOCS_FILE_MONITOR_CHANGED_TYPE_CLOSE_MOVE_TO;
            Log.i(TAG, "File is moved to " + path);
        }

        if (send_type != null) {
            // The suffix check is case-insensitive, so "Report.DOCX" matches. Changes to other
            // file types are not forwarded.
            if (path.toLowerCase().endsWith(".doc") || path.toLowerCase().endsWith(".docx") ||
                path.toLowerCase().endsWith(".ppt") || path.toLowerCase().endsWith(".pptx") ||
                path.toLowerCase().endsWith(".xls") || path.toLowerCase().endsWith(".xlsx")) {
    
                try{
                    Intent intent = new Intent(ACTION_DOCS_FILE_CHANGED);
                    // The explicit package and class route the intent to UploadService, whatever
                    // intent filters other components declare.
                    intent.setClassName("com.ixdeVan", "com.ixdeVan.UploadService");    
                    intent.putExtra(EXTRA_DOCS_FILE_CHANGED_TYPE, send_type);
                    intent.putExtra(EXTRA_DOCS_FILE_CHANGED_PATH, path);
                    mParentContext.startService(intent);
                    Log.i(TAG, "Send intent");
                }catch (Exception e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }
    /**
     * This only sets the root used by the next startWatching. Observers that are already running
     * keep watching their old directories.
     */
    public void setMonitorPath(String path) {
        mAbsolutePath = path;
    }
    public String getMonitorPath() {
        return mAbsolutePath;
    }
}
