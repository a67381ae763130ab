/*
 * Both buttons share click, and only the confirm button sets RESULT_OK before finishing, so the
 * caller gets the default RESULT_CANCELED on cancel or back.
 */
package com.brirovik.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 底部确认框：确定返回 RESULT_OK，取消直接关闭。
 */
public class BottomDialogActivity extends BaseActivity {
	@ViewInject(id = R.id.bottom_btn, click = "click")
	private Button bottomBtn;
	@ViewInject(id = R.id.cancel_btn, click = "click")
	private Button cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_dialog);
	}

	public void click(View v) {
		if (v.getId() == R.id.bottom_btn) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
