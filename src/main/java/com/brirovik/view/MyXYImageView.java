package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView of the forum post screen.
 */
public class MyXYImageView extends ImageView {

	public MyXYImageView(Context context) {
		super(context);
	}

	/**
	 * This constructor is used when inflating from layout XML.
	 */
	public MyXYImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
