/*
 * Keeps at most one PendingWidgetInfo in a single static instance, so it outlives any one
 * fragment; setPending replaces an earlier value and clear drops it.
 */
package items;

/**
 * Keeps the pending widget drag across the fragment's pause and resume.
 */
public final class PendingWidgetHolder {
    private static final PendingWidgetHolder INSTANCE = new PendingWidgetHolder();

    private PendingWidgetInfo pending;

    private PendingWidgetHolder() {
    }

    public static PendingWidgetHolder getInstance() {
        return INSTANCE;
    }

    public PendingWidgetInfo getPending() {
        return pending;
    }

    public void setPending(PendingWidgetInfo pending) {
        this.pending = pending;
    }

    public void clear() {
        pending = null;
    }
}
