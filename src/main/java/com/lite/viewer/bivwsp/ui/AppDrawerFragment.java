/*
 * Lists the device's launcher activities, leaving out this package's own, in a four-column grid
 * sorted by label, and rebuilds the list on each resume. onResume calls loadApps, which refills
 * the shared apps list and notifies the single adapter. AppsAdapter reads that list by position,
 * and AppHolder binds each entry. A tap hands the entry to LauncherUtils.launchApp, and a long
 * press passes it with its cell view to the hosting LppvLauncherActivity. KeepDragsOnList decides,
 * event by event, whether the parent pager may intercept the list's vertical drags.
 */
package com.lite.viewer.bivwsp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.activity.LppvLauncherActivity;

import drag.AppLabelProvider;

import java.util.ArrayList;
import java.util.List;

import model.AppInfo;
import util.IconLoader;
import util.LauncherUtils;
import util.ServiceLocator;

/**
 * The app drawer: every launchable app, sorted by label. A tap launches the app; a long press
 * drags it onto the home screen.
 */
public class AppDrawerFragment extends Fragment {
    /**
     * Filled only by loadApps and read by the adapter; it is cleared and refilled in place, so the
     * adapter keeps reading the same list object.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    /**
     * Created once per fragment, so a recreated view reattaches to the same adapter and the same
     * data.
     */
    private final AppsAdapter adapter = new AppsAdapter();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is built in code with no layout file: the bare RecyclerView is the whole
        // fragment view.
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        list.setAdapter(adapter);
        // Black with alpha 0xCC, about 80% opaque, so the drawer is dark but not fully opaque.
        list.setBackgroundColor(0xCC000000);
        list.addOnItemTouchListener(new KeepDragsOnList());
        return list;
    }

    /**
     * The activity's vertical pager would take each vertical drag before the list could: the
     * list keeps the drags that start on it, but for a pull down at its top, which pages home.
     */
    private static class KeepDragsOnList extends RecyclerView.SimpleOnItemTouchListener {
        /**
         * The y of the latest ACTION_DOWN; each later event of the same gesture is compared
         * against it.
         */
        private float downY;

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView list, @NonNull MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
            }
            // Example: a finger down at y 300 that moves to y 340 while the list cannot scroll
            // further up gives true, so the parent may intercept and page home. A move to 260, or
            // any move while scrolled down, gives false and keeps the parent out. On the down
            // event itself y equals downY, so the parent is always blocked at first.
            boolean pullDownAtTop = event.getY() > downY && !list.canScrollVertically(-1);
            list.getParent().requestDisallowInterceptTouchEvent(!pullDownAtTop);
            // Returns false so the list still handles every event; the listener only steers the
            // parent.
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes apps installed or removed while the drawer was away
        // appear or vanish.
        loadApps();
    }

    private void loadApps() {
        Context context = requireContext();
        PackageManager pm = context.getPackageManager();
        AppLabelProvider labels = ServiceLocator.appLabelProvider();
        Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        apps.clear();
        for (ResolveInfo info : pm.queryIntentActivities(launchable, 0)) {
            String packageName = info.activityInfo.packageName;
            // The launcher's own entry is skipped, so it never shows in its own drawer.
            if (packageName.equals(context.getPackageName())) {
                continue;
            }
            apps.add(new AppInfo(labels.getActivityLabel(context, info), packageName, info.activityInfo.name,
                    IconLoader.loadActivityIcon(context, pm, packageName, info.activityInfo, labels)));
        }
        // Case-insensitive, so "clock" and "Camera" sort as Camera before clock, whatever the
        // capitals.
        apps.sort((first, second) -> first.getLabel().compareToIgnoreCase(second.getLabel()));
        // A full refresh, since every entry may have changed position.
        adapter.notifyDataSetChanged();
    }

    private class AppsAdapter extends RecyclerView.Adapter<AppHolder> {
        @NonNull
        @Override
        public AppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.A, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AppHolder holder, int position) {
            holder.bind(apps.get(position));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }

    private class AppHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;

        AppHolder(@NonNull View view) {
            super(view);
            icon = view.findViewById(R.id.z0);
            label = view.findViewById(R.id.P1);
        }

        void bind(AppInfo app) {
            icon.setImageDrawable(app.getIcon());
            label.setText(app.getLabel());
            // Listeners are set on every bind because holders are recycled; each rebind replaces
            // the previous app's listeners.
            itemView.setOnClickListener(view -> LauncherUtils.launchApp(requireActivity(), app));
            itemView.setOnLongClickListener(view -> {
                FragmentActivity activity = getActivity();
                // A drag starts only when the host is LppvLauncherActivity; with any other host
                // the long press does nothing but is still consumed.
                if (activity instanceof LppvLauncherActivity) {
                    ((LppvLauncherActivity) activity).startDrawerAppDrag(app, view);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }
    }
}
