/*
 * Runs a screen that either registers a doctor account or resets its password through an SMS
 * verification code, chosen by the "opt" extra read in onCreate. The phone field starts with the
 * SIM number. The get-code button posts that number and starts a 60-second countdown driven by the
 * Handler. Submit either verifies the code and moves on to registration, or posts the new password
 * and then logs into the chat service with the account number the server returns. Fields such as
 * mobile, code, mSecretCode, sended and accountNo are shared between click handling, HTTP
 * callbacks and the Handler, so each step reads what an earlier step stored.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.LoadingActivity;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Result;
import com.brirovik.util.JsonUtil;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.SIMCardInfo;
import com.brirovik.view.DialogLoading;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ValidateCodeActivity extends BaseActivity {
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.login_tv_policy)
	private TextView mPolicyTV;

	/**
	 * Shown before checkValidateCode or updatePassword runs, and dismissed on their failure and
	 * result paths.
	 */
	private DialogLoading dialog_load;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;

	private String mobile;
	private String code;
	private String mSecretCode;
	/**
	 * Holds "Y" from the moment a code request is sent until the countdown ends; it is ""
	 * otherwise and blocks repeat requests while it is "Y".
	 */
	private String sended;
	/**
	 * Seconds left before another code may be requested; it is set to 60 on an acknowledged send
	 * and drops by one on each Handler tick.
	 */
	private int mCountdown;
	/**
	 * Expected to be "register" or "forgetPassword"; it picks the submit path and is sent with the
	 * get-code and check-code requests.
	 */
	private String opt;
	/**
	 * Account number from a successful password reset, used as the chat login name and as part of
	 * a preferences key.
	 */
	private String accountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_validate_code);

		SIMCardInfo siminfo = new SIMCardInfo(ValidateCodeActivity.this);
		mobile = siminfo.getNativePhoneNumber();
		if (mobile == null) {
			mobile = "";
		} else {
			// Strips the country prefix, so "+86" followed by 11 digits leaves just the 11 digits
			// that the get-code length check requires.
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}

		mobileET.setText(mobile);
		dialog_load = new DialogLoading(this);
		// Can be null when the intent has no extra; the title changes only for "forgetPassword".
		opt = this.getIntent().getStringExtra("opt");

		if (opt != null && opt.equals("forgetPassword")) {
			mTitleTV.setText("重置密码");
		}
	}

	/**
	 * Target of every ViewInject click binding above, dispatched on the view id.
	 */
	public void click(View v) {
		int btnId = v.getId();
		switch (btnId) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_code_submit:// 提交验证码和密码
			mSecretCode = mSecretCodeET.getText().toString().trim();
			// The password is trimmed first, so "abc12 " counts as 5 characters and is rejected.
			if (mSecretCode == null | mSecretCode.length() < 6) {
				Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
			} else {
				// Registration verifies the code before anything else, while a reset sends code
				// and password together; any other opt does nothing after the check.
				if (opt.equals("register")) {
					dialog_load.show();
					checkValidateCode();
				} else if (opt.equals("forgetPassword")) {
					dialog_load.show();
					updatePassword();
				}
			}
			break;
		case R.id.get_validate_btn:// 获取验证码
			// While a request is in flight or the countdown is running, the tap only shows a
			// toast.
			if (sended.equals("Y")) {
				Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_LONG)
						.show();
			} else {
				mobile = mobileET.getText().toString();
				if (mobile == null || "".equals(mobile.trim())) {
					Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
				} else {
					// Only the length is checked, so any 11 characters pass on to getValidateCode.
					if ((mobile.length() != 11)) {
						Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_LONG)
								.show();
					} else {
						getValidateCode();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// onResume runs after onCreate, so this gives sended its first value before any click
		// reads it; it also clears the flag whenever the screen returns to the front.
		sended = "";
		super.onResume();
	}

	/**
	 * Handles three messages on the main thread: 2 is a countdown tick, 3 opens registration after
	 * a verified code, and 4 logs into chat after a reset.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Starting from 60, ticks show 60 down to 1 one second apart, and the 61st tick,
				// at 0, clears sended and restores the button.
				if (mCountdown > 0) {
					registerBtn.setText(getString(R.string.sendCodeAgainAfter,
							mCountdown));
					// Only the first tick greys the button; later ticks just update the text.
					if (mCountdown == 60) {
						registerBtn
								.setBackgroundResource(R.drawable.btn_shape_gray);
					}
					mCountdown--;
					// Each tick schedules the next one, so the countdown continues until
					// mCountdown reaches 0.
					Message delayMsg = handler.obtainMessage(2);
					handler.sendMessageDelayed(delayMsg, 1000);
				} else {
					sended = "";
					registerBtn.setText("获取验证码");
					registerBtn
							.setBackgroundResource(R.drawable.btn_shape_green);
				}
				break;
			case 3:// 验证成功则跳转到注册页面
				// The password and phone are read again here because the fields can change while
				// the check request is running.
				mSecretCode = mSecretCodeET.getText().toString().trim();
				if (mSecretCode == null | mSecretCode.length() < 6) {
					Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					mobile = mobileET.getText().toString();
					if (mobile == null || "".equals(mobile.trim())) {
						Toast.makeText(ValidateCodeActivity.this, "请输入手机号",
								Toast.LENGTH_LONG).show();
					} else {
						intent.putExtra("mobile", mobile);
						intent.putExtra("secretcode", mSecretCode);
						// An implicit intent resolved by this action string, carrying the phone
						// and password to the registration screen.
						intent.setAction("com.brirovik.doctor.activity.register");
						startActivity(intent);
					}
				}
				break;
			case 4:
				// Logs in with the server-issued account number and the new password just set.
				EMChatManager.getInstance().login(accountNo, mSecretCode,
						new EMCallBack() {// 回调
							@Override
							public void onSuccess() {
								// Stores the credentials on the application object before
								// conversations are loaded.
								MyApplication.getInstance().setUserName(
										accountNo);
								MyApplication.getInstance().setPassword(
										mSecretCode);
								try {
									// 加载所有会话
									EMChatManager.getInstance()
											.loadAllConversations();
								} catch (Exception e) {
									// If loading fails, the app logs out, shows a toast on the UI
									// thread, and returns early, so gotoIndex is skipped.
									e.printStackTrace();
									// 加载会话失败，不让进入主页面
									runOnUiThread(new Runnable() {
										public void run() {
											MyApplication.getInstance().logout(
													null);
											Toast.makeText(
													getApplicationContext(),
													R.string.login_failure_failed,
													Toast.LENGTH_LONG).show();
										}
									});
									return;
								}
								dialog_load.dismiss();
								gotoIndex();
							}

							@Override
							public void onProgress(int progress, String status) {
							}

							@Override
							public void onError(int code, String message) {
								// The toast is posted through runOnUiThread so it runs on the main
								// thread whatever thread delivers the callback.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.Login_failed)
														+ "用户名或密码不正确",
												0).show();
									}
								});
							}
						});
				break;
			}
		};
	};

	/**
	 * Posts the phone, opt and a fixed requestFrom value. If there is no network, nothing is sent
	 * and sended keeps its value.
	 */
	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
		} else {
			boolean connnected = NetworkUtil
					.isNetworkAvail(MyApplication.getInstance());
			if (connnected) {
				// The flag is set before the request, so a second tap during the request is
				// refused.
				sended = "Y";
				try {
					AjaxParams params = new AjaxParams();
					params.put("mobile", mobile);
					params.put("opt", opt);
					params.put("requestFrom", "fromDoctor");
					FinalHttp finalHttp = new FinalHttp();
					String url = Config.REGISTER_VALIDATE_CODE_URL;
					Log.d("url",url);
					finalHttp.post(url, params, new AjaxCallBack<String>() {
						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							sended = "";
							Toast.makeText(ValidateCodeActivity.this, "验证码发送失败",
									Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							// Only an errorCode of "ACK" counts as sent; otherwise the server
							// message is shown, or a generic one if parsing gave null, and a new
							// request is allowed.
							Result result = JsonUtil.fromJson(t, Result.class);
							if (result == null || result.getErrorCode() == null
									|| !"ACK".equals(result.getErrorCode())) {
								sended = "";
								Toast.makeText(ValidateCodeActivity.this,
										result == null ? "验证码发送失败" : result.getMessage(), Toast.LENGTH_SHORT)
										.show();
							} else {
								mCountdown = 60;
								handler.sendEmptyMessage(2);
							}
							super.onSuccess(t);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Saves the login name with a blank password, then routes by a per-account first-use flag. For
	 * account "D100" the key is "emchatfirstuse" + "D100"; when it is absent the default true
	 * sends the user to LoadingActivity. Both branches finish this screen.
	 */
	private void gotoIndex() {
		SharedPreferences sharedata = ValidateCodeActivity.this
				.getSharedPreferences("data", Context.MODE_PRIVATE);
		Editor editor = sharedata.edit();// 获取编辑器
		editor.putString("loginname", accountNo);// 存入登陆用户名
		editor.putString("loginpassword", "");// 登陆密码不存入
		editor.commit();
		Boolean isFirstLogin = sharedata.getBoolean(
				"emchatfirstuse" + accountNo, true);
		if (isFirstLogin) {
			Intent intent = new Intent(ValidateCodeActivity.this,
					LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(ValidateCodeActivity.this,
					IndexActivity.class);
			intent.putExtra("USERID", accountNo);
			// 不是第一次登录
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Sends the entered code with the mobile field as last stored, by onCreate or the get-code
	 * tap, not read again from the text box.
	 */
	public void checkValidateCode() {
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			dialog_load.dismiss();
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else {
			boolean connnected = NetworkUtil
					.isNetworkAvail(MyApplication.getInstance());
			if (connnected) {
				try {
					AjaxParams params = new AjaxParams();
					params.put("validateCode", code);
					params.put("mobile", mobile);
					params.put("opt", opt);
					FinalHttp finalHttp = new FinalHttp();
					String url = Config.CHECK_REGISTER_VALIDATE_CODE_URL;
					finalHttp.post(url, params, new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							dialog_load.dismiss();
							Toast.makeText(ValidateCodeActivity.this,
									"网络无法连接", Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							dialog_load.dismiss();
							Result result = JsonUtil.fromJson(t, Result.class);
							if (result == null || result.getErrorCode() == null
									|| !"ACK".equals(result.getErrorCode())) {
								Toast.makeText(ValidateCodeActivity.this,
										result == null ? "验证失败" : result.getMessage(), Toast.LENGTH_SHORT)
										.show();
							} else {
								// A verified code is passed to the Handler as message 3, which
								// opens registration.
								handler.sendEmptyMessage(3);
							}
							super.onSuccess(t);
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				dialog_load.dismiss();
				Toast.makeText(this, "请确认网络已开启", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks, in order, that the phone is present, that it is 11 characters, and that a code is
	 * present; each failure dismisses the loading dialog and shows a toast.
	 */
	private void updatePassword() {
		mobile = mobileET.getText().toString().trim();
		if (mobile == null || "".equals(mobile.trim())) {
			dialog_load.dismiss();
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
		} else {
			if ((mobile.length() != 11)) {
				dialog_load.dismiss();
				Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_LONG).show();
			} else {
				code = mValidateCodeET.getText().toString();
				if (code == null || "".equals(code.trim())) {
					dialog_load.dismiss();
					Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					mSecretCode = mSecretCodeET.getText().toString().trim();
					if (mSecretCode == null | mSecretCode.length() < 6) {
						Toast.makeText(this, "请设置不少于6位登录密码",
								Toast.LENGTH_SHORT).show();
					}
					boolean connnected = NetworkUtil
							.isNetworkAvail(MyApplication.getInstance());
					if (!connnected) { // 无网络
						dialog_load.dismiss();
						Toast.makeText(this, "请检查网络", Toast.LENGTH_LONG).show();
					} else {
						try {
							AjaxParams params = new AjaxParams();
							// The server receives the fixed value "doctor" here, not the opt
							// field.
							params.put("opt", "doctor");
							Log.e("opt", "doctor");
							params.put("mobile", mobile);
							Log.e("mobile", mobile);
							params.put("password", mSecretCode);
							params.put("validateCode", code);
							Log.e("validateCode", code);
							FinalHttp finalHttp = new FinalHttp();
							String url = Config.UPDATE_PASSWORD_URL;
							finalHttp.post(url, params,
									new AjaxCallBack<String>() {

										@Override
										public void onFailure(Throwable t,
												int errorNo, String strMsg) {
											dialog_load.dismiss();
											Toast.makeText(
													ValidateCodeActivity.this,
													"密码修改失败",
													Toast.LENGTH_SHORT).show();
											super.onFailure(t, errorNo, strMsg);
										}

										@Override
										public void onSuccess(String t) {
											Log.e("重置密码返回值", t);
											Result result = JsonUtil.fromJson(t, Result.class);
											// The result is parsed before the superclass hook
											// runs; success again means an errorCode of "ACK".
											super.onSuccess(t);
											if (result == null
													|| result.getErrorCode() == null
													|| !"ACK".equals(result
															.getErrorCode())) {
												dialog_load.dismiss();
												Log.e("验证失败", String.valueOf(result == null ? t : result.getMessage()));
												Toast.makeText(
														ValidateCodeActivity.this,
														result == null ? "密码修改失败" : result.getMessage(),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// The chat login in message 4 starts only when the
												// response carries an account number; otherwise
												// nothing further happens.
												accountNo = result
														.getAccountNo();
												if (accountNo != null) {
													handler.sendEmptyMessage(4);
													Log.e("accountNo!=null",
															accountNo);
												}
											}
										}

										@Override
										public void onLoading(long count,
												long current) {
											super.onLoading(count, current);
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

}
