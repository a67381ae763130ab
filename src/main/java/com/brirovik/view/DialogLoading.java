/*
 * Untitled dialog showing the loading layout that the back key cannot cancel, so whatever shows it
 * must also dismiss it.
 */
package com.brirovik.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.brirovik.doctor.activity.R;

/**
 * 加载中对话框
 */
public class DialogLoading extends Dialog {

	public DialogLoading(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_dialogloading);
		setCancelable(false);
	}
}
