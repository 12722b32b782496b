/*
 * Shows a horizontal bar of equal-width text targets during a drag, highlights the one under the
 * drag point and routes a drop to one of three Callbacks methods. targetAt maps the drag x to a
 * target by converting each target's screen position into drag-layer coordinates. setHovered keeps
 * at most one target highlighted. The bar starts hidden and isDropEnabled reports only visibility,
 * so showAppTargets or showWidgetTargets must run before drops are accepted; hideTargets clears
 * the highlight before hiding.
 */
package com.lite.viewer.bivwsp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lite.viewer.bivwsp.R;

import drag.DropTarget;

import model.DragObject;

/**
 * The bar of drop targets shown while dragging: Remove, Uninstall and Cancel. A drop is passed to
 * the callback of the target under the drop point.
 */
public class LppvAppWPVDropTargetBar extends LinearLayout implements DropTarget {

    public interface Callbacks {
        void onRemoveDrop(DragObject dragObject);

        void onUninstallDrop(DragObject dragObject);

        void onCancelDrop(DragObject dragObject);
    }

    /**
     * Translucent black when idle and translucent red while hovered, both as ARGB.
     */
    private static final int IDLE_COLOR = 0x99000000;
    private static final int HOVER_COLOR = 0xCCD32F2F;

    private final TextView removeTarget;
    private final TextView uninstallTarget;
    private final TextView cancelTarget;
    /**
     * Reused buffers for getLocationOnScreen, filled again on each hit test.
     */
    private final int[] layerLocation = new int[2];
    private final int[] targetLocation = new int[2];
    private View dragLayer;
    private Callbacks callbacks;
    private TextView hovered;

    public LppvAppWPVDropTargetBar(Context context) {
        this(context, null);
    }

    public LppvAppWPVDropTargetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        removeTarget = addTarget(R.string.drop_target_remove);
        uninstallTarget = addTarget(R.string.U);
        cancelTarget = addTarget(R.string.g);
        // Hidden until a drag shows it, so it takes no space and refuses drops.
        setVisibility(GONE);
    }

    private TextView addTarget(int textRes) {
        TextView target = new TextView(getContext());
        target.setText(textRes);
        target.setGravity(Gravity.CENTER);
        target.setTextColor(Color.WHITE);
        target.setBackgroundColor(IDLE_COLOR);
        // Zero width with weight 1 splits the bar evenly: three columns for an app, two once the
        // middle one is GONE.
        addView(target, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return target;
    }

    /** The layer whose coordinates the drag points are in. */
    public void setDragLayer(View dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Remove, Uninstall and Cancel, for an app. */
    public void showAppTargets() {
        uninstallTarget.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /** Remove and Cancel, for a widget. */
    public void showWidgetTargets() {
        uninstallTarget.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void hideTargets() {
        setHovered(null);
        setVisibility(GONE);
    }

    @Override
    public boolean isDropEnabled() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        setHovered(targetAt(dragObject));
    }

    @Override
    public void onDragOver(DragObject dragObject) {
        setHovered(targetAt(dragObject));
    }

    @Override
    public void onDragExit(DragObject dragObject) {
        setHovered(null);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        // The target is found before the highlight is cleared. A point outside every shown column
        // gives null and falls to the cancel branch.
        TextView target = targetAt(dragObject);
        setHovered(null);
        if (callbacks == null) {
            return;
        }
        if (target == removeTarget) {
            callbacks.onRemoveDrop(dragObject);
        } else if (target == uninstallTarget) {
            callbacks.onUninstallDrop(dragObject);
        } else {
            callbacks.onCancelDrop(dragObject);
        }
    }

    /**
     * Resets the previous target first, so passing the same target again just reapplies the hover
     * color, and null leaves nothing highlighted.
     */
    private void setHovered(TextView target) {
        if (hovered != null) {
            hovered.setBackgroundColor(IDLE_COLOR);
        }
        hovered = target;
        if (target != null) {
            target.setBackgroundColor(HOVER_COLOR);
        }
    }

    /** The shown target whose column holds the drag point, or null. */
    private TextView targetAt(DragObject dragObject) {
        // Without a drag layer the parent is used instead, and the drag x is taken to be in the
        // parent's coordinates.
        View layer = dragLayer != null ? dragLayer : (View) getParent();
        layer.getLocationOnScreen(layerLocation);
        for (TextView target : new TextView[]{removeTarget, uninstallTarget, cancelTarget}) {
            if (target.getVisibility() != VISIBLE) {
                continue;
            }
            target.getLocationOnScreen(targetLocation);
            // Only x is compared. Example: layer at screen x 0 and three 360 px columns; the
            // middle one has left 360, so a drag x of 500 falls in [360, 720) and hits it.
            float left = targetLocation[0] - layerLocation[0];
            if (dragObject.x >= left && dragObject.x < left + target.getWidth()) {
                return target;
            }
        }
        return null;
    }
}
