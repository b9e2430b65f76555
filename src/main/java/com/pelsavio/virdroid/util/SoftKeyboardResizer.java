/*
 * Shrinks an activity's first content child to the area the soft keyboard leaves visible.
 * assistActivity registers a global layout listener; on each layout pass whose visible frame
 * height differs from the last one, the child is set to the visible height when over a quarter of
 * the root view is hidden, else back to the root height. The listener keeps the instance
 * reachable.
 */
package com.pelsavio.virdroid.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {
	private View contentView;
	private FrameLayout.LayoutParams contentLayoutParams;
	private int previousHeight;

	public static void assistActivity(Activity activity) {
		new SoftKeyboardResizer(activity);
	}

	private SoftKeyboardResizer(Activity activity) {
		FrameLayout content = (FrameLayout) activity
				.findViewById(android.R.id.content);
		contentView = content.getChildAt(0);
		ViewTreeObserver viewTreeObserver = contentView
				.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						adjustForKeyboard();
					}
				});
		contentLayoutParams = (FrameLayout.LayoutParams) contentView
				.getLayoutParams();
	}

	private void adjustForKeyboard() {
		int visibleHeight = computeVisibleHeight();
		if (visibleHeight != previousHeight) {
			int height = contentView.getRootView().getHeight();
			int heightDifference = height - visibleHeight;
			// E.g. root 1920 and visible 1000: 920 hidden exceeds 480, so the height becomes 1000.
			if (heightDifference > height / 4) {
				contentLayoutParams.height = height - heightDifference;
			} else {
				contentLayoutParams.height = height;
			}
			contentView.requestLayout();
			previousHeight = visibleHeight;
		}
	}

	private int computeVisibleHeight() {
		Rect rect = new Rect();
		contentView.getWindowVisibleDisplayFrame(rect);
		return rect.bottom - rect.top;
	}
}
