package com.priralor.android.essentialpim.managers;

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
            return Theme.values()[id];
        }

        public int getId() {
            return themeId;
        }
    }

    public static int getNoActionBarThemeRes() {
        if (currentTheme == Theme.LIGHT) {
            return 2131952214;
        }
        return 2131952206;
    }

    public static Theme getTheme() {
        return currentTheme;
    }

    public static int getThemeRes() {
        if (currentTheme == Theme.LIGHT) {
            return 2131952213;
        }
        return 2131952205;
    }

    public static boolean isDarkTheme() {
        return currentTheme == Theme.DARK;
    }

    public static void setTheme(Theme newTheme) {
        currentTheme = newTheme;
    }

}
