package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView of a title bar (the back arrow).
 */
public class TitleImageView extends ImageView {

	public TitleImageView(Context context) {
		super(context);
	}

	public TitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
