package items;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.Bitmap;

/**
 * A widget on its way from the picker to the workspace: its provider, allocated id, span and
 * the preview dragged in its place.
 */
public class PendingWidgetInfo {
    public final AppWidgetProviderInfo providerInfo;
    public final ComponentName componentName;
    public int appWidgetId = -1;
    public int spanX;
    public int spanY;
    public Bitmap previewBitmap;
    /** True once appWidgetId is bound to the provider. */
    public boolean bound;
    /** The raw screen point where the drag began; NaN when unknown. */
    public float dragX = Float.NaN;
    public float dragY = Float.NaN;

    public PendingWidgetInfo(AppWidgetProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
        this.componentName = providerInfo != null ? providerInfo.provider : null;
    }
}
