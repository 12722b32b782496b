package host;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * The launcher's one widget host. Its views let the workspace see the touches over a widget, so
 * that a long press moves the widget.
 */
public class LauncherAppWidgetHost extends AppWidgetHost {
    private static final String TAG = "LauncherAppWidgetHost";
    private static final int HOST_ID = 1024;

    private static LauncherAppWidgetHost instance;

    private LauncherAppWidgetHost(Context context) {
        super(context, HOST_ID);
    }

    public static synchronized LauncherAppWidgetHost getInstance(Context context) {
        if (instance == null) {
            instance = new LauncherAppWidgetHost(context.getApplicationContext());
        }
        return instance;
    }

    /** Starts listening for widget updates; a failure of the widget service is only logged. */
    public void startListeningSafely() {
        try {
            startListening();
        } catch (RuntimeException e) {
            Log.w(TAG, "startListening", e);
        }
    }

    public void stopListeningSafely() {
        try {
            stopListening();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopListening", e);
        }
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new LauncherWidgetHostView(context);
    }

    /**
     * A widget view that shows each touch to the workspace's touch delegate before its own views
     * get it, and keeps the gesture once the delegate takes it.
     */
    public static class LauncherWidgetHostView extends AppWidgetHostView {
        private View.OnTouchListener workspaceTouchDelegate;
        private boolean delegateTookGesture;

        public LauncherWidgetHostView(Context context) {
            super(context);
        }

        public void setWorkspaceTouchDelegate(View.OnTouchListener delegate) {
            workspaceTouchDelegate = delegate;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (workspaceTouchDelegate == null) {
                return super.dispatchTouchEvent(event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                delegateTookGesture = false;
            }
            if (workspaceTouchDelegate.onTouch(this, event)) {
                delegateTookGesture = true;
            }
            if (delegateTookGesture) {
                return true;
            }
            super.dispatchTouchEvent(event);
            // The rest of the gesture must come here too, for the delegate's long press.
            return true;
        }
    }
}
