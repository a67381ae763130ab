/*
 * Popup with two buttons. The share button builds a plain-text invitation from the doctor's name,
 * hospital and invitation code and opens the system chooser, and both buttons then close the
 * popup.
 */
package com.brirovik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.Doctor;

/**
 * 分享面板：分享把医生的邀请（姓名、医院、邀请码）交给系统的分享选择器，取消关闭面板。
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {
	private final Activity activity;
	private final Doctor doctor;

	public CustomShareBoard(Activity activity, Doctor doctor) {
		// A focusable popup as wide as the parent and as tall as its content.
		super(LayoutInflater.from(activity).inflate(R.layout.custom_board, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.activity = activity;
		this.doctor = doctor;
		getContentView().findViewById(R.id.wechat).setOnClickListener(this);
		getContentView().findViewById(R.id.btn_cancel).setOnClickListener(this);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wechat) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, doctor.getName() + "（" + doctor.getHospitalName() + "）邀请您使用，邀请码："
					+ doctor.getInvitationCode());
			// The chooser is titled with the app name, and the doctor's fields are joined as they
			// are, so a null one shows as "null".
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.app_name)));
		}
		// Runs for either button, so the popup also closes after sharing.
		dismiss();
	}
}
