/*
 * Shows one prescription with its drug list and the doctor's signature image, and lets the doctor
 * carry it on to an adjust screen. When the intent holds a non-empty "patientPrescriptionId",
 * LoadDetailThread fetches the prescription. Otherwise the fields come from extras written by the
 * history list. initView fills the views straight away and again after a fetch, and starts
 * LoadPicThread whenever a signature path is known. The save button hands the current fields to
 * PrescribeAdjustActivity with request 27, and an OK result is passed back to this screen's
 * caller.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.doctor.adapter.DrugAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Drug;
import com.brirovik.model.PrescribeDetail;
import com.brirovik.model.PrescribeDetailEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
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

public class PrescribeHistoryDetailActivity extends BaseActivity {

	/**
	 * Runs on the main thread. Message 1 shows the decoded signature, 2 redraws the fields after a
	 * fetch, and 3 toasts a server error and closes the screen only if the text is non-empty.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				signIV.setImageBitmap(bitmap);
				break;
			case 2:
				initView();
				break;
			case 3:
				String message = (String) msg.obj;
				if(message != null && message.length() > 0){
					Toast.makeText(PrescribeHistoryDetailActivity.this, message, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		};
	};
	@ViewInject(id = R.id.buy_btn)
	private ImageView signIV;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.amount_tv)
	private TextView mAmountTV;
	@ViewInject(id = R.id.usage_tv)
	private TextView mUsageTV;
	@ViewInject(id = R.id.dosage_tv)
	private TextView mDosageTV;
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	private DrugAdapter mDrugAdapter;
	private Intent intent;
	/**
	 * url is a path relative to Config.IMAGE_URL.
	 */
	private String patientPrescriptionId, accountNo, url;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	private String usage, dosage, diagnosis, drugType, prescriptionId;
	private String remark, totalPrice;
	private int qty;
	private List<Drug> mPrescribeList;
	private boolean isFromAll;
	/**
	 * Written by LoadPicThread and read by handler when message 1 arrives.
	 */
	private Bitmap bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_history_detail);
		intent = getIntent();
		mPrescribeList = new ArrayList<Drug>();
		// Read from the "patientPrescriptionId" extra but sent to the server as "prescriptionId".
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("doctorAccountNo");
		isFromAll = intent.getBooleanExtra("isFromAll", false);
		if(prescriptionId != null && prescriptionId.length() > 0){
			new LoadDetailThread().start();
		}else{
			usage = intent.getStringExtra("usage");
			dosage = intent.getStringExtra("dosage");
			diagnosis = intent.getStringExtra("diagnosis");
			remark = intent.getStringExtra("remark");
			drugType = intent.getStringExtra("drugType");
			qty = intent.getIntExtra("qty",0);
			totalPrice = intent.getStringExtra("totalPrice");
			// Replaces the empty list from above; if the extra is absent this is null and initView
			// sets no adapter.
			mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
			url = intent.getStringExtra("url");
		}
		// Runs in both cases; while a fetch is pending it shows the defaults (null texts, qty 0)
		// and runs again on message 2.
		initView();
	}
	
	/**
	 * Each call starts a new picture thread when url is non-empty, and binds a new DrugAdapter
	 * only when the list is not null.
	 */
	private void initView(){
		if(url != null && url.length() > 0){
			new LoadPicThread().start();
		}
		if(mPrescribeList != null){
			mDrugAdapter = new DrugAdapter(this, mPrescribeList);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		// For example, qty 3 shows as "3付".
		mAmountTV.setText(qty+"付");
		mUsageTV.setText(usage);
		mDosageTV.setText(dosage);
		mDiagnosisTV.setText(diagnosis);
		mRemarksTV.setText(remark);
		if (totalPrice != null) {
			mTotalFeeTV.setText("总计：" + totalPrice + "元");
		}
		if(isFromAll){
			// This label change is the only effect of isFromAll.
			saveTV.setText("再发一单");
		}
	}
	
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save:
			// Forwards the current fields, fetched or from extras, through the same launch intent,
			// so its original extras go along too.
			intent.putExtra("usage", usage);
			intent.putExtra("dosage", dosage);
			intent.putExtra("diagnosis", diagnosis);
			intent.putExtra("remark", remark);
			intent.putExtra("qty", qty);
			intent.putExtra("drugType", drugType);
			intent.putExtra("list", (Serializable) mPrescribeList);
			intent.putExtra("totalPrice", totalPrice);
			intent.setClass(PrescribeHistoryDetailActivity.this, PrescribeAdjustActivity.class);
			startActivityForResult(intent, 27);
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same chain as the history list: an OK from the adjust screen is handed up and this
		// screen closes.
		if(requestCode == 27 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * 加载抓药详情线程
	 */
	private class LoadDetailThread extends Thread{
		@Override
		public void run() {
			// Runs off the UI thread; only the first line of the reply is parsed as JSON.
			HttpPost httpPost = new HttpPost(Config.GET_PRESCRIPTION_DETAIL_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", accountNo));Log.e("doctorAccountNo", accountNo);
			params.add(new BasicNameValuePair("prescriptionId", prescriptionId));Log.e("prescriptionId", prescriptionId);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到明细列表", line);
					Gson gson = new Gson();
					PrescribeDetailEntity balanceListEntity = gson.fromJson(line, PrescribeDetailEntity.class);
					if (balanceListEntity != null
							&& balanceListEntity.getErrorCode() != null
							&& balanceListEntity.getErrorCode().equals("ACK")) {
						// The fields are written here on the background thread; message 2 then
						// makes initView read them on the main thread.
						PrescribeDetail tempSalesCouponList = balanceListEntity.getPatientPrescription();
						if(tempSalesCouponList != null){
							mPrescribeList = tempSalesCouponList.getItems();
							usage = tempSalesCouponList.getUsage();
							dosage = tempSalesCouponList.getDosage();
							diagnosis = tempSalesCouponList.getDiagnosis();
							remark = tempSalesCouponList.getMemo();
							drugType = tempSalesCouponList.getDrugType();
							qty = tempSalesCouponList.getQty();
							totalPrice = tempSalesCouponList.getTotalPrice();
							url = tempSalesCouponList.getDoctorSignPic();
							handler.sendEmptyMessage(2);
						}
					}else if(balanceListEntity != null && balanceListEntity.getErrorMsg() != null && balanceListEntity.getErrorMsg().length() > 0){
						Message msg = handler.obtainMessage(3);
						msg.obj = balanceListEntity.getErrorMsg();
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				// Network and parse errors are only printed, so the screen keeps what initView
				// showed first.
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 加载图片线程
	 */
	private class LoadPicThread extends Thread{
		@Override
		public void run() {
			try {
				// The stored path is appended to the image base URL. decodeStream gives null for
				// data it cannot decode, and then no message is sent and the image view keeps its
				// previous content.
				InputStream is = new URL(Config.IMAGE_URL + url).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				if(bitmap!=null){
					handler.sendEmptyMessage(1);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
}
