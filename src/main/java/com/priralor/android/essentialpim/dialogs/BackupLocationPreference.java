/*
 * A dialog preference whose summary shows the backup folder stored under ep_backup_location in the
 * epim_preference shared preferences. When nothing is stored, the summary falls back to EPIMBackup
 * inside a base directory chosen once in the constructor. On Android 10 (Q) and later that base is
 * the app-specific external files directory; on earlier versions EPIMApplication supplies it.
 * notifyDataSetChanged rereads the stored path, so call it after that value changes to keep the
 * summary current.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import java.io.File;

public class BackupLocationPreference extends DialogPreference {

    private final File directory;

    public BackupLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setNegativeButtonText(R.string.text_cancel);
        setDialogTitle(R.string.select_backup_location);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            directory = context.getExternalFilesDir(null);
        } else {
            directory = EPIMApplication.getExternalStorageDirectory(context);
        }
        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        final String summary = preferences.getString("ep_backup_location", new File(directory, "EPIMBackup").getAbsolutePath());
        // A stored empty string leaves the previous summary in place instead of blanking it.
        if (!TextUtils.isEmpty(summary)) {
            setSummary(summary);
        }
    }

    public void notifyDataSetChanged() {
        Context context = getContext();
        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        final String summary = preferences.getString("ep_backup_location", new File(directory, "EPIMBackup").getAbsolutePath());
        if (!TextUtils.isEmpty(summary)) {
            setSummary(summary);
        }
        super.notifyChanged();
    }

    public void show() {}
}
