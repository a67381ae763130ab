/*
 * Shows a loading screen after login while four background threads fetch and store this doctor's
 * data. Each thread posts the account number to one server endpoint and reads a single-line JSON
 * reply. The profile reply is kept raw in shared preferences. The patient list and chat list are
 * written into the shared afinal.db. Chat history is fed into the chat SDK and its per-account
 * message database. Every thread, on success or failure, sets its done flag and sends message 1.
 * The main-thread handler then moves the bar or, once all four flags are true, opens
 * IndexActivity.
 */
package com.brirovik.doctor.activity;

import android.content.ContentValues;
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
import android.view.Window;
import android.widget.ProgressBar;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.ChatList;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatRecordList;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientList;
import com.brirovik.util.HanziToPinyin;
import com.brirovik.util.UtilDate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.KeyValue;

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

public class LoadingActivity extends BaseActivity {

	private final int SPLASH_DISPLAY_LENGHT = 2000;

	private Context context;

	/**
	 * Each flag belongs to one loading thread and is set to true when that thread ends, including
	 * when it fails; the handler leaves this screen only when all four are true.
	 */
	private Boolean isChatVODone, isPatientListDone, isAccountProfileDone,
			isChatRecordDone;

	/**
	 * Shared database at the full afinal.db path; the patient and chat list threads write into it,
	 * and the handler closes it just before leaving.
	 */
	private SQLiteDatabase db;

	/**
	 * Account number from the USERID extra; it is sent as the request parameter, appended to
	 * preference keys and used to filter database rows.
	 */
	private String mAccountNo;

	private String fullPath;

	private SharedPreferences sharedata;
	private ProgressBar progressBar;
	/**
	 * Bar value, raised by 10 for each message 2; ProgressBar clamps anything above its maximum.
	 */
	private int progress;

	/**
	 * Today's date in DATE_EN form, saved as the last update date of the profile and patient list.
	 */
	private String today;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);

		context = this;

		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = this.getIntent().getStringExtra("USERID");

		// The parent folder is created first because opening a database by full path fails when
		// its directory does not exist.
		File f = context.getDatabasePath("afinal.db").getParentFile();
		if (!f.exists()) {
			f.mkdirs(); // 创建文件夹
		}
		fullPath = f.getPath() + "/afinal.db";
		db = SQLiteDatabase.openOrCreateDatabase(fullPath, null);

		// The flags are boxed Booleans that start as null, so they must be set before the threads
		// start, or the handler's && would unbox null and throw.
		isChatVODone = false;
		isPatientListDone = false;
		isAccountProfileDone = false;
		isChatRecordDone = false;
		Date date = new Date();
		today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);
		progress = 0;
		// The four requests run concurrently and finish in any order; each one ends by sending
		// message 1.
		new getChatRecordThread().start();
		new getPatientThread().start();
		new getChatVOThread().start();
		new getAccountThread().start();
	}

	/**
	 * Reuses the incoming intent so its extras, such as USERID, reach IndexActivity, and calls
	 * finish so Back does not return to this screen.
	 */
	private void goToIndex() {
		try {
			Intent intent = this.getIntent();
			intent.setClass(this, IndexActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fromLoading", true);
			context.startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 主线程(UI线程) 对于显示控件的界面更新只是由UI线程负责，如果是在非UI线程更新 控件的属性值，更新后的显示界面系统不会重绘
	 */
	private Handler handler = new Handler() {
		// Message 1 is a completion check and message 2 a progress step; a completion that finds
		// other tasks still running is turned into a progress step, so every finished task also
		// advances the bar.
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 1:
				// After goToIndex has called finish, isFinishing stays true, so later completion
				// messages skip navigation and do not close the database a second time.
				if (isChatVODone && isPatientListDone && isAccountProfileDone
						&& isChatRecordDone && !isFinishing()) {
					db.close();
					sharedata
							.edit()
							.putBoolean("emchatfirstuse" + mAccountNo, false)
							.commit();
					goToIndex();
				} else {
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				progress += 10;
				progressBar.setProgress(progress);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sends doctorAccountNo and stores the first reply line unparsed under "doctor" plus the
	 * account, with today's date under "doctorupdatedate" plus the account.
	 */
	private class getAccountThread extends Thread {
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					Config.GET_DOCTOR_INFO_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				// 发送post请求
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// 获取返回的数据
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				// Only the first line is read, so the server reply is expected on a single line.
				String str = br.readLine();
				Gson gson = new Gson();
				Log.e("获得医生信息", str);
				sharedata.edit()
						.putString("doctor" + mAccountNo, str)
						.putString("doctorupdatedate" + mAccountNo, today)
						.commit();
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request still counts as done so that the loading screen can move on.
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}

	}

	/**
	 * Downloads all chat records for this account and flattens them into one list; each element of
	 * the "chats" array is parsed as a ChatRecordList.
	 */
	private class getChatRecordThread extends Thread {

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					Config.GET_ALL_CHATLIST_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				// 发送post请求
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// 获取返回的数据
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				handler.sendEmptyMessage(2);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				handler.sendEmptyMessage(2);
				Log.e("收到ChatRecordList", str);
				Gson gson = new Gson();
				JSONObject jsonObject = new JSONObject(str);

				// Only an "ACK" errorCode is processed. Any other code skips to the completion at
				// the end, and a missing key throws into the outer catch.
				String code = jsonObject.getString("errorCode");
				if (code != null && code.equals("ACK")) {
					JSONArray jsonArray = jsonObject.getJSONArray("chats");
					// An empty history finishes immediately without touching the message database.
					if (jsonArray == null || jsonArray.length() == 0) {
						isChatRecordDone = true;
						handler.sendEmptyMessage(1);
						return;
					}

					handler.sendEmptyMessage(2);

					ArrayList<ChatRecord> list = new ArrayList<ChatRecord>();
					for (int i = 0; i < jsonArray.length(); i++) {
						String chat = jsonArray.getString(i);
						ArrayList<ChatRecord> templist = gson.fromJson(chat,
								ChatRecordList.class).getChatRecords();
						if (templist != null && templist.size() > 0) {
							list.addAll(templist);
						}
					}

					if (list.size() > 0) {
						// The newest text message goes through the chat SDK,
						// all older ones are written straight into its database
						int i = list.size() - 1;
						while (i >= 0) {
							ChatRecord c = list.get(i);
							if (c.getContentType().equals("text")
									&& c.getContent() != null
									&& !c.getContent().equals("")) {
								EMMessage msg;
								// comFlag 0 makes an outgoing message and any other value an
								// incoming one. The same value is stored as msgdir for the older
								// records below.
								if (c.getComFlag() == 0) {
									msg = EMMessage
											.createSendMessage(EMMessage.Type.TXT);
								} else {
									msg = EMMessage
											.createReceiveMessage(EMMessage.Type.TXT);
								}
								TextMessageBody body = new TextMessageBody(
										c.getContent());
								msg.addBody(body);
								msg.setTo(c.getToAccountNo());
								msg.setFrom(c.getFromAccountNo());

								Date msgTime = UtilDate.stringToDate(
										c.getDate() + " " + c.getTime(),
										UtilDate.SOMEDATEANDTIME_EN);
								// An unparsable date and time falls back to the current time
								// rather than failing the import.
								msg.setMsgTime(msgTime != null ? msgTime.getTime()
										: System.currentTimeMillis());
								EMChatManager.getInstance().importMessage(msg,
										true);
								break;
							}
							i--;
						}

						// i > 0 means records remain before the imported one. In the example, i =
						// 2, so indexes 1 and 0 are inserted directly. An i of 0 or -1 leaves
						// nothing to insert.
						if (i > 0) {
							// This local db opens the per-account "_emmsg.db" file and hides the
							// field, so afinal.db is not touched. All inserts share one
							// transaction.
							SQLiteDatabase db = openOrCreateDatabase(
									mAccountNo + "_emmsg.db", Context.MODE_PRIVATE, null);
							db.beginTransaction();
							try {
								for (i = i - 1; i >= 0; i--) {
									Log.e("i>0", i + "");
									ChatRecord c = list.get(i);
									if (!c.getContentType().equals("text")
											|| c.getContent() == null
											|| c.getContent().equals("")) {
										continue;
									}
									ContentValues contentValues = new ContentValues();
									String msgId = c.getMessageId();

									// Without a server message id, the key becomes the current
									// millis string with the index appended. For example, millis
									// ending in 123 and i = 7 give an id ending in 1237, so ids
									// written within the same millisecond differ.
									if (msgId != null && !msgId.equals("")) {
										contentValues.put("msgid", msgId);
									} else {
										contentValues.put("msgid", Long
												.toString(System
														.currentTimeMillis()) + i);
									}

									Date date = UtilDate.stringToDate(
											c.getDate() + " " + c.getTime(),
											UtilDate.SOMEDATEANDTIME_EN);
									if (date != null)
										contentValues.put("msgtime",
												date.getTime());
									else
										contentValues.put("msgtime",
												System.currentTimeMillis());
									contentValues.put("msgdir",
											c.getComFlag());
									contentValues.put("isacked", 1);
									contentValues.put("isdelivered", 1);
									contentValues.put("status", 0);
									// participant is always the other side of the conversation,
									// relative to the logged-in account.
									if (c.getFromAccountNo()
											.equals(mAccountNo))
										contentValues.put("participant",
												c.getToAccountNo());
									else
										contentValues.put("participant",
												c.getFromAccountNo());
									contentValues.putNull("groupname");
									contentValues.put("islistened", 0);
									// The stored body is JSON built by hand; JSONObject.quote adds
									// the quotes and escapes the text, while account numbers are
									// inserted as they are.
									String content = "{\"from\":\""
											+ c.getFromAccountNo()
											+ "\",\"to\":\""
											+ c.getToAccountNo()
											+ "\",\"bodies\":[{\"type\":\"txt\",\"msg\":"
											+ JSONObject.quote(c.getContent()) + "}],\"ext\":{}}";
									contentValues.put("msgbody", content);

									db.insert("chat", null, contentValues);
								}
								db.setTransactionSuccessful();

							} catch (Exception e) {
								e.printStackTrace();
								Log.e("批量插入数据库出错", "批量插入数据库出错");
								isChatRecordDone = true;
								handler.sendEmptyMessage(1);
							} finally {
								db.endTransaction();
								db.close();
							}
						}
					}
				}
				// Reached after normal processing, and also when the errorCode was not ACK.
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);

			} catch (Exception e) {
				e.printStackTrace();
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Fetches the doctor's patients and normalises pinyin. Each patient then has a pinyin string
	 * and an order number from 1 to 26 for A–Z, or "{}" and 27 otherwise. The doctor's stored rows
	 * are then replaced with this list.
	 */
	private class getPatientThread extends Thread {

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					Config.DOCTOR_PATIENT_LIST_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				// 发送post请求
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// 获取返回的数据
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				Log.e("收到PatientList", str);
				Gson gson = new Gson();
				PatientList patientList = gson.fromJson(str, PatientList.class);
				if (patientList != null && patientList.getErrorCode() != null
						&& patientList.getErrorCode().equals("ACK")) {
					ArrayList<Patient> list = patientList.getPatients();
					if (list.size() > 0) {
						for (Patient p : list) {
							String pingyin = p.getPingyin();
							// A missing, empty or literal "null" pinyin is computed from the full
							// name. A patient without a name gets "{}" and 27, one past Z's 26.
							if (pingyin == null || pingyin.equals("")
									|| pingyin.equals("null")) {
								if (p.getFullName() != null) {
									String pingString = getPingYin(p
											.getFullName());
									Log.e("拼音调用", pingString);
									p.setPingyin(pingString);
									p.setPingyinOrderNo(getPingYinOrderNo(pingString));

								} else {
									p.setPingyin("{}");
									p.setPingyinOrderNo(27);
								}
							}else {
								// Existing pinyin is kept only when its first character, after
								// uppercasing and trimming, is a letter A–Z.
								String pinyin = pingyin.toUpperCase().trim();
								if (pinyin.toCharArray().length > 0) {
									char firstPinYin = pinyin.toCharArray()[0];
									if(firstPinYin>='A' && firstPinYin <= 'Z'){
										p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
									}else {
										p.setPingyin("{}");
										p.setPingyinOrderNo(27);
									}
								}else {
									p.setPingyin("{}");
									p.setPingyinOrderNo(27);
								}

							}

						}

						// Create, schema check, delete and inserts run in one transaction, so a
						// failure rolls back and leaves the previous rows in place.
						String sqlCreate = SqlBuilder
								.getCreatTableSQL(Patient.class);
						String sqlDelete = SqlBuilder.buildDeleteSql(
								Patient.class, "doctorAccountNo=?");

						Long start = System.currentTimeMillis();
						Log.e("患者列表插入数据库开始时间", start + "毫秒");
						handler.sendEmptyMessage(2);
						try {
							db.beginTransaction();
							db.execSQL(sqlCreate);
							// Older tables may lack the pinyin columns
							try {
								// A LIMIT 0 query returns no rows but exposes the table's columns;
								// missing pinyin columns are added. A SQLException here is only
								// logged, so loading continues.
								Cursor cursor = db.rawQuery(
										"SELECT * FROM com_brirovik_model_Patient LIMIT 0",
										null);
								if (cursor != null
										&& cursor.getColumnIndex("pingyin") == -1) {
									db.execSQL("alter table com_brirovik_model_Patient add pingyin varchar(50)");
								}
								if (cursor != null
										&& cursor
												.getColumnIndex("pingyinOrderNo") == -1) {
									db.execSQL("alter table com_brirovik_model_Patient add pingyinOrderNo integer");
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Deletes only this doctor's rows, so patients stored for other
							// accounts in the same table survive.
							db.execSQL(sqlDelete, new Object[] { mAccountNo });
							LinkedList<Object> bindArgs = new LinkedList<Object>();
							for (Patient c : list) {
								// The doctor's account is stamped on each patient before its
								// insert is built, so the delete above matches these rows on the
								// next load.
								c.setDoctorAccountNo(mAccountNo);
								String strInsert = SqlBuilder
										.buildInsertSql(c).getSql();
								List<KeyValue> kvList = SqlBuilder
										.getSaveKeyValueListByEntity(c);
								bindArgs.clear();
								for (KeyValue value : kvList) {
									bindArgs.add(value.getValue());
								}
								db.execSQL(strInsert, bindArgs.toArray());
							}
							db.setTransactionSuccessful();
							// The update date is saved only when every insert has succeeded.
							sharedata.edit()
									.putString(
											"patientlistupdatedate"
													+ mAccountNo, today)
									.commit();
						} catch (Exception e) {
							e.printStackTrace();
							isPatientListDone = true;
							handler.sendEmptyMessage(1);
						} finally {
							// endTransaction commits only if setTransactionSuccessful was reached;
							// otherwise it rolls back.
							db.endTransaction();
							Long end = System.currentTimeMillis() - start;
							Log.e("患者列表插入数据库耗时", end + "毫秒");
						}
					}
				}
				isPatientListDone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isPatientListDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}

	}

	/**
	 * Fetches the chat list, sorts it newest first and replaces the doctor's rows in afinal.db.
	 * The insert SQL is built once from the first item and reused with each item's bind values.
	 */
	private class getChatVOThread extends Thread {

		@Override
		public void run() {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(
					Config.CHAT_LIST_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				// 发送post请求
				HttpResponse httpResponse = httpClient.execute(httpPost);

				// 获取返回的数据
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				Log.e("收到chatvoList", str);
				Gson gson = new Gson();
				ChatList chatList = gson.fromJson(str, ChatList.class);
				if (chatList != null && chatList.getErrorCode() != null
						&& chatList.getErrorCode().equals("ACK")) {
					ArrayList<ChatVO> list = chatList.getChats();
					if (list.size() > 0) {
						Collections.sort(list, new ContentComparator());

						String sqlCreate = SqlBuilder
								.getCreatTableSQL(ChatVO.class);
						String sqlDelete = SqlBuilder.buildDeleteSql(
								ChatVO.class, "doctorAccountNo=?");
						SqlInfo info = SqlBuilder.buildInsertSql(list.get(0));
						String sqlInsert = info.getSql();

						Long start = System.currentTimeMillis();
						Log.e("ChatVOList插入数据库开始时间", start + "毫秒");
						handler.sendEmptyMessage(2);
						try {
							db.beginTransaction();
							db.execSQL(sqlCreate);
							db.execSQL(sqlDelete, new Object[] { mAccountNo });
							LinkedList<Object> bindArgs = new LinkedList<Object>();
							for (ChatVO c : list) {
								List<KeyValue> kvList = SqlBuilder
										.getSaveKeyValueListByEntity(c);
								bindArgs.clear();
								for (KeyValue kv : kvList) {
									bindArgs.add(kv.getValue());
								}
								db.execSQL(sqlInsert, bindArgs.toArray());
							}
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
							// Done is set in finally, so the screen moves on whether the inserts
							// succeeded or were rolled back.
							isChatVODone = true;
							Long end = System.currentTimeMillis() - start;
							Log.e("chatVOList插入数据库耗时", end + "毫秒");
							handler.sendEmptyMessage(1);
						}
					} else {
						isChatVODone = true;
						handler.sendEmptyMessage(1);
					}
				} else {
					isChatVODone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isChatVODone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}

	}

	/**
	 * Converts a name to uppercase pinyin. Tokens of type 2 contribute their converted target and
	 * all others their source text. The result is used only if it starts with A–Z, otherwise "{}"
	 * is returned. A conversion error leaves t4 empty, which also gives "{}".
	 */
	private String getPingYin(String src) {
		String t4 = "";
		try {
			String str = src.trim();
			ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin
					.getInstance().get(str);
			if (tokens != null && tokens.size() > 0) {
				StringBuffer sb = new StringBuffer();
				for (HanziToPinyin.Token token : tokens) {
					// type 2 marks a token converted to pinyin
					if (token.type == 2) {
						sb.append(token.target);
					} else {
						sb.append(token.source);
					}
				}
				t4 += sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String pinyin = t4.toUpperCase().trim();
		if (pinyin.toCharArray().length > 0) {
			char firstPinYin = pinyin.toCharArray()[0];
			if(firstPinYin>='A' && firstPinYin <= 'Z'){
				return pinyin;
			}else {
				return "{}";
			}
		}else {
			return "{}";
		}
	}

	/**
	 * Maps the first character to its alphabet position: 'A' gives 1 and 'Z' gives 26. For "WANG",
	 * 'W' is 87, so 87 − 65 + 1 = 23. Null, empty or non-letter input gives 27.
	 */
	private int getPingYinOrderNo(String srcPingYin) {
		if (srcPingYin == null || srcPingYin.equals("")) {
			return 27;
		}
		char firstPinYin = srcPingYin.trim().toCharArray()[0];
		Log.e("char", firstPinYin+"");
		
		if(firstPinYin>='A' && firstPinYin <= 'Z'){
			return firstPinYin - 'A' +1;
		}
			return 27;
	}

	/**
	 * Orders chats by lastTime in descending order, so the newest come first and chats without a
	 * lastTime sort to the end.
	 */
	private class ContentComparator implements Comparator<ChatVO> {

		public int compare(ChatVO a, ChatVO b) {
			if (a.getLastTime() == null) {
				return 1;
			} else if (b.getLastTime() == null) {
				return -1;
			} else {
				return b.getLastTime().compareTo(a.getLastTime());
			}
		}

	}
}
