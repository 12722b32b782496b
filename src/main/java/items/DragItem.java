package items;

import android.view.View;

import model.AppInfo;

/**
 * What an item drag carries: the dragged view, the app it shows (if any) and its workspace item.
 */
public class DragItem {
    public final View view;
    public final AppInfo app;
    public final WorkspaceItem item;
    private final boolean fromDrawer;

    private DragItem(View view, AppInfo app, WorkspaceItem item, boolean fromDrawer) {
        this.view = view;
        this.app = app;
        this.item = item;
        this.fromDrawer = fromDrawer;
    }

    /** An app icon already on the workspace or in the dock; item may still be unknown. */
    public static DragItem ofWorkspaceApp(View view, AppInfo app, WorkspaceItem item) {
        return new DragItem(view, app, item, false);
    }

    /** An app dragged out of the app drawer, with the new item it becomes on a drop. */
    public static DragItem ofNewApp(View view, AppInfo app, WorkspaceItem item) {
        return new DragItem(view, app, item, true);
    }

    /** A placed app widget or custom widget. */
    public static DragItem ofWidget(View view, WorkspaceItem item) {
        return new DragItem(view, null, item, false);
    }

    public boolean isFromDrawer() {
        return fromDrawer;
    }

    public boolean isApp() {
        return app != null;
    }

    public boolean isWidget() {
        return app == null && item != null && item.getType() != WorkspaceItem.ItemType.APP;
    }
}
