/*
 * Lists backup files as share choices. notifyDataSetChanged asks the inherited getFileList(true)
 * for files, shows each file's name and stores its absolute path as the value, and clears the
 * dialog message. OK and Cancel are not handled; a user-triggered close is forwarded to the
 * hosting activity's share handler.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

import java.io.File;
import java.util.List;

public class SharePreference extends RestorePreference {

    public SharePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSummary(getContext().getString(R.string.settings_share_summary));
        setDialogTitle(R.string.settings_share_title);
    }

    @Override
    public void notifyDataSetChanged() {
        List<File> fileList = getFileList(true);

        String[] entries = new String[fileList.size()];
        String[] entryValues = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); i++) {
            entries[i] = fileList.get(i).getName();
            entryValues[i] = fileList.get(i).getAbsolutePath();
        }

        setDialogMessage(null);
        setEntries(entries);
        setEntryValues(entryValues);

        notifyChanged();
    }

    @Override
    protected void onDialogClosed() {
        // do not handle clicks OK and CANCEL button of dialog
    }

    /**
     * The cast requires this preference to live inside a BackupPreferenceActivity; any other host
     * context throws ClassCastException.
     */
    @Override
    protected void onDialogClosedUserAction() {
        ((BackupPreferenceActivity) getContext()).onShareClick();
    }
}
