/*
 * Opens a conversation with the account in the "userId" extra, signed in as the "loginname" from
 * the "data" preferences. onCreate takes the title from the local Patient table and, if asked,
 * first sends a prescription message carrying the order fields as attributes. It then registers
 * for new-message broadcasts. The receiver and the send button both rebuild the list through
 * showMessages, which reads every message of the conversation from the chat manager. onResume and
 * onPause tell the application which user is being chatted with, set to "" while the screen is not
 * in front.
 */
package com.brirovik.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.adapter.ChatMsgViewAdapter;
import com.brirovik.model.ChatMsgEntity;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Patient;
import com.brirovik.util.UtilDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 与一位患者的聊天：显示会话消息，发送文字；sendPrescription 为true时先把处方消息发给对方。
 */
public class ChatActivity extends BaseActivity {
	@ViewInject(id = R.id.toback, click = "click")
	private View backBtn;
	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView titleTV;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.et_sendmessage)
	private EditText mEditText;
	@ViewInject(id = R.id.btn_send, click = "click")
	private Button sendBtn;
	private String userId;
	private String mAccountNo;
	private ChatVO chatVO;
	private List<ChatMsgEntity> entities = new ArrayList<ChatMsgEntity>();
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Handed to the adapter so the adapter can ask for a redraw; it ignores the message contents
	 * and just refreshes the list.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mAdapter.notifyDataSetChanged();
		}
	};
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other conversations are ignored, and only a message from this patient
			// rebuilds the list.
			if (userId.equals(intent.getStringExtra("from"))) {
				showMessages();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		mAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		chatVO = new ChatVO();
		chatVO.setPatientAccountNo(userId);
		chatVO.setDoctorAccountNo(mAccountNo);
		titleTV.setText(userId);
		// The title starts as the account number and is replaced by the full name of a matching
		// local patient; if several rows match, the last one wins.
		for (Patient p : FinalDb.create(MyApplication.getInstance()).findAllByWhere(Patient.class, null)) {
			if (userId.equals(p.getAccountNo()) && p.getFullName() != null) {
				titleTV.setText(p.getFullName());
			}
		}
		mAdapter = new ChatMsgViewAdapter(this, entities, handler, 0);
		mListView.setAdapter(mAdapter);
		// The prescription message goes out before the receiver is registered and before the list
		// is first built.
		if (intent.getBooleanExtra("sendPrescription", false)) {
			EMMessage message = createMessage("我为您开了处方，订单号：" + intent.getStringExtra("orderNo"));
			message.setAttribute("is_prescription", true);
			message.setAttribute("patientPrescriptionId", intent.getStringExtra("patientPrescriptionId"));
			message.setAttribute("orderNo", intent.getStringExtra("orderNo"));
			message.setAttribute("drugType", intent.getStringExtra("drugType"));
			EMChatManager.getInstance().sendMessage(message, null);
		}
		// Registered here and released in onDestroy, so updates keep arriving while the screen is
		// paused.
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		registerReceiver(newMessageReceiver, filter);
		showMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.getInstance().setCurrentChatTo(userId);
	}

	@Override
	protected void onPause() {
		MyApplication.getInstance().setCurrentChatTo("");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(newMessageReceiver);
		super.onDestroy();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_send:
			// The text is trimmed, so input made only of whitespace sends nothing and leaves the
			// field as it is.
			String text = mEditText.getText().toString().trim();
			if (text.length() > 0) {
				EMChatManager.getInstance().sendMessage(createMessage(text), null);
				mEditText.setText("");
				showMessages();
			}
			break;
		}
	}

	private EMMessage createMessage(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setFrom(mAccountNo);
		message.setTo(userId);
		return message;
	}

	/** 显示会话的全部消息并清零未读数 */
	private void showMessages() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(userId);
		// Opening or refreshing the conversation counts all of its messages as read.
		conversation.resetUnreadMsgCount();
		// Both adapter collections are emptied before refilling, so each call rebuilds the list
		// from scratch instead of appending duplicates.
		mAdapter.emptyList();
		mAdapter.emptyMap();
		for (EMMessage m : conversation.getAllMessages()) {
			Date date = new Date(m.getMsgTime());
			// Messages without a text body are shown with empty text.
			String text = m.getBody() instanceof TextMessageBody ? ((TextMessageBody) m.getBody()).getMessage() : "";
			// Direction maps to 0 for messages this device sent and 1 for received ones. Date and
			// time are two renderings of the same message timestamp.
			mAdapter.addItem(new ChatMsgEntity(m.getFrom(), UtilDate.formateDateToString(date, UtilDate.DATE_EN),
					UtilDate.formateDateToString(date, UtilDate.TIME_EN), text,
					m.direct == EMMessage.Direct.SEND ? 0 : 1, "text", m.getFrom(), m.getTo(), m.getMsgId(), chatVO));
		}
		mAdapter.notifyDataSetChanged();
		// Scrolls to the newest message; when there are no messages the index passed is -1.
		mListView.setSelection(entities.size() - 1);
	}
}
