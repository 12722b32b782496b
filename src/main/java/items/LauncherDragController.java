package items;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import com.lite.viewer.bivwsp.view.LppvAppDragLayer;
import com.lite.viewer.bivwsp.view.LppvAppWPVDropTargetBar;
import com.lite.viewer.bivwsp.view.LppvAppWorkspace;

import drag.DragController;
import drag.DragListener;
import drag.DragOptions;
import drag.DragSource;
import drag.DropTarget;

import java.util.ArrayList;
import java.util.List;

import model.DragObject;

/**
 * The launcher's drag controller. A drag is the platform's drag and drop with the drag info as
 * local state; the drag layer hands over the drag events, and the drop target under the drag point
 * (the drop target bar before the workspace) is told of enter, over, exit and drop.
 */
public class LauncherDragController implements DragController {
    private final LppvAppDragLayer dragLayer;
    private final List<DragListener> listeners = new ArrayList<>();
    private final List<DropTarget> dropTargets = new ArrayList<>();
    private final int[] layerLocation = new int[2];
    private final int[] targetLocation = new int[2];
    private LppvAppWPVDropTargetBar dropTargetBar;
    private DragSource dragSource;
    private DragObject dragObject;
    private DropTarget currentTarget;
    /** True from a started drag until the platform reports its end, even after resetDragState. */
    private boolean dragging;
    private boolean dropped;

    public LauncherDragController(Context context, LppvAppDragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void setWorkspace(LppvAppWorkspace workspace) {
        if (workspace != null) {
            addDropTarget(workspace);
        }
    }

    /** The bar's targets are hidden whenever a drag ends. */
    public void setDropTargetBar(LppvAppWPVDropTargetBar bar) {
        dropTargetBar = bar;
    }

    @Override
    public void addDragListener(DragListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDragListener(DragListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addDropTarget(DropTarget target) {
        if (target == null || dropTargets.contains(target)) {
            return;
        }
        // The bar lies over the workspace, so it is asked first.
        if (target == dropTargetBar) {
            dropTargets.add(0, target);
        } else {
            dropTargets.add(target);
        }
    }

    @Override
    public void setDragSource(DragSource source) {
        dragSource = source;
    }

    @Override
    public boolean startDrag(View view, Object dragInfo, ClipData clip, int flags, DragOptions options) {
        if (view == null || view.getWindowToken() == null) {
            return false;
        }
        DragObject object = new DragObject();
        object.dragInfo = dragInfo;
        // The state is set first: the platform may report the start before startDragAndDrop returns.
        dragObject = object;
        currentTarget = null;
        dropped = false;
        dragging = true;
        if (options != null && options.source != null) {
            dragSource = options.source;
        }
        if (!view.startDragAndDrop(clip, new ShadowBuilder(view), dragInfo, flags)) {
            dragging = false;
            dragObject = null;
            return false;
        }
        for (DragListener listener : new ArrayList<>(listeners)) {
            listener.onDragStart(object, options);
        }
        return true;
    }

    @Override
    public DragObject getDragObject() {
        return dragObject;
    }

    @Override
    public void resetDragState() {
        dragObject = null;
        currentTarget = null;
        dropped = false;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return dragging;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (dragObject == null) {
                    return false;
                }
                moveTo(event.getX(), event.getY());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (dragObject != null && currentTarget != null) {
                    currentTarget.onDragExit(dragObject);
                }
                currentTarget = null;
                return dragObject != null;
            case DragEvent.ACTION_DROP:
                return drop(event.getX(), event.getY());
            case DragEvent.ACTION_DRAG_ENDED:
                return endDrag();
            default:
                return dragging;
        }
    }

    private void moveTo(float x, float y) {
        DragObject object = dragObject;
        object.x = x;
        object.y = y;
        DropTarget target = findDropTarget(x, y);
        if (target != currentTarget) {
            if (currentTarget != null) {
                currentTarget.onDragExit(object);
            }
            currentTarget = target;
            if (target != null) {
                target.onDragEnter(object);
            }
        } else if (target != null) {
            target.onDragOver(object);
        }
    }

    private boolean drop(float x, float y) {
        if (dragObject == null) {
            return false;
        }
        DragObject object = dragObject;
        // The target under the drop point has seen it as an enter or over before it takes the drop.
        moveTo(x, y);
        DropTarget target = currentTarget;
        currentTarget = null;
        if (target == null) {
            return false;
        }
        dropped = true;
        target.onDrop(object);
        return true;
    }

    private boolean endDrag() {
        if (!dragging) {
            return false;
        }
        DragObject object = dragObject;
        if (object != null) {
            if (currentTarget != null) {
                currentTarget.onDragExit(object);
            }
            object.cancelled = !dropped;
        }
        boolean success = dropped;
        dragging = false;
        // Listeners read getDragObject() while they are told of the end, so it is cleared after.
        for (DragListener listener : new ArrayList<>(listeners)) {
            listener.onDragEnd();
        }
        if (dragSource != null && object != null) {
            dragSource.onDropCompleted(object, success, false);
        }
        if (dropTargetBar != null) {
            dropTargetBar.hideTargets();
        }
        resetDragState();
        return true;
    }

    /** The first enabled, shown target whose drawn area in the drag layer holds the point. */
    private DropTarget findDropTarget(float x, float y) {
        dragLayer.getLocationOnScreen(layerLocation);
        for (DropTarget target : dropTargets) {
            if (!(target instanceof View) || !target.isDropEnabled()) {
                continue;
            }
            View view = (View) target;
            if (!view.isShown()) {
                continue;
            }
            view.getLocationOnScreen(targetLocation);
            float left = targetLocation[0] - layerLocation[0];
            float top = targetLocation[1] - layerLocation[1];
            // The place on screen includes the target's scale (the workspace shrinks in drag
            // mode), so its size is taken as drawn too.
            if (x >= left && x < left + view.getWidth() * view.getScaleX()
                    && y >= top && y < top + view.getHeight() * view.getScaleY()) {
                return target;
            }
        }
        return null;
    }

    /**
     * The view itself as the drag shadow. A view added in this frame has no size yet; it is
     * measured so that the platform gets a shadow of positive size.
     */
    private static class ShadowBuilder extends View.DragShadowBuilder {
        ShadowBuilder(View view) {
            super(view);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            View view = getView();
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                return;
            }
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            outShadowSize.set(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
            outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            getView().draw(canvas);
        }
    }
}
