/*
 * Shows the current doctor's patient groups, first from a local afinal database cache filtered by
 * the doctor's account, then refreshed from the server on a background thread. The thread turns
 * the server's tags array into PatientGroup objects and posts them to the handler. The handler
 * replaces the list contents, shows or hides the empty-state add row, and rewrites the cache for
 * this account. isUpdating gates reloads: a returning screen triggers a new fetch only when none
 * is marked in progress. The same class acts as the database upgrade listener, adding the pingyin
 * and pingyinOrderNo columns to the patient table when they are missing.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.adapter.PatientGroupAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.PatientGroup;
import com.brirovik.model.Result;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 好友分组 Activity
public class PatientGroupActivity extends BaseActivity implements FinalDb.DbUpdateListener {
	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;
	@ViewInject(id = R.id.divider)
	private ImageView mDivider;
	/**
	 * afinal's ViewInject binds each view by id, and the click attribute routes taps on these
	 * views to click(View).
	 */
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.add_group_iv, click = "click")
	private ImageView mAddIV;
	@ViewInject(id = R.id.add_group_ll, click = "click")
	private LinearLayout mAddGroupLL;

	private HttpClient httpClient;
	/**
	 * The adapter is built on this same list instance, so later updates must change it in place
	 * with clear/addAll; assigning a new list would leave the adapter showing the old one.
	 */
	private List<PatientGroup> mList;
	private PatientGroupAdapter mdapter;
	private String mAccountNo;// 当前医生的账号
	/**
	 * True from onCreate until a fetch finishes; the fetch thread and the handler both set it back
	 * to false.
	 */
	private Boolean isUpdating;
	private FinalDb finalDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_group);

		SharedPreferences preferences = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		mAccountNo = preferences.getString("loginname", "");

		// Version 2 with this activity as listener means onUpgrade runs when the stored database
		// has a lower version.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
				true, 2, this);

		// If the cache query throws, an empty list is used so the adapter still gets a non-null
		// list.
		try {
			// 单引号转义，避免账号破坏 where 语句
			mList = finalDb.findAllByWhere(PatientGroup.class,
					"doctorAccountNo='" + mAccountNo.replace("'", "''") + "'");
		} catch (Exception e) {
			e.printStackTrace();
			mList = new ArrayList<PatientGroup>();
		}

		// An empty cache shows the add row and divider; the handler hides them again once the
		// server returns groups.
		if (mList.size() == 0) {
			mAddGroupLL.setVisibility(View.VISIBLE);
			mDivider.setVisibility(View.VISIBLE);
		}

		mdapter = new PatientGroupAdapter(this, mList);
		mGroupListView.setAdapter(mdapter);
		mGroupListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes mList directly because the adapter is backed by
						// that list.
						PatientGroup group = mList.get(position);
						Intent intent = new Intent();
						intent.setClass(PatientGroupActivity.this,
								PatientGroupMembersActivity.class);
						intent.putExtra("groupName", group.getGroupName());
						// Request code 1 is not checked on return; only the result code decides
						// whether to reload.
						startActivityForResult(intent, 1);
					}
				});

		httpClient = new DefaultHttpClient();

		isUpdating = true;

		// 初始化分组列表
		new getGroupThread().start();
	}

	/**
	 * Message what 1 carries the List<PatientGroup> built by getGroupThread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// With a null payload the current list is kept, and the cache below is still
				// rewritten from it.
				if (msg.obj != null) {
					mList.clear();
					mList.addAll((List<PatientGroup>) msg.obj);
				}
				if (mList.size() == 0) {
					mAddGroupLL.setVisibility(View.VISIBLE);
					mDivider.setVisibility(View.VISIBLE);
				} else {
					mDivider.setVisibility(View.GONE);
					mAddGroupLL.setVisibility(View.GONE);
				}
				mdapter.notifyDataSetChanged();

				// The cache is replaced wholesale: for example cached [A, B] and server [B, C]
				// deletes A and B for this account, then saves B and C, so A disappears locally.
				try {
					finalDb.deleteByWhere(PatientGroup.class,
							"doctorAccountNo='" + mAccountNo.replace("'", "''") + "'");

					for (PatientGroup pg : mList) {
						// Server groups carry no account, so it is set before saving to let the
						// where clause in onCreate find them next time.
						pg.setDoctorAccountNo(mAccountNo);

						finalDb.save(pg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isUpdating = false;
				break;

			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any RESULT_OK reloads, whichever request started the child screen.
		if (resultCode == Activity.RESULT_OK) {
			if (!isUpdating) {
				// 重新加载
				new getGroupThread().start();
			}
		}
	}

	private class getGroupThread extends Thread {
		@Override
		public void run() {
			// Posts the doctor's account and expects the whole JSON reply on its first line; only
			// that line is read.
			HttpPost httpPost = new HttpPost(
					Config.GET_PATIENT_GROUP);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));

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
				Log.e("收到医生分组列表", String.valueOf(tmp));

				Gson gson = new Gson();
				Result result = gson.fromJson(tmp, Result.class);
				// Gson parses the reply into Result just to check errorCode is "ACK"; the raw text
				// is then parsed again with org.json to read the tags array.
				if (result != null && result.getErrorCode() != null
						&& "ACK".equals(result.getErrorCode())) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(tmp);

						JSONArray jsonArray = jsonObject
								.getJSONArray("tags");

						List<PatientGroup> groups = new ArrayList<PatientGroup>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = jsonArray
									.getJSONObject(i);
							PatientGroup group = new PatientGroup();
							// Each tag supplies tagName and patientNum, both read as strings.
							group.setGroupName(obj.getString("tagName"));
							group.setNumber(obj.getString("patientNum"));
							groups.add(group);
						}
						// The list is handed to the UI thread, because mList, the adapter and the
						// views are only touched there.
						handler.obtainMessage(1, groups).sendToTarget();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			isUpdating = false; // a failed load lets the next result load again

			// Thread.run has no Runnable target here, so this call does nothing further.
			super.run();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		// Both the add row and the add icon open the members screen without a groupName extra,
		// unlike a tap on an existing group.
		case R.id.add_group_ll:
			Intent intent = new Intent();
			intent.setClass(this, PatientGroupMembersActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.add_group_iv:
			Intent intent2 = new Intent();
			intent2.setClass(this, PatientGroupMembersActivity.class);
			startActivityForResult(intent2, 1);
			break;
		}
	}

	/**
	 * A LIMIT 0 query returns no rows but still exposes column names, so getColumnIndex shows
	 * which columns exist. Each column is added on its own, so a table that already has one of
	 * them only gets the other. A missing table makes rawQuery throw SQLiteException, a subclass
	 * of SQLException, which is caught and logged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(
					"SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
			if (cursor != null && cursor.getColumnIndex("pingyin") == -1) {
				String sql = "alter table com_brirovik_model_Patient add pingyin varchar(50)";
				db.execSQL(sql);
			}
			if (cursor != null && cursor.getColumnIndex("pingyinOrderNo") == -1) {
				String sql = "alter table com_brirovik_model_Patient add pingyinOrderNo integer";
				db.execSQL(sql);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
