package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView of the forum screens (a writer's name).
 */
public class MyPaddingTextViewTop extends MyTextView {

	public MyPaddingTextViewTop(Context context) {
		super(context);
	}

	/**
	 * This constructor is used when inflating from layout XML.
	 */
	public MyPaddingTextViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
