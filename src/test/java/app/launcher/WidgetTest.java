/*
 * Covers the launcher's widget flow: the home menu, the provider picker and its search, adding
 * from the detail sheet, the bind and configure round trips, drags from the picker and within the
 * workspace, removal, and restore and resume handling. setUp resets the shared pending-widget
 * holder, allows binding by default, makes the host allocate id 42, and swaps AppWidgetHost's
 * static widget service for a proxy that records each freed id. Tests can then assert exactly
 * which ids were released. Layouts are saved through the preference store before LauncherHarness
 * starts the activity, so the launcher loads them on start.
 */
package app.launcher;

import static app.launcher.LauncherHarness.idle;
import static app.launcher.LauncherHarness.installApp;
import static app.launcher.LauncherHarness.itemOf;
import static app.launcher.LauncherHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.activity.LppvSelectPaperActivity;
import com.lite.viewer.bivwsp.view.WorkspacePage;

import host.LauncherAppWidgetHost;

import items.PendingWidgetHolder;
import items.PendingWidgetInfo;
import items.PrefsWorkspaceStore;
import items.WorkspaceItem;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> freedIds = new ArrayList<>();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws ClassNotFoundException {
        // The holder is a single shared instance, so a pending widget left over from an earlier
        // test would carry into this one.
        PendingWidgetHolder.getInstance().clear();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.setAllowedToBindAppWidgets(true);
        // Every allocation from the launcher's host returns 42, which is why the tests expect 42
        // as both the bound id and the freed id.
        shadowOf(LauncherAppWidgetHost.getInstance(context)).setAppWidgetIdToAllocate(42);
        // The widget service is where a host frees its ids; this one records them.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        Object recorder = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getName().equals("deleteAppWidgetId")) {
                // The widget id is the method's second argument.
                freedIds.add((Integer) args[1]);
            }
            Class<?> type = method.getReturnType();
            // Each call, whether recorded or not, answers with false, 0 or null according to its
            // return type.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
        });
        // From here on, every host call that goes through the static sService field reaches the
        // recorder instead of a system service.
        ReflectionHelpers.setStaticField(AppWidgetHost.class, "sService", recorder);
    }

    /**
     * Registers a provider whose package also has a launchable app, with a 110 by 110 minimum
     * size. When resizable is set, the provider can shrink both ways down to 40. A non-null
     * configure becomes the provider's configure activity.
     */
    private AppWidgetProviderInfo provider(String pkg, String label, boolean resizable, ComponentName configure) {
        installApp(pkg, pkg + ".Main", label + " app", 1);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Provider");
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = pkg + ".Provider";
        receiver.nonLocalizedLabel = label;
        receiver.applicationInfo = context.getApplicationInfo();
        info.providerInfo = receiver;
        info.minWidth = 110;
        info.minHeight = 110;
        if (resizable) {
            info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
            info.minResizeWidth = 40;
            info.minResizeHeight = 40;
        }
        info.configure = configure;
        widgets.addInstalledProvider(info);
        return info;
    }

    private void saveLayout(WorkspaceItem... items) {
        // The layout version is written together with the items, and both are committed before
        // start() so that the first load sees them.
        context.getSharedPreferences("workspace_prefs", 0).edit().putInt("workspace_layout_version", 12).commit();
        new PrefsWorkspaceStore(context).save(Arrays.asList(items));
    }

    private static WorkspaceItem widgetItem(long id, int widgetId, int screen, int cellX, int cellY) {
        // Every widget item spans 2 by 2, so four of them at (0,0), (2,0), (0,2) and (2,2) cover a
        // page of 4 columns and 4 rows.
        return new WorkspaceItem().setId(id).setType(WorkspaceItem.ItemType.WIDGET).setAppWidgetId(widgetId)
                .setScreen(screen).setCellX(cellX).setCellY(cellY).setSpanX(2).setSpanY(2);
    }

    private static RecyclerView openPicker(LauncherHarness home, int providers) {
        // Opens the add sheet and clicks its k view, then waits until the adapter holds the
        // expected number of providers and as many rows are laid out, because the list fills only
        // after the click returns.
        home.fragment().showAddWidgetSheet();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.k).performClick();
        RecyclerView list = home.view(R.id.widget_list);
        waitFor(() -> list.getAdapter().getItemCount() == providers && list.getChildCount() == providers);
        return list;
    }

    private static String label(View row) {
        // The row's label is read from its second child.
        return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
    }

    private static WorkspaceItem widgetOnWorkspace(LauncherHarness home) {
        // Returns the first widget in page order, or null when no widget is on the workspace.
        return home.items().stream().filter(item -> item.getType() == WorkspaceItem.ItemType.WIDGET)
                .findFirst().orElse(null);
    }

    /** Adds the picker's only provider from its detail sheet; the screen it starts for a result, or null. */
    private static Intent addFromDetailSheet(LauncherHarness home) {
        // Opens the lone row's detail sheet and clicks its m view; the looper is idled after each
        // step so that dialogs and started activities are recorded.
        openPicker(home, 1).getChildAt(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.m).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(home.activity).getNextStartedActivityForResult();
        // A null result means the launcher needed no bind or configure screen.
        return started != null ? started.intent : null;
    }

    @Test
    public void homeLongPressOpensTheMenuWhoseEntriesOpenWallpaperAndWidgets() {
        installApp("com.example.app", "com.example.app.Main", "App", 1);
        LauncherHarness home = new LauncherHarness().start();

        // A long press on the drag layer stands in for a long press on empty home space.
        home.view(R.id.drag_layer).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.j).performClick();
        // The entry closes the menu and then starts the wallpaper picker activity.
        assertFalse(menu.isShowing());
        assertEquals(new ComponentName(context, LppvSelectPaperActivity.class),
                shadowOf(home.activity).getNextStartedActivity().getComponent());

        home.view(R.id.drag_layer).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.k).performClick();
        assertTrue(home.fragment().isPickerShowing());
    }

    @Test
    public void pickerListsProvidersByLabelAndTheSearchFieldFiltersThem() {
        provider("com.example.weather", "Weather", false, null);
        provider("com.example.clock", "Clock", false, null);
        LauncherHarness home = new LauncherHarness().start();
        RecyclerView list = openPicker(home, 2);
        // Rows are ordered by label, so Clock comes before Weather even though Weather was
        // registered first.
        assertEquals("Clock", label(list.getChildAt(0)));
        assertEquals("Weather", label(list.getChildAt(1)));

        EditText search = home.view(R.id.widget_search_field);
        // Matching ignores case, so "WEA" keeps only Weather.
        search.setText("WEA");
        assertEquals(1, list.getAdapter().getItemCount());
        // A query can also match the provider's package, as "example.clock" matches
        // com.example.clock.
        search.setText("example.clock");
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("nothing");
        assertEquals(0, list.getAdapter().getItemCount());
        // A query that is only a space shows both providers again, as an empty query does.
        search.setText(" ");
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void addFromTheDetailSheetBindsAndPlacesTheWidgetAtTheChosenSize() {
        provider("com.example.notes", "Notes", true, null);
        LauncherHarness home = new LauncherHarness().start();
        RecyclerView list = openPicker(home, 1);

        list.getChildAt(0).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Notes", ((TextView) sheet.findViewById(R.id.H1)).getText().toString());
        ChipGroup sizes = sheet.findViewById(R.id.n);
        // This resizable provider offers four size chips. The fourth chip's text is built from O,
        // N and F(2, 3), and picking it makes I1 show F(2, 3).
        assertEquals(4, sizes.getChildCount());
        assertEquals(context.getString(R.string.O, context.getString(R.string.N), context.getString(R.string.F, 2, 3)),
                ((TextView) sizes.getChildAt(3)).getText().toString());
        sizes.getChildAt(3).performClick();
        assertEquals(context.getString(R.string.F, 2, 3), ((TextView) sheet.findViewById(R.id.I1)).getText().toString());
        sheet.findViewById(R.id.m).performClick();
        idle();

        WorkspaceItem widget = widgetOnWorkspace(home);
        // The widget is bound with the allocated id 42 and placed at the 2 by 3 size of the chip
        // that was picked.
        assertEquals(Arrays.asList(42, 2, 3), Arrays.asList(widget.getAppWidgetId(), widget.getSpanX(), widget.getSpanY()));
        assertEquals(1, widget.getCellY());
        assertEquals("com.example.notes", widget.getProviderPackage());
        assertEquals(context.getString(R.string.o), ShadowToast.getTextOfLatestToast());
        assertFalse(home.fragment().isPickerShowing());
        // The chosen row span is also written into the widget's options under the key the launcher
        // uses.
        assertEquals(3, AppWidgetManager.getInstance(context).getAppWidgetOptions(42).getInt("nowawa_span_y"));
    }

    @Test
    public void aWidgetAddedWhenEveryPageIsFullGoesOnANewPage() {
        provider("com.example.notes", "Notes", false, null);
        WorkspaceItem[] full = new WorkspaceItem[4];
        for (int i = 0; i < 4; i++) {
            // For i = 0 to 3, i % 2 * 2 gives x values 0, 2, 0, 2 and i / 2 * 2 gives y values 0,
            // 0, 2, 2, so four 2 by 2 calendars fill the only page.
            full[i] = new WorkspaceItem().setId(i + 1).setType(WorkspaceItem.ItemType.CUSTOM).setCustomType("calendar")
                    .setCellX(i % 2 * 2).setCellY(i / 2 * 2).setSpanX(2).setSpanY(2);
        }
        saveLayout(full);
        LauncherHarness home = new LauncherHarness().start();
        assertEquals(1, home.workspace().getPages().size());

        assertNull(addFromDetailSheet(home));

        WorkspaceItem widget = widgetOnWorkspace(home);
        // With no free spot, the widget goes to screen 1, at cell (0, 1) of a new second page.
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(widget.getScreen(), widget.getCellX(), widget.getCellY()));
        assertEquals(2, home.workspace().getPages().size());
        assertEquals(context.getString(R.string.o), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProviderWithAConfigureActivityIsPlacedOnlyAfterItIsConfigured() {
        ComponentName configure = new ComponentName("com.example.notes", "com.example.notes.Configure");
        provider("com.example.notes", "Notes", false, configure);
        LauncherHarness home = new LauncherHarness().start();
        Intent request = addFromDetailSheet(home);
        // The configure activity is started with the allocated id in EXTRA_APPWIDGET_ID, and the
        // widget is held back until that activity returns.
        assertEquals(configure, request.getComponent());
        assertEquals(42, request.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertNull(widgetOnWorkspace(home));

        // An OK result from the configure activity is what places the widget.
        shadowOf(home.activity).receiveResult(request, Activity.RESULT_OK, null);
        idle();

        assertEquals(42, widgetOnWorkspace(home).getAppWidgetId());
    }

    @Test
    public void refusedBindingShowsTheBindScreenAndACancelledOneFreesTheId() {
        // When direct binding is refused, the launcher has to ask through the
        // ACTION_APPWIDGET_BIND screen.
        widgets.setAllowedToBindAppWidgets(false);
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        Intent bind = addFromDetailSheet(home);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());

        // Cancelling the bind screen frees exactly id 42, places nothing and shows the r toast.
        shadowOf(home.activity).receiveResult(bind, Activity.RESULT_CANCELED, null);
        idle();

        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(42), freedIds);
        assertEquals(context.getString(R.string.r), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAllowedBindScreenResultPlacesTheWidget() {
        widgets.setAllowedToBindAppWidgets(false);
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        Intent bind = addFromDetailSheet(home);

        // An OK result from the bind screen places the widget and frees no id.
        shadowOf(home.activity).receiveResult(bind, Activity.RESULT_OK, null);
        idle();

        assertEquals(42, widgetOnWorkspace(home).getAppWidgetId());
        assertTrue(freedIds.isEmpty());
    }

    @Test
    public void aWidgetDraggedFromThePickerIsPlacedWhereItIsDropped() {
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        RecyclerView list = openPicker(home, 1);

        // A long press on a picker row starts a platform drag right away and closes the picker.
        list.getChildAt(0).performLongClick();
        idle();
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
        assertFalse(home.fragment().isPickerShowing());
        // cellInDragLayer(2, 2) gives pointInDragLayer(2.5, 2.5), the centre of cell (2, 2) on the
        // current page, scaled as the workspace is shown during the drag.
        home.dragTo(home.cellInDragLayer(2, 2), true);

        WorkspaceItem widget = widgetOnWorkspace(home);
        assertEquals(Arrays.asList(42, 0, 2, 2), Arrays.asList(widget.getAppWidgetId(), widget.getScreen(),
                widget.getCellX(), widget.getCellY()));
        // A successful drop clears the shared holder and keeps the id bound.
        assertNull(PendingWidgetHolder.getInstance().getPending());
        assertTrue(freedIds.isEmpty());
    }

    @Test
    public void aPickerDragDroppedNowhereEndsAndFreesItsId() {
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        openPicker(home, 1).getChildAt(0).performLongClick();
        idle();

        // With drop set to false, only STARTED, LOCATION and ENDED are sent; a drag that ends
        // without a drop frees its id.
        home.dragTo(new float[]{1, 1}, false);

        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(42), freedIds);
        assertNull(PendingWidgetHolder.getInstance().getPending());
    }

    @Test
    public void aPickerLongPressWithoutBindingShowsTheBindScreenWhoseResultFreesTheId() {
        widgets.setAllowedToBindAppWidgets(false);
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        openPicker(home, 1).getChildAt(0).performLongClick();
        idle();
        // When binding is refused, a long press shows the s toast and the bind screen, and no drag
        // starts because no clip data was recorded.
        assertEquals(context.getString(R.string.s), ShadowToast.getTextOfLatestToast());
        Intent bind = shadowOf(home.activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());

        // Even an OK result leaves the widget unplaced; the t toast shows and id 42 is freed.
        shadowOf(home.activity).receiveResult(bind, Activity.RESULT_OK, null);
        idle();

        assertEquals(context.getString(R.string.t), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(42), freedIds);
        assertNull(widgetOnWorkspace(home));
    }

    @Test
    public void theWidgetViewShowsTouchesToTheWorkspaceAndYieldsAGestureItTakes() {
        // The host view is built on its own. Its touch delegate records each action and returns
        // take[0] as the answer to whether the workspace takes the gesture.
        LauncherAppWidgetHost.LauncherWidgetHostView hostView = new LauncherAppWidgetHost.LauncherWidgetHostView(context);
        List<Integer> seen = new ArrayList<>();
        boolean[] take = {false};
        hostView.setWorkspaceTouchDelegate((view, event) -> {
            seen.add(event.getActionMasked());
            return take[0];
        });
        View content = new View(context);
        List<Integer> contentSeen = new ArrayList<>();
        // The listener returns the result of add, which is true, so the content consumes every
        // event it receives.
        content.setOnTouchListener((view, event) -> contentSeen.add(event.getActionMasked()));
        hostView.addView(content, new ViewGroup.LayoutParams(100, 100));
        hostView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        hostView.layout(0, 0, 100, 100);
        long now = SystemClock.uptimeMillis();

        // DOWN reaches the delegate and the content, and the dispatch reports the event as
        // handled.
        assertTrue(hostView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        take[0] = true;
        // Once the delegate takes MOVE, the host stops passing events to the content. UP then goes
        // only to the delegate, even though take[0] is false again, as the two assertions below
        // confirm.
        hostView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 6, 6, 0));
        take[0] = false;
        hostView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 6, 6, 0));

        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), seen);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN), contentSeen);
    }

    @Test
    public void backDuringAPickerDragEndsItAndFreesItsId() {
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        // A back press with nothing to close falls through to the activity first.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        openPicker(home, 1).getChildAt(0).performLongClick();
        idle();

        // Back during a picker drag ends the drag, frees id 42 and hides the drag overlay.
        home.activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        assertEquals(Arrays.asList(42), freedIds);
        assertEquals(View.GONE, home.view(R.id.drag_overlay).getVisibility());
    }

    @Test
    public void aPickerDragDroppedOnCancelFreesItsId() {
        provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        openPicker(home, 1).getChildAt(0).performLongClick();
        idle();
        ViewGroup bar = home.view(R.id.drop_target_bar);
        // During a picker drag the drop target bar is shown with its second child gone, and its
        // third child is where this test drops.
        assertTrue(bar.isShown());
        assertEquals(View.GONE, bar.getChildAt(1).getVisibility());

        // Dropping at the centre of that third child places nothing, frees id 42 and clears the
        // holder.
        home.dragTo(home.centreInDragLayer(bar.getChildAt(2)), true);

        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(42), freedIds);
        assertNull(PendingWidgetHolder.getInstance().getPending());
    }

    @Test
    public void aPickerWidgetDroppedOnAFullPageFreesItsIdAndDoesNotComeBack() {
        AppWidgetProviderInfo info = provider("com.example.notes", "Notes", false, null);
        for (int id = 1; id <= 4; id++) {
            // Binding ids 1 to 4 gives the four saved widgets a provider, so restore keeps them
            // and the page starts full.
            widgets.bindAppWidgetId(id, info.provider);
        }
        saveLayout(widgetItem(1, 1, 0, 0, 0), widgetItem(2, 2, 0, 2, 0), widgetItem(3, 3, 0, 0, 2),
                widgetItem(4, 4, 0, 2, 2));
        LauncherHarness home = new LauncherHarness().start();
        openPicker(home, 1).getChildAt(0).performLongClick();
        idle();

        // A drop at cell (1, 1) of a full page shows the q toast and frees the new id.
        home.dragTo(home.cellInDragLayer(1, 1), true);

        assertEquals(context.getString(R.string.q), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(42), freedIds);
        assertNull(PendingWidgetHolder.getInstance().getPending());
        // Pausing and resuming must not bring the dropped widget back; only the four saved items
        // remain and the overlay stays hidden.
        home.controller.pause().resume();
        idle();
        assertEquals(View.GONE, home.view(R.id.drag_overlay).getVisibility());
        assertEquals(4, home.items().size());
    }

    @Test
    public void restoreFreesTheIdOfAWidgetWhoseProviderIsGone() {
        installApp("com.example.app", "com.example.app.Main", "App", 1);
        // Id 7 was never bound to a provider, so restore drops the item and frees that id.
        saveLayout(widgetItem(1, 7, 0, 0, 0));
        LauncherHarness home = new LauncherHarness().start();
        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(7), freedIds);
    }

    @Test
    public void aPlacedWidgetMovesAndItsRemovalFreesItsId() {
        AppWidgetProviderInfo info = provider("com.example.notes", "Notes", false, null);
        widgets.bindAppWidgetId(7, info.provider);
        saveLayout(widgetItem(1, 7, 0, 0, 0));
        LauncherHarness home = new LauncherHarness().start();
        WorkspacePage page = home.workspace().getPage(0);
        View wrapper = page.getChildAt(0);
        assertEquals(7, itemOf(wrapper).getAppWidgetId());

        // Holding the touch past the long-press timeout starts a workspace drag, and the bar's
        // second child stays gone for a widget.
        LauncherHarness.longPress(wrapper);
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
        assertEquals(View.GONE, ((ViewGroup) home.view(R.id.drop_target_bar)).getChildAt(1).getVisibility());
        home.dragTo(home.cellInDragLayer(2, 2), true);
        // The same wrapper view now carries cell (2, 2), so the move updated the item in place.
        assertEquals(Arrays.asList(2, 2), Arrays.asList(itemOf(wrapper).getCellX(), itemOf(wrapper).getCellY()));

        LauncherHarness.longPress(wrapper);
        idle();
        // The bar's first child is the drop target that removes the widget; dropping there frees
        // id 7 and saves an empty layout.
        View remove = ((ViewGroup) home.view(R.id.drop_target_bar)).getChildAt(0);
        home.dragTo(home.centreInDragLayer(remove), true);

        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(7), freedIds);
        assertTrue(new PrefsWorkspaceStore(context).load().isEmpty());
    }

    @Test
    public void calendarAndClockRemoveButtonsRemoveThemAndTheClockTicksEachMinute() {
        installApp("com.example.app", "com.example.app.Main", "App", 1);
        saveLayout(new WorkspaceItem().setId(1).setType(WorkspaceItem.ItemType.CUSTOM).setCustomType("calendar")
                        .setCellX(0).setCellY(0).setSpanX(2).setSpanY(2),
                new WorkspaceItem().setId(2).setType(WorkspaceItem.ItemType.CUSTOM).setCustomType("clock")
                        .setCellX(2).setCellY(0).setSpanX(2).setSpanY(2));
        LauncherHarness home = new LauncherHarness().start();
        WorkspacePage page = home.workspace().getPage(0);
        TextView clock = page.findViewById(R.id.u1);
        // The text is cleared so that the check below can only pass if the clock rewrites it
        // during the next minute.
        clock.setText("");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), clock.getText().toString());

        page.findViewById(R.id.t0).performClick();
        // Both clicks look up t0 again: after the first click removes one item, the lookup finds
        // the other item's t0, and together the clicks empty the page.
        page.findViewById(R.id.t0).performClick();
        assertEquals(0, page.getChildCount());
        assertTrue(new PrefsWorkspaceStore(context).load().isEmpty());
        // Calendar and clock items hold no widget ids, so removing them frees none.
        assertTrue(freedIds.isEmpty());
        // The removed clock stops ticking.
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void resumeContinuesAPendingWidgetDrag() {
        AppWidgetProviderInfo info = provider("com.example.notes", "Notes", false, null);
        LauncherHarness home = new LauncherHarness().start();
        // Builds a pending widget that is already bound, 2 by 2, with a preview and a drag offset,
        // and puts it in the holder as if a drag had been under way before a pause.
        PendingWidgetInfo pending = new PendingWidgetInfo(info);
        pending.appWidgetId = 42;
        pending.spanX = 2;
        pending.spanY = 2;
        pending.bound = true;
        pending.previewBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        pending.dragX = 10;
        pending.dragY = 10;
        PendingWidgetHolder.getInstance().setPending(pending);

        // On resume the launcher restarts the drag from the holder, which is shown by new clip
        // data.
        home.controller.pause().resume();
        idle();
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());
        home.dragTo(home.cellInDragLayer(0, 2), true);

        WorkspaceItem widget = widgetOnWorkspace(home);
        assertEquals(Arrays.asList(42, 0, 2), Arrays.asList(widget.getAppWidgetId(), widget.getCellX(), widget.getCellY()));
        assertNull(PendingWidgetHolder.getInstance().getPending());
    }

    @Test
    public void resumeRemovesWidgetsWhoseProviderIsNotAllowed() {
        AppWidgetProviderInfo info = provider("com.google.android.deskclock", "Desk clock", false, null);
        widgets.bindAppWidgetId(7, info.provider);
        saveLayout(widgetItem(1, 7, 0, 0, 0));
        LauncherHarness home = new LauncherHarness().start();
        // At start the widget from this provider's package is still placed.
        assertNotNull(widgetOnWorkspace(home));

        // It is resume that removes the widget and frees id 7.
        home.controller.pause().resume();
        idle();

        assertNull(widgetOnWorkspace(home));
        assertEquals(Arrays.asList(7), freedIds);
    }
}
