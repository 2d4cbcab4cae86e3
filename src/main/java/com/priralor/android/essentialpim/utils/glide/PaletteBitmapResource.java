/*
 * Wraps a PaletteBitmap as a Glide Resource. get hands back the stored pair, getSize reports the
 * bitmap's byte count so Glide's memory cache can account for it, and recycle returns the bitmap
 * to the shared BitmapPool.
 */
package com.priralor.android.essentialpim.utils.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

public class PaletteBitmapResource implements Resource<PaletteBitmap> {

    private final PaletteBitmap paletteBitmap;
    private final BitmapPool bitmapPool;

    public PaletteBitmapResource(@NonNull PaletteBitmap paletteBitmap,
                                 @NonNull BitmapPool bitmapPool) {
        this.paletteBitmap = paletteBitmap;
        this.bitmapPool = bitmapPool;
    }

    @Override
    public PaletteBitmap get() {
        return paletteBitmap;
    }

    @NonNull
    @Override
    public Class<PaletteBitmap> getResourceClass() {
        return null;
    }

    @Override
    public int getSize() {
        return Util.getBitmapByteSize(paletteBitmap.bitmap);
    }

    @Override
    public void recycle() {
        // If the pool throws while taking the bitmap, the bitmap is recycled directly so its
        // memory is still released.
        try {
            bitmapPool.put(paletteBitmap.bitmap);
        } catch (Exception ex) {
            paletteBitmap.bitmap.recycle();
        }
    }
}
