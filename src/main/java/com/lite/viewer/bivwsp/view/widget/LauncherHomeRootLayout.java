package com.lite.viewer.bivwsp.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lite.viewer.bivwsp.R;

/**
 * The root of the home screen. Reports a horizontal swipe on the home screen while enabled.
 */
public class LauncherHomeRootLayout extends FrameLayout {

    public interface OnHomeSwipeListener {
        void onSwipeToNext();

        void onSwipeToPrevious();
    }

    private OnHomeSwipeListener swipeListener;
    private boolean swipeEnabled = true;
    private final int swipeDistance;
    private float downX;
    private float downY;

    public LauncherHomeRootLayout(Context context) {
        this(context, null);
    }

    public LauncherHomeRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop() * 2;
    }

    public void setOnHomeSwipeListener(OnHomeSwipeListener listener) {
        swipeListener = listener;
    }

    public void setHomeSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /**
     * Watches the touches on their way to the children, without taking them. A child that
     * scrolls by itself (the workspace pager) asks its parents not to intercept once it drags, so
     * its own swipes are not reported. While the widget picker shows, its gestures are its own:
     * the pager around the home screen takes none, so the picker's list scrolls and it stays open.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackSwipe(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            View picker = findViewById(R.id.widget_picker_panel);
            if (picker != null && picker.isShown()) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackSwipe(event);
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private void trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A swipe is a mostly horizontal move of at least twice the paging slop.
                if (swipeEnabled && swipeListener != null && Math.abs(dx) >= swipeDistance
                        && Math.abs(dx) > Math.abs(dy)) {
                    if (dx < 0) {
                        swipeListener.onSwipeToNext();
                    } else {
                        swipeListener.onSwipeToPrevious();
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
