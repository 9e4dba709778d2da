/*
 * Ties one pending thumbnail to its item, its list position and the token that was current when it
 * was made. ImageDownloader checks isValid before fetching and calls onDownloaded afterwards.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Delivers one downloaded thumbnail: it sets the item's bitmap and sends what=3003, arg1 = the
 * position, obj = the item to the handler. A callback made with a token other than the current
 * one (see setToken) belongs to a list that has since been replaced, and delivers nothing.
 */
public class ImageDLCallback {

    public static final int MSG_IMAGE_DOWNLOADED = 3003;

    /**
     * volatile so a token set on one thread is seen at once by the download threads that test it;
     * e.g. callbacks made with token 5 deliver nothing after setToken(6).
     */
    private static volatile long sToken = 0;

    private final ImageDLItem mItem;
    private final int mPos;
    private final long mToken;
    private final Handler mHandler;

    public ImageDLCallback(ImageDLItem item, int pos, long token, Handler h) {
        mItem = item;
        mPos = pos;
        mToken = token;
        mHandler = h;
    }

    /**
     * Sets the current token. Callbacks made with an older token are dropped.
     */
    public static void setToken(long token) {
        sToken = token;
    }

    boolean isValid() {
        return mToken == sToken && mItem != null && mHandler != null;
    }

    /**
     * Called by ImageDownloader on its worker thread once the bitmap is decoded.
     */
    void onDownloaded(Bitmap bitmap) {
        // A null bitmap means the fetch failed, and nothing is sent; the bitmap is set on the item
        // before the message goes out, so the handler finds it through obj.
        if (bitmap == null || !isValid()) {
            return;
        }
        mItem.bitmap = bitmap;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_IMAGE_DOWNLOADED, mPos, 0, mItem));
    }
}
