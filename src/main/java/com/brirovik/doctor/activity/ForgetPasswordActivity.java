/*
 * Sets a new password for the mobile number passed in the "mobile" extra. Submit checks that both
 * fields are filled and equal, then shows a loading dialog. It then posts mobile, password,
 * confirmPassword and opt=fromDoctor to Config.UPDATE_PASSWORD_URL with FinalHttp. On an "ACK"
 * reply it stores the returned account number as "loginname", clears "loginpassword" and posts
 * message 4. Failures and other replies post 100 and show a toast.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Result;
import com.brirovik.view.DialogLoading;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ForgetPasswordActivity extends BaseActivity {

	private DialogLoading dialog_load;

	private String accountNo;

	@ViewInject(id = R.id.login_et_password)
	private EditText password;

	@ViewInject(id = R.id.login_et_confirm_password)
	private EditText confirmPassword;

	@ViewInject(id = R.id.login_tv_tip)
	private TextView error_des;

	@ViewInject(id = R.id.login_btn_submit, click = "click")
	private Button login;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView tobackIV;
	
	private String mobile;

	private String passwordVal, confirmPasswordVal;

	/**
	 * Message codes: 1 clears the tip, 2 and 3 show server and network errors, 4 shows success, 5
	 * and 6 open login or the index, and any other code only dismisses the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				error_des.setText("");

				error_des.setVisibility(View.VISIBLE);
				break;

			case 2:

				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("服务器异常");
				Toast.makeText(ForgetPasswordActivity.this, "重置密码失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 3:

				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("请检查网络是否正常");
				Toast.makeText(ForgetPasswordActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				break;

			case 4:

				dialog_load.dismiss();
				error_des.setVisibility(View.VISIBLE);
				error_des.setText("密码修改成功,系统自动登录");

				break;

			case 5:
				Intent intent = new Intent(ForgetPasswordActivity.this,
						LoginActivity.class);
				startActivity(intent);
				ForgetPasswordActivity.this.finish();
				break;
			case 6:
				Intent intent1 = new Intent(ForgetPasswordActivity.this,
						IndexActivity.class);
				startActivity(intent1);
				ForgetPasswordActivity.this.finish();
				break;

			default:
				dialog_load.dismiss();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_forget_password);

		dialog_load = new DialogLoading(this);
	
		// May be null when the extra is missing; it is then passed unchanged as the mobile
		// parameter.
		mobile = getIntent().getStringExtra("mobile");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.login_btn_submit:
			resetPassword(this);
			break;

		default:
			break;
		}
	}




	private void resetPassword(Context context) {

		passwordVal = password.getText().toString();

		confirmPasswordVal = confirmPassword.getText().toString();

		// Checks run in order (password filled, confirmation filled, then equal), and only the
		// first failure is shown; "abc" against "abd" gives the mismatch message.
		if ((passwordVal == null || "".equals(passwordVal))) {
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("请输入密码");
		} else if ((confirmPasswordVal == null || "".equals(confirmPasswordVal))) {
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("请输入确认密码");

		} else if (!passwordVal.equals(confirmPasswordVal)) {
			error_des.setVisibility(View.VISIBLE);
			error_des.setText("密码输入不一致，请重新输入");

		} else {
			// The dialog opens before the request and is closed by the handler when the callback
			// posts a message.
			dialog_load.show();
			updatePassword(context, accountNo, passwordVal);

		}
	}

	private void updatePassword(Context context, String accountNo,
			String newPassword) {
		try {

			AjaxParams params = new AjaxParams();
			params.put("mobile", mobile);
			// The values sent are the fields set by resetPassword, so updatePassword depends on
			// resetPassword having run first.
			params.put("password", passwordVal);
			params.put("confirmPassword", confirmPasswordVal);
			params.put("opt", "fromDoctor");
			final Context context1 = context;
			FinalHttp finalHttp = new FinalHttp();
			finalHttp.post(Config.UPDATE_PASSWORD_URL, params,
					new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							// Code 100 has no case of its own, so the handler's default branch
							// closes the loading dialog.
							handler.sendEmptyMessage(100);
							Toast.makeText(context1, "密码修改失败",
									Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}

						@Override
						public void onSuccess(String t) {
							Gson gson = new Gson();
							Result result = gson.fromJson(t, Result.class);
							super.onSuccess(t);
							// Success requires a parsed result whose error code is exactly "ACK";
							// a null result or any other code takes the failure branch.
							if (result != null
									&& result.getErrorCode() != null
									&& "ACK".equals(result.getErrorCode())) {
								SharedPreferences.Editor sharedata = context1
										.getSharedPreferences("data",
												MODE_PRIVATE).edit();
								sharedata.putString("loginname",
										result.getAccountNo());
								// The saved password is cleared, so a stored login cannot reuse
								// the old password.
								sharedata.putString("loginpassword", "");
								sharedata.commit();
								 handler.sendEmptyMessage(4);
								
							} else {
								handler.sendEmptyMessage(100);
								// Shows the server's message when a result was parsed, or a fixed
								// failure text when it is null.
								Toast.makeText(context1,
										result != null ? result.getMessage() : "密码修改失败",
										Toast.LENGTH_SHORT).show();
							}
						}

					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// dismiss may throw if the window is already gone, so a failure is only printed and
		// destruction continues.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}
}
