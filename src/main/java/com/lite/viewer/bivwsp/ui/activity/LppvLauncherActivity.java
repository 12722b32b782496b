package com.lite.viewer.bivwsp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.lite.viewer.bivwsp.R;
import com.lite.viewer.bivwsp.ui.AppDrawerFragment;

import app.launcher.LauncherFragment;
import model.AppInfo;

/**
 * The home activity: a vertical pager of the home screen (LauncherFragment) and the app drawer.
 */
public class LppvLauncherActivity extends AppCompatActivity {
    private static final int PAGE_HOME = 0;
    private static final int PAGE_DRAWER = 1;

    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new ViewPager2(this);
        pager.setId(R.id.launcher_pager);
        pager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Both pages stay attached, so that a drag from the drawer can end on the home screen.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new PagesAdapter());
        setContentView(pager);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
    }

    public void openAppDrawer(boolean smooth) {
        pager.setCurrentItem(PAGE_DRAWER, smooth);
    }

    /** While locked, the user cannot page between the home screen and the drawer. */
    public void setPagingLocked(boolean locked) {
        pager.setUserInputEnabled(!locked);
    }

    /** A long press on a drawer app: back to the home screen, dragging the app. */
    public void startDrawerAppDrag(@NonNull AppInfo app, @NonNull View view) {
        pager.setCurrentItem(PAGE_HOME, false);
        LauncherFragment home = launcherFragment();
        if (home != null) {
            home.startDrawerAppDrag(app, view);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A Home press while the home screen is shown.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            LauncherFragment home = launcherFragment();
            if (pager.getCurrentItem() == PAGE_DRAWER) {
                pager.setCurrentItem(PAGE_HOME, true);
            } else if (home != null && home.isPickerShowing()) {
                home.hidePickerPanel();
            } else if (home != null) {
                home.scrollToFirstPage();
            }
        }
    }

    /** Back when the home screen has nothing of its own to close. The home activity stays. */
    private void onBack() {
        LauncherFragment home = launcherFragment();
        if (pager.getCurrentItem() == PAGE_DRAWER) {
            pager.setCurrentItem(PAGE_HOME, true);
        } else if (home != null && home.isPickerShowing()) {
            home.hidePickerPanel();
        } else if (home != null && !home.isOnFirstPage()) {
            home.scrollToPreviousPage();
        }
    }

    private LauncherFragment launcherFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LauncherFragment) {
                return (LauncherFragment) fragment;
            }
        }
        return null;
    }

    private class PagesAdapter extends FragmentStateAdapter {
        PagesAdapter() {
            super(LppvLauncherActivity.this);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return position == PAGE_HOME ? new LauncherFragment() : new AppDrawerFragment();
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }
}
