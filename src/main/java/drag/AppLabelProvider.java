/*
 * Turns launcher activities and installed apps into display labels through the package manager,
 * falling back to the package name when the loaded label is null or empty.
 */
package drag;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

/**
 * Reads the labels that apps show in the launcher; falls back to the package name.
 */
public class AppLabelProvider {

    public String getActivityLabel(Context context, ResolveInfo info) {
        CharSequence label = info.loadLabel(context.getPackageManager());
        // An activity whose label is blank is shown by its package name instead.
        return TextUtils.isEmpty(label) ? info.activityInfo.packageName : label.toString();
    }

    public String getApplicationLabel(Context context, ApplicationInfo info) {
        PackageManager pm = context.getPackageManager();
        CharSequence label = pm.getApplicationLabel(info);
        return TextUtils.isEmpty(label) ? info.packageName : label.toString();
    }
}
