package com.lite.viewer.bivwsp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.FrameLayout;

import drag.DragController;

/**
 * The layer that holds the workspace and the drop target bar and receives the drag events of a
 * drag, in its own coordinates, for the drag controller.
 */
public class LppvAppDragLayer extends FrameLayout {
    private DragController dragController;

    public LppvAppDragLayer(Context context) {
        super(context);
    }

    public LppvAppDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        dragController = controller;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        return dragController != null ? dragController.onDragEvent(event) : super.onDragEvent(event);
    }
}
