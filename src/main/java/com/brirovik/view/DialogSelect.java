/*
 * Two-button confirm dialog filled from strings. The caller's single listener receives clicks from
 * both buttons and tells them apart by view id, and subclasses pass a different layout through the
 * protected constructor.
 */
package com.brirovik.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;

/**
 * 确认对话框：btn_true、btn_false 的点击交给调用方的监听器；ok、cancel 为null时保留布局上的文字。
 */
public class DialogSelect extends Dialog {

	public DialogSelect(Context context, String message, String title, String ok, String cancel,
			View.OnClickListener listener) {
		this(context, R.layout.widget_dialogselect, message, title, ok, cancel, listener);
	}

	protected DialogSelect(Context context, int layout, String message, String title, String ok, String cancel,
			View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Any layout passed here must contain tv_msg, tv_title, btn_true and btn_false, or the
		// lookups below return null and the calls on them fail.
		setContentView(layout);
		((TextView) findViewById(R.id.tv_msg)).setText(message);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		Button okButton = (Button) findViewById(R.id.btn_true);
		Button cancelButton = (Button) findViewById(R.id.btn_false);
		if (ok != null) {
			okButton.setText(ok);
		}
		if (cancel != null) {
			cancelButton.setText(cancel);
		}
		okButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
	}
}
