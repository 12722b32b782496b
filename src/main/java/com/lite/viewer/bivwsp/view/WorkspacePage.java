/*
 * Lays out child views on a fixed 4 by 4 grid, using each child's WorkspacePage.LayoutParams cell
 * and span. onMeasure sizes each child exactly to its span of cells, and onLayout places it at its
 * cell offset below a top margin that centres the grid. showDropPreview and clearDropPreview
 * toggle an outline that onDraw paints using the same grid math. The helper methods read the
 * current view size, so their results are meaningful only after layout.
 */
package com.lite.viewer.bivwsp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * One workspace page: a 4 x 4 grid of cells. Columns share the width; rows are sized as if the
 * page had at least 6 of them, cut to 85%, and the grid is centred vertically.
 */
public class WorkspacePage extends ViewGroup {
    private static final int COUNT_X = 4;
    private static final int COUNT_Y = 4;

    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF previewRect = new RectF();
    private boolean showPreview;

    public WorkspacePage(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; this turns it back on so the drop preview can be
        // painted.
        setWillNotDraw(false);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        previewPaint.setColor(Color.WHITE);
    }

    public int getCountX() {
        return COUNT_X;
    }

    public int getCountY() {
        return COUNT_Y;
    }

    private float cellWidth() {
        return (float) getWidth() / COUNT_X;
    }

    private float cellHeight() {
        // Example: height 1200 gives 1200 / 6 * 0.85 = 170 per row, so the four rows take 680.
        return getHeight() / (float) Math.max(COUNT_Y, 6) * 0.85f;
    }

    private int gridTop() {
        // With that example, top = (1200 - 680) / 2 = 260; Math.max keeps it at zero or above.
        return Math.max(0, (getHeight() - (int) (COUNT_Y * cellHeight())) / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full offered size whatever the spec mode, so the page fills what its pager
        // gives it.
        setMeasuredDimension(width, height);
        float cellWidth = (float) width / COUNT_X;
        // Repeats the formula from cellHeight using the spec sizes, because getWidth and getHeight
        // are not yet updated during measuring.
        float cellHeight = height / (float) Math.max(COUNT_Y, 6) * 0.85f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Example: width 1080 gives 270 per column, so a 2 by 1 child is measured 540 wide and
            // 170 high with the height above.
            child.measure(MeasureSpec.makeMeasureSpec((int) (lp.spanX * cellWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (lp.spanY * cellHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        int top = gridTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = (int) (lp.cellX * cellWidth);
            // Rows start at the centred grid top, while columns start at the left edge with no
            // margin.
            int childTop = top + (int) (lp.cellY * cellHeight);
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    /** Outlines the cells of an area that a drop would take. */
    public void showDropPreview(int cellX, int cellY, int spanX, int spanY) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        float top = gridTop();
        // Covers the cells from cellX, cellY to cellX + spanX, cellY + spanY, using the same math
        // as onLayout so the outline matches where a child would sit.
        previewRect.set(cellX * cellWidth, top + cellY * cellHeight,
                (cellX + spanX) * cellWidth, top + (cellY + spanY) * cellHeight);
        showPreview = true;
        invalidate();
    }

    public void clearDropPreview() {
        showPreview = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showPreview) {
            // Insetting by the stroke width keeps the outline inside the cell area; the corner
            // radius is four stroke widths.
            float inset = previewPaint.getStrokeWidth();
            canvas.drawRoundRect(previewRect.left + inset, previewRect.top + inset, previewRect.right - inset,
                    previewRect.bottom - inset, 4 * inset, 4 * inset, previewPaint);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0, 1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another type are replaced by a single cell at the top-left, so the cast in
        // onMeasure and onLayout always succeeds.
        return p instanceof LayoutParams ? p : new LayoutParams(0, 0, 1, 1);
    }

    /** The top-left cell and span of a child. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int cellX;
        public int cellY;
        public int spanX;
        public int spanY;

        public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            // The ViewGroup width and height are never read by this layout; only the cell and span
            // fields decide size and place.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.spanX = spanX;
            this.spanY = spanY;
        }
    }
}
