/*
 * Walks the register and reset-password flows against a test gateway that is reset before each
 * test. smsCode reads the code the gateway recorded for a mobile number. askForCode goes from
 * login to the register screen, confirms the dialog shown on a code request and returns the
 * code-entry screen. Tests cover refusals by the app itself: a mismatched confirmation, an empty
 * code and a submit without a code. They also cover refusals by the server: a wrong code and an
 * unregistered number. Finally they check an error page served instead of a reply, each time
 * confirming that the screen can still go on.
 */
package com.brirovik.doctor;

import static com.brirovik.doctor.AppRun.click;
import static com.brirovik.doctor.AppRun.next;
import static com.brirovik.doctor.AppRun.open;
import static com.brirovik.doctor.AppRun.type;
import static com.brirovik.doctor.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brirovik.doctor.activity.CheckValidateCodeActivity;
import com.brirovik.doctor.activity.ForgetPasswordActivity;
import com.brirovik.doctor.activity.GetValidateCodeActivity;
import com.brirovik.doctor.activity.LoginActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.activity.ValidateCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	/**
	 * The registration number. After registering, the saved login name is D002, and the test logs
	 * in as D002 with the new password.
	 */
	private static final String MOBILE = "13800000002";

	@Before
	public void setUp() {
		AppRun.GATEWAY.reset();
	}

	private CheckValidateCodeActivity askForCode() {
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		click(login, R.id.login_tv_register);
		GetValidateCodeActivity get = next(login);
		type(get, R.id.register_et_mobile, MOBILE);
		click(get, R.id.register_btn_get_code);
		// Register asks for confirmation before sending a code. The code screen starts only after
		// the asynchronous request, hence the wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the code screen", () -> Shadows.shadowOf(get).peekNextStartedActivity() != null);
		return next(get);
	}

	@Test
	public void registerSetsThePasswordThatLoginThenAccepts() {
		CheckValidateCodeActivity check = askForCode();
		type(check, R.id.register_et_validate_code, AppRun.GATEWAY.smsCode(MOBILE));
		click(check, R.id.register_btn_code_submit);
		waitFor("the password screen", () -> Shadows.shadowOf(check).peekNextStartedActivity() != null);
		ForgetPasswordActivity set = next(check);
		type(set, R.id.login_et_password, "abc123");
		type(set, R.id.login_et_confirm_password, "abc124");
		click(set, R.id.login_btn_submit);
		// The mismatch is asserted right after the tap, so it is caught on the device before any
		// request.
		assertEquals("密码输入不一致，请重新输入", ((TextView) set.findViewById(R.id.login_tv_tip)).getText().toString());
		type(set, R.id.login_et_confirm_password, "abc123");
		click(set, R.id.login_btn_submit);
		TextView tip = set.findViewById(R.id.login_tv_tip);
		waitFor("the success message", () -> tip.getText().toString().equals("密码修改成功,系统自动登录"));
		// After success the account is saved, but the password key stays empty.
		assertEquals("D002", set.getSharedPreferences("data", 0).getString("loginname", ""));
		assertEquals("", set.getSharedPreferences("data", 0).getString("loginpassword", ""));

		// A plain login with the new password must then go through.
		Activity login = LoginTest.login("D002", "abc123");
		waitFor("the login", () -> login.isFinishing());
	}

	@Test
	public void wrongCodeIsRefusedWithTheServersMessage() {
		CheckValidateCodeActivity check = askForCode();
		click(check, R.id.register_btn_code_submit);
		// An empty code is refused with a toast straight away, without a request.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// Picks a code that is sure to differ from the issued one. It is 000000 unless the issued
		// code is 000000, in which case it is 111111.
		type(check, R.id.register_et_validate_code, "000000".equals(AppRun.GATEWAY.smsCode(MOBILE)) ? "111111" : "000000");
		click(check, R.id.register_btn_code_submit);
		waitFor("the server's message", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code must not start the next screen.
		assertEquals(null, Shadows.shadowOf(check).peekNextStartedActivity());
	}

	@Test
	public void resetSetsANewPasswordThatLoginAccepts() {
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		click(login, R.id.login_tv_forget_password);
		ValidateCodeActivity reset = next(login);
		assertEquals("重置密码", ((TextView) reset.findViewById(R.id.title_tv)).getText().toString());
		type(reset, R.id.login_phone_no, "13800000001");
		// Unlike register, the reset screen sends the code without a confirmation dialog.
		click(reset, R.id.get_validate_btn);
		waitFor("the SMS", () -> AppRun.GATEWAY.smsCode("13800000001") != null);
		type(reset, R.id.login_validate_code, AppRun.GATEWAY.smsCode("13800000001"));
		type(reset, R.id.login_secret_code, "newpass1");
		click(reset, R.id.register_btn_code_submit);
		waitFor("the main screen", () -> reset.isFinishing());
		// A successful reset logs the account in and moves to the loading screen.
		assertTrue(next(reset) instanceof com.easemob.chat.LoadingActivity);
		assertEquals("D001", reset.getSharedPreferences("data", 0).getString("loginname", ""));
		assertEquals("", reset.getSharedPreferences("data", 0).getString("loginpassword", ""));

		// The old password must now be refused, and the new one must then log in.
		Activity old = LoginTest.login("D001", "123456");
		waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!old.isFinishing());
		Activity again = LoginTest.login("D001", "newpass1");
		waitFor("the login", () -> again.isFinishing());
	}

	@Test
	public void aRefusedNumberLetsTheRightOneGetACode() {
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		click(login, R.id.login_tv_forget_password);
		ValidateCodeActivity reset = next(login);
		type(reset, R.id.login_phone_no, "13800000009");
		click(reset, R.id.get_validate_btn);
		// An unregistered number is refused. The same screen must still get a code for a
		// registered number afterwards.
		waitFor("the refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(reset, R.id.login_phone_no, "13800000001");
		click(reset, R.id.get_validate_btn);
		waitFor("the SMS", () -> AppRun.GATEWAY.smsCode("13800000001") != null);

		// The login screen stays open under the reset screen, so register can be reached from it
		// next.
		click(login, R.id.login_tv_register);
		GetValidateCodeActivity get = next(login);
		type(get, R.id.register_et_mobile, "13800000009");
		click(get, R.id.register_btn_get_code);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		type(get, R.id.register_et_mobile, MOBILE);
		click(get, R.id.register_btn_get_code);
		// A second request after a refusal must again show the confirmation dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the SMS", () -> AppRun.GATEWAY.smsCode(MOBILE) != null);
	}

	@Test
	public void anErrorPageInsteadOfTheServerIsShownAsAFailure() {
		// An HTML page served in place of the server's reply. Each time it is set, it covers the
		// next request only, as the later successful retries show.
		String page = "<html><body>502 Bad Gateway</body></html>";
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		click(login, R.id.login_tv_forget_password);
		ValidateCodeActivity reset = next(login);
		type(reset, R.id.login_phone_no, "13800000001");
		AppRun.GATEWAY.page = page;
		click(reset, R.id.get_validate_btn);
		waitFor("the failure", () -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()));
		click(reset, R.id.get_validate_btn);
		waitFor("the SMS", () -> AppRun.GATEWAY.smsCode("13800000001") != null);
		type(reset, R.id.login_validate_code, AppRun.GATEWAY.smsCode("13800000001"));
		type(reset, R.id.login_secret_code, "newpass1");
		AppRun.GATEWAY.page = page;
		click(reset, R.id.register_btn_code_submit);
		waitFor("the failure", () -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be closed after the failure too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(login, R.id.login_tv_register);
		GetValidateCodeActivity get = next(login);
		type(get, R.id.register_et_mobile, MOBILE);
		AppRun.GATEWAY.page = page;
		click(get, R.id.register_btn_get_code);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the failure", () -> "验证码发送失败".equals(ShadowToast.getTextOfLatestToast()));
		click(get, R.id.register_btn_get_code);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
		waitFor("the code screen", () -> Shadows.shadowOf(get).peekNextStartedActivity() != null);
		CheckValidateCodeActivity check = next(get);
		type(check, R.id.register_et_validate_code, AppRun.GATEWAY.smsCode(MOBILE));
		AppRun.GATEWAY.page = page;
		click(check, R.id.register_btn_code_submit);
		// The code check on the register path must also fail with an error page and report it in a
		// toast.
		waitFor("the failure", () -> "验证失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSubmitWithoutTheCodeLeavesTheResetScreenUsable() {
		LoginActivity login = open(new Intent("com.brirovik.doctor.activity.login"));
		click(login, R.id.login_tv_forget_password);
		ValidateCodeActivity reset = next(login);
		type(reset, R.id.login_phone_no, "13800000001");
		type(reset, R.id.login_secret_code, "newpass1");
		click(reset, R.id.register_btn_code_submit);
		// Without a code the submit is refused locally, and no progress dialog stays open.
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
