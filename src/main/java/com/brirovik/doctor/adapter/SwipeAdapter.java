/*
 * Fills the chat list with one row per conversation, looking up each patient in the map by the
 * conversation's user name to show icon, name, sex, marriage and age. Beside these sit the last
 * message's time and summary and an unread badge. Each row has a full-width body and a 135-pixel
 * right area, and a click on that area is passed with the row position to the registered listener.
 * Icons come from the shared ImageCache first, then from a file under external storage. Otherwise
 * the default icon shows while a background thread downloads, crops, caches and saves the picture,
 * then sends message 3 to the handler given at construction.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 患者列表适配器(边滑边删)
 */
public class SwipeAdapter extends BaseAdapter {

	HashMap<String, Patient> patientMap;
	private List<EMConversation> conversationList;
	private Context context;
	private onRightItemClickListener mListener = null;
	private Handler handler;
	public SwipeAdapter(Context ctx,Handler handler, List<EMConversation> data,HashMap<String, Patient> patientmap) {
		this.context = ctx;
		this.handler = handler;
		this.conversationList = data;
		this.patientMap = patientmap;
		// The default icon is decoded once and kept in the shared cache under "defaultIcon", so
		// every row without a picture reuses the same bitmap.
		if(ImageCache.getInstance().getBitmap("defaultIcon")==null){
			ImageCache.getInstance().save("defaultIcon", 
					BitmapFactory.decodeResource(context.getResources(), R.drawable.patient_default_icon));
		}
	}

	@Override
	public int getCount() {
		return conversationList != null ? conversationList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return conversationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View conertView, ViewGroup parent) {
		
		final EMConversation c = conversationList.get(position);
		final String accountNo = c.getUserName();
		ViewHolder holder;
		if (conertView == null) {
			conertView = LayoutInflater.from(context).inflate(R.layout.adaptor_chatlist, parent, false);
			holder = new ViewHolder();
			holder.item_left = (RelativeLayout) conertView.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout) conertView.findViewById(R.id.item_right);
			holder.doctorIcon = (ImageView) conertView.findViewById(R.id.chat_list_iv_icon);
			holder.doctorNameTV = (TextView) conertView.findViewById(R.id.chat_list_tv_fullname);
			holder.lastTimeTV = (TextView) conertView.findViewById(R.id.chat_list_tv_last_time);
			holder.lastMessageTV = (TextView) conertView.findViewById(R.id.chat_list_tv_last_message);
			holder.userInfoTV = (TextView) conertView.findViewById(R.id.chat_list_tv_userinfo);
			holder.newMessageIcon = (TextView) conertView.findViewById(R.id.chat_list_new_message_iv);
			holder.divider = (ImageView) conertView.findViewById(R.id.divider_iv);
			conertView.setTag(holder);
		} else {
			holder = (ViewHolder) conertView.getTag();
		}
		
		int width = holder.doctorIcon.getHeight();
		Log.e("获得控件宽度", width + "/"+holder.doctorIcon.getMeasuredWidth());

		// The body fills the row while the right area gets a fixed 135-pixel width; the listener
		// receives the position captured for this bind.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(135, ViewGroup.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp2);
		holder.item_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)// 点击侧滑菜单之后的处理
					mListener.onRightItemClick(v, position);
			}

		});

		// The divider shows only under the last row.
		if (position == conversationList.size() - 1) {
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}

		if (c != null && accountNo != null) {

			Patient p = patientMap.get(accountNo);
			// Lookup order is memory cache, then saved file, then download; a patient with no
			// picture gets the default icon.
			if (ImageCache.getInstance().getBitmap(accountNo) != null) {
				holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(accountNo));
			} else if (p != null && p.getPic() != null && !p.getPic().equals("")) {

				String pic = p.getPic();
				// icon不在缓存中
				String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";
				File iconDir = new File(iconFileDir);
				if (!iconDir.exists())
					iconDir.mkdirs();
				String format;
				// The extension is taken from the last dot, e.g. "x/y.png" gives ".png", and the
				// file is named by account number plus that extension.
				if(pic.contains(".")){
					format = pic.substring(pic.lastIndexOf("."));
				}else{
					format="";
					Log.e("SwipeAdapter获取fomat出错",p.getAccountNo());
				}
					
				String iconFilePath = iconFileDir + File.separator + accountNo + format;
				
				String url;
				String patientPic = pic;
				// A picture value without a slash is treated as a bare file name under
				// "/media/account/"; with a slash it is appended to the image URL as is.
				if (patientPic.indexOf("/")<0) {
					url = Config.IMAGE_URL + "/media/account/" + patientPic;
				} else {
					url = Config.IMAGE_URL + patientPic;
				}
				
				final File iconFile = new File(iconFilePath);
				if(iconFile.exists()){
					Bitmap bm = BitmapUtil.getBitmap(iconFilePath);
					ImageCache.getInstance().save(accountNo, bm);
					holder.doctorIcon.setImageBitmap(bm);
				}else{
					holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
					
					// The cache's downloading set keeps the same URL from being fetched again
					// while an earlier thread is running, even though the row may be redrawn many
					// times.
					if (!ImageCache.getInstance().isDownloading(url)) {
						ImageCache.getInstance().addDownloadingUrl(url);
						final String finalUrl = url;
						final String finalFormat = format;
						new Thread() {
							@Override
							public void run() {
								try {
									InputStream is = new URL(finalUrl).openStream();
									Bitmap bm = BitmapFactory.decodeStream(is);
									is.close();

									if (bm != null) {
										// An image larger than 180 on either side, or not square,
										// is scaled and center-cropped to a square of the shorter
										// side capped at 180, e.g. 400x300 gives 180x180 and
										// 120x90 gives 90x90.
										if (bm.getHeight() > 180 || bm.getWidth() > 180 || bm.getHeight() != bm.getWidth()) {
											int size = Math.min(180, Math.min(bm.getHeight(), bm.getWidth()));
											bm = ThumbnailUtils.extractThumbnail(bm, size, size);
										}

										// The bitmap is cached and the handler is told before the
										// file write, so the row can show it without waiting for
										// disk.
										ImageCache.getInstance().save(accountNo, bm);
										handler.sendEmptyMessage(3);
										this.setPriority(Thread.MIN_PRIORITY);
										Thread.yield();
										
										try {
											iconFile.createNewFile();
											FileOutputStream fos = new FileOutputStream(iconFile);
											// A ".png" extension keeps PNG; any other extension,
											// including none, is written as JPEG at quality 100.
											if(finalFormat.equals(".png"))
												bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
											else
												bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}

									} else {
										Log.e("网络获取图片为空",finalUrl);
									}

								} catch (IOException e) {
									// A failed fetch is recorded with the cache, and the row keeps
									// the default icon.
									ImageCache.getInstance().recordDownloadFailure(finalUrl);
									e.printStackTrace();
								}
								
								super.run();
							}
						}.start();
					}
				}
			} else {
				holder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
			}
			
			if (p != null && p.getFullName() != null) {
				holder.doctorNameTV.setText(p.getFullName());
			} else { // a recycled row keeps no other patient's name
				holder.doctorNameTV.setText("");
			}
			
			if (p != null && p.getBirthday() != null) {
				String age = "";
				try {
					// The birthday is parsed in the UtilDate.DATE_EN format; if parsing throws,
					// the age part stays empty while sex and marriage still show.
					age = UtilDate.getAge(UtilDate.stringToDate(p.getBirthday(), UtilDate.DATE_EN)) + "岁";
				} catch (Exception e) {
					e.printStackTrace();
				}
				String userInfo = p.getSex() + " " + p.getMarriage() + " " + age;
				holder.userInfoTV.setText(userInfo);
			} else {
				holder.userInfoTV.setText("");
			}
			
			EMMessage message = c.getLastMessage();
			if (message != null) {
				String lastTime = "";
				Date lastTimeDate = new Date(message.getMsgTime());
				if (lastTimeDate != null) {
					lastTime = UtilDate.getDateDisplay(lastTimeDate);
				}
				holder.lastTimeTV.setText(lastTime);
				
				if(message.getType()==EMMessage.Type.TXT){
					// A text message flagged "is_prescription" shows a placeholder; otherwise the
					// first five characters and the last one of the body's string form are
					// dropped.
					if (message.getBooleanAttribute("is_prescription", false)) {
						holder.lastMessageTV.setText("[处方]");
					} else {
						String str = message.getBody().toString();
						holder.lastMessageTV.setText(str
								.substring(5, str.length() - 1));
					}
				}else if(message.getType()==EMMessage.Type.IMAGE){
					holder.lastMessageTV.setText("[图片]");
				}else if(message.getType()==EMMessage.Type.VOICE){
					holder.lastMessageTV.setText("[语音]");
				}
			}
			
			// INVISIBLE rather than GONE keeps the badge's space, so the row's layout does not
			// shift when the count reaches zero.
			if (c.getUnreadMsgCount() > 0) {
				holder.newMessageIcon.setVisibility(View.VISIBLE);
				holder.newMessageIcon.setText(c.getUnreadMsgCount() + "");
			} else {
				holder.newMessageIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		return conertView;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	static class ViewHolder {
		ImageView doctorIcon;
		RelativeLayout item_left;
		RelativeLayout item_right;
		TextView doctorNameTV;
		TextView lastTimeTV;
		TextView lastMessageTV;
		TextView userInfoTV;
		TextView newMessageIcon;
		ImageView divider;
	}
}
