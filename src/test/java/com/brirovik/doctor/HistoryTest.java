/*
 * Drives the prescription history screens under Robolectric against a test gateway that is reset
 * before each test. setUp posts two herbal prescriptions for D001, first to P003 and then to P004,
 * and then logs in and syncs to reach the main screen. Each test reaches a history either through
 * the fourth tab's prescription entry or through a prescription screen's history button. From
 * there it follows a row into the detail and the detail's send-again screen. The tests expect the
 * later post to be listed first, so the order of the two posts matters.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.nextForResult;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.tapRow;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioGroup;

import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.PrescribeActivity;
import com.brirovik.doctor.activity.PrescribeAdjustActivity;
import com.brirovik.doctor.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	private IndexActivity index;

	@Before
	public void setUp() {
		// Resetting before seeding keeps the expected counts at exactly these two prescriptions.
		AppRun.GATEWAY.reset();
		AppRun.post("addPrescription", "doctorAccountNo", "D001", "patientAccountNo", "P003", "qty", "1", "usage", "水煎服",
				"dosage", "两日一剂", "diagnosis", "旧病", "memo", "", "drugType", "ZY", "common", "false",
				"dataJson", "[{\"drugId\":103,\"qty\":5,\"opt\":\"常规\"}]");
		// This later prescription has two drugs, 101 with qty 10 and 102 with qty 20. Its second
		// row is the one the send-again test reads back as 20g.
		AppRun.post("addPrescription", "doctorAccountNo", "D001", "patientAccountNo", "P004", "qty", "3", "usage", "水煎服",
				"dosage", "一日一剂，分两次服", "diagnosis", "脾胃虚弱", "memo", "饭后服", "drugType", "ZY", "common", "false",
				"dataJson", "[{\"drugId\":101,\"qty\":10,\"opt\":\"常规\"},{\"drugId\":102,\"qty\":20,\"opt\":\"先煎\"}]");
		index = LoginTest.loginAndSync();
	}

	/**
	 * Selects the tab at index 3 and waits until its prescription entry is displayed, since the
	 * tab fills in after the click. It then taps the entry and returns the screen started for a
	 * result.
	 */
	private Activity allPrescriptions() {
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(3).performClick();
		waitFor("the mine tab", () -> AppRun.shown(index.getWindow().getDecorView(), R.id.prescription_rl) != null);
		click(index, R.id.prescription_rl);
		return nextForResult(index);
	}

	@Test
	public void theNewestPrescriptionShowsFirstInBothHistories() {
		Activity all = allPrescriptions();
		AbsListView list = all.findViewById(R.id.listview);
		// The list fills asynchronously, so the test waits for both seeded prescriptions before
		// reading row 0.
		waitFor("the history", () -> list.getAdapter().getCount() == 2);
		View first = row(list, 0);
		assertEquals("脾胃虚弱", text(first, R.id.result_tv));
		assertEquals("陈晨", text(first, R.id.amount_tv));
		assertEquals("中药", text(first, R.id.type_tv));

		// The patient history must hold one row, and it carries the later prescription's
		// diagnosis. Only the prescription for the patient that prescribeFor opens may be counted
		// here.
		PrescribeActivity prescribe = PrescribeTest.prescribeFor(index, new ArrayList<Activity>());
		click(prescribe, R.id.history);
		Activity mine = nextForResult(prescribe);
		AbsListView patientList = mine.findViewById(R.id.listview);
		waitFor("the patient's history", () -> patientList.getAdapter().getCount() == 1);
		assertEquals("脾胃虚弱", text(row(patientList, 0), R.id.result_tv));
	}

	@Test
	public void detailShowsDrugsAndTotalAndSendAgainHoldsTheSameDrugs() {
		Activity all = allPrescriptions();
		AbsListView list = all.findViewById(R.id.listview);
		waitFor("the history", () -> list.getAdapter().getCount() == 2);
		tapRow(list, 0);
		Activity detail = nextForResult(all);
		AbsListView drugs = detail.findViewById(R.id.listview);
		assertEquals(2, drugs.getAdapter().getCount());
		assertEquals("黄芪", text(row(drugs, 1), R.id.drug_name));
		assertEquals("总计：39.00元", text(detail.getWindow().getDecorView(), R.id.total_fee_tv));
		assertEquals("再发一单", text(detail.getWindow().getDecorView(), R.id.save));

		click(detail, R.id.save);
		PrescribeAdjustActivity again = nextForResult(detail);
		AbsListView copy = again.findViewById(R.id.listview);
		assertEquals(2, copy.getAdapter().getCount());
		assertEquals("当归", text(row(copy, 0), R.id.drug_name));
		assertEquals("20g", text(row(copy, 1), R.id.drug_amount));
	}

	@Test
	public void sendAgainFromThePatientsHistoryIgnoresAnEarlierPrescriptionTap() {
		PrescribeActivity prescribe = PrescribeTest.prescribeFor(index, new ArrayList<Activity>());
		// Taps the second left entry so the common prescriptions load, then opens one and closes
		// it at once. That earlier tap must not leak into the send-again copy made below.
		tapRow(prescribe.findViewById(R.id.listview_left), 1);
		AbsListView common = prescribe.findViewById(R.id.listview_right);
		waitFor("the common prescriptions", () -> common.getAdapter().getCount() == 2);
		tapRow(common, 0);
		nextForResult(prescribe).finish();
		click(prescribe, R.id.history);
		Activity mine = nextForResult(prescribe);
		AbsListView list = mine.findViewById(R.id.listview);
		waitFor("the patient's history", () -> list.getAdapter().getCount() == 1);
		tapRow(list, 0);
		Activity detail = nextForResult(mine);
		click(detail, R.id.save);
		PrescribeAdjustActivity again = nextForResult(detail);
		AbsListView copy = again.findViewById(R.id.listview);
		AppRun.post("getDoctorInfo", "doctorAccountNo", "D001"); // a round trip: a detail load, if started, has landed
		waitFor("the main looper", () -> true);
		// The copy must still hold the history prescription's first drug and the herbal title
		// after any late load has landed.
		assertEquals("当归", text(row(copy, 0), R.id.drug_name));
		assertEquals("中药开方", text(again.getWindow().getDecorView(), R.id.title));
	}
}
