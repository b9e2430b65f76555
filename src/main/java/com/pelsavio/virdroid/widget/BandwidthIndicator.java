/*
 * Shows a bandwidth reading as a row of equal bars, lighting a share of them in a caller-given
 * color and the rest in gray. updateBandwidth turns a raw value into a level from 1 to 10 on a
 * base-3 log scale and asks for a redraw. onMeasure sets how many bars fit across the width, and
 * onDraw lights barCount * level / 10 of them, so no bars appear until a measure pass has run.
 */
package com.pelsavio.virdroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class BandwidthIndicator extends View {
    
    private final int barWidth;// 24dp
    private final int barHeight;// 12dp
    private final int barGap;// 4dp
    
    /**
     * Level from 1 to 10 set by updateBandwidth; it stays 0 until the first update, which lights
     * no bars.
     */
    private int level;
    
    private int barCount;
    
    private int activeColor;
    
    private Paint paint = new Paint();

    public BandwidthIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.FILL);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.barWidth = (int) (24 * metrics.density);
        this.barHeight = (int) (12 * metrics.density);
        this.barGap = (int) (4 * metrics.density);
    }

    /**
     * Divides by 1024, takes log base 3, subtracts 4 and doubles: 248832 gives 243, log3 of 5, (5
     * - 4) * 2 = 2, so level 2. Zero or negative input gives a non-finite score whose int cast is
     * at or below 0, so it becomes level 1.
     */
    public void updateBandwidth(double val, int color){
        Log.d("BandwidthIndicator", "updateBandwidth() val: " + val);
        val = val / 1024;
        double score = Math.log10(val)/Math.log10(3);
        score = (score - 4) * 2;
        Log.d("BandwidthIndicator", "updateBandwidth() score: " + score);
        level = (int) score;

        if (level <= 0) {
            level = 1;
        } else if (score > 10) {
            level = 10;
        }
        activeColor = color;
        this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With 4 bars at level 1 this is 0.4, which the branch below raises to one bar; level 10
        // lights every bar.
        float activeFraction = (float) this.barCount * level / 10;
        int activeNum;

        // Any non-zero fraction lights at least one bar
        if (activeFraction > 0 && activeFraction < 1) {
            activeNum = 1;
        } else {
            activeNum = (int) activeFraction;
        }

        Log.d("BandwidthIndicator", "onDraw() activeNum: " + activeNum);

        paint.setColor(activeColor);
        for(int i = 0; i < activeNum; ++i){
            int left = (barWidth + barGap) * i;
            canvas.drawRect(left, 0, left + barWidth, 0 + barHeight, paint);
        }
        
        paint.setColor(android.graphics.Color.GRAY);
        for(int i = activeNum; i < barCount; ++i){
            int left = (barWidth + barGap) * i;
            canvas.drawRect(left, 0, left + barWidth, 0 + barHeight, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        
        // Uses the full spec size whatever its mode; at density 1 the stride is 28px, so 300px
        // holds 10 bars.
        this.barCount = width / (barWidth + barGap);
        Log.d("BandwidthIndicator", "onMeasure() mAllNum: " + this.barCount);
    }

}
