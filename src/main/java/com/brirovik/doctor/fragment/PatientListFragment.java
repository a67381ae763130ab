/*
 * Shows a doctor's patients, filtered by the login name stored in shared preferences, in a list
 * sorted by a pinyin key. Rows come first from a local afinal SQLite table; the server is asked
 * again when today's date differs from the stored refresh date or the local list is empty. Server
 * results are normalized and sorted on a worker thread, then handed to the handler, which replaces
 * the shared list, rebuilds the view and rewrites the local rows on another thread. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, fetches a newly announced
 * patient and inserts it into the sorted list on the handler's thread, saving it as well.
 */
package com.brirovik.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.PatientGroupActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.adapter.DoctorListAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientList;
import com.brirovik.model.Result;
import com.brirovik.util.HanziToPinyin;
import com.brirovik.util.JsonUtil;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.SideBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 患者列表Fragment
 */
public class PatientListFragment extends Fragment implements
		AbsListView.OnScrollListener, FinalDb.DbUpdateListener {
	@ViewInject(id = R.id.doctor_list)
	private ListView recordslist;
	private DoctorListAdapter doctorListAdapter;
	private Context context;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int pageNumber = 1;
	private TextView selectorTV;
	/**
	 * Filled by FinalActivity.initInjectedView in onCreateView, which also routes clicks on this
	 * view to click(View).
	 */
	@ViewInject(id = R.id.title_tv, click = "click")
	private TextView mTitleTV;

	private SideBar indexBar;
	@ViewInject(id = R.id.doctorlist_iv_select_city, click = "click")
	private ImageView selectCityIV;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private String userId = "";
	private String doctorAccountNo = "";

	/**
	 * Shared by the loaders, the handler, the adapter and the receiver; loadPatient replaces the
	 * object, while message 2 and the receiver change its contents in place.
	 */
	private List<Patient> list;

	private int totalPage = 1;
	private LayoutInflater inflater;
	private IntentFilter filter;
	private NewPatientReceiver newPatientReceiver;
	private HttpClient httpClient;
	private String today;
	/**
	 * Keeps onCreateView from starting a second server fetch while one is running; getData clears
	 * it on every exit path.
	 */
	private boolean isUpdating;

	/**
	 * Bound to the looper of the thread that constructs the fragment. Message 1 only redraws the
	 * list; message 2 carries a sorted server list.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				doctorListAdapter.notifyDataSetChanged();
				break;
			// A null payload skips the replacement but still rebuilds the view and rewrites the
			// local rows from the current list.
			case 2:
				if (msg.obj != null) { // the list changes on the UI thread, which the list view reads it on
					synchronized (list) {
						list.clear();
						list.addAll((List<Patient>) msg.obj);
					}
				}
				// initView builds a fresh adapter over the same list object, so the new contents
				// show without a separate notify.
				initView();
				// 把从网络获取的最新数据写入到本地
				new Thread() {
					public void run() {
						synchronized (list) {

							// The copy is taken under the same lock the UI thread uses when
							// filling the list. An empty copy skips both the delete and the saves,
							// so an empty server answer leaves the stored rows in place.
							List<Patient> tempList = new ArrayList<Patient>(
									list);
							if (tempList != null && tempList.size() > 0) {
								try {
									// Single quotes are doubled so the account number stays inside
									// the SQL string literal.
									finalDb.deleteByWhere(Patient.class,
											"doctorAccountNo='"
													+ doctorAccountNo.replace("'", "''") + "'");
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
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();

		// Opens database version 2 with this fragment as the update listener, so onUpgrade can add
		// the pinyin columns to an older table.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
				true, 2, this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Every query, save and preference key below is scoped by this value; an empty value also
		// makes getData return early.
		doctorAccountNo = sharedata.getString("loginname", "");

		// Fills the list before onCreateView runs, so the first initView already has local data.
		loadPatient();
		Date date = new Date();
		today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);

		httpClient = new DefaultHttpClient();
		newPatientReceiver = new NewPatientReceiver();
		filter = new IntentFilter("chat.newpatientDoctor");
		// Pairs with unregisterReceiver in onDestroy; onCreate and onDestroy run once each per
		// fragment instance.
		context.registerReceiver(newPatientReceiver, filter);
		Log.e("patientListFragment", "onCreate");
		isUpdating = false;
	}

	/**
	 * Fragment创建视图
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View viewRoot = inflater.inflate(R.layout.fragment_patientlist,
				container, false);
		FinalActivity.initInjectedView(this, viewRoot);

		selectorTV = (TextView) viewRoot.findViewById(R.id.selector_tv);
		selectCityIV = (ImageView) viewRoot
				.findViewById(R.id.doctorlist_iv_select_city);

		indexBar = (SideBar) viewRoot.findViewById(R.id.sideBar);

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Reloads from the database each time the view is created, so a recreated view also picks
		// up rows saved in the meantime.
		loadPatient();
		initView();
		indexBar.setListView(recordslist);
		indexBar.setTextView(selectorTV);

		// The stored date is kept per doctor; for example, a stored date equal to today and a
		// non-empty list skips the network call entirely.
		String updateDate = sharedata.getString("patientlistupdatedate"
				+ doctorAccountNo, "");
		// 初始化的时候先判断是否从服务器取过新数据了？
		if (!today.equals(updateDate)
				|| (list != null && list.size() == 0) 
				) {
			if(!isUpdating){
				isUpdating = true;
				getData(context, doctorAccountNo);
			}
			
		}
		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 加载本地患者
	 */
	private void loadPatient() {
		try {
			// Apostrophes are doubled for the same reason as in the handler's delete.
			list = finalDb.findAllByWhere(
					Patient.class,
					new StringBuilder("doctorAccountNo='")
							.append(doctorAccountNo.replace("'", "''")).append("'").toString());

			// Gives every patient a pinyin key and an order number from 1 to 27: a stored key with
			// an A–Z initial is kept, any other stored key becomes "{}" with 27, and a missing key
			// is derived from the full name.
			for (Patient x : list) {
				/*-----------------------------------拼音首字母匹配开始-----------------------------------------------*/
				if (x.getPingyin() != null && !x.getPingyin().equals("")) {
					String pingyin = x.getPingyin();
					String pingyinupper = pingyin.toUpperCase().trim();
					// An all-blank key trims to nothing, and the fallback char 0 lies outside A–Z,
					// so it also maps to "{}".
					char pingyinchar = pingyinupper.toCharArray().length > 0 ? pingyinupper
							.toCharArray()[0] : 0;
					if (pingyinchar < 'A' || pingyinchar > 'Z') {
						// 首字母不是A-Z就是默认的[#]
						x.setPingyin("{}");
						x.setPingyinOrderNo(27);
					} else {
						// 有用的字母
						x.setPingyinOrderNo(getPingYinOrderNo(pingyin));
					}
				} else {
					if (x.getFullName() != null) {
						String pingyin = getPingYin(x.getFullName());
						Log.e("拼音调用", pingyin);
						x.setPingyin(pingyin);
						x.setPingyinOrderNo(getPingYinOrderNo(pingyin));
					} else {
						x.setPingyin("{}");
						x.setPingyinOrderNo(27);
					}
				}
				/*-----------------------------------拼音首字母匹配结束-----------------------------------------------*/
				Log.e("从数据库中读取",
						new StringBuilder(String.valueOf(x.getPingyin())).append("/")
								.append(x.getPingyinOrderNo()).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		// "{}" sorts after any key starting with A–Z because '{' follows 'Z' in character order.
		if (list.size() > 0) {
			Collections.sort(list, new ContentComparator());
			int n = list.size();
			if (n > 0) {
				// Moves the head to the tail while its order number is 0; the counter caps the
				// moves at the list size, so the loop ends even when every entry has 0.
				for (int i = 0; list.get(0) != null && list.get(0).getPingyinOrderNo() == 0
						&& i < n; i++) {
					Patient p = list.get(0);
					list.remove(p);
					list.add(p);
				}
			}

		}
	}

	private void initView() {
		try {
			// The count in the title is only written for a non-empty list; an empty list keeps the
			// layout's own title text.
			if (list.size() > 0) {
				mTitleTV.setText(new StringBuilder("患者").append("  ( ")
						.append(list.size()).append(" )").toString());
			}

			doctorListAdapter = new DoctorListAdapter(getActivity()
					.getApplicationContext(), list, 2, handler);
			recordslist.setAdapter(doctorListAdapter);
			recordslist.setOnScrollListener(this);
			recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					// Position 0 does nothing, position 1 opens group settings, and higher
					// positions are read back from the adapter and cast to Patient.
					if (position == 1) {
						// 跳转到分组设置页面
						intent.setClass(context, PatientGroupActivity.class);
						startActivity(intent);
					} else {
						if (position > 1) {
							// 对患者的操作
							Patient p = (Patient) parent
									.getItemAtPosition(position);
							Bundle bundle = new Bundle();
							bundle.putSerializable("patient", p);
							intent.putExtras(bundle);
							// 启动对应的Activity
							intent.setAction("com.brirovik.doctor.activity.patient");
							startActivity(intent);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.doctorlist_iv_select_city:
			break;
		}
	}

	/**
	 * 从服务器端获取患者列表(根据医生账号获取他的患者列表)
	 * 
	 * @param context
	 * @param userId
	 */
	private void getData(final Context context, String userId) {
		// Each early return clears isUpdating, otherwise onCreateView would never fetch again for
		// this fragment instance.
		if (userId == null || "".equals(userId)) {
			isUpdating = false;
			return;
		}

		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			isUpdating = false;
			return;
		}
		try {
			AjaxParams params = new AjaxParams();
			params.put("doctorAccountNo", doctorAccountNo);
			FinalHttp finalHttp = new FinalHttp();
			// 5000 ms timeout with 2 retries; on final failure onFailure clears the flag and shows
			// a toast.
			finalHttp.configTimeout(5000); // 设置超时时间
			finalHttp.configRequestExecutionRetryCount(2);
			finalHttp.post(Config.DOCTOR_PATIENT_LIST_URL, params,
					new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							isUpdating = false;
							Toast.makeText(context, "网络无法连接",
									Toast.LENGTH_SHORT).show();
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							// Cleared before parsing, so a malformed or non-ACK answer still lets
							// a later fetch run.
							isUpdating = false;
							Log.e("获取患者列表",t);
							final PatientList patientList = JsonUtil.fromJson(t,
									PatientList.class);
							// Only an "ACK" error code starts the worker; any other answer leaves
							// both the list and the stored refresh date unchanged.
							if (patientList != null
									&& patientList.getErrorCode() != null
									&& patientList.getErrorCode()
											.equals("ACK")) {
								// 子线程中处理拼音并排序
								new Thread() {
									public void run() {
										// Null entries are skipped; the literal string "null" from
										// the server counts as a missing key and is replaced by
										// one derived from the full name.
										ArrayList<Patient> _list = patientList
												.getPatients();
										int i;
										// 排序前做处理
										for (i = 0; i < _list.size(); i++) {

											Patient p = _list.get(i);
											if (p != null) {

												/*-----------------------------------拼音转化状态开始-----------------------------------------------*/
												if (p.getPingyin() != null
														&& !p.getPingyin()
																.equals("")
														&& !p.getPingyin()
																.equals("null")) {
													String pingyin = p
															.getPingyin();
													String pingyinupper = pingyin
															.toUpperCase()
															.trim();
													char pingyinchar = pingyinupper
															.toCharArray().length > 0 ? pingyinupper
															.toCharArray()[0]
															: 0;
													if (pingyinchar < 'A'
															|| pingyinchar > 'Z') {
														// 首字母不是A-Z就是默认的[#]
														p.setPingyin("{}");
														p.setPingyinOrderNo(27);
													} else {
														// 有用的字母
														p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
													}
												} else {
													if (p.getFullName() != null) {
														String pingyin = getPingYin(p
																.getFullName());
														Log.e("拼音调用", pingyin);
														p.setPingyin(pingyin);
														p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
													} else {
														p.setPingyin("{}");
														p.setPingyinOrderNo(27);
													}
												}
												/*-----------------------------------拼音转化状态结束-----------------------------------------------*/

											}
										}

										// 如果[#]符号存在就排到列表的后面
										Collections
												.sort(_list,
														new ContentComparator());
										int n = _list.size();
										i = 0;
										if (n > 0) {
											// Mirrors the rotation in loadPatient in the other
											// direction: trailing entries whose order number is 0
											// move to the front, with at most n moves.
											while (_list.get(n - 1) != null
													&& _list.get(n - 1)
															.getPingyinOrderNo() == 0
													&& i < n) {
												Patient p = _list.get(n - 1);
												_list.remove(p);
												_list.add(0, p);
												i++;
											}
										}
										// The date is saved only after the message is queued, so a
										// day counts as refreshed only once an ACK list has been
										// handed to the UI.
										handler.obtainMessage(2, _list).sendToTarget();
										sharedata
												.edit()
												.putString(
														"patientlistupdatedate"
																+ doctorAccountNo,
														today).commit();

										super.run();
									}
								}.start();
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
			isUpdating = false;//退出刷新本地
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter's scroll flag is set while the list is flinging or being dragged and cleared
		// when it comes to rest.
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				| ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL))) {
			if (doctorListAdapter != null)
				doctorListAdapter.setScroll(true);
			Log.e("onScroll回调状态", "Scrolling");
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (doctorListAdapter != null) {
				Log.e("onScroll回调状态", "停止翻页");
				doctorListAdapter.setScroll(false);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reaching the last item also clears the flag, even before the scroll state turns idle.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount
				&& totalItemCount > 0) {
			doctorListAdapter.setScroll(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Must stay matched with registerReceiver in onCreate; the same context reference is used
		// for both.
		context.unregisterReceiver(newPatientReceiver);
		super.onDestroy();
	}

	/**
	 * 将汉字转换成拼音
	 * 
	 * @param inputString
	 * @return
	 */
	private String getPingYin(String inputString) {
		// For example, tokens that yield "zhang san" become "ZHANG SAN" and are returned whole. A
		// null input throws inside the try, leaves output empty and so returns "{}".
		String output = "";
		try {
			String input = inputString.trim();
			ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(input);
			if (tokens != null && tokens.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (HanziToPinyin.Token token : tokens) {
					// Tokens of type 2 contribute their target text; every other token keeps its
					// source text.
					if (token.type == 2) {
						sb.append(token.target);
					} else {
						sb.append(token.source);
					}
				}
				output += sb.toString();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the first character decides: anything outside A–Z, including an empty result,
		// becomes the "{}" key that sorts last.
		final String pingyinupper = output.toUpperCase().trim();
		final char pingyinchar = pingyinupper.toCharArray().length > 0 ? pingyinupper
				.toCharArray()[0] : 0;
		if (pingyinchar < 'A' || pingyinchar > 'Z') {
			// 首字母不是A-Z就是默认的[#]
			return "{}";
		} else {
			// 有用的字母
			return pingyinupper;
		}
	}

	/**
	 * 根据拼音首字母返回顺序号
	 * 
	 * @param inputString
	 * @return
	 */
	private int getPingYinOrderNo(String inputString) {
		if (inputString != null && !inputString.equals("")) {
			// The check is case-sensitive, so 'b' or '#' give 27 while 'B' gives 2.
			char first = inputString.trim().toCharArray()[0];
			Log.e("char", first + "");
			if (first >= 'A' && first <= 'Z') {
				// 'A' is 65, so this gives 1 for 'A' through 26 for 'Z'; for example "LI" starts
				// with 'L' (76) and gets 12.
				return first - 64;
			} else {
				return 27;
			}
		} else {
			return 27;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {
			// LIMIT 0 returns no rows but still exposes the column names, which decide whether
			// each ALTER is needed; this makes repeated upgrades harmless.
			Cursor c = db.rawQuery("SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
			if (c != null && c.getColumnIndex("pingyin") == -1) {
				db.execSQL("alter table com_brirovik_model_Patient add pingyin varchar(50)");
			}
			if (c != null && c.getColumnIndex("pingyinOrderNo") == -1) {
				db.execSQL("alter table com_brirovik_model_Patient add pingyinOrderNo integer");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按照拼音首字母为key将列表排序
	 * @see java.util.Comparator
	 */
	private class ContentComparator implements Comparator<Patient> {

		public int compare(Patient lhs, Patient rhs) {
			int retnum = 0;
			// A null key sorts after any non-null key, and two null keys count as equal; otherwise
			// plain string order applies.
			if (lhs.getPingyin() == null) {
				retnum = rhs.getPingyin() == null ? 0 : 1;
			} else {
				if (rhs.getPingyin() == null) {
					retnum = -1;
				} else {
					String pingyin0 = lhs.getPingyin();
					String pingyin1 = rhs.getPingyin();
					retnum = pingyin0.compareTo(pingyin1);
				}
			}
			return retnum;
		}

	}

	/**
	 * 收到新的患者信息时启动此广播接受器
	 */
	private class NewPatientReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra holds the new patient's account number; a broadcast without it is ignored.
			final String patientAccountNo = intent.getStringExtra("patient");

			if (patientAccountNo == null) {
				return;
			}
			boolean exists = false;
			// 判断是否已在本地列表中了。
			for (Patient p : list) {
				if (p != null && p.getAccountNo() != null
						&& patientAccountNo.equals(p.getAccountNo())) {
					exists = true;
					break;
				}
			}
			// 添加到列表中
			if (!exists) {
				new Thread() {
					public void run() {
						// Uses the fragment's shared HttpClient on a new thread, posting the
						// account number as "fromAccountNo".
						HttpPost httpPost = new HttpPost(Config.GET_ACCOUNT_INFO_URL);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("fromAccountNo",
								patientAccountNo));
						Patient p = null;
						try {
							UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
									params);
							httpPost.setEntity(formEntiry);
							HttpResponse response = httpClient.execute(httpPost);
							HttpEntity entity = response.getEntity();
							InputStream is = entity.getContent();
							BufferedReader br = new BufferedReader(
									new InputStreamReader(is));
							// Only the first line of the body is read and parsed, first as Result
							// to check for "ACK", then again as Patient.
							String str = br.readLine();
							Gson gson = new Gson();
							Result result = gson.fromJson(str, Result.class);
							Log.e("patientListFragment收到新患者信息", String.valueOf(str));
							if (result != null
									&& result.getErrorCode() != null
									&& "ACK".equals(result.getErrorCode())) {
								p = gson.fromJson(str, Patient.class);
								if (p != null) {
									/*-----------------------------------拼音转化状态开始-----------------------------------------------*/
									Log.e("patient!=null", "来自网络");
									String pingyin = p.getPingyin();
									if (pingyin != null
											&& !pingyin.equals("")
											&& !pingyin.equals("null")) {
										String pingyinupper = pingyin.toUpperCase()
												.trim();
										char pingyinchar = pingyinupper
												.toCharArray().length > 0 ? pingyinupper
												.toCharArray()[0]
												: 0;
										if (pingyinchar < 'A' || pingyinchar > 'Z') {
											// 首字母不是A-Z就是默认的[#]
											p.setPingyin("{}");
											p.setPingyinOrderNo(27);
										} else {
											// 有用的字母
											p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
										}
									} else {
										if (p.getFullName() != null) {
											pingyin = getPingYin(p.getFullName());
											Log.e("拼音调用", pingyin);
											p.setPingyin(pingyin);
											p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
										} else {
											p.setPingyin("{}");
											p.setPingyinOrderNo(27);
										}
									}
									/*-----------------------------------拼音转化状态结束-----------------------------------------------*/
									final Patient np = p;
									// The key captured here is the one received, or the
									// name-derived one when none came; for a non A–Z initial it
									// stays the received text while the patient itself holds "{}".
									final String npPingyin = pingyin;
									// the list changes on the UI thread, which the list view and the receiver read it on
									handler.post(new Runnable() {
										public void run() {
											Patient p = np;
											String pingyin = npPingyin;
											synchronized (list) {
												if (list != null) {
													// Insertion keeps the list sorted: the loop passes
													// entries whose key is smaller, appends after the
													// last one, or inserts before the first entry that
													// is not smaller unless that entry has the same
													// account number.
													if (list.size() == 0) {
														list.add(p);
													} else {
														int listSize = list.size();
														Boolean seted = false;
														// 插入新列表
														for (int i = 0; i < listSize; i++) {
															Log.e(pingyin, list.get(i)
																	.getPingyin());
															// 先按拼音字母过滤
															if (pingyin.compareTo(list.get(i)
																	.getPingyin()) > 0) {
																Log.e(pingyin, "大于成立");
																if (i == (listSize - 1)) {
																	list.add(p);
																	handler.sendEmptyMessage(1);
																	p.setDoctorAccountNo(doctorAccountNo);
																	finalDb.save(p);
																}
																continue;
															} else {
																if (!p.getAccountNo().equals(
																		list.get(i).getAccountNo())) {
																	list.add(i, p);
																	handler.sendEmptyMessage(1);
																	p.setDoctorAccountNo(doctorAccountNo);
															
																	finalDb.save(p);
																	break;
																}
															}
														}
													}
												}
											}
										}
									});
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						super.run();
					}
				}.start();
			}
		}
	}

}
