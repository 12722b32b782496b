/*
 * Robolectric tests for the home screen's first load and everyday use, started through
 * LauncherHarness. They cover how installed apps fill the dock and default pages, how a saved
 * layout in workspace_prefs is restored or reset by its layout version, and the clock text on the
 * card and widgets. They also cover the first-run intro tied to the home role, paging by dots,
 * swipes, back and home presses, and scrolling in the app drawer. Helpers write layouts before
 * start and read the component of the next started activity.
 */
package app.launcher;

import static app.launcher.LauncherHarness.filter;
import static app.launcher.LauncherHarness.idle;
import static app.launcher.LauncherHarness.installApp;
import static app.launcher.LauncherHarness.installApps;
import static app.launcher.LauncherHarness.itemOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.AppDrawerFragment;

import items.PrefsWorkspaceStore;
import items.WorkspaceItem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.LauncherPrefs;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a later start. It
     * returns null when nothing was started.
     */
    private static ComponentName started(LauncherHarness home) {
        Intent intent = shadowOf(home.activity).getNextStartedActivity();
        return intent != null ? intent.getComponent() : null;
    }

    private void saveLayout(int version, WorkspaceItem... items) {
        // commit writes the version synchronously. These tests use 12 as the current version and
        // 11 as an old one.
        context.getSharedPreferences("workspace_prefs", 0).edit().putInt("workspace_layout_version", version).commit();
        new PrefsWorkspaceStore(context).save(Arrays.asList(items));
    }

    private static WorkspaceItem appItem(long id, String pkg, int screen, int cellX, int cellY) {
        // The component is the package plus .Main, matching the activity names the tests install.
        return new WorkspaceItem().setId(id).setType(WorkspaceItem.ItemType.APP).setScreen(screen)
                .setCellX(cellX).setCellY(cellY).setComponent(new ComponentName(pkg, pkg + ".Main"));
    }

    private static WorkspaceItem customItem(long id, String type, int screen, int cellX) {
        // A custom widget of span 2 by 2 in row 0 of the given screen, such as calendar or clock.
        return new WorkspaceItem().setId(id).setType(WorkspaceItem.ItemType.CUSTOM).setCustomType(type)
                .setScreen(screen).setCellX(cellX).setCellY(0).setSpanX(2).setSpanY(2);
    }

    @Test
    public void startLoadsAppsFillsDockBuildsDefaultPagesAndShowsClock() {
        installApp("com.example.dialer", "com.example.dialer.Main", "Dialer", 10,
                filter("android.intent.action.DIAL", null));
        installApps(10);
        // Found only by the second pass of loadApps: its launch activity answers MAIN/INFO.
        installApp("com.example.info", "com.example.info.Main", "Info app", 1);
        // The launcher filter is cleared, and MAIN with CATEGORY_INFO is added in its place.
        shadowOf(context.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.example.info", "com.example.info.Main"));
        IntentFilter info = new IntentFilter(Intent.ACTION_MAIN);
        info.addCategory(Intent.CATEGORY_INFO);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.info", "com.example.info.Main"), info);

        LauncherHarness home = new LauncherHarness().start();

        // The dialer takes slot 1; the empty slots take the first apps by label.
        home.view(R.id.dock_cell1).performClick();
        // Each click is checked at once, because started() takes the next start off the queue.
        assertEquals("com.example.dialer", started(home).getPackageName());
        home.view(R.id.dock_cell2).performClick();
        assertEquals("com.example.app0", started(home).getPackageName());
        // Page 0 from row 1, newest first; the rest on page 1; the dialer stays off both.
        assertEquals(2, home.workspace().getPages().size());
        // App 9, installed last of the ten, takes the first cell of row 1 on page 0.
        WorkspaceItem newest = itemOf(home.icon("App 9"));
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(newest.getScreen(), newest.getCellX(), newest.getCellY()));
        WorkspaceItem second = itemOf(home.icon("App 1"));
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(second.getScreen(), second.getCellX(), second.getCellY()));
        assertNotNull(home.icon("Info app"));
        assertNull(home.icon("Dialer"));
        LinearLayout dots = home.view(R.id.page_indicator);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // There is one indicator dot for each page.
        assertEquals(2, dots.getChildCount());
        TextView time = home.view(R.id.time_text);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), time.getText().toString());
    }

    @Test
    public void theClockCardKeepsTickingAfterThePausedHomeResumes() {
        installApps(1);
        LauncherHarness home = new LauncherHarness().start();
        // The clock must keep updating through this pause and resume.
        home.controller.pause().resume();
        TextView time = home.view(R.id.time_text);
        // Blanking the text shows that the later value comes from a tick, not from the first bind.
        time.setText("");

        // Two minutes of main-looper time covers at least one minute change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));

        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), time.getText().toString());
    }

    @Test
    public void aRestoredOnePageLayoutHidesTheDots() {
        installApps(3);
        // Version 12 is kept, so a single item on screen 0 gives one page.
        saveLayout(12, appItem(5, "com.example.app1", 0, 2, 3));
        LauncherHarness home = new LauncherHarness().start();
        assertEquals(1, home.workspace().getPages().size());
        // With one page the indicator is GONE, so it also takes no space.
        assertEquals(View.GONE, home.view(R.id.page_indicator).getVisibility());
    }

    @Test
    public void restoreKeepsSavedLayoutDropsUninstalledAppsAndShowsCustomWidgets() {
        installApps(2);
        // Item 6 names a package that is not installed. Items 7 and 8 are custom widgets on screen
        // 1.
        saveLayout(12, appItem(5, "com.example.app1", 0, 2, 3), appItem(6, "com.example.gone", 0, 0, 0),
                customItem(7, "calendar", 1, 0), customItem(8, "clock", 1, 2));

        LauncherHarness home = new LauncherHarness().start();

        WorkspaceItem app = itemOf(home.icon("App 1"));
        // App 1 keeps its saved id and cell. App 0, not in the saved layout, gets no icon.
        assertEquals(Arrays.asList(5L, 0, 2, 3), Arrays.asList(app.getId(), app.getScreen(), app.getCellX(), app.getCellY()));
        assertNull(home.icon("App 0"));
        List<WorkspaceItem> saved = new PrefsWorkspaceStore(context).load();
        // The store is rewritten without item 6, leaving 3 of the 4 items.
        assertEquals(3, saved.size());
        assertFalse(saved.stream().anyMatch(item -> item.getId() == 6));
        View page1 = home.workspace().getPage(1);
        TextView day = page1.findViewById(R.id.w1);
        // The calendar widget shows the day of the month, and the clock widget shows HH:mm.
        assertEquals(new SimpleDateFormat("d", Locale.getDefault()).format(new Date()), day.getText().toString());
        TextView clock = page1.findViewById(R.id.u1);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), clock.getText().toString());
    }

    @Test
    public void oldLayoutVersionResetsToTheDefaultLayoutOnce() {
        installApps(2);
        saveLayout(11, appItem(5, "com.example.app1", 0, 2, 3));

        LauncherHarness home = new LauncherHarness().start();

        WorkspaceItem app = itemOf(home.icon("App 1"));
        // Version 11 is old, so App 1's saved cell (2,3) is dropped for the default (0,1). The
        // version is then stored as 12, so the reset happens only once.
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(app.getScreen(), app.getCellX(), app.getCellY()));
        assertEquals(12, context.getSharedPreferences("workspace_prefs", 0).getInt("workspace_layout_version", 0));
    }

    @Test
    public void tappingAnIconStartsItsApp() {
        installApps(2);
        LauncherHarness home = new LauncherHarness().start();

        home.icon("App 1").performClick();

        Intent intent = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.app1", "com.example.app1.Main"), intent.getComponent());
        // The start intent carries CATEGORY_LAUNCHER along with the explicit component.
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void introShowsOnceOnFirstLaunchAsDefaultHomeAndTapsCloseIt() {
        // Holding the home role makes this app the default home, which the intro requires.
        shadowOf(context.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_HOME);
        installApps(1);
        new LauncherHarness().start();
        // The intro appears after a delay, and 500 ms of main-looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.O0).getVisibility());
        // Taps go to the parent of the step views. Each tap moves one step, O0 to P0 to Q0, and
        // the third closes the dialog.
        View content = (View) intro.findViewById(R.id.O0).getParent();
        content.performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.P0).getVisibility());
        content.performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.Q0).getVisibility());
        content.performClick();
        assertFalse(intro.isShowing());
        // Closing stores the flag, so the second start below shows no new dialog and the latest
        // dialog is still this one.
        assertTrue(LauncherPrefs.isIntroShown(context));

        new LauncherHarness().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getLatestDialog() == intro);
    }

    @Test
    public void noIntroWhenNotTheDefaultHome() {
        installApps(1);
        new LauncherHarness().start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ShadowDialog.getLatestDialog());
        // When this app is not the default home, the launch count also stays at 0.
        assertEquals(0, LauncherPrefs.getLaunchCount(context));
    }

    @Test
    public void dotsSwipesAndActivityCallsPageTheWorkspace() {
        installApps(14);
        LauncherHarness home = new LauncherHarness().start();
        LinearLayout dots = home.view(R.id.page_indicator);

        // Tapping the second dot selects page 1.
        dots.getChildAt(1).performClick();
        idle();
        assertEquals(1, home.workspace().getCurrentItem());
        assertFalse(home.fragment().isOnFirstPage());
        // scrollToPreviousPage returns true when it moved and false when already on page 0.
        assertTrue(home.fragment().scrollToPreviousPage());
        assertEquals(0, home.workspace().getCurrentItem());
        assertFalse(home.fragment().scrollToPreviousPage());

        // A direction of -1 goes forward to page 1. A second one stays there on the last page, and
        // +1 returns to page 0.
        swipe(home, -1);
        assertEquals(1, home.workspace().getCurrentItem());
        swipe(home, -1);
        assertEquals(1, home.workspace().getCurrentItem());
        swipe(home, 1);
        assertEquals(0, home.workspace().getCurrentItem());

        home.workspace().setCurrentItem(1, false);
        home.fragment().scrollToFirstPage();
        assertTrue(home.fragment().isOnFirstPage());
    }

    /** A horizontal swipe over the clock card; direction -1 goes to the next page. */
    private static void swipe(LauncherHarness home, int direction) {
        View root = home.view(R.id.home_root);
        View card = home.view(R.id.clock_card);
        int[] rootAt = new int[2];
        int[] cardAt = new int[2];
        root.getLocationOnScreen(rootAt);
        card.getLocationOnScreen(cardAt);
        // The centre of the clock card in the root's coordinates, found by subtracting the two
        // screen positions.
        float x = cardAt[0] - rootAt[0] + card.getWidth() / 2f;
        float y = cardAt[1] - rootAt[1] + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 60 px and then 120 px in total, over 100 ms.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + direction * 60, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + direction * 120, y, 0));
        idle();
    }

    @Test
    public void theDrawerListScrollsUnderASwipe() {
        // Sixty apps make the drawer list long enough to scroll.
        installApps(60);
        LauncherHarness home = new LauncherHarness().start();
        home.activity.openAppDrawer(false);
        idle();
        androidx.viewpager2.widget.ViewPager2 pager = home.activity.findViewById(R.id.launcher_pager);
        RecyclerView drawer = (RecyclerView) home.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AppDrawerFragment).findFirst().get().requireView();

        // A swipe up through the activity's window, 40 px an event, as a finger gives it.
        View window = home.activity.getWindow().getDecorView();
        int[] at = new int[2];
        drawer.getLocationInWindow(at);
        float x = at[0] + drawer.getWidth() / 2f;
        // Starts at 80 percent of the list height, in window coordinates, because the events go to
        // the decor view.
        float y = at[1] + drawer.getHeight() * 0.8f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 40 px each, 20 ms apart, then the finger lifts 320 px above the start.
        for (int step = 1; step <= 8; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 40, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 180, MotionEvent.ACTION_UP, x, y - 320, 0));
        idle();

        // The list scrolled and the pager stayed on item 1, so the vertical swipe was not taken as
        // paging.
        assertTrue(drawer.computeVerticalScrollOffset() > 0);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void backClosesThePickerThenPagesBackThenKeepsTheHomeActivity() {
        installApps(14);
        LauncherHarness home = new LauncherHarness().start();
        home.fragment().showAddWidgetSheet();
        idle();
        // Clicking view k in the add-widget sheet opens the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.k).performClick();
        assertTrue(home.fragment().isPickerShowing());

        // The first back press closes only the picker.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(home.fragment().isPickerShowing());

        home.workspace().setCurrentItem(1, false);
        // With the picker gone, back moves page 1 to page 0. On page 0 a further back does not
        // finish the activity.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(0, home.workspace().getCurrentItem());
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(home.activity.isFinishing());
    }

    @Test
    public void homePressClosesTheDrawerThenScrollsToTheFirstPage() {
        installApps(14);
        LauncherHarness home = new LauncherHarness().start();
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // A tap on the search panel opens the drawer on pager item 1.
        home.view(R.id.search_panel).performClick();
        idle();
        androidx.viewpager2.widget.ViewPager2 pager = home.activity.findViewById(R.id.launcher_pager);
        assertEquals(1, pager.getCurrentItem());

        // A home intent first closes the drawer, returning the pager to 0. A second one, with the
        // workspace on page 1, scrolls it to page 0.
        home.controller.newIntent(homeIntent);
        idle();
        assertEquals(0, pager.getCurrentItem());

        home.workspace().setCurrentItem(1, false);
        home.controller.newIntent(homeIntent);
        idle();
        assertEquals(0, home.workspace().getCurrentItem());
    }
}
