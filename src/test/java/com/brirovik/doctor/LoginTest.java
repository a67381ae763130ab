/*
 * Exercises launch, login, the first-login sync and logout under Robolectric, with the test
 * gateway reset before each test. login fills and submits the form and returns at once.
 * loginAndSync waits for the login screen and then the loading screen to finish, and returns the
 * main screen; other test classes start from it. Tests check the "data" preferences, the local
 * patient table and the chat conversations filled by the sync. They also check how the login
 * screen behaves after a refusal or with no network.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.next;
import static com.brirovik.doctor.AppRun.open;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.RadioGroup;

import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.AccountActivity;
import com.brirovik.doctor.activity.FirstUseActivity;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.LoginActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.activity.SplashActivity;
import com.brirovik.model.Patient;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.tsz.afinal.FinalDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
	}

	/**
	 * Returns right after the tap, so each caller chooses what to wait for: the screen finishing
	 * on success, or the dialog closing on a refusal.
	 */
	static Activity login(String account, String password) {
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		type(login, R.id.login_accountno, account);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn_submit);
		return login;
	}

	/** Logs D001 in through the first-login sync and returns the main screen. */
	static IndexActivity loginAndSync() {
		final Activity login = login("D001", "123456");
		// Each screen must finish before the screen it started is taken, first the login and then
		// the loading screen.
		waitFor("login", () -> login.isFinishing());
		Activity loading = next(login);
		waitFor("sync", () -> loading.isFinishing());
		return next(loading);
	}

	@Test
	public void firstLaunchShowsIntroThenLoginOnNextLaunch() {
		// A launcher intent makes the first launch go to the intro screen. The second launch of
		// the splash screen must then go to login, so that first launch has to leave a lasting
		// mark.
		SplashActivity splash = open(new Intent(Intent.ACTION_MAIN).setPackage("com.brirovik.doctor.activity")
				.addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(next(splash) instanceof FirstUseActivity);
		SplashActivity again = open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		assertTrue(next(again) instanceof LoginActivity);
	}

	@Test
	public void aKeptLoginOpensTheMainScreenOnTheNextLaunch() {
		// The first launch passes the intro screen. After loginAndSync, another launch must skip
		// login and open the main screen.
		assertTrue(next(open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class))) instanceof FirstUseActivity);
		loginAndSync();
		SplashActivity again = open(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		assertTrue(next(again) instanceof IndexActivity);
	}

	@Test
	public void rightLoginSyncsPatientsAndChatHistory() {
		IndexActivity index = loginAndSync();
		assertFalse(index.isFinishing());
		SharedPreferences data = index.getSharedPreferences("data", 0);
		assertEquals("D001", data.getString("loginname", ""));
		// Only the account name is kept after login; the saved password stays empty.
		assertEquals("", data.getString("loginpassword", ""));
		// The per-account first-use flag is keyed as the prefix plus the account, and the sync
		// clears it.
		assertFalse(data.getBoolean("emchatfirstuse" + "D001", true));
		List<Patient> patients = FinalDb.create(index).findAllByWhere(Patient.class, null);
		assertEquals(4, patients.size());
		EMConversation chat = EMChatManager.getInstance().getConversation("P001");
		assertEquals(2, chat.getAllMessages().size());
		// The body text is wrapped as txt:"…", and the regex strips that opening and the closing
		// quote before comparing.
		assertEquals("请描述一下具体症状。", chat.getLastMessage().getBody().toString().replaceAll("^txt:\"|\"$", ""));
	}

	@Test
	public void theSyncTakesAPrescriptionOnceAndGoesPastAnUnreadableTime() {
		// Adds two records to the second chat before login. M4 is a prescription message from
		// D001. M5 lacks a time field.
		JsonArray records = AppRun.GATEWAY.data().getAsJsonArray("chats").get(1).getAsJsonObject().getAsJsonArray("records");
		records.add(JsonParser.parseString("{messageId:'M4',fromAccountNo:'D001',content:'处方已开出',date:'2026-12-04',time:'10:00:00',"
				+ "ext:{is_prescription:true,patientPrescriptionId:'1',orderNo:'O1',drugType:'1'}}"));
		records.add(JsonParser.parseString("{messageId:'M5',fromAccountNo:'P002',content:'好的',date:'2026-12-04'}"));
		loginAndSync();
		// The sync must neither take the prescription twice nor stop at M5 before P002's
		// conversation is filled.
		assertEquals(3, EMChatManager.getInstance().getConversation("P002").getAllMessages().size());
	}

	@Test
	public void wrongPasswordStaysOnLogin() {
		Activity login = login("D001", "wrong");
		// A closed progress dialog is the sign that the server's refusal has come back.
		waitFor("the server's refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
		assertEquals("", login.getSharedPreferences("data", 0).getString("loginname", ""));
	}

	@Test
	public void loginWithoutANetworkSaysSoAndLeavesTheScreenUsable() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection. The toast and the closed dialog
		// are checked without waiting, so the check happens before any request.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Activity login = login("D001", "123456");
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void logoutReturnsToLoginAndClearsTheSavedLogin() {
		IndexActivity index = loginAndSync();
		RadioGroup tabs = index.findViewById(R.id.radio_group);
		tabs.getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		click(index, R.id.account_rl);
		// Keeps the account screen's for-result intent, so its result can be handed back to index
		// by hand after that screen finishes.
		Intent accountIntent = Shadows.shadowOf(index).peekNextStartedActivityForResult().intent;
		AccountActivity account = next(index);
		click(account, R.id.account_button_left);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		assertTrue(account.isFinishing());
		// Robolectric does not deliver the result by itself. On RESULT_OK, index must open login
		// and finish.
		Shadows.shadowOf(index).receiveResult(accountIntent, Activity.RESULT_OK, null);
		assertTrue(next(index) instanceof LoginActivity);
		assertTrue(index.isFinishing());
		SharedPreferences data = index.getSharedPreferences("data", 0);
		// Defaulting to null makes the test require that both keys exist and are empty, not merely
		// that they are gone.
		assertEquals("", data.getString("loginname", null));
		assertEquals("", data.getString("loginpassword", null));
		assertFalse(MyApplication.hxSDKHelper.isLogined());
	}
}
