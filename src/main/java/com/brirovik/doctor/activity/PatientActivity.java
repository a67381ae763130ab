/*
 * Shows one patient's details and lets the doctor start a chat or open the add-to-group screen.
 * The patient comes from the serialized "patient" extra if present. Otherwise the
 * "patientAccountNo" extra is looked up in the local afinal.db, and failing that it is fetched
 * from the account-info URL and saved locally. initView runs only once a patient is found. The
 * avatar is looked up first in ImageCache, then in a file on external storage. Failing both, it is
 * downloaded on a background thread, cached, written to that file, and shown through handler
 * message 2. A chat request that gets ACK posts message 1, which opens the chat screen with the
 * returned chatId and finishes this one.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.model.Result;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 患者详细页面
 */
public class PatientActivity extends BaseActivity implements FinalDb.DbUpdateListener {

	//患者头像
	@ViewInject(id=R.id.account_iv_pic,click = "click")
	private ImageView accountIconIV;
	//姓名
	@ViewInject(id=R.id.account_tv_fullname)
	private TextView fullNameTV;
	//账号
	@ViewInject(id=R.id.account_tv_account_no)
	private TextView accountNoTV;
	//手机号码
	@ViewInject(id=R.id.account_tv_mobile)
	private TextView mobileTV;
	//性别
	@ViewInject(id=R.id.account_tv_sex)
	private TextView sexTV;
	//婚否
	@ViewInject(id=R.id.account_tv_marriage)
	private TextView mgeTV;
	//生日
	@ViewInject(id=R.id.account_tv_birthday)
	private TextView birthdayTV;
	//地址
	@ViewInject(id=R.id.account_tv_location)
	private TextView locationTV;
	//返回按钮
	@ViewInject(id=R.id.toback,click="click")
	private ImageView goBackIv;
	//添加至群
	@ViewInject(id=R.id.chat_group,click="click")
	private TextView addToGroupBtn;
	//聊天
	@ViewInject(id=R.id.doctor_detail_btn_chat,click = "click")
	private Button chatBtn;

	//患者
	private Patient patient;
	//聊天id
	private String chatId;
	//新朋友
	private String newFriend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patient);

		//获取患者
		patient = (Patient)getIntent().getSerializableExtra("patient");

		// The serialized extra wins; the account-number lookup runs only when that extra is
		// absent.
		if (patient != null) {
			//初始化界面
			initView();
		} else {
			String patientAccountNo = getIntent().getStringExtra("patientAccountNo");

			if (patientAccountNo != null) {
				Log.e("patientAccountNo!=null", patientAccountNo);
				// Opening at version 2 with this activity as listener makes onUpgrade run on an
				// older database before the query.
				FinalDb db = FinalDb.create(MyApplication.getInstance(), "afinal.db", true, 2, this);

				try {
					//搜索数据库
					List<Patient> patientList = db.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo.replace("'", "''") + "'");
					Log.e("patientList", patientList.size() + "");

					// With no matching row, get(0) throws, the catch logs it and patient stays
					// null, so the network fetch runs next.
					patient = patientList.get(0);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (patient != null) {
					Log.e("patient!=null", "来自数据库");
					//初始化界面
					initView();
				} else {
					// With no network and no local record nothing is shown and the fields stay
					// empty.
					if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
						try {
							// 初始化参数
							AjaxParams params = new AjaxParams();
							// 拼接参数
							params.put("fromAccountNo", patientAccountNo);
							// Requests time out after 5000 ms and are retried twice.
							FinalHttp fh = new FinalHttp();
							//设置超时时间
							fh.configTimeout(5000);
							//设置重试次数
							fh.configRequestExecutionRetryCount(2);
							// 发送请求并寻求回调
							fh.post(Config.GET_ACCOUNT_INFO_URL, params, new AjaxCallBack<String>() {
								// 收到消息
								@Override
								public void onSuccess(String t) {
									Gson gson = new Gson();
									Result result = gson.fromJson(t, Result.class);
									Log.e("收到患者信息", t);
									// 判断是否获取患者信息成功
									if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {

										// The same reply is parsed twice, once as Result for the
										// code and once as Patient, so the patient fields sit at
										// the top level of that JSON.
										patient = gson.fromJson(t, Patient.class);

										if (patient != null) {
											Log.e("patient!=null", "来自网络");
											//初始化界面
											initView();

											// The fetched patient is saved after display, so a
											// later open finds it in the database.
											FinalDb db = FinalDb.create(PatientActivity.this);
											db.save(patient);
										}
									}

									super.onSuccess(t);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	//初始化界面
	@SuppressWarnings("deprecation")
	private void initView() {
		// Any exception during view setup or avatar lookup is logged and leaves the remaining
		// views as they are.
		try {
			//姓名
			fullNameTV.setText(patient.getFullName());
			//账号
			accountNoTV.setText(patient.getAccountNo());
			//手机号码
			mobileTV.setText(patient.getAccountNo());
			//性别
			sexTV.setText(patient.getSex());
			//婚否
			mgeTV.setText(patient.getMarriage());
			//生日
			birthdayTV.setText(patient.getBirthday());
			//地址
			locationTV.setText(patient.getCityName());

			//判断头像缓存中是否有头像
			if (ImageCache.getInstance().getBitmap(patient.getAccountNo()) != null) {
				//从缓存中读取头像
				accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
			} else {
				//判断此患者是否有头像
				if (patient.getPic() == null || patient.getPic().equals("")) {
				} else {

					//储存头像文件夹
					String iconFileDir = Environment.getExternalStorageDirectory()+"/brirovik/account/icon/";
					//头像格式
					final String format = patient.getPic().substring(patient.getPic().lastIndexOf("."));
					//头像路径
					String iconFilePath = iconFileDir + patient.getAccountNo() + format;
					//创建头像储存位置的文件
					final File iconFile = new File(iconFilePath);
					//判断头像文件是否存在
					if(iconFile.exists()){
						//如果头像文件存在，则加入头像缓存
						ImageCache.getInstance().save(patient.getAccountNo(),BitmapUtil.getBitmap(iconFilePath));
						//显示缓存中的头像
						accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
					}else{
						// The file name is the account number plus the pic's text from its last
						// dot, for example "1001.png". A pic with no slash is a bare name under
						// /media/account/: "a.jpg" gives IMAGE_URL + "/media/account/a.jpg", while
						// "/x/a.jpg" gives IMAGE_URL + "/x/a.jpg".
						String patientPic = patient.getPic();
						//网络头像路径
						final String url;
						if(patientPic.indexOf("/")<0){
							url = Config.IMAGE_URL + "/media/account/"+patientPic;
						} else {
							url = Config.IMAGE_URL+patientPic;
						}
						// The URL is marked as downloading before the thread starts, so reopening
						// the screen mid-download does not start a second one.
						if (!ImageCache.getInstance().isDownloading(url)) {
							//将需要下载的头像地址加入下载中
							ImageCache.getInstance().addDownloadingUrl(url);
							//开启下载头像
							new Thread() {
								public void run() {
									try {
										//获取网路头像，存入缓存
										final InputStream i = new URL(url).openStream();
										final Bitmap bitmap = BitmapFactory.decodeStream(i);
										i.close();
										// The bitmap is cached and message 2 posted before the
										// disk write, so the display does not wait for the file.
										ImageCache.getInstance().save(patient.getAccountNo(),bitmap);
										//更换头像
										handler.sendEmptyMessage(2);
										//网路头像存入本地文件夹
										setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										try {
											iconFile.createNewFile();
											FileOutputStream fos = new FileOutputStream(iconFile); 
											// Only a ".png" extension saves as PNG; every other
											// extension saves as JPEG, both at quality 100.
											if(format.equals(".png")){
												bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
											}else {
												bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											}
											fos.flush();
											fos.close(); 
										} catch (FileNotFoundException ex) {
											ex.printStackTrace();
										} 
									} catch (IOException ex) {
										//记录下载失败
										ImageCache.getInstance().recordDownloadFailure(url);
										ex.printStackTrace();
									}
									// The thread has no Runnable, so Thread.run adds nothing here.
									super.run();
								}
							}.start();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//控件监听
	public void click(View v){
		switch(v.getId()){
		case R.id.toback:{
			PatientActivity.this.finish();
		}break;
		//聊天
		case R.id.doctor_detail_btn_chat:{

			GoToChat(this);

		}break;
		//添加至群
		case R.id.chat_group:{
			//获取患者账号
			String account = patient == null ? null : patient.getAccountNo(); // 患者未加载时不跳转
			// With no loaded patient or an empty account number the tap does nothing.
			if(account!=null&&!account.equals("")){
				//跳转到患者加入群的界面
				Intent intent = new Intent(this,PatientToGroupActivity.class);
				intent.putExtra("account", account);
				//患者
				intent.putExtra("patient",patient);
				startActivity(intent);
			}
		}break;
		default:
			break;
		}
	}

	/*** 申请聊天 ***/
	private void GoToChat(final Context context) {
		// The sender is the account number LoginActivity stored under "loginname", or "" if none
		// was saved.
		String fromAccountNo = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");

		// Without a network nothing is sent and no message is shown.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			try {
				//初始化参数
				AjaxParams params = new AjaxParams();
				//拼接参数
				params.put("fromAccountNo", fromAccountNo);
				Log.e("fromAccountNo", fromAccountNo);

				params.put("toAccountNo", patient.getAccountNo());
				Log.e("toAccountNo", patient.getAccountNo());

				//请求方身份
				params.put("fromAccountType", "doctor");
				//接收方身份
				params.put("toAccountType", "patient");

				FinalHttp fh = new FinalHttp();
				//设置超时时间
				fh.configTimeout(5000);
				//设置重试次数
				fh.configRequestExecutionRetryCount(2);
				//发送请求并寻求回调
				fh.post(Config.ADD_CHAT_URL, params, new AjaxCallBack<String>() {
					// 网络请求失败后调用
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// A failed request logs the throwable and shows a toast; chatId stays
						// unchanged.
						Log.e("网络请求失败", t.toString());

						// 提示失败
						Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
						super.onFailure(t, errorNo, strMsg);
					}

					// 收到消息
					@Override
					public void onSuccess(String t) {
						// On ACK the returned chatId is kept and message 1 does the navigation.
						// Any other code shows the server's message, and an unparsable reply shows
						// nothing.
						Gson gson = new Gson();
						Result result = gson.fromJson(t, Result.class);
						//判断是否申请聊天成功
						if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
							//获取聊天Id
							chatId = result.getChatId();
							newFriend = "N";
							handler.sendEmptyMessage(1);
						} else if (result != null) {
							//提示失败原因
							Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(t);
					}

					//上传或下载进度发生改变时调用
					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
						return;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 消息处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// The chat screen is opened through an implicit action with the patient and chatId.
			// Both fromAccountNoNotify and userId carry the patient's account number. This screen
			// then finishes.
			case 1:
				Intent in = new Intent();
				in.setAction("com.brirovik.doctor.activity.chat");
				Bundle bundle = new Bundle();
				bundle.putSerializable("patient", patient);
				in.putExtras(bundle);

				//聊天Id
				in.putExtra("chatId", chatId);

				//请求方ID
				in.putExtra("fromAccountNoNotify", patient.getAccountNo());	

				//接收方ID
				in.putExtra("userId", patient.getAccountNo());

				startActivity(in);

				PatientActivity.this.finish();
				break;
			//更换头像
			case 2:
				// The redrawn avatar is read back from the cache by account number, where the
				// download thread just put it.
				accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor cursor;
		try {
			// LIMIT 0 returns no rows, but the cursor still lists the table's columns, so
			// getColumnIndex returns -1 for a missing one.
			cursor = db.rawQuery("SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);
			// Each column is added only when missing, so running the upgrade again does not try to
			// add it twice.
			if(cursor!=null && cursor.getColumnIndex("pingyin")==-1){
				//如果帐号表结构中没有pingyin字段则增加此字段
				db.execSQL("alter table com_brirovik_model_Patient add pingyin varchar(50)");
			}
			if(cursor!=null && cursor.getColumnIndex("pingyinOrderNo")==-1){
				//如果帐号表结构中没有pingyinOrderNo字段则增加此字段
				db.execSQL("alter table com_brirovik_model_Patient add pingyinOrderNo integer");
			}
		} catch (SQLException e) {
			// A failed ALTER or query is only logged.
			e.printStackTrace();
		}
	}
}
