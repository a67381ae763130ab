/*
 * Shows the logged-in doctor's profile and offers logout. onCreate reads the login name from the
 * "data" preferences, shows any profile JSON cached there under "doctor" plus that name, and asks
 * the server for a fresh copy at most once per calendar day, tracked under "doctorupdatedate" plus
 * the name. The icon is looked up in the in-memory ImageCache, then in a file on external storage,
 * and is otherwise downloaded on a background thread that caches and saves it and then signals the
 * handler. Logout goes through a confirm dialog and the application's chat logout, and stored
 * credentials are cleared only on success.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class AccountActivity extends BaseActivity {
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
    @ViewInject(id=R.id.account_iv_qrcode_pic)
	private ImageView doctorQRpic;
	@ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
	private Button chatBtn;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIV;
	@ViewInject(click="click",id=R.id.account_button_left)
	private Button leftBtn;
	private String doctorName;
	private Doctor doctor;
	private SharedPreferences sharedata;
	/**
	 * Today's date as formatted in onCreate; it is compared with the stored update date and saved
	 * as the new one after a successful fetch.
	 */
	private String today;
	private String doctorAccountNo;
	private DialogSelect dialog;
	private String iconFilePath;
	private Bitmap iconBitmap;
	private Context context;

	/**
	 * Runs on the main thread. Message 1 comes from the download thread: it shows the cached icon
	 * and then falls into case 2, so initView also refreshes the text views. Message 2 follows a
	 * successful profile fetch.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
						doctor.getAccountNo()));
			case 2:
				initView();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_account);
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// An empty default means no profile is cached. Malformed JSON leaves doctor null, so the
		// screen stays blank until a fetch succeeds.
		String json = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!json.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(json, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if (doctor != null) {
				initView();
			}
		}
		String updatedate = sharedata.getString("doctorupdatedate"
				+ doctorAccountNo, "");
		Date now = new Date();
		today = UtilDate.formateDateToString(now, UtilDate.DATE_EN);
		Log.e("医生信息更新日期", new StringBuilder(String.valueOf(today)).append("/")
				.append(updatedate).toString());
		// On the first run the stored date is empty and differs from today's string, so a fetch
		// happens; later opens on the same day skip it.
		if (!today.equals(updatedate)) {
			loadDoctor(doctorAccountNo);
		}
	}

	/**
	 * Does nothing while doctor is null. The icon is resolved in order: memory cache, then local
	 * file, then network.
	 */
	private void initView() {
		if (doctor != null) {
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName() + " "
					+ doctor.getDepartmentName());
			doctorDescTV.setText(doctor.getDescription());
			doctorSummaryTV.setText(doctor.getSummary());
			doctorWorkTimeTV.setText(doctor.getWorkTime());
			doctorName = doctor.getName();
			final File iconFile;
			final String fileDir = Environment.getExternalStorageDirectory()
					+ "/brirovik/account/icon/";
			File file = new File(fileDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			// A path is built only when pic has an extension. For example, pic "x.jpg" with
			// account "d01" gives suffix ".jpg" and path fileDir + separator + "d01.jpg".
			if (doctor.getPic() != null && doctor.getPic().contains(".")) {
				String suffix = doctor.getPic().substring(
						doctor.getPic().lastIndexOf("."));
				iconFilePath = new StringBuilder(String.valueOf(fileDir))
						.append(File.separator).append(doctor.getAccountNo())
						.append(suffix).toString();
				iconFile = new File(iconFilePath);
				if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
							doctor.getAccountNo()));
				} else if (iconFile.exists()) {
					ImageCache.getInstance().save(doctor.getAccountNo(),
							BitmapUtil.getBitmap(iconFilePath));
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
							doctor.getAccountNo()));
				} else {
					String url = doctor.getPic();
					// A bare file name gets the account media folder added, so "a.png" becomes
					// IMAGE_URL + "/media/account/a.png"; a value that contains a slash is
					// appended to IMAGE_URL unchanged.
					if (url.indexOf("/") < 0) {
						url = new StringBuilder(Config.IMAGE_URL)
								.append("/media/account/").append(url)
								.toString();
					} else {
						url = new StringBuilder(Config.IMAGE_URL)
								.append(url).toString();
					}
					// Skips the download if this URL is already being fetched, so repeated
					// initView calls don't start parallel downloads; the icon then appears when
					// message 1 arrives.
					if (ImageCache.getInstance().isDownloading(url)) {
						return;
					}
					ImageCache.getInstance().addDownloadingUrl(url);
					final String s = url;
					new Thread() {
						public void run() {
							try {
								URL url = new URL(s);
								InputStream is = url.openStream();
								Bitmap bm = BitmapFactory.decodeStream(is);
								is.close();
								// decodeStream returns null for non-image data; throwing sends
								// that case into the failure record below.
								if (bm == null) { // 不是图片, 如出错页
									throw new IOException("not an image");
								}
								ImageCache.getInstance().save(
										doctor.getAccountNo(), bm);
								// The handler is signalled as soon as the bitmap is in the memory
								// cache, before the disk write, so showing the icon does not wait
								// on file I/O.
								handler.sendEmptyMessage(1);
								setPriority(Thread.MIN_PRIORITY);
								Thread.yield();
								try {
									// Always written as full-quality PNG whatever the suffix. A
									// later initView finds it through iconFile.exists() when the
									// memory cache is empty.
									iconFile.createNewFile();
									FileOutputStream fos = new FileOutputStream(
											iconFile);
									bm.compress(Bitmap.CompressFormat.PNG, 100,
											fos);
									fos.flush();
									fos.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							} catch (IOException e) {
								ImageCache.getInstance().recordDownloadFailure(
										s);
								e.printStackTrace();
							}
							super.run();
						}
					}.start();

				}
			}
		}
	}

	/**
	 * Does nothing when the network is unavailable. The update date then stays unchanged, so the
	 * next onCreate tries again. The request uses a 5 second timeout and 2 retries.
	 */
	private void loadDoctor(final String doctorAccountNo) {
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            try{
			AjaxParams params = new AjaxParams();
			params.put("doctorAccountNo", doctorAccountNo);
			FinalHttp fh = new FinalHttp();
			fh.configTimeout(5000);
			fh.configRequestExecutionRetryCount(2);
			fh.post(new StringBuilder(
					Config.WEB_URL).append(
					"/gateway/getDoctorInfo.action").toString(), params,
					new AjaxCallBack<String>() {

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
						}

						@Override
						public void onSuccess(String t) {
							Log.e("获得医生信息", t);
							// The date is saved only after a readable reply, so a failed request retries
							// the next time the activity opens.
							Doctor d = JsonUtil.fromJson(t, Doctor.class);
							if (d == null) {
								return;
							}
							doctor = d;
							// Message 2 re-runs initView with the new profile, and the raw reply
							// is stored under the same key onCreate reads, so the next open shows
							// it without waiting.
							handler.sendEmptyMessage(2);
							sharedata.edit()
									.putString("doctor" + doctorAccountNo, t)
									.putString("doctorupdatedate"
											+ doctorAccountNo, today).commit();
							super.onSuccess(t);
						}
						@Override
						public void onLoading(long count, long current) {
							super.onLoading(count, current);
						}
					});
		   }catch(Exception e){e.printStackTrace();
            }
		}
	}
	/**
	 * Receives clicks from the views whose ViewInject annotation names "click"; an id without a
	 * case here is ignored.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.account_button_left:
			showExitDialog();
			break;
		}
	}
     /**
      * Only btn_true and btn_false are handled. After a successful logout the stored login name
      * and password are cleared, app notifications are switched off, push is unregistered, and the
      * activity finishes with RESULT_OK. onError is empty, so on failure the dialog stays open and
      * nothing is cleared.
      */
     private void showExitDialog(){
    	 dialog=new DialogSelect(context,"是否确认注销此账户","退出",null,null,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_true:
					MyApplication.getInstance().logout(new EMCallBack() {
						
						@Override
						public void onSuccess() {
							SharedPreferences.Editor ed=context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
							ed.putString("loginname","");
							ed.putString("loginpassword","");
							ed.commit();
							MyApplication app=(MyApplication)getApplication();
							app.setNotificationOff();
							XGPushManager.unregisterPush(getApplicationContext());
							dialog.dismiss();
							setResult(RESULT_OK);
							AccountActivity.this.finish();
						}
						
						@Override
						public void onProgress(int arg0, String arg1) {
						}
						
						@Override
						public void onError(int arg0, String arg1) {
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
}
