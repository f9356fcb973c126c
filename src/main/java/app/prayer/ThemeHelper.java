/*
 * Maps a stored theme name to AppCompat's app-wide night mode: "dark" forces night, "light" forces
 * day, and any other value follows the system.
 */
package app.prayer;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class ThemeHelper {
    public static void applyNightMode(String theme) {
        // Switching on a null string throws NullPointerException.
        switch (theme) {
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
