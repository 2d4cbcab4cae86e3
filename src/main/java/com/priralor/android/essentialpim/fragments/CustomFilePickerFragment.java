/*
 * A file picker built on the nononsenseapps FilePickerFragment that adds a regex filter, a switch
 * that inverts it, and a flag that lets the header click work at the external storage root.
 * setArgs writes these options into the arguments bundle beside the base ones. onActivityCreated
 * reads them back, from saved state first and arguments second, but only while no current path is
 * set. onSaveInstanceState stores them for recreation. isItemVisible applies the filter before the
 * base visibility rules, and onClickOk checks the selection and reports URIs to the picker's
 * listener.
 */
package com.priralor.android.essentialpim.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.nononsenseapps.filepicker.FilePickerFragment;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;
import java.util.regex.Pattern;

public class CustomFilePickerFragment extends FilePickerFragment {

    /**
     * When true, entries whose absolute path matches the filter are hidden; when false, files
     * whose name does not match are hidden and folders are left to the base check.
     */
    private boolean invertFilter;
    private boolean filterFolder;
    private boolean allowSdcard;

    public static final String KEY_FILTER = "arg_filter";
    public static final String KEY_FILTER_INVERT = "arg_filter_invert";
    public static final String KEY_FILTER_FOLDER = "arg_filter_folder";
    public static final String KEY_ALLOW_SDCARD = "arg_allow_sdcard";


    /**
     * Null means no filtering; matches() needs the whole string to match, so with ".*\\.csv" and
     * no inversion "notes.csv" stays and "notes.txt" is hidden.
     */
    protected Pattern filter;

    @Override
    protected boolean isItemVisible(final File file)
    {
        if (invertFilter) {
            if (filter != null && filter.matcher(file.getAbsolutePath()).matches()) return false;
        } else {
            if (filter != null && !isDir(file) && !filter.matcher(file.getName()).matches()) return false;
        }

        // Items that pass the filter still go through the base class's own rules.
        return super.isItemVisible(file);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        // Options are loaded only while mCurrentPath is still null; once a path is set, later
        // calls keep the current values.
        if (mCurrentPath == null) {
            invertFilter = false;
            filterFolder = false;
            allowSdcard = false;
            // Saved state takes precedence over arguments so a recreated picker keeps its options;
            // an absent boolean key reads as false.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_FILTER)) {
                    filter = (Pattern) savedInstanceState.getSerializable(KEY_FILTER);
                }
                invertFilter = savedInstanceState.getBoolean(KEY_FILTER_INVERT);
                filterFolder = savedInstanceState.getBoolean(KEY_FILTER_FOLDER);
                allowSdcard = savedInstanceState.getBoolean(KEY_ALLOW_SDCARD);
            } else if (getArguments() != null) {
                // Each key is checked so an absent one leaves the false default set above.
                if (getArguments().containsKey(KEY_FILTER)) {
                    filter = (Pattern) getArguments().getSerializable(KEY_FILTER);
                }
                if (getArguments().containsKey(KEY_FILTER_INVERT)) {
                    invertFilter = getArguments().getBoolean(KEY_FILTER_INVERT);
                }
                if (getArguments().containsKey(KEY_FILTER_FOLDER)) {
                    filterFolder = getArguments().getBoolean(KEY_FILTER_FOLDER);
                }
                if (getArguments().containsKey(KEY_ALLOW_SDCARD)) {
                    allowSdcard = getArguments().getBoolean(KEY_ALLOW_SDCARD);
                }
            }
        }
        // Called last so the options are in place before the base setup runs.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClickHeader(@NonNull View view, @NonNull HeaderViewHolder holder) {
        // At the external storage root the header click is ignored unless allowSdcard is set; in
        // any other folder it passes through.
        if (!mCurrentPath.equals(EPIMApplication.getExternalStorageDirectory(getActivity())) || allowSdcard) {
            super.onClickHeader(view, holder);
        }
    }

    @Override
    public void onClickOk(@NonNull final View view)
    {
        // Without a listener there is nowhere to report, so the click does nothing.
        if (mListener == null) return;

        // Valid for single choice outside MODE_FILE, or when an item is checked and the first
        // checked item exists; MODE_DIR single choice always passes, while MODE_FILE with nothing
        // checked falls to the toast.
        boolean validSelection = (!allowMultiple && mode != MODE_FILE)
                || (!mCheckedItems.isEmpty() && getFirstCheckedItem() != null);

        if (validSelection) {
            if (mode == MODE_NEW_FILE) {
                String filename = getNewFileName();
                Uri uri;
                // Names starting with "/" are used as they are; others are appended to the full
                // path of the current folder through Utils.appendPath.
                if (filename.startsWith("/")) {
                    // Treat as absolute path
                    uri = toUri(getPath(filename));
                } else {
                    uri = toUri(getPath(Utils.appendPath(getFullPath(mCurrentPath), filename)));
                }

                mListener.onFilePicked(uri);

            } else if (allowMultiple) {
                mListener.onFilesPicked(toUri(mCheckedItems));
            } else if (mode == MODE_FILE) {
                mListener.onFilePicked(toUri(getFirstCheckedItem()));
            } else if (mode == MODE_DIR) {
                // Directory mode reports the current folder through Uri.fromFile instead of toUri.
                mListener.onFilePicked(Uri.fromFile(mCurrentPath));
            } else if (mCheckedItems.isEmpty()) {
                mListener.onFilePicked(toUri(mCurrentPath));
            } else {
                mListener.onFilePicked(toUri(getFirstCheckedItem()));
            }
            return;
        }

        // The toast is created once and reused on later invalid clicks.
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), R.string.message_invalid_file_export, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The filter is saved only when set, matching the containsKey check on restore.
        if (filter != null) {
            outState.putSerializable(KEY_FILTER, filter);
        }
        outState.putBoolean(KEY_FILTER_INVERT, invertFilter);
        outState.putBoolean(KEY_FILTER_FOLDER, filterFolder);
        outState.putBoolean(KEY_ALLOW_SDCARD, allowSdcard);
    }

    /**
     * Recreate the necessary arguments bundle for this fragment.
     */
    public void setArgs(
            final @Nullable String startPath,
            final int mode,
            final boolean allowMultiple,
            final boolean allowDirCreate,
            final boolean allowExistingFile,
            final boolean singleClick,
            final Pattern filter,
            final boolean filterInvert,
            final boolean filterFolder,
            final boolean allowSdcard
    )
    {
        // Base arguments are written first, and the extra options are then added to the bundle
        // from getArguments, or to a new one when that is null.
        super.setArgs(startPath, mode, allowMultiple, allowDirCreate, allowExistingFile, singleClick);
        Bundle b = getArguments();
        if (b == null) {
            b = new Bundle();
        }
        if (filter != null) b.putSerializable(KEY_FILTER, filter);
        b.putBoolean(KEY_FILTER_INVERT, filterInvert);
        b.putBoolean(KEY_FILTER_FOLDER, filterFolder);
        b.putBoolean(KEY_ALLOW_SDCARD, allowSdcard);
    }

}
