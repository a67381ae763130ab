/*
 * Shows the discovery menu: a forum-notification row, community and prescription entries. The
 * notification row appears only when NotificationService holds notifications, and shows their
 * count; updateUnread repeats that check later. Clicks open the matching activities. The
 * prescription flows are started with request code 27, and the returned intent is forwarded to
 * ChatActivity to send the prescription.
 */
package com.brirovik.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.xgdemo.common.NotificationService;
import com.brirovik.doctor.activity.AppointmentActivity;
import com.brirovik.doctor.activity.ChatActivity;
import com.brirovik.doctor.activity.ForumListActivity;
import com.brirovik.doctor.activity.ForumMessageActivity;
import com.brirovik.doctor.activity.LoginActivity;
import com.brirovik.doctor.activity.PrescribePatientPickActivity;
import com.brirovik.doctor.activity.PrescriptionHistoryActivity;
import com.brirovik.doctor.activity.R;

public class DiscoverFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout communityRL;
	private RelativeLayout newMsgRL;
	private RelativeLayout prescriptionRL;
	private TextView messageTV;
	private TextView newMsgTV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover_items,
				container, false);
		newMsgRL = (RelativeLayout) view.findViewById(R.id.new_message_rl);
		communityRL = (RelativeLayout) view.findViewById(R.id.community_rl);
		prescriptionRL = (RelativeLayout) view
				.findViewById(R.id.prescription_rl);

		messageTV = (TextView) view.findViewById(R.id.message_tv);
		newMsgTV = (TextView) view.findViewById(R.id.new_msg_tv);

		newMsgRL.setOnClickListener(this);
		communityRL.setOnClickListener(this);
		prescriptionRL.setOnClickListener(this);
		// A count of 3 shows the row with the text "3条新消息"; a count of 0 hides it.
		int n = NotificationService.getInstance(getActivity()).getCount();
		if (n > 0) {
			newMsgRL.setVisibility(View.VISIBLE);
			newMsgTV.setText(n + "条新消息");
		} else {
			newMsgRL.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Relies on onCreateView having run, since it uses the views found there.
	 */
	public void updateUnread() {
		int cnt = NotificationService.getInstance(getActivity()).getCount();
		if (cnt > 0) {
			newMsgRL.setVisibility(View.VISIBLE);
			newMsgTV.setText(cnt + "条新消息");
		} else {
			newMsgRL.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Empty or cancelled results are ignored.
		if (data == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			// Reuses the returned intent to open LoginActivity, then finishes the host activity.
			data.setClass(getActivity(), LoginActivity.class);
			startActivity(data);
			getActivity().finish();
			break;
		case 27:
			// Reuses the intent returned by the prescription screens, with sendPrescription set,
			// to open the chat.
			data.setClass(getActivity(), ChatActivity.class);
			data.putExtra("sendPrescription", true);
			startActivity(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.message_tv:
		case R.id.new_message_rl:
			// Clears every stored notification before opening the message list, so the count reads
			// zero on return.
			NotificationService.getInstance(getActivity().getApplicationContext())
			.deleteAll();
			intent.setClass(getActivity(), ForumMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.clinic_rl:
			intent.setClass(getActivity(), AppointmentActivity.class);
			startActivity(intent);
			break;
		case R.id.community_rl:
			intent.setClass(getActivity(), ForumListActivity.class);
			startActivity(intent);
			break;
		case R.id.prescription_rl:
			intent.setClass(getActivity(), PrescribePatientPickActivity.class);
			startActivityForResult(intent, 27);
			break;
		case R.id.prescription_history_rl:
			intent.setClass(getActivity(), PrescriptionHistoryActivity.class);
			// An empty patient account is passed, and the shared request code 27 routes the result
			// into the chat as well.
			intent.putExtra("patientAccountNo", "");
			startActivityForResult(intent, 27);
			break;
		default:
			break;
		}
	}
}
