/*
 * Loads the icon of an activity or an application through the PackageManager. If the load returns
 * null or throws a RuntimeException, it returns the platform's default activity icon instead and
 * logs a warning that names the package. The activity overload and loadIcon share one path, so
 * both behave the same way.
 */
package util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import drag.AppLabelProvider;

/**
 * Loads app icons, with the system's default icon when one cannot be loaded.
 */
public final class IconLoader {
    private static final String TAG = "IconLoader";

    private IconLoader() {
    }

    public static Drawable loadActivityIcon(Context context, PackageManager pm, String packageName,
                                            ActivityInfo activityInfo, AppLabelProvider labelProvider) {
        // Hands the call to loadIcon, so this path gets the same logging and the same default
        // fallback.
        return loadIcon(context, pm, packageName, activityInfo);
    }

    public static Drawable loadApplicationIcon(Context context, PackageManager pm, String packageName,
                                               ApplicationInfo appInfo, AppLabelProvider labelProvider) {
        try {
            Drawable icon = pm.getApplicationIcon(appInfo);
            if (icon != null) {
                return icon;
            }
        } catch (RuntimeException e) {
            // Only runtime failures are caught. After the warning, control falls through to the
            // default icon, just as it does for a null result.
            Log.w(TAG, "icon of " + packageName, e);
        }
        return pm.getDefaultActivityIcon();
    }

    public static Drawable loadIcon(Context context, PackageManager pm, String packageName, ActivityInfo activityInfo) {
        try {
            Drawable icon = activityInfo.loadIcon(pm);
            if (icon != null) {
                return icon;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "icon of " + packageName, e);
        }
        return pm.getDefaultActivityIcon();
    }
}
