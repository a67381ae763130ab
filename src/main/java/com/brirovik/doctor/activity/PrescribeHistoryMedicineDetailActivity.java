/*
 * Shows one past prescription read-only: its drug list, diagnosis, remarks, total price and the
 * doctor's signature image. When the intent carries a prescription id, LoadDetailThread posts it
 * with the doctor account to the detail endpoint. It stores the parsed fields in the activity and
 * asks the handler to rerun initView. Without an id, every field comes straight from intent
 * extras. initView starts LoadPicThread once a signature path is known, and that thread hands the
 * decoded bitmap back through the same handler, so widget updates happen on the main thread.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Drug;
import com.brirovik.model.PrescribeDetail;
import com.brirovik.model.PrescribeDetailEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class PrescribeHistoryMedicineDetailActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	private MedicineAdapter mDrugAdapter;
	private Intent intent;

	/**
	 * Filled either from intent extras or by LoadDetailThread; url is a relative path that
	 * LoadPicThread appends to Config.IMAGE_URL.
	 */
	private String prescriptionId, accountNo, diagnosis, remark, drugType,
			totalPrice,url;
	private List<Drug> mPrescribeList;
	@ViewInject(id = R.id.total_fee_tv)
	private TextView mTotalFeeTV;
	@ViewInject(id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(id = R.id.remarks_tv)
	private TextView mRemarksTV;
	@ViewInject(id = R.id.buy_btn)
	private ImageView signIV;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView goBackIv;
	private String patientPrescriptionId;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_history_medicine_detail);
		intent = getIntent();
		mPrescribeList = new ArrayList<Drug>();
		prescriptionId = intent.getStringExtra("patientPrescriptionId");
		accountNo = intent.getStringExtra("doctorAccountNo");
		// A non-empty id selects the server path; the detail fields stay null until the response
		// arrives, so the first initView below only sets empty texts.
		if(prescriptionId!=null && prescriptionId.length()>0){
			new LoadDetailThread().start();
		}else{
			diagnosis = intent.getStringExtra("diagnosis");
			remark = intent.getStringExtra("remark");
			drugType = intent.getStringExtra("drugType");
			totalPrice = intent.getStringExtra("totalPrice");
			// Unchecked cast: the caller must put a serializable List of Drug under "list"; a
			// missing extra leaves null and no adapter is set.
			mPrescribeList = (List<Drug>) intent
					.getSerializableExtra("list");
			url = intent.getStringExtra("url");
		}
		
		// Called here unconditionally and again on handler message 2, so it must tolerate null
		// fields and running twice; each run builds a fresh adapter.
		initView();
	}

	private void initView() {
		// Starts the picture download only when a signature path exists; on the server path this
		// first happens on the second initView call.
		if (url != null && url.length() > 0) {
			new LoadPicThread().start();
		}
		if (mPrescribeList != null) {
			mDrugAdapter = new MedicineAdapter(this, mPrescribeList);
			mListViewPrescribe.setAdapter(mDrugAdapter);
		}
		
		mDiagnosisTV.setText(diagnosis);
		mRemarksTV.setText(remark);
		if(totalPrice!=null){
			// Price is shown as 总计：X元, e.g. "35.5" gives 总计：35.5元; when null the text view is left
			// untouched.
			mTotalFeeTV.setText("总计："+totalPrice+"元");
		}
	}

	private class LoadDetailThread extends Thread {

		@Override
		public void run() {
			HttpPost httpQuery = new HttpPost(
					Config.GET_PRESCRIPTION_DETAIL_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", accountNo));
			Log.e("doctorAccountNo", accountNo);
			params.add(new BasicNameValuePair("prescriptionId", prescriptionId));
			Log.e("prescriptionId", prescriptionId);
			UrlEncodedFormEntity formEntiry;
			try {
				formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpQuery.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpQuery);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line;
				// Only the first line of the response is read, so the whole JSON reply must arrive
				// on it; an empty body does nothing and the screen stays blank.
				if ((line = br.readLine()) != null) {
					Log.e("收到明细列表", line);
					Gson gson = new Gson();
					PrescribeDetailEntity mPrescribeDetailEntity = gson.fromJson(
							line, PrescribeDetailEntity.class);
					// Only errorCode "ACK" counts as success; the fields are written on this
					// worker thread and read by initView after message 2 reaches the main thread.
					if (mPrescribeDetailEntity != null
							&& mPrescribeDetailEntity.getErrorCode() != null
							&& mPrescribeDetailEntity.getErrorCode().equals(
									"ACK")) {
						PrescribeDetail prescribeDetail = mPrescribeDetailEntity
								.getPatientPrescription();
						if (prescribeDetail != null) {
							mPrescribeList = prescribeDetail.getItems();
							diagnosis = prescribeDetail.getDiagnosis();
							remark = prescribeDetail.getMemo();
							drugType = prescribeDetail.getDrugType();
							totalPrice = prescribeDetail.getTotalPrice();
							url = prescribeDetail.getDoctorSignPic();
							handler.sendEmptyMessage(2);
						}
					} else if (mPrescribeDetailEntity != null
							&& mPrescribeDetailEntity.getErrorMsg() != null
							&& mPrescribeDetailEntity.getErrorMsg().length() > 0) {
						// A failure with a non-empty errorMsg is passed as msg.obj so the handler
						// can toast it and close the screen; a failure without a message is
						// silent.
						Message msg = handler.obtainMessage(3);
						msg.obj = mPrescribeDetailEntity.getErrorMsg();
						msg.sendToTarget();
					}
				}

			} catch (Exception e) {
				// Network and parse errors are only printed; no message is sent, so the screen
				// keeps whatever initView showed.
				e.printStackTrace();
			}
			super.run();
		}

	}

	// 1: signature image loaded, 2: detail loaded, 3: server error message
	private Handler handler = new Handler() {
		// Runs on the main thread, which is what allows the widget updates requested by the worker
		// threads.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Re-renders with the fetched fields and, now that url is set, starts the
				// signature download.
				initView();
				break;
			case 1:
				signIV.setImageBitmap(bitmap);
				break;
			case 3:
				String errorMsg = (String) msg.obj;
				if(errorMsg!=null && errorMsg.length()>0){
					Toast.makeText(PrescribeHistoryMedicineDetailActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					// Closes the screen only when there is text to show, matching the check in
					// LoadDetailThread.
					finish();
				}
				break;
			}
		}
	};

	/**
	 * Read-only list adapter; getItem and getItemId return placeholders, so callers can't fetch
	 * drugs through it.
	 */
	public class MedicineAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Drug> list;

		public MedicineAdapter(Context context, List<Drug> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given and inflates a new one otherwise; the two
			// text views are looked up on every call.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adaptor_precribe_medicine_unmodifiable, null);
			}
			TextView nameTV = (TextView) convertView
					.findViewById(R.id.drug_name);
			TextView amountTV = (TextView) convertView
					.findViewById(R.id.drug_amount);
			Drug drug = list.get(position);

			nameTV.setText(drug.getDrugName());

			// Quantity and unit are joined with no separator, e.g. 10 and g show as 10g.
			amountTV.setText(drug.getQty() + drug.getUnit());

			return convertView;
		}

	}
	
	/**
	 * Bound through the click attribute of ViewInject on the back arrow; any other view id is
	 * ignored.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
	
	private class LoadPicThread extends Thread {
		@Override
		public void run() {
			try {
				// The full address is Config.IMAGE_URL followed directly by the relative path,
				// with no separator added.
				InputStream is = new URL(Config.IMAGE_URL+url).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				// A stream that doesn't decode yields null and no message, so the signature view
				// stays unchanged.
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
