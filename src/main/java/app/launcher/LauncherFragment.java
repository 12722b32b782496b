package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.activity.LppvLauncherActivity;
import com.lite.viewer.bivwsp.ui.activity.LppvSelectPaperActivity;
import com.lite.viewer.bivwsp.view.LppvAppDragLayer;
import com.lite.viewer.bivwsp.view.LppvAppWPVDropTargetBar;
import com.lite.viewer.bivwsp.view.LppvAppWorkspace;
import com.lite.viewer.bivwsp.view.WorkspacePage;
import com.lite.viewer.bivwsp.view.widget.LauncherHomeRootLayout;

import databinding.FragmentLauncherBinding;

import drag.AppLabelProvider;
import drag.DragController;
import drag.DragListener;
import drag.DragOptions;
import drag.DragSource;

import host.LauncherAppWidgetHost;

import items.DragItem;
import items.LauncherDragController;
import items.PendingWidgetHolder;
import items.PendingWidgetInfo;
import items.PrefsWorkspaceStore;
import items.WorkspaceItem;
import items.WorkspaceStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.AppInfo;
import model.DragObject;
import model.WidgetEntry;

import util.IconLoader;
import util.LauncherPrefs;
import util.LauncherUtils;
import util.SearchMatcher;
import util.ServiceLocator;
import util.SimpleTextWatcher;

import widget.WidgetPreviewView;

/**
 * Main launcher screen.
 * Shows the workspace pages, dock shortcuts, the widget picker panel and handles drag and drop.
 */
public class LauncherFragment extends Fragment implements DragSource {

    private static final String TAG = "LauncherApps";

    /**
     * onActivityResult compares against these request codes to tell the bind, configure and
     * uninstall results and the home-role request apart, so each request must be started with its
     * own code.
     */
    private static final int REQUEST_BIND_WIDGET = 100;
    private static final int REQUEST_CONFIGURE_WIDGET = 101;
    private static final int REQUEST_UNINSTALL = 102;
    private static final int REQUEST_HOME_ROLE = 1001;

    // ===== Views =====
    private ConstraintLayout searchPanel;
    /**
     * Full-screen backdrop of the widget picker. Its VISIBLE state is what isPickerShowing
     * reports, and both back presses and onPause close it through hidePickerPanel.
     */
    private View pickerPanel;
    private View pickerSheet;
    private EditText widgetSearchField;
    private RecyclerView widgetList;
    /**
     * Adapter over filteredWidgets. It is created only when the layout has the picker panel, so
     * every call on it is null-checked.
     */
    private WidgetAdapter widgetAdapter;

    // Overlay views
    private View dragOverlay;
    /**
     * Shown only in widget drag mode: beginWidgetDrag makes it visible with a click listener, and
     * endWidgetDrag and showOverlay hide it again.
     */
    private View dragCancelButton;
    private TextView dragStatusText;
    /**
     * Root layout that reports home swipes. updateSwipeState turns those swipes off while either
     * widgetDragActive or hidingPanels is set, so a drag is not mistaken for a page swipe.
     */
    private LauncherHomeRootLayout homeRoot;

    // Workspace views
    private LinearLayout appRow;
    /**
     * Fixed-size arrays filled by bindViews. Only indices 0 to 3 of the eight app slots are bound,
     * so loops over appCells check for null; the dock has four cells with matching icons, and dock
     * loops index all four without checks.
     */
    private LinearLayout[] appCells = new LinearLayout[8];
    private ImageView[] appIcons = new ImageView[8];
    private TextView[] appLabels = new TextView[8];
    private LinearLayout[] dockCells = new LinearLayout[4];
    private ImageView[] dockIcons = new ImageView[4];
    private CardView clockCard;
    private TextView dateLabel;
    private LinearLayout widgetContainer;
    /**
     * Host for drag visuals. When the layout has no drag layer, bindViews creates no drag
     * controller, and startAppDrag falls back to the platform drag and drop while the other drag
     * starts return without dragging.
     */
    private LppvAppDragLayer dragLayer;
    /**
     * Pager of WorkspacePage grids. A page's index in the pager is the screen number stored in
     * each WorkspaceItem, and getPage(item.getScreen()) relies on that.
     */
    private LppvAppWorkspace workspace;
    /**
     * Bar with the uninstall, remove and cancel drop targets. Its callbacks are wired in
     * bindViews, and it shows app or widget targets depending on what is dragged.
     */
    private LppvAppWPVDropTargetBar dropTargetBar;
    /**
     * Row of page dots rebuilt by refreshPageIndicator. It is set to null in onDestroyView so
     * later refreshes do nothing once the view is gone.
     */
    private LinearLayout pageIndicator;
    /**
     * Views faded out when drag mode starts and faded back in when it ends; registerFadeView adds
     * to this list and animatePanelItems walks it.
     */
    private final List<View> fadeViews = new ArrayList<>();

    // ===== Data =====
    private final List<WidgetItem> allWidgets = new ArrayList<>();
    /**
     * allWidgets holds every provider loaded for the picker and filteredWidgets the subset
     * matching the search text. The adapter reads only filteredWidgets, and hidePickerPanel clears
     * both lists.
     */
    private final List<WidgetItem> filteredWidgets = new ArrayList<>();
    // The loader thread reads this list while the main thread replaces its entries, so each
    // change makes a new copy and a reader iterates the copy it started with.
    private List<AppInfo> installedApps = new CopyOnWriteArrayList<>();
    /**
     * Model of placed items. isCellFree and the free-cell searches read it, persistWorkspace saves
     * a copy of it, and each placed view carries its entry under tag R.id.f2 so views and items
     * can be matched both ways.
     */
    private final List<WorkspaceItem> workspaceItems = new ArrayList<>();
    /**
     * App and custom widget views, used by removeIncompatibleWidgets and removeWorkspaceView;
     * loadWorkspace clears it before a rebuild.
     */
    private final List<View> widgetViews = new ArrayList<>();

    // ===== State =====
    private FragmentLauncherBinding binding;
    private AppWidgetManager appWidgetManager;
    /**
     * Widget host that allocates, creates views for and deletes widget ids. It starts listening in
     * onViewCreated and onResume and stops in onPause.
     */
    private LauncherAppWidgetHost appWidgetHost;
    /**
     * Layout store created in onViewCreated; persistWorkspace writes to it and
     * restoreWorkspaceFromStore reads from it.
     */
    private WorkspaceStore workspaceStore;

    /**
     * Four worker threads for app loading. reloadAppsInBackground queues each load here, so more
     * than one load can be running at once, and each one replaces the app list when it finishes.
     */
    private final ExecutorService loaderPool = Executors.newFixedThreadPool(4);
    /**
     * Supplies activity and application labels, and is also handed to IconLoader when icons are
     * loaded.
     */
    private final AppLabelProvider labelProvider = ServiceLocator.appLabelProvider();
    /**
     * Minute clock refresh: the task reposts itself every 60 seconds while refreshHandler is set.
     * onPause removes the task, onResume posts it again, and onDestroyView removes it and clears
     * both fields.
     */
    private Handler refreshHandler;
    private Runnable refreshTask;
    /**
     * Receiver that onDestroyView unregisters; registerPackageReceiver stores the package-removed
     * receiver here.
     */
    private BroadcastReceiver registeredReceiver;
    private BroadcastReceiver auxiliaryReceiver;
    /**
     * Set once the package receiver is registered; registerPackageReceiver returns early while it
     * is set, which keeps it from registering twice.
     */
    private BroadcastReceiver packageRemovedReceiver;

    /**
     * State carried across the bind and configure activity results: the allocated id (-1 when
     * none), its provider, the default spans that resolveSpan falls back to (0 meaning unset), and
     * the requested cell. onActivityResult, onWidgetBindFailed and clearPendingWidget reset these.
     */
    private int pendingWidgetId = -1;
    private AppWidgetProviderInfo pendingWidgetInfo = null;
    private int pendingDefaultSpanX = 0;
    private int pendingDefaultSpanY = 0;
    private CellPosition pendingCell;
    /**
     * Size option chosen for the next widget. While it is set, updateWidgetOptions adds its spans
     * and label resource to the options bundle sent to the provider.
     */
    private SpanOption pendingSpan;
    /**
     * Package handed to the system uninstaller. onActivityResult reads and clears it, then checks
     * 500 ms later whether the package is gone.
     */
    private String pendingUninstallPackage;
    private View pendingUninstallAnchor;
    /**
     * True while a bind request started by a drag from the picker list is open; onActivityResult
     * then goes to onWidgetBindFailed instead of the configure path.
     */
    private boolean awaitingBind = false;
    /**
     * widgetDragActive marks a pending widget drag. hidingPanels marks an ordinary item drag.
     * Both turn off home swipes.
     */
    private boolean widgetDragActive = false;
    private boolean hidingPanels = false;
    /**
     * Created in bindViews when a drag layer exists. onDestroyView removes the listener and sets
     * it to null, so every drag entry point checks it first.
     */
    private LauncherDragController dragController;
    /**
     * Widget being placed by a drag. It mirrors the entry in PendingWidgetHolder, and
     * endWidgetDrag clears both together.
     */
    private PendingWidgetInfo pendingWidget;
    /**
     * Floating bitmap view of the pending widget; showDragPreview adds it to a host view and
     * dismissDragPreview removes it.
     */
    private ImageView dragPreviewView;
    /**
     * Last id handed out by nextItemId. restoreWorkspaceFromStore raises it to the largest stored
     * id so that new items do not reuse an existing id.
     */
    private long itemIdCounter = 0L;
    /**
     * Set while a layout is rebuilt, so each addWorkspaceItem does not save a half-built layout;
     * the rebuild saves once after clearing it.
     */
    private boolean loadingWorkspace = false;
    /**
     * Drop target chosen by the last hover: the page showing the outline and the target cell and
     * screen, with -1 meaning no target. handleWorkspaceDrop copies them before clearDragState
     * resets them.
     */
    private WorkspacePage previewPage;
    private int dropCellX = -1;
    private int dropCellY = -1;
    private int dropScreen = -1;
    /**
     * Reused buffer for the page-local point that toPageCoordinates writes on each hover.
     */
    private final float[] dropPoint = new float[2];
    /**
     * Reused screen-location buffers, so hover handling does not allocate arrays on every move.
     */
    private final int[] workspaceLocation = new int[2];
    private final int[] dragLayerLocation = new int[2];
    /**
     * Main-thread handler for the delayed edge page flip; cancelEdgeScroll removes that callback
     * from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page scheduled for an edge flip, -1 when none. A repeated request for the same page keeps
     * the running delay instead of restarting it.
     */
    private int pendingEdgePage = -1;

    // ===== Intro state =====
    private int introStep = 1;
    /**
     * Intro dialog while shown, kept so that showIntroDialog does not open a second one and
     * onDestroyView can dismiss it.
     */
    private Dialog introDialog;

    // ===== Listeners =====
    private final View.OnTouchListener dragTouchListener = (view, event) -> onDragTouch(view, event);

    /**
     * Shared long-click listener that refreshLongClickListeners puts on the workspace and on every
     * page; it opens the add-widget sheet.
     */
    private final View.OnLongClickListener workspaceLongClick = view -> onWorkspaceLongClick(view);

    // ===== Edge scroll =====
    private final Runnable edgePageRunnable = () -> flipPendingPage();

    /**
     * Redraws the page dots whenever the selected page changes. configureWorkspacePager removes it
     * before adding it, so repeated setup does not register it twice.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            refreshPageIndicator();
        }
    };

    // ===== Drag controller listener =====
    private final DragListener dragListener = new DragListener() {
        @Override
        public void onDragStart(DragObject dragObject, DragOptions options) {
            onDragStarted(dragObject);
        }

        @Override
        public void onDragEnd() {
            // The end callback carries no drag object, so the one still held by the controller is
            // read; it is null once the controller has been released.
            DragObject dragObject = dragController != null ? dragController.getDragObject() : null;
            onDragEnded(dragObject);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The binding stays set until onDestroyView clears it; bindViews and updateClockWidgets
        // read views through it.
        binding = FragmentLauncherBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context ctx = getContext();
        if (ctx == null) return;

        // The widget manager and host must exist before bindViews and the workspace restore, which
        // create widget views from stored ids.
        appWidgetManager = AppWidgetManager.getInstance(ctx);
        appWidgetHost = LauncherAppWidgetHost.getInstance(ctx);
        // The host starts listening before any widget view is created; onResume starts it again
        // after each onPause stop.
        appWidgetHost.startListeningSafely();
        workspaceStore = new PrefsWorkspaceStore(ctx);

        // bindViews needs the binding and creates the drag controller before listeners are wired.
        // The app load queued below finishes on the UI thread by binding the dock and loading the
        // workspace into these views.
        bindViews();
        homeRoot = binding.homeRoot;
        bindClickListeners();
        registerBackCallback();
        registerPackageReceiver();
        reloadAppsInBackground();
        updateClockWidgets();
        // Posts the first clock refresh immediately; the task then reschedules itself every
        // minute.
        startRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // maybeShowIntro increments the launch count, so each resume counts as a launch while this
        // app is the default launcher.
        maybeShowIntro();
        updateClockWidgets();
        // onPause stops the minute refresh, so it starts again here.
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler.postDelayed(refreshTask, 60000L);
        }
        // If PendingWidgetHolder still holds a widget and no widget drag is active, widget drag
        // mode starts again for it.
        resumePendingWidget();
        if (appWidgetHost != null) {
            try {
                // Widgets whose provider is refused or no longer resolves are removed before the
                // host listens again; any exception here is swallowed so resume continues.
                removeIncompatibleWidgets();
                appWidgetHost.startListeningSafely();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        if (appWidgetHost != null) {
            appWidgetHost.stopListeningSafely();
        }
        // A widget drag does not survive the pause: it ends with cleanup, which deletes the
        // pending widget id and clears the holder.
        if (widgetDragActive) {
            endWidgetDrag(true);
        }
        if (isPickerShowing()) {
            hidePickerPanel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first, so code running after this point cannot reach views of the destroyed
        // layout through the binding.
        binding = null;
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
            refreshHandler = null;
            refreshTask = null;
        }
        Context ctx = getContext();
        // Unregistering throws if the receiver is no longer registered; that is ignored, and the
        // field is cleared either way.
        if (registeredReceiver != null) {
            if (ctx != null) {
                try {
                    ctx.unregisterReceiver(registeredReceiver);
                } catch (Exception ignore) {
                }
            }
            registeredReceiver = null;
        }
        if (auxiliaryReceiver != null) {
            if (ctx != null) {
                try {
                    ctx.unregisterReceiver(auxiliaryReceiver);
                } catch (Exception ignore) {
                }
            }
            auxiliaryReceiver = null;
        }
        // The listener is removed so the controller, built for this view, no longer calls back
        // into the fragment after the view is gone.
        DragController controller = dragController;
        if (controller != null) {
            controller.removeDragListener(dragListener);
            dragController = null;
        }
        if (workspace != null) {
            workspace.removeOnPageChangeListener(pageChangeListener);
        }
        // Cleared so refreshPageIndicator does nothing once the view is destroyed.
        pageIndicator = null;
        hidingPanels = false;
        // Removes a pending edge flip from mainHandler, which is a field and outlives the view.
        cancelEdgeScroll();
        if (introDialog != null && introDialog.isShowing()) {
            introDialog.dismiss();
        }
        introDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader threads end with the fragment; a load under way finishes first.
        loaderPool.shutdown();
    }

    // ===== Activity result =====

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A home-role result triggers a new home-role request whatever resultCode is; the checks
        // below still run.
        if (requestCode == REQUEST_HOME_ROLE) {
            requestHomeRole();
        }

        if (requestCode == REQUEST_BIND_WIDGET) {
            // A bind started from a drag in the list ends in onWidgetBindFailed, which deletes the
            // id, shows a message chosen by resultCode and resets the pending state; nothing is
            // added to the workspace.
            if (awaitingBind) {
                onWidgetBindFailed(resultCode);
                return;
            }
            // Bound: a provider with a configure activity gets the id and its result returns as
            // REQUEST_CONFIGURE_WIDGET. The early return keeps the pending fields for that step;
            // if the activity cannot start, the widget is added directly.
            if (resultCode == Activity.RESULT_OK && pendingWidgetId != -1 && pendingWidgetInfo != null) {
                if (pendingWidgetInfo.configure != null) {
                    try {
                        Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        configIntent.setComponent(pendingWidgetInfo.configure);
                        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
                        startActivityForResult(configIntent, REQUEST_CONFIGURE_WIDGET);
                        return;
                    } catch (Exception e) {
                        addWidgetToWorkspace(pendingWidgetId, pendingWidgetInfo,
                                pendingDefaultSpanX, pendingDefaultSpanY, pendingCell);
                    }
                } else {
                    addWidgetToWorkspace(pendingWidgetId, pendingWidgetInfo,
                            pendingDefaultSpanX, pendingDefaultSpanY, pendingCell);
                }
            } else {
                // Bind refused or state lost: an allocated id is released so the host does not
                // keep an unused id, and an error toast follows.
                if (pendingWidgetId != -1) {
                    appWidgetHost.deleteAppWidgetId(pendingWidgetId);
                }
                showShortToast(R.string.r);
            }
            // Reached after adding or failing; the id, provider and cell are reset so a later
            // result cannot act on them.
            pendingWidgetId = -1;
            pendingWidgetInfo = null;
            pendingCell = null;
            return;
        }

        if (requestCode == REQUEST_CONFIGURE_WIDGET) {
            // The stored provider is preferred; if it was lost, the provider is looked up again
            // from the widget id before giving up.
            if (resultCode == Activity.RESULT_OK && pendingWidgetId != -1) {
                AppWidgetProviderInfo configInfo = pendingWidgetInfo;
                if (configInfo == null) {
                    configInfo = appWidgetManager.getAppWidgetInfo(pendingWidgetId);
                }
                if (configInfo != null) {
                    addWidgetToWorkspace(pendingWidgetId, configInfo,
                            pendingDefaultSpanX, pendingDefaultSpanY, pendingCell);
                } else {
                    appWidgetHost.deleteAppWidgetId(pendingWidgetId);
                    showShortToast(R.string.r);
                }
            } else {
                if (pendingWidgetId != -1) {
                    appWidgetHost.deleteAppWidgetId(pendingWidgetId);
                }
                showShortToast(R.string.r);
            }
            pendingWidgetId = -1;
            pendingWidgetInfo = null;
            pendingCell = null;
            // clearPendingWidget also resets the default spans and size option that the configure
            // path kept for addWidgetToWorkspace.
            clearPendingWidget();
            return;
        }

        if (requestCode == REQUEST_UNINSTALL) {
            // The package is read and cleared first, so a repeated result does nothing. The check
            // runs 500 ms later on the main thread, and handleUninstallResult then removes the app
            // or opens its details page.
            String pkg = pendingUninstallPackage;
            if (pkg != null) {
                pendingUninstallPackage = null;
                pendingUninstallAnchor = null;
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> handleUninstallResult(pkg), 500L);
            }
        }
    }

    // ===== Intro =====

    /**
     * Shows the intro dialog on first launch if this is the default launcher.
     */
    private void maybeShowIntro() {
        Context ctx = getContext();
        if (ctx == null) return;
        // Nothing is counted or shown unless this app is the default launcher.
        if (!LauncherUtils.isDefaultLauncher(ctx)) return;
        // The count is read before it is incremented, so the hint is scheduled only when the
        // stored count was 0 and the intro flag is unset. Example: count 0 gives 0 + 1 == 1 and
        // schedules it; count 1 gives 2 and skips.
        int launchCount = LauncherPrefs.getLaunchCount(ctx);
        boolean shown = LauncherPrefs.isIntroShown(ctx);
        LauncherPrefs.incrementLaunchCount(ctx);
        if (launchCount + 1 == 1 && !shown) {
            // Posted after 500 ms; showFirstRunHint checks again that the fragment is still
            // attached before showing anything.
            new Handler(Looper.getMainLooper()).postDelayed(this::showFirstRunHint, 500L);
        }
    }

    /**
     * Shows the intro hint once.
     */
    private void showFirstRunHint() {
        Context ctx = getContext();
        if (!isAdded() || isDetached() || ctx == null) return;
        showIntroDialog();
        // The flag is written after the dialog opens, so the hint is not scheduled again by a
        // later launch.
        LauncherPrefs.setIntroShown(ctx, true);
    }

    /**
     * Requests the home role, then checks the default launcher again.
     */
    private void requestHomeRole() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Failures to start the role request are swallowed; the delayed recheck is posted only
        // when the request call returned normally.
        try {
            LauncherUtils.requestDefaultLauncher(activity);
            new Handler(Looper.getMainLooper()).postDelayed(this::recheckDefaultLauncher, 300L);
        } catch (Exception e) {
        }
    }

    private void recheckDefaultLauncher() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        LauncherUtils.isDefaultLauncher(activity);
    }

    /**
     * Shows a fullscreen intro dialog with home-screen selection steps.
     */
    private void showIntroDialog() {
        if (introDialog != null && introDialog.isShowing()) return;
        if (!isAdded() || getContext() == null) return;
        // A fullscreen theme with a transparent window background lets the inflated layout cover
        // the whole screen. Back and outside taps cannot cancel it, so it closes by tapping
        // through the steps or when onDestroyView dismisses it.
        introDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.r, null);
        introDialog.setContentView(dialogView);
        introDialog.setCancelable(false);
        introDialog.setCanceledOnTouchOutside(false);
        if (introDialog.getWindow() != null) {
            introDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Each step view may be absent from the layout, so every visibility change below is
        // null-checked.
        View step1 = dialogView.findViewById(R.id.O0);
        View step2 = dialogView.findViewById(R.id.P0);
        View step3 = dialogView.findViewById(R.id.Q0);
        // introStep runs from 1 to 3, and each tap advances it.
        introStep = 1;
        if (step1 != null) step1.setVisibility(View.VISIBLE);
        if (step2 != null) step2.setVisibility(View.GONE);
        if (step3 != null) step3.setVisibility(View.GONE);

        // A tap anywhere on the dialog view advances one step; the tap after step 3 closes the
        // dialog.
        dialogView.setOnClickListener(view -> advanceIntroStep(step1, step2, step3, view));
        introDialog.show();
    }

    /**
     * Advances the intro steps on tap, dismissing after the last one.
     */
    private void advanceIntroStep(View step1, View step2, View step3, View view) {
        // Step 1 shows the second view, step 2 the third, and step 3 dismisses. Example: three
        // taps go 1 to 2 to 3 to closed. Any other value is ignored by the default branch.
        switch (introStep) {
            case 1:
                if (step1 != null) step1.setVisibility(View.GONE);
                if (step2 != null) step2.setVisibility(View.VISIBLE);
                if (step3 != null) step3.setVisibility(View.GONE);
                introStep = 2;
                break;
            case 2:
                if (step1 != null) step1.setVisibility(View.GONE);
                if (step2 != null) step2.setVisibility(View.GONE);
                if (step3 != null) step3.setVisibility(View.VISIBLE);
                introStep = 3;
                break;
            case 3:
                // The field is set to null on dismissal so showIntroDialog can build a fresh
                // dialog later.
                if (introDialog != null && introDialog.isShowing()) {
                    introDialog.dismiss();
                    introDialog = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registers the back button handler.
     */
    private void registerBackCallback() {
        FragmentActivity activity = getActivity();
        // The back dispatcher exists only on a ComponentActivity; other hosts get no back handler
        // from this fragment.
        if (!(activity instanceof ComponentActivity)) return;
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes the widget picker, then, while the drag overlay is visible,
                // ends drag mode through endWidgetDrag with cleanup, which deletes a pending
                // widget id.
                if (isPickerShowing()) {
                    hidePickerPanel();
                    return;
                }
                if (dragOverlay != null && dragOverlay.getVisibility() == View.VISIBLE) {
                    endWidgetDrag(true);
                    return;
                }
                Activity act = getActivity();
                if (act == null) return;
                // With nothing to close, the callback steps aside while it forwards the back press,
                // so the activity's own handling runs, and takes the later back presses again.
                setEnabled(false);
                act.onBackPressed();
                setEnabled(true);
            }
        };
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed and a
        // new one is added for the next view.
        activity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    // ===== Views and layout =====

    /**
     * Finds and caches all view references from the layout.
     */
    private void bindViews() {
        Context ctx = getContext();
        if (ctx == null) return;
        searchPanel = binding.searchPanel;
        pickerPanel = binding.widgetPickerPanel;
        pickerSheet = binding.widgetPickerSheet;
        widgetSearchField = binding.widgetSearchField;
        widgetList = binding.widgetList;
        View closeButton = binding.widgetPickerClose;

        // The picker list, its close button, backdrop click and search filter are wired only when
        // the layout has the picker panel.
        if (pickerPanel != null) {
            widgetAdapter = new WidgetAdapter();
            widgetList.setLayoutManager(new LinearLayoutManager(ctx));
            widgetList.setAdapter(widgetAdapter);
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClick);
            }
            pickerPanel.setOnClickListener(this::onPickerOutsideClick);
            if (widgetSearchField != null) {
                // Each text change filters allWidgets again by label and package name.
                widgetSearchField.addTextChangedListener(SimpleTextWatcher.of(query -> filterWidgets(query)));
            }
        }
        // The search panel, clock card and date label fade out in drag mode and fade back in
        // afterwards.
        registerFadeView(searchPanel);

        appRow = binding.appRow;
        // Only the first four app cells, icons and labels are bound; the remaining slots of those
        // arrays stay null.
        appCells[0] = binding.appCell1;
        appCells[1] = binding.appCell2;
        appCells[2] = binding.appCell3;
        appCells[3] = binding.appCell4;
        appIcons[0] = binding.appIcon1;
        appIcons[1] = binding.appIcon2;
        appIcons[2] = binding.appIcon3;
        appIcons[3] = binding.appIcon4;
        appLabels[0] = binding.appLabel1;
        appLabels[1] = binding.appLabel2;
        appLabels[2] = binding.appLabel3;
        appLabels[3] = binding.appLabel4;
        dockCells[0] = binding.dockCell1;
        dockCells[1] = binding.dockCell2;
        dockCells[2] = binding.dockCell3;
        dockCells[3] = binding.dockCell4;
        dockIcons[0] = binding.dockIcon1;
        dockIcons[1] = binding.dockIcon2;
        dockIcons[2] = binding.dockIcon3;
        dockIcons[3] = binding.dockIcon4;

        clockCard = binding.clockCard;
        dateLabel = binding.dateLabel;
        registerFadeView(clockCard);
        registerFadeView(dateLabel);

        widgetContainer = binding.widgetContainer;
        dragLayer = binding.dragLayer;
        workspace = binding.workspace;
        dropTargetBar = binding.dropTargetBar;
        pageIndicator = binding.pageIndicator;
        dragOverlay = binding.dragOverlay;
        dragCancelButton = binding.dragCancelButton;
        dragStatusText = binding.dragStatusText;

        if (dragLayer != null) {
            // One controller per view, built on dragLayer; it is given the workspace and the drop
            // bar, and reports drag start and end to dragListener.
            dragController = new LauncherDragController(ctx, dragLayer);
            dragController.setWorkspace(workspace);
            dragController.setDropTargetBar(dropTargetBar);
            dragLayer.setDragController(dragController);
            dragController.addDragListener(dragListener);
            if (dropTargetBar != null) {
                dropTargetBar.setDragLayer(dragLayer);
                // Drops on the bar's three targets come back to these handlers; each of them
                // clears the hover state first.
                dropTargetBar.setCallbacks(new LppvAppWPVDropTargetBar.Callbacks() {
                    @Override
                    public void onUninstallDrop(DragObject dragObject) {
                        handleUninstallDrop(dragObject);
                    }

                    @Override
                    public void onCancelDrop(DragObject dragObject) {
                        handleCancelDrop(dragObject);
                    }

                    @Override
                    public void onRemoveDrop(DragObject dragObject) {
                        handleRemoveDrop(dragObject);
                    }
                });
                dragController.addDropTarget(dropTargetBar);
            }
            if (workspace != null) {
                // Enter and over both recompute the target cell and outline, a drop places the
                // item at the last target cell, and exit clears the target.
                workspace.setDropListener(new LppvAppWorkspace.DropListener() {
                    @Override
                    public void onDragEnter(@NonNull DragObject dragObject) {
                        handleDragHover(dragObject);
                    }

                    @Override
                    public void onDrop(@NonNull DragObject dragObject) {
                        handleWorkspaceDrop(dragObject);
                    }

                    @Override
                    public void onDragOver(@NonNull DragObject dragObject) {
                        handleDragHover(dragObject);
                    }

                    @Override
                    public void onDragExit(@NonNull DragObject dragObject) {
                        clearDragState();
                    }
                });
                dragController.addDropTarget(workspace);
            }
            // A long press on empty drag-layer space opens the home menu sheet.
            dragLayer.setLongClickable(true);
            dragLayer.setOnLongClickListener(this::onHomeLongClick);
        }

        if (workspace != null) {
            // Sets up padding, page transform and dots before the listener;
            // refreshLongClickListeners later replaces this long-click listener with the shared
            // one, which opens the same sheet.
            configureWorkspacePager();
            workspace.setOnLongClickListener(this::onWorkspacePagerLongClick);
            workspace.setLongClickable(true);
        }
        // Starts from a clean state: full alpha, no drop targets shown and no widget drag.
        refreshWorkspaceState();

        homeRoot = binding.homeRoot;
        if (homeRoot != null) {
            homeRoot.setLongClickable(true);
            homeRoot.setOnLongClickListener(this::onHomeRootLongClick);
            // The root's own long-press timer: a down schedules the home sheet after the system
            // long-press timeout, and moving past touch slop, lifting or a cancel removes it.
            // Returning false lets the root and its children handle every event as usual.
            homeRoot.setOnTouchListener(new View.OnTouchListener() {
                private final Handler handler = new Handler(Looper.getMainLooper());
                private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                private final int touchSlop = ViewConfiguration.get(homeRoot.getContext()).getScaledTouchSlop();
                private float downX;
                private float downY;
                private boolean longPressFired = false;
                @Nullable
                private Runnable longPressRunnable;

                @Override
                public boolean onTouch(View touched, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            longPressFired = false;
                            // A new runnable per down, so removeCallbacks on move or up cancels
                            // exactly this press.
                            longPressRunnable = () -> triggerLongPress();
                            handler.postDelayed(longPressRunnable, longPressTimeout);
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            float dx = Math.abs(event.getX() - downX);
                            float dy = Math.abs(event.getY() - downY);
                            if (dx > touchSlop || dy > touchSlop) {
                                if (longPressRunnable != null) {
                                    handler.removeCallbacks(longPressRunnable);
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (longPressRunnable != null) {
                                handler.removeCallbacks(longPressRunnable);
                            }
                            longPressFired = false;
                            break;
                    }
                    return false;
                }

                // longPressFired keeps one press from opening a second sheet; it resets on the
                // next down, up or cancel.
                private void triggerLongPress() {
                    if (longPressFired) return;
                    longPressFired = true;
                    showAddWidgetSheet();
                }
            });
            // Swipes change pages; they have no effect on the first or last page.
            homeRoot.setOnHomeSwipeListener(new LauncherHomeRootLayout.OnHomeSwipeListener() {
                @Override
                public void onSwipeToNext() {
                    scrollToNextPage();
                }

                @Override
                public void onSwipeToPrevious() {
                    scrollToPreviousPage();
                }
            });
            // Applies the current drag flags to swipe handling right away.
            updateSwipeState();
        }
    }

    /// Sets up the workspace pager with transforms and dimensions.
    private void configureWorkspacePager() {
        if (workspace == null) return;
        // Padding with clipToPadding off lets neighbouring pages show 24 dp on each side, with 12
        // dp between pages.
        workspace.setClipToPadding(false);
        int pad = dpToPx(24.0f);
        workspace.setPadding(pad, 0, pad, 0);
        workspace.setPageMargin(dpToPx(12.0f));
        workspace.setOverScrollMode(View.OVER_SCROLL_NEVER);
        workspace.removeOnPageChangeListener(pageChangeListener);
        workspace.addOnPageChangeListener(pageChangeListener);
        // false keeps the normal drawing order; the transform scales and fades each page by its
        // distance from the center.
        workspace.setPageTransformer(false, LauncherFragment::applyPageTransform);
    }

    /// Scales and fades pages as they move away from the center.
    private static void applyPageTransform(View page, float position) {
        // Distance is clamped to 1, so scale runs from 1.0 at the center to 0.9 one page away and
        // alpha from 1.0 to 0.5. Example: position -0.5 gives scale 0.95 and alpha 0.75; pages
        // further off keep 0.9 and 0.5.
        float distance = Math.abs(position);
        float scale = (1.0f - Math.min(1.0f, distance)) * 0.1f + 0.9f;
        float alpha = (1.0f - Math.min(1.0f, distance)) * 0.5f + 0.5f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(alpha);
    }

    /// Resets drag preview and returns to normal state.
    private void refreshWorkspaceState() {
        if (workspace != null) workspace.setAlpha(1f);
        if (dropTargetBar != null) dropTargetBar.hideTargets();
        endWidgetDrag(false);
    }

    /// Binds click listeners once.
    private void bindClickListeners() {
        // Both the search panel and the search button open the app drawer on LppvLauncherActivity;
        // under any other host the tap does nothing.
        searchPanel.setOnClickListener(this::onSearchPanelClick);
        binding.searchButton.setOnClickListener(this::onSearchButtonClick);
    }

    private void onSearchPanelClick(View view) {
        FragmentActivity act = getActivity();
        if (act instanceof LppvLauncherActivity) {
            ((LppvLauncherActivity) act).openAppDrawer(true);
        }
    }

    private void onSearchButtonClick(View view) {
        FragmentActivity act = getActivity();
        if (act instanceof LppvLauncherActivity) {
            ((LppvLauncherActivity) act).openAppDrawer(true);
        }
    }

    private void onCloseClick(View view) {
        hidePickerPanel();
    }

    private void onPickerOutsideClick(View view) {
        hidePickerPanel();
    }

    private void onHiddenPickerPanelClick(View view) {
        hidePickerPanel();
    }

    private void onPickerBackdropClick(View view) {
        hidePickerPanel();
    }

    /**
     * A dot's index is its page index, so tapping a dot animates the pager to that page.
     */
    private void onPageIndicatorClick(int index, View view) {
        if (workspace != null) {
            workspace.setCurrentItem(index, true);
        }
    }

    private boolean onHomeRootLongClick(View view) {
        showAddWidgetSheet();
        return true;
    }

    private boolean onHomeLongClick(View view) {
        showAddWidgetSheet();
        return true;
    }

    private boolean onWorkspacePagerLongClick(View view) {
        showAddWidgetSheet();
        return true;
    }

    private boolean onWorkspaceLongClick(View view) {
        showAddWidgetSheet();
        return true;
    }

    private void onDockAppClick(AppInfo app, View view) {
        openApp(app);
    }

    private void onDockShortcutClick(AppInfo app, View view) {
        openApp(app);
    }

    private void onDockFallbackAppClick(AppInfo app, View view) {
        openApp(app);
    }

    private void onAppCellClick(AppInfo app, View view) {
        openApp(app);
    }

    private void onWorkspaceAppClick(AppInfo app, View view) {
        openApp(app);
    }

    private void onCalendarRemoveClick(View widget, View view) {
        removeWorkspaceView(widget);
    }

    private void onClockRemoveClick(View widget, View view) {
        removeWorkspaceView(widget);
    }

    /**
     * Ends the widget drag with cleanup, which deletes the pending widget id, then confirms with a
     * toast.
     */
    private void onDragCancelClick(View view) {
        endWidgetDrag(true);
        showShortToast(R.string.x);
    }

    private void noopPlaceholder() {
    }

    /**
     * Launching needs an activity; a detached fragment ignores the tap.
     */
    private void openApp(AppInfo app) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        LauncherUtils.launchApp(activity, app);
    }

    // ===== Drag and drop =====

    /// Clears drop preview and stops edge scroll.
    private void clearDragState() {
        // Clears only the page that showed the outline, resets the target to -1 so a drop with no
        // new hover is refused, and stops any pending edge flip.
        if (previewPage != null) {
            previewPage.clearDropPreview();
            previewPage = null;
        }
        dropCellX = -1;
        dropCellY = -1;
        dropScreen = -1;
        cancelEdgeScroll();
    }

    /// Moves a dragged item view to a new cell in the workspace.
    private void reorderItem(@NonNull View dragView, @NonNull WorkspaceItem item,
                             int targetScreen, int cellX, int cellY) {
        if (workspace == null) return;
        Log.d(TAG, String.format("applyWorkspaceReorder: old=(%d,%d,%d) new=(%d,%d,%d)", item.getScreen(), item.getCellX(), item.getCellY(), targetScreen, cellX, cellY));
        // Dropping on the same screen and cell only shows the hidden view again; nothing is moved
        // or saved.
        if (item.getScreen() == targetScreen && item.getCellX() == cellX && item.getCellY() == cellY) {
            dragView.setVisibility(View.VISIBLE);
            Log.d(TAG, "applyWorkspaceReorder: position unchanged, skipping");
            return;
        }
        // The model is updated before the page is created, so the later persistWorkspace and
        // trimPagesAfterLastItem see the new screen.
        item.setScreen(targetScreen).setCellX(cellX).setCellY(cellY);
        // Creates pages up to the target so getPage cannot return null for it. Example: target
        // screen 2 makes sure 3 pages exist.
        ensurePages(targetScreen + 1);
        WorkspacePage targetPage = workspace.getPage(targetScreen);
        if (targetPage == null) return;
        // The view leaves its old page only when that differs from the target; on the same page
        // only its layout params change.
        ViewParent parent = dragView.getParent();
        if (parent != null && parent != targetPage && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(dragView);
        }
        // The params carry the item's span as well as the cell, so a widget keeps its size when it
        // moves.
        WorkspacePage.LayoutParams lp = new WorkspacePage.LayoutParams(cellX, cellY, item.getSpanX(), item.getSpanY());
        if (dragView.getParent() != targetPage) {
            targetPage.addView(dragView, lp);
            Log.d(TAG, "applyWorkspaceReorder: added view to targetPage");
        } else {
            ViewGroup.LayoutParams existingLp = dragView.getLayoutParams();
            if (existingLp instanceof WorkspacePage.LayoutParams) {
                WorkspacePage.LayoutParams existingWorkspaceLp = (WorkspacePage.LayoutParams) existingLp;
                if (existingWorkspaceLp.cellX == cellX && existingWorkspaceLp.cellY == cellY) {
                    Log.d(TAG, "applyWorkspaceReorder: LayoutParams already correct");
                } else {
                    Log.d(TAG, String.format("applyWorkspaceReorder: updating LayoutParams from (%d,%d) to (%d,%d)", existingWorkspaceLp.cellX, existingWorkspaceLp.cellY, cellX, cellY));
                }
            }
            dragView.setLayoutParams(lp);
        }
        // The view was hidden when the drag began, so it is shown again; layouts of the view, page
        // and pager are requested so the page places it at the new cell.
        dragView.setVisibility(View.VISIBLE);
        dragView.requestLayout();
        targetPage.requestLayout();
        targetPage.invalidate();
        if (workspace != null) {
            workspace.requestLayout();
        }
        // After the next pass, params that no longer hold the target cell are written back and the
        // page laid out again; a mismatch is logged as a warning.
        targetPage.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams postLp = dragView.getLayoutParams();
                if (postLp instanceof WorkspacePage.LayoutParams) {
                    WorkspacePage.LayoutParams postWorkspaceLp = (WorkspacePage.LayoutParams) postLp;
                    if (postWorkspaceLp.cellX != cellX || postWorkspaceLp.cellY != cellY) {
                        Log.w(TAG, String.format("applyWorkspaceReorder: LayoutParams mismatch, fixing: current=(%d,%d), expected=(%d,%d)", postWorkspaceLp.cellX, postWorkspaceLp.cellY, cellX, cellY));
                        postWorkspaceLp.cellX = cellX;
                        postWorkspaceLp.cellY = cellY;
                        dragView.setLayoutParams(postWorkspaceLp);
                    }
                }
                targetPage.requestLayout();
                targetPage.invalidate();
                ViewGroup.LayoutParams finalLp = dragView.getLayoutParams();
                if (finalLp instanceof WorkspacePage.LayoutParams) {
                    WorkspacePage.LayoutParams finalWorkspaceLp = (WorkspacePage.LayoutParams) finalLp;
                    Log.d(TAG, String.format("applyWorkspaceReorder: after layout, view position=(%d,%d), expected=(%d,%d)", finalWorkspaceLp.cellX, finalWorkspaceLp.cellY, cellX, cellY));
                    if (finalWorkspaceLp.cellX != cellX || finalWorkspaceLp.cellY != cellY) {
                        targetPage.forceLayout();
                        targetPage.requestLayout();
                    }
                }
            }
        });
        // A move can add or empty pages, so long-click listeners, the saved layout, trailing pages
        // and dots are refreshed in that order.
        refreshLongClickListeners();
        if (!loadingWorkspace) persistWorkspace();
        trimPagesAfterLastItem();
        refreshPageIndicator();
    }

    /// Computes the cell under the drag point on the current page and stores it as the drop target.
    private boolean computeDropCell(@Nullable DragObject dragObject, @Nullable WorkspaceItem item, @Nullable float[] outCell) {
        if (dragObject != null && dragLayer != null && workspace != null) {
            dragLayer.getLocationOnScreen(dragLayerLocation);
            workspace.getLocationOnScreen(workspaceLocation);
            WorkspacePage page = workspace.getPage(workspace.getCurrentItem());
            if (page != null && page.getWidth() != 0 && page.getHeight() != 0) {
                int[] pageLocation = new int[2];
                page.getLocationOnScreen(pageLocation);
                float x = dragObject.x - pageLocation[0];
                float y = dragObject.y - pageLocation[1];
                float cellWidth = (float) page.getWidth() / Math.max(1, page.getCountX());
                int rows = Math.max(page.getCountY(), 6);
                float cellHeight = page.getHeight() / Math.max(1.0f, rows) * 0.85f;
                int gridHeight = (int) (page.getCountY() * cellHeight);
                float localY = y - Math.max(0, (page.getHeight() - gridHeight) / 2);
                int col = Math.max(0, Math.min(page.getCountX() - 1, (int) (x / cellWidth)));
                int row = Math.max(0, Math.min(page.getCountY() - 1, (int) (localY / cellHeight)));
                if (outCell != null) {
                    outCell[0] = col;
                    outCell[1] = row;
                }
                dropCellX = col;
                dropCellY = row;
                dropScreen = workspace.getCurrentItem();
                previewPage = page;
                return true;
            }
        }
        return false;
    }

    /// Finds the cell at a page-local point on the current page.
    @Nullable
    private CellPosition findCellAt(float x, float y, int spanX, int spanY) {
        if (workspace == null) {
            return null;
        }
        WorkspacePage page = workspace.getPage(workspace.getCurrentItem());
        if (page != null && page.getWidth() != 0 && page.getHeight() != 0) {
            float cellWidth = (float) page.getWidth() / Math.max(1, page.getCountX());
            float cellHeight = (float) page.getHeight() / Math.max(1, page.getCountY());
            if (!(cellWidth <= 0.0f) && !(cellHeight <= 0.0f)) {
                int col = Math.max(0, Math.min(page.getCountX() - spanX, (int) (x / cellWidth)));
                int row = Math.max(0, Math.min(page.getCountY() - spanY, (int) (y / cellHeight)));
                return new CellPosition(workspace.getCurrentItem(), col, row);
            }
        }
        return null;
    }

    @Nullable
    private WorkspaceItem getItemFromView(@Nullable View view) {
        if (view == null) {
            return null;
        }
        // Items travel on views under tag R.id.f2; a view with any other tag gives null.
        Object tag = view.getTag(R.id.f2);
        if (tag instanceof WorkspaceItem) {
            return (WorkspaceItem) tag;
        }
        return null;
    }

    /// Resolves the workspace item for a drag, creating one for a dock app cell.
    private WorkspaceItem toWorkspaceItem(DragItem dragItem, int screen, int cellX, int cellY) {
        View view = dragItem.view;
        WorkspaceItem item = dragItem.item;
        // Tries the item carried by the drag, then the view's tag, then an app item whose page
        // holds the view; a row app cell with none gets a fresh 1x1 app item at the target. A null
        // result makes handleWorkspaceDrop refuse the drop.
        if (item == null && view != null) {
            item = getItemFromView(view);
        }
        if (item == null && view != null && dragItem.app != null) {
            item = findItemForApp(dragItem.app, view);
        }
        if (item == null && view != null && dragItem.app != null && isAppCell(view)) {
            // Only the app row cells qualify, checked by identity in isAppCell; the new item takes
            // the next id.
            return createAppItem(dragItem.app).setId(nextItemId()).setScreen(screen).setCellX(cellX).setCellY(cellY).setSpanX(1).setSpanY(1);
        }
        return item;
    }

    /// Attaches long-press which starts a drag.
    private void attachLongPressListeners(View parent, View child) {
        if (parent == null) return;
        // Both listeners move parent, so a press on the inner content drags the whole wrapper.
        parent.setOnTouchListener(new LongPressTouchListener(parent, parent));
        parent.setLongClickable(true);
        if (child != null && child != parent) {
            child.setOnTouchListener(new LongPressTouchListener(parent, child));
            child.setLongClickable(true);
        }
    }

    /**
     * Handles long-press drag for a workspace item.
     */
    private class LongPressTouchListener implements View.OnTouchListener {
        /**
         * view is what gets moved; target is the view receiving the touches, whose ancestors are
         * asked not to intercept.
         */
        private final View view;
        private final View target;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final int touchSlop;
        private final Runnable longPressRunnable;
        private float downX;
        private float downY;
        private boolean longPressFired;
        /**
         * Last value sent up the parent chain, so the walk up runs only when the value changes.
         */
        private boolean dispatchedDisallow;

        LongPressTouchListener(@NonNull View view, @NonNull View target) {
            this.view = view;
            this.target = target;
            this.touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
            this.longPressRunnable = this::onLongPress;
        }

        @Override
        public boolean onTouch(View touched, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    longPressFired = false;
                    // On down the move is scheduled after the long-press timeout, the launcher's
                    // paging is locked and every ancestor is asked not to intercept, so the pager
                    // cannot take the press as a swipe first.
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    setLauncherLocked(true);
                    requestDisallow(true);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = Math.abs(event.getX() - downX);
                    float dy = Math.abs(event.getY() - downY);
                    // Moving past touch slop turns the press into a scroll: the timer is removed
                    // and paging and interception are released.
                    if (dx > touchSlop || dy > touchSlop) {
                        handler.removeCallbacks(longPressRunnable);
                        setLauncherLocked(false);
                        requestDisallow(false);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    setLauncherLocked(false);
                    requestDisallow(false);
                    // After a long press the up is consumed so the view sees no click; otherwise
                    // it passes on.
                    if (longPressFired) {
                        longPressFired = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                    longPressFired = false;
                    setLauncherLocked(false);
                    requestDisallow(false);
                    break;
            }
            // Events are consumed only once the long press has fired, so taps still reach the view
            // before that.
            return longPressFired;
        }

        private void onLongPress() {
            longPressFired = true;
            // startWidgetMove needs an item tag on view and does nothing without one.
            startWidgetMove(view);
        }

        private void requestDisallow(boolean disallow) {
            if (dispatchedDisallow == disallow) return;
            dispatchedDisallow = disallow;
            ViewParent parent = target.getParent();
            while (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallow);
                parent = parent.getParent();
            }
        }
    }

    private void setLauncherLocked(boolean locked) {
        // Only LppvLauncherActivity can lock paging; under any other host this does nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof LppvLauncherActivity) {
            ((LppvLauncherActivity) activity).setPagingLocked(locked);
        }
    }

    /**
     * Toggles between normal and drag modes on the workspace.
     */
    private void setDragMode(boolean enabled) {
        // Side panels fade out when entering drag mode and back in when leaving, the overlay
        // follows the mode, and the workspace scales to 92 percent, or back to full size, over 220
        // ms after cancelling any running scale.
        animatePanelItems(!enabled);
        setOverlayVisible(enabled);
        if (workspace != null) {
            workspace.setPreviewModeEnabled(enabled);
            workspace.animate().cancel();
            float scale = enabled ? 0.92f : 1.0f;
            workspace.animate().scaleX(scale).scaleY(scale).setDuration(220L).start();
        }
    }

    /// Fades or shows side panel views.
    private void animatePanelItems(boolean visible) {
        for (View view : fadeViews) {
            if (view == null) continue;
            view.animate().cancel();
            if (visible) {
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1f).setDuration(200L).start();
                continue;
            }
            // A fade-out ends by setting GONE, so hidden panels take no touches or space; cancel()
            // above stops a running fade before the new one starts.
            view.animate().alpha(0f).setDuration(150L).withEndAction(() -> hideView(view)).start();
        }
    }

    private static void hideView(View target) {
        target.setVisibility(View.GONE);
    }

    /**
     * Called when a drag starts: hides the source view and enters drag mode.
     */
    private void onDragStarted(@Nullable DragObject dragObject) {
        // For a widget drag the overlay is hidden, then showOverlay enters drag mode only when no
        // widget drag mode is on yet, as when the drag started straight from the picker list.
        if (dragObject != null && isWidgetDrag(dragObject.dragInfo)) {
            setOverlayVisible(false);
            showOverlay();
            return;
        }
        DragItem dragItem = getDragItem(dragObject);
        // A workspace or dock source is hidden while its shadow moves; an app dragged from the
        // drawer stays visible in the drawer.
        if (dragItem != null && dragItem.view != null && !dragItem.isFromDrawer()) {
            dragItem.view.setVisibility(View.INVISIBLE);
        }
        showOverlay();
    }

    /**
     * Called when a drag ends: restores the source if needed and leaves drag mode.
     */
    private void onDragEnded(@Nullable DragObject dragObject) {
        if (dragObject != null && isWidgetDrag(dragObject.dragInfo)) {
            // A cancelled widget drag ends with cleanup, deleting its unplaced id; a drop onto the
            // workspace was already handled by dropWidgetAt.
            if (dragObject.cancelled) {
                endWidgetDrag(true);
            }
            hideOverlay();
            return;
        }
        // A cancelled item drag shows its hidden source again; for a drop, the drop handler
        // already did so.
        if (dragObject != null && dragObject.cancelled) {
            restoreDragSource(dragObject);
        }
        hideOverlay();
    }

    /// Shows where an item will land during drag.
    private void showWorkspaceDropPreview(@NonNull WorkspacePage page, int cellX, int cellY, int spanX, int spanY) {
        // Records the target that a drop will use, taking the screen from the current page, then
        // draws the outline on the page.
        previewPage = page;
        dropCellX = cellX;
        dropCellY = cellY;
        dropScreen = workspace != null ? workspace.getCurrentItem() : -1;
        Log.d(TAG, String.format("showWorkspaceDropPreview: screenId=%d, cellX=%d, cellY=%d, spanX=%d, spanY=%d", dropScreen, cellX, cellY, spanX, spanY));
        page.showDropPreview(cellX, cellY, spanX, spanY);
    }

    /// Rebinds long-click on the workspace and all its pages.
    private void refreshLongClickListeners() {

        if (workspace == null)
            return;

        // Pages can be created after bindViews, so each call sets the shared listener on the
        // workspace and every current page.
        workspace.setLongClickable(true);
        workspace.setOnLongClickListener(workspaceLongClick);

        List<WorkspacePage> pages = workspace.getPages();

        if (pages == null || pages.isEmpty())
            return;

        for (View page : pages) {
            if (page == null)
                continue;
            page.setLongClickable(true);
            page.setOnLongClickListener(workspaceLongClick);
        }
    }

    private void scrollToNextPage() {
        if (workspace == null) return;
        int current = workspace.getCurrentItem();
        List<WorkspacePage> pages = workspace.getPages();
        // Moves only when a later page exists. Example: with 3 pages, index 2 stays put.
        if (current < (pages != null ? Math.max(0, pages.size() - 1) : 0)) {
            workspace.setCurrentItem(current + 1, true);
        }
    }

    /**
     * Ends a widget drag and returns to idle.
     */
    private void endWidgetDrag(boolean cleanupHostWidget) {
        // Cleared first so updateSwipeState turns home swipes back on, unless an item drag still
        // sets hidingPanels.
        widgetDragActive = false;
        updateSwipeState();
        // Undoes beginWidgetDrag: the touch guard comes off and the pager may scroll again.
        if (workspace != null) {
            workspace.setOnTouchListener(null);
            workspace.setScrollEnabled(true);
        }
        if (dragOverlay != null) {
            dragOverlay.setOnTouchListener(null);
        }
        // Trailing empty pages, such as one added by an edge flip, are removed before the drag
        // state is reset.
        trimEmptyPages();
        setDragMode(false);
        dismissDragPreview();
        clearDragState();
        clearPageOverlays();
        if (dragController != null) {
            dragController.resetDragState();
        }
        if (dragCancelButton != null) {
            dragCancelButton.setOnClickListener(null);
            dragCancelButton.setVisibility(View.GONE);
        }
        // With cleanup the unplaced id is deleted from the host; without it the id is kept because
        // it now belongs to a placed widget or to a configure step. The holder is cleared whenever
        // a widget was pending, and also on cleanup without one.
        if (pendingWidget != null) {
            if (cleanupHostWidget && appWidgetHost != null) {
                appWidgetHost.deleteAppWidgetId(pendingWidget.appWidgetId);
            }
            PendingWidgetHolder.getInstance().clear();
            pendingWidget = null;
        } else if (cleanupHostWidget) {
            PendingWidgetHolder.getInstance().clear();
        }
    }

    /// Removes trailing empty pages, keeping at least one.
    private void trimEmptyPages() {
        if (workspace == null || workspace.getPages().isEmpty()) return;
        List<WorkspacePage> pages = workspace.getPages();
        int lastIndex = pages.size() - 1;
        // Walks back from the last page while pages have no visible child. Example: pages with
        // items, empty, empty give lastIndex 0, so one page is kept; all pages empty still keeps
        // one.
        while (lastIndex >= 0 && isPageEmpty(pages.get(lastIndex))) {
            lastIndex--;
        }
        if (lastIndex < 0) lastIndex = 0;
        int keep = lastIndex + 1;
        if (pages.size() - keep > 0) {
            workspace.trimPages(keep);
            refreshPageIndicator();
            // If the shown page was removed, the pager moves to the last kept page.
            if (workspace.getCurrentItem() >= keep) {
                workspace.setCurrentItem(lastIndex);
            }
            // Saved only when pages were actually removed.
            persistWorkspace();
        }
    }

    /// Checks if a workspace page has no visible items.
    private boolean isPageEmpty(WorkspacePage page) {
        if (page == null) return true;
        int count = page.getChildCount();
        if (count == 0) return true;
        for (int i = 0; i < count; i++) {
            View child = page.getChildAt(i);
            // Children that are invisible or gone do not count, so a page whose only child is
            // hidden is empty.
            if (child.getVisibility() == View.VISIBLE) return false;
        }
        return true;
    }

    /// Marks a view for fade animation during drag.
    private void registerFadeView(@Nullable View view) {
        if (view == null) return;
        // Alpha is reset to 1 so the first fade starts from fully shown.
        view.setAlpha(1f);
        fadeViews.add(view);
    }

    // ===== Overlay =====

    /// Enters drag mode for an item drag.
    private void showOverlay() {
        // Returns early while drag mode is already on for either kind of drag, so a second start
        // does not restart the animation.
        if (widgetDragActive || hidingPanels) return;
        hidingPanels = true;
        updateSwipeState();
        if (dragStatusText != null) dragStatusText.setText(R.string.B);
        if (dragCancelButton != null) dragCancelButton.setVisibility(View.GONE);
        setDragMode(true);
    }

    /// Leaves item drag mode unless a widget drag is active.
    private void hideOverlay() {
        if (!hidingPanels) return;
        hidingPanels = false;
        updateSwipeState();
        // While a widget drag is active its mode stays on; endWidgetDrag clears it later.
        if (!widgetDragActive) {
            setDragMode(false);
            clearDragState();
            clearPageOverlays();
            trimEmptyPages();
        }
    }

    /// Shows or hides the drag overlay.
    private void setOverlayVisible(boolean visible) {
        if (dragOverlay != null) {
            dragOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Clickable and focusable only while shown, so the visible overlay takes the touches
            // meant for the views beneath it.
            dragOverlay.setClickable(visible);
            dragOverlay.setFocusable(visible);
        }
    }

    private void updateSwipeState() {
        if (homeRoot != null) {
            homeRoot.setHomeSwipeEnabled(!widgetDragActive && !hidingPanels);
        }
    }

    /**
     * Removes the floating widget preview.
     */
    private void dismissDragPreview() {
        if (dragOverlay != null) {
            dragOverlay.setOnTouchListener(null);
        }
        // Removes the preview from whichever host showDragPreview chose and drops its touch
        // listener.
        if (dragPreviewView != null) {
            ViewGroup parent = (ViewGroup) dragPreviewView.getParent();
            if (parent != null) {
                parent.removeView(dragPreviewView);
            }
            dragPreviewView.setOnTouchListener(null);
            dragPreviewView = null;
        }
    }

    // ===== Touch guard =====

    private boolean onDragTouch(View view, MotionEvent event) {
        return onOverlayTouch(view, event);
    }

    /**
     * Starts the pending widget drag on touch down.
     */
    private boolean onOverlayTouch(@NonNull View view, @NonNull MotionEvent event) {
        // A touch down on the guard starts the drag of the pending widget; the event is consumed
        // so nothing beneath reacts to it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startPreviewDrag();
            return true;
        }
        return false;
    }

    /**
     * Starts the pending widget drag on touch down of the preview and detaches the listener.
     */
    private boolean onPreviewTouch(@NonNull View view, @NonNull MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startPreviewDrag();
            // The listener is removed so a later touch on the same preview cannot start a second
            // drag.
            view.setOnTouchListener(null);
            return true;
        }
        return false;
    }

    private void startPreviewDrag() {
        // The preview is removed only after the controller accepted the drag, since the drag
        // shadow then takes its place.
        if (dragPreviewView != null && pendingWidget != null && startWidgetDrag(dragPreviewView, pendingWidget)) {
            dismissDragPreview();
        }
    }

    // ===== Drop handling =====

    /**
     * Converts a touch event on a view into drag layer coordinates.
     */
    private boolean toDragLayerCoordinates(@NonNull View view, @NonNull MotionEvent event, float[] outPoint) {
        if (dragLayer == null || outPoint == null) return false;
        int[] viewOrigin = new int[2];
        int[] layerOrigin = new int[2];
        view.getLocationOnScreen(viewOrigin);
        dragLayer.getLocationOnScreen(layerOrigin);
        outPoint[0] = event.getX() + viewOrigin[0] - layerOrigin[0];
        outPoint[1] = event.getY() + viewOrigin[1] - layerOrigin[1];
        return true;
    }

    /**
     * Converts drag layer coordinates into grid-local coordinates of the current page.
     */
    private boolean toPageCoordinates(float x, float y, float[] outPoint) {
        if (dragLayer != null && workspace != null && outPoint != null) {
            WorkspacePage page = workspace.getPage(workspace.getCurrentItem());
            if (page != null && page.getWidth() != 0 && page.getHeight() != 0) {
                dragLayer.getLocationOnScreen(dragLayerLocation);
                page.getLocationOnScreen(workspaceLocation);
                float offsetX = workspaceLocation[0] - dragLayerLocation[0];
                float offsetY = workspaceLocation[1] - dragLayerLocation[1];
                float localX = x - offsetX;
                float localY = y - offsetY;
                // A scale of 0 is treated as 1 so the division below stays finite.
                float scaleX = workspace.getScaleX() == 0.0f ? 1.0f : workspace.getScaleX();
                float scaleY = workspace.getScaleY() == 0.0f ? 1.0f : workspace.getScaleY();
                int rows = Math.max(page.getCountY(), 6);
                // The grid height repeats the hover math: at least 6 rows are assumed, each 0.85
                // of an even share of the page height, times the real row count. Example: a 1000
                // px page with 4 rows gives 141 px cells and a 564 px grid, so topOffset is 218.
                int gridHeight = (int) (page.getHeight() / Math.max(1.0f, rows) * 0.85f) * page.getCountY();
                int topOffset = Math.max(0, (page.getHeight() - gridHeight) / 2);
                // The workspace is scaled in drag mode, and the page's place on screen already
                // includes that scale, so the touch point is mapped back to unscaled page space as
                // local / scale. Example: scale 0.92 maps a touch 46 right of the shown page edge
                // back to 50. The grid's top offset is then subtracted so that row 0 starts at the
                // first grid row.
                outPoint[0] = localX / scaleX;
                outPoint[1] = localY / scaleY - topOffset;
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the drop preview while dragging over the workspace.
     */
    private void handleDragHover(@Nullable DragObject dragObject) {
        if (workspace == null || dragLayer == null) {
            clearDragState();
            return;
        }
        if (dragObject == null || !toPageCoordinates(dragObject.x, dragObject.y, dropPoint)) {
            clearDragState();
            return;
        }
        WorkspacePage targetPage = workspace.getPage(workspace.getCurrentItem());
        if (targetPage == null || targetPage.getWidth() == 0 || targetPage.getHeight() == 0) {
            clearDragState();
            return;
        }
        float x = dropPoint[0];
        float y = dropPoint[1];
        int spanX;
        int spanY;
        WorkspaceItem draggedItem;
        // A pending widget brings its chosen span, an existing item uses its own span, and
        // anything else counts as 1x1.
        if (dragObject.dragInfo instanceof PendingWidgetInfo) {
            PendingWidgetInfo pending = (PendingWidgetInfo) dragObject.dragInfo;
            spanX = Math.max(1, pending.spanX);
            spanY = Math.max(1, pending.spanY);
            draggedItem = null;
        } else {
            DragItem dragItem = getDragItem(dragObject);
            draggedItem = getItemFromView(dragItem != null ? dragItem.view : null);
            if (draggedItem != null) {
                spanX = draggedItem.getSpanX();
                spanY = draggedItem.getSpanY();
            } else {
                spanX = 1;
                spanY = 1;
            }
        }
        // Cells use the same rule as toPageCoordinates. Example: an 800 by 1000 px page with 4
        // columns and 4 rows gives cells 200 px wide and about 141.7 px high.
        float cellWidth = (float) targetPage.getWidth() / Math.max(1, targetPage.getCountX());
        int rows = Math.max(targetPage.getCountY(), 6);
        float cellHeight = targetPage.getHeight() / Math.max(1.0f, rows) * 0.85f;
        if (cellWidth <= 0 || cellHeight <= 0) {
            clearDragState();
            return;
        }
        // The cell is clamped so the whole span fits on the page. Example: with 4 columns, a
        // 2-wide item at x 750 gives column 3, clamped to 2.
        int col = Math.max(0, Math.min(targetPage.getCountX() - spanX, (int) (x / cellWidth)));
        int row = Math.max(0, Math.min(targetPage.getCountY() - spanY, (int) (y / cellHeight)));
        // Edge flips are checked before the free-cell test, so a flip can still fire while the
        // hovered page is full.
        handleEdgeScroll(x, targetPage);
        // If the snapped cell is taken, the preview moves to the nearest free cell. If the page
        // has no room, the preview and the drop target are cleared (a cell kept from another page
        // is not used) and the method returns early; a pending edge flip goes on.
        if (!isCellFree(workspace.getCurrentItem(), col, row, spanX, spanY, draggedItem)) {
            CellPosition free = nearestFreeCell(workspace.getCurrentItem(), col, row, spanX, spanY, draggedItem);
            if (free == null) {
                if (previewPage != null) previewPage.clearDropPreview();
                dropCellX = dropCellY = dropScreen = -1;
                return;
            }
            col = free.cellX;
            row = free.cellY;
        }
        showWorkspaceDropPreview(targetPage, col, row, spanX, spanY);
    }

    /**
     * Flips to the neighbouring page when dragging near a page edge.
     */
    private void handleEdgeScroll(float x, @NonNull WorkspacePage page) {
        if (workspace == null) {
            cancelEdgeScroll();
            return;
        }
        int width = page.getWidth();
        if (width <= 0) {
            cancelEdgeScroll();
            return;
        }
        // The edge zone is 64 dp wide at each side, measured in page-local x.
        float edge = dpToPx(64.0f);
        int current = workspace.getCurrentItem();
        // Left edge: flips back when a previous page exists.
        if (x <= edge && current > 0) {
            scheduleEdgePage(current - 1);
        } else if (x >= width - edge) {
            int last = Math.max(0, workspace.getPages().size() - 1);
            // At the right edge of the last page a page is added, so an item can be dragged onto a
            // fresh page. Example: on page 1 of 2, ensurePages(3) makes last 2 and schedules page
            // 2.
            if (current >= last) {
                ensurePages(last + 2);
                last = Math.max(0, workspace.getPages().size() - 1);
            }
            int next = Math.min(last, current + 1);
            if (next != current) {
                scheduleEdgePage(next);
            } else {
                // Nothing to flip to, so a pending flip is cancelled.
                cancelEdgeScroll();
            }
        } else {
            cancelEdgeScroll();
        }
    }

    private void scheduleEdgePage(int page) {
        if (workspace == null) {
            return;
        }
        // Out-of-range pages are ignored. Staying in the zone keeps the same target, so the 450 ms
        // delay is not restarted; a new target cancels the old one first.
        if (page >= 0 && page < workspace.getPages().size()) {
            if (pendingEdgePage == page) {
                return;
            }
            cancelEdgeScroll();
            pendingEdgePage = page;
            mainHandler.postDelayed(edgePageRunnable, 450L);
        }
    }

    private void flipPendingPage() {
        if (workspace == null) {
            pendingEdgePage = -1;
            return;
        }
        List<WorkspacePage> pages = workspace.getPages();
        // The outline belongs to the old page, so it is cleared before flipping; the next hover
        // draws it on the new page.
        if (pendingEdgePage >= 0 && pages != null && pendingEdgePage < pages.size()) {
            if (previewPage != null) {
                previewPage.clearDropPreview();
                previewPage = null;
            }
            int target = pendingEdgePage;
            // Reset before setCurrentItem so that a new flip can be scheduled right after.
            pendingEdgePage = -1;
            workspace.setCurrentItem(target, true);
            return;
        }
        pendingEdgePage = -1;
    }

    private void cancelEdgeScroll() {
        pendingEdgePage = -1;
        mainHandler.removeCallbacks(edgePageRunnable);
    }

    /**
     * Handles an item dropped into the workspace.
     */
    private void handleWorkspaceDrop(@NonNull DragObject dragObject) {
        // The hover target is copied before clearDragState resets it; a drop without a target
        // carries -1 values and is refused below.
        int targetCellX = dropCellX;
        int targetCellY = dropCellY;
        int targetScreen = dropScreen;
        clearDragState();
        if (isWidgetDrag(dragObject.dragInfo)) {
            // The widget pending on this fragment is preferred, else the holder's; with neither,
            // the drop does nothing.
            PendingWidgetInfo pending = pendingWidget != null ? pendingWidget : PendingWidgetHolder.getInstance().getPending();
            if (pending != null) {
                dropWidgetAt(pending, dragObject, targetCellX, targetCellY, targetScreen);
            }
            return;
        }
        DragItem dragItem = getDragItem(dragObject);
        if (dragItem == null) {
            restoreDragSource(dragObject);
            return;
        }
        View dragView = dragItem.view;
        WorkspaceItem item = toWorkspaceItem(dragItem, targetScreen, targetCellX, targetCellY);
        boolean fromDrawer = dragItem.isFromDrawer();
        // Any missing piece makes the source reappear in place instead of vanishing.
        if (workspace == null || item == null || targetCellX < 0 || targetCellY < 0 || targetScreen < 0) {
            restoreDragSource(dragObject);
            return;
        }
        if (fromDrawer && dragItem.app == null) {
            restoreDragSource(dragObject);
            return;
        }
        // Items already placed are moved by reorderItem, which shows the view itself;
        // restoreDragSource covers the paths where reorderItem returned early.
        if (!fromDrawer) {
            if (dragView == null) {
                restoreDragSource(dragObject);
                return;
            }
            reorderItem(dragView, item, targetScreen, targetCellX, targetCellY);
            restoreDragSource(dragObject);
        } else {
            // A drawer drop builds a new icon view and places the item prepared when the drag
            // began at the target cell.
            View draggedView = createAppIcon(dragItem.app);
            if (draggedView == null) {
                restoreDragSource(dragObject);
                return;
            }
            item.setScreen(targetScreen).setCellX(targetCellX).setCellY(targetCellY);
            addWorkspaceItem(draggedView, item);
        }
    }

    /**
     * Places a dropped widget into the workspace at a given cell.
     */
    private void dropWidgetAt(@NonNull PendingWidgetInfo pending, @NonNull DragObject dragObject, int cellX, int cellY, int screenId) {
        // The fragment's own pending widget wins over the one passed in.
        if (pendingWidget != null) {
            pending = pendingWidget;
        }
        if (cellX >= 0 && cellY >= 0 && screenId >= 0) {
            addWidgetToPage(pending, new CellPosition(screenId, cellX, cellY));
        } else {
            // No free cell under the drop: the drag ends and its widget id is released.
            showShortToast(R.string.q);
            endWidgetDrag(true);
        }
    }

    /**
     * Half-open rectangles overlap when each starts before the other ends on both axes, so
     * touching edges do not count. Example: (0,0,2,1) and (2,0,1,1) share only the line at x 2: 0
     * < 3 holds but 2 > 2 fails.
     */
    private boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return x1 < width2 + x2 && x1 + width1 > x2 && y1 < height2 + y2 && y1 + height1 > y2;
    }

    private boolean isWidgetDrag(@Nullable Object info) {
        return info instanceof PendingWidgetInfo;
    }

    @Nullable
    private DragItem getDragItem(@Nullable DragObject dragObject) {
        if (dragObject == null) {
            return null;
        }
        Object info = dragObject.dragInfo;
        if (info instanceof DragItem) {
            return (DragItem) info;
        }
        return null;
    }

    private boolean isPickerShowingInternal() {
        return pickerPanel != null && pickerPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the drag source visible again.
     */
    private void restoreDragSource(@Nullable DragObject dragObject) {
        DragItem dragItem = getDragItem(dragObject);
        // onDragStarted does not hide a drawer source, so only other sources are shown again.
        if (dragItem != null && dragItem.view != null && !dragItem.isFromDrawer()) {
            dragItem.view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drop on the cancel target.
     */
    private void handleCancelDrop(@Nullable DragObject dragObject) {
        clearDragState();
        if (dragObject != null && isWidgetDrag(dragObject.dragInfo)) {
            endWidgetDrag(true);
            return;
        }
        restoreDragSource(dragObject);
    }

    /**
     * Drop on the uninstall target.
     */
    private void handleUninstallDrop(@Nullable DragObject dragObject) {
        clearDragState();
        if (dragObject != null && isWidgetDrag(dragObject.dragInfo)) {
            endWidgetDrag(true);
            return;
        }
        // The icon returns to its place before the dialog opens; only app items offer uninstall.
        DragItem dragItem = getDragItem(dragObject);
        if (dragItem != null) {
            restoreDragSource(dragObject);
            if (dragItem.isApp()) {
                showUninstallDialog(dragItem);
            }
        }
    }

    /**
     * Drop on the remove target.
     */
    private void handleRemoveDrop(@Nullable DragObject dragObject) {
        clearDragState();
        // Dropping a pending widget drag here discards it: endWidgetDrag with cleanup deletes its
        // id.
        if (dragObject != null && isWidgetDrag(dragObject.dragInfo)) {
            DragItem dragItem = getDragItem(dragObject);
            if (dragItem != null && dragItem.isWidget()) {
                if (dragItem.view != null) {
                    removeWorkspaceView(dragItem.view);
                    showShortToast(R.string.p);
                }
            }
            endWidgetDrag(true);
            return;
        }
        DragItem dragItem = getDragItem(dragObject);
        if (dragItem != null) {
            // An existing item leaves the workspace and the saved layout.
            removeDraggedItem(dragItem);
        }
    }

    private void removeDraggedItem(DragItem dragItem) {
        if (dragItem != null && dragItem.view != null) {
            // Widgets go through removeWorkspaceView, which also releases the widget id and shows
            // its own toast; other items are detached and their model entry removed.
            if (dragItem.isWidget()) {
                removeWorkspaceView(dragItem.view);
            } else {
                removeItemView(dragItem.view);
                showShortToast(R.string.p);
            }
        }
    }

    private void clearPageOverlays() {
        if (workspace == null) return;
        List<WorkspacePage> pages = workspace.getPages();
        if (pages == null) return;
        // Clears the outline on every page, not only the current one.
        for (WorkspacePage page : pages) {
            if (page != null) page.clearDropPreview();
        }
    }

    /// Starts dragging an app icon from the workspace or the dock.
    private void startAppDrag(AppInfo app, View anchorView) {
        if (anchorView == null || app == null) {
            return;
        }
        WorkspaceItem item = getItemFromView(anchorView);
        if (item == null) {
            ComponentName component = (app.getPackageName() != null && app.getClassName() != null)
                    ? new ComponentName(app.getPackageName(), app.getClassName())
                    : null;
            // Fallback: try to resolve by screen + component when tag not yet set.
            ViewParent parent = anchorView.getParent();
            if (parent instanceof WorkspacePage) {
                WorkspacePage page = (WorkspacePage) parent;
                // The page's index in the pager is its screen number; a view that is not on a page
                // keeps a null item.
                int screenId = -1;
                if (workspace != null) {
                    List<WorkspacePage> pages = workspace.getPages();
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i) == page) {
                            screenId = i;
                            break;
                        }
                    }
                }
                if (screenId >= 0 && component != null) {
                    for (WorkspaceItem candidate : workspaceItems) {
                        if (candidate == null || candidate.getType() != WorkspaceItem.ItemType.APP) {
                            continue;
                        }
                        ComponentName candidateComponent = candidate.getComponent();
                        if (candidateComponent != null
                                && candidateComponent.equals(component)
                                && candidate.getScreen() == screenId) {
                            // Tagging the view spares this search on the next drag of the same
                            // icon.
                            anchorView.setTag(R.id.f2, candidate);
                            item = candidate;
                            break;
                        }
                    }
                }
            }
        }
        // A null item is allowed here: toWorkspaceItem resolves it again when the drop arrives.
        DragItem dragItem = DragItem.ofWorkspaceApp(anchorView, app, item);
        ClipData clip = ClipData.newPlainText("app", app.getPackageName() == null ? "" : app.getPackageName());
        boolean started;
        if (dragController != null) {
            dragController.setDragSource(this);
            DragOptions options = new DragOptions();
            options.source = this;
            started = dragController.startDrag(anchorView, dragItem, clip, 0, options);
        } else {
            started = anchorView.startDragAndDrop(clip, new View.DragShadowBuilder(anchorView), dragItem, 0);
        }
        if (started) {
            anchorView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // App drop targets appear only when the drag actually started.
            if (dropTargetBar != null) dropTargetBar.showAppTargets();
        }
    }

    /**
     * Starts dragging an app from the app drawer into the workspace.
     */
    public boolean startDrawerAppDrag(@NonNull AppInfo app, @NonNull View view) {
        if (dragController == null) {
            return false;
        }
        // The new item gets its id now, so the drop only sets its screen and cell.
        DragItem dragItem = DragItem.ofNewApp(view, app, createAppItem(app).setId(nextItemId()));
        ClipData clip = ClipData.newPlainText("app", app.getPackageName() == null ? "" : app.getPackageName());
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.source = this;
        boolean started = dragController.startDrag(view, dragItem, clip, 0, options);
        if (started) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        // Tells the caller whether the drag began.
        return started;
    }

    /**
     * Starts moving a widget or custom widget already on the workspace.
     */
    private void startWidgetMove(@NonNull View view) {
        if (dragController == null) {
            return;
        }
        WorkspaceItem item = getItemFromView(view);
        if (item == null) {
            return;
        }
        DragItem dragItem = DragItem.ofWidget(view, item);
        CharSequence title = item.getTitle();
        // The clip label falls back from the item's title to its provider name to a fixed word.
        ClipData clip = ClipData.newPlainText("widget",
                title != null ? title.toString() : item.getProviderName() != null ? item.getProviderName() : "widget");
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.source = this;
        if (dragController.startDrag(view, dragItem, clip, 0, options)) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (dropTargetBar != null) {
                dropTargetBar.showWidgetTargets();
            }
        }
    }

    @Override
    public void onDropCompleted(DragObject dragObject, boolean success, boolean deferred) {
    }

    /// Attaches a long-press drag listener to an app view.
    private void attachAppDragListener(View app, AppInfo appItem) {
        if (app == null || appItem == null) {
            return;
        }
        // The view's own long-click is turned off, and this listener instead starts the drag after
        // the long-press timeout if the finger stays within touch slop.
        app.setLongClickable(false);
        app.setOnTouchListener(new View.OnTouchListener() {
            private final Handler handler = new Handler(Looper.getMainLooper());
            private final int touchSlop;
            private final Runnable longPressRunnable;
            private float downX;
            private float downY;
            private boolean longPressFired;

            {
                touchSlop = ViewConfiguration.get(app.getContext()).getScaledTouchSlop();
                longPressRunnable = () -> startDrag(appItem, app);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        longPressFired = false;
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = Math.abs(event.getX() - downX);
                        float dy = Math.abs(event.getY() - downY);
                        if (dx > touchSlop || dy > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressRunnable);
                        // An up after the drag began is consumed so the click listener does not
                        // also launch the app.
                        if (longPressFired) {
                            longPressFired = false;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        longPressFired = false;
                        break;
                    default:
                        break;
                }
                // Returning false before the long press lets the view handle a normal click.
                return longPressFired;
            }

            private void startDrag(AppInfo appInfo, View appView) {
                longPressFired = true;
                startAppDrag(appInfo, appView);
            }
        });
    }

    // ===== Workspace grid =====

    private boolean isCellFree(int screen, int cellX, int cellY, int spanX, int spanY, @Nullable WorkspaceItem ignore) {
        // The bounds are a 4x4 grid, so any placement past column or row 3 is not free. Example: a
        // 2x2 at (3,0) fails since 3 + 2 > 4. The ignored item, the one being moved, does not
        // block itself.
        if (cellX >= 0 && cellY >= 0 && cellX + spanX <= 4 && cellY + spanY <= 4) {
            for (WorkspaceItem other : workspaceItems) {
                if (other != null
                        && (other != ignore && other.getScreen() == screen
                        && rectsOverlap(other.getCellX(), other.getCellY(), other.getSpanX(), other.getSpanY(), cellX, cellY, spanX, spanY))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /// Finds the free cell closest to the requested one on a 4x4 page.
    @Nullable
    private CellPosition nearestFreeCell(int screen, int cellX, int cellY, int spanX, int spanY, @Nullable WorkspaceItem ignore) {
        CellPosition best = null;
        int bestDistance = Integer.MAX_VALUE;
        // Scans every origin where the span fits and keeps the smallest squared distance; ties go
        // to the earlier cell in row order. Example: target (3,0) taken, (2,0) and (3,1) both at
        // distance 1, and (2,0) is scanned first so it wins. No room gives null.
        for (int y = 0; y <= 4 - spanY; y++) {
            for (int x = 0; x <= 4 - spanX; x++) {
                if (isCellFree(screen, x, y, spanX, spanY, ignore)) {
                    int dx = x - cellX;
                    int dy = y - cellY;
                    int distance = dx * dx + dy * dy;
                    if (distance < bestDistance) {
                        best = new CellPosition(screen, x, y);
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    /// Finds the first free area on a page, scanning rows from minRow.
    @Nullable
    private CellPosition findFreeCell(int screen, int spanX, int spanY, int minRow, int columns, int rows) {
        // Marks occupied cells of this screen, then returns the first origin in row order from
        // minRow whose whole span is free.
        boolean[][] occupied = new boolean[columns][rows];
        for (WorkspaceItem item : workspaceItems) {
            if (item.getScreen() != screen) {
                continue;
            }
            // Spans are clipped at the grid edge, so a larger item only marks cells inside the
            // array.
            for (int x = item.getCellX(); x < Math.min(columns, item.getCellX() + item.getSpanX()); x++) {
                for (int y = item.getCellY(); y < Math.min(rows, item.getCellY() + item.getSpanY()); y++) {
                    occupied[x][y] = true;
                }
            }
        }
        // Example: minRow 1 and a 2x1 span on an empty 4x4 page give (0,1); row 0 is not searched.
        for (int y = Math.max(0, minRow); y <= rows - spanY; y++) {
            for (int x = 0; x <= columns - spanX; x++) {
                boolean free = true;
                for (int dx = 0; dx < spanX && free; dx++) {
                    for (int dy = 0; dy < spanY; dy++) {
                        if (occupied[x + dx][y + dy]) {
                            free = false;
                            break;
                        }
                    }
                }
                if (free) {
                    return new CellPosition(screen, x, y);
                }
            }
        }
        return null;
    }

    /// Finds a free area on any page, appending a page when all are full.
    @Nullable
    private CellPosition findFreeCellAnywhere(int spanX, int spanY, int minRow) {
        if (workspace == null) {
            return null;
        }
        // At least one page is searched even when the pager has none.
        int pageCount = Math.max(1, workspace.getPages().size());
        for (int screen = 0; screen < pageCount; screen++) {
            CellPosition cell = findFreeCell(screen, spanX, spanY, minRow, 4, 4);
            if (cell != null) {
                return cell;
            }
        }
        // When every page is full, one page is added and its cell at column 0, row minRow is
        // returned unchecked.
        ensurePages(pageCount + 1);
        return new CellPosition(pageCount, 0, Math.max(0, minRow));
    }

    private CellPosition resolveWidgetCell(@Nullable CellPosition cell, int spanX, int spanY) {
        if (cell != null) {
            // The requested cell's page is created if needed; a taken cell is dropped, and the
            // first free area from row 1 on any page is used instead.
            ensurePages(cell.screen + 1);
            if (!isCellFree(cell.screen, cell.cellX, cell.cellY, spanX, spanY, null)) {
                cell = null;
            }
        }
        return cell == null ? findFreeCellAnywhere(spanX, spanY, 1) : cell;
    }

    private void ensurePages(int count) {
        if (workspace == null) {
            return;
        }
        // New pages need the shared long-click listener and a dot, so both are refreshed after
        // growing.
        workspace.ensurePageCount(count);
        refreshLongClickListeners();
        refreshPageIndicator();
    }

    /// Removes pages after the last one that holds an item.
    private void trimPagesAfterLastItem() {
        if (workspace == null) {
            return;
        }
        int lastScreen = -1;
        for (WorkspaceItem item : workspaceItems) {
            if (item == null) {
                continue;
            }
            lastScreen = Math.max(lastScreen, item.getScreen());
        }
        // Keeps pages up to the highest screen holding an item, at least one. Example: items on
        // screens 0 and 2 keep 3 pages even with screen 1 empty.
        int pageCount = Math.max(1, lastScreen + 1);
        if (workspace.getPages().size() > pageCount) {
            workspace.trimPages(pageCount);
            if (workspace.getCurrentItem() >= pageCount) {
                workspace.setCurrentItem(pageCount - 1, false);
            }
            refreshLongClickListeners();
            refreshPageIndicator();
        }
    }

    private void addWorkspaceItem(@Nullable View view, @Nullable WorkspaceItem item) {
        if (workspace != null && view != null && item != null) {
            // The view goes to the workspace with its item, is tagged so later lookups find the
            // item, and the item joins the model; saving waits while loadingWorkspace is set.
            workspace.addItem(view, item);
            view.setTag(R.id.f2, item);
            workspaceItems.add(item);
            if (!loadingWorkspace) {
                persistWorkspace();
            }
            refreshPageIndicator();
        }
    }

    private void persistWorkspace() {
        if (!loadingWorkspace && workspaceStore != null) {
            // A copy is passed, so later changes to workspaceItems do not alter the list given to
            // save.
            workspaceStore.save(new ArrayList<>(workspaceItems));
        }
    }

    private long nextItemId() {
        // Pre-increment, so after a reset the first id is 1.
        return ++itemIdCounter;
    }

    private boolean isAppCell(View view) {
        // Compared by identity against the app row cells; null slots match no real view.
        for (int i = 0; i < appCells.length; i++) {
            if (appCells[i] == view) {
                return true;
            }
        }
        return false;
    }

    private WorkspaceItem createAppItem(AppInfo app) {
        // A 1x1 app item. The component and launcher intent are set only when both package and
        // class are known; without a component, restoreWorkspaceFromStore cannot match the item to
        // an app and skips it.
        WorkspaceItem item = new WorkspaceItem().setType(WorkspaceItem.ItemType.APP).setTitle(app.getLabel()).setSpanX(1).setSpanY(1);
        if (app.getPackageName() != null && app.getClassName() != null) {
            ComponentName component = new ComponentName(app.getPackageName(), app.getClassName());
            item.setComponent(component);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(component);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            item.setIntent(intent);
        }
        return item;
    }

    /// Finds the workspace item of an app whose view sits on the item's page.
    private WorkspaceItem findItemForApp(AppInfo app, View view) {
        ComponentName component = (app.getPackageName() != null && app.getClassName() != null)
                ? new ComponentName(app.getPackageName(), app.getClassName())
                : null;
        if (component == null) {
            return null;
        }
        // Several items can share one component, so the one whose page actually holds this view is
        // chosen, then stored on the view's tag.
        for (WorkspaceItem item : workspaceItems) {
            if (item != null && item.getType() == WorkspaceItem.ItemType.APP) {
                ComponentName itemComponent = item.getComponent();
                if (itemComponent != null && itemComponent.equals(component)) {
                    ViewGroup page = workspace != null ? workspace.getPage(item.getScreen()) : null;
                    if (page != null && page.indexOfChild(view) >= 0) {
                        view.setTag(R.id.f2, item);
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private View createAppIcon(AppInfo app) {
        if (getContext() == null) {
            return null;
        }
        // Inflated with the workspace as parent for its layout params but not attached; the caller
        // places it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.A, workspace, false);
        ImageView icon = view.findViewById(R.id.z0);
        TextView label = view.findViewById(R.id.P1);
        icon.setImageDrawable(app.getIcon());
        label.setText(app.getLabel());
        // A tap launches the app; a long press starts a drag through attachAppDragListener.
        view.setOnClickListener(clicked -> onWorkspaceAppClick(app, clicked));
        attachAppDragListener(view, app);
        return view;
    }

    // ===== Workspace loading =====

    private void loadWorkspace() {
        if (widgetViews != null) {
            widgetViews.clear();
        }
        // A layout reset, or a store with nothing restorable, falls back to the default layout.
        if (needsLayoutReset() || !restoreWorkspaceFromStore()) {
            buildDefaultWorkspace();
        }
        refreshPageIndicator();
    }

    /// Returns true once after the stored layout version is raised to the current one.
    private boolean needsLayoutReset() {
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("workspace_prefs", Context.MODE_PRIVATE);
        // A stored version below 12, including no value at all, is raised to 12 and reports a
        // reset once; later calls read 12 and return false.
        if (prefs.getInt("workspace_layout_version", 0) < 12) {
            prefs.edit().putInt("workspace_layout_version", 12).apply();
            return true;
        }
        return false;
    }

    /// Restores saved workspace items; returns whether anything was placed.
    private boolean restoreWorkspaceFromStore() {
        if (workspace != null && workspaceStore != null) {
            List<WorkspaceItem> items = workspaceStore.load();
            // An empty store leaves the current pages untouched.
            if (items.isEmpty()) {
                return false;
            }
            // Everything is rebuilt from scratch with saving held back, so the store keeps its
            // data until the single save at the end.
            loadingWorkspace = true;
            workspace.removeAllPages();
            workspaceItems.clear();
            itemIdCounter = 0L;
            boolean restored = false;
            long maxId = 0L;
            for (WorkspaceItem item : items) {
                if (item == null) {
                    continue;
                }
                // Items without a positive id get a fresh one; maxId then lifts the counter above
                // every stored id.
                if (item.getId() <= 0L) {
                    item.setId(nextItemId());
                }
                maxId = Math.max(maxId, item.getId());
                if (item.getType() == WorkspaceItem.ItemType.APP) {
                    // Apps no longer installed are skipped, which drops them from the layout when
                    // it is saved below.
                    AppInfo app = findAppByComponent(item.getComponent());
                    if (app == null) {
                        continue;
                    }
                    View view = createAppIcon(app);
                    if (view == null) {
                        continue;
                    }
                    addWorkspaceItem(view, item);
                } else if (item.getType() == WorkspaceItem.ItemType.CUSTOM) {
                    // Custom widgets are rebuilt by type name and wrapped for dragging; a type
                    // that builds no view is skipped.
                    View view = createCustomWidget(item);
                    if (view == null) {
                        continue;
                    }
                    View wrapper = wrapCustomWidget(view);
                    if (wrapper == null) {
                        continue;
                    }
                    addWorkspaceItem(wrapper, item);
                    widgetViews.add(view);
                } else {
                    if (item.getType() != WorkspaceItem.ItemType.WIDGET) {
                        continue;
                    }
                    View view = createWidgetView(item);
                    if (view == null) {
                        // A widget whose provider no longer resolves loses its id in the host as
                        // well as its place.
                        if (item.getAppWidgetId() > 0 && appWidgetHost != null) {
                            appWidgetHost.deleteAppWidgetId(item.getAppWidgetId());
                        }
                        continue;
                    }
                    addWorkspaceItem(view, item);
                    widgetViews.add(view);
                }
                restored = true;
            }
            // Example: stored ids 3 and 7 leave the counter at 7, so the next new item gets 8.
            itemIdCounter = Math.max(itemIdCounter, maxId);
            loadingWorkspace = false;
            refreshLongClickListeners();
            if (restored) {
                workspace.setAlpha(1.0f);
                persistWorkspace();
            } else {
                // Nothing restorable: pages and model are emptied and the empty list saved, and
                // false sends loadWorkspace to the default layout.
                workspace.removeAllPages();
                workspaceItems.clear();
                persistWorkspace();
            }
            return restored;
        }
        return false;
    }

    /// Builds the first-run layout: suggested apps on page one, newest apps on page two.
    private void buildDefaultWorkspace() {
        // Needs the loaded app list; loadWorkspace runs from onAppsLoaded, after that list is
        // filled.
        if (workspace != null && installedApps != null && !installedApps.isEmpty()) {
            loadingWorkspace = true;
            workspace.removeAllPages();
            workspaceItems.clear();
            itemIdCounter = 0L;
            // Two pages: suggested apps go on the first, the newest remaining apps on the second.
            ensurePages(2);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Packages behind the phone, SMS, browser and camera shortcuts are kept off both
            // pages.
            Set<String> dockPackages = new HashSet<>();
            AppInfo phone = resolveApp(Intent.ACTION_DIAL, "Phone");
            AppInfo sms = resolveAppWithData(Intent.ACTION_SENDTO, "SMS", "smsto:");
            AppInfo browser = resolveAppWithData(Intent.ACTION_VIEW, "Browser", "http://");
            AppInfo camera = resolveApp(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
            if (phone != null) {
                dockPackages.add(phone.getPackageName());
            }
            if (sms != null) {
                dockPackages.add(sms.getPackageName());
            }
            if (browser != null) {
                dockPackages.add(browser.getPackageName());
            }
            if (camera != null) {
                dockPackages.add(camera.getPackageName());
            }
            // Sorts by first install time, newest first, so recently installed apps come early.
            Comparator<AppInfo> newestFirst = new Comparator<AppInfo>() {
                @Override
                public int compare(AppInfo first, AppInfo second) {
                    return Long.compare(second.getInstallTime(), first.getInstallTime());
                }
            };
            List<AppInfo> suggested = buildSuggestedApps(activity, installedApps);
            List<AppInfo> firstPage = new ArrayList<>();
            Set<String> placed = new HashSet<>();
            // Takes up to 8 suggested apps, skipping dock packages and any package already taken.
            for (AppInfo app : suggested) {
                if (firstPage.size() >= 8) {
                    break;
                }
                if (!dockPackages.contains(app.getPackageName()) && !placed.contains(app.getPackageName())) {
                    firstPage.add(app);
                    placed.add(app.getPackageName());
                }
            }
            // With fewer than 8, the newest remaining apps fill the page. Example: 5 suggestions
            // plus the 3 newest others.
            if (firstPage.size() < 8) {
                List<AppInfo> remaining = new ArrayList<>();
                for (AppInfo app : installedApps) {
                    if (!placed.contains(app.getPackageName()) && !dockPackages.contains(app.getPackageName())) {
                        remaining.add(app);
                    }
                }
                Collections.sort(remaining, newestFirst);
                for (AppInfo app : remaining) {
                    if (firstPage.size() >= 8) {
                        break;
                    }
                    firstPage.add(app);
                    placed.add(app.getPackageName());
                }
            }
            for (AppInfo app : firstPage) {
                View view = createAppIcon(app);
                if (view == null) {
                    continue;
                }
                // Each icon takes the first free 1x1 cell from row 1, so row 0 of the first page
                // stays empty.
                CellPosition cell = findFreeCell(0, 1, 1, 1, 4, 4);
                if (cell == null) {
                    break;
                }
                addWorkspaceItem(view, createAppItem(app).setId(nextItemId()).setScreen(0).setCellX(cell.cellX).setCellY(cell.cellY).setSpanX(1).setSpanY(1));
            }
            List<AppInfo> others = new ArrayList<>();
            for (AppInfo app : installedApps) {
                if (!placed.contains(app.getPackageName()) && !dockPackages.contains(app.getPackageName())) {
                    others.add(app);
                }
            }
            Collections.sort(others, newestFirst);
            int placedCount = 0;
            for (AppInfo app : others) {
                // Page two takes up to 12 of the newest remaining apps, again starting at row 1.
                if (placedCount >= 12) {
                    break;
                }
                View view = createAppIcon(app);
                if (view == null) {
                    continue;
                }
                CellPosition cell = findFreeCell(1, 1, 1, 1, 4, 4);
                // With no free cell, a cell is derived from the count. Example: placedCount 5
                // gives column 1, row 2; a row of 4 or more is skipped.
                if (cell == null) {
                    int col = placedCount % 4;
                    int row = placedCount / 4 + 1;
                    if (row >= 4) {
                        continue;
                    }
                    cell = new CellPosition(1, col, row);
                }
                addWorkspaceItem(view, createAppItem(app).setId(nextItemId()).setScreen(1).setCellX(cell.cellX).setCellY(cell.cellY).setSpanX(1).setSpanY(1));
                placedCount++;
            }
            // Any page past the second is removed before saving.
            if (workspace.getPages().size() > 2) {
                workspace.trimPages(2);
            }
            loadingWorkspace = false;
            workspace.setAlpha(1.0f);
            persistWorkspace();
            refreshPageIndicator();
            if (workspace != null) {
                workspace.setVisibility(View.VISIBLE);
            }
        }
    }

    // ===== Page indicator dots =====

    private void refreshPageIndicator() {
        if (pageIndicator != null && workspace != null) {
            List<WorkspacePage> pages = workspace.getPages();
            int count = pages != null ? pages.size() : 0;
            pageIndicator.removeAllViews();
            // With one page or none, no dots are shown.
            if (count <= 1) {
                pageIndicator.setVisibility(View.GONE);
                return;
            }
            pageIndicator.setVisibility(View.VISIBLE);
            int size = dpToPx(6.0f);
            int gap = dpToPx(6.0f);
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            for (int i = 0; i < count; i++) {
                View dot = new View(ctx);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                if (i > 0) {
                    lp.setMarginStart(gap);
                }
                dot.setLayoutParams(lp);
                // The current page gets the other drawable; dots are rebuilt on each call, so they
                // follow changes in page count.
                dot.setBackgroundResource(i == workspace.getCurrentItem() ? R.drawable.f0 : R.drawable.e0);
                // Copies i into a local, since the lambda needs an effectively final value.
                int index = i;
                dot.setOnClickListener(view -> onPageIndicatorClick(index, view));
                pageIndicator.addView(dot);
            }
        }
    }

    // ===== Custom widgets =====

    @Nullable
    private View createCustomWidget(@Nullable WorkspaceItem item) {
        if (item != null && !TextUtils.isEmpty(item.getCustomType())) {
            // Type names map to builders; a name with no builder returns null and the caller skips
            // the item.
            switch (item.getCustomType()) {
                case "calendar":
                    return createCalendarWidget();
                case "clock":
                    return createClockWidget();
                case "weather":
                    return createWeatherWidget();
                default:
                    return null;
            }
        }
        return null;
    }

    private View createCalendarWidget() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.s, null);
        TextView dayText = view.findViewById(R.id.w1);
        TextView monthText = view.findViewById(R.id.x1);
        TextView weekdayText = view.findViewById(R.id.y1);
        ImageView removeButton = view.findViewById(R.id.t0);
        // The formats follow the device locale; the date is set once, when the view is built.
        DateFormat dayFormat = new SimpleDateFormat("d", Locale.getDefault());
        DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        DateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        Date now = new Date();
        dayText.setText(dayFormat.format(now));
        monthText.setText(monthFormat.format(now));
        weekdayText.setText(weekdayFormat.format(now));
        removeButton.setOnClickListener(clicked -> onCalendarRemoveClick(view, clicked));
        return view;
    }

    private View createClockWidget() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.t, null);
        TextView timeText = view.findViewById(R.id.u1);
        TextView dateText = view.findViewById(R.id.v1);
        ImageView removeButton = view.findViewById(R.id.t0);
        // The text is set at once so the view is not blank before its first tick.
        updateClockText(timeText, dateText);
        Handler handler = new Handler();
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                updateClockText(timeText, dateText);
                handler.postDelayed(this, 60000L);
            }
        };
        // The clock text updates when the view is attached and then every 60 seconds on the thread
        // that created the view, until it is detached: a removed widget, or one whose page or
        // fragment view is gone, stops updating and is not kept alive.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                handler.post(tick);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                handler.removeCallbacks(tick);
            }
        });
        removeButton.setOnClickListener(clicked -> onClockRemoveClick(view, clicked));
        return view;
    }

    private View createWeatherWidget() {
        return null;
    }

    private void updateClockText(TextView timeText, TextView dateText) {
        // Time uses a 24-hour pattern; both strings follow the default locale.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
        Date now = new Date();
        timeText.setText(timeFormat.format(now));
        dateText.setText(dateFormat.format(now));
    }

    /// Wraps a custom widget in a padded frame with drag handling.
    @Nullable
    private View wrapCustomWidget(@Nullable View view) {
        if (view == null) {
            return null;
        }
        // A view that already has a parent is detached first, since it can have only one parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.setClipToPadding(false);
        int pad = dpToPx(6.0f);
        wrapper.setPadding(pad, pad, pad, pad);
        wrapper.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tags link content and wrapper both ways, so removeWorkspaceView can find the container
        // from either view.
        view.setTag(R.id.d2, wrapper);
        wrapper.setTag(R.id.e2, view);
        attachLongPressListeners(wrapper, view);
        return wrapper;
    }

    // ===== App widgets =====

    @Nullable
    private View createWidgetView(@Nullable WorkspaceItem item) {
        if (item != null && item.getAppWidgetId() > 0) {
            try {
                // A provider that no longer resolves, or any failure, returns null; restore then
                // deletes the id.
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(item.getAppWidgetId());
                if (info == null) {
                    return null;
                }
                return wrapWidgetView(appWidgetHost.createView(getContext(), item.getAppWidgetId(), info));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /// Wraps a widget host view in a padded frame with drag handling.
    @Nullable
    private View wrapWidgetView(@Nullable AppWidgetHostView hostView) {
        if (hostView == null) {
            return null;
        }
        FrameLayout wrapper = new FrameLayout(getContext());
        wrapper.setClipToPadding(false);
        int pad = dpToPx(4.0f);
        wrapper.setPadding(pad, pad, pad, pad);
        hostView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The host view fills the wrapper with no padding of its own; the wrapper adds 4 dp on
        // each side.
        hostView.setPadding(0, 0, 0, 0);
        wrapper.addView(hostView);
        // These tags mark the wrapper as the container for removeWorkspaceView, and the plain tag
        // holds the widget id that removeIncompatibleWidgets reads.
        wrapper.setTag(R.id.c2, hostView);
        wrapper.setTag(R.id.b2, wrapper);
        wrapper.setTag(hostView.getAppWidgetId());
        attachLongPressListeners(wrapper, null);
        // The launcher's own host view takes a touch delegate built on a LongPressTouchListener
        // for the wrapper; other host views get the listener set directly.
        if (hostView instanceof LauncherAppWidgetHost.LauncherWidgetHostView) {
            ((LauncherAppWidgetHost.LauncherWidgetHostView) hostView).setWorkspaceTouchDelegate(new LongPressTouchListener(wrapper, hostView));
        } else {
            attachLongPressListeners(wrapper, hostView);
        }
        return wrapper;
    }

    /**
     * Removes a workspace view, its item and, for widgets, the widget id.
     */
    private void removeWorkspaceView(View view) {
        if (view == null) {
            return;
        }
        // Works out the container holding the item tag and the inner content from the tags set by
        // the wrap methods: content tagged with its wrapper, a wrapper tagged with its content, or
        // a plain view.
        Object wrapperTag = view.getTag(R.id.d2);
        WorkspaceItem item = null;
        View container;
        View content;
        if (wrapperTag instanceof View) {
            container = (View) wrapperTag;
            content = view;
        } else if (view.getTag(R.id.e2) instanceof View) {
            content = (View) view.getTag(R.id.e2);
            container = view;
        } else {
            container = view;
            content = null;
        }
        // For app widgets, the tagged wrapper itself, or the wrapper its tag names, is the
        // container.
        if (view.getTag(R.id.c2) instanceof AppWidgetHostView) {
            container = view;
        } else if (view.getTag(R.id.b2) instanceof View) {
            container = (View) view.getTag(R.id.b2);
        }
        Object itemTag = container.getTag(R.id.f2);
        if (itemTag instanceof WorkspaceItem) {
            item = (WorkspaceItem) itemTag;
        }
        // With an item: the container is detached and its item removed, the view leaves
        // widgetViews, and an app widget's id is released.
        if (item != null) {
            removeItemView(container);
            if (content != null) {
                widgetViews.remove(content);
            } else {
                widgetViews.remove(container);
            }
            if (item.getType() == WorkspaceItem.ItemType.WIDGET && item.getAppWidgetId() > 0) {
                if (appWidgetHost != null) {
                    appWidgetHost.deleteAppWidgetId(item.getAppWidgetId());
                }
            }
        } else if (content != null) {
            // No item but a wrapped content view: the wrapper is detached and the content
            // forgotten.
            removeItemView(container);
            widgetViews.remove(content);
        } else {
            // No item and no wrapper: only a tracked widget view is removed, its id taken from the
            // plain Integer tag or from the host view.
            if (!widgetViews.contains(view)) {
                return;
            }
            Object tag = view.getTag();
            if (tag instanceof Integer) {
                int widgetId = (Integer) tag;
                if (widgetId > 0 && appWidgetHost != null) {
                    appWidgetHost.deleteAppWidgetId(widgetId);
                }
            } else if (view instanceof AppWidgetHostView) {
                int widgetId = ((AppWidgetHostView) view).getAppWidgetId();
                if (widgetId > 0 && appWidgetHost != null) {
                    appWidgetHost.deleteAppWidgetId(widgetId);
                }
            }
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            widgetViews.remove(view);
        }
        // Every path that reaches here shows the removed toast and resets the controller's drag
        // state.
        showShortToast(R.string.p);
        if (dragController != null) {
            dragController.resetDragState();
        }
    }

    /// Detaches a view and drops its workspace item.
    private void removeItemView(@Nullable View view) {
        if (view == null) {
            return;
        }
        // A view without a parent is hidden instead of detached.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        } else {
            view.setVisibility(View.GONE);
        }
        // The item is found by the view's tag, so an untagged view changes no model.
        Object tag = view.getTag(R.id.f2);
        if (tag instanceof WorkspaceItem) {
            workspaceItems.remove(tag);
        }
        if (!loadingWorkspace) {
            persistWorkspace();
        }
        // Removing the last item on trailing pages shrinks the pager.
        trimPagesAfterLastItem();
        refreshPageIndicator();
    }

    /**
     * Removes widgets whose provider is not allowed.
     */
    private void removeIncompatibleWidgets() {
        try {
            // Runs only when the layout has the widget container, and nothing happens while
            // widgetViews is empty.
            if (widgetContainer != null) {
                if (widgetViews != null && !widgetViews.isEmpty()) {
                    // Iterates a copy because the loop removes from widgetViews; views without an
                    // Integer tag, such as custom widgets, are skipped.
                    for (View view : new ArrayList<>(widgetViews)) {
                        try {
                            Object tag = view.getTag();
                            if (!(tag instanceof Integer)) {
                                continue;
                            }
                            int widgetId = (Integer) tag;
                            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widgetId);
                            // A provider that no longer resolves is removed the same way as a
                            // refused one.
                            if (info != null) {
                                if (isWidgetAllowed(info)) {
                                    continue;
                                }
                            }
                            appWidgetHost.deleteAppWidgetId(widgetId);
                            removeItemView(view);
                            widgetViews.remove(view);
                            showToast("Removed incompatible widget");
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Filters out widget providers that are not supported.
     */
    private boolean isWidgetAllowed(AppWidgetProviderInfo providerInfo) {
        try {
            // One fixed package is refused; any failure while reading the provider counts as
            // allowed.
            String pkg = providerInfo.provider.getPackageName();
            if (pkg.equals("com.google.android.deskclock")) {
                return false;
            }
        } catch (Exception ignore) {
        }
        return true;
    }

    /**
     * Binds a widget id for the provider, then configures or adds it.
     */
    private void startWidgetConfigure(AppWidgetProviderInfo providerInfo) {
        // The id and provider are recorded before binding, so whichever way the flow ends,
        // onActivityResult or addWidgetToWorkspace can release the id.
        int widgetId = appWidgetHost.allocateAppWidgetId();
        pendingWidgetId = widgetId;
        pendingWidgetInfo = providerInfo;
        if (appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, providerInfo.provider)) {
            if (providerInfo.configure != null) {
                try {
                    Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    configIntent.setComponent(providerInfo.configure);
                    configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    startActivityForResult(configIntent, REQUEST_CONFIGURE_WIDGET);
                } catch (Exception e) {
                    // A configure screen that cannot start is skipped and the widget added as it
                    // is.
                    addWidgetToWorkspace(widgetId, providerInfo, pendingDefaultSpanX, pendingDefaultSpanY, pendingCell);
                }
            } else {
                addWidgetToWorkspace(widgetId, providerInfo, pendingDefaultSpanX, pendingDefaultSpanY, pendingCell);
            }
        } else {
            // Without bind permission, the system bind screen asks the user, and its result
            // returns as REQUEST_BIND_WIDGET.
            Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo.provider);
            startActivityForResult(bindIntent, REQUEST_BIND_WIDGET);
        }
    }

    private void addWidgetWithSpan(AppWidgetProviderInfo info, int spanX, int spanY) {
        // The chosen size becomes the default spans read by addWidgetToWorkspace and the size
        // option passed on in the provider options.
        pendingDefaultSpanX = spanX;
        pendingDefaultSpanY = spanY;
        pendingSpan = new SpanOption(spanX, spanY, R.string.K);
        startWidgetConfigure(info);
    }

    /**
     * Creates the widget view and places it on the workspace.
     */
    private void addWidgetToWorkspace(int widgetId, AppWidgetProviderInfo info, int requestedSpanX, int requestedSpanY,
                                      @Nullable CellPosition requestedCell) {
        try {
            AppWidgetHostView hostView = appWidgetHost.createView(getContext(), widgetId, info);
            hostView.setId(View.generateViewId());
            // The spans are resolved with the same 74dp by 86dp cell used by updateWidgetOptions.
            int spanX = resolveSpan(requestedSpanX, pendingDefaultSpanX, getMinWidthDp(info), 74);
            // Example: with no requested or default span and a minimum width of 180 dp, spanX is
            // ceil(180 / 74) = 3 columns.
            int spanY = resolveSpan(requestedSpanY, pendingDefaultSpanY, getMinHeightDp(info), 86);
            // A taken or missing cell falls back to the first free area; null means no room, and
            // the id is released.
            CellPosition cell = resolveWidgetCell(requestedCell, spanX, spanY);
            if (cell == null) {
                showShortToast(R.string.q);
                appWidgetHost.deleteAppWidgetId(widgetId);
                return;
            }
            // The provider is told its size before the view is placed.
            updateWidgetOptions(widgetId, spanX, spanY);
            View wrapper = wrapWidgetView(hostView);
            if (wrapper != null) {
                addWorkspaceItem(wrapper,
                        new WorkspaceItem().setId(nextItemId()).setType(WorkspaceItem.ItemType.WIDGET).setScreen(cell.screen)
                                .setCellX(cell.cellX).setCellY(cell.cellY).setSpanX(spanX).setSpanY(spanY).setAppWidgetId(widgetId)
                                .setProviderPackage(info.provider.getPackageName()).setProviderClass(info.provider.getClassName()));
                widgetViews.add(wrapper);
                showShortToast(R.string.o);
                pendingCell = null;
                return;
            }
            // A null wrapper means the host gave no view, so the id is released.
            appWidgetHost.deleteAppWidgetId(widgetId);
        } catch (Exception e) {
            // Any failure releases the id, reports an error and drops the requested cell.
            if (appWidgetHost != null) {
                appWidgetHost.deleteAppWidgetId(widgetId);
            }
            showShortToast(R.string.r);
            pendingCell = null;
        } finally {
            // The finally resets spans, cell and size option on every path, including the early
            // returns above.
            clearPendingWidget();
        }
    }

    /**
     * Places a dropped pending widget, configuring it first when needed.
     */
    private void addWidgetToPage(@Nullable PendingWidgetInfo pending, @Nullable CellPosition cell) {
        if (pending != null) {
            AppWidgetProviderInfo info = pending.providerInfo;
            if (info != null) {
                pendingCell = cell;
                // The pending fields are filled so that a configure result can finish the add with
                // the same id, spans and dropped cell.
                int spanX = pendingDefaultSpanX = pending.spanX;
                int spanY = pendingDefaultSpanY = pending.spanY;
                int widgetId = pendingWidgetId = pending.appWidgetId;
                pendingWidgetInfo = info;
                if (info.configure != null) {
                    // Drag mode ends without cleanup before the configure screen opens, keeping
                    // the id for the result.
                    endWidgetDrag(false);
                    try {
                        Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        configIntent.setComponent(pending.providerInfo.configure);
                        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pending.appWidgetId);
                        startActivityForResult(configIntent, REQUEST_CONFIGURE_WIDGET);
                    } catch (Exception e) {
                        addWidgetToWorkspace(pending.appWidgetId, pending.providerInfo, pending.spanX, pending.spanY, cell);
                    }
                } else {
                    // Added first and drag mode ended afterwards; cleanup false keeps the id,
                    // which now belongs to the placed widget.
                    addWidgetToWorkspace(widgetId, info, spanX, spanY, cell);
                    endWidgetDrag(false);
                }
                // The holder and size option are cleared on both branches.
                PendingWidgetHolder.getInstance().clear();
                pendingSpan = null;
                return;
            }
        }
        // No provider to place: the drag ends and its id is released.
        endWidgetDrag(true);
    }

    /// Pushes the size chosen for a widget to its provider.
    private void updateWidgetOptions(int widgetId, int spanX, int spanY) {
        Bundle options = new Bundle();
        // Width and height are spans times 74 dp and 86 dp, converted to pixels and used as both
        // minimum and maximum. Example: 2x1 at density 2 gives 296 by 172.
        int width = spanX * dpToPx(74.0f);
        int height = spanY * dpToPx(86.0f);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
        // The custom keys with the chosen size are added only while a size option is pending.
        if (pendingSpan != null) {
            options.putInt("nowawa_span_x", pendingSpan.spanX);
            options.putInt("nowawa_span_y", pendingSpan.spanY);
            options.putInt("nowawa_size_label", pendingSpan.labelRes);
        }
        appWidgetManager.updateAppWidgetOptions(widgetId, options);
    }

    private int getMinWidthDp(AppWidgetProviderInfo info) {
        if (info == null) {
            return 296;
        }
        if (info.minResizeWidth > 0) {
            return info.minResizeWidth;
        }
        if (info.minWidth > 0) {
            return info.minWidth;
        }
        return 296;
    }

    private int getMinHeightDp(AppWidgetProviderInfo info) {
        if (info == null) {
            return 172;
        }
        if (info.minResizeHeight > 0) {
            return info.minResizeHeight;
        }
        if (info.minHeight > 0) {
            return info.minHeight;
        }
        // With no height data the height is 60 percent of the width value. Example: a width of 296
        // gives 177.
        return (int) (getMinWidthDp(info) * 0.6f);
    }

    private int ceilDiv(int value, int cell) {
        if (cell <= 0) return 1;
        // Rounds up and returns at least 1. Example: 150 dp over 74 dp cells gives 3, while 0 or a
        // cell size of 0 gives 1.
        return value <= 0 ? 1 : Math.max(1, (int) Math.ceil(value / (float) cell));
    }

    /// Picks the requested span, else the fallback, else one from the size.
    private int resolveSpan(int requestedSpan, int fallbackSpan, int sizeDp, int cellSizeDp) {
        // A positive request wins, then a positive fallback, then the size rounded up to whole
        // cells.
        if (requestedSpan <= 0) {
            if (fallbackSpan > 0) {
                requestedSpan = fallbackSpan;
            } else {
                requestedSpan = ceilDiv(sizeDp, cellSizeDp);
            }
        }
        return requestedSpan;
    }

    /**
     * Handles the result of a bind request made while dragging from the list.
     */
    private void onWidgetBindFailed(int resultCode) {
        // The id is released whatever resultCode is; resultCode only picks which message is shown.
        if (pendingWidgetId != -1 && appWidgetHost != null) {
            appWidgetHost.deleteAppWidgetId(pendingWidgetId);
        }
        if (resultCode == Activity.RESULT_OK) {
            showShortToast(R.string.t);
        } else {
            showShortToast(R.string.r);
        }
        awaitingBind = false;
        pendingWidgetId = -1;
        pendingWidgetInfo = null;
        clearPendingWidget();
    }

    /**
     * Leaves pendingWidgetId and pendingWidgetInfo alone; callers reset those themselves.
     */
    private void clearPendingWidget() {
        pendingDefaultSpanX = 0;
        pendingDefaultSpanY = 0;
        pendingCell = null;
        pendingSpan = null;
    }

    // ===== Widget drag =====

    /**
     * Starts a widget drag from the picker list, asking for bind permission if needed.
     */
    private void startWidgetDragFromList(WidgetItem item, int spanX, int spanY, WidgetPreviewView widgetView) {
        if (isAdded() && appWidgetHost != null && appWidgetManager != null && dragController != null && dragLayer != null) {
            Bitmap preview = null;
            // The drag starts where the finger went down: the last down event's raw screen point,
            // else the preview's center on screen, else the drag layer's center.
            MotionEvent downEvent = widgetView != null ? widgetView.getLastTouchDownEvent() : null;
            float[] center = widgetView != null ? getViewCenterOnScreen(widgetView) : null;
            float touchX = downEvent != null ? downEvent.getRawX()
                    : center != null ? center[0] : dragLayer.getWidth() / 2.0f;
            float touchY = downEvent != null ? downEvent.getRawY()
                    : center != null ? center[1] : dragLayer.getHeight() / 2.0f;
            pendingSpan = new SpanOption(spanX, spanY, R.string.K);
            // A bound id is needed before dragging, so binding is first tried without asking; a
            // failure counts as refused.
            int widgetId = appWidgetHost.allocateAppWidgetId();
            boolean allowed;
            try {
                allowed = appWidgetManager.bindAppWidgetIdIfAllowed(widgetId, item.widgetInfo.provider);
            } catch (Exception e) {
                allowed = false;
            }
            if (allowed) {
                if (widgetView != null) {
                    preview = widgetView.createPreviewBitmap();
                }
                if (preview == null) {
                    // Without a bitmap from the preview, a blank 96 dp square is used.
                    int size = dpToPx(96.0f);
                    preview = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                }
                PendingWidgetInfo dragInfo = new PendingWidgetInfo(item.widgetInfo);
                dragInfo.appWidgetId = widgetId;
                dragInfo.spanX = spanX;
                dragInfo.spanY = spanY;
                dragInfo.previewBitmap = preview;
                dragInfo.bound = true;
                dragInfo.dragX = touchX;
                dragInfo.dragY = touchY;
                // The holder keeps the pending widget so resumePendingWidget can find it after the
                // fragment resumes.
                PendingWidgetHolder.getInstance().setPending(dragInfo);
                pendingWidget = dragInfo;
                startWidgetDrag(widgetView == null ? widgetList : widgetView, dragInfo);
                return;
            }
            // Bind refused: the state for onActivityResult is stored and the system bind screen
            // opened.
            awaitingBind = true;
            pendingWidgetId = widgetId;
            pendingWidgetInfo = item.widgetInfo;
            pendingDefaultSpanX = spanX;
            pendingDefaultSpanY = spanY;
            Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.widgetInfo.provider);
            try {
                startActivityForResult(bindIntent, REQUEST_BIND_WIDGET);
            } catch (Exception e) {
                awaitingBind = false;
                appWidgetHost.deleteAppWidgetId(widgetId);
                pendingWidgetId = -1;
                pendingWidgetInfo = null;
                showShortToast(R.string.r);
            }
            showShortToast(R.string.s);
        }
    }

    private float[] getViewCenterOnScreen(@Nullable View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Screen coordinates, matching getRawX and getRawY of a touch.
        return new float[]{location[0] + view.getWidth() / 2.0f, location[1] + view.getHeight() / 2.0f};
    }

    /**
     * Starts a drag of a pending widget from the given view.
     */
    private boolean startWidgetDrag(@NonNull View dragSource, @NonNull PendingWidgetInfo dragInfo) {
        // A view not attached to a window cannot start a drag, so the method returns false.
        if (dragController == null || dragSource.getWindowToken() == null) return false;
        String label = dragInfo.componentName != null ? dragInfo.componentName.flattenToString() : "";
        ClipData clip = ClipData.newPlainText("widget", label);
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.source = this;
        boolean started = dragController.startDrag(dragSource, dragInfo, clip, 0, options);
        if (started) {
            dragSource.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (dropTargetBar != null) dropTargetBar.showWidgetTargets();
            // The picker hides without clearing the pending state, which the drag still needs.
            hidePickerPanel(false);
        }
        return started;
    }

    /**
     * Resumes a pending widget drag after returning to the launcher.
     */
    private void resumePendingWidget() {
        PendingWidgetInfo pending = PendingWidgetHolder.getInstance().getPending();
        if (pending != null && !widgetDragActive) {
            beginWidgetDrag(pending);
        }
    }

    /**
     * Enters widget drag mode for a pending widget.
     */
    private void beginWidgetDrag(@NonNull PendingWidgetInfo pending) {
        // The flag is set before updateSwipeState and drag mode, and pager scrolling is frozen
        // while the widget waits to be placed.
        widgetDragActive = true;
        updateSwipeState();
        setDragMode(true);
        if (workspace != null) {
            workspace.setScrollEnabled(false);
        }
        pendingWidget = pending;
        // A bound widget with a bitmap starts dragging at once from its preview; otherwise a touch
        // guard on the overlay, or on the workspace without one, starts the drag on the first
        // touch down.
        boolean showLivePreview = pending.bound && pending.previewBitmap != null;
        showDragPreview(pending, showLivePreview);
        if (!showLivePreview) {
            if (dragOverlay != null) {
                dragOverlay.setOnTouchListener(dragTouchListener);
            } else if (workspace != null) {
                workspace.setOnTouchListener(dragTouchListener);
            }
        } else {
            startPreviewDrag();
        }
        if (dragCancelButton != null) {
            dragCancelButton.setVisibility(View.VISIBLE);
            dragCancelButton.setOnClickListener(this::onDragCancelClick);
        }
        if (dragStatusText != null) {
            // The status text tells which of the two modes is active.
            dragStatusText.setText(showLivePreview ? R.string.C : R.string.D);
        }
        if (showLivePreview) {
            startPreviewDrag();
        }
    }

    /**
     * Shows a floating preview of the pending widget.
     */
    private void showDragPreview(@Nullable PendingWidgetInfo pending, boolean animateToCenter) {
        if (pending == null || pending.previewBitmap == null) {
            return;
        }
        // Without a touch point there is nowhere to place the preview.
        if (Float.isNaN(pending.dragX) || Float.isNaN(pending.dragY)) {
            return;
        }
        // A live drag puts the preview in the drag layer; otherwise it goes in the overlay when
        // that is a view group, else in the drag layer.
        ViewGroup host = animateToCenter && dragLayer != null
                ? dragLayer
                : (dragOverlay instanceof ViewGroup ? (ViewGroup) dragOverlay : dragLayer);
        if (host == null) {
            return;
        }
        setOverlayVisible(false);
        dismissDragPreview();
        int[] hostLocation = new int[2];
        host.getLocationOnScreen(hostLocation);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pending.previewBitmap.getWidth(), pending.previewBitmap.getHeight());
        // Margins put the preview's top-left corner at the touch point, converted from screen to
        // host coordinates.
        float left = pending.dragX - hostLocation[0];
        float top = pending.dragY - hostLocation[1];
        lp.leftMargin = Math.round(left);
        lp.topMargin = Math.round(top);
        ImageView preview = new ImageView(getContext());
        preview.setImageBitmap(pending.previewBitmap);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        host.addView(preview, lp);
        dragPreviewView = preview;
        if (!animateToCenter) {
            preview.setOnTouchListener(this::onPreviewTouch);
        }
        float targetX;
        float targetY;
        float hostWidth = host.getWidth();
        float hostHeight = host.getHeight();
        // An overlay not yet measured uses the drag layer's size instead.
        if (hostWidth <= 0 && host == dragOverlay) {
            hostWidth = dragLayer != null ? dragLayer.getWidth() : 0f;
        }
        if (hostHeight <= 0 && host == dragOverlay) {
            hostHeight = dragLayer != null ? dragLayer.getHeight() : 0f;
        }
        // The non-live preview glides to the host's center at 85 percent scale. Example: a 1080 px
        // wide host and a 300 px wide bitmap give target x 390.
        if (!animateToCenter) {
            targetX = (hostWidth - pending.previewBitmap.getWidth()) / 2f;
            targetY = (hostHeight - pending.previewBitmap.getHeight()) / 2f;
            preview.setTranslationX(0f);
            preview.setTranslationY(0f);
            preview.animate().translationX(targetX - lp.leftMargin).translationY(targetY - lp.topMargin).scaleX(0.85f).scaleY(0.85f).setDuration(220L).start();
        } else {
            preview.setTranslationX(0f);
            preview.setTranslationY(0f);
        }
    }

    // ===== Widget picker =====

    /**
     * Shows the home menu sheet with the wallpaper and widget options.
     */
    public void showAddWidgetSheet() {
        // Two options, wallpaper and widgets; each dismisses the sheet before acting.
        BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.y, null);
        sheetView.findViewById(R.id.j).setOnClickListener(view -> onWallpaperOptionClick(sheet, view));
        sheetView.findViewById(R.id.k).setOnClickListener(view -> onWidgetsOptionClick(sheet, view));
        sheet.setContentView(sheetView);
        sheet.show();
    }

    private void onWallpaperOptionClick(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
        openPaperSelection();
    }

    private void onWidgetsOptionClick(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
        showWidgetPickerFromSheet();
    }

    private void openPaperSelection() {
        startActivity(new Intent(getContext(), LppvSelectPaperActivity.class));
    }

    private void showWidgetPickerFromSheet() {
        openWidgetPicker();
    }

    private void openWidgetPicker() {
        showWidgetPicker();
    }

    /**
     * Shows the widget picker panel and starts loading providers.
     */
    private void showWidgetPicker() {
        if (pickerPanel != null && appWidgetManager != null && isAdded()) {
            // Made visible and raised above sibling views so it covers the workspace.
            pickerPanel.setVisibility(View.VISIBLE);
            pickerPanel.bringToFront();
            pickerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.t));
            pickerPanel.setOnTouchListener(null);
            pickerPanel.setOnClickListener(this::onPickerBackdropClick);
            if (pickerSheet != null) {
                pickerSheet.setVisibility(View.VISIBLE);
            }
            if (widgetSearchField != null) {
                // Clearing the search makes the newly loaded list appear unfiltered.
                widgetSearchField.setText("");
            }
            clearPendingWidget();
            loadWidgetsAsync();
        }
    }

    public void hidePickerPanel() {
        hidePickerPanel(true);
    }

    /**
     * Hides the widget picker panel and clears its list.
     */
    private void hidePickerPanel(boolean clearPending) {
        if (pickerPanel == null) return;
        // Resets the panel and sheet to their default look so the next show starts clean, then
        // hides the panel and drops the loaded list.
        pickerPanel.setAlpha(1f);
        pickerPanel.setOnTouchListener(null);
        pickerPanel.setOnClickListener(this::onHiddenPickerPanelClick);
        pickerPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.t));
        if (pickerSheet != null) {
            pickerSheet.setAlpha(1f);
            pickerSheet.setClickable(true);
            pickerSheet.setFocusable(true);
            pickerSheet.setVisibility(View.VISIBLE);
        }
        pickerPanel.setVisibility(View.GONE);
        allWidgets.clear();
        filteredWidgets.clear();
        if (widgetAdapter != null) widgetAdapter.notifyDataSetChanged();
        // Kept when a drag from the list is under way, which calls this with false.
        if (clearPending) clearPendingWidget();
    }

    public boolean isPickerShowing() {
        return isPickerShowingInternal();
    }

    private void loadWidgetsAsync() {
        if (appWidgetManager != null && getContext() != null) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            Context appCtx = ctx.getApplicationContext();
            // A plain thread loads the providers; loadWidgets posts the result back only if the
            // fragment is still added.
            new Thread(() -> loadWidgets(ctx, appCtx)).start();
        }
    }

    /**
     * Reads all installed widget providers on a worker thread.
     */
    private void loadWidgets(Context ctx, Context appCtx) {
        List<AppWidgetProviderInfo> providers = appWidgetManager.getInstalledProviders();
        PackageManager pm = ctx.getPackageManager();
        List<WidgetItem> items = new ArrayList<>();
        for (AppWidgetProviderInfo info : providers) {
            WidgetItem item = new WidgetItem();
            item.widgetInfo = info;
            CharSequence label = info.loadLabel(pm);
            // A missing label falls back to the provider's class name.
            item.label = label != null ? label.toString() : info.provider.getClassName();
            ComponentName provider = info.provider;
            item.packageName = provider != null ? provider.getPackageName() : "";
            try {
                // Density 0 asks for the default icon; failures use the system default app icon.
                item.icon = info.loadIcon(appCtx, 0);
            } catch (Exception e) {
                item.icon = ContextCompat.getDrawable(ctx, android.R.drawable.sym_def_app_icon);
            }
            item.description = resolveWidgetDescription(ctx, pm, info);
            // Cell counts derived from the provider's dp sizes.
            int spanX = info.minWidth > 0 ? (info.minWidth + 30) / 70 : 1;
            // Example: minWidth 250 dp gives (250 + 30) / 70 = 4 columns and minHeight 110 dp
            // gives 2 rows; widths are clamped to 4 and heights to 3.
            int spanY = info.minHeight > 0 ? (info.minHeight + 30) / 70 : 1;
            item.spanX = Math.max(1, Math.min(spanX, 4));
            item.spanY = Math.max(1, Math.min(spanY, 3));
            int minSpanX = info.minResizeWidth > 0 ? (info.minResizeWidth + 30) / 70 : item.spanX;
            int minSpanY = info.minResizeHeight > 0 ? (info.minResizeHeight + 30) / 70 : item.spanY;
            // Minimum spans come from the resize minimums and never exceed the default spans.
            item.minSpanX = Math.max(1, Math.min(minSpanX, item.spanX));
            item.minSpanY = Math.max(1, Math.min(minSpanY, item.spanY));
            item.resizable = info.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
            item.hasConfigure = info.configure != null;
            items.add(item);
        }
        // Sorted by label, ignoring case, on the worker thread.
        Collections.sort(items, (first, second) -> compareWidgetsByLabel(first, second));
        Activity activity = getActivity();
        // Results are handed over only while the fragment is still added.
        if (isAdded() && activity != null) {
            activity.runOnUiThread(() -> onWidgetsLoaded(items));
        }
    }

    private static int compareWidgetsByLabel(WidgetItem first, WidgetItem second) {
        return first.label.compareToIgnoreCase(second.label);
    }

    private void onWidgetsLoaded(List<WidgetItem> items) {
        allWidgets.clear();
        allWidgets.addAll(items);
        // The current search text is applied again, so a query typed while loading still counts.
        filterWidgets(widgetSearchField != null ? widgetSearchField.getText().toString() : "");
    }

    private void filterWidgets(String query) {
        filteredWidgets.clear();
        for (WidgetItem item : allWidgets) {
            // SearchMatcher decides each match against label and package name; the filtered list
            // is rebuilt from scratch on every call.
            if (SearchMatcher.matches(query, new String[]{item.label, item.packageName})) {
                filteredWidgets.add(item);
            }
        }
        if (widgetAdapter != null) {
            widgetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves a widget description from the provider, then the app label.
     */
    private CharSequence resolveWidgetDescription(Context ctx, PackageManager pm, AppWidgetProviderInfo providerInfo) {
        // A provider without a component gets the default string.
        if (providerInfo == null || providerInfo.provider == null) {
            return ctx.getString(R.string.J);
        }

        try {
            ActivityInfo receiverInfo = pm.getReceiverInfo(
                    providerInfo.provider,
                    PackageManager.GET_META_DATA
            );
            CharSequence description = null;
            if (receiverInfo != null) {
                // The description comes from the provider receiver's description resource, then its
                // label, then the app label, then a default string.
                if (receiverInfo.descriptionRes != 0) {
                    description = pm.getText(
                            receiverInfo.packageName,
                            receiverInfo.descriptionRes,
                            receiverInfo.applicationInfo
                    );
                }
                if (TextUtils.isEmpty(description)) {
                    description = receiverInfo.nonLocalizedLabel;
                }
            }
            if (!TextUtils.isEmpty(description)) {
                return description;
            }
        } catch (Exception ignore) {
        }

        // Then the owning app's label, and if that is missing too, the default string.
        try {
            CharSequence appLabel = pm.getApplicationLabel(
                    pm.getApplicationInfo(providerInfo.provider.getPackageName(), 0)
            );
            if (!TextUtils.isEmpty(appLabel)) {
                return appLabel;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return ctx.getString(R.string.J);
    }

    private List<SpanOption> buildSizeOptions(WidgetItem item) {
        // Keyed by size text, so a repeated size keeps only its first label. Example: a resizable
        // 2x2 item whose minimum is 2x2 gives 2x2, 3x2 and 2x3; a non-resizable one gets only its
        // default.
        LinkedHashMap<String, SpanOption> options = new LinkedHashMap<>();
        addSizeOption(options, item.spanX, item.spanY, R.string.K);
        if (item.resizable) {
            addSizeOption(options, item.minSpanX, item.minSpanY, R.string.L);
            addSizeOption(options, Math.min(item.spanX + 1, 4), item.spanY, R.string.M);
            addSizeOption(options, item.spanX, Math.min(item.spanY + 1, 4), R.string.N);
        }
        return new ArrayList<>(options.values());
    }

    private void addSizeOption(LinkedHashMap<String, SpanOption> options, int spanX, int spanY, int labelRes) {
        // Both spans are clamped to the range 1 to 4 before keying.
        int clampedX = Math.max(1, Math.min(spanX, 4));
        int clampedY = Math.max(1, Math.min(spanY, 4));
        String key = clampedX + "x" + clampedY;
        if (!options.containsKey(key)) {
            options.put(key, new SpanOption(clampedX, clampedY, labelRes));
        }
    }

    /**
     * Shows a sheet with a widget preview and size choices.
     */
    private void showWidgetDetailSheet(WidgetItem item) {
        if (!isAdded()) {
            return;
        }
        BottomSheetDialog sheet = new BottomSheetDialog(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.u, null);
        FrameLayout previewContainer = view.findViewById(R.id.K);
        WidgetPreviewView preview = new WidgetPreviewView(getContext());
        previewContainer.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleText = view.findViewById(R.id.H1);
        TextView sizeText = view.findViewById(R.id.I1);
        TextView configureText = view.findViewById(R.id.J1);
        TextView descriptionText = view.findViewById(R.id.K1);
        ChipGroup sizeGroup = view.findViewById(R.id.n);
        TextView sizeLabel = view.findViewById(R.id.L1);
        Button addButton = view.findViewById(R.id.m);
        titleText.setText(item.label);
        configureText.setVisibility(item.hasConfigure ? View.VISIBLE : View.GONE);
        CharSequence description = !TextUtils.isEmpty(item.description) ? item.description : getString(R.string.J);
        descriptionText.setText(description);
        List<SpanOption> options = buildSizeOptions(item);
        if (options.isEmpty()) {
            options.add(new SpanOption(item.spanX, item.spanY, R.string.K));
        }
        // The preview and size text start at the first option, the default size.
        preview.bind(item.widgetInfo, description, options.get(0).spanX, options.get(0).spanY, item.hasConfigure);
        sizeText.setText(getString(R.string.F, options.get(0).spanX, options.get(0).spanY));
        // A one-element array lets the chip lambdas share and change the selected index.
        int[] selected = {0};
        sizeGroup.removeAllViews();
        // With a single option, the chip group and its label are hidden.
        if (options.size() <= 1) {
            sizeGroup.setVisibility(View.GONE);
            sizeLabel.setVisibility(View.GONE);
        } else {
            sizeGroup.setVisibility(View.VISIBLE);
            sizeLabel.setVisibility(View.VISIBLE);
            for (int i = 0; i < options.size(); i++) {
                SpanOption option = options.get(i);
                Chip chip = new Chip(getContext());
                chip.setCheckable(true);
                String sizeName = getString(R.string.F, option.spanX, option.spanY);
                chip.setText(getString(R.string.O, getString(option.labelRes), sizeName));
                chip.setChecked(i == 0);
                int index = i;
                chip.setOnClickListener(clicked -> onSizeChipClick(selected, index, sizeText, options, preview, item, description, clicked));
                sizeGroup.addView(chip);
            }
        }
        addButton.setOnClickListener(clicked -> onAddWidgetClick(options, selected, sheet, item, clicked));
        sheet.setContentView(view);
        sheet.show();
    }

    private void onSizeChipClick(int[] selected, int index, TextView sizeText, List<SpanOption> options,
                                 WidgetPreviewView preview, WidgetItem item, CharSequence description, View view) {
        // Updates the selected index and redraws the preview and size text at that size.
        selected[0] = index;
        sizeText.setText(getString(R.string.F, options.get(index).spanX, options.get(index).spanY));
        preview.bind(item.widgetInfo, description, options.get(index).spanX, options.get(index).spanY, item.hasConfigure);
    }

    private void onAddWidgetClick(List<SpanOption> options, int[] selected, BottomSheetDialog sheet, WidgetItem item, View view) {
        // The picker closes with its pending state cleared, and addWidgetWithSpan then sets the
        // spans and size option again, so the clearing does not lose them.
        SpanOption option = options.get(selected[0]);
        pendingSpan = option;
        sheet.dismiss();
        hidePickerPanel();
        addWidgetWithSpan(item.widgetInfo, option.spanX, option.spanY);
    }

    // ===== Widget list dialog =====

    private void loadWidgetEntriesAsync(LinearLayout container, TextView progress, TextView empty, AlertDialog dialog) {
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        new Thread(() -> loadWidgetEntries(activity, container, progress, empty, dialog)).start();
    }

    private void loadWidgetEntries(Context ctx, LinearLayout container, TextView progress, TextView empty, AlertDialog dialog) {
        List<WidgetEntry> entries = buildWidgetItems(ctx);
        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            activity.runOnUiThread(() -> onWidgetEntriesLoaded(ctx, container, progress, empty, dialog, entries));
        }
    }

    private void onWidgetEntriesLoaded(Context ctx, LinearLayout container, TextView progress, TextView empty,
                                       AlertDialog dialog, List<WidgetEntry> entries) {
        populateWidgetList(ctx, container, progress, empty, dialog, entries);
    }

    /**
     * Collects allowed widget providers as list entries.
     */
    private List<WidgetEntry> buildWidgetItems(Context ctx) {
        List<WidgetEntry> items = new ArrayList<>();
        try {
            List<AppWidgetProviderInfo> providers = appWidgetManager.getInstalledProviders();
            PackageManager pm = ctx.getPackageManager();
            for (AppWidgetProviderInfo providerInfo : providers) {
                try {
                    if (!isWidgetAllowed(providerInfo)) {
                        continue;
                    }
                    String label = providerInfo.loadLabel(pm);
                    String packageName = providerInfo.provider.getPackageName();
                    Drawable icon = providerInfo.loadIcon(ctx, 0);
                    items.add(new WidgetEntry(label, packageName, icon, providerInfo));
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
        return items;
    }

    /**
     * Populates the widget list dialog with widget rows.
     */
    private void populateWidgetList(Context ctx, LinearLayout container, TextView progress, TextView empty,
                                    AlertDialog dialog, List<WidgetEntry> widgets) {
        progress.setVisibility(View.GONE);
        if (widgets.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        for (WidgetEntry item : widgets) {
            View row = LayoutInflater.from(ctx).inflate(R.layout.E, container, false);
            ImageView icon = row.findViewById(R.id.y0);
            TextView name = row.findViewById(R.id.N1);
            TextView desc = row.findViewById(R.id.O1);
            if (item.getIcon() != null) {
                icon.setImageDrawable(item.getIcon());
            }
            name.setText(item.getLabel());
            desc.setText(item.getPackageName());
            row.setOnClickListener(view -> onWidgetPicked(item, dialog, view));
            container.addView(row);
        }
    }

    private void onWidgetPicked(WidgetEntry item, AlertDialog dialog, View view) {
        startWidgetConfigure(item.getProviderInfo());
        dialog.dismiss();
    }

    // ===== Apps =====

    public void reloadAppsInBackground() {
        // Queues a load on the pool; each load replaces the whole app list when it finishes.
        loaderPool.execute(() -> loadApps());
    }

    /**
     * Loads launchable apps on a worker thread and hands them to the UI.
     */
    private void loadApps() {
        // Runs on a pool thread; the attachment checks guard the start, and the result is posted
        // back to the UI thread only if the fragment is still added.
        if (!isAdded()) {
            return;
        }
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        PackageManager pm = activity.getPackageManager();
        List<AppInfo> apps = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String ownPackage = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // First pass: launcher activities, including direct-boot, disabled-until-used and disabled
        // variants, keyed by package and class so each activity appears once.
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DIRECT_BOOT_AWARE
                | PackageManager.MATCH_DIRECT_BOOT_UNAWARE | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String packageName = activityInfo.packageName;
            String className = activityInfo.name;
            String key = packageName + "/" + className;
            // The launcher itself and hidden system apps are skipped.
            if (packageName.equals(ownPackage) || !isUserVisibleApp(packageName, info.activityInfo.applicationInfo)) {
                continue;
            }
            // Activities already listed, or not enabled, are skipped.
            if (seen.contains(key) || !info.activityInfo.enabled) {
                continue;
            }
            String label = labelProvider.getActivityLabel(activity, info);
            Drawable icon = IconLoader.loadActivityIcon(activity, pm, packageName, info.activityInfo, labelProvider);
            AppInfo app = new AppInfo();
            app.setLabel(label);
            app.setPackageName(packageName);
            app.setClassName(className);
            app.setIcon(icon);
            try {
                app.setInstallTime(pm.getPackageInfo(packageName, 0).firstInstallTime);
            } catch (Exception e) {
                app.setInstallTime(0L);
            }
            apps.add(app);
            seen.add(key);
        }
        // Second pass: installed apps with a launch intent whose activity the first pass did not
        // list, keyed the same way.
        for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS
                | PackageManager.GET_META_DATA)) {
            Intent launchIntent = pm.getLaunchIntentForPackage(info.packageName);
            if (launchIntent != null && launchIntent.getComponent() != null) {
                String packageName = info.packageName;
                String className = launchIntent.getComponent().getClassName();
                String key = packageName + "/" + className;
                if (packageName.equals(ownPackage) || !isUserVisibleApp(packageName, info) || seen.contains(key)) {
                    continue;
                }
                AppInfo app = new AppInfo();
                try {
                    String label = labelProvider.getApplicationLabel(activity, info);
                    Drawable icon = IconLoader.loadApplicationIcon(activity, pm, packageName, info, labelProvider);
                    app.setLabel(label);
                    app.setPackageName(packageName);
                    app.setClassName(className);
                    app.setIcon(icon);
                } catch (Exception e) {
                    // An app whose label or icon cannot be loaded is left out.
                    continue;
                }
                try {
                    app.setInstallTime(pm.getPackageInfo(packageName, 0).firstInstallTime);
                } catch (Exception e) {
                    app.setInstallTime(0L);
                }
                apps.add(app);
                seen.add(key);
            }
        }
        // Sorted by label, ignoring case, before being handed over.
        Collections.sort(apps, (first, second) -> compareAppsByLabel(first, second));
        Activity host = getActivity();
        if (isAdded() && host != null) {
            // Dock shortcuts and suggestions are resolved here as well, off the UI thread.
            AppInfo[] dockApps = new AppInfo[4];
            resolveDockShortcuts(activity, dockApps);
            List<AppInfo> suggested = new ArrayList<>();
            addSuggestedApps(activity, suggested, apps);
            host.runOnUiThread(() -> onAppsLoaded(apps, dockApps, suggested));
        }
    }

    private static int compareAppsByLabel(AppInfo first, AppInfo second) {
        return first.getLabel().compareToIgnoreCase(second.getLabel());
    }

    private void onAppsLoaded(List<AppInfo> apps, AppInfo[] dockApps, List<AppInfo> suggested) {
        // The dock is bound first; the workspace then loads, and it needs the app list to resolve
        // stored app items.
        installedApps.clear();
        installedApps.addAll(apps);
        bindDockApps(dockApps);
        hideAppRow(suggested);
        loadWorkspace();
    }

    /**
     * Returns whether an app should be listed: all user apps and updated system apps,
     * plus preinstalled system apps that are well-known user-facing ones.
     */
    private boolean isUserVisibleApp(String packageName, ApplicationInfo appInfo) {
        if (packageName == null || appInfo == null) {
            return false;
        }
        // Non-system apps and updated system apps pass; an unmodified system app passes only when
        // its package is in the fixed list below.
        boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        boolean isUpdatedSystem = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        if (isSystem && !isUpdatedSystem) {
            String[] allowed = {
                    "com.android.settings",
                    "com.android.chrome",
                    "com.android.vending",
                    "com.google.android.gm",
                    "com.google.android.youtube",
                    "com.google.android.apps.maps",
                    "com.google.android.apps.photos",
                    "com.google.android.googlequicksearchbox",
                    "com.google.android.apps.docs",
                    "com.google.android.talk",
                    "com.google.android.apps.messaging",
                    "com.google.android.gms",
                    "com.android.contacts",
                    "com.android.dialer",
                    "com.android.messaging",
                    "com.android.mms",
                    "com.google.android.contacts",
                    "com.google.android.dialer",
                    "com.android.camera",
                    "com.android.camera2",
                    "com.android.gallery3d",
                    "com.android.music",
                    "com.google.android.apps.photos",
                    "com.google.android.music",
                    "com.android.calculator2",
                    "com.android.calendar",
                    "com.android.deskclock",
                    "com.android.email",
                    "com.google.android.calendar",
                    "com.google.android.deskclock",
                    "com.google.android.keep",
                    "com.android.browser",
                    "com.google.android.browser",
                    "com.android.documentsui",
                    "com.google.android.apps.nbu.files",
                    "com.android.providers.downloads.ui",
                    "com.google.android.apps.wellbeing",
                    "com.google.android.inputmethod.latin",
                    "com.samsung.android.app.notes",
                    "com.samsung.android.calendar",
                    "com.samsung.android.contacts",
                    "com.samsung.android.dialer",
                    "com.samsung.android.messaging",
                    "com.samsung.android.gallery3d",
                    "com.samsung.android.app.camera",
                    "com.sec.android.app.sbrowser",
                    "com.samsung.android.app.settings",
                    "com.sec.android.app.myfiles",
                    "com.huawei.browser",
                    "com.huawei.camera",
                    "com.huawei.contacts",
                    "com.huawei.appmarket",
                    "com.huawei.systemmanager",
                    "com.xiaomi.scanner",
                    "com.miui.gallery",
                    "com.miui.notes",
                    "com.android.browser",
                    "com.miui.securitycenter",
                    "com.mi.android.globalFileexplorer",
                    "com.oppo.camera",
                    "com.coloros.filemanager",
                    "com.heytap.browser",
                    "com.coloros.safecenter",
                    "com.vivo.browser",
                    "com.vivo.camera",
                    "com.vivo.gallery",
                    "com.vivo.securedaemonservice"
            };
            for (String pkg : allowed) {
                if (packageName.equals(pkg)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private String resolveAppLabel(ResolveInfo info, ActivityInfo activityInfo, PackageManager pm) {
        Context ctx = getContext();
        if (ctx == null) {
            return activityInfo != null ? activityInfo.packageName : "";
        }
        String label = labelProvider.getActivityLabel(ctx, info);
        // A blank label, or one equal to the class name, is replaced by the app label, unless that
        // is blank or just the package name, in which case the package name is used.
        if (label == null || label.trim().isEmpty() || label.equals(activityInfo.name)) {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(activityInfo.packageName, 0);
                String appLabel = labelProvider.getApplicationLabel(ctx, appInfo);
                if (appLabel != null && !appLabel.trim().isEmpty() && !appLabel.equals(activityInfo.packageName)) {
                    label = appLabel;
                } else if (label == null || label.trim().isEmpty() || label.equals(activityInfo.name)) {
                    label = activityInfo.packageName;
                }
            } catch (Exception e) {
                if (label == null || label.trim().isEmpty() || label.equals(activityInfo.name)) {
                    label = activityInfo.packageName;
                }
            }
        }
        return label;
    }

    /// Builds an app entry for a resolved activity, reusing a loaded one when present.
    private AppInfo createAppInfo(ResolveInfo info, PackageManager pm) {
        if (info != null) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo != null) {
                // An app already loaded under the same package is reused, with its icon reloaded
                // from this activity.
                AppInfo existing = findInstalledApp(activityInfo.packageName);
                if (existing != null) {
                    existing.setIcon(loadAppIcon(pm, activityInfo.packageName, activityInfo));
                    return existing;
                }
                String label = resolveAppLabel(info, activityInfo, pm);
                Drawable icon = loadActivityIcon(pm, activityInfo.packageName, activityInfo);
                AppInfo app = new AppInfo(label, activityInfo.packageName, activityInfo.name, icon);
                try {
                    app.setInstallTime(pm.getPackageInfo(activityInfo.packageName, 0).firstInstallTime);
                } catch (Exception e) {
                    app.setInstallTime(0L);
                }
                return app;
            }
        }
        return null;
    }

    private Drawable loadAppIcon(PackageManager pm, String packageName, ActivityInfo activityInfo) {
        Context ctx = getContext();
        if (ctx == null) {
            // Without a context, the package manager's default activity icon is used.
            return pm.getDefaultActivityIcon();
        }
        return IconLoader.loadIcon(ctx, pm, packageName, activityInfo);
    }

    private Drawable loadActivityIcon(PackageManager pm, String packageName, ActivityInfo activityInfo) {
        Context ctx = getContext();
        if (ctx == null) {
            return pm.getDefaultActivityIcon();
        }
        FragmentActivity host = getActivity();
        // The activity is preferred as the context when there is one.
        return IconLoader.loadActivityIcon(host != null ? host : ctx, pm, packageName, activityInfo, labelProvider);
    }

    private Drawable loadApplicationIcon(PackageManager pm, String packageName, ApplicationInfo appInfo) {
        Context ctx = getContext();
        if (ctx == null) {
            return pm.getDefaultActivityIcon();
        }
        FragmentActivity host = getActivity();
        return IconLoader.loadApplicationIcon(host != null ? host : ctx, pm, packageName, appInfo, labelProvider);
    }

    private AppInfo resolveApp(String action, String label) {
        return resolveAppWithData(action, label, null);
    }

    /// Returns the first activity handling an action with optional data.
    private AppInfo resolveAppWithData(String action, String label, String data) {
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = new Intent(action);
            // Data narrows the match to activities handling that URI; the first result is used.
            if (data != null) {
                intent.setData(Uri.parse(data));
            }
            List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            if (!matches.isEmpty()) {
                return createAppInfo(matches.get(0), pm);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /// Returns the first activity handling an action with an optional category.
    private AppInfo resolveAppWithCategory(String action, String category, String label) {
        Context ctx = getContext();
        if (ctx == null) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent intent = new Intent(action);
            if (category != null) {
                intent.addCategory(category);
            }
            List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
            if (!matches.isEmpty()) {
                return createAppInfo(matches.get(0), pm);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    private AppInfo findAppByComponent(@Nullable ComponentName component) {
        if (component == null) {
            return null;
        }
        for (AppInfo app : installedApps) {
            // Both package and class must match, so only that exact activity is found.
            if (component.getPackageName().equals(app.getPackageName()) && component.getClassName().equals(app.getClassName())) {
                return app;
            }
        }
        return null;
    }

    private AppInfo findInstalledApp(String packageName) {
        for (AppInfo app : installedApps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private AppInfo findAppInList(String packageName, List<AppInfo> apps) {
        for (AppInfo app : apps) {
            if (app.getPackageName().equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private AppInfo findFirstApp(List<AppInfo> apps, String... packageNames) {
        // Tries the packages in order and returns the first one in the list.
        for (String packageName : packageNames) {
            AppInfo app = findAppInList(packageName, apps);
            if (app != null) {
                return app;
            }
        }
        return null;
    }

    private void addUnique(List<AppInfo> result, Set<String> seen, AppInfo app) {
        if (app != null) {
            String packageName = app.getPackageName();
            // Keyed by package, so two activities of one package are added once.
            if (!seen.contains(packageName)) {
                result.add(app);
                seen.add(packageName);
            }
        }
    }

    private void addSuggestedApps(Context ctx, List<AppInfo> result, List<AppInfo> apps) {
        result.addAll(buildSuggestedApps(ctx, apps));
    }

    /**
     * Picks well-known apps (settings, browser, camera, store, mail, gallery, social) for the first page.
     */
    private List<AppInfo> buildSuggestedApps(Context ctx, List<AppInfo> apps) {
        List<AppInfo> result = new ArrayList<>();
        if (apps != null && !apps.isEmpty()) {
            HashSet<String> seen = new HashSet<>();
            // For each role, the resolved handler is preferred, then fixed package names; the
            // browser tries the browser category before an http handler.
            AppInfo settings = resolveApp(Settings.ACTION_SETTINGS, "Settings");
            addUnique(result, seen, settings == null ? findAppInList("com.android.settings", apps) : settings);
            AppInfo browser = resolveAppWithCategory(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER, "Browser");
            if (browser == null) {
                browser = resolveAppWithData(Intent.ACTION_VIEW, "Browser", "http://");
            }
            addUnique(result, seen,
                    browser == null
                            ? findFirstApp(apps, "com.android.chrome", "com.brave.browser", "org.mozilla.firefox", "com.microsoft.emmx")
                            : browser);
            AppInfo camera = resolveApp(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
            if (camera == null) {
                camera = findAppInList("com.android.camera", apps);
            }
            addUnique(result, seen, camera == null ? findFirstApp(apps, "com.google.android.GoogleCamera", "org.codeaurora.snapcam") : camera);
            AppInfo store = resolveAppWithData(Intent.ACTION_VIEW, "Store", "market://");
            if (store == null) {
                store = findAppInList("com.android.vending", apps);
            }
            addUnique(result, seen,
                    store == null
                            ? findFirstApp(apps, "com.android.vending", "com.sec.android.app.samsungapps", "com.xiaomi.market") : store);
            AppInfo email = resolveAppWithData(Intent.ACTION_SENDTO, "Email", "mailto:");
            addUnique(result, seen,
                    email == null
                            ? findFirstApp(apps, "com.google.android.gm", "com.android.email", "com.microsoft.office.outlook",
                            "com.yahoo.mobile.client.android.mail") : email);
            AppInfo gallery = resolveAppWithData(Intent.ACTION_PICK, "Gallery", "image/*");
            if (gallery == null) {
                gallery = resolveAppWithData(Intent.ACTION_VIEW, "Gallery", "image/*");
            }
            addUnique(result, seen,
                    gallery == null
                            ? findFirstApp(apps, "com.google.android.apps.photos", "com.android.gallery3d", "org.codeaurora.gallery")
                            : gallery);
            // Social and messaging apps follow by fixed package names; the later ones are tried
            // only while fewer than 8 are picked, so the list holds at most 8.
            addUnique(result, seen, findFirstApp(apps, "com.facebook.katana", "com.facebook.lite", "com.facebook.orca"));
            addUnique(result, seen, findFirstApp(apps, "com.twitter.android", "com.twitter.android.lite"));
            if (result.size() < 8) {
                addUnique(result, seen, findFirstApp(apps, "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"));
            }
            if (result.size() < 8) {
                addUnique(result, seen, findFirstApp(apps, "com.whatsapp"));
                if (result.size() < 8) {
                    addUnique(result, seen, findFirstApp(apps, "com.tencent.mm"));
                }
                if (result.size() < 8) {
                    addUnique(result, seen, findFirstApp(apps, "com.instagram.android"));
                }
            }
        }
        return result;
    }

    // ===== Dock rebinding =====

    private void resolveDockShortcuts(Context ctx, AppInfo[] dockApps) {
        // Slots are fixed as phone, SMS, browser and camera; an unresolved slot stays null and is
        // filled from the app list later.
        dockApps[0] = resolveApp(Intent.ACTION_DIAL, "Phone");
        dockApps[1] = resolveAppWithData(Intent.ACTION_SENDTO, "SMS", "smsto:");
        dockApps[2] = resolveAppWithData(Intent.ACTION_VIEW, "Browser", "http://");
        dockApps[3] = resolveApp(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
    }

    /// Resolves and binds the phone, SMS, browser and camera dock shortcuts.
    private void bindDockShortcuts() {
        Context activity = getActivity();
        if (activity == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            dockIcons[i].setVisibility(View.GONE);
            dockCells[i].setVisibility(View.GONE);
        }
        AppInfo[] shortcuts = {resolveApp(Intent.ACTION_DIAL, "Phone"),
                resolveAppWithData(Intent.ACTION_SENDTO, "SMS", "smsto:"),
                resolveAppWithData(Intent.ACTION_VIEW, "Browser", "http://"),
                resolveApp(MediaStore.ACTION_IMAGE_CAPTURE, "Camera")};
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            AppInfo app = shortcuts[i];
            if (app != null) {
                dockIcons[i].setImageDrawable(app.getIcon());
                dockIcons[i].setVisibility(View.VISIBLE);
                dockCells[i].setVisibility(View.VISIBLE);
                dockCells[i].setOnClickListener(view -> onDockAppClick(app, view));
                attachAppDragListener(dockCells[i], app);
                shown++;
            }
        }
        if (shown < 4) {
            fillDockFromApps(shown);
        }
    }

    private void bindDockApps(AppInfo[] dockApps) {
        // All cells are hidden first, then each resolved shortcut shows in its own slot, so slots
        // left hidden can be filled by fillDockFromApps.
        for (int i = 0; i < 4; i++) {
            dockIcons[i].setVisibility(View.GONE);
            dockCells[i].setVisibility(View.GONE);
        }
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            AppInfo app = dockApps[i];
            if (app != null) {
                dockIcons[i].setImageDrawable(app.getIcon());
                dockIcons[i].setVisibility(View.VISIBLE);
                dockCells[i].setVisibility(View.VISIBLE);
                dockCells[i].setOnClickListener(view -> onDockShortcutClick(app, view));
                attachAppDragListener(dockCells[i], app);
                shown++;
            }
        }
        if (shown < 4) {
            fillDockFromApps(shown);
        }
    }

    /// Fills empty dock slots with installed apps.
    private void fillDockFromApps(int shownCount) {
        if (installedApps.isEmpty()) {
            return;
        }
        int next = 0;
        // Hidden slots are filled in order from the start of the label-sorted app list. Example:
        // with slot 1 empty, it takes the first app alphabetically.
        for (int i = 0; i < 4 && next < installedApps.size(); i++) {
            if (dockIcons[i].getVisibility() != View.VISIBLE && next < installedApps.size()) {
                AppInfo app = installedApps.get(next);
                next++;
                dockIcons[i].setImageDrawable(app.getIcon());
                dockIcons[i].setVisibility(View.VISIBLE);
                dockCells[i].setVisibility(View.VISIBLE);
                dockCells[i].setOnClickListener(view -> onDockFallbackAppClick(app, view));
                attachAppDragListener(dockCells[i], app);
            }
        }
    }

    /// Fills empty app row cells, starting at the given index, with installed apps.
    private void fillAppRow(int start) {
        if (installedApps.isEmpty()) {
            return;
        }
        int next = 0;
        for (int i = start; i < 4 && next < installedApps.size(); i++) {
            View cell = appCells[i];
            if ((cell == null || cell.getVisibility() != View.VISIBLE) && next < installedApps.size()) {
                AppInfo app = installedApps.get(next);
                next++;
                ImageView icon = appIcons[i];
                if (icon != null) {
                    icon.setImageDrawable(app.getIcon());
                    appIcons[i].setVisibility(View.VISIBLE);
                }
                if (appLabels[i] != null) {
                    String label = app.getLabel();
                    if (label == null || label.trim().isEmpty()) {
                        label = app.getPackageName();
                    }
                    appLabels[i].setText(label);
                    appLabels[i].setVisibility(View.VISIBLE);
                }
                if (appCells[i] != null) {
                    appCells[i].setVisibility(View.VISIBLE);
                    appCells[i].setOnClickListener(view -> onAppCellClick(app, view));
                    attachAppDragListener(appCells[i], app);
                }
            }
        }
    }

    /**
     * Hides all app row cells.
     */
    private void hideLayoutGroups() {
        for (View view : appCells) {
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the first four app cells and their row.
     */
    private void hideAppRow(List<AppInfo> apps) {
        // Hides the four bound cells and the whole row.
        for (int i = 0; i < 4; i++) {
            View view = appCells[i];
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        if (appRow != null) {
            appRow.setVisibility(View.GONE);
        }
    }

    // ===== Uninstall =====

    private void showUninstallDialog(DragItem dragItem) {
        if (dragItem != null && dragItem.app != null && dragItem.app.getPackageName() != null) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            AppInfo app = dragItem.app;
            // Each outcome hides the drop targets; only the positive button goes on to uninstall.
            new AlertDialog.Builder(ctx).setTitle(R.string.Z)
                    .setMessage(getString(R.string.a0, app.getLabel()))
                    .setPositiveButton(R.string.U, (dialog, which) -> onUninstallConfirmed(app, dragItem, dialog, which))
                    .setNegativeButton(R.string.g, (dialog, which) -> onUninstallCancelled(dialog, which))
                    .setOnCancelListener(this::onUninstallDialogCancelled)
                    .show();
        }
    }

    private void onUninstallConfirmed(AppInfo app, DragItem dragItem, DialogInterface dialog, int which) {
        if (dropTargetBar != null) dropTargetBar.hideTargets();
        uninstallApp(app, dragItem.view);
    }

    private void onUninstallCancelled(DialogInterface dialog, int which) {
        if (dropTargetBar != null) dropTargetBar.hideTargets();
    }

    private void onUninstallDialogCancelled(DialogInterface dialog) {
        if (dropTargetBar != null) dropTargetBar.hideTargets();
    }

    /**
     * Starts uninstalling an app; system apps open their settings page instead.
     */
    private void uninstallApp(AppInfo app, @Nullable View anchor) {
        if (app != null && app.getPackageName() != null) {
            Context ctx = getContext();
            if (ctx == null) {
                return;
            }
            String packageName = app.getPackageName();
            // The launcher's own package is not uninstalled from here.
            if (packageName.equals(ctx.getPackageName())) {
                return;
            }
            // Stored before the checks so onActivityResult can follow up; every path that does not
            // open the uninstaller clears it again.
            pendingUninstallPackage = packageName;
            pendingUninstallAnchor = anchor;
            try {
                // System apps are sent to their details page instead of the uninstaller; a package
                // that is not found falls through to the uninstaller.
                if ((ctx.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    showShortToast(R.string.X);
                    openAppSettings(app);
                    pendingUninstallPackage = null;
                    pendingUninstallAnchor = null;
                    return;
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            // Asks the uninstaller to return a result, which arrives as REQUEST_UNINSTALL.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            try {
                startActivityForResult(intent, REQUEST_UNINSTALL);
            } catch (Exception e) {
                // Fallback: open the details page, and if that fails too, show an error.
                try {
                    Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    detailsIntent.setData(Uri.parse("package:" + packageName));
                    startActivity(detailsIntent);
                    showLongToast(R.string.Y);
                } catch (Exception e2) {
                    showShortToast(R.string.W);
                }
                pendingUninstallPackage = null;
                pendingUninstallAnchor = null;
            }
        }
    }

    private void openAppSettings(AppInfo app) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + app.getPackageName()));
            startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Checks whether a package is installed.
     */
    private boolean isPackageInstalled(@NonNull String packageName) {
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        try {
            // Any installed package resolves; NameNotFoundException means it is gone.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * After an uninstall attempt: drops the app if it is gone, otherwise opens its details page.
     */
    private void handleUninstallResult(String packageName) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // Gone: its icons and list entries are removed and a fresh load starts. Still installed:
        // its details page opens with FLAG_ACTIVITY_NEW_TASK.
        if (!isPackageInstalled(packageName)) {
            removeAppItems(packageName);
            removeAppFromList(packageName);
            showShortToast(R.string.z);
            reloadAppsInBackground();
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                Toast.makeText(ctx, R.string.Y, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(ctx, R.string.W, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes workspace icons of a package.
     */
    private void removeAppItems(@Nullable String packageName) {
        if (packageName != null && workspace != null) {
            List<WorkspaceItem> removedItems = new ArrayList<>();
            List<View> removedViews = new ArrayList<>();
            // Matching items are collected first, then the page views tagged with them, and both
            // are removed afterwards, so no list changes while it is iterated.
            for (WorkspaceItem item : workspaceItems) {
                if (item != null && item.getType() == WorkspaceItem.ItemType.APP) {
                    ComponentName component = item.getComponent();
                    if (component != null && packageName.equals(component.getPackageName())) {
                        removedItems.add(item);
                    }
                }
            }
            for (WorkspacePage page : workspace.getPages()) {
                if (page == null) {
                    continue;
                }
                for (int i = 0; i < page.getChildCount(); i++) {
                    View child = page.getChildAt(i);
                    Object tag = child.getTag(R.id.f2);
                    if (tag instanceof WorkspaceItem && removedItems.contains(tag)) {
                        removedViews.add(child);
                    }
                }
            }
            for (View view : removedViews) {
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
            workspaceItems.removeAll(removedItems);
            if (!loadingWorkspace) {
                persistWorkspace();
            }
            // Removing icons can leave trailing pages empty, so pages and dots are refreshed.
            trimPagesAfterLastItem();
            refreshPageIndicator();
        }
    }

    private void removeAppFromList(@Nullable String packageName) {
        if (packageName != null && installedApps != null) {
            // Walks backwards so removing by index does not skip the next entry.
            for (int i = installedApps.size() - 1; i >= 0; i--) {
                AppInfo app = installedApps.get(i);
                if (app != null && packageName.equals(app.getPackageName())) {
                    installedApps.remove(i);
                }
            }
        }
    }

    /**
     * Registers package remove events to clean stale launcher items.
     */
    private void registerPackageReceiver() {
        if (packageRemovedReceiver != null) return;
        packageRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) return;
                // Updates and reinstalls send a removal with EXTRA_REPLACING, which is ignored so
                // icons survive the update.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                Uri data = intent.getData();
                // The package name is the scheme-specific part of the package URI.
                final String pkg = data != null ? data.getSchemeSpecificPart() : null;
                if (pkg == null || pkg.isEmpty()) return;
                // Handled on the main thread because it changes views and the app list.
                new Handler(Looper.getMainLooper()).post(() -> handleRemoved(pkg));
            }

            private void handleRemoved(String pkg) {
                try {
                    if (!isAdded() || getContext() == null) return;
                    removeAppItems(pkg);
                    removeAppFromList(pkg);
                    reloadAppsInBackground();
                } catch (Exception ex) {
                    Log.w("QSLAppsFragment", "onPackageRemoved handle", ex);
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        Context ctx = getContext();
        if (ctx == null) return;
        // Package broadcasts come from the system, so the not-exported flag passed from API 33 on
        // still lets them through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(packageRemovedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(packageRemovedReceiver, filter);
        }
        // onDestroyView unregisters the receiver kept here.
        registeredReceiver = packageRemovedReceiver;
    }

    // ===== Clock =====

    /**
     * Creates the task that refreshes the clock every minute.
     */
    private Runnable createRefreshTask() {
        return new Runnable() {
            @Override
            public void run() {
                updateClockWidgets();
                // Reschedules itself only while refreshHandler is set, so clearing it in
                // onDestroyView ends the chain.
                if (refreshHandler != null) refreshHandler.postDelayed(this, 60000L);
            }
        };
    }

    private void startRefreshTimer() {
        // The handler uses the looper of the calling thread, which is the main thread since
        // onViewCreated calls this.
        refreshHandler = new Handler();
        refreshTask = createRefreshTask();
        refreshHandler.post(refreshTask);
    }

    private void updateClockWidgets() {
        // Writes 24-hour time and month/day into the binding's text views.
        if (binding.dateText != null && binding.timeText != null) {
            Date now = new Date();
            DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            binding.timeText.setText(timeFormat.format(now));
            DateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
            binding.dateText.setText(dateFormat.format(now));
        }
    }

    // ===== Toasts and dimensions =====

    private void showLongToast(int resId) {
        Context ctx = getContext();
        if (ctx != null) {
            Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
        }
    }

    private void showShortToast(int resId) {
        Context ctx = getContext();
        if (ctx != null) {
            Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(CharSequence text) {
        Context ctx = getContext();
        if (ctx != null) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        }
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel. Example: 6 dp at density 2.75 is 16.5, which rounds to 17.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ===== Paging =====

    public void scrollToFirstPage() {
        if (workspace == null) {
            return;
        }
        if (workspace.getCurrentItem() != 0) {
            workspace.setCurrentItem(0, true);
        }
    }

    public boolean scrollToPreviousPage() {
        if (workspace == null) {
            return false;
        }
        int index = workspace.getCurrentItem();
        // Returns true only when it actually moved back a page.
        if (index > 0) {
            workspace.setCurrentItem(index - 1, true);
            return true;
        }
        return false;
    }

    public boolean isOnFirstPage() {
        // With no workspace, the first page is reported.
        return workspace == null || workspace.getCurrentItem() == 0;
    }

    // ===== Inner types =====

    static class WidgetItem {
        /**
         * Picker row data built on the loader thread: default spans clamped to 4 wide and 3 high,
         * minimum spans no larger than those, and flags for resizing and configuration.
         */
        AppWidgetProviderInfo widgetInfo;
        String label;
        String packageName;
        Drawable icon;
        CharSequence description;
        int spanX;
        int spanY;
        int minSpanX;
        int minSpanY;
        boolean resizable;
        boolean hasConfigure;

        private WidgetItem() {
        }
    }

    /**
     * Shows filteredWidgets, so every change to that list must be followed by a notify call.
     */
    private class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.WidgetHolder> {
        @NonNull
        @Override
        public WidgetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = new WidgetPreviewView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new WidgetHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetHolder holder, int position) {
            holder.bind(filteredWidgets.get(position));
        }

        @Override
        public int getItemCount() {
            return filteredWidgets.size();
        }

        class WidgetHolder extends RecyclerView.ViewHolder {
            final WidgetPreviewView widgetView;

            WidgetHolder(@NonNull View itemView) {
                super(itemView);
                widgetView = (WidgetPreviewView) itemView;
            }

            void bind(WidgetItem item) {
                widgetView.bind(item.widgetInfo, item.description, item.spanX, item.spanY, item.hasConfigure);
                // A tap opens the detail sheet with size choices; a long press drags the widget
                // straight from the list at its default size.
                widgetView.setOnWidgetClickListener((previewView, info) -> onClick(item, previewView, info));
                widgetView.setOnWidgetLongClickListener(previewView -> onLongClick(item, previewView));
            }

            private void onClick(WidgetItem item, WidgetPreviewView previewView, AppWidgetProviderInfo info) {
                showWidgetDetailSheet(item);
            }

            private boolean onLongClick(WidgetItem item, WidgetPreviewView previewView) {
                startWidgetDragFromList(item, item.spanX, item.spanY, previewView);
                return true;
            }
        }
    }

    /**
     * Screen index and top-left cell of a placement.
     */
    private static class CellPosition {
        final int screen;
        final int cellX;
        final int cellY;

        CellPosition(int screen, int cellX, int cellY) {
            this.screen = screen;
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }

    /**
     * A size choice: the spans and the string resource used for its label.
     */
    private static class SpanOption {
        final int spanX;
        final int spanY;
        final int labelRes;

        SpanOption(int spanX, int spanY, int labelRes) {
            this.spanX = spanX;
            this.spanY = spanY;
            this.labelRes = labelRes;
        }
    }
}
