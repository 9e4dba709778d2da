/*
 * Gives list items a public bitmap slot that downloads fill and clearOutBoundBitmap empties, so
 * memory follows the visible window of the list.
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A list item that can carry a downloaded thumbnail. It is not Serializable, so a serialized
 * subclass comes back through this no-arg constructor with no bitmap.
 */
public class ImageDLItem {

    /** The thumbnail; null until ImageDLCallback delivers it, or after it was cleared. */
    public Bitmap bitmap = null;

    public ImageDLItem() {
    }

    /**
     * Drops the bitmaps of the items outside the visible range [firstVisible, firstVisible +
     * visibleCount), so only thumbnails on screen stay in memory. They are not recycled: a view may
     * still draw one until it is rebound.
     */
    public static void clearOutBoundBitmap(int firstVisible, int visibleCount,
                                           ArrayList<? extends ImageDLItem> list) {
        if (list == null) {
            return;
        }
        // last is exclusive; e.g. firstVisible 10 and visibleCount 5 keep items 10 to 14 and clear
        // all the others, skipping null items.
        int last = firstVisible + visibleCount;
        for (int i = 0; i < list.size(); i++) {
            if (i < firstVisible || i >= last) {
                ImageDLItem item = list.get(i);
                if (item != null) {
                    item.bitmap = null;
                }
            }
        }
    }
}
