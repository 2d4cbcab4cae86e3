package com.priralor.android.epim_lib.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.NumberPicker;

import com.priralor.android.epim_lib.R;

/**
 * A dialog which takes in a number from the user
 */
public class NumberDialog extends AlertDialog implements
        DialogInterface.OnClickListener {

    // Called when the number is updated
    final private OnNumberSetListener listener;

    // The number this dialog manages
    private int value;

    // The widget used to pick the number
    private final NumberPicker picker;

    // Key used for storing and passing internal state
    private static final String KEY_NUMBER = "number";

    /**
     * @param context     the parent context
     * @param theme       the theme to apply on this dialog
     * @param listener    the listener to get registered with and notified of
     *                    changes
     * @param number      the number to show when the dialog starts
     */
    public NumberDialog(Context context, int theme, OnNumberSetListener listener, int number) {

        // Theme 0 makes AlertDialog use its default dialog theme.
        super(context, theme);

        this.listener = listener;
        value = number;

        // Resource 0 means no icon.
        setIcon(0);
        setTitle(R.string.number_dialog_title);

        // Resource references
        Context ctx = getContext();
        final LayoutInflater layoutInflater =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set up the buttons
        setButton(BUTTON_POSITIVE, ctx.getText(R.string.set), this);
        setButton(BUTTON_NEGATIVE, ctx.getText(R.string.cancel),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NumberDialog.this.dismiss();
                    }
                });


        // The layout must contain a NumberPicker with id number_picker.
        View view = layoutInflater.inflate(R.layout.number_picker_dialog, null);
        setView(view);
        picker = view.findViewById(R.id.number_picker);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Only user changes land here; NumberPicker.setValue does not fire this callback.
                value = newVal;
                announceChange();
            }
        });
        // Default range is 0 to 1000 inclusive.
        picker.setMinValue(0);
        picker.setMaxValue(1000);
        picker.setWrapSelectorWheel(true);
        // While a button is held, the value steps every 100 ms.
        picker.setOnLongPressUpdateInterval(100);
        // Set after the range: a NumberPicker starts with max 0, so setting 500 earlier would
        // clamp it to 0.
        picker.setValue(value);
    }

    /**
     * @param context     the parent context
     * @param listener    the listener to get registered with and notified of
     *                    changes
     * @param number      the number to show when the dialog starts
     */
    public NumberDialog(Context context, OnNumberSetListener listener, int number) {
        this(context, 0, listener, number);
    }

    /**
     * Notifies accessibility services of the changed selection
     */
    private void announceChange() {
        picker.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    /**
     * Notifies listener of new numeric value if possible
     */
    private void notifyListener() {
        if (listener != null) {
            // Clearing focus makes the picker take any number still being typed before value is
            // reported.
            picker.clearFocus();
            listener.onNumberSet(picker, value);
        }
    }

    /**
     * The callback used to indicate the user is done.
     */
    public interface OnNumberSetListener {

        /**
         * Called when the user is done editing the number
         *
         * @param view   the NumberPicker being set
         * @param number the number of the NumberPicker
         */
        void onNumberSet(View view, int number);
    }

    /**
     * Called when the set button is pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        notifyListener();
    }

    /**
     * Sets the range of the NumberPicker
     *
     * @param start the start of the range (inclusive)
     * @param end   the end of the range (inclusive)
     */
    public void setRange(int start, int end) {
        // NumberPicker rejects negative bounds with IllegalArgumentException, and it clamps the
        // current value into the new range.
        picker.setMinValue(start);
        picker.setMaxValue(end);
    }

    /**
     * Sets the number to display
     */
    public void updateNumber(int number) {
        picker.setValue(number);
        value = picker.getValue();
    }

    /**
     * Gets a Bundle from the widget.
     */
    @Override
    public Bundle onSaveInstanceState() {
        // Saves the picker's value, not the value field.
        Bundle state = super.onSaveInstanceState();
        state.putInt(KEY_NUMBER, picker.getValue());
        return state;
    }

    /**
     * Sets the internal state of the widget.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The field is restored first, then pushed to the picker, since setValue would not update
        // the field.
        value = savedInstanceState.getInt(KEY_NUMBER);
        updateNumber(value);
    }

}
