/*
 * Checks and requests the home role, and starts other apps' launcher activities. From Android Q
 * on, both role methods use RoleManager. On older versions the check resolves the MAIN/HOME intent
 * and compares the chosen package with this app's, and the request opens the home settings screen.
 * Launching builds an explicit MAIN/LAUNCHER intent and logs a failed start instead of throwing.
 */
package util;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import model.AppInfo;

/**
 * Home-role checks and app launching.
 */
public final class LauncherUtils {
    private static final String TAG = "LauncherUtils";
    /**
     * The request code sent with the role request, so the activity can recognise the result when
     * it comes back.
     */
    private static final int REQUEST_HOME_ROLE = 1001;

    private LauncherUtils() {
    }

    /** Whether this app is the default home app. */
    public static boolean isDefaultLauncher(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_HOME);
        }
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With several home apps and no default set, the platform returns its chooser instead,
        // whose package differs from this app's, so the check is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** Asks the user to make this app the home app: the home role request, else the home settings. */
    public static void requestDefaultLauncher(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                // When the role is already held, nothing is started. The return still skips the
                // settings fallback below.
                if (!roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            REQUEST_HOME_ROLE);
                }
                return;
            }
        }
        // Reached below Q, or when there is no role manager, or when the home role is not
        // available.
        activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    /** Starts the app's launcher activity in its own task. */
    public static void launchApp(Activity activity, AppInfo app) {
        // Both names are needed to build the explicit component, so a missing one ends the call
        // silently.
        if (app == null || app.getPackageName() == null || app.getClassName() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
        // NEW_TASK starts the app in its own task. RESET_TASK_IF_NEEDED lets the platform reset
        // that task when it is brought forward, as a tap on a launcher icon does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "launch " + app.getPackageName(), e);
        }
    }
}
