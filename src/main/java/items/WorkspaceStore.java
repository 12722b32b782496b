package items;

import java.util.List;

/**
 * Keeps the workspace layout between starts.
 */
public interface WorkspaceStore {
    void save(List<WorkspaceItem> items);

    /** The saved items; an empty list, never null, when there are none. */
    List<WorkspaceItem> load();
}
