/*
 * Saves app, widget and custom items through the preference-backed workspace store and reads them
 * back with a new store instance, checking each field per kind. A second test checks that nothing
 * saved, or a corrupt saved value, loads as an empty list instead of failing. Each test writes and
 * reads the application's shared preferences under Robolectric, so what one store instance saves
 * another can read.
 */
package app.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import items.PrefsWorkspaceStore;
import items.WorkspaceItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsWorkspaceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFieldOfEveryKindOfItemSurvivesSaveAndLoad() {
        ComponentName component = new ComponentName("com.example.app", "com.example.app.Main");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component);
        // The app item never sets a span, yet the checks below expect 1 and 1 for spanX and spanY
        // after loading.
        WorkspaceItem app = new WorkspaceItem().setId(3).setType(WorkspaceItem.ItemType.APP).setScreen(1)
                .setCellX(2).setCellY(3).setTitle("App").setComponent(component).setIntent(intent);
        WorkspaceItem widget = new WorkspaceItem().setId(4).setType(WorkspaceItem.ItemType.WIDGET).setSpanX(2)
                .setSpanY(3).setAppWidgetId(42).setProviderPackage("com.example.w").setProviderClass("com.example.w.P");
        WorkspaceItem clock = new WorkspaceItem().setId(5).setType(WorkspaceItem.ItemType.CUSTOM).setCustomType("clock");

        new PrefsWorkspaceStore(context).save(Arrays.asList(app, widget, clock));
        // A separate instance does the loading, so the fields can only come back from what save
        // wrote to the preferences.
        List<WorkspaceItem> loaded = new PrefsWorkspaceStore(context).load();

        WorkspaceItem a = loaded.get(0);
        // Screen and cell values are ints cast to long so that one list of Longs can be compared;
        // a boxed Integer never equals a Long.
        assertEquals(Arrays.asList(3L, 1L, 2L, 3L, 1L, 1L), Arrays.asList(a.getId(), (long) a.getScreen(),
                (long) a.getCellX(), (long) a.getCellY(), (long) a.getSpanX(), (long) a.getSpanY()));
        assertEquals(WorkspaceItem.ItemType.APP, a.getType());
        assertEquals("App", a.getTitle());
        assertEquals(component, a.getComponent());
        assertEquals(component, a.getIntent().getComponent());
        assertTrue(a.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        WorkspaceItem w = loaded.get(1);
        assertEquals(WorkspaceItem.ItemType.WIDGET, w.getType());
        assertEquals(Arrays.asList(2, 3, 42), Arrays.asList(w.getSpanX(), w.getSpanY(), w.getAppWidgetId()));
        // The provider's package and class come back joined in ComponentName's short form, where a
        // class inside its own package shows as "/.P".
        assertEquals("com.example.w/.P", w.getProviderName());
        assertEquals("clock", loaded.get(2).getCustomType());
        // The custom item was never given a component, and loading must not make one up.
        assertEquals(null, loaded.get(2).getComponent());
    }

    @Test
    public void nothingSavedOrUnreadableDataLoadsAsAnEmptyList() {
        assertTrue(new PrefsWorkspaceStore(context).load().isEmpty());
        // A truncated JSON array is written under the file and key that load reads; commit()
        // writes it before the next load, which must return an empty list rather than throw.
        context.getSharedPreferences("workspace_prefs", 0).edit().putString("workspace_items", "[{\"id\":").commit();
        assertTrue(new PrefsWorkspaceStore(context).load().isEmpty());
    }
}
