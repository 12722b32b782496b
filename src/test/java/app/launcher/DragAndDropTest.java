/*
 * Robolectric tests that drive the launcher through LauncherHarness and check drag and drop. Most
 * tests install fake apps, start the home activity, long-press an icon to begin a platform drag
 * and feed drag events at points in the drag layer. They then check the item's screen and cell,
 * its copy in PrefsWorkspaceStore, and whether the drop bar and overlay are showing. Further tests
 * cover the app drawer as a drag source, the three drop bar targets with their uninstall results,
 * and the package-removed broadcast.
 */
package app.launcher;

import static app.launcher.LauncherHarness.idle;
import static app.launcher.LauncherHarness.installApp;
import static app.launcher.LauncherHarness.itemOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.AppDrawerFragment;

import items.PrefsWorkspaceStore;
import items.WorkspaceItem;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

@RunWith(RobolectricTestRunner.class)
public class DragAndDropTest {
    /**
     * The application context, which reads the same preferences and strings as the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Apps are installed before start so that the first load already sees them.
     */
    private static LauncherHarness startWithApps(int count) {
        LauncherHarness.installApps(count);
        return new LauncherHarness().start();
    }

    /** Long-presses the view and checks that a platform drag started. */
    private static void longPress(View view) {
        // The assertion reads the shadow's last drag clip data, which is set only when a platform
        // drag has begun.
        LauncherHarness.longPress(view);
        assertNotNull("drag started", ShadowWindowManagerGlobal.getLastDragClipData());
    }

    /**
     * Screen, column and row in that order, so one list comparison checks the whole placement.
     */
    private static List<Integer> place(WorkspaceItem item) {
        return Arrays.asList(item.getScreen(), item.getCellX(), item.getCellY());
    }

    /**
     * Loads through a new store, so it checks what was written to preferences, not the live item.
     * It returns null when the id is not saved.
     */
    private WorkspaceItem saved(long id) {
        return new PrefsWorkspaceStore(context).load().stream().filter(item -> item.getId() == id).findFirst().orElse(null);
    }

    /**
     * Drop bar children by position. In these tests, 0 removes the icon, 1 asks to uninstall and 2
     * cancels the drag.
     */
    private static View barTarget(LauncherHarness home, int index) {
        return ((ViewGroup) home.view(R.id.drop_target_bar)).getChildAt(index);
    }

    @Test
    public void movingAnIconToAFreeCellSavesItsNewPlace() {
        LauncherHarness home = startWithApps(3);
        View icon = home.icon("App 1");

        longPress(icon);
        // The icon is hidden while its drag shadow shows, and returns once the drop ends.
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(View.VISIBLE, home.view(R.id.drop_target_bar).getVisibility());
        home.settle();
        // After settling, the workspace is scaled to 92 percent for the length of the drag.
        assertEquals(0.92f, home.workspace().getScaleX(), 0.001f);
        assertTrue(home.view(R.id.drag_status_text).isShown());
        // Let go 15% inside the drawn cell from its left and top edges.
        home.dragTo(home.pointInDragLayer(2.15f, 2.15f), true);

        // The point 2.15 cells in lies inside column 2 and row 2, so the icon lands on cell (2,2)
        // of screen 0.
        assertEquals(Arrays.asList(0, 2, 2), place(itemOf(icon)));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertFalse(home.view(R.id.drag_status_text).isShown());
        // The saved copy matches too, which shows the move was written to the store and not just
        // applied to the view.
        assertEquals(Arrays.asList(0, 2, 2), place(saved(itemOf(icon).getId())));
        // The drop ends the drag mode, so both the bar and the overlay are gone.
        assertEquals(View.GONE, home.view(R.id.drop_target_bar).getVisibility());
        assertEquals(View.GONE, home.view(R.id.drag_overlay).getVisibility());
    }

    @Test
    public void droppingOnATakenCellUsesTheNearestFreeCell() {
        LauncherHarness home = startWithApps(3);
        View icon = home.icon("App 2");
        // The starting cells are checked first, so the drop target below is known to be taken by
        // App 0.
        assertEquals(Arrays.asList(0, 0, 1), place(itemOf(icon)));
        assertEquals(Arrays.asList(0, 2, 1), place(itemOf(home.icon("App 0"))));

        longPress(icon);
        home.dragTo(home.cellInDragLayer(2, 1), true);

        // The nearest free cell to the taken (2,1) is (2,0), one row up in the same column.
        assertEquals(Arrays.asList(0, 2, 0), place(itemOf(icon)));
    }

    /** Drags the icon, on the last of two pages, to that page's right edge, where a page is added. */
    private static float[] dragToRightEdgeOfLastPage(LauncherHarness home, View icon) {
        // Switches to page 1 without animation before the long press, so the drag begins on the
        // last of the two pages.
        home.workspace().setCurrentItem(1, false);
        idle();
        longPress(icon);
        float[] edge = home.cellInDragLayer(3, 2);
        // Shifts the point right by an eighth of the page width less 2 px. On a page 800 px wide,
        // that is 98 px.
        edge[0] += home.workspace().getPage(1).getWidth() / 8f - 2;
        // STARTED and then LOCATION: hovering at the edge is what adds the page, so there are
        // already 3 pages before any flip.
        home.drag(DragEvent.ACTION_DRAG_STARTED, edge, null);
        home.drag(DragEvent.ACTION_DRAG_LOCATION, edge, null);
        assertEquals(3, home.workspace().getPages().size());
        return edge;
    }

    @Test
    public void hoveringAtTheRightEdgeOfTheLastPageAddsAPageAndFlipsToIt() {
        LauncherHarness home = startWithApps(10);
        View icon = home.icon("App 1");
        float[] edge = dragToRightEdgeOfLastPage(home, icon);
        // The flip waits: at 449 ms the workspace is still on page 1, and one more millisecond
        // moves it to page 2, so the delay is 450 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(449));
        assertEquals(1, home.workspace().getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, home.workspace().getCurrentItem());
        home.settle();
        home.dragTo(home.cellInDragLayer(0, 0), true);

        // Dropped on cell (0,0) of the newly added page 2.
        assertEquals(Arrays.asList(2, 0, 0), place(itemOf(icon)));
    }

    @Test
    public void anEmptyPageAddedAtTheEdgeIsTrimmedWhenTheDragIsCancelled() {
        LauncherHarness home = startWithApps(10);
        View icon = home.icon("App 1");
        float[] edge = dragToRightEdgeOfLastPage(home, icon);

        // EXITED and then ENDED, with no DROP in between, is a cancelled drag.
        home.drag(DragEvent.ACTION_DRAG_EXITED, edge, null);
        home.drag(DragEvent.ACTION_DRAG_ENDED, edge, null);
        idle();

        // The empty page added by the hover is removed again, leaving 2 pages. The icon shows
        // again at its old place, (0,1) on page 1.
        assertEquals(2, home.workspace().getPages().size());
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Arrays.asList(1, 0, 1), place(itemOf(icon)));
    }

    @Test
    public void drawerListsAppsLaunchesThemAndDragsOneOntoTheWorkspace() {
        LauncherHarness home = startWithApps(3);
        // The search button opens the drawer, which is item 1 of the launcher pager.
        home.view(R.id.search_button).performClick();
        idle();
        ViewPager2 pager = home.activity.findViewById(R.id.launcher_pager);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView drawer = null;
        for (androidx.fragment.app.Fragment f : home.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDrawerFragment) {
                // The drawer fragment's root view is the RecyclerView of apps.
                drawer = (RecyclerView) f.requireView();
            }
        }
        assertEquals(3, drawer.getAdapter().getItemCount());
        View first = drawer.getChildAt(0);

        first.performClick();
        // A click on the first row launches com.example.app0.
        assertEquals("com.example.app0", shadowOf(home.activity).getNextStartedActivity().getComponent().getPackageName());

        // A long click leaves the drawer for pager item 0 and starts a platform drag.
        first.performLongClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
        home.dragTo(home.cellInDragLayer(1, 3), true);

        // No default icon of the three apps sits in row 3, so the item found there can only be the
        // dropped one.
        WorkspaceItem added = home.items().stream().filter(item -> item.getCellY() == 3).findFirst().orElse(null);
        assertEquals("com.example.app0", added.getComponent().getPackageName());
        assertEquals(Arrays.asList(0, 1, 3), place(added));
        assertEquals(4, home.items().size());
        // The drop adds a new item with its own id instead of moving App 0's existing icon, which
        // is why the count goes from 3 to 4.
        assertNotEquals(itemOf(home.icon("App 0")).getId(), added.getId());
        assertNotNull(saved(added.getId()));
    }

    @Test
    public void removeTargetRemovesTheIconAndCancelTargetPutsItBack() {
        LauncherHarness home = startWithApps(3);
        View icon = home.icon("App 1");
        long id = itemOf(icon).getId();

        longPress(icon);
        idle();
        // The cancel target puts the icon back unchanged at (1,1) on screen 0.
        home.dragTo(home.centreInDragLayer(barTarget(home, 2)), true);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(Arrays.asList(0, 1, 1), place(itemOf(icon)));

        longPress(icon);
        idle();
        // The remove target deletes the icon, shows a toast and removes the item from the store.
        home.dragTo(home.centreInDragLayer(barTarget(home, 0)), true);
        assertNull(home.icon("App 1"));
        assertEquals(context.getString(R.string.p), ShadowToast.getTextOfLatestToast());
        assertNull(saved(id));
    }

    @Test
    public void uninstallRemovesTheIconsOnceThePackageIsGone() {
        LauncherHarness home = startWithApps(3);
        View icon = home.icon("App 1");
        longPress(icon);
        idle();
        home.dragTo(home.centreInDragLayer(barTarget(home, 1)), true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The uninstall target first asks in a dialog that names the app's label.
        assertEquals(context.getString(R.string.a0, "App 1"),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts the system uninstall request for the package and waits for a result.
        Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.UNINSTALL_PACKAGE", request.getAction());
        assertEquals(Uri.parse("package:com.example.app1"), request.getData());

        // The package is deleted before the result is delivered, matching the test's claim that
        // icons go once the package is gone. The main looper then runs for 500 ms before the
        // checks.
        shadowOf(context.getPackageManager()).deletePackage("com.example.app1");
        shadowOf(home.activity).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(home.icon("App 1"));
        assertEquals(context.getString(R.string.z), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallThatLeavesThePackageOpensItsDetailsPage() {
        LauncherHarness home = startWithApps(3);
        View icon = home.icon("App 1");
        longPress(icon);
        idle();
        home.dragTo(home.centreInDragLayer(barTarget(home, 1)), true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(home.activity).getNextStartedActivityForResult().intent;

        // A cancelled result while the package is still installed keeps the icon and opens the
        // app's details page instead.
        shadowOf(home.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNotNull(home.icon("App 1"));
        // This start goes through the application, not the activity, so it is read from the
        // application's shadow.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:com.example.app1"), details.getData());
    }

    @Test
    public void uninstallingASystemAppOpensItsSettingsPage() {
        installApp("com.android.calculator2", "com.android.calculator2.Main", "Calculator", 5);
        // The system flag is set on the installed package before the launcher starts, so the
        // launcher sees a system app.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.android.calculator2")
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        LauncherHarness home = new LauncherHarness().start();
        View icon = home.icon("Calculator");
        longPress(icon);
        idle();
        home.dragTo(home.centreInDragLayer(barTarget(home, 1)), true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A system app is not uninstalled: a toast shows, its details settings open and the icon
        // stays.
        assertEquals(context.getString(R.string.X), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(home.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertNotNull(home.icon("Calculator"));
    }

    @Test
    public void packageRemovedBroadcastRemovesItsIconsButAnUpdateDoesNot() {
        LauncherHarness home = startWithApps(3);
        // A removal with EXTRA_REPLACING true is an update, so the icon stays.
        Intent update = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app2"))
                .putExtra(Intent.EXTRA_REPLACING, true);
        context.sendBroadcast(update);
        idle();
        assertNotNull(home.icon("App 2"));

        // A real removal, with the package deleted first, drops App 1 and leaves 2 items.
        shadowOf(context.getPackageManager()).deletePackage("com.example.app1");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app1")));
        idle();

        assertNull(home.icon("App 1"));
        assertEquals(2, home.items().size());

        // After destroy no receiver matches a removal broadcast, so the launcher has unregistered
        // it.
        home.controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app0"))));
    }
}
