/*
 * Stores two values in the private launcher_prefs file: a launch count that starts at 0, and a
 * flag for whether the intro was shown, which starts false. Writes use apply(), so later reads in
 * the same process see them at once while the disk write happens in the background.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The launch count and whether the intro was shown.
 */
public final class LauncherPrefs {
    private static final String PREFS = "launcher_prefs";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_INTRO_SHOWN = "intro_shown";

    private LauncherPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void incrementLaunchCount(Context context) {
        // Reads the current count and stores that value plus one, so 2 becomes 3.
        prefs(context).edit().putInt(KEY_LAUNCH_COUNT, getLaunchCount(context) + 1).apply();
    }

    public static boolean isIntroShown(Context context) {
        return prefs(context).getBoolean(KEY_INTRO_SHOWN, false);
    }

    public static void setIntroShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_INTRO_SHOWN, shown).apply();
    }
}
