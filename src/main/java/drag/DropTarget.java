package drag;

import model.DragObject;

/**
 * A view that takes drops. The controller calls it while the drag point is over the view.
 */
public interface DropTarget {
    /** Whether the target takes drops now. */
    boolean isDropEnabled();

    void onDragEnter(DragObject dragObject);

    void onDragOver(DragObject dragObject);

    void onDragExit(DragObject dragObject);

    void onDrop(DragObject dragObject);
}
