/*
 * Holds an ordered list of WorkspacePage views and shows them in a horizontal ViewPager through an
 * inner PagerAdapter whose item objects are the pages themselves. ensurePageCount and addItem
 * create pages on demand, and trimPages and removeAllPages remove them; each change is followed by
 * notifyDataSetChanged so the pager rereads the list. Preview mode is a flag applied to every
 * existing page and to each page created later. Drag events pass unchanged to the DropListener,
 * and isDropEnabled reports whether one is set.
 */
package com.lite.viewer.bivwsp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import drag.DropTarget;

import items.WorkspaceItem;

import java.util.ArrayList;
import java.util.List;

import model.DragObject;

/**
 * The workspace: a pager of WorkspacePages. As a drop target it hands the drag on to its
 * DropListener.
 */
public class LppvAppWorkspace extends ViewPager implements DropTarget {

    public interface DropListener {
        void onDragEnter(@NonNull DragObject dragObject);

        void onDragOver(@NonNull DragObject dragObject);

        void onDragExit(@NonNull DragObject dragObject);

        void onDrop(@NonNull DragObject dragObject);
    }

    /**
     * The adapter's only data; a page's index here is its pager position and the screen number
     * used by addItem.
     */
    private final List<WorkspacePage> pages = new ArrayList<>();
    private final PagesAdapter adapter = new PagesAdapter();
    private DropListener dropListener;
    private boolean scrollEnabled = true;
    /**
     * Remembered so that pages created during a drag get the outline too.
     */
    private boolean previewMode;

    public LppvAppWorkspace(Context context) {
        this(context, null);
    }

    public LppvAppWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /** The page at index, or null out of range. */
    public WorkspacePage getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    /** A copy of the page list. */
    public List<WorkspacePage> getPages() {
        // Callers may change the returned list without changing the pager's pages.
        return new ArrayList<>(pages);
    }

    public void ensurePageCount(int count) {
        if (pages.size() >= count) {
            return;
        }
        while (pages.size() < count) {
            WorkspacePage page = new WorkspacePage(getContext());
            applyPreviewMode(page);
            pages.add(page);
        }
        // Notified once after all additions rather than once per page.
        adapter.notifyDataSetChanged();
    }

    /** Removes every page after the first keep. */
    public void trimPages(int keep) {
        if (pages.size() <= keep) {
            return;
        }
        // Math.max makes a negative keep clear every page. Example: five pages with keep 2 leave
        // only pages 0 and 1.
        pages.subList(Math.max(0, keep), pages.size()).clear();
        adapter.notifyDataSetChanged();
    }

    public void removeAllPages() {
        pages.clear();
        adapter.notifyDataSetChanged();
    }

    /** Adds view at the item's page and cell, creating pages up to the item's. */
    public void addItem(View view, WorkspaceItem item) {
        // Example: with one page, an item on screen 2 first creates pages 1 and 2; with three or
        // more pages nothing is added.
        ensurePageCount(item.getScreen() + 1);
        // A view can have only one parent, so it is detached from its previous page before being
        // added.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The cell and span go into WorkspacePage.LayoutParams, which that page uses to size and
        // place the view.
        pages.get(item.getScreen()).addView(view,
                new WorkspacePage.LayoutParams(item.getCellX(), item.getCellY(), item.getSpanX(), item.getSpanY()));
    }

    /** In preview mode (while dragging) each page shows its outline. */
    public void setPreviewModeEnabled(boolean enabled) {
        previewMode = enabled;
        for (WorkspacePage page : pages) {
            applyPreviewMode(page);
        }
    }

    private void applyPreviewMode(WorkspacePage page) {
        if (!previewMode) {
            page.setBackground(null);
            return;
        }
        // Built anew for each page: a faint white fill, a white border about 1 dp wide and 12 dp
        // corners, all scaled by screen density.
        GradientDrawable outline = new GradientDrawable();
        float density = getResources().getDisplayMetrics().density;
        outline.setCornerRadius(12 * density);
        outline.setColor(0x22FFFFFF);
        outline.setStroke(Math.round(density), Color.WHITE);
        page.setBackground(outline);
    }

    /** While false, the user cannot swipe between pages. */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, the pager neither intercepts nor handles touches, so they reach the
        // children and no page swipe happens.
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean isDropEnabled() {
        // Drops are accepted only with a listener set; each drag callback below forwards straight
        // to it.
        return dropListener != null;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        dropListener.onDragEnter(dragObject);
    }

    @Override
    public void onDragOver(DragObject dragObject) {
        dropListener.onDragOver(dragObject);
    }

    @Override
    public void onDragExit(DragObject dragObject) {
        dropListener.onDragExit(dragObject);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        dropListener.onDrop(dragObject);
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page view itself is returned as the item object, so isViewFromObject is plain
            // identity.
            WorkspacePage page = pages.get(position);
            // A page can have only one parent, so it is detached from any earlier container before
            // being re-added.
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A page still in the list reports its current index. A removed page reports
            // POSITION_NONE, so the pager destroys it on the next notifyDataSetChanged.
            int index = pages.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }
    }
}
