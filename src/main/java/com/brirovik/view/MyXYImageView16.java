package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A small ImageView of the forum post screen (a delete mark).
 */
public class MyXYImageView16 extends ImageView {

	public MyXYImageView16(Context context) {
		super(context);
	}

	/**
	 * This constructor is the one used when inflating from layout XML.
	 */
	public MyXYImageView16(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
