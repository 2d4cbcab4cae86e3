/*
 * Extends a library file picker so callers can pass a regex filter, invert and folder flags, and
 * an SD-card flag as intent extras, and so a missing start path defaults to an app root directory
 * instead of "/". onCreate copies the extras into fields before calling super.onCreate.
 * getFragment, called by the base picker, then hands those fields and the start path to
 * CustomFilePickerFragment. rootDir is resolved in attachBaseContext, which runs before onCreate.
 */
package com.priralor.android.essentialpim.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.fragments.CustomFilePickerFragment;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.regex.Pattern;

public class CustomFilePickerActivity extends FilePickerActivity {
    /**
     * EXTRA_FILTER must carry a serializable Pattern, because onCreate casts the value straight to
     * Pattern. The three other extras are read as booleans.
     */
    public static final String EXTRA_FILTER = "android.intent.extra.FILTER";
    public static final String EXTRA_FILTER_INVERT = "android.intent.extra.FILTER_INVERT";
    public static final String EXTRA_FILTER_FOLDER = "android.intent.extra.FILTER_FOLDER";
    public static final String EXTRA_ALLOW_SDCARD = "android.intent.extra.ALLOW_SDCARD";

    /**
     * filter stays null when the intent has no EXTRA_FILTER.
     */
    protected Pattern filter;
    private boolean filterInvert;
    private boolean filterFolder;
    private boolean allowSdCard;
    private File rootDir;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
        // From Android Q, the root is the app's external files directory; below Q, it comes from
        // EPIMApplication.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            rootDir = newBase.getExternalFilesDir(null);
        } else {
            rootDir = EPIMApplication.getExternalStorageDirectory(newBase);
        }
    }

    @Override
    protected AbstractFilePickerFragment<File> getFragment(
            @Nullable final String startPath,
            final int mode,
            final boolean allowMultiple,
            final boolean allowCreateDir,
            final boolean allowExistingFile,
            final boolean singleClick) {
        // startPath is allowed to be null.
        // In that case, the default folder is the root directory and not "/"
        CustomFilePickerFragment fragment = new CustomFilePickerFragment();
        // A null start path is replaced by rootDir's path. Every filter setting collected in
        // onCreate travels with it to the fragment.
        fragment.setArgs(startPath != null ? startPath : rootDir.getPath(),
                mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick, filter, filterInvert, filterFolder, allowSdCard);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the picker window is built with the
        // no-action-bar theme.
        setTheme(ThemeManager.getNoActionBarThemeRes());
        // The flags are reset to false on each creation, so a missing extra always means false.
        filterInvert = false;
        filterFolder = false;
        allowSdCard = false;

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey(EXTRA_FILTER)) {
                filter = (Pattern) intent.getExtras().getSerializable(EXTRA_FILTER);
            }
            if (intent.getExtras().containsKey(EXTRA_FILTER_INVERT)) {
                filterInvert = intent.getExtras().getBoolean(EXTRA_FILTER_INVERT);
            }
            if (intent.getExtras().containsKey(EXTRA_FILTER_FOLDER)) {
                filterFolder = intent.getExtras().getBoolean(EXTRA_FILTER_FOLDER);
            }
            if (intent.getExtras().containsKey(EXTRA_ALLOW_SDCARD)) {
                allowSdCard = intent.getExtras().getBoolean(EXTRA_ALLOW_SDCARD);
            }
        }
        // super.onCreate runs last, so the fields are already set when the base class builds its
        // fragment through getFragment.
        super.onCreate(savedInstanceState);
    }
}
