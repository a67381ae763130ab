package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.open;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.doctor.activity.ChatActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.util.UtilDate;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private IndexActivity index;
	private ListView list;

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
		index = LoginTest.loginAndSync();
		list = index.findViewById(R.id.open_city_lv);
		waitFor("the conversations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
	}

	@Test
	public void incomingMessageNotifiesAndComesFirstUntilRead() {
		assertEquals("李四", text(row(list, 0), R.id.chat_list_tv_fullname));
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody("我头疼"));
		message.setFrom("P001");
		message.setTo("D001");
		EMChatManager.getInstance().deliver(message);
		waitFor("the conversation to move up", () -> "张三".equals(text(row(list, 0), R.id.chat_list_tv_fullname)));
		assertEquals("1", text(row(list, 0), R.id.chat_list_new_message_iv));
		assertEquals("我头疼", text(row(list, 0), R.id.chat_list_tv_last_message));
		assertEquals("1", ((TextView) index.findViewById(R.id.unread_iv)).getText().toString());
		NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(Shadows.shadowOf(nm).getNotification(11));

		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = AppRun.next(index);
		assertEquals("张三", ((TextView) chat.findViewById(R.id.chat_tv_tousername)).getText().toString());
		assertEquals(3, ((ListView) chat.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(0, EMChatManager.getInstance().getConversation("P001").getUnreadMsgCount());
	}

	@Test
	public void textSentFromChatIsShownAndStored() {
		ChatActivity chat = open(new android.content.Intent("com.brirovik.doctor.activity.chat").putExtra("userId", "P002"));
		type(chat, R.id.et_sendmessage, "请多喝水");
		click(chat, R.id.btn_send);
		ListView messages = chat.findViewById(R.id.listview);
		assertEquals(2, messages.getAdapter().getCount());
		EMChatManager.getInstance().loadAllConversations();
		EMConversation stored = EMChatManager.getInstance().getConversation("P002");
		assertEquals("txt:\"请多喝水\"", stored.getLastMessage().getBody().toString());
		assertEquals("P002", stored.getLastMessage().getTo());
	}

	@Test
	public void slidingARowLeftShowsDeleteWhichRemovesTheConversation() {
		View first = row(list, 0);
		float y = first.getTop() + first.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 200, y, 0));
		View delete = first.findViewById(R.id.item_right);
		assertEquals(135, delete.getWidth());
		assertEquals(135, first.getScrollX());
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("P002"));
		EMChatManager.getInstance().loadAllConversations();
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("P002"));
	}

	@Test
	public void aNewSendersChatStaysWhenTheirDetailsCannotBeFetched() {
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody("医生您好"));
		message.setFrom("P005");
		message.setTo("D001");
		EMChatManager.getInstance().deliver(message);
		waitFor("the failed fetch", () -> AppRun.GATEWAY.page == null);
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		AppRun.pauseAndResume(index);
		waitFor("the refresh", () -> AppRun.GATEWAY.page == null);
		waitFor("its failure", () -> { Thread.sleep(300); return true; });
		assertTrue(EMChatManager.getInstance().getAllConversations().containsKey("P005"));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("", text(row(list, 0), R.id.chat_list_tv_fullname));
		assertEquals("医生您好", text(row(list, 0), R.id.chat_list_tv_last_message));
	}

	@Test
	public void ageCountsWhetherThisYearsBirthdayHasPassed() {
		Calendar before = Calendar.getInstance();
		before.add(Calendar.YEAR, -30);
		before.add(Calendar.DAY_OF_MONTH, 1);
		Calendar after = Calendar.getInstance();
		after.add(Calendar.YEAR, -30);
		after.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(29, UtilDate.getAge(before.getTime()));
		assertEquals(30, UtilDate.getAge(after.getTime()));
	}

	@Test
	public void aChatReadAfterAllConversationsWereDeletedShowsNoUnreadCount() {
		row(list, 0).findViewById(R.id.item_right).performClick();
		row(list, 0).findViewById(R.id.item_right).performClick();
		assertEquals(0, list.getAdapter().getCount());
		AppRun.pauseAndResume(index);
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody("在吗"));
		message.setFrom("P001");
		message.setTo("D001");
		EMChatManager.getInstance().deliver(message);
		waitFor("the new conversation", () -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chat_list_new_message_iv).getVisibility());
		open(new android.content.Intent("com.brirovik.doctor.activity.chat").putExtra("userId", "P001"));
		AppRun.pauseAndResume(index);
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.chat_list_new_message_iv).getVisibility());
	}

	@Test
	public void eachSendersAlertOpensThatSendersChat() {
		NotificationManager nm = (NotificationManager) index.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String from : new String[] { "P001", "P002" }) {
			EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody("你好"));
			message.setFrom(from);
			message.setTo("D001");
			EMChatManager.getInstance().deliver(message);
			waitFor("the alert", () -> EMChatManager.getInstance().getConversation(from).getUnreadMsgCount() == 1);
			Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(11).contentIntent).getSavedIntent();
			assertEquals(from, tap.getStringExtra("userId"));
		}
	}
}
