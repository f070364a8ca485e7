/*
 * Process-wide cache of at most ten ARGB_8888 bitmaps, guarded by one lock. obtain hands back a
 * pooled bitmap of the exact size or allocates a new one, and release clears a bitmap and returns
 * it to the pool. ScreenshotRenderer.dispose also recycles and clears this pool directly, under
 * the same lock.
 */
package com.tordaza.services.screenshot;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.Iterator;

public abstract class BitmapPool {
    public static final ArrayDeque<Bitmap> pool = new ArrayDeque<>();
    public static final Object POOL_LOCK = new Object();

    public static Bitmap obtain(int w, int h) {
        // Non-positive sizes yield null. Null or recycled entries met during the scan are pruned,
        // and any new allocation happens outside the lock.
        if (w <= 0 || h <= 0) return null;
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        synchronized (POOL_LOCK) {
            Iterator<Bitmap> iterator = pool.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next();
                if (candidate == null || candidate.isRecycled()) {
                    iterator.remove();
                } else if (candidate.getWidth() == w
                        && candidate.getHeight() == h
                        && candidate.getConfig() == config) {
                    iterator.remove();
                    return candidate;
                }
            }
        }
        return Bitmap.createBitmap(w, h, config);
    }

    public static void release(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        synchronized (POOL_LOCK) {
            // A bitmap already in the pool is not added twice, so two obtain calls can never
            // receive the same instance; once ten are held, extras are simply left to the garbage
            // collector.
            if (pool.contains(bmp)) return;
            if (pool.size() >= 10) return;
            bmp.eraseColor(Color.TRANSPARENT);
            pool.addLast(bmp);
        }
    }
}
