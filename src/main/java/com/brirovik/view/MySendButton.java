package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The send button of the forum reply bar.
 */
public class MySendButton extends Button {

	public MySendButton(Context context) {
		super(context);
	}

	/**
	 * This constructor is used when inflating from layout XML.
	 */
	public MySendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
