package com.priralor.android.essentialpim.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.priralor.android.essentialpim.R;

/**
 * Draws a tile showing the first letter of a name on a background color picked from that letter.
 * The paint, canvas, bounds and letter buffer are shared by all calls, so one instance must not
 * draw from two threads at once.
 */
public class LetterTileProvider {

    /**
     * pickColor reads indexes 0 to 7 of letter_tile_colors, so that array needs at least eight
     * entries.
     */
    private static final int COLOR_COUNT = 8;

    private final Bitmap defaultIcon;
    private final TypedArray colors;
    private final TextPaint textPaint = new TextPaint();
    private final Rect bounds = new Rect();
    private final Canvas canvas = new Canvas();
    private final char[] letterBuffer = new char[1];
    private final int textSize;

    public LetterTileProvider(final Context context){
        final Resources res = context.getResources();

        textPaint.setTypeface(Typeface.create("sans-serif-light",
                Typeface.NORMAL));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        colors = res.obtainTypedArray(R.array.letter_tile_colors);
        textSize = res.getDimensionPixelSize(R.dimen.letter_tile_font_size);
        defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
    }

    private void drawRoundedRect(Canvas canvas, Paint paint, float width, float height, int cornerRadius){
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }
    private static boolean isAlphanumeric(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');

    }

    /**
     * @param displayName The display name; its first letter is drawn and picks the background color.
     * @param identifier Not used.
     * @param width target it will be resized to this width
     * @param height target it will be resized to this height
     * @param cornerRadius corner radius for image corners
     * @return A {@link Bitmap} with the given letter and background color.
     */
    public Bitmap getLetterTile(final String displayName, final String identifier,
                                final int width, final int height, int cornerRadius) {

        final Bitmap letterTile  = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final char firstChar;
        // A null or empty name draws '?'.
        if (TextUtils.isEmpty(displayName)){
            firstChar = '?';
        }
        else{
            firstChar = displayName.charAt(0);
        }

        final Canvas c = canvas;
        c.setBitmap(letterTile);
        // The color is keyed on the character as typed, but pickColor lower-cases it, so 'a' and
        // 'A' get the same color.
        int color = pickColor(String.valueOf(firstChar));
        c.drawColor(color);

        letterBuffer[0] = Character.toUpperCase(firstChar);

        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(letterBuffer, 0, 1, bounds);
        // Integer division, so an odd width of 41 centers the text at x = 20. The text align is
        // CENTER, so this is the middle of the glyph.
        final float xPos = width/2;
        // The baseline is half the glyph height below the vertical middle. For example, height 40
        // with bounds top -14 and bottom 0 gives 20 + 7 = 27.
        final float yPos = height/2 + (bounds.bottom - bounds.top)/2;
        c.drawText(letterBuffer, 0, 1, xPos, yPos, textPaint);
        return transform(letterTile, cornerRadius);
    }

    /**
     * Picks a color based on the first character of the given seed {@link String}, i.e. the given seed
     * {@link String} will always result in the same color.
     */
    public int pickColor(final String str) {
        // A one-character string hashes to its char code: "b" is 98, and 98 % 8 gives color 2. An
        // empty str throws in substring.
        final int color = Math.abs(str.substring(0, 1).toLowerCase().hashCode()) % COLOR_COUNT;
        return colors.getColor(color, 0xFF000000);
    }


    /**
     * @param bitmap to transform.
     * @return a copy of the bitmap with rounded corners.
     */
    public Bitmap transform(Bitmap bitmap, int cornerRadius) {
        // Returns a new bitmap and leaves the input untouched. Only the mask's alpha matters under
        // DST_IN, so the red has no visible effect.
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
        // Must come after drawing the source. DST_IN keeps the source only where the rounded mask
        // is opaque, so the corners become transparent.
        canvas.drawBitmap(mask, 0, 0, paint);

        return roundedBitmap;
    }
}
