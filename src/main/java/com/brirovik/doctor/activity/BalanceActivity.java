/*
 * Shows the logged-in doctor's account balance. onCreate reads the login name from the "data"
 * preferences and starts a thread that posts it to the balance URL. The thread parses the first
 * response line as JSON and, when errorCode is "ACK", stores accountBalance and messages the
 * handler. The handler writes the balance into balanceTV with a "￥ " prefix. The fetch runs again
 * when an activity started with request code 1 returns RESULT_OK.
 */
package com.brirovik.doctor.activity;

import com.brirovik.doctor.config.Config;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {
	/**
	 * The click attribute makes afinal route taps on these views to the click(View) method by
	 * name.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private  ImageView backIV;
	@ViewInject(id = R.id.balance_tv)
	private  TextView balanceTV;
	@ViewInject(click = "click",id = R.id.detail_rl)
	private  RelativeLayout detailRL;
	@ViewInject(click = "click",id = R.id.recharge_rl)
	private  RelativeLayout rechargeRL;
	private String accountNo;
	/**
	 * Written by the background thread and read by the handler on the main thread once message 1
	 * arrives.
	 */
	private String balance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_balance);
		accountNo=getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		if(accountNo!=null){
			new GetBalanceThread().start();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for request code 1 triggers a new fetch; other results are ignored.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				new GetBalanceThread().start();
			}
		}
	}
	public void click(View v){
		switch(v.getId()){
		case R.id.toback:
			finish();
			break;
		case R.id.detail_rl:
			Intent intent=new Intent();
			intent.setClass(this, BalanceDetailActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	private class GetBalanceThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					Config.GET_BALANCE_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", accountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				if (str != null) {
					Log.e("收到账号余额",str);
					JSONObject object = new JSONObject(str);
					// JSONObject.getString throws when the key is absent, and the catch below
					// swallows that, so no message is sent.
					if (object != null && object.getString("errorCode")!=null && object.getString("errorCode").equals("ACK")) {
						balance=object.getString("accountBalance");
						if(balance!=null){
							handler.sendEmptyMessage(1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	/**
	 * msg.what is not checked, because the thread only ever sends message 1.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			balanceTV.setText("￥ "+balance);
		};
	};
}
