/*
 * Caches decoded bitmaps by file path for the whole process through one lazily created shared
 * instance. Two vectors act as a single table: a path at some index in fileHistory matches the
 * bitmap at that same index in bitmapStore. Entries are only ever added, never removed.
 */
package com.sydara.dgwq.tool;

import android.graphics.Bitmap;

import java.util.Vector;

public class LocalBitmapTool {

    private static LocalBitmapTool instance = null;

    private LocalBitmapTool() {
        fileHistory = new Vector<String>();
        bitmapStore = new Vector<Bitmap>();
    }

    public static LocalBitmapTool instance() {
        if (instance == null) {
            instance = new LocalBitmapTool();
        }
        return instance;
    }

    private Vector<String> fileHistory = null;
    private Vector<Bitmap> bitmapStore = null;
    private int requestCount = 0;

    public Bitmap fetchBitmap(String filePath, int width) {
        // Check the history
        requestCount++;
        // indexOf is a linear scan, and it compares paths by string equality, so two spellings of
        // the same file get two entries.
        int idx = fileHistory.indexOf(filePath);
        // On a miss, the path is added after its bitmap so that the two vectors grow in step and
        // their indexes stay aligned. The requested width only matters on this first load; later
        // calls return the cached bitmap whatever width they pass.
        if (idx == -1) {
            // This image is not in the store
            Bitmap bit = BitmapTool.getBitmapInWidth(filePath, width);
            bitmapStore.add(bit);
            fileHistory.add(filePath);
            // The new entry is always last, so its index is size minus one.
            idx = bitmapStore.size() - 1;
        }
        Bitmap retImg = bitmapStore.get(idx);

        return retImg;
    }
}
