/*
 * Plain ImageView subclass with the two standard constructors and no added behaviour.
 */
package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for a forum topic's picture.
 */
public class MyForumImageView extends ImageView {

	public MyForumImageView(Context context) {
		super(context);
	}

	public MyForumImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
