/*
 * Dialog where the user picks a color on a ColorPickerView2 paired with a brightness picker,
 * keeping the latest color reported by the brightness picker in a field. OK passes that color to
 * the listener and dismisses; Cancel passes 0 and cancels.
 */
package com.priralor.android.epim_lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.priralor.android.epim_lib.R;
import com.priralor.android.epim_lib.widget.ColorPickerView2;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener listener;
    /**
     * Starts as initialColor, so pressing OK without touching the pickers returns the initial
     * color.
     */
    private int color;
    private int initialColor;

    public ColorPickerDialog(Context ctx, OnColorChangedListener listener,
                             int initialColor) {
        super(ctx);

        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorpickerdialog);

        Button okButton = findViewById(R.id.cpd_ok);
        ColorPickerView2 colorPicker = findViewById(R.id.cpd_color_picker);
        ColorPickerView2 brightnessPicker = findViewById(R.id.cpd_brightness_picker);
        colorPicker.setBrightnessGradientView(brightnessPicker);
        // The color is taken only from the brightness picker's listener, not from colorPicker.
        brightnessPicker.setOnColorChangedListener(new ColorPickerView2.OnColorChangedListener() {
            @Override
            public void onColorChanged(ColorPickerView2 source, int color) {
                ColorPickerDialog.this.color = color;
            }
        });

        colorPicker.setColor(initialColor);
        color = initialColor;

        Button cancelbutton = findViewById(R.id.cpd_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports 0 rather than the initial color, so callers receive 0 whenever
                // the user backs out this way.
                listener.colorChanged(0);
                cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.colorChanged(color);
                dismiss();
            }
        });

    }

}
