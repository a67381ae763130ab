/*
 * Checks a verification code sent to a mobile number and, on success, opens the next screen of the
 * flow named by the "opt" extra. The caller supplies "mobile" and "opt"; the submit button posts
 * validateCode, mobile and opt to the check endpoint through FinalHttp. A reply whose errorCode is
 * "ACK" sends message 1 to the handler, which starts the register screen when opt is "register"
 * and the password-recovery screen otherwise, forwarding the mobile number. Any other reply shows
 * a toast with the server's message, or a fixed failure text when the reply cannot be parsed.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.doctor.config.Config;
import com.brirovik.model.Result;
import com.brirovik.util.JsonUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class CheckValidateCodeActivity extends BaseActivity {

	@ViewInject(id = R.id.register_tv_mobile)
	private TextView mobileTV;
	@ViewInject(id = R.id.register_et_validate_code)
	private EditText codeET;
	/**
	 * Tapping "not received" just finishes, returning to the previous screen.
	 */
	@ViewInject(id = R.id.register_tv_not_receive, click = "click")
	private TextView notReceiveTV;
	@ViewInject(id = R.id.register_btn_code_submit, click = "click")
	private Button registerBtn;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;

	private String mobile;
	private String code;
	private String opt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_check_validate_code);
		mobile = getIntent().getStringExtra("mobile");
		mobileTV.setText("+86 " + mobile);
		codeET.setOnFocusChangeListener(focusListener);
		opt = getIntent().getStringExtra("opt");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_tv_not_receive:
			finish();
			break;
		case R.id.register_btn_code_submit:
			checkValidateCode();
			break;
		}
	}

	public void checkValidateCode() {
		try {
			code = codeET.getText().toString();
			// An empty or whitespace-only code stops here with a prompt, before any request is
			// sent.
			if (code == null || "".equals(code.trim())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			AjaxParams params = new AjaxParams();
			params.put("validateCode", code);
			params.put("mobile", mobile);
			params.put("opt", opt);
			FinalHttp finalHttp = new FinalHttp();
			finalHttp.post(Config.CHECK_REGISTER_VALIDATE_CODE_URL, params,
					new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// Connection failures only show a toast; the user can submit again.
							Toast.makeText(CheckValidateCodeActivity.this,
									"网络无法连接", Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							Result result = JsonUtil.fromJson(t, Result.class);
							if (result != null && result.getErrorCode() != null
									&& "ACK".equals(result.getErrorCode())) {
								handler.sendEmptyMessage(1);
							} else {
								// A null result means the reply did not parse, so fixed failure
								// text is shown instead of a server message.
								Toast.makeText(CheckValidateCodeActivity.this,
										result == null ? "验证失败" : result.getMessage(), Toast.LENGTH_SHORT)
										.show();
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
	}

	/**
	 * 获取输入框焦点时，若内容为提示文字则清空输入框
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Clears the field only when its whole text equals the prompt string; any other text
			// is kept on focus.
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.register_et_validate_code:
					if (codeET.getText().toString()
							.equals("请输入验证码")) {
						codeET.setText("");
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 验证码验证成功
				Intent intent = new Intent();
				// Any opt other than "register" takes the password-recovery path.
				if (opt.equals("register")) { // 注册流程
					intent.setAction("com.brirovik.doctor.activity.register");
				} else {// 找回密码流程
					intent.setAction("com.brirovik.doctor.activity.forgetPassword");
				}
				intent.putExtra("mobile", mobile);
				// This screen is not finished, so it remains beneath the started screen.
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

}
