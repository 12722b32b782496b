/*
 * Saves the whole item list as one JSON array string under a single key in private
 * SharedPreferences and rebuilds it on load. toJson and fromJson mirror each other key by key: the
 * type goes by its enum name, the component as a flattened string, the intent as a URI, and null
 * strings are left out. Each save overwrites the whole stored list, and each load returns either
 * every item or none.
 */
package items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the workspace items as a JSON array in SharedPreferences, beside the layout version.
 */
public class PrefsWorkspaceStore implements WorkspaceStore {
    private static final String TAG = "PrefsWorkspaceStore";
    private static final String PREFS = "workspace_prefs";
    private static final String KEY_ITEMS = "workspace_items";

    private final SharedPreferences prefs;

    public PrefsWorkspaceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void save(List<WorkspaceItem> items) {
        JSONArray array = new JSONArray();
        // A JSONException on any item abandons the save, so the string saved earlier stays in
        // place rather than a partial list.
        try {
            for (WorkspaceItem item : items) {
                array.put(toJson(item));
            }
        } catch (JSONException e) {
            Log.w(TAG, "save", e);
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences hold the new
        // string at once, so a load right after sees it.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    @Override
    public List<WorkspaceItem> load() {
        List<WorkspaceItem> items = new ArrayList<>();
        String stored = prefs.getString(KEY_ITEMS, null);
        // Nothing saved yet gives an empty, modifiable list.
        if (stored == null) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                items.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "load", e);
            // A corrupt string, a missing required key or an unknown type name (valueOf throws
            // IllegalArgumentException) drops every item read so far, so load never returns part
            // of a layout.
            items.clear();
        }
        return items;
    }

    private static JSONObject toJson(WorkspaceItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", item.getId());
        json.put("type", item.getType().name());
        json.put("screen", item.getScreen());
        json.put("cellX", item.getCellX());
        json.put("cellY", item.getCellY());
        json.put("spanX", item.getSpanX());
        json.put("spanY", item.getSpanY());
        json.put("appWidgetId", item.getAppWidgetId());
        // putOpt skips null values, so these keys are simply absent for items that lack them.
        json.putOpt("title", item.getTitle());
        json.putOpt("component", item.getComponent() != null ? item.getComponent().flattenToString() : null);
        json.putOpt("intent", item.getIntent() != null ? item.getIntent().toUri(0) : null);
        json.putOpt("providerPackage", item.getProviderPackage());
        json.putOpt("providerClass", item.getProviderClass());
        json.putOpt("customType", item.getCustomType());
        return json;
    }

    private static WorkspaceItem fromJson(JSONObject json) throws JSONException {
        // The type and the numeric keys use the throwing getters and so are required; the optional
        // strings use optString with a null fallback, so a missing key stays null.
        WorkspaceItem item = new WorkspaceItem()
                .setId(json.getLong("id"))
                .setType(WorkspaceItem.ItemType.valueOf(json.getString("type")))
                .setScreen(json.getInt("screen"))
                .setCellX(json.getInt("cellX"))
                .setCellY(json.getInt("cellY"))
                .setSpanX(json.getInt("spanX"))
                .setSpanY(json.getInt("spanY"))
                .setAppWidgetId(json.getInt("appWidgetId"))
                .setTitle(json.optString("title", null))
                .setProviderPackage(json.optString("providerPackage", null))
                .setProviderClass(json.optString("providerClass", null))
                .setCustomType(json.optString("customType", null));
        String component = json.optString("component", null);
        if (component != null) {
            item.setComponent(ComponentName.unflattenFromString(component));
        }
        String intent = json.optString("intent", null);
        if (intent != null) {
            try {
                item.setIntent(Intent.parseUri(intent, 0));
            } catch (URISyntaxException e) {
                // An intent that does not parse is logged and left null; the rest of the item
                // still loads.
                Log.w(TAG, "intent of item " + item.getId(), e);
            }
        }
        return item;
    }
}
