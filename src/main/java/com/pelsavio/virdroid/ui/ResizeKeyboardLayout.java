/*
 * A LinearLayout that passes each size change, with its new and old width and height, to a single
 * optional listener.
 */
package com.pelsavio.virdroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ResizeKeyboardLayout extends LinearLayout {
    private OnResizeListener resizeListener;

    public ResizeKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, resizes are only applied by the base class; setting a new listener
        // replaces the previous one.
        if (resizeListener != null)
            resizeListener.onResize(w, h, oldw, oldh);
    }

    public interface OnResizeListener {
        void onResize(int newWidth, int newHeight, int oldWidth, int oldHeight);
    }

    public void setOnResizeListener (OnResizeListener l) {
        resizeListener = l;
    }

}
