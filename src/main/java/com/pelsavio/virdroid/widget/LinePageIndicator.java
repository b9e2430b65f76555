/*
 * Page indicator drawn as a row of short horizontal lines, one per page, with the current page's
 * line in its own paint. The constructor reads colors, sizes, stroke width, centering and
 * background from styled attributes, falling back to resource defaults. measureWidth and
 * measureHeight size the view from page count, line and gap widths and stroke width under the
 * parent's measure spec. onDraw places the lines along the vertical center. Page count and current
 * page are plain setters that take effect on the next measure or draw.
 */
package com.pelsavio.virdroid.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.pelsavio.vmi.android.R;

public class LinePageIndicator extends View{
	private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int pageCount;
	private int currentPage;
	
	private boolean centered;
	private float lineWidth;
	private float gapWidth;
	
	public LinePageIndicator(Context context, AttributeSet attrs){
		// Passes the indicator style attribute as defStyle, so theme-level style values apply
		// before the resource defaults.
		this(context, attrs, R.attr.vpiLinePageIndicatorStyle);
	}
	
	public LinePageIndicator(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		final Resources res = getResources();
		final int defaultLineSelectedColor 
			= res.getColor(R.color.default_line_indicator_selected_color);
		final int defaultLineUnselectedColor 
			= res.getColor(R.color.default_line_indicator_unselected_color);
		final float defaultLineWidth 
			= res.getDimension(R.dimen.default_line_indicator_line_width);
		final float defaultGapWidth
			= res.getDimension(R.dimen.default_line_indicator_gap_width);
		final float defaultStrokeWidth 
			= res.getDimension(R.dimen.default_line_indicator_stroke_width);
		final boolean defaultCentered = res.getBoolean(R.bool.default_line_indicator_centered);
		
		//Retrieve style attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.LinePageIndicator, defStyle, 0);
		
		centered = a.getBoolean(R.styleable.LinePageIndicator_centered, defaultCentered);
		lineWidth = a.getDimension(R.styleable.LinePageIndicator_lineWidth, defaultLineWidth);
		gapWidth = a.getDimension(R.styleable.LinePageIndicator_gapWidth, defaultGapWidth);
		// Goes through setStrokeWidth so both paints share one width; measureHeight reads it from
		// selectedPaint alone.
		setStrokeWidth(a.getDimension(R.styleable.LinePageIndicator_strokeWidth, defaultStrokeWidth));
		unselectedPaint.setColor(a.getColor(R.styleable.LinePageIndicator_unselectedColor, defaultLineUnselectedColor));
		selectedPaint.setColor(a.getColor(R.styleable.LinePageIndicator_selectedColor, defaultLineSelectedColor));
		
		// Applied only when the attribute is set, so a missing attribute keeps the current
		// background.
		Drawable background = a.getDrawable(R.styleable.LinePageIndicator_android_background);
		if(background != null){
			setBackgroundDrawable(background);
		}
		
		a.recycle();
	}
	
	private int measureWidth(int measureSpec) {
		int result;
		
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		if(specMode == View.MeasureSpec.EXACTLY){
			//We were told how big to be;
			result = specSize;
		}else{
			//Calculate the desired width
			int count = this.pageCount;
			float lineWidth = this.lineWidth;
			float gapWidth = this.gapWidth;
			float paddingLeft = getPaddingLeft();
			float paddingRight = getPaddingRight();
			
			// For 3 pages with 12px lines, 4px gaps and no padding this is 36 + 8 = 44, rounded up
			// to whole pixels.
			float desiredWidth = count * lineWidth + (count -1)* gapWidth + paddingLeft + paddingRight;
			result = (int) Math.ceil(desiredWidth);
			//Respect AT_MOST value if that is what is called for by measureSpec
			if(specMode == View.MeasureSpec.AT_MOST){
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		if(specMode == View.MeasureSpec.EXACTLY){
			//we were told how big to be
			result = specSize;
		}else{
			//Measure the height
			float strokeWidth = selectedPaint.getStrokeWidth();
			float paddingTop = getPaddingTop();
			float paddingBottom = getPaddingBottom();
			// Lines are one stroke tall, so the height is the stroke width plus vertical padding.
			float desiredHeight = strokeWidth + paddingTop + paddingBottom;
			result = (int) Math.ceil(desiredHeight);
			//Respect AT_MOST value if that is what is called for by measureSpec
			if(specMode == View.MeasureSpec.AT_MOST){
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(pageCount == 0){
			return;
		}
		
		final float lineWidth = this.lineWidth;
		final float gapWidth = this.gapWidth;
		
		final float stride = lineWidth + gapWidth;
		// Total span of the lines and the gaps between them: 3 pages of 12px with 4px gaps give 3
		// * 16 - 4 = 44.
		final float measuredWidth = (pageCount * stride) - gapWidth;
		
		final float paddingTop = getPaddingTop();
		final float paddingLeft = getPaddingLeft();
		final float paddingRight = getPaddingRight();
		final float paddingBottom = getPaddingBottom();
		
		final float top = paddingTop + ((getHeight() - paddingTop - paddingBottom) / 2.0f);
		float left = paddingLeft;
		if(centered){
			// Shifts the row so its span is centered in the content area: a 100px-wide view with
			// no padding and a 44px span starts at 50 - 22 = 28.
			left += ((getWidth() - paddingLeft - paddingRight) / 2.0f) - (measuredWidth / 2.0f);
		}
		
		for(int i =0; i<pageCount; i++){
			final float start = left + (i * (lineWidth + gapWidth));
			// A currentPage outside 0..pageCount-1 leaves every line unselected.
			Paint line = (i == currentPage)? selectedPaint: unselectedPaint;	
			canvas.drawLine(start, top, start + lineWidth, top, line);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Stores the value without invalidating, so it shows on the next draw.
	 */
	public void setCurrentPage(int page) {
		currentPage = page;
	}
	public void setPageCount(int count){
		pageCount = count;
	}
	
	public void setStrokeWidth(float width){
		selectedPaint.setStrokeWidth(width);
		unselectedPaint.setStrokeWidth(width);
		invalidate();
	}
}
