/*
 * On opening, submits a picture prescription entry for the doctor and patient accounts passed as
 * intent extras. A background thread posts the form and reads the one-line JSON reply, and a toast
 * asks the user to retry when the reply is empty, missing or not "ACK".
 */
package com.brirovik.doctor.activity;

import com.brirovik.doctor.config.Config;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PicturePrescriptionActivity extends BaseActivity 
{
	private Intent intent;
	private String accountNo,patientAccountNo;;//医生账号
	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// 自定义标题栏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_prescribe);

			
			intent = getIntent();
	        accountNo = intent.getStringExtra("doctorAccountNo");
	        patientAccountNo = intent.getStringExtra("patientAccountNo");
	        
	      // The request is sent once on each creation, with no user action needed.
	      new AddPicPrescriptionThread().start();
		}

	private class AddPicPrescriptionThread extends Thread
	{
		@Override
		public void run()
		{
			HttpPost httpPost = new HttpPost(
					Config.ADD_PICTURE_PRESCRIPTION_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Apart from the two accounts, every form field is a fixed literal.
			params.add(new BasicNameValuePair("fromAccountType","doctor"));
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));		
			params.add(new BasicNameValuePair("picType","picture"));
			params.add(new BasicNameValuePair("picPath","picture"));
			params.add(new BasicNameValuePair("doctorSignPic","picture"));
			params.add(new BasicNameValuePair("patientAccountNo",patientAccountNo));
			Log.e("传递参数", params.toString());
			boolean flag = false;
			try
			{
				HttpEntity re = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(re);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String tmp = reader.readLine();
				// A null or empty reply leaves flag false, so the failure toast is shown.
				if (tmp != null && tmp.length() > 0) 
					{
						// 记录返回信息
						Log.e("提交图片处方返回值", tmp);
						// optString returns an empty string when errorCode is absent, which counts
						// as failure.
						flag = "ACK".equals(new JSONObject(tmp).optString("errorCode"));
					}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (!flag) {
				// The toast has to be created on the UI thread, so it is posted from this worker
				// thread with runOnUiThread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(PicturePrescriptionActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
					}
				});
			}

			super.run();
		}
	}	
}
