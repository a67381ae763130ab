/*
 * Plain LinearLayout subclass with the two standard constructors and no added behaviour.
 */
package com.brirovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout holding the forum post's pictures.
 */
public class MyLinearLayout4 extends LinearLayout {

	public MyLinearLayout4(Context context) {
		super(context);
	}

	public MyLinearLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
