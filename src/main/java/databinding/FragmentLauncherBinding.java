/*
 * Inflates the launcher layout and looks up every view the launcher uses, once, keeping each in a
 * final field so callers need no repeated findViewById calls. inflate always inflates without
 * attaching, adds the view to the parent itself when asked, and then builds the binding around it.
 * The private constructor does all lookups in one pass from the root. The layout's root view must
 * be a LauncherHomeRootLayout, or the cast in inflate throws ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.view.LppvAppDragLayer;
import com.lite.viewer.bivwsp.view.LppvAppWPVDropTargetBar;
import com.lite.viewer.bivwsp.view.LppvAppWorkspace;
import com.lite.viewer.bivwsp.view.widget.LauncherHomeRootLayout;

/**
 * View binding for res/layout/fragment_launcher.xml, written by hand: one field per view that
 * the launcher uses.
 */
public final class FragmentLauncherBinding {
    /**
     * Private and exposed only through getRoot, unlike the view fields.
     */
    private final LauncherHomeRootLayout root;
    /**
     * findViewById also checks the view it is called on, so this may be root itself.
     */
    public final LauncherHomeRootLayout homeRoot;
    public final ConstraintLayout searchPanel;
    public final View searchButton;
    public final View widgetPickerPanel;
    public final View widgetPickerSheet;
    public final View widgetPickerClose;
    public final EditText widgetSearchField;
    public final RecyclerView widgetList;
    public final LinearLayout appRow;
    public final LinearLayout appCell1;
    public final LinearLayout appCell2;
    public final LinearLayout appCell3;
    public final LinearLayout appCell4;
    public final LinearLayout dockCell1;
    public final LinearLayout dockCell2;
    public final LinearLayout dockCell3;
    public final LinearLayout dockCell4;
    public final LinearLayout widgetContainer;
    public final LinearLayout pageIndicator;
    public final ImageView appIcon1;
    public final ImageView appIcon2;
    public final ImageView appIcon3;
    public final ImageView appIcon4;
    public final ImageView dockIcon1;
    public final ImageView dockIcon2;
    public final ImageView dockIcon3;
    public final ImageView dockIcon4;
    public final TextView appLabel1;
    public final TextView appLabel2;
    public final TextView appLabel3;
    public final TextView appLabel4;
    public final TextView dateLabel;
    public final TextView dragStatusText;
    public final TextView timeText;
    public final TextView dateText;
    public final CardView clockCard;
    public final LppvAppDragLayer dragLayer;
    public final LppvAppWorkspace workspace;
    public final LppvAppWPVDropTargetBar dropTargetBar;
    public final View dragOverlay;
    public final View dragCancelButton;

    /**
     * Each lookup searches root's tree by id. An id missing from the layout leaves its field null,
     * and a view of another type than the field makes the assignment throw ClassCastException.
     */
    private FragmentLauncherBinding(@NonNull LauncherHomeRootLayout root) {
        this.root = root;
        homeRoot = root.findViewById(R.id.home_root);
        searchPanel = root.findViewById(R.id.search_panel);
        searchButton = root.findViewById(R.id.search_button);
        widgetPickerPanel = root.findViewById(R.id.widget_picker_panel);
        widgetPickerSheet = root.findViewById(R.id.widget_picker_sheet);
        widgetPickerClose = root.findViewById(R.id.widget_picker_close);
        widgetSearchField = root.findViewById(R.id.widget_search_field);
        widgetList = root.findViewById(R.id.widget_list);
        appRow = root.findViewById(R.id.app_row);
        // Numbered fields take the ids with the same number.
        appCell1 = root.findViewById(R.id.app_cell1);
        appCell2 = root.findViewById(R.id.app_cell2);
        appCell3 = root.findViewById(R.id.app_cell3);
        appCell4 = root.findViewById(R.id.app_cell4);
        dockCell1 = root.findViewById(R.id.dock_cell1);
        dockCell2 = root.findViewById(R.id.dock_cell2);
        dockCell3 = root.findViewById(R.id.dock_cell3);
        dockCell4 = root.findViewById(R.id.dock_cell4);
        widgetContainer = root.findViewById(R.id.widget_container);
        pageIndicator = root.findViewById(R.id.page_indicator);
        appIcon1 = root.findViewById(R.id.app_icon1);
        appIcon2 = root.findViewById(R.id.app_icon2);
        appIcon3 = root.findViewById(R.id.app_icon3);
        appIcon4 = root.findViewById(R.id.app_icon4);
        dockIcon1 = root.findViewById(R.id.dock_icon1);
        dockIcon2 = root.findViewById(R.id.dock_icon2);
        dockIcon3 = root.findViewById(R.id.dock_icon3);
        dockIcon4 = root.findViewById(R.id.dock_icon4);
        appLabel1 = root.findViewById(R.id.app_label1);
        appLabel2 = root.findViewById(R.id.app_label2);
        appLabel3 = root.findViewById(R.id.app_label3);
        appLabel4 = root.findViewById(R.id.app_label4);
        dateLabel = root.findViewById(R.id.date_label);
        dragStatusText = root.findViewById(R.id.drag_status_text);
        timeText = root.findViewById(R.id.time_text);
        dateText = root.findViewById(R.id.date_text);
        clockCard = root.findViewById(R.id.clock_card);
        // The drag layer, workspace and drop target bar are the custom views that the drag code
        // drives.
        dragLayer = root.findViewById(R.id.drag_layer);
        workspace = root.findViewById(R.id.workspace);
        dropTargetBar = root.findViewById(R.id.drop_target_bar);
        dragOverlay = root.findViewById(R.id.drag_overlay);
        dragCancelButton = root.findViewById(R.id.drag_cancel_button);
    }

    @NonNull
    public static FragmentLauncherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // With attachToRoot false, inflate returns the inflated view rather than the parent, which
        // the cast below needs; attaching is done separately.
        View view = inflater.inflate(R.layout.fragment_launcher, parent, false);
        // With attachToParent true but a null parent, the view is simply left unattached.
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        return new FragmentLauncherBinding((LauncherHomeRootLayout) view);
    }

    @NonNull
    public LauncherHomeRootLayout getRoot() {
        // The inflated layout root, to be returned from onCreateView or passed to setContentView.
        return root;
    }
}
