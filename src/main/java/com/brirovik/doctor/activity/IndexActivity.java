/*
 * Hosts the four main tabs and the unread badge. A checked radio button's child index picks the
 * fragment at the same index, so the order of the buttons must match the fragments array. showTab
 * adds each fragment on first use and afterwards only hides and shows it, which keeps fragment
 * state between tabs. The badge is recounted from every conversation on resume and on each
 * new-message broadcast, and the discover tab is asked to refresh its own count on resume.
 */
package com.brirovik.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.tencent.android.tpush.XGPushManager;
import com.brirovik.doctor.fragment.AccountFragment;
import com.brirovik.doctor.fragment.ChatListFragment;
import com.brirovik.doctor.fragment.DiscoverFragment;
import com.brirovik.doctor.fragment.PatientListFragment;

/**
 * 主界面：会话、患者、发现、我的 四个页签。
 */
public class IndexActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
	/** 账号在别处登录时为true；应用中暂无设置它的地方。 */
	public boolean isConflict = false;
	private Fragment[] fragments;
	/**
	 * Index of the tab on screen; -1 until the first tab is shown.
	 */
	private int current = -1;
	private RadioGroup radioGroup;
	private TextView unreadTV;
	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnread();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index);
		fragments = new Fragment[] { new ChatListFragment(), new PatientListFragment(), new DiscoverFragment(),
				new AccountFragment() };
		unreadTV = (TextView) findViewById(R.id.unread_iv);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(this);
		// Checking the first button fires onCheckedChanged, which shows the first tab, so the
		// listener must already be set.
		radioGroup.check(radioGroup.getChildAt(0).getId());
		registerReceiver(newMessageReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
		XGPushManager.registerPush(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(newMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// indexOfChild returns -1 when the id is not a direct child of the group, and showTab
		// ignores that.
		showTab(group.indexOfChild(group.findViewById(checkedId)));
	}

	private void showTab(int index) {
		// Returning early for the tab already shown avoids an empty transaction when a button is
		// checked again.
		if (index == current || index < 0) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			ft.hide(fragments[current]);
		}
		if (fragments[index].isAdded()) {
			ft.show(fragments[index]);
		} else {
			ft.add(R.id.realtabcontent, fragments[index]);
		}
		ft.commit();
		current = index;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnread();
		// fragments[2] is the discover tab, and it is only called once it has been added.
		if (fragments[2].isAdded()) {
			((DiscoverFragment) fragments[2]).updateUnread();
		}
	}

	/** 刷新未读消息数角标 */
	public void updateUnread() {
		int count = 0;
		// Adds up the unread counts of all conversations; counts of 2 and 3 give a badge of 5.
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		if (count > 0) {
			unreadTV.setText(String.valueOf(count));
			unreadTV.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the layout.
			unreadTV.setVisibility(View.INVISIBLE);
		}
	}
}
