package com.priralor.android.epim_lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker in two roles. By default it is a palette: hue runs left to right and saturation
 * from full at the top to none at the bottom. The view given to setBrightnessGradientView becomes
 * a bar of brightness, from black on the left to the palette's colour on the right. A touch picks
 * the colour under the finger; the palette passes its hue and saturation on to the bar, which
 * then reports the whole colour.
 */
public class ColorPickerView2 extends View {

    public interface OnColorChangedListener {
        void onColorChanged(ColorPickerView2 source, int color);
    }

    private static final int[] HUE_COLORS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    /**
     * Hue, saturation and value of the colour this view shows as picked.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean brightnessGradient = false;
    private ColorPickerView2 brightnessView;
    private OnColorChangedListener listener;

    public ColorPickerView2(Context context) {
        this(context, null);
    }

    public ColorPickerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3f);
    }

    /**
     * Links a second picker as this palette's brightness bar.
     */
    public void setBrightnessGradientView(ColorPickerView2 view) {
        brightnessView = view;
        if (view != null) {
            view.brightnessGradient = true;
            view.invalidate();
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Shows the colour as picked. A palette hands it on to its brightness bar, which reports it.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
        if (brightnessView != null) {
            brightnessView.setColor(color);
        } else {
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onColorChanged(this, getColor());
        }
    }

    /**
     * Takes a new hue and saturation from the palette and keeps this bar's brightness.
     */
    private void setHueSaturation(float hue, float saturation) {
        hsv[0] = hue;
        hsv[1] = saturation;
        invalidate();
        notifyListener();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        float x = clamp(event.getX() / getWidth());
        float y = clamp(event.getY() / getHeight());
        if (brightnessGradient) {
            hsv[2] = x;
            invalidate();
            notifyListener();
        } else {
            hsv[0] = x * 360f;
            hsv[1] = 1f - y;
            invalidate();
            if (brightnessView != null) {
                brightnessView.setHueSaturation(hsv[0], hsv[1]);
            } else {
                notifyListener();
            }
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float markerX;
        float markerY;
        if (brightnessGradient) {
            int full = Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f});
            paint.setShader(new LinearGradient(0, 0, width, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            markerX = hsv[2] * width;
            markerY = height / 2f;
        } else {
            paint.setShader(new LinearGradient(0, 0, width, 0, HUE_COLORS, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new LinearGradient(0, 0, 0, height, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            markerX = hsv[0] / 360f * width;
            markerY = (1f - hsv[1]) * height;
        }
        paint.setShader(null);
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(markerX, markerY, Math.min(height, width) / 10f + 4f, markerPaint);
    }
}
