/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.onegravity.rteditor.api.media.RTImage;

/**
 * An image shown at a width of "value" percent of the screen width, turned by a multiple of 90
 * degrees. isSaved tells whether the file was already stored with the note.
 */
public class ImageSpan extends MediaSpan implements RTSpan<Integer> {

    private final boolean mIsSaved;
    private final int mWidth;
    private final int mRotate;
    private Drawable mDrawable;

    public ImageSpan(RTImage image, boolean isSaved, int width, int rotate) {
        super(image);
        mIsSaved = isSaved;
        mWidth = width;
        mRotate = rotate;
    }

    public RTImage getImage() {
        return mMedia;
    }

    @Override
    public Integer getValue() {
        return mWidth;
    }

    public int getRotateValue() {
        return mRotate;
    }

    public boolean isSaved() {
        return mIsSaved;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            Resources res = Resources.getSystem();
            int width = Math.max(1, res.getDisplayMetrics().widthPixels * mWidth / 100);
            Bitmap bitmap = mMedia.getFilePath() == null ? null : BitmapFactory.decodeFile(mMedia.getFilePath());
            if (bitmap != null && bitmap.getWidth() > 0) {
                if (mRotate % 360 != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(mRotate);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
                mDrawable = new BitmapDrawable(res, bitmap);
                mDrawable.setBounds(0, 0, width, height);
            } else {
                // the file can't be read: a grey square
                mDrawable = new ColorDrawable(Color.LTGRAY);
                mDrawable.setBounds(0, 0, width, width);
            }
        }
        return mDrawable;
    }
}
