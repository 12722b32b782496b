package app.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.activity.LppvLauncherActivity;
import com.lite.viewer.bivwsp.view.LppvAppWorkspace;
import com.lite.viewer.bivwsp.view.WorkspacePage;

import items.WorkspaceItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;

/** Installs apps, starts the launcher activity and reads or drives its home screen. */
final class LauncherHarness {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<LppvLauncherActivity> controller;
    LppvLauncherActivity activity;

    /** Installs a user app whose activity cls answers MAIN/LAUNCHER and each of extraFilters. */
    static void installApp(String pkg, String cls, String label, long installTime, IntentFilter... extraFilters) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        appInfo.enabled = true;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = pkg;
        activityInfo.name = cls;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.exported = true;
        activityInfo.enabled = true;
        activityInfo.applicationInfo = appInfo;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = appInfo;
        packageInfo.firstInstallTime = installTime;
        pm.installPackage(packageInfo);
        pm.addOrUpdateActivity(activityInfo);
        ComponentName component = new ComponentName(pkg, cls);
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        pm.addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : extraFilters) {
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Installs count user apps, "App 0" upwards, the later ones the newer. */
    static void installApps(int count) {
        for (int i = 0; i < count; i++) {
            installApp("com.example.app" + i, "com.example.app" + i + ".Main", "App " + i, 100 + i);
        }
    }

    static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** Starts the launcher activity and waits until the app list has loaded. */
    LauncherHarness start() {
        controller = Robolectric.buildActivity(LppvLauncherActivity.class).setup();
        activity = controller.get();
        waitFor(() -> fragment() != null && fragment().getView() != null
                && view(R.id.app_row).getVisibility() == View.GONE);
        return this;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets animations run out, then does what a frame's draw pass does for the pager: a smooth
     * page scroll moves on only in computeScroll, which Robolectric's drawless frames never call.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        workspace().computeScroll();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    LauncherFragment fragment() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LauncherFragment) {
                return (LauncherFragment) f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) fragment().requireView().findViewById(id);
    }

    LppvAppWorkspace workspace() {
        return view(R.id.workspace);
    }

    /** The items of the views on the workspace pages, page by page. */
    List<WorkspaceItem> items() {
        List<WorkspaceItem> items = new ArrayList<>();
        for (WorkspacePage page : workspace().getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                items.add((WorkspaceItem) page.getChildAt(i).getTag(R.id.f2));
            }
        }
        return items;
    }

    /** The workspace icon labelled label, or null. */
    View icon(String label) {
        for (WorkspacePage page : workspace().getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                TextView text = child.findViewById(R.id.P1);
                if (text != null && label.contentEquals(text.getText())) {
                    return child;
                }
            }
        }
        return null;
    }

    static WorkspaceItem itemOf(View view) {
        return (WorkspaceItem) view.getTag(R.id.f2);
    }

    /** Where the centre of a view lies in the drag layer. */
    float[] centreInDragLayer(View target) {
        int[] layer = new int[2];
        int[] location = new int[2];
        view(R.id.drag_layer).getLocationOnScreen(layer);
        target.getLocationOnScreen(location);
        return new float[]{location[0] - layer[0] + target.getWidth() / 2f,
                location[1] - layer[1] + target.getHeight() / 2f};
    }

    /** The drag-layer point at the centre of a cell of the current workspace page, as shown. */
    float[] cellInDragLayer(int cellX, int cellY) {
        return pointInDragLayer(cellX + 0.5f, cellY + 0.5f);
    }

    /**
     * The drag-layer point at a place on the current workspace page's grid, in cells from its
     * top-left corner, as shown: the workspace is scaled down while dragging.
     */
    float[] pointInDragLayer(float cellX, float cellY) {
        WorkspacePage page = workspace().getPage(workspace().getCurrentItem());
        int[] layer = new int[2];
        int[] location = new int[2];
        view(R.id.drag_layer).getLocationOnScreen(layer);
        page.getLocationOnScreen(location);
        float scale = workspace().getScaleX();
        float cellWidth = page.getWidth() / 4f;
        float cellHeight = page.getHeight() / 6f * 0.85f;
        float top = Math.max(0, (page.getHeight() - (int) (4 * cellHeight)) / 2);
        return new float[]{location[0] - layer[0] + cellX * cellWidth * scale,
                location[1] - layer[1] + (top + cellY * cellHeight) * scale};
    }

    /** Holds a touch on the view until its long press fires. */
    static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    }

    /** The platform's events of a drag that moves to point and ends there, dropped or not. */
    void dragTo(float[] point, boolean drop) {
        drag(DragEvent.ACTION_DRAG_STARTED, point, null);
        drag(DragEvent.ACTION_DRAG_LOCATION, point, null);
        if (drop) {
            drag(DragEvent.ACTION_DROP, point, null);
        }
        drag(DragEvent.ACTION_DRAG_ENDED, point, null);
        idle();
    }

    /** Sends the drag layer one drag event, as the platform does during a drag. */
    boolean drag(int action, float[] point, Object localState) {
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(point != null ? point[0] : 0)
                .setY(point != null ? point[1] : 0).setLocalState(localState).build();
        return ((ViewGroup) view(R.id.drag_layer)).dispatchDragEvent(event);
    }
}
