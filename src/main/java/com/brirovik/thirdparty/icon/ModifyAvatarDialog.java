/*
 * Dialog that asks where a picture should come from. A subclass supplies the two actions, and all
 * three buttons in the layout are routed through onClick.
 */
package com.brirovik.thirdparty.icon;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.brirovik.doctor.activity.R;

/**
 * 选择图片来源的对话框：相册（doGoToImg）、拍照（doGoToPhone）或取消。
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	public ModifyAvatarDialog(Activity activity) {
		super(activity);
		setContentView(R.layout.gl_modify_avatar_choose_dialog);
		setTitle(R.string.gl_choose_title);
		findViewById(R.id.gl_choose_img).setOnClickListener(this);
		findViewById(R.id.gl_choose_phone).setOnClickListener(this);
		findViewById(R.id.gl_choose_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gl_choose_img:
			doGoToImg();
			break;
		case R.id.gl_choose_phone:
			doGoToPhone();
			break;
		// Any other id, which here means the cancel button, only closes the dialog. The two
		// picking branches leave it open, so closing it then is up to the subclass.
		default:
			dismiss();
		}
	}

	public abstract void doGoToImg();

	public abstract void doGoToPhone();
}
