/*
 * Builds in code a vertical card for one app widget provider in a picker: a preview image capped
 * in height, then text lines for label, description and size. bind fills these from an
 * AppWidgetProviderInfo and keeps that info, so the click listener can hand it back later.
 * dispatchTouchEvent keeps a copy of the latest touch down, and callers can read it together with
 * a bitmap drawn from the shown preview.
 */
package widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lite.viewer.bivwsp.R;

/**
 * One widget provider in the picker: its preview image (or icon), label, description and size.
 */
public class WidgetPreviewView extends LinearLayout {
    private static final String TAG = "WidgetPreviewView";

    public interface OnWidgetClickListener {
        void onWidgetClick(WidgetPreviewView view, AppWidgetProviderInfo info);
    }

    public interface OnWidgetLongClickListener {
        boolean onWidgetLongClick(WidgetPreviewView view);
    }

    private final ImageView previewImage;
    private final TextView labelText;
    private final TextView descriptionText;
    private final TextView sizeText;
    private AppWidgetProviderInfo info;
    private MotionEvent lastTouchDown;

    public WidgetPreviewView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        previewImage = new ImageView(context);
        previewImage.setAdjustViewBounds(true);
        // With adjustViewBounds, the image keeps its aspect ratio while staying within 120 dp of
        // height. FIT_START places it at the top left.
        previewImage.setMaxHeight(dp(120));
        previewImage.setScaleType(ImageView.ScaleType.FIT_START);
        addView(previewImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The text views are added after the image, so from top to bottom the order is preview,
        // label, description, size.
        labelText = addText(16, Color.BLACK);
        descriptionText = addText(13, Color.DKGRAY);
        sizeText = addText(12, Color.DKGRAY);
    }

    /**
     * Each line spans the card's width. The size is in sp, so it follows the user's font scale.
     */
    private TextView addText(int sizeSp, int color) {
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Rounds the value times the display density, so 12 dp at density 2.75 is 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Shows the provider's preview, else its icon, with its label, description and size. */
    public void bind(AppWidgetProviderInfo info, CharSequence description, int spanX, int spanY, boolean hasConfigure) {
        this.info = info;
        Context context = getContext();
        Drawable preview = null;
        try {
            // 0 asks for the default density. A provider with no preview image falls back to its
            // icon. If the load throws, preview stays null.
            preview = info.loadPreviewImage(context, 0);
            if (preview == null) {
                preview = info.loadIcon(context, 0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "preview of " + info.provider, e);
        }
        // A null drawable clears the image, so a failed load shows nothing instead of a previous
        // preview.
        previewImage.setImageDrawable(preview);
        CharSequence label = info.loadLabel(context.getPackageManager());
        // Falls back to the provider's class name when no label loads.
        labelText.setText(label != null ? label : info.provider.getClassName());
        descriptionText.setText(description);
        // Both spans are formatted into one string resource. When there is a configure step, a
        // second resource joins that size with the configurable note.
        CharSequence size = context.getString(R.string.F, spanX, spanY);
        sizeText.setText(hasConfigure ? context.getString(R.string.O, size, context.getString(R.string.widget_configurable)) : size);
    }

    public void setOnWidgetClickListener(OnWidgetClickListener listener) {
        // The lambda reads the info field at click time, so it reports whatever was bound last,
        // even if bind runs after this setter. A null listener removes the click handler.
        setOnClickListener(listener == null ? null : (View view) -> listener.onWidgetClick(this, info));
    }

    public void setOnWidgetLongClickListener(OnWidgetLongClickListener listener) {
        setOnLongClickListener(listener == null ? null : (View view) -> listener.onWidgetLongClick(this));
    }

    /** The last touch down on this view, in raw screen coordinates too, or null. */
    public MotionEvent getLastTouchDownEvent() {
        return lastTouchDown;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down events are kept. MotionEvent.obtain copies the event because the system may
        // reuse the original after dispatch, and the previous copy is recycled before it is
        // replaced.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (lastTouchDown != null) {
                lastTouchDown.recycle();
            }
            lastTouchDown = MotionEvent.obtain(event);
        }
        // The event is still passed on, so normal clicks and long clicks keep working.
        return super.dispatchTouchEvent(event);
    }

    /** The preview image drawn into a bitmap, or null when there is none. */
    public Bitmap createPreviewBitmap() {
        Drawable drawable = previewImage.getDrawable();
        if (drawable == null) {
            return null;
        }
        // Uses the laid-out size when there is one, else the drawable's intrinsic size. A drawable
        // with no intrinsic size, measured before layout, gives null.
        int width = previewImage.getWidth() > 0 ? previewImage.getWidth() : drawable.getIntrinsicWidth();
        int height = previewImage.getHeight() > 0 ? previewImage.getHeight() : drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to the chosen size, so a view 200 by 120 px gives a bitmap of
        // 200 by 120 px holding the whole preview.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
