/*
 * Lets the doctor tick which of their groups one patient belongs to and saves only the changes.
 * getGroupThread loads every group with a Y/N membership flag, records each group's starting state
 * in initialJoinMap, and posts groups not seen before to the handler. Taps toggle a group's joined
 * flag, and the save button is shown only while at least one group differs from its starting
 * state. Saving starts one add or exit request per changed group; each request posts a what 2
 * message, and the handler counts them against threadCount, finishing the screen only if none
 * failed. The new group button opens PatientGroupMembersActivity, and a RESULT_OK return refetches
 * the groups.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.doctor.adapter.JoinPatientGroupAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.JoinedPatientGroup;
import com.brirovik.model.Patient;
import com.brirovik.model.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PatientToGroupActivity extends BaseActivity {

	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;
	@ViewInject(id = R.id.divider_iv)
	private ImageView mDivider;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mSaveTV;
	@ViewInject(id = R.id.new_group_btn, click = "click")
	private Button mNewGroupBtn;

	private HttpClient httpClient;
	private List<JoinedPatientGroup> mList;
	private JoinPatientGroupAdapter mdapter;
	/**
	 * Group name to joined state as first loaded from the server; it is the baseline for spotting
	 * changes and also blocks duplicate group names.
	 */
	private HashMap<String, Boolean> initialJoinMap;

	private String mAccountNo;// 当前医生的账号
	private String patientAccountNo;// 要加入分组的患者账号
	/**
	 * True while a group fetch is in progress; save and reload are both refused until it is false.
	 */
	private Boolean isUpdating;
	/**
	 * Set when a save starts and cleared only if a save fails, so a successful save cannot be sent
	 * twice before the screen finishes.
	 */
	private Boolean isSaveCalled;
	private Patient patient;

	/**
	 * threadCount is the number of requests the last save started, messageCount how many of them
	 * have replied, and saveFailed whether any reply was a failure.
	 */
	private int threadCount;
	private int messageCount;
	private boolean saveFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_to_group);

		SharedPreferences preferences = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		mAccountNo = preferences.getString("loginname", "");

		// The "account" extra wins; when it is absent the account comes from the Patient extra.
		patientAccountNo = getIntent().getStringExtra("account");
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patientAccountNo == null) {
			patientAccountNo = patient.getAccountNo();
		}
		mList = new ArrayList<JoinedPatientGroup>();
		initialJoinMap = new HashMap<String, Boolean>();

		// The adapter must exist before the fetch thread's message reaches the handler, which
		// calls notifyDataSetChanged on it.
		initView();
		httpClient = new DefaultHttpClient();

		new getGroupThread().start();

		isSaveCalled = false;
		isUpdating = true;

		messageCount = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (!isUpdating) {
				// Marked before starting the thread so a second RESULT_OK cannot start a second
				// fetch.
				isUpdating = true;
				// 重新加载
				new getGroupThread().start();
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// Groups are appended, not replaced: getGroupThread sends only names missing
					// from initialJoinMap, so after loading A and B, a reload returning A, B and C
					// adds just C, and A and B keep their current ticks.
					mList.addAll((List<JoinedPatientGroup>) msg.obj);
				}
				if (mList.size() == 0) {
					mDivider.setBackgroundResource(R.color.bg_gray);
				} else {
					mDivider.setBackgroundResource(R.color.littlegray);
				}
				mdapter.notifyDataSetChanged();
				break;
			case 2:
				// Each save request sends exactly one what 2 message, whether it succeeds or
				// fails.
				messageCount++;
				saveFailed |= msg.arg1 == 1;
				// For example, with three requests where one fails, the third reply finds
				// saveFailed true, shows the toast and resets the counters so the user can press
				// save again; initialJoinMap is unchanged, so that retry sends all three changes
				// again.
				if (messageCount == threadCount) {
					if (saveFailed) { // 有请求失败, 留在本页可再保存
						Toast.makeText(PatientToGroupActivity.this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
						isSaveCalled = false;
						messageCount = 0;
						saveFailed = false;
					} else {
						finish();
					}
				}
				break;
			}
		}
	};

	/**
	 * Sets the divider colour for the empty or non-empty state and attaches the adapter to the
	 * shared mList.
	 */
	private void initView() {
		if (mList.size() == 0) {
			mDivider.setBackgroundResource(R.color.bg_gray);
		} else {
			mDivider.setBackgroundResource(R.color.littlegray);
		}

		mdapter = new JoinPatientGroupAdapter(this, mList);
		mGroupListView.setAdapter(mdapter);
		mGroupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						JoinedPatientGroup pg = mList.get(position);
						if (pg != null) {
							// The tapped row's check icon is changed directly, so no
							// notifyDataSetChanged is needed for a toggle.
							ImageView checkIcon = (ImageView) view
									.findViewById(R.id.check_icon_iv);
							if (mList.get(position).isJoined()) {
								mList.get(position).setJoined(false);
								checkIcon.setImageResource(R.drawable.unselected);
							} else {
								mList.get(position).setJoined(true);
								checkIcon
										.setImageResource(R.drawable.selected_green);
							}

							// Rescans every group: XOR of starting and current state is true only
							// when they differ, e.g. initially joined (true) and now unticked
							// (false) gives true and shows save. Groups missing from
							// initialJoinMap are ignored.
							int n = mList.size();
							boolean isSaveAvilable = false;
							for (int i = 0; i < n; i++) {
								String groupName = mList.get(i).getGroupName();
								boolean join = mList.get(i).isJoined();
								if (initialJoinMap.containsKey(groupName)) {
									if (initialJoinMap.get(groupName) ^ join) {// 新操作中有和最初存储值不一致的，要添加
										isSaveAvilable = true;
										break;
									}
								}
							}
							if (isSaveAvilable) {
								mSaveTV.setVisibility(View.VISIBLE);
							} else {
								mSaveTV.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	private class getGroupThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					Config.GET_PATIENT_JOINED_GROUP_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			// fromAccountNo is the patient's account; the reply says, per group, whether this
			// patient is in it.
			params.add(new BasicNameValuePair("fromAccountNo", patientAccountNo));
			Log.e("doctorAccountNo", mAccountNo);
			Log.e("fromAccountNo", patientAccountNo);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params);
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String tmp = reader.readLine();

				// 记录返回信息
				Log.e("收到患者所加入分组列表", String.valueOf(tmp));

				Gson gson = new Gson();
				Result result = gson.fromJson(tmp, Result.class);
				if (result != null && result.getErrorCode() != null
						&& "ACK".equals(result.getErrorCode())) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(tmp);
						JSONArray jsonArray = jsonObject
								.getJSONArray("tags");

						// New groups go into a separate list, so mList itself is only changed on
						// the UI thread by the handler.
						List<JoinedPatientGroup> added = new ArrayList<JoinedPatientGroup>();
						synchronized (mList) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = jsonArray
										.getJSONObject(i);
								JoinedPatientGroup group = new JoinedPatientGroup();
								group.setGroupName(obj.getString("tagName"));
								// Only "Y" counts as joined; any other value means not joined.
								group.setJoined(obj.getString("exist")
										.equals("Y"));

								if (!initialJoinMap.containsKey(group
										.getGroupName())) {// 防止有相同的分组名出现
									// When names repeat, the first occurrence's entry and starting
									// state are kept.
									added.add(group);
									initialJoinMap.put(
											group.getGroupName(),
											group.isJoined());
								}
							}
						}
						handler.obtainMessage(1, added).sendToTarget();
						// isUpdating is cleared on every path (success, JSON error, non-ACK reply,
						// other exception), so save and reload are never left blocked after a
						// fetch ends.
						isUpdating = false;
					} catch (JSONException e) {
						e.printStackTrace();
						isUpdating = false;
					}
				} else {
					isUpdating = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isUpdating = false;
			}

			super.run();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			// Save is ignored while a fetch is running or while an earlier save is still in
			// flight.
			if (!isUpdating) {
				if (!isSaveCalled) {// 防止重复点击
					if (mList.size() > 0) {
						isSaveCalled = true;
						int n = mList.size();
						// Threads start while threadCount is still rising, but their messages are
						// handled on the UI thread only after this click handler returns, so the
						// handler always compares against the final count.
						threadCount = 0;
						for (int i = 0; i < n; i++) {
							String groupName = mList.get(i).getGroupName();
							boolean join = mList.get(i).isJoined();
							if (initialJoinMap.containsKey(groupName)) {
								if (initialJoinMap.get(groupName) ^ join) {
									threadCount++;
									// A now-ticked group that started unticked is added; a
									// now-unticked group that started ticked is removed.
									if (join) {// 添加
										new AddToGroupThread(groupName).start();
									} else {// 移除
										new ExitGroupThread(groupName).start();
									}
								}
							}
						}
					}
				}
			}
			break;
		case R.id.new_group_btn:
			Intent intent = new Intent();
			// Forwards the Patient object so the members screen knows which patient it was opened
			// for.
			intent.putExtra("patient", patient);
			intent.setClass(this, PatientGroupMembersActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Adds this activity's patient to one named group and reports the outcome to the handler as a
	 * what 2 message.
	 */
	private class AddToGroupThread extends Thread {
		private String groupName;

		public AddToGroupThread(String groupName) {
			this.groupName = groupName;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					Config.ADD_PATIENT_GROUP);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			params.add(new BasicNameValuePair("tagName", groupName));
			// The single patient account is sent in the patientAccountNos field.
			params.add(new BasicNameValuePair("patientAccountNos",
					patientAccountNo));
			Log.e("patientAccountNos", patientAccountNo);
			Log.e(mAccountNo, groupName);

			try {
				// The form is encoded as UTF-8, so non-ASCII group names reach the server intact.
				HttpEntity re = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(re);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String tmp = reader.readLine();

				// 记录返回信息
				Log.e("收到新增患者返回值", String.valueOf(tmp));

				Result result = new Gson().fromJson(tmp, Result.class);
				// arg1 is 0 only when the reply parses and its errorCode is "ACK"; a null result
				// (such as an empty reply) or any other code sends 1, which the handler treats as
				// failure.
				handler.obtainMessage(2, result != null && "ACK".equals(result.getErrorCode()) ? 0 : 1, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request still sends its message, so messageCount can reach threadCount
				// and the save can complete or be retried.
				handler.obtainMessage(2, 1, 0).sendToTarget();
			}

			super.run();
		}
	}

	/**
	 * Removes this activity's patient from one named group, using the same request and reporting
	 * pattern as AddToGroupThread.
	 */
	private class ExitGroupThread extends Thread {
		private String groupName;

		public ExitGroupThread(String groupName) {
			this.groupName = groupName;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					Config.DELETE_PATIENT_GROUP_MEMBERS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			params.add(new BasicNameValuePair("tagName", groupName));
			params.add(new BasicNameValuePair("patientAccountNos",
					patientAccountNo));
			Log.e("patientAccountNos", patientAccountNo);
			Log.e(mAccountNo, groupName);

			try {
				HttpEntity re = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(re);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String tmp = reader.readLine();

				// 记录返回信息
				Log.e("收到新增患者返回值", String.valueOf(tmp));
				Result result = new Gson().fromJson(tmp, Result.class);
				handler.obtainMessage(2, result != null && "ACK".equals(result.getErrorCode()) ? 0 : 1, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(2, 1, 0).sendToTarget();
			}

			super.run();
		}
	}
}
