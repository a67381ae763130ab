/*
 * Lists the logged-in doctor's patients, sorted by pinyin with a side index bar, so one can be
 * picked for a new prescription. Patients are first read from a local FinalDb cache and normalized
 * by loadPatient. When the stored refresh date is not today or the cache is empty, getData fetches
 * the list from the server. A worker thread then normalizes and sorts the fetched list and swaps
 * it into the shared list under a lock. Message 2 then rebuilds the adapter on the main thread and
 * rewrites the cache in another thread. Picking a row opens PrescribeActivity with request code
 * 27, and a RESULT_OK with data is forwarded to this screen's caller.
 */
package com.brirovik.doctor.activity;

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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.adapter.PatientPickAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientList;
import com.brirovik.util.HanziToPinyin;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 选择处方患者界面
 * 
 */
public class PrescribePatientPickActivity extends BaseActivity implements AbsListView.OnScrollListener,
		FinalDb.DbUpdateListener {

	@ViewInject(id = R.id.doctor_list)
	private ListView recordslist;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;

	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;

	@ViewInject(id = R.id.doctorlist_iv_select_city, click = "click")
	private ImageView selectCityIV;

	private Context context;

	private FinalDb finalDb;

	private PatientPickAdapter doctorListAdapter;

	/**
	 * Shared by the adapter, the network worker and the cache writer; the background threads
	 * change or copy it only inside synchronized (list).
	 */
	private List<Patient> list;
	private int visibleLastIndex = 0;
	private int pageNumber = 1;
	private String userId = "";

	private SharedPreferences sharedata;
	private String doctorAccountNo = "";
	/**
	 * Today's date in UtilDate.DATE_EN form, compared with the per-doctor stored date and written
	 * back after a successful fetch.
	 */
	private String today;

	private int totalPage = 1; // 总页数

	private SideBar indexBar;

	private TextView selectorTV;

	private boolean isUpdating;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patientlist);
		context = this;

		selectorTV = (TextView) findViewById(R.id.selector_tv);

		selectCityIV = (ImageView) findViewById(R.id.doctorlist_iv_select_city);

		indexBar = (SideBar) findViewById(R.id.sideBar);

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

		// This activity is passed as the update listener, so onUpgrade below handles the schema
		// change when the database version changes.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, this);

		doctorAccountNo = sharedata.getString("loginname", "");
		mTitleTV.setText("选择患者");

		// loadPatient runs before initView so the adapter is built on the cached list. A failed
		// read is replaced by an empty list, so list is never null afterwards.
		loadPatient();
		initView();

		indexBar.setListView(recordslist);
		indexBar.setTextView(selectorTV);

		Date date = new Date();
		today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);

		String updateDate = sharedata.getString("patientlistupdatedate" + doctorAccountNo, "");

		isUpdating = false;

		// On a first run the stored date is "", which never equals today, so a fetch always
		// happens. isUpdating was just set false, so that part of the test always passes here.
		if ((!today.equals(updateDate) || (list != null && list.size() == 0)) && !isUpdating) {
			getData(context, doctorAccountNo);
			isUpdating = true;
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}

	/**
	 * Every cached patient ends with a pinyin and an order number. A missing pinyin is rebuilt
	 * from the full name. A stored pinyin whose trimmed, uppercased first character is not A–Z
	 * becomes "{}" with order 27.
	 */
	private void loadPatient() {
		try {
			// 从数据库中拿取患者
			list = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo='" + doctorAccountNo.replace("'", "''") + "'");

			for (Patient x : list) {
				if (x.getPingyin() == null || x.getPingyin().equals("")) {
					// 拼音为空
					if (x.getFullName() != null) {
						String pingyin = getPingYin(x.getFullName());
						Log.e("拼音调用", pingyin);
						x.setPingyin(pingyin);
						x.setPingyinOrderNo(getPingYinOrderNo(pingyin));
					} else {
						// "{}" sorts after every uppercase name because '{' comes after 'Z' in
						// character order, and 27 is one past the 26 letters.
						x.setPingyin("{}");
						x.setPingyinOrderNo(27);
					}
				} else {
					// 拼音不为空
					String pingyin = x.getPingyin();
					String upper = pingyin.toUpperCase().trim();
					if (upper.toCharArray().length > 0) {
						char y = upper.toCharArray()[0];

						if (y >= 'A' && y <= 'Z') {
							x.setPingyinOrderNo(getPingYinOrderNo(pingyin));
						} else {
							x.setPingyin("{}");
							x.setPingyinOrderNo(27);
						}
					} else {
						x.setPingyin("{}");
						x.setPingyinOrderNo(27);
					}
				}
				Log.e("从数据库中读取", x.getPingyin() + "/" + x.getPingyinOrderNo());
			}

		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}

		if (list.size() > 0) {
			Collections.sort(list, new ContentComparator());

			int n = list.size();
			Patient p;
			if (n > 0) {
				int i = 0;
				// Moves patients whose order number is 0 from the head to the tail one at a time;
				// i caps this at n moves, so the loop cannot run forever.
				for (; list.get(0) != null && list.get(0).getPingyinOrderNo() == 0 && i < n; i++) {
					p = list.get(0);
					list.remove(p);
					list.add(p);
				}
			}

		}
	}

	private void initView() {
		try {
			doctorListAdapter = new PatientPickAdapter(getApplicationContext(), list, 2, handler);
			recordslist.setAdapter(doctorListAdapter);
			recordslist.setOnScrollListener(this);

			recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps on positions 0 and 1 are ignored; only rows from position 2 on can open
					// a prescription.
					if (position > 1) {
						Patient p = (Patient) parent.getItemAtPosition(position);
						if (p != null && p.getAccountNo() != null && !p.getAccountNo().equals("")) {
							Intent intent = new Intent();
							intent.putExtra("doctorAccountNo", doctorAccountNo);
							intent.putExtra("patientAccountNo", p.getAccountNo());
							// userId is filled with the same account number as patientAccountNo.
							intent.putExtra("userId", p.getAccountNo());

							intent.setClass(context, PrescribeActivity.class);
							startActivityForResult(intent, 27);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Message 1 only refreshes the adapter. Message 2 follows a server fetch: it rebuilds the
	 * adapter, then replaces this doctor's cached rows in the background.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				doctorListAdapter.notifyDataSetChanged();
				break;
			case 2:
				initView();
				new Thread() {
					@Override
					public void run() {
						synchronized (list) {

							// The copy is taken under the lock, so the saves below iterate a
							// snapshot that a later fetch cannot change.
							ArrayList<Patient> tempList = new ArrayList<Patient>(
									list);

							// An empty list skips the delete, so an empty server reply leaves the
							// existing cache in place.
							if (tempList != null && tempList.size() > 0) {
								try {
									finalDb.deleteByWhere(Patient.class,
											"doctorAccountNo='" + doctorAccountNo.replace("'", "''") + "'");
								} catch (Exception e) {
									e.printStackTrace();
								}
								for (Patient p : tempList) {
									p.setDoctorAccountNo(doctorAccountNo);
									finalDb.save(p);
								}
							}

						}
						super.run();
					}
				}.start();
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the confirm screen, a null result is not forwarded, so a RESULT_OK without data
		// keeps this list open.
		if (requestCode == 27 && resultCode == RESULT_OK && data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Does nothing when the account number is empty or no network is available. Requests time out
	 * after 5000 ms and are retried up to 2 times before onFailure shows a toast.
	 */
	private void getData(final Context context, String doctorId) {
		if (doctorId != null && !"".equals(doctorId)) {
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				/* 如果网络连接可用 */
				try {
					AjaxParams params = new AjaxParams();
					params.put("doctorAccountNo", doctorAccountNo);
					FinalHttp finalHttp = new FinalHttp();
					finalHttp.configTimeout(5000);
					finalHttp.configRequestExecutionRetryCount(2);
					finalHttp.post(Config.DOCTOR_PATIENT_LIST_URL, params,
							new AjaxCallBack<String>() {
								@Override
								public void onFailure(Throwable t, int errorNo, String strMsg) {
									Toast.makeText(context, "网络无法连接", Toast.LENGTH_SHORT).show();
									super.onFailure(t, errorNo, strMsg);
								}

								@Override
								public void onSuccess(String t) {
									isUpdating = false;
									Log.e("获取患者列表", t);
									Gson gson = new Gson();
									final PatientList patientList = gson
											.fromJson(t, PatientList.class);
									if (patientList != null
											&& patientList.getErrorCode() != null) {
										if (patientList.getErrorCode()
												.equals("ACK")) {
											new Thread() {
												@Override
												public void run() {

													ArrayList<Patient> _list = patientList
															.getPatients();

													// 对ArrayList进行字母处理和排序
													int i = 0;
													// The same normalization as loadPatient, except that
													// the literal text "null" sent by the server also
													// counts as a missing pinyin.
													for (i = 0; i < _list
															.size(); i++) {
														Patient p = _list
																.get(i);
														if (p != null) {
															String pingyin = p
																	.getPingyin();// 从云端拿到的拼音

															if (pingyin == null
																	|| pingyin
																			.equals("")
																	|| pingyin
																			.equals("null")) {
																// 第一关，如果无拼音字段返回
																if (p.getFullName() != null) {
																	// 用姓名串转拼音
																	String pingyin1 = getPingYin(p
																			.getFullName());
																	Log.e("拼音调用",
																			pingyin1);
																	p.setPingyin(pingyin1);
																	p.setPingyinOrderNo(getPingYinOrderNo(pingyin1));
																} else {
																	// 设置为{}
																	p.setPingyin("{}");
																	p.setPingyinOrderNo(27);
																}
															} else {
																// 第二关，字段有返回，判断是否符合格式
																String upper = pingyin
																		.toUpperCase()
																		.trim();
																if (upper.toCharArray().length > 0) {
																	char x = upper.toCharArray()[0];
																	if (x >= 'A'
																			&& x <= 'Z') {
																		// 符合格式
																		p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
																	} else {
																		// 不符合AZ转换格式，设置为{}
																		p.setPingyin("{}");
																		p.setPingyinOrderNo(27);
																	}
																} else {
																	// 不符合AZ转换格式，设置为{}
																	p.setPingyin("{}");
																	p.setPingyinOrderNo(27);
																}
															}
														}
													}

													Collections
															.sort(_list,
																	new ContentComparator());

													int n = _list.size();
													Patient p;

													if (n > 0) {
														i = 0;
														// The reverse of loadPatient's rotation: entries
														// with order 0 are taken from the tail and put at
														// the head, at most n of them.
														while (_list
																.get(n - 1) != null
																&& _list.get(n
																		- 1)
																		.getPingyinOrderNo() == 0
																&& i < n) {
															p = _list
																	.get(n - 1);
															_list.remove(p);
															_list.add(0, p);
															i++;
														}
													}

													// The contents are replaced in place rather than
													// reassigning list, so the adapter and any thread
													// holding the reference see the new patients.
													synchronized (list) {
														list.clear();
														list.addAll(_list);
													}

													handler.sendEmptyMessage(2);

													// 保存当前日期
													sharedata
															.edit()
															.putString(
																	"patientlistupdatedate"
																			+ PrescribePatientPickActivity.this.doctorAccountNo,
																	today)
															.commit();

													super.run();
												}
											}.start();
										}
									}
									super.onSuccess(t);
								}

								@Override
								public void onLoading(long count, long current) {
									super.onLoading(count, current);
								}

							});

				} catch (Exception e) {
					e.printStackTrace();
					isUpdating = false;
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Uses non-short-circuit | on two booleans; it gives the same result as || here.
		boolean scrolling = (scrollState == SCROLL_STATE_FLING | scrollState == SCROLL_STATE_TOUCH_SCROLL);
		if (scrolling) {
			if (doctorListAdapter != null)
				doctorListAdapter.setScroll(true);
			Log.e("onScroll回调状态", "Scrolling");
		} else if (scrollState == SCROLL_STATE_IDLE) {
			if (doctorListAdapter != null) {
				Log.e("onScroll回调状态", "停止翻页");
				doctorListAdapter.setScroll(false);
			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Reaching the last row clears the adapter's scrolling flag even while a fling is still in
		// progress.
		if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
			doctorListAdapter.setScroll(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Tokens of type 2 add their target text and all other tokens add their source text; the
	 * result is uppercased. For example, a name whose first character converts to "WANG" yields a
	 * string starting with "WANG". A name beginning with "3" yields "{}", and so does any
	 * exception, because the output stays "".
	 */
	private String getPingYin(String inputString) {
		String output = "";

		try {
			String str = inputString.trim();

			ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(str);

			if (tokens != null && tokens.size() > 0) {
				StringBuffer result = new StringBuffer();
				for (HanziToPinyin.Token token : tokens) {
					// 类型 2 为拼音
					if (token.type == 2) {
						result.append(token.target);
					} else {
						result.append(token.source);
					}
				}
				output += result.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		String upper = output.toUpperCase().trim();// 转大写
		if (upper.toCharArray().length > 0) {
			char x = upper.toCharArray()[0];
			if (x >= 'A' && x <= 'Z') {
				return upper;
			}
		}
		return "{}";
	}

	/**
	 * Maps a leading 'A'..'Z' to 1..26, for example "WANG" gives 'W' - 'A' + 1 = 23. An empty or
	 * null input, or any other first character, gives 27.
	 */
	private int getPingYinOrderNo(String inputString) {
		if (inputString != null && !inputString.equals("")) {
			char x = inputString.trim().toCharArray()[0];
			Log.e("char", x + "");
			if (x >= 'A' && x <= 'Z') {
				return x - 'A' + 1;
			}
		}
		return 27;
	}

	/**
	 * A patient with a null pinyin sorts after every patient that has one. Otherwise
	 * String.compareTo orders by character code, which puts "{}" after all uppercase names.
	 */
	private class ContentComparator implements Comparator<Patient> {

		@Override
		public int compare(Patient lhs, Patient rhs) {
			if (lhs.getPingyin() == null) {
				return rhs.getPingyin() == null ? 0 : 1;
			} else if (rhs.getPingyin() == null) {
				return -1;
			} else {
				String s1 = lhs.getPingyin();
				String s2 = rhs.getPingyin();

				return s1.compareTo(s2);
			}
		}
	}

	/**
	 * The LIMIT 0 query returns no rows but exposes the column names. Each missing pinyin column
	 * is added with ALTER TABLE, so existing cached rows are kept rather than dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			Cursor cursor = db.rawQuery("SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
			if (cursor != null && (cursor.getColumnIndex("pingyin") == -1)) {
				String sql = "alter table com_brirovik_model_Patient add pingyin varchar(50)";
				db.execSQL(sql);
			}

			if (cursor != null && (cursor.getColumnIndex("pingyinOrderNo") == -1)) {
				String sql = "alter table com_brirovik_model_Patient add pingyinOrderNo integer";
				db.execSQL(sql);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
