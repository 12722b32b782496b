/*
 * Immutable row of the widget list: a provider's display label, package and icon kept with its
 * AppWidgetProviderInfo, all fixed at construction.
 */
package model;

import android.appwidget.AppWidgetProviderInfo;
import android.graphics.drawable.Drawable;

/**
 * A widget provider as a row of the widget list.
 */
public class WidgetEntry {
    private final String label;
    private final String packageName;
    private final Drawable icon;
    private final AppWidgetProviderInfo providerInfo;

    public WidgetEntry(String label, String packageName, Drawable icon, AppWidgetProviderInfo providerInfo) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.providerInfo = providerInfo;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * May be null; PendingWidgetInfo's constructor accepts a null info and then leaves its
     * component null.
     */
    public AppWidgetProviderInfo getProviderInfo() {
        return providerInfo;
    }
}
