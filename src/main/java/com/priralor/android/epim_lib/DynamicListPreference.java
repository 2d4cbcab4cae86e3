/*
 * Lets a list preference intercept the click that would open its choice dialog. When a pre-show
 * listener is set, a click only notifies it, and the listener decides whether to call showDialog.
 * showDialog goes straight to the base click handling and opens the dialog regardless of the
 * listener.
 */
package com.priralor.android.epim_lib;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DynamicListPreference extends ListPreference {

    private OnPreShowDialogListener mOnPreShowDialogListener;

    public DynamicListPreference(Context context) {
        super(context);
    }

    public DynamicListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynamicListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OnPreShowDialogListener getOnPreShowDialogListener() {
        return mOnPreShowDialogListener;
    }

    @Override
    protected void onClick() {
        // Without a listener, the preference behaves like a plain ListPreference and opens its
        // dialog at once.
        if (mOnPreShowDialogListener != null) {
            mOnPreShowDialogListener.onPreShowDialog();
        } else {
            super.onClick();
        }
    }

    public void setOnPreShowDialogListener(OnPreShowDialogListener onPreShowDialogListener) {
        mOnPreShowDialogListener = onPreShowDialogListener;
    }

    public void showDialog() {
        super.onClick();
    }

    public interface OnPreShowDialogListener {
        void onPreShowDialog();
    }
}
