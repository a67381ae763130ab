package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.next;
import static com.brirovik.doctor.AppRun.nextForResult;
import static com.brirovik.doctor.AppRun.open;
import static com.brirovik.doctor.AppRun.returnResult;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.shown;
import static com.brirovik.doctor.AppRun.tapRow;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.brirovik.doctor.activity.ForumDetailActivity;
import com.brirovik.doctor.activity.ForumMessageActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.activity.ShowImageActivity;
import com.brirovik.model.Topic;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	private IndexActivity index;

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
		index = LoginTest.loginAndSync();
	}

	private Activity forum() {
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(2).performClick();
		waitFor("the discover tab", () -> shown(index.getWindow().getDecorView(), R.id.community_rl) != null);
		click(index, R.id.community_rl);
		Activity forum = next(index);
		AbsListView topics = forum.findViewById(R.id.listview);
		waitFor("the topics", () -> topics.getAdapter().getCount() == 2);
		return forum;
	}

	@Test
	public void aTopicPostedWithAPictureShowsFirstAndItsPictureIsServed() throws Exception {
		Activity forum = forum();
		click(forum, R.id.post_tv);
		Activity post = nextForResult(forum);
		type(post, R.id.content_et, "冬天手脚冰凉怎么调理比较好？");
		click(post, R.id.add_iv);
		ShadowDialog.getLatestDialog().findViewById(R.id.gl_choose_img).performClick();
		Intent pick = Shadows.shadowOf(post).getNextStartedActivityForResult().intent;
		File picture = new File(Environment.getExternalStorageDirectory(), "hands.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Shadows.shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppRun.GATEWAY.pageCall = "addTopicV2";
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		click(post, R.id.post_tv);
		waitFor("the failed post", () -> AppRun.GATEWAY.page == null && !ShadowDialog.getLatestDialog().isShowing());
		click(post, R.id.post_tv);
		waitFor("the post", () -> post.isFinishing());
		returnResult(post);
		AbsListView topics = forum.findViewById(R.id.listview);
		waitFor("the new topic", () -> topics.getAdapter().getCount() == 3);
		Topic first = (Topic) topics.getAdapter().getItem(0);
		assertEquals("冬天手脚冰凉怎么调理比较好？", first.getContent());
		assertEquals("王医生", text(row(topics, 0), R.id.name_tv));
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		try (InputStream in = new URL(AppRun.GATEWAY.url() + first.getPic1()).openStream()) {
			in.transferTo(served);
		}
		assertArrayEquals(Files.readAllBytes(picture.toPath()), served.toByteArray());

		tapRow(topics, 0);
		ForumDetailActivity detail = next(forum);
		AbsListView notes = detail.findViewById(R.id.listview);
		waitFor("the picture", () -> row(notes, 0).findViewById(R.id.pic_iv_1).getVisibility() == View.VISIBLE);
		row(notes, 0).findViewById(R.id.pic_iv_1).performClick();
		Activity shown = next(detail);
		assertEquals(ShowImageActivity.class, shown.getClass());
		android.graphics.drawable.Drawable image = ((ImageView) shown.findViewById(R.id.image)).getDrawable();
		assertEquals(8, ((android.graphics.drawable.BitmapDrawable) image).getBitmap().getWidth());
	}

	@Test
	public void textUnderTenCharactersIsNotPosted() {
		Activity forum = forum();
		click(forum, R.id.post_tv);
		Activity post = nextForResult(forum);
		type(post, R.id.content_et, "太短了");
		click(post, R.id.post_tv);
		assertEquals("发帖内容不得少于10个字符", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		assertEquals(2, AppRun.GATEWAY.data().getAsJsonArray("topics").size());
	}

	@Test
	public void aReplyNamingAUserReachesTheServerAndTurnsTheirTopicUnread() {
		AppRun.GATEWAY.data().getAsJsonArray("topics").get(1).getAsJsonObject().getAsJsonArray("replies").get(0)
				.getAsJsonObject().addProperty("nickName", "李$医生"); // a name with a replacement sign
		Activity forum = forum();
		tapRow(forum.findViewById(R.id.listview), 0);
		ForumDetailActivity detail = next(forum);
		AbsListView notes = detail.findViewById(R.id.listview);
		waitFor("the replies", () -> notes.getAdapter().getCount() == 2);
		type(detail, R.id.send_content, "@");
		assertEquals(1, notes.getAdapter().getCount());
		tapRow(notes, 0);
		type(detail, R.id.send_content, text(detail.getWindow().getDecorView(), R.id.send_content) + "同意，冬季宜温补");
		click(detail, R.id.send_btn);
		waitFor("the reply in the list", () -> notes.getAdapter().getCount() == 3);

		JsonObject mine = JsonParser.parseString(AppRun.post("getMyTopics", "fromAccountNo", "D002",
				"fromAccountType", "doctor", "pageSize", "20", "pageNumber", "1")).getAsJsonObject();
		JsonObject t2 = mine.getAsJsonArray("topics").get(0).getAsJsonObject();
		assertEquals("T2", t2.get("topicId").getAsString());
		assertEquals("N", t2.get("read").getAsString());
		JsonObject reply = AppRun.GATEWAY.data().getAsJsonArray("topics").get(1).getAsJsonObject()
				.getAsJsonArray("replies").get(1).getAsJsonObject();
		assertEquals("@李$医生 同意，冬季宜温补", reply.get("content").getAsString());
	}

	@Test
	public void aPushCountsOnTheDiscoverRowUntilItIsOpenedAndTheUnreadTopicIsRead() {
		AppRun.post("addReplyV2", "topicId", "T2", "content", "补充一句", "fromAccountNo", "D002", "fromAccountType", "doctor",
				"importantAccountNos", "");
		XGPushManager.onPush(index.getApplication(), "论坛消息", "李医生回复了你的帖子", "{}");
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(2).performClick();
		waitFor("the discover tab", () -> shown(index.getWindow().getDecorView(), R.id.new_message_rl) != null);
		assertEquals("1条新消息", text(index.getWindow().getDecorView(), R.id.new_msg_tv));
		click(index, R.id.new_message_rl);
		ForumMessageActivity messages = next(index);
		AppRun.pauseAndResume(index);
		assertEquals(View.GONE, index.findViewById(R.id.new_message_rl).getVisibility());
		AbsListView topics = messages.findViewById(R.id.listview);
		waitFor("the doctor's topics", () -> topics.getAdapter().getCount() == 2);
		ImageView mark = row(topics, 0).findViewById(R.id.read_icon);
		assertEquals(R.drawable.unread_bg_red, Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
		tapRow(topics, 0);
		assertTrue(next(messages) instanceof ForumDetailActivity);
		waitFor("the topic read", () -> AppRun.GATEWAY.data().getAsJsonArray("topics").get(1).getAsJsonObject()
				.getAsJsonArray("unreadFor").size() == 0);
	}

	@Test
	public void aReplyFromTheDetailShowsInTheTopicsCount() {
		Activity forum = forum();
		AbsListView topics = forum.findViewById(R.id.listview);
		String before = text(row(topics, 0), R.id.coment_tv);
		tapRow(topics, 0);
		ForumDetailActivity detail = nextForResult(forum);
		AbsListView notes = detail.findViewById(R.id.listview);
		waitFor("the replies", () -> notes.getAdapter().getCount() == 2);
		type(detail, R.id.send_content, "多喝热水，注意保暖");
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		click(detail, R.id.send_btn);
		waitFor("the failure", () -> "回复失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("多喝热水，注意保暖", text(detail.getWindow().getDecorView(), R.id.send_content));
		click(detail, R.id.send_btn);
		waitFor("the reply in the list", () -> notes.getAdapter().getCount() == 3);
		click(detail, R.id.toback);
		returnResult(detail);
		waitFor("the new count", () -> text(row(topics, 0), R.id.coment_tv).equals(String.valueOf(Integer.parseInt(before) + 1)));
	}

	@Test
	public void aPushAfterLoggingOutAndInAgainStillCountsOnDiscover() {
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(3).performClick();
		waitFor("the mine tab", () -> shown(index.getWindow().getDecorView(), R.id.account_rl) != null);
		click(index, R.id.account_rl);
		Activity account = nextForResult(index);
		click(account, R.id.account_button_left);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		returnResult(account);
		Activity login = LoginTest.login("D001", "123456");
		waitFor("the login", () -> login.isFinishing());
		index = next(login);
		XGPushManager.onPush(index.getApplication(), "论坛消息", "李医生回复了你的帖子", "{}");
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(2).performClick();
		waitFor("the discover tab", () -> shown(index.getWindow().getDecorView(), R.id.new_message_rl) != null);
		assertEquals("1条新消息", text(index.getWindow().getDecorView(), R.id.new_msg_tv));
	}
}
