/*
 * Declares key, hover, touch and trackball callbacks, mirroring Android's View handlers, each
 * returning a boolean.
 */
package com.pelsavio.virdroid.util;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputEventHandler {

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onHoverEvent(MotionEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onTouchEvent(MotionEvent event);

    boolean onTrackballEvent(MotionEvent event);
}
