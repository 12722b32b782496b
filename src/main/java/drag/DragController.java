package drag;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;

import model.DragObject;

/**
 * Runs drags of the platform's drag and drop: starts them, follows the drag events that the drag
 * layer receives, and tells the drop targets and listeners.
 */
public interface DragController {
    void addDragListener(DragListener listener);

    void removeDragListener(DragListener listener);

    void addDropTarget(DropTarget target);

    void setDragSource(DragSource source);

    /** Starts dragging view with dragInfo as the local state; false when no drag starts. */
    boolean startDrag(View view, Object dragInfo, ClipData clip, int flags, DragOptions options);

    /** The drag in progress, or null. */
    DragObject getDragObject();

    /** Forgets the drag in progress; its end is still reported to the listeners. */
    void resetDragState();

    /** Takes a drag event that the drag layer received; true when it is handled. */
    boolean onDragEvent(DragEvent event);
}
