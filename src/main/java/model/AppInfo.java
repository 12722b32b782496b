/*
 * Mutable holder of one app's label, package, class, icon and install time. The no-argument
 * constructor leaves every field null or zero for the setters to fill one by one. The
 * four-argument one sets all but the install time, which stays 0 until setInstallTime.
 */
package model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app: its label, launcher activity, icon and first install time.
 */
public class AppInfo {
    private String label;
    private String packageName;
    private String className;
    /**
     * The field keeps a reference to the drawable it is given, so the caller that set it and every
     * reader share one object.
     */
    private Drawable icon;
    private long installTime;

    public AppInfo() {
    }

    public AppInfo(String label, String packageName, String className, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.className = className;
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }
}
