package com.pelsavio.virdroid.lockscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that hands touches no child took to one chosen view (the lock pattern), so a
 * pattern may be started just outside the grid.
 */
public class LinearLayoutWithDefaultTouchRecepient extends LinearLayout {
  private final Rect tempRect = new Rect();
  private View defaultTouchRecepient;

  public LinearLayoutWithDefaultTouchRecepient(Context context) {
    super(context);
  }

  public LinearLayoutWithDefaultTouchRecepient(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDefaultTouchRecepient(View defaultTouchRecepient) {
    this.defaultTouchRecepient = defaultTouchRecepient;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (defaultTouchRecepient == null) {
      return super.dispatchTouchEvent(ev);
    }
    if (super.dispatchTouchEvent(ev)) {
      return true;
    }
    // Move the event into the recipient's coordinates and hand it over.
    tempRect.set(0, 0, 0, 0);
    offsetRectIntoDescendantCoords(defaultTouchRecepient, tempRect);
    ev.offsetLocation(tempRect.left, tempRect.top);
    boolean handled = defaultTouchRecepient.dispatchTouchEvent(ev);
    ev.offsetLocation(-tempRect.left, -tempRect.top);
    return handled;
  }
}
