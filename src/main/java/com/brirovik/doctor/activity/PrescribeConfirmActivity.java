/*
 * Collects and checks the remaining details of a prescription (usage, dosage, number of doses,
 * diagnosis, remark and an optional prescription name) before it is passed on to
 * PrescribeLastConfirmActivity. onCreate reads the incoming extras, fills the views and starts two
 * background requests that load the usage and dosage choices into lists. click opens EditActivity
 * or StringSelectActivity for each field, and onActivityResult stores the returned value and
 * redraws that field. The launching intent is kept and reused. Back returns the edited values with
 * result code 51. Save forwards everything and, when the last screen reports RESULT_OK, passes
 * that result back to the caller.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.doctor.adapter.PrescribeDoneAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Drug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处方确认
 */
public class PrescribeConfirmActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;

	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;

	@ViewInject(click = "click", id = R.id.usage_rl)
	private RelativeLayout mUsageRL;

	@ViewInject(click = "click", id = R.id.diagnosis_rl)
	private RelativeLayout mDiagnosisRL;

	@ViewInject(click = "click", id = R.id.remarks_rl)
	private RelativeLayout mRemarkRL;

	@ViewInject(click = "click", id = R.id.amount_rl)
	private RelativeLayout mAmountRL;

	@ViewInject(click = "click", id = R.id.add_common_rl)
	private RelativeLayout mAddRL;

	@ViewInject(click = "click", id = R.id.amount_tv)
	private TextView mAmountTV;

	@ViewInject(click = "click", id = R.id.add_common_tv)
	private TextView mCommonTV;

	@ViewInject(click = "click", id = R.id.usage_tv)
	private TextView mUsageTV;

	@ViewInject(click = "click", id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;

	@ViewInject(click = "click", id = R.id.remarks_tv)
	private TextView mRemarkTV;

	@ViewInject(click = "click", id = R.id.dosage_rl)
	private RelativeLayout mDosageRL;

	@ViewInject(click = "click", id = R.id.dosage_tv)
	private TextView mDosageTV;

	/**
	 * Opaque payload from the caller; it is never read here, only forwarded unchanged on save.
	 */
	private String dataJson;
	private String diagnosis;
	private String remark;
	private String usage;
	private String dosage;
	private String prescriptionName;
	/**
	 * Number of doses ("付"). 0 means not set yet, and save refuses any value below 1.
	 */
	private int qty;
	private List<Drug> mPrescribeList;
	private PrescribeDoneAdapter mPrescribeAdapter;
	/**
	 * The intent that launched this screen. Its extras are overwritten and it is sent back on
	 * back, or relaunched toward the final screen on save.
	 */
	private Intent intent;
	private String drugType;
	/**
	 * Filled by GetUsageThread. Until that request succeeds the list stays empty, and tapping the
	 * usage row does nothing.
	 */
	private List<String> usageList;
	private List<String> dosageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_prescribe_confirm);

		// Missing string extras become "" so setText and the equals checks in click always get a
		// non-null value.
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		diagnosis = intent.getStringExtra("diagnosis");
		if (diagnosis == null) {
			diagnosis = "";
		}
		remark = intent.getStringExtra("remark");
		if (remark == null) {
			remark = "";
		}
		usage = intent.getStringExtra("usage");
		if (usage == null) {
			usage = "";
		}
		dosage = intent.getStringExtra("dosage");
		if (dosage == null) {
			dosage = "";
		}
		prescriptionName = intent.getStringExtra("prescriptionName");
		if (prescriptionName == null) {
			prescriptionName = "";
		}
		// Defaults to 0 when the caller passed no count, which leaves the amount field blank.
		qty = intent.getIntExtra("qty", 0);
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		drugType = intent.getStringExtra("drugType");
		usageList = new ArrayList<String>();
		dosageList = new ArrayList<String>();

		// Needs the extras read above and the injected views, so it runs after setContentView and
		// the field setup.
		initView();

		// Both requests run at the same time. They only fill the lists and never touch the views,
		// so the pickers simply use whatever has arrived by the time they are opened.
		new GetUsageThread().start();
		new GetDosageThread().start();

	}

	// 获取用药方法
	private class GetUsageThread extends Thread {
		/**
		 * Posts drugType as a UTF-8 form field and parses only the first line of the reply as
		 * JSON. It copies each entry of the "usages" array into usageList. An empty array, an
		 * empty reply or any exception leaves the previous contents in place.
		 */
		@Override
		public void run() {
			HttpPost post = new HttpPost(Config.GET_USAGE_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				post.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity enty = response.getEntity();
				InputStream is = enty.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = reader.readLine();
				if (line != null && line.length() > 0) {
					Log.e("获取Usage返回值", line);
					JSONObject mainObj = new JSONObject(line);
					JSONArray jsonArray = mainObj.getJSONArray("usages");
					int count = jsonArray.length();
					if (count > 0) {
						usageList.clear();
						for (int i = 0; i < count; i++) {
							usageList.add(jsonArray.getString(i));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 获取用量
	private class GetDosageThread extends Thread {
		/**
		 * Same flow as GetUsageThread, posting to the dosage URL. It also reads the reply's
		 * "usages" array, and stores the entries in dosageList.
		 */
		@Override
		public void run() {
			HttpPost post = new HttpPost(Config.GET_DOSAGE_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				post.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity enty = response.getEntity();
				InputStream is = enty.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));

				String line = reader.readLine();
				if (line != null && line.length() > 0) {
					Log.e("获取Dosage返回值", line);
					JSONObject mainObj = new JSONObject(line);
					JSONArray jsonArray = mainObj.getJSONArray("usages");
					int count = jsonArray.length();
					if (count > 0) {
						dosageList.clear();
						for (int i = 0; i < count; i++) {
							dosageList.add(jsonArray.getString(i));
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
	 * A qty of 0 shows an empty amount. Any other value gets the dose suffix, for example qty 3 is
	 * shown as "3付".
	 */
	private void initView() {
		if (qty == 0) {
			mAmountTV.setText("");
		} else {
			mAmountTV.setText(new StringBuilder().append(qty).append("付")
					.toString());
		}
		mUsageTV.setText(usage);
		mDosageTV.setText(dosage);
		mDiagnosisTV.setText(diagnosis);
		mRemarkTV.setText(remark);
		mCommonTV.setText(prescriptionName);

		mPrescribeAdapter = new PrescribeDoneAdapter(this, mPrescribeList);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
	}

	/**
	 * A fresh local intent is used for the editor and picker screens, while this.intent carries
	 * the prescription state to the caller or to the next screen.
	 */
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			this.intent.putExtra("usage", usage);
			this.intent.putExtra("dosage", dosage);
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			this.intent.putExtra("qty", qty);
			this.intent.putExtra("prescriptionName", prescriptionName);
			// Result code 51 hands the current field values back, so the calling screen can reopen
			// this one with the same entries.
			setResult(51, this.intent);
			finish();
			break;

		// Checks run in order: usage, dosage, qty, then diagnosis. Only the first missing field is
		// reported, and nothing is sent. Remark and prescription name may stay empty.
		case R.id.save:
			if (usage == null || usage.equals("")) {
				Toast.makeText(PrescribeConfirmActivity.this, "请输入用法",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (dosage == null || dosage.equals("")) {
				Toast.makeText(PrescribeConfirmActivity.this, "请输入用量",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (qty < 1) {
				Toast.makeText(PrescribeConfirmActivity.this, "请输入处方付数",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (diagnosis == null || diagnosis.equals("")) {
				Toast.makeText(PrescribeConfirmActivity.this, "请输入诊断结果",
						Toast.LENGTH_SHORT).show();
				return;
			}
			this.intent.putExtra("dataJson", dataJson);
			this.intent.putExtra("usage", usage);
			this.intent.putExtra("dosage", dosage);
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			this.intent.putExtra("qty", qty);
			this.intent.putExtra("list",
					(Serializable) mPrescribeList);
			this.intent.putExtra("prescriptionName", prescriptionName);
			// "common" is true exactly when a prescription name was entered, for example "" gives
			// false and any non-empty name gives true.
			this.intent
					.putExtra("common", prescriptionName != null && prescriptionName.length() > 0);
			this.intent
					.setClass(this, PrescribeLastConfirmActivity.class);
			// Request code 27 ties the final screen's answer back to the forwarding case in
			// onActivityResult.
			startActivityForResult(this.intent, 27);
			break;
		case R.id.diagnosis_rl:
		case R.id.diagnosis_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入诊断结果");
			intent.putExtra("content", diagnosis);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.remarks_rl:
		case R.id.remarks_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 3);
			break;
		case R.id.amount_rl:
		case R.id.amount_tv:
			intent.putExtra("number", true);
			intent.putExtra("title", "请输入处方付数");
			// The amount editor always starts blank instead of showing the current qty.
			intent.putExtra("content", "");
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.add_common_rl:
		case R.id.add_common_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入处方名称");
			intent.putExtra("content", prescriptionName);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 4);
			break;

		case R.id.usage_rl:
		case R.id.usage_tv:
			if (usageList.size() != 0) {
				intent.putExtra("list", (Serializable) usageList);
				intent.putExtra("title", "请选择用法");
				// Passes the index of the current usage so the picker can preselect it. For
				// example, usage "B" in [A, B, C] gives 1, and a value that is not in the list
				// stays -1.
				int selection = -1;
				if (usage != null && usageList.contains(usage)) {
					int count = usageList.size();
					for (int i = 0; i < count; i++) {
						if (usage.equals(usageList.get(i))) {
							selection = i;
							break;
						}
					}
				}
				intent.putExtra("selection", selection);
				intent.setClass(this, StringSelectActivity.class);
				startActivityForResult(intent, 5);
			}
			break;

		case R.id.dosage_rl:
		case R.id.dosage_tv:
			// Same picker flow as usage, using dosageList and request code 6.
			if (dosageList.size() != 0) {
				intent.putExtra("list", (Serializable) dosageList);
				intent.putExtra("title", "请选择用量");
				int selection = -1;
				if (dosage != null && dosageList.contains(dosage)) {
					int count = dosageList.size();
					for (int i = 0; i < count; i++) {
						if (dosage.equals(dosageList.get(i))) {
							selection = i;
							break;
						}
					}
				}
				intent.putExtra("selection", selection);
				intent.setClass(this, StringSelectActivity.class);
				startActivityForResult(intent, 6);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled editors or results without data change nothing. Request codes 1–6 match the
		// field editors opened in click, and 27 is the final screen.
		if (resultCode == RESULT_OK && data != null) {
			String content;
			switch (requestCode) {
			case 1:
				content = data.getStringExtra("content");
				if (content != null && content.length() > 0) {
					// Non-numeric input leaves qty unchanged, but the label is still redrawn. For
					// example, "abc" with qty 2 shows "2付" again.
					try {
						qty = Integer.parseInt(content);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAmountTV.setText(new StringBuilder().append(qty).append(
							"付").toString());
				}
				break;
			case 2:
				diagnosis = data.getStringExtra("content");
				if (diagnosis == null) {
					diagnosis = "";
				}
				mDiagnosisTV.setText(diagnosis);
				break;
			case 3:
				remark = data.getStringExtra("content");
				if (remark == null) {
					remark = "";
				}
				mRemarkTV.setText(remark);
				break;
			case 4:
				prescriptionName = data.getStringExtra("content");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				mCommonTV.setText(prescriptionName);
				break;

			case 5:
				usage = data.getStringExtra("content");
				if (usage == null) {
					usage = "";
				}
				mUsageTV.setText(usage);
				break;

			case 6:
				dosage = data.getStringExtra("content");
				if (dosage == null) {
					dosage = "";
				}
				mDosageTV.setText(dosage);
				break;

			// Passes the final screen's successful result straight back to this screen's caller
			// and closes this step.
			case 27:
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}
}
