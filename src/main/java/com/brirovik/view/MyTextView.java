package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView of the forum and balance screens.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the text size so that a line holds about n characters across the screen's width. */
	public void setTextScale(int n) {
		float density = getResources().getDisplayMetrics().density;
		// The value is in sp, so a font scale other than 1 changes the fit. For example, 1080 px
		// at density 3 with n 18 gives 20. n must be positive.
		setTextSize(getResources().getDisplayMetrics().widthPixels / (n * density));
	}
}
