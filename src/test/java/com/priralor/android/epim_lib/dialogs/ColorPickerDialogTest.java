package com.priralor.android.epim_lib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.priralor.android.epim_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour dialog of the category editor: OK gives back the colour it was opened with, or the
 * one picked on the palette and the brightness bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void okReportsTheInitialOrThePickedColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> colors = new ArrayList<>();

        ColorPickerDialog untouched = new ColorPickerDialog(activity, colors::add, Color.RED);
        untouched.show();
        shadowOf(Looper.getMainLooper()).idle();
        untouched.findViewById(R.id.cpd_ok).performClick();

        ColorPickerDialog picked = new ColorPickerDialog(activity, colors::add, Color.RED);
        picked.show();
        shadowOf(Looper.getMainLooper()).idle();
        View palette = picked.findViewById(R.id.cpd_color_picker);
        View brightness = picked.findViewById(R.id.cpd_brightness_picker);
        // Halfway across the palette's top edge is cyan at full saturation; the bar's right end is
        // full brightness.
        tap(palette, palette.getWidth() / 2f, 0);
        tap(brightness, brightness.getWidth(), brightness.getHeight() / 2f);
        picked.findViewById(R.id.cpd_ok).performClick();

        assertEquals(2, colors.size());
        assertEquals(Color.RED, (int) colors.get(0));
        assertEquals(Color.CYAN, (int) colors.get(1));
    }
}
