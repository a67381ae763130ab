/*
 * Tests the patients tab, its search and letter side bar, and the patient-group screens. Each test
 * starts from loginAndSync with a freshly reset test gateway, which leaves four patients stored
 * locally. Group changes are checked on screen or in the gateway's own data through tags(). Where
 * one screen returns to another, the test captures the for-result intent and calls receiveResult
 * itself so the caller reloads. Setting GATEWAY.page makes the next request get that body, such as
 * a refusal or an error page, and some tests wait for page to return to null before asserting.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.next;
import static com.brirovik.doctor.AppRun.nextForResult;
import static com.brirovik.doctor.AppRun.open;
import static com.brirovik.doctor.AppRun.returnResult;
import static com.brirovik.doctor.AppRun.row;
import static com.brirovik.doctor.AppRun.text;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirovik.doctor.activity.EditPatientGroupActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.PatientActivity;
import com.brirovik.doctor.activity.PatientGroupActivity;
import com.brirovik.doctor.activity.PatientGroupMembersActivity;
import com.brirovik.doctor.activity.PatientToGroupActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientGroup;
import com.google.gson.JsonObject;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
	private IndexActivity index;

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
		index = LoginTest.loginAndSync();
	}

	/**
	 * Reads the first doctor's tags object straight from the gateway data, so a test can see what
	 * a save sent. It is keyed by group name, each with an array of members.
	 */
	private JsonObject tags() {
		return AppRun.GATEWAY.data().getAsJsonArray("doctors").get(0).getAsJsonObject().getAsJsonObject("tags");
	}

	@Test
	public void patientsTabListsPatientsUnderTheirLettersAndSearchNarrowsThem() {
		((RadioGroup) index.findViewById(R.id.radio_group)).getChildAt(1).performClick();
		waitFor("the patients tab", () -> index.findViewById(R.id.doctor_list) != null);
		AbsListView list = index.findViewById(R.id.doctor_list);
		// The title counts the four synced patients.
		assertEquals("患者  ( 4 )", ((TextView) index.findViewById(R.id.title_tv)).getText().toString());
		// Six rows: row 0 holds the search field, and patient rows carry their letter in
		// contactitem_catalog, C at row 2 and Z at row 5.
		assertEquals(6, list.getAdapter().getCount());
		View first = row(list, 2);
		assertEquals("C", text(first, R.id.contactitem_catalog));
		assertEquals("陈晨", text(first, R.id.opencity_tv_cityname));
		assertEquals("张三", text(row(list, 5), R.id.opencity_tv_cityname));
		assertEquals("Z", text(row(list, 5), R.id.contactitem_catalog));

		((EditText) row(list, 0).findViewById(R.id.search_edittext)).setText("li");
		// Typing "li" leaves three rows, with the matching patient at position 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("李四", ((Patient) list.getAdapter().getItem(2)).getFullName());

		// performItemClick is given the filtered position 2, and the opened patient must be the
		// one shown there.
		list.performItemClick(row(list, 2), 2, 0);
		PatientActivity patient = next(index);
		assertEquals("李四", text(patient.getWindow().getDecorView(), R.id.account_tv_fullname));
	}

	@Test
	public void aNewGroupSavedWithTwoMembersShowsTwoThenOneAfterARemoval() {
		PatientGroupActivity groups = open(new Intent(index, PatientGroupActivity.class));
		AbsListView groupList = groups.findViewById(R.id.listview);
		waitFor("the groups", () -> groupList.getAdapter().getCount() == 1);
		click(groups, R.id.add_group_iv);
		// Captures the intent before next, because receiveResult needs it once the member screen
		// is done.
		Intent toMembers = Shadows.shadowOf(groups).peekNextStartedActivityForResult().intent;
		PatientGroupMembersActivity members = next(groups);
		type(members, R.id.group_name, "糖尿病");
		AbsListView grid = members.findViewById(R.id.gridview);
		// Grid cell 0 opens the patient picker, where rows 1 and 2 are ticked and saved.
		grid.performItemClick(row(grid, 0), 0, 0);
		ShadowActivity.IntentForResult toPick = Shadows.shadowOf(members).peekNextStartedActivityForResult();
		EditPatientGroupActivity pick = next(members);
		AbsListView picks = pick.findViewById(R.id.patient_listview);
		picks.performItemClick(row(picks, 1), 1, 0);
		picks.performItemClick(row(picks, 2), 2, 0);
		click(pick, R.id.save_tv);
		// Hands the picker's result code and intent back to the member screen by hand.
		Shadows.shadowOf(members).receiveResult(toPick.intent, Shadows.shadowOf(pick).getResultCode(),
				Shadows.shadowOf(pick).getResultIntent());
		// Four cells after picking two patients.
		assertEquals(4, grid.getAdapter().getCount());
		click(members, R.id.save_tv);
		waitFor("the save", () -> members.isFinishing());
		Shadows.shadowOf(groups).receiveResult(toMembers, Activity.RESULT_OK, null);
		waitFor("the new group", () -> groupList.getAdapter().getCount() == 2);
		PatientGroup created = (PatientGroup) groupList.getAdapter().getItem(1);
		assertEquals("糖尿病", created.getGroupName());
		// The group's member count is held as a string, so "2" is compared.
		assertEquals("2", created.getNumber());

		groupList.performItemClick(row(groupList, 1), 1, 0);
		Intent toGroup = Shadows.shadowOf(groups).peekNextStartedActivityForResult().intent;
		PatientGroupMembersActivity group = next(groups);
		AbsListView cells = group.findViewById(R.id.gridview);
		waitFor("the members", () -> cells.getAdapter().getCount() == 4);
		// Taps cells 3 and then 0 of the saved group. The saved group must then report one member.
		cells.performItemClick(row(cells, 3), 3, 0);
		cells.performItemClick(row(cells, 0), 0, 0);
		click(group, R.id.save_tv);
		waitFor("the save", () -> group.isFinishing());
		Shadows.shadowOf(groups).receiveResult(toGroup, Activity.RESULT_OK, null);
		waitFor("the smaller group", () -> "1".equals(((PatientGroup) groupList.getAdapter().getItem(1)).getNumber()));
	}

	@Test
	public void tickingAGroupAddsThePatientToIt() {
		PatientToGroupActivity toGroup = open(new Intent(index, PatientToGroupActivity.class).putExtra("account", "P003"));
		AbsListView list = toGroup.findViewById(R.id.listview);
		waitFor("the groups", () -> list.getAdapter().getCount() == 1);
		// Save stays hidden until a group is ticked.
		assertEquals(View.GONE, toGroup.findViewById(R.id.save_tv).getVisibility());
		list.performItemClick(row(list, 0), 0, 0);
		click(toGroup, R.id.save_tv);
		waitFor("the save", () -> toGroup.isFinishing());
		assertTrue(tags().getAsJsonArray("高血压").toString().contains("P003"));
	}

	@Test
	public void aGroupChoiceThatFailsStaysOpenAndAReloadFollowsARefusedLoad() {
		// The first group load gets an error reply, so the list must stay empty.
		AppRun.GATEWAY.page = "{\"errorCode\":\"ERR\",\"message\":\"系统繁忙\"}";
		PatientToGroupActivity toGroup = open(new Intent(index, PatientToGroupActivity.class).putExtra("account", "P003"));
		AbsListView list = toGroup.findViewById(R.id.listview);
		waitFor("the refused load", () -> AppRun.GATEWAY.page == null);
		assertEquals(0, list.getAdapter().getCount());
		click(toGroup, R.id.new_group_btn);
		Intent toNew = Shadows.shadowOf(toGroup).peekNextStartedActivityForResult().intent;
		// Coming back from the new-group screen must reload the groups even though the first load
		// was refused.
		Shadows.shadowOf(toGroup).receiveResult(toNew, Activity.RESULT_OK, null); // back from a new group
		waitFor("the groups", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(row(list, 0), 0, 0);
		// The first save gets an error page. It must show the failure toast and keep the screen
		// open, and the second save must succeed.
		AppRun.GATEWAY.page = "<html><body>502 Bad Gateway</body></html>";
		click(toGroup, R.id.save_tv);
		waitFor("the failure", () -> "保存失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(toGroup.isFinishing());
		click(toGroup, R.id.save_tv);
		waitFor("the save", () -> toGroup.isFinishing());
		assertTrue(tags().getAsJsonArray("高血压").toString().contains("P003"));
	}

	@Test
	public void anEmptyGroupListFromTheServerEmptiesTheScreenAndTheCache() {
		PatientGroupActivity groups = open(new Intent(index, PatientGroupActivity.class));
		AbsListView groupList = groups.findViewById(R.id.listview);
		waitFor("the groups", () -> groupList.getAdapter().getCount() == 1);
		row(groupList, 0);
		// An accepted reply with no tags is served on the reload after returning from the add
		// screen. Both the list and the local PatientGroup table must become empty.
		AppRun.GATEWAY.page = "{\"errorCode\":\"ACK\",\"tags\":[]}";
		click(groups, R.id.add_group_iv);
		Intent toNew = Shadows.shadowOf(groups).peekNextStartedActivityForResult().intent;
		Shadows.shadowOf(groups).receiveResult(toNew, Activity.RESULT_OK, null);
		waitFor("the empty list", () -> AppRun.GATEWAY.page == null && groupList.getAdapter().getCount() == 0);
		// row gives null here, since the list has no row 0 left.
		assertEquals(null, row(groupList, 0));
		assertEquals(0, FinalDb.create(groups).findAllByWhere(PatientGroup.class, null).size());
	}

	@Test
	public void addingToAGroupBeforeThePatientLoadsDoesNothing() {
		// The block holds the GATEWAY monitor while the patient screen opens and the group tap is
		// made. The tap must start no screen while P005 is not yet loaded.
		synchronized (AppRun.GATEWAY) {
			PatientActivity patient = open(new Intent(index, PatientActivity.class).putExtra("patientAccountNo", "P005"));
			click(patient, R.id.chat_group);
			assertEquals(null, Shadows.shadowOf(patient).getNextStartedActivity());
		}
	}

	@Test
	public void aGroupWithoutANameIsNotSaved() {
		PatientGroupMembersActivity members = open(new Intent(index, PatientGroupMembersActivity.class)
				.putExtra("patient", patient("P004")));
		// Save is hidden for an empty name and stays hidden for a name of only spaces. The gateway
		// must still hold its single tag.
		assertEquals(View.GONE, members.findViewById(R.id.save_tv).getVisibility());
		type(members, R.id.group_name, "   ");
		assertEquals(View.GONE, members.findViewById(R.id.save_tv).getVisibility());
		assertFalse(members.isFinishing());
		assertEquals(1, tags().size());
	}

	/**
	 * A minimal patient with only an account and a name, enough for the member screen's extra.
	 */
	private static Patient patient(String account) {
		Patient p = new Patient();
		p.setAccountNo(account);
		p.setFullName("陈晨");
		return p;
	}

	@Test
	public void afterASearchTheSideBarStillLandsOnTheLetter() {
		EditPatientGroupActivity pick = open(new Intent(index, EditPatientGroupActivity.class)
				.putStringArrayListExtra("patientAccounts", new java.util.ArrayList<String>()));
		AbsListView list = pick.findViewById(R.id.patient_listview);
		((EditText) row(list, 0).findViewById(R.id.search_edittext)).setText("AN");
		// The search "AN" leaves three rows in the picker.
		assertEquals(3, list.getAdapter().getCount());
		View bar = pick.findViewById(R.id.sideBar);
		// The touch lands in the middle of the 27th of 28 equal bands of the side bar. With a
		// height of 280 the touch is at y = 265, and that band must select Z.
		float zY = bar.getHeight() * 26.5f / 28;
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, zY, 0));
		assertEquals("Z", text(pick.getWindow().getDecorView(), R.id.selector_tv));
		row(list, 0);
		// The selection must use position 2 of the filtered list, where the Z patient sits, not a
		// position in the full list.
		assertEquals(2, list.getSelectedItemPosition());
		assertEquals("张三", ((com.brirovik.model.Patient) list.getAdapter().getItem(2)).getFullName());
	}

	@Test
	public void leavingANewNamedGroupAndChoosingSaveCreatesIt() {
		PatientGroupMembersActivity members = open(new Intent(index, PatientGroupMembersActivity.class));
		type(members, R.id.group_name, "随访");
		// Leaving with an unsaved name shows a dialog, and confirming it saves the group to the
		// gateway's tags.
		click(members, R.id.toback);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the save", () -> members.isFinishing());
		assertTrue(tags().has("随访"));
	}

	@Test
	public void theGroupPickerFindsAPatientByLowerCasePinyin() {
		EditPatientGroupActivity pick = open(new Intent(index, EditPatientGroupActivity.class)
				.putStringArrayListExtra("patientAccounts", new java.util.ArrayList<String>()));
		AbsListView list = pick.findViewById(R.id.patient_listview);
		((EditText) row(list, 0).findViewById(R.id.search_edittext)).setText("wang");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("王五", ((Patient) list.getAdapter().getItem(1)).getFullName());
	}

	@Test
	public void aPatientPickedAgainIsNotAddedTwice() {
		PatientGroupMembersActivity members = open(new Intent(index, PatientGroupMembersActivity.class));
		AbsListView grid = members.findViewById(R.id.gridview);
		// Opens the picker from cells 0 and 1 in turn and picks the same patient at row 3 both
		// times.
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(row(grid, i), i, 0);
			EditPatientGroupActivity pick = nextForResult(members);
			AbsListView picks = pick.findViewById(R.id.patient_listview);
			assertEquals("王五", ((Patient) picks.getAdapter().getItem(3)).getFullName());
			picks.performItemClick(row(picks, 3), 3, 0);
			pick.findViewById(R.id.save_tv).performClick();
			// Only a finished picker has a result to hand back. Either way the grid must end with
			// the patient added once, which is three cells.
			if (pick.isFinishing()) {
				returnResult(pick);
			}
		}
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void deletingANeverSavedGroupClosesTheScreen() {
		PatientGroupMembersActivity members = open(new Intent(index, PatientGroupMembersActivity.class)
				.putExtra("patient", patient("P004")));
		// A group that was never saved is deleted by simply closing the screen.
		click(members, R.id.delete_group_btn);
		assertTrue(members.isFinishing());
	}
}
