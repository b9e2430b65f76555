/*
 * Draws a faint repeating text watermark as diagonal rows across the view. onDraw does nothing
 * until setWatermark stores the text and asks for a redraw.
 */
package com.pelsavio.virdroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class WatermarkView extends View {
    private String watermarkText;
    private Paint paint;
    private int rowSpacing;

    public WatermarkView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAlpha(32);
        paint.setTextSize(24*density);
        paint.setTextAlign(Paint.Align.CENTER);
        // Rows are 96 dp apart and the text is 24 dp high, with both scaled by screen density.
        rowSpacing = (int) (96*density);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the text is set.
        if (watermarkText == null) {
            return;
        }
        int height = canvas.getHeight();

        int x = canvas.getWidth()/2;
        int offset = 0;

        // Sixteen spaces, used to pad each row.
        String filledString = String.format("%16s", "");
        int filledStringLength = filledString.length();
        int rowOffsetStep = 8;
        for (int baseLine=rowSpacing; baseLine<height; baseLine += rowSpacing) {
            canvas.save();
            canvas.rotate(-45, x, baseLine);
            // offset grows by 8 per row, so offset%16 alternates 0 and 8. Row one is text plus 16
            // spaces, and row two is 8 spaces, text, then 8 spaces. This staggers the rows.
            String firstLine = filledString.substring(0, offset % filledStringLength) + watermarkText;
            String secondLine = firstLine + filledString.substring(0, filledStringLength - offset % filledStringLength);
            String multipleLine = secondLine;
            // Appends copies until about 160 characters are covered. With a 20-character row, i
            // runs 0 to 140 in eight steps, giving nine copies.
            for (int i=0; i<160; i+=secondLine.length()) {
                multipleLine += secondLine;
            }
            canvas.drawText(multipleLine, x, baseLine, paint);
            canvas.restore();
            offset+=rowOffsetStep;
        }
    }

    public void setWatermark(String watermarkText) {
        this.watermarkText = watermarkText;
        invalidate();
    }
}
