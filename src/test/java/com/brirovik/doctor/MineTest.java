/*
 * Covers the fourth tab of the main screen: the doctor card and profile, the balance and its log,
 * the appointments by day, and sharing. Each test starts after a gateway reset and loginAndSync,
 * and setUp opens the tab and waits until the share text is shown. Several tests set GATEWAY.page
 * to an error page so that a request fails. They then wait for page to return to null before
 * checking how the screen copes.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.next;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.shown;
import static com.brirovik.doctor.AppRun.tapRow;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
	private IndexActivity index;

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
		index = LoginTest.loginAndSync();
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(3).performClick();
		waitFor("the mine tab", () -> shown(index.getWindow().getDecorView(), R.id.share_text) != null);
	}

	@Test
	public void theCardAndProfileShowTheDoctorAndTheInvitation() {
		// The name view is looked up twice because shown first finds it among the displayed views,
		// and text then reads from that view.
		assertEquals("王医生", text(shown(index.getWindow().getDecorView(), R.id.doctor_detail_tv_fullname), R.id.doctor_detail_tv_fullname));
		assertEquals("邀请患者获10元奖励,邀请码:INV8801", text(index.getWindow().getDecorView(), R.id.share_text));
		click(index, R.id.account_rl);
		// Removing D001's stored update time makes the profile screen refresh from the server. The
		// error page set next makes that refresh fail, yet the description is still expected.
		index.getSharedPreferences("data", 0).edit().remove("doctorupdatedateD001").commit(); // a day later
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		Activity profile = next(index);
		waitFor("the failed refresh", () -> AppRun.GATEWAY.page == null);
		waitFor("the profile", () -> text(profile.getWindow().getDecorView(), R.id.doctor_detail_tv_desc).length() > 0);
		assertEquals("擅长脾胃病的中医调理。", text(profile.getWindow().getDecorView(), R.id.doctor_detail_tv_desc));
	}

	@Test
	public void theBalanceAndItsLog() {
		click(index, R.id.balance_rl);
		Activity balance = next(index);
		// The balance must match exactly, including the currency sign and the space after it.
		waitFor("the balance", () -> text(balance.getWindow().getDecorView(), R.id.balance_tv).equals("￥ 1280.50"));
		click(balance, R.id.detail_rl);
		Activity log = next(balance);
		AbsListView entries = log.findViewById(R.id.listview);
		waitFor("the log", () -> entries.getAdapter().getCount() == 3);
		assertEquals("提现", text(row(entries, 1), R.id.balance_detail_name));
		assertEquals("余额：1080.50", text(row(entries, 1), R.id.balance_detail_balance));
	}

	@Test
	public void aDaysAppointmentsShowUnderTheirHospital() {
		click(index, R.id.appoint_rl);
		Activity appointments = next(index);
		AbsListView days = appointments.findViewById(R.id.gridview);
		AbsListView list = appointments.findViewById(R.id.listview);
		// The day strip has seven cells, and the first carries the today label.
		assertEquals(7, days.getAdapter().getCount());
		assertEquals("今天", text(row(days, 0), R.id.day_tv));
		tapRow(days, 1);
		waitFor("the appointments", () -> list.getAdapter().getCount() == 3);
		assertEquals("市人民医院", text(row(list, 0), R.id.time_tv));
		assertEquals("张三", text(row(list, 1), R.id.textview_2));
		assertEquals("A102#", text(row(list, 2), R.id.textview_1));
		tapRow(days, 2);
		// Day 2 has no appointments, so the list must empty instead of keeping day 1's rows.
		waitFor("an empty day", () -> list.getAdapter().getCount() == 0);
		tapRow(days, 1);
		// Asserted without waiting, so going back to day 1 must show its three entries at once.
		assertEquals(3, list.getAdapter().getCount());
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		tapRow(days, 3);
		waitFor("the failed fetch", () -> AppRun.GATEWAY.page == null);
		// A failed fetch for day 4 must leave the list empty, not showing the previous day.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void shareOffersTheInvitationCode() {
		click(index, R.id.share_rl);
		// The share board is a popup window, taken as the latest popup the application shadow
		// recorded.
		PopupWindow board = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		board.getContentView().findViewById(R.id.wechat).performClick();
		Intent chooser = Shadows.shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent's text
		// must hold the invitation code.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("INV8801"));
	}
}
