/*
 * Draws tag chips as bitmaps: the tag text is centered on a theme-colored box sized to fit it,
 * then the corners are cut round by a mask. The constructor reads the text size and three theme
 * colors once; each draw call reuses the shared Paint, Rect and Canvas fields, so calls on one
 * instance must not overlap. The pressed variant differs only in background color.
 */
package com.priralor.android.essentialpim.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.priralor.android.essentialpim.R;

public class TagTileProvider {

    private final TextPaint textPaint = new TextPaint();
    private final Rect bounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final int textSize;
    private final int backgroundColor;
    private final int pressedColor;

    public TagTileProvider(Context context){
        final Resources res = context.getResources();
        this.textSize = res.getDimensionPixelSize(R.dimen.tag_tile_font_size);

        // Indexes 0, 1 and 2 below follow the order of this attribute array; missing values fall
        // back to white backgrounds and dark grey text.
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {R.attr.tagTileBackground, R.attr.tagTilePressed, R.attr.tagTileTextColor});
        backgroundColor = ta.getColor(0, Color.WHITE);
        pressedColor = ta.getColor(1, Color.WHITE);
        textPaint.setTypeface(Typeface.create((String) null, Typeface.NORMAL));
        textPaint.setColor(ta.getColor(2, Color.parseColor("#ff454545")));
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        ta.recycle();
    }

    private void drawRoundedRect(Canvas canvas, Paint paint, float width, float height, int cornerRadius){
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    public Bitmap getTagTile(final String displayName, final int cornerRadius, int height) {
        String text = "Wnp";
        // The sample has a capital, a small letter and a descender, so its bounds give a full line
        // height and the tile is at least twice that tall. Width is text width plus half the
        // requested height, e.g. 100 px text and height 28 give 114 px; 20 px sample bounds then
        // raise the height to 40.
        textPaint.getTextBounds(text, 0, 3, bounds);
        int width = (int)textPaint.measureText(displayName) + height/2;
        int minHeight = bounds.height() * 2;
        height = minHeight >= height ? minHeight : height;

        final Bitmap tagTile  = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas c = canvas;
        c.setBitmap(tagTile);
        c.drawColor(backgroundColor);
        int letterLength = displayName.length();
        final float xPos = width/2;
        // The baseline sits half the sample height below the middle, e.g. height 40 and bounds
        // height 20 give y 30; integer division drops odd halves.
        final float yPos = height/2 + (bounds.bottom - bounds.top)/2;
        c.drawText(displayName, 0, letterLength, xPos, yPos, textPaint);
        return transform(tagTile, cornerRadius);
    }

    /**
     * Same sizing and drawing as getTagTile, filled with the pressed color instead.
     */
    public Bitmap getTagTilePressed(final String displayName, final int cornerRadius, int height) {
        String text = "Wnp";
        textPaint.getTextBounds(text, 0, 3, bounds);
        int width = (int)textPaint.measureText(displayName) + height/2;
        int minHeight = bounds.height() * 2;
        height = minHeight >= height ? minHeight : height;

        final Bitmap tagTile  = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas c = canvas;
        c.setBitmap(tagTile);
        c.drawColor(pressedColor);
        int letterLength = displayName.length();
        final float xPos = width/2;
        final float yPos = height/2 + (bounds.bottom - bounds.top)/2;
        c.drawText(displayName, 0, letterLength, xPos, yPos, textPaint);
        return transform(tagTile, cornerRadius);
    }


    /**
     * @param bitmap to transform.
     * @return a copy of the bitmap with rounded corners.
     */
    public Bitmap transform(Bitmap bitmap, int cornerRadius) {
        // An opaque rounded rectangle is drawn into a mask, then the mask is drawn over a copy of
        // the tile with DST_IN, which keeps tile pixels only where the mask has alpha, so the
        // corners turn transparent; the red matters only for being opaque.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        drawRoundedRect(canvas, paint, width, height, cornerRadius);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(roundedBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);

        return roundedBitmap;
    }
}
