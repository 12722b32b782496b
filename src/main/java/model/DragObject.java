package model;

/**
 * The state of the drag in progress, kept current by the drag controller.
 */
public class DragObject {
    /** The drag point in drag-layer coordinates. */
    public float x;
    public float y;
    /** What is dragged: an items.DragItem or an items.PendingWidgetInfo. */
    public Object dragInfo;
    /** True when the drag ended on no drop target. */
    public boolean cancelled;
}
