/*
 * Shows a finished prescription and posts it to the server so the doctor can go on to sign it. On
 * creation it reads the drug list and form values from the launching intent and starts
 * AddPrescriptionThread, which sends them as a UTF-8 form POST. On an "ACK" reply the thread
 * stores the returned prescription id and total price, and asks the main-thread handler to show
 * the price. The buy button needs that id: it passes it to SignatureActivity under request code 27
 * and forwards a RESULT_OK back to its own caller. The id and price are kept in the saved-state
 * bundle, so a recreated screen does not submit again.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Medicine;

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

/**
 * 最终确认处方
 */

public class PrescribeLastConfirmMedicineActivity extends BaseActivity {

	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;

	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;

	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;

	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;

	private PrescribeDoneMedicineAdapter mDrugAdapter;
	private List<Medicine> mPrescribeList;

	@ViewInject(id = R.id.buy_btn, click = "click")
	private Button saveBtn;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;

	private Intent intent;

	private String doctorAccountNo;
	private String patientAccountNo;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String remark;
	private String drugType;
	private String dataJson;
	/**
	 * The default true is replaced in onCreate by the "common" extra, which itself defaults to
	 * false when absent.
	 */
	private boolean addToCommon = true;
	private AddPrescriptionThread addThread;
	private int qty;

	/**
	 * Null until the server acknowledges the submission; the buy button checks it to decide
	 * between retrying and going on to sign.
	 */
	private String patientPrescriptionId;// 患者处方ID

	private String totalPrice;// 总价

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_medicine_last_confirm);
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		usage = intent.getStringExtra("usage");

		dosage = intent.getStringExtra("dosage");// 用量

		// When the caller sends no dosage, the literal string "dosage" is posted instead of null.
		if (dosage == null) {
			dosage = "dosage";
		}

		diagnosis = intent.getStringExtra("diagnosis");
		remark = intent.getStringExtra("remark");
		drugType = intent.getStringExtra("drugType");
		qty = intent.getIntExtra("qty", 0);
		addToCommon = intent.getBooleanExtra("common", false);
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		// May be null when the caller sends no "list" extra; initView then leaves the list view
		// without an adapter.
		mPrescribeList = (List<Medicine>) intent
				.getSerializableExtra("list");

		if (savedInstanceState != null) { // recreated: the prescription went in already
			patientPrescriptionId = savedInstanceState.getString("patientPrescriptionId");
			totalPrice = savedInstanceState.getString("totalPrice");
		}
		// Submits only when no id was restored; otherwise message 1 redraws the restored total.
		// The message is queued, so the text is set after onCreate returns and the views are
		// bound.
		if (patientPrescriptionId == null) {
			addThread = new AddPrescriptionThread();
			addThread.start();
		} else {
			handler.sendEmptyMessage(1);
		}
		initView();
	}

	private void initView() {
		if (mPrescribeList != null) {
			mDrugAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList,
					false);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}

		mDiagnosisTV.setText(diagnosis);
		mRemarksTV.setText(remark);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.buy_btn:

			// Without an id the tap only retries. A new thread starts only when none is running,
			// so repeated taps during a slow request do not post duplicate prescriptions.
			if (patientPrescriptionId == null || patientPrescriptionId.equals("")) {
				Toast.makeText(PrescribeLastConfirmMedicineActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT)
						.show();
				if (addThread == null || !addThread.isAlive()) {
					addThread = new AddPrescriptionThread();
					addThread.start();
				}
			} else {
				// The incoming intent is reused, so every original extra (account numbers,
				// dataJson, list) reaches SignatureActivity along with the new id.
				intent.putExtra("patientPrescriptionId", patientPrescriptionId);
				intent.setClass(PrescribeLastConfirmMedicineActivity.this,
						SignatureActivity.class);
				startActivityForResult(intent, 27);
			}
			break;
		}

	}

	/**
	 * Created on the main thread, so its messages run there; message 1 is the only code handled.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mTotalFeeTV.setText("总价: " + totalPrice + "元");
				break;
			}
		};
	};

	/**
	 * Posts the values captured in onCreate. If the reply is not "ACK", or any exception occurs,
	 * the id stays null and the buy button offers a retry.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {

			HttpPost httpPost = new HttpPost(
					Config.ADD_PRESCRIPTION_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo",
					doctorAccountNo));
			Log.e("doctorAccountNo", doctorAccountNo);
			params.add(new BasicNameValuePair("patientAccountNo",
					patientAccountNo));
			Log.e("patientAccountNo", patientAccountNo);

			params.add(new BasicNameValuePair("doctorPrescriptionId", ""));
			Log.e("doctorPrescriptionId", "");
			params.add(new BasicNameValuePair("hospitalId", ""));
			Log.e("hospitalId", "");
			params.add(new BasicNameValuePair("qty", 1 + ""));
			Log.e("qty", "1");
			params.add(new BasicNameValuePair("usage", usage));
			params.add(new BasicNameValuePair("dosage", dosage));
			params.add(new BasicNameValuePair("diagnosis", diagnosis));
			Log.e("diagnosis", diagnosis);
			params.add(new BasicNameValuePair("memo", remark));
			Log.e("memo", remark);
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			params.add(new BasicNameValuePair("common", addToCommon + ""));
			Log.e("common", addToCommon + "");
			params.add(new BasicNameValuePair("dataJson", dataJson));
			Log.e("dataJson", dataJson);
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
				// Only the first line of the body is parsed as JSON; a reply spread over several
				// lines fails in JSONObject and ends in the catch block.
				String str = br.readLine();
				if (str != null && str.length() > 0) {
					Log.e("提交处方返回值", str);
					JSONObject object = new JSONObject(str);
					// getString throws when a key is missing; the catch below swallows it and
					// leaves the id unset.
					String errCode = object.getString("errorCode");
					if (errCode != null && errCode.equals("ACK")) {
						patientPrescriptionId = object.getString("result");
						totalPrice = object.getString("totalPrice");
						// The fields are set on this worker thread, but the TextView update is
						// posted to the handler because views may only be touched on the main
						// thread.
						handler.sendEmptyMessage(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeping the id here is what lets onCreate skip a second submission after recreation.
		outState.putString("patientPrescriptionId", patientPrescriptionId);
		outState.putString("totalPrice", totalPrice);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful signature closes this screen and hands its data up the chain; a
		// cancelled signature leaves the user here to try again.
		if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
