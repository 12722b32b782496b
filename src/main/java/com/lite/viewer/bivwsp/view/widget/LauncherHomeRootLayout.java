package com.lite.viewer.bivwsp.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The root of the home screen. Reports a horizontal swipe over the parts of the home screen that
 * do not take touches themselves (the workspace pages on its own).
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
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
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
