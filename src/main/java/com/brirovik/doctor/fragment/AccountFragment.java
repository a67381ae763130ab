/*
 * Shows the signed-in doctor's profile on the "mine" tab and sends each of its rows to another
 * screen. When the view is created, it loads the doctor JSON cached in SharedPreferences and
 * renders it. It refetches from the gateway when the cache is not from today or the invitation
 * code is empty, and a successful fetch replaces `doctor`, is cached with today's date and
 * triggers a redraw through the handler. The avatar is taken from the in-memory ImageCache, else
 * from a file on external storage, else downloaded on a background thread that fills both.
 * Background results reach the views only through handler messages.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.AccountActivity;
import com.brirovik.doctor.activity.AppointmentActivity;
import com.brirovik.doctor.activity.BalanceActivity;
import com.brirovik.doctor.activity.ChatActivity;
import com.brirovik.doctor.activity.LoginActivity;
import com.brirovik.doctor.activity.PrescriptionHistoryActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Doctor;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.JsonUtil;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.CustomShareBoard;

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

public class AccountFragment extends Fragment {
	private Context context;
	private String doctorAccountNo;
	/**
	 * These fields stay null until FinalActivity.initInjectedView runs in onCreateView, which also
	 * routes their clicks to click(View).
	 */
	@ViewInject(click = "click", id = R.id.account_rl)
	private RelativeLayout mAccountRL;
	@ViewInject(click = "click", id = R.id.appoint_rl)
	private RelativeLayout mAppointRL;
	@ViewInject(click = "click", id = R.id.balance_rl)
	private RelativeLayout mBalanceRL;

	@ViewInject(click = "click", id = R.id.prescription_rl)
	private RelativeLayout mPrescriptionRL;

	@ViewInject(click = "click", id = R.id.share_rl)
	private RelativeLayout mShareRL;
	@ViewInject(click = "click", id = R.id.service_rl)
	private RelativeLayout mServiceRL;

	@ViewInject(id = R.id.doctor_detail_iv_pic)
	private ImageView doctorIconIV;

	@ViewInject(id = R.id.doctor_detail_tv_dep)
	private TextView doctorDepTV;

	@ViewInject(id = R.id.doctor_detail_tv_professional)
	private TextView doctorProTV;

	@ViewInject(id = R.id.doctor_detail_tv_fullname)
	private TextView doctorFullNameTV;

	@ViewInject(id = R.id.share_text)
	private TextView shareTV;
	private SharedPreferences sharedata;
	private Doctor doctor;
	/**
	 * Recomputed on every initView call from the picture's extension; the download thread captures
	 * its own final File.
	 */
	private String iconFilePath;
	/**
	 * Set in onCreateView and read later by the fetch callback, so the cache date records the day
	 * the request was made.
	 */
	private String today;

	/**
	 * Message 1 means the avatar bitmap is now in ImageCache; message 2 means `doctor` was
	 * replaced and the views must be redrawn.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// No break follows, so message 1 also runs initView. By then the cache holds the
				// bitmap, so initView takes its cache branch and starts no second download.
				doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
			case 2:
				initView();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this.getActivity();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View viewRoot = inflater.inflate(R.layout.fragment_mine, container, false);
		FinalActivity.initInjectedView(this, viewRoot);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString(Config.SHAREDPREFERENCES_NAME, "");
		// With account "d001" the key is "doctord001"; a missing entry yields "" and skips the
		// parse.
		String doctorString = sharedata.getString(Config.SHAREDPREFERENCES_DOCTOR + doctorAccountNo, "");

		if (!doctorString.equals("")) {

			Gson gson = new Gson();
			// Malformed JSON leaves doctor null, so nothing is drawn and the check below forces a
			// fetch.
			try {
				doctor = gson.fromJson(doctorString, Doctor.class);
			} catch (JsonSyntaxException e) {

				e.printStackTrace();
			}
			if (doctor != null) {
				initView();
			}
		}
		String updateDate = sharedata.getString(Config.SHAREDPREFERENCES_DOCTOR_UPDATE_DATE + doctorAccountNo, "");
		Date currentDate = new Date();
		today = UtilDate.formateDateToString(currentDate, UtilDate.DATE_EN);
		Log.e("医生信息更新日期", today + "/" + updateDate);
		// For example, a cache dated yesterday triggers a fetch, and so does a cache from today
		// whose invitation code is "". The fetch is asynchronous, and the view is returned at once
		// with whatever the cache gave.
		if (!today.equals(updateDate) || doctor == null || doctor.getInvitationCode() == null
				|| doctor.getInvitationCode().equals("")) {
			loadDoctor(doctorAccountNo);
		}
		return viewRoot;
	}

	private void initView() {
		if (doctor != null) {
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName());
			if (doctor.getInvitationCode() == null || doctor.getInvitationCode().equals("")) {
				shareTV.setText("邀请患者获得奖励");
			} else {
				shareTV.setText("邀请患者获10元奖励,邀请码:" + doctor.getInvitationCode());
			}
			String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";

			File iconDir = new File(iconFileDir);
			if (!iconDir.exists()) {
				iconDir.mkdirs();

			}
			// The extension is taken from the last dot: a pic "m/a.jpg" gives ".jpg" and a file
			// named after the account number plus ".jpg" in the icon directory.
			if (doctor.getPic() != null && doctor.getPic().contains(".")) {
				String format = doctor.getPic().substring(doctor.getPic().lastIndexOf("."));

				iconFilePath = iconFileDir + File.separator + doctor.getAccountNo() + format;
				final File iconFile = new File(iconFilePath);
				if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
					doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
				} else {

					if (iconFile.exists()) {
						ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));
						doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
					} else {

						final String url;
						String doctorPic = doctor.getPic();
						// "a.png" becomes IMAGE_URL + "/media/account/a.png", while "/m/a.png" is
						// appended to IMAGE_URL as it is.
						if (doctorPic.indexOf("/") < 0) {
							url = Config.IMAGE_URL + "/media/account/" + doctorPic;
						} else {
							url = Config.IMAGE_URL + doctorPic;
						}
						// The URL is marked as downloading before the thread starts, so a second
						// initView during the download does not start another fetch of it.
						if (!ImageCache.getInstance().isDownloading(url)) {
							// 添加进图片下载列表
							ImageCache.getInstance().addDownloadingUrl(url);
							new Thread() {
								@Override
								public void run() {
									try {
										InputStream is = new URL(url).openStream();
										Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();
										// decodeStream returns null for content that is not an
										// image, and the throw sends that case to the failure
										// record below.
										if (bm == null) { // 不是图片, 如出错页
											throw new IOException("not an image");
										}
										// The bitmap is cached and the UI is signalled before the
										// disk write, so the display does not wait on storage. The
										// file is written as a PNG at quality 100 and is picked up
										// by the file branch on later runs.
										ImageCache.getInstance().save(doctor.getAccountNo(), bm);
										handler.sendEmptyMessage(1);
										this.setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										try {
											iconFile.createNewFile();
											FileOutputStream fos = new FileOutputStream(iconFile);
											bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
									} catch (IOException e) {

										// 记录下载失败的URL
										ImageCache.getInstance().recordDownloadFailure(url);
										e.printStackTrace();
									}
									super.run();
								}
							}.start();
						}
					}
				}
			}
		}
	}

	private void loadDoctor(final String doctorAccountNo) {
		// Without a network nothing is requested, and the cached doctor and its date stay as they
		// were.
		boolean connected = NetworkUtil.isNetworkAvail(MyApplication.getInstance());
		if (connected) {
			try {
				AjaxParams params = new AjaxParams();
				params.put("doctorAccountNo", doctorAccountNo);
				FinalHttp finalHttp = new FinalHttp();
				// Each attempt times out after 5000 ms, and the request is retried up to 2 times.
				finalHttp.configTimeout(5000);
				finalHttp.configRequestExecutionRetryCount(2);
				finalHttp.post(Config.GET_DOCTOR_INFO_URL, params, new AjaxCallBack<String>() {

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
					}

					@Override
					public void onSuccess(final String t) {
						Log.e("获得医生信息", t);
						Doctor d = JsonUtil.fromJson(t, Doctor.class);
						if (d == null) { // 出错时保留缓存, 下次再取
							return;
						}
						// `doctor` is replaced before message 2 is sent, so initView draws the new
						// data. The raw response and today's date are then cached, which makes a
						// reopen on the same day skip the fetch unless the invitation code is
						// empty.
						doctor = d;
						handler.sendEmptyMessage(2);

						sharedata
								.edit()
								.putString(Config.SHAREDPREFERENCES_DOCTOR + doctorAccountNo, t)
								.putString(Config.SHAREDPREFERENCES_DOCTOR_UPDATE_DATE + doctorAccountNo, today)
								.commit();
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 comes from the account row: a RESULT_OK return sends the user to the
			// login screen and closes the hosting activity.
			if (requestCode == 1) {
				Intent intent = new Intent();
				intent.setClass(this.getActivity(), LoginActivity.class);
				startActivity(intent);
				this.getActivity().finish();
			} else if (requestCode == 27) { // 将选中的处方发送到聊天界面
				if (data != null) {
					// The returned intent is reused and retargeted to ChatActivity, so whatever
					// extras the prescription history screen put in it are carried over along with
					// sendPrescription=true.
					data.setClass(this.getActivity(), ChatActivity.class);
					data.putExtra("sendPrescription", true);
					startActivity(data);
				}
			}
		}
	};

	/**
	 * The two rows opened for a result use request codes that onActivityResult handles: 27 for
	 * prescriptions and 1 for the account.
	 */
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.prescription_rl:
			intent.setClass(context, PrescriptionHistoryActivity.class);
			startActivityForResult(intent, 27);
			break;
		case R.id.account_rl:
			intent.setClass(context, AccountActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.appoint_rl:
			intent.setClass(context, AppointmentActivity.class);
			startActivity(intent);
			break;
		case R.id.balance_rl:
			intent.setClass(context, BalanceActivity.class);
			startActivity(intent);
			break;
		case R.id.service_rl:
			intent.setClass(context, ChatActivity.class);
			// Opens a chat with a fixed userId instead of a patient.
			intent.putExtra("userId", "renxinteamfordoctor");
			startActivity(intent);
			break;
		case R.id.share_rl:
			CustomShareBoard shareBoard = new CustomShareBoard(getActivity(), doctor);
			shareBoard.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}

	}
}
