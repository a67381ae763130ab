/*
 * Signs a doctor in using two steps. A button tap checks the two fields, then a background thread
 * posts the account number, password and a fixed requestFrom value to the account-check URL and
 * parses one JSON line into Result. The thread never touches views and only posts codes to the
 * main-thread handler: 5 just closes the loading dialog, 6 starts the chat-service login through
 * EMChatManager. A successful chat login posts 4, which saves the account number to the "data"
 * preferences, opens either the first-use loading screen or the index screen, and finishes this
 * activity. accountNo and passwordVal are written before the thread starts and are read later by
 * the thread and the handler.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Result;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.DialogLoading;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

//登陆页面
public class LoginActivity extends BaseActivity {

	//用户名编辑框
	@ViewInject(id=R.id.login_accountno)
	private EditText name;
	//用户名
	private String accountNo;
	//密码编辑框
	@ViewInject(id=R.id.login_password)
	private EditText password;
	//密码
	private String passwordVal;
	//忘记密码
	@ViewInject(id=R.id.login_tv_forget_password,click = "click")
	private TextView forgetPasswordTV;
	//登陆btn
	@ViewInject(id=R.id.login_btn_submit,click="click")
	private Button login;
	//注 册
	@ViewInject(id=R.id.login_tv_register,click = "click")
	private TextView registerIV;

	//上下文
	private Context context;
	//进度条
	private DialogLoading dialog_load;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// GoToIndex reads preferences through this field, so it must be set before any login
		// message can arrive.
		context = this;
		// requestWindowFeature has to run before setContentView; once content is added the
		// platform refuses new window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		//初始化进度条
		dialog_load = new DialogLoading(this);
	}

	//控件监听
	public void click(View v){
		// The dialog opened by the login button is closed on every later path: empty fields, no
		// network, a rejected or failed check (code 5), a chat-login error or success, and
		// onDestroy.
		switch(v.getId()){
			//注 册
		case R.id.login_tv_register:{
			//注册
			Intent registerIntent = new Intent();
			// Registration goes through an implicit action string, so any activity declaring this
			// action receives it; the "opt" extra picks the flow there.
			registerIntent.setAction("com.brirovik.doctor.activity.getValidateCode");
			registerIntent.putExtra("opt", "register");
			startActivity(registerIntent);

		}break;
		//忘记密码
		case R.id.login_tv_forget_password:{
			//忘记密码
			Intent forgetPasswordIntent = new Intent();
			// Forgot-password uses an explicit target with the same "opt" key but the value
			// "forgetPassword".
			forgetPasswordIntent.setClass(this, ValidateCodeActivity.class);
			forgetPasswordIntent.putExtra("opt", "forgetPassword");
			startActivity(forgetPasswordIntent);

		}break;
		//登陆
		case R.id.login_btn_submit:{
			//打开等待框
			dialog_load.show();
			//登陆
			gotoLogin(this);
			
		}break;
		default:
			break;
		}
	}

	//登陆
	private void gotoLogin(final Context context) {

		//账号  
		accountNo = name.getText().toString();
		//密码
		passwordVal = password.getText().toString();

		//用户名或密码为空时关闭进度条
		if ((accountNo == null || accountNo.equals(""))
				|| (passwordVal == null || passwordVal.equals(""))) {
			//发送到达事件
			handler.sendEmptyMessage(5);
			// With an empty account or password, code 5 only closes the dialog; no request is sent
			// and no message is shown.
			return;
		}

		//检查是否连接网络
		if (!NetworkUtil.isNetworkAvail(this)) {
			// Without a network the dialog is closed right here and a toast is shown; neither the
			// thread nor the handler is involved.
			dialog_load.dismiss();
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
		} else {
			//网络已连接开启登陆线程
			UserConfirmThread ct = new UserConfirmThread();
			// All network I/O runs off the main thread; its outcome comes back only as handler
			// message 5 or 6.
			ct.start();
		}
	}

	
	//连接服务器处理登陆
	private class UserConfirmThread extends Thread {

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost httpRequest = new HttpPost(Config.CHECK_ACCOUNT_TYPR_URL);

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			//请求方身份
			params.add(new BasicNameValuePair("requestFrom","fromDoctor")); 
			//账号
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			//密码
			params.add(new BasicNameValuePair("password",passwordVal));
			
			//连接服务器
			try {
				// Fields go out form-encoded as UTF-8, for example
				// requestFrom=fromDoctor&fromAccountNo=...&password=....
				HttpEntity httpEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpRequest.setEntity(httpEntiry);

				HttpResponse httpResponse = httpClient.execute(httpRequest);
				InputStream input = httpResponse.getEntity().getContent();

				String result = null;

				BufferedReader in = new BufferedReader(new InputStreamReader(
						input));

				// Only the first line of the body is read, so the whole JSON reply has to arrive
				// on one line.
				result = in.readLine();

				// The request is aborted once that line is read, which releases the connection
				// before parsing.
				httpRequest.abort();

				Result obj = new Gson().fromJson(result,Result.class);
				Log.e("获得身份确认信息",result);
				
				// Only an errorCode equal to "ACK" moves on to the chat login; a null reply, a
				// missing code or any other code posts 5, which closes the dialog without a
				// message.
				if (obj == null || obj.getErrorCode() == null || !obj.getErrorCode().equals("ACK")) {
					//发送到达事件
					handler.sendEmptyMessage(5);
				} else {
					//发送到达事件
					handler.sendEmptyMessage(6);
				}	
			} catch (Exception e) {
				// Any exception in this block, such as a failed connection or unparsable JSON,
				// also ends in code 5.
				e.printStackTrace();
				//发送到达事件
				handler.sendEmptyMessage(5);
			}
			
			// The thread was made without a Runnable, so Thread.run adds nothing here.
			super.run();
		}
	}

	//获取账户权限
	private void gotoGetAccountAssess(Context context, String userId, String password) {
		// Reached from handler case 6 on the main thread, so the network is checked a second time
		// before the chat login.
		if (!NetworkUtil.isNetworkAvail(this)) {
			dialog_load.dismiss();
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_LONG).show();
		} else {
			final String currentUsername = userId;
			final String currentPassword = password;
			// The chat service is logged in with the same account number and password that passed
			// the server check.
			EMChatManager.getInstance().login(currentUsername, currentPassword, new EMCallBack() {
				@Override
				public void onSuccess() {
					// Credentials are kept in the application object only after the chat login
					// succeeds.
					MyApplication.getInstance().setUserName(currentUsername);
					MyApplication.getInstance().setPassword(currentPassword);
					// The dialog is dismissed only while the activity is not finishing.
					if (!LoginActivity.this.isFinishing())
						dialog_load.dismiss();
					//获取成功
					handler.sendEmptyMessage(4);
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(final int code, final String message) {
					// onError shows its dialog change and toast through runOnUiThread, while
					// onSuccess hands off through handler message 4.
					runOnUiThread(new Runnable() {
						public void run() {
							dialog_load.dismiss();
							Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + "用户名或密码不正确", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}
	//登陆成功跳转页面
	private void GoToIndex() {
		// Runs only from handler code 4, after both the server check and the chat login have
		// succeeded.
		SharedPreferences sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedata.edit();

		// PatientActivity reads this "loginname" value as the sender account of chat requests.
		editor.putString("loginname", accountNo);
		editor.putString("loginpassword", "");

		editor.commit();

		// The first-use key is "emchatfirstuse" plus the account number, for example
		// "emchatfirstuse1001". A missing key defaults to true, so an account without this flag
		// goes to LoadingActivity.
		Boolean isFirstLogin = sharedata.getBoolean(
				"emchatfirstuse" + accountNo, true);

		//判断是否第一次登陆
		if (isFirstLogin) {
			//第一次登陆 跳转LoadingActivity
			Intent main = new Intent(this, com.easemob.chat.LoadingActivity.class);
			// Both branches pass the same two extras and finish this activity, so Back does not
			// return to the login form.
			main.putExtra("USERID", accountNo);
			main.putExtra("initChatListnerer", "Y");

			startActivity(main);

			LoginActivity.this.finish();
		} else {
			//非第一次登陆 跳转IndexActivity
			Intent main = new Intent(this, IndexActivity.class);
			main.putExtra("USERID", accountNo);
			main.putExtra("initChatListnerer", "Y");

			startActivity(main);

			LoginActivity.this.finish();
		}
	}

	/**
	 * 登录消息处理
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Code 5 comes from empty fields or a failed check, 6 from an ACK reply, and 4 from
			// chat-login success. Codes 2 and 3 close the dialog and show a toast; any code
			// without its own case just closes the dialog.
			switch(msg.what) {
			case 1:
				break;
			case 3:
				//关闭进度条
				dialog_load.dismiss();
				//提示网络异常
				Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				//关闭进度条
				dialog_load.dismiss();
				//提示登陆失败
				Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				//关闭进度条
				dialog_load.dismiss();
				break;
			case 4:
				GoToIndex();
				break;
			//登陆
			case 6:
				// Uses the account and password saved by the tap that started this login.
				gotoGetAccountAssess(context, accountNo, passwordVal);
				break;
			default:
				//关闭进度条
				dialog_load.dismiss();
				break;
			}
		}

	};

	protected void onDestroy() {
		// The dismiss is wrapped in try so a failure there still lets super.onDestroy run.
		try {
			//销毁时关闭进度条
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	//计算字符串的MD5十六进制摘要
	private String getMD5(String str) {
		// Returns the lowercase hex digest, or an empty string if MD5 or UTF-8 is unavailable.
		String re_md5 = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes("UTF-8"));
			byte b[] = md.digest();

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Each byte is masked to 0–255 and padded to two digits, so 0x0A gives "a" and
				// then "0a". The 16 digest bytes always give 32 characters.
				if (Integer.toHexString(0xFF & b[offset]).length() == 1)
					buf.append("0").append(Integer.toHexString(0xFF & b[offset]));

				else
					buf.append(Integer.toHexString(0xFF & b[offset]));
			}
			re_md5 = buf.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}

		return re_md5;
	}

}
