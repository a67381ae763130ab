/*
 * The same confirm dialog as DialogSelect, built from the widget_dialogselect_2 layout, which must
 * hold the same four view ids.
 */
package com.brirovik.view;

import android.content.Context;
import android.view.View;

import com.brirovik.doctor.activity.R;

/**
 * 确认对话框（widget_dialogselect_2 布局），用法同 DialogSelect。
 */
public class DialogSelect_2 extends DialogSelect {

	public DialogSelect_2(Context context, String message, String title, String ok, String cancel,
			View.OnClickListener listener) {
		super(context, R.layout.widget_dialogselect_2, message, title, ok, cancel, listener);
	}
}
