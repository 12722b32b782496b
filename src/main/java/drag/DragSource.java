package drag;

import model.DragObject;

/**
 * Where a drag began; told how it ended.
 */
public interface DragSource {
    void onDropCompleted(DragObject dragObject, boolean success, boolean deferred);
}
