/*
 * Holds the current theme in a static field that starts as LIGHT and maps it to style resources.
 * setTheme changes the value that later getThemeRes, getNoActionBarThemeRes and isDarkTheme calls
 * read. Theme ids convert back to enum values through valueOfID.
 */
package com.priralor.android.essentialpim.managers;
import com.priralor.android.essentialpim.R;

/**
 * Manager for dealing with theme changing.
 *
 */
public class ThemeManager {
    public static final Theme DEFAULT_THEME = Theme.LIGHT;
    private static Theme currentTheme = DEFAULT_THEME;
    public static final String EXTRA_THEME_CHANGED = "theme_changed";

    public enum Theme {
        DARK(0), LIGHT(1);
        private int themeId;
        Theme(int id) {
            themeId = id;
        }

        public static Theme valueOfID(int id) {
            // Indexes values() by position, which matches the ids only because DARK(0) and
            // LIGHT(1) are declared in that order. An id outside 0..1 throws
            // ArrayIndexOutOfBoundsException.
            return Theme.values()[id];
        }

        public int getId() {
            return themeId;
        }
    }

    public static int getNoActionBarThemeRes() {
        if (currentTheme == Theme.LIGHT) {
            return R.style.EpimThemeLightNoActionBar;
        }
        // Any value other than LIGHT, including null, falls through to the dark style.
        return R.style.EpimThemeDarkNoActionBar;
    }

    public static Theme getTheme() {
        return currentTheme;
    }

    public static int getThemeRes() {
        if (currentTheme == Theme.LIGHT) {
            return R.style.EpimThemeLight;
        }
        return R.style.EpimThemeDark;
    }

    public static boolean isDarkTheme() {
        return currentTheme == Theme.DARK;
    }

    public static void setTheme(Theme newTheme) {
        currentTheme = newTheme;
    }

}
