/*
 * Pairs a bitmap with the palette extracted from it, so both travel together as one value that
 * PaletteBitmapResource wraps for Glide.
 */
package com.priralor.android.essentialpim.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;

public class PaletteBitmap {
    public final Bitmap bitmap;
    public final Palette palette;

    public PaletteBitmap(@NonNull Bitmap bitmap, @NonNull Palette palette) {
        this.bitmap = bitmap;
        this.palette = palette;
    }
}
