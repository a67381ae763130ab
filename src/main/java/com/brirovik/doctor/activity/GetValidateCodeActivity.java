/*
 * Lets the user enter a phone number, confirm it in a dialog and post it to the verification-code
 * endpoint. On an "ACK" reply it opens the check-code screen with the number, operation and
 * returned account number, then closes itself. The field starts prefilled from the SIM's number.
 * Clicks go through click to showConfirmDialog, whose confirm button calls getValidateCode. The
 * network callback passes success to the handler. A string flag, cleared in onResume and on every
 * failure path and set before posting, blocks a second request while one is pending.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirovik.doctor.config.Config;
import com.brirovik.model.Result;
import com.brirovik.util.JsonUtil;
import com.brirovik.util.SIMCardInfo;
import com.brirovik.view.DialogSelect_2;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 输入手机号，获取验证码的界面
 */
public class GetValidateCodeActivity extends BaseActivity {
	@ViewInject(id = R.id.register_et_mobile)
	private EditText mobileET;// 手机号输入框
	@ViewInject(click = "click", id = R.id.register_btn_get_code)
	private Button registerBtn;// 获取验证码按钮
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	private String mobile;// 手机号
	private String opt;// 判断是注册还是找回密码界面业务
	private String accountNo;
	/**
	 * 判断是否已经发送过验证码,为Y则发送过，空字符串为没有发送过。 发送过后退出当前界面 发送状态在onresume中初始化
	 */
	private String sended;
	DialogSelect_2 dialogSelect2;
	/**
	 * Only message 1 is handled. It reads the field again, starts the check-code screen through an
	 * implicit action, and finishes this screen so Back does not return here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 发送验证码成功
				Intent intent = new Intent();
				intent.setAction("com.brirovik.doctor.activity.checkValidateCode");
				intent.putExtra("mobile", mobileET.getText().toString());
				intent.putExtra("opt", opt);
				intent.putExtra("accountNo", accountNo);
				startActivity(intent);
				finish();
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_get_validate_code);
		SIMCardInfo siminfo = new SIMCardInfo(this);
		mobile = siminfo.getNativePhoneNumber();
		// The SIM may report no number, so null becomes an empty string and the later empty-input
		// checks apply; a "+86" prefix is cut off, leaving the digits after it.
		if (mobile == null) {
			mobile = "";
		} else if (mobile.startsWith("+86")) {
			mobile = mobile.substring(3);// 去除+86
		}
		mobileET.setText(mobile);
		// opt is not checked here; a missing extra stays null and is passed on unchanged to the
		// request and the next screen.
		opt = getIntent().getStringExtra("opt");
	}

	public void click(View v) {// 根据id不同，执行不同方法
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_get_code:
			showConfirmDialog();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		// Because this runs on every resume, sended is never null when showConfirmDialog compares
		// it.
		sended = "";// 重置sended标识
		super.onResume();
	}

	/**
	 * 显示是否发送验证码确认Dialog
	 */
	private void showConfirmDialog() {
		if (!sended.equals("")) {
			Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_LONG)
					.show();
		} else {
			mobile = mobileET.getText().toString();
			if (null != mobile && !"".equals(mobile.trim())) {
				// Only the raw length is tested: trim is used just for the emptiness check, so
				// spaces count toward the required 11 characters.
				if (mobile.length() != 11) {
					Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_LONG).show();
				} else {
					String msg = "我们将发验证码到以下号码： \n +86 " + mobile;
					dialogSelect2 = new DialogSelect_2(this, msg, "电话号码确认",
							"确定", "取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.btn_true:
										getValidateCode();
										break;
									case R.id.btn_false:
										break;

									}
									// Both buttons close the dialog; only the confirm button sends
									// a request.
									dialogSelect2.dismiss();
								}
							});
					dialogSelect2.show();
				}
			} else {
				Toast.makeText(this, "请输入手机号", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * 获取验证码
	 */
	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (null != mobile && !"".equals(mobile.trim())) {
			// Set before posting so that a second tap while the request is in flight shows the
			// "already sent" toast instead of sending again.
			sended = "Y";
			try {
				AjaxParams params = new AjaxParams();
				params.put("mobile", mobile);
				params.put("opt", opt);
				params.put("requestFrom", "fromDoctor");
				FinalHttp finalHttp = new FinalHttp();
				finalHttp.post(
						Config.REGISTER_VALIDATE_CODE_URL,
						params, new AjaxCallBack<String>() {
							@Override
							public void onFailure(Throwable t, int errorNo,
									String strMsg) {
								sended = "";
								Toast.makeText(GetValidateCodeActivity.this,
										"验证码发送失败", Toast.LENGTH_SHORT).show();
								super.onFailure(t, errorNo, strMsg);
							}

							@Override
							public void onSuccess(String t) {
								// Success needs a parsed result whose error code is exactly "ACK";
								// otherwise the flag is cleared and the server's message is shown,
								// or the generic failure text when parsing gave null.
								Result result = JsonUtil.fromJson(t, Result.class);
								if (result != null
										&& result.getErrorCode() != null
										&& "ACK".equals(result.getErrorCode())) {
									accountNo = result.getAccountNo();
									handler.sendEmptyMessage(1);
								} else {
									sended = "";
									Toast.makeText(GetValidateCodeActivity.this,
											result == null ? "验证码发送失败" : result.getMessage(), Toast.LENGTH_SHORT)
											.show();
								}
								super.onSuccess(t);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(GetValidateCodeActivity.this, "请输入手机号",
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onDestroy() {
		try {
			// dialogSelect2 stays null if no dialog was ever shown; the catch absorbs the
			// resulting exception so onDestroy still reaches super.
			dialogSelect2.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

}
