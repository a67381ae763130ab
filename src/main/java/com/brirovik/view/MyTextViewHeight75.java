package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView of the forum message list (a topic's text).
 */
public class MyTextViewHeight75 extends MyTextView {

	public MyTextViewHeight75(Context context) {
		super(context);
	}

	/**
	 * This constructor is used when inflating from layout XML.
	 */
	public MyTextViewHeight75(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
