/*
 * Shows the logged-in doctor's profile and offers account logout. The profile is first filled from
 * JSON cached in the "data" preferences. It is then fetched from the server at most once per
 * calendar day. The server reply replaces the cached JSON and is redrawn through the main-thread
 * handler. The icon is looked up in the in-memory ImageCache first, then in a file on external
 * storage, and is downloaded on a background thread only when both miss. Logout clears the stored
 * credentials, turns off push and opens the login screen.
 */
package com.brirovik.doctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Doctor;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.JsonUtil;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.DialogSelect;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class AccountFragment_old extends Fragment {
	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private ImageView doctorIconIV;
	@ViewInject(id = R.id.doctor_detail_tv_fullname)
	private TextView doctorFullNameTV;
	@ViewInject(id = R.id.doctor_detail_tv_professional)  
	private TextView doctorProTV;
	@ViewInject(id = R.id.doctor_detail_tv_dep)
	private TextView doctorDepTV;
	@ViewInject(id = R.id.doctor_detail_tv_desc)
	private TextView doctorDescTV;
	@ViewInject(id = R.id.doctor_detail_tv_summary)
	private TextView doctorSummaryTV;
	@ViewInject(id = R.id.doctor_detail_tv_worktime)
	private TextView doctorWorkTimeTV;
	@ViewInject(id = R.id.account_iv_qrcode_pic)
	private ImageView doctorQRpic;

	@ViewInject(click = "click", id = R.id.account_button_left)
	private Button leftBtn;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
	private Button chatBtn;

	private SharedPreferences sharedata;
	private String doctorAccountNo;

	/**
	 * Null until either the cached JSON or the server reply parses; initView does nothing while it
	 * is null.
	 */
	private Doctor doctor;// 当前医生

	private Context context;
	private DialogSelect dialog;
	private String doctorName;
	
	private String iconFilePath;
	private Bitmap iconBitmap;
	
	/**
	 * Set in onCreateView before loadDoctor runs, so a successful load stores the same day string
	 * that the freshness check compares against.
	 */
	private String today;

	/**
	 * Runs on the main thread so background work can touch views. Case 1 has no break, so after
	 * showing the downloaded icon it also runs initView again.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
			case 2:
				initView();
				break;

			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		// The activity is captured here because onCreateView and the logout dialog use this
		// context.
		context = getActivity();
		super.onCreate(savedInstanceState);
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate( R.layout.activity_account, container,false);
		FinalActivity.initInjectedView(this, viewRoot);
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The account number keys both the cached doctor JSON and its update date, so each login
		// name has its own cache.
		doctorAccountNo = sharedata.getString("loginname", "");
		// 从缓存加载医生信息
		String doctorString = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorString.equals("")) {
			Gson gson = new Gson();
			try {
				// Malformed JSON is only logged; doctor stays null and the view waits for the
				// network load.
				doctor = gson.fromJson(doctorString, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (doctor != null) {
				initView();
			}
		}
		
		String updateDate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
		Date currentDate = new Date();
		today = UtilDate.formateDateToString(currentDate, UtilDate.DATE_EN);
		Log.e("医生信息更新日期",today+"/"+updateDate);
		// Stored and current dates are compared as formatted strings. A missing date is the empty
		// string, which never equals today, so a first run always loads.
		if (!today.equals(updateDate)) {
			loadDoctor(doctorAccountNo);	
		}
		return viewRoot;
	};

	private void initView() {
		if(doctor!=null){
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
			doctorDescTV.setText(doctor.getDescription());
			doctorSummaryTV.setText(doctor.getSummary());
			doctorWorkTimeTV.setText(doctor.getWorkTime());
			doctorName = doctor.getName();
			
			String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";
			File iconDir = new File(iconFileDir);
			if(!iconDir.exists()){
				iconDir.mkdirs();
			}
			// A picture name without a dot gets no icon. The extension is taken from the last dot,
			// so "x/a.jpg" yields ".jpg" and the file "<accountNo>.jpg".
			if(doctor.getPic()!=null&&doctor.getPic().contains(".")){
				String format = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));
				// iconFileDir already ends in "/", so the path holds a doubled separator.
				iconFilePath = iconFileDir+File.separator+doctor.getAccountNo()+format;
				final File iconFile = new File(iconFilePath);
				// The memory cache is keyed by account number, not URL, so any picture cached for
				// this account is shown.
				if(ImageCache.getInstance().getBitmap(doctor.getAccountNo())!=null){
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
				}else if(iconFile.exists()){
					ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
				}else{
					String doctorPic = doctor.getPic();
					String url;
					// A bare file name such as "a.jpg" becomes IMAGE_URL + "/media/account/a.jpg".
					// A name that has a slash is appended to IMAGE_URL as it stands.
					if(doctorPic.indexOf("/")<0){
						url = Config.IMAGE_URL + "/media/account/"+doctorPic;
					}else{
						url = Config.IMAGE_URL+doctorPic;
					}
					
					// The URL is marked as downloading before the thread starts. A second
					// initView, such as the one message 1 triggers, then won't start another
					// download.
					if(!ImageCache.getInstance().isDownloading(url)){
						ImageCache.getInstance().addDownloadingUrl(url);
						final String s = url;
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									URL url = new URL(s);
									InputStream is = url.openStream();
									Bitmap bm = BitmapFactory.decodeStream(is);
									is.close();
									// decodeStream returns null for data that isn't an image.
									// Throwing here sends that case to the same failure record as
									// network errors.
									if (bm == null) { // 不是图片, 如出错页
										throw new IOException("not an image");
									}
									ImageCache.getInstance().save(doctor.getAccountNo(), bm);
									// The icon is shown as soon as it is in memory. The thread
									// then drops its priority and writes the disk copy that later
									// runs read.
									handler.sendEmptyMessage(1);
									this.setPriority(Thread.MIN_PRIORITY);
									this.yield();
									try {
										iconFile.createNewFile();
										FileOutputStream fos;
										fos = new FileOutputStream(iconFile);
										bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
										fos.flush();
										fos.close();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								} catch (IOException e) {
									// Only IOException is recorded as a failure. A
									// FileNotFoundException while writing the file is caught by
									// the inner block after the bitmap is already cached.
									ImageCache.getInstance().recordDownloadFailure(s);
									e.printStackTrace();
								}
								super.run();
							}
						};
						thread.start();
					}
				}
			}
		}
	}

	// 异步获取医生信息
	private void loadDoctor(final String doctorAccountNo) {
		// 判断网络是否可用
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			try {
				AjaxParams params = new AjaxParams();
				params.put("doctorAccountNo", doctorAccountNo);
				FinalHttp finalHttp = new FinalHttp();
				// 5000 ms timeout with two retries. onFailure only delegates, so a failed request
				// leaves the cache as it was.
				finalHttp.configTimeout(5000);
				finalHttp.configRequestExecutionRetryCount(2);

				finalHttp.post(Config.GET_DOCTOR_INFO_URL, params, new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}

					@Override
					public void onSuccess(String t) {
						Log.e("获得医生信息", t);
						Doctor d = JsonUtil.fromJson(t, Doctor.class);
						if (d == null) { // 出错时保留缓存, 下次再取
							return;
						}
						doctor = d;
						handler.sendEmptyMessage(2);
						// The raw reply, not a re-serialised Doctor, is cached, together with
						// today's date so the next load waits until tomorrow.
						sharedata.edit().putString("doctor" + doctorAccountNo, t).putString("doctorupdatedate" + doctorAccountNo, today).commit();
						super.onSuccess(t);
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void click(View v) {
		// goBackIV and chatBtn are also routed here, but only the left button has a case, so their
		// clicks do nothing.
		switch (v.getId()) {

		case R.id.account_button_left:
			this.showExitDialog();
			break;

		}
	}

	/**
	 * 提示退出对话框
	 */
	private void showExitDialog() {
		dialog = new DialogSelect(context, "是否确认注销此账户", "退出",null, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_true:
							// 清空密码和用户名
							MyApplication.getInstance().logout(new EMCallBack() {
								@Override
								public void onSuccess() {
									// 退出成功 
									SharedPreferences.Editor ed = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
									ed.putString("loginname", "");
									ed.putString("loginpassword", "");
									ed.commit();
	
									//退出以后，取消推送
									MyApplication appLication = (MyApplication)getActivity().getApplication();
									appLication.setNotificationOff();
									XGPushManager.unregisterPush(getActivity().getApplicationContext());
									
									Intent intent = new Intent();
									// The login screen is opened by action name rather than by
									// class. The hosting activity is then finished so back cannot
									// return to it.
									intent.setAction("com.brirovik.doctor.activity.login");
									startActivity(intent);
									((Activity) context).finish();
								}
	
								@Override
								public void onError(int code, String message) {
								}
								@Override
								public void onProgress(int progress, String status) {
								}
							});
							break;
						case R.id.btn_false:
							dialog.dismiss();
							break;
						}
					}
				});
		dialog.show();

	}
	@Override
	public void onDestroyView() {
		try{
			// dialog is null until the logout dialog has been shown once. The resulting exception
			// is caught and only printed.
			dialog.dismiss();
		}catch(Exception e){
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroyView();
	}
}
