/*
 * Robolectric tests that drive the doctor app's prescribing screens against the AppRun gateway,
 * then check what the gateway stored and which chat message reached patient P004. Each test starts
 * from a reset gateway and a fresh login. The helpers walk the screens in order: prescribeFor
 * reaches the prescribing screen, searchAndAdd and setAmount fill the drug list, and signAndSend
 * signs. The tests collect the screens that wait for a result in a chain list, in the order they
 * opened, so signAndSend hands results back newest first.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.nextForResult;
import static com.brirovik.doctor.AppRun.returnResult;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.tapRow;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.brirovik.doctor.activity.ChatActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.PrescribeActivity;
import com.brirovik.doctor.activity.PrescribeLastConfirmActivity;
import com.brirovik.doctor.activity.PrescribeAdjustActivity;
import com.brirovik.doctor.activity.PrescribeConfirmActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.activity.SignatureActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrescribeTest {
	/**
	 * Main screen after login; prescribeFor and signAndSend start from it and end on it.
	 */
	private IndexActivity index;

	@Before
	public void setUp() {
		// The reset comes before the login so every test starts from the same gateway data,
		// including an empty patientPrescriptions list that lastPrescription reads later.
		AppRun.GATEWAY.reset();
		index = LoginTest.loginAndSync();
	}

	/** Discover → 开处方 → the patient 陈晨 (P004) → the prescribing screen. */
	static PrescribeActivity prescribeFor(IndexActivity index, List<Activity> chain) {
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(2).performClick();
		// The tab click goes through the RadioGroup, so the discover content may appear later; the
		// test polls until the prescription row is shown rather than clicking it at once.
		waitFor("the discover tab", () -> AppRun.shown(index.getWindow().getDecorView(), R.id.prescription_rl) != null);
		click(index, R.id.prescription_rl);
		Activity pick = nextForResult(index);
		AbsListView patients = pick.findViewById(R.id.doctor_list);
		// The picker must show all six patients before a row is tapped; position 2 is the third
		// row.
		waitFor("the patients", () -> patients.getAdapter().getCount() == 6);
		tapRow(patients, 2);
		// The picker waits for a result, so it joins the chain ahead of the prescribing screen it
		// opens.
		chain.add(pick);
		return nextForResult(pick);
	}

	static void searchAndAdd(Activity adjust, String query) {
		AdapterView<?> found = adjust.findViewById(R.id.h_listview);
		type(adjust, R.id.search_edittext, query);
		// The wait needs exactly one hit, so each query must match a single drug; that hit is then
		// added from position 0.
		waitFor("the search", () -> found.getAdapter().getCount() == 1);
		found.performItemClick(found, 0, 0);
	}

	static void setAmount(Activity adjust, int position, String amount) {
		AbsListView drugs = adjust.findViewById(R.id.listview);
		// The first touch is a single ACTION_UP at (1,1) on the row's amount field.
		View et = row(drugs, position).findViewById(R.id.drug_amount);
		et.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		// The field is looked up again from the row rather than reusing et, in case the touch
		// rebuilt the row.
		EditText focused = row(drugs, position).findViewById(R.id.drug_amount);
		focused.requestFocus();
		focused.setText(amount);
		// Moving focus to the search box ends the edit on the amount field, for code that reads
		// the value when the field loses focus.
		adjust.findViewById(R.id.search_edittext).requestFocus();
	}

	/** Signs and sends, then hands each screen's result down the chain to the main screen. */
	static ChatActivity signAndSend(Activity index, Activity last, List<Activity> chain) {
		SignatureActivity sign = nextForResult(last);
		View pad = sign.findViewById(R.id.signature_pad);
		long t = SystemClock.uptimeMillis();
		// The pad gets a full stroke (down at 10,10, move to 60,40, up at 90,50).
		// signatureCanBeSentOnlyAfterAStroke shows save stays disabled until it gets one.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
		click(sign, R.id.save_button);
		// Saving finishes the signature screen only once the submission succeeds, so this waits
		// for that before any result is handed back.
		waitFor("the confirmation", () -> sign.isFinishing());
		returnResult(sign);
		// Results go back from the last screen opened to the first, the order in which the
		// activity stack unwinds.
		for (int i = chain.size() - 1; i >= 0; i--) {
			returnResult(chain.get(i));
		}
		return AppRun.next(index);
	}

	private JsonObject lastPrescription() {
		JsonArray all = AppRun.GATEWAY.data().getAsJsonArray("patientPrescriptions");
		// Takes the newest stored prescription; an empty array throws IndexOutOfBoundsException.
		return all.get(all.size() - 1).getAsJsonObject();
	}

	@Test
	public void herbalPrescriptionIsConfirmedSignedAndSentToThePatient() {
		List<Activity> chain = new ArrayList<Activity>();
		PrescribeActivity prescribe = prescribeFor(index, chain);
		// Chain so far: the patient picker, then this screen; adjust, confirm and last follow.
		chain.add(prescribe);
		tapRow(prescribe.findViewById(R.id.listview_left), 0);
		PrescribeAdjustActivity adjust = nextForResult(prescribe);
		chain.add(adjust);
		searchAndAdd(adjust, "DG");
		searchAndAdd(adjust, "HQ");
		// The 11-digit value is above the int maximum of 2147483647; it is entered first so the
		// row has to cope with an overflowing amount and still take the "10" that follows.
		setAmount(adjust, 0, "99999999999");
		setAmount(adjust, 0, "10");
		setAmount(adjust, 1, "20");
		AbsListView drugs = adjust.findViewById(R.id.listview);
		// The usage screen is not added to the chain because its result is returned straight away.
		row(drugs, 1).findViewById(R.id.drug_usage).performClick();
		Activity usage = nextForResult(adjust);
		tapRow(usage.findViewById(R.id.listview), 2);
		returnResult(usage);
		// Row 0 keeps its default usage, while row 1 gets the option at position 2 of the usage
		// list.
		assertEquals("常规", text(row(drugs, 0), R.id.drug_usage));
		assertEquals("先煎", text(row(drugs, 1), R.id.drug_usage));

		click(adjust, R.id.save);
		PrescribeConfirmActivity confirm = nextForResult(adjust);
		chain.add(confirm);
		// The lambda clicks on every poll and stops once the confirm screen has recorded a started
		// activity, so an early click that opens nothing does not fail the test.
		waitFor("the usages", () -> { click(confirm, R.id.usage_rl); return Shadows.shadowOf(confirm).peekNextStartedActivity() != null; });
		Activity select = nextForResult(confirm);
		tapRow(select.findViewById(R.id.listview), 0);
		returnResult(select);
		waitFor("the dosages", () -> { click(confirm, R.id.dosage_rl); return Shadows.shadowOf(confirm).peekNextStartedActivity() != null; });
		select = nextForResult(confirm);
		tapRow(select.findViewById(R.id.listview), 0);
		returnResult(select);
		edit(confirm, R.id.amount_rl, "3");
		click(confirm, R.id.save);
		// Save with no diagnosis only shows the prompt toast; no next screen is taken here.
		assertEquals("请输入诊断结果", ShadowToast.getTextOfLatestToast());
		edit(confirm, R.id.diagnosis_rl, "脾胃虚弱");
		click(confirm, R.id.save);
		Activity last = nextForResult(confirm);
		chain.add(last);
		// The polled total is what the gateway later stores as totalPrice.
		waitFor("the total", () -> text(last.getWindow().getDecorView(), R.id.total_fee_tv).contains("39.00"));
		click(last, R.id.buy_btn);
		ChatActivity chat = signAndSend(index, last, chain);

		JsonObject sent = lastPrescription();
		assertEquals("P004", sent.get("patientAccountNo").getAsString());
		assertEquals("39.00", sent.get("totalPrice").getAsString());
		assertEquals("水煎服", sent.get("usage").getAsString());
		// Item 1 is the second drug added (the "HQ" search). Its opt and qty match the usage and
		// the amount of 20 set on row 1.
		assertEquals("先煎", sent.getAsJsonArray("items").get(1).getAsJsonObject().get("opt").getAsString());
		assertEquals(20, sent.getAsJsonArray("items").get(1).getAsJsonObject().get("qty").getAsInt());
		assertTrue(sent.get("doctorSignPic").getAsString().startsWith("/media/doctorSign/"));
		EMMessage message = EMChatManager.getInstance().getConversation("P004").getLastMessage();
		assertTrue(message.getBooleanAttribute("is_prescription", false));
		// Handing the results back must leave the chat screen open.
		assertFalse(chat.isFinishing());
	}

	private static void edit(Activity confirm, int row, String value) {
		// Each editable row opens a one-field edit screen; its result is returned at once, so it
		// never joins the chain.
		click(confirm, row);
		Activity edit = nextForResult(confirm);
		type(edit, R.id.register_et_validate_code, value);
		click(edit, R.id.register_btn_code_submit);
		returnResult(edit);
	}

	@Test
	public void patentMedicineCartIsConfirmedSignedAndSent() {
		List<Activity> chain = new ArrayList<Activity>();
		PrescribeActivity prescribe = prescribeFor(index, chain);
		chain.add(prescribe);
		prescribe.findViewById(R.id.radio_3).performClick();
		// This tab's left list is tapped at position 1, while the herbal test above tapped
		// position 0.
		tapRow(prescribe.findViewById(R.id.listview_left), 1);
		AbsListView medicines = prescribe.findViewById(R.id.listview_right);
		waitFor("the medicines", () -> medicines.getAdapter().getCount() == 4);
		row(medicines, 1).findViewById(R.id.plus_iv).performClick();
		row(medicines, 3).findViewById(R.id.plus_iv).performClick();
		row(medicines, 3).findViewById(R.id.plus_iv).performClick();
		// The badge counts plus taps, not distinct medicines: row 1 once and row 3 twice give 3.
		assertEquals("3", text(prescribe.getWindow().getDecorView(), R.id.unread_msg_number));
		click(prescribe, R.id.done_btn);
		Activity confirm = nextForResult(prescribe);
		chain.add(confirm);
		click(confirm, R.id.save);
		// Without a diagnosis the save starts no activity.
		assertEquals(null, Shadows.shadowOf(confirm).peekNextStartedActivity());
		edit(confirm, R.id.diagnosis_rl, "风热感冒");
		click(confirm, R.id.save);
		Activity last = nextForResult(confirm);
		chain.add(last);
		waitFor("the total", () -> text(last.getWindow().getDecorView(), R.id.total_fee_tv).contains("49.00"));
		click(last, R.id.buy_btn);
		signAndSend(index, last, chain);

		JsonObject sent = lastPrescription();
		assertEquals("ZCY", sent.get("drugType").getAsString());
		// The two taps on row 3 become one item with qty 2 rather than two items, so the count is
		// 2.
		assertEquals(2, sent.getAsJsonArray("items").size());
		assertEquals(2, sent.getAsJsonArray("items").get(1).getAsJsonObject().get("qty").getAsInt());
		assertEquals("", sent.getAsJsonArray("items").get(1).getAsJsonObject().get("usage").getAsString());
		assertTrue(EMChatManager.getInstance().getConversation("P004").getLastMessage()
				.getBooleanAttribute("is_prescription", false));
	}

	@Test
	public void commonPrescriptionSavedUnderANameIsListedAndLoadsBack() {
		// The chain is thrown away because no results are handed back to the main screen in this
		// test.
		PrescribeActivity prescribe = prescribeFor(index, new ArrayList<Activity>());
		tapRow(prescribe.findViewById(R.id.listview_left), 1);
		AbsListView common = prescribe.findViewById(R.id.listview_right);
		waitFor("the common prescriptions", () -> common.getAdapter().getCount() == 2);
		assertEquals("王医生调脾方", text(row(common, 0), R.id.prescribe_tv));
		tapRow(common, 1);
		PrescribeAdjustActivity adjust = nextForResult(prescribe);
		searchAndAdd(adjust, "GC");
		setAmount(adjust, 0, "6");
		click(adjust, R.id.save);
		// Saving from a loaded common prescription asks for a name in an AlertDialog whose view is
		// the name EditText.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) Shadows.shadowOf(ask).getView();
		name.setText("甘草方");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the save", () -> adjust.isFinishing());
		returnResult(adjust);
		// The new entry lands at position 1, after the first listed prescription, not at the end.
		assertEquals(3, common.getAdapter().getCount());
		assertEquals("甘草方", text(row(common, 1), R.id.prescribe_tv));

		tapRow(common, 1);
		PrescribeAdjustActivity again = nextForResult(prescribe);
		AbsListView drugs = again.findViewById(R.id.listview);
		waitFor("the drugs", () -> drugs.getAdapter().getCount() == 1);
		assertEquals("甘草", text(row(drugs, 0), R.id.drug_name));
		// The amount reloads with its unit as "6g", though it was typed as "6".
		assertEquals("6g", text(row(drugs, 0), R.id.drug_amount));
	}

	@Test
	public void aCartSearchByPinyinListsOnlyTheMatch() {
		PrescribeActivity prescribe = prescribeFor(index, new ArrayList<Activity>());
		prescribe.findViewById(R.id.radio_3).performClick();
		tapRow(prescribe.findViewById(R.id.listview_left), 2);
		AbsListView medicines = prescribe.findViewById(R.id.listview_right);
		waitFor("the medicines", () -> medicines.getAdapter().getCount() == 4);
		type(prescribe, R.id.search_edittext, "blf");
		// No wait before this assert, so the pinyin filter has to narrow the adapter on the same
		// call that types the text.
		assertEquals(1, medicines.getAdapter().getCount());
		assertEquals("布洛芬片", text(row(medicines, 0), R.id.name));
	}

	@Test
	public void commonListLoadsAfterSwitchingTabWhileItLoaded() {
		PrescribeActivity prescribe;
		// Opening and switching to radio_2 both happen while GATEWAY's monitor is held, so any
		// gateway code synchronized on it waits until the tab has changed.
		synchronized (AppRun.GATEWAY) {
			prescribe = AppRun.open(new Intent(index, PrescribeActivity.class).putExtra("doctorAccountNo", "D001"));
			prescribe.findViewById(R.id.radio_2).performClick();
		}
		AbsListView common = prescribe.findViewById(R.id.listview_right);
		// The granules list loads with one entry, and the herbal list, reached by switching back,
		// with two.
		waitFor("the granules' common list", () -> common.getAdapter() != null && common.getAdapter().getCount() == 1);
		prescribe.findViewById(R.id.radio_1).performClick();
		waitFor("the herbal common list", () -> common.getAdapter().getCount() == 2);
		assertEquals("王医生调脾方", text(row(common, 0), R.id.prescribe_tv));
	}

	@Test
	public void aFailedSubmissionGoesAgainOnConfirmAndOnlyOnce() {
		// The gateway is set to answer with a canned 502 page.
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		PrescribeLastConfirmActivity last = AppRun.open(new Intent(index, PrescribeLastConfirmActivity.class)
				.putExtra("doctorAccountNo", "D001").putExtra("patientAccountNo", "P004").putExtra("drugType", "ZY")
				.putExtra("qty", 1).putExtra("usage", "水煎服").putExtra("dosage", "一日两次").putExtra("diagnosis", "脾胃虚弱")
				.putExtra("remark", "").putExtra("dataJson", "[{\"drugId\":101,\"qty\":10,\"opt\":\"常规\"}]"));
		// The test takes page turning back to null as the sign that the failing submission has met
		// the canned page.
		waitFor("the failed submission", () -> AppRun.GATEWAY.page == null);
		// Each poll that does not yet see the 5.00 total presses buy again, so the failure toast
		// below comes from one of these retries.
		waitFor("the total", () -> {
			if (text(last.getWindow().getDecorView(), R.id.total_fee_tv).contains("5.00")) {
				return true;
			}
			click(last, R.id.buy_btn);
			return false;
		});
		assertEquals("提交失败，请重试", ShadowToast.getTextOfLatestToast());
		// Recreating the activity must keep the total on screen and must not submit again.
		PrescribeLastConfirmActivity again = AppRun.recreate(last);
		assertTrue(text(again.getWindow().getDecorView(), R.id.total_fee_tv).contains("5.00"));
		// A 100 ms pause gives a stray resubmission time to reach the gateway before the count is
		// checked.
		waitFor("a while", () -> { Thread.sleep(100); return true; });
		// Exactly one stored prescription: the test allows one successful submission across the
		// retries and the recreate.
		assertEquals(1, AppRun.GATEWAY.data().getAsJsonArray("patientPrescriptions").size());
	}

	@Test
	public void signatureCanBeSentOnlyAfterAStroke() {
		SignatureActivity sign = AppRun.open(new Intent(index, SignatureActivity.class));
		// Save starts disabled and needs only down and move events to be enabled; no ACTION_UP is
		// sent here.
		assertFalse(sign.findViewById(R.id.save_button).isEnabled());
		long t = SystemClock.uptimeMillis();
		View pad = sign.findViewById(R.id.signature_pad);
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		assertTrue(sign.findViewById(R.id.save_button).isEnabled());
		click(sign, R.id.save_button); // no prescription: the server refuses it
		waitFor("the refusal", () -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, no dialog may still be showing, the signature screen stays open and
		// no signature file is left in external storage.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(sign.isFinishing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "brirovik/signature.jpg").exists());
	}
}
