/*
 * A floating view that the user can drag around a window owned by the WindowManager. Each move
 * event centres the view on the finger. A release close to the press point counts as a click. The
 * latest position is stored in static fields, and any code can read it through getLastX and
 * getLastY.
 */
package com.pelsavio.virdroid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class BackHomeView extends View
{
    // last drop position of the view, shared across instances
    private static int lastX = 0xffff;
    /**
     * Both coordinates keep their starting value of 0xffff until some instance gets its first move
     * event. Reads before that return the starting value.
     */
    private static int lastY = 0xffff;

    private float touchSlop;
    private float downX;
    private float downY;
    private int cutoutTop = 0;

    public BackHomeView(Context context)
    {
        super(context);
        // The slop is 4 density-independent pixels, so on a screen with density 2.0 a release
        // within 8 px of the press is a click.
        touchSlop = 4 * getResources().getDisplayMetrics().density;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cutout offset is read once here, so later changes to the preference are not seen by
        // this instance.
        cutoutTop = prefs.getInt("cutout_top", 0);
    }

    private void updatePosition(MotionEvent evt)
    {
        Context context = this.getContext();
        Context appContext = context.getApplicationContext();
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        // This centres the view on the raw touch point. With width 100 and rawX 300, lp.x is 250;
        // lp.y is also moved up by cutoutTop. The cast requires the view to have been added with
        // WindowManager.LayoutParams.
        lp.x = (int) (evt.getRawX() - this.getWidth() / 2);
        lp.y = (int) (evt.getRawY() - this.getHeight() / 2) - cutoutTop;
        lastX = lp.x;
        lastY = lp.y;
        wm.updateViewLayout(this, lp);
    }

    public static int getLastX()
    {
        return lastX;
    }

    public static int getLastY()
    {
        return lastY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getRawX() - downX) < touchSlop
                        && Math.abs(event.getRawY() - downY) < touchSlop)
                {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition(event);
                break;
        }
        // Returning true claims the whole gesture, so the MOVE and UP events reach this method.
        return true;
    }
}
