package drag;

/**
 * Options of one drag.
 */
public class DragOptions {
    /** Told through onDropCompleted how the drag ended. */
    public DragSource source;
}
