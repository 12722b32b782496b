package drag;

import model.DragObject;

/**
 * Told when a drag starts and when it ends.
 */
public interface DragListener {
    void onDragStart(DragObject dragObject, DragOptions options);

    void onDragEnd();
}
