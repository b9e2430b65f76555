/*
 * Animated row of dots drawn from two themed drawables: dots up to activeIndex use the active
 * drawable and later ones use the inactive one, so the row fills from left to right. start() posts
 * a runnable on the view's Handler. The runnable moves activeIndex forward modulo dotCount,
 * redraws, and posts itself again after interval milliseconds. stop() and detaching from the
 * window remove it. onMeasure sizes the view to fit all dots plus padding.
 */
package com.pelsavio.virdroid.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.vmi.android.R;

public class DotProgressBar extends View {
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;
    private Handler handler;
    /**
     * Posts itself again after each redraw, so ticking lasts until its callbacks are removed; with
     * dotCount 0 it keeps redrawing but never moves the index.
     */
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            if (dotCount != 0) {
                activeIndex = (activeIndex + 1) % dotCount;
            }
            invalidate();
            handler.postDelayed(tickRunnable, interval);
        }
    };
    private int offset;
    private final float spacing, dotWidth;
    private int dotCount, activeIndex;
    private final int interval;

    private Paint paint;

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.DotProgressBar,
                0, 0);
        
        handler = new Handler();
        offset = 0;
        try {
            activeDrawable = a.getDrawable(R.styleable.DotProgressBar_activeDrawable);
            inactiveDrawable = a.getDrawable(R.styleable.DotProgressBar_inactiveDrawable);

            dotCount = a.getInteger(R.styleable.DotProgressBar_dotCount, 0);
            spacing = a.getDimensionPixelSize(R.styleable.DotProgressBar_spacing, 10);

            // Both drawable attributes must be set, since their intrinsic widths are read here;
            // the wider one becomes the square cell used for every dot.
            dotWidth = Math.max(activeDrawable.getIntrinsicWidth(), inactiveDrawable.getIntrinsicWidth()); 
            activeIndex = a.getInteger(R.styleable.DotProgressBar_activeIndex, 0);
            interval = a.getInt(R.styleable.DotProgressBar_interval, 500);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        } finally {
            a.recycle();
        }
    }

    public void start() {
        // Set to -1 so the first tick wraps it to 0 and lights one dot; removing pending callbacks
        // first keeps a repeated start() from running two tick chains.
        activeIndex = -1;
        handler.removeCallbacks(tickRunnable);
        handler.post(tickRunnable);
    }
    
    /**
     * Leaves activeIndex where it was, so the last filled state stays on screen.
     */
    public void stop() {
        handler.removeCallbacks(tickRunnable);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A bar whose screen goes away without stop() stops ticking too.
        handler.removeCallbacks(tickRunnable);
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i <= activeIndex; i++) {
            // offset is only ever 0 here; each dot sits half a spacing in and then steps by
            // spacing + dotWidth, so 20px dots with 10px spacing start at 5, 35 and 65.
            int bmpLeft = (int) (getPaddingLeft() + offset + spacing / 2 + i * (spacing + dotWidth));
            activeDrawable.setBounds(bmpLeft, getPaddingTop(), (int) (bmpLeft + dotWidth), getPaddingTop() + (int) dotWidth);
            activeDrawable.draw(canvas);
        }

        for (int i = activeIndex + 1; i < dotCount; i++) {
            int bmpLeft = (int) (getPaddingLeft() + offset + spacing / 2 +  i * (spacing + dotWidth));

            inactiveDrawable.setBounds(bmpLeft, getPaddingTop(), (int) (bmpLeft + dotWidth), getPaddingTop() + (int) dotWidth);
            inactiveDrawable.draw(canvas);
        }

    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom() + (int) dotWidth;
        // Ignores the parent's measure spec. Each dot has half a spacing on either side, so 5 dots
        // of 20px with 10px spacing give 100 + 50 = 150px, plus padding.
        int width = getPaddingLeft() + getPaddingRight() + (int) dotWidth * dotCount + (int) spacing * dotCount;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
