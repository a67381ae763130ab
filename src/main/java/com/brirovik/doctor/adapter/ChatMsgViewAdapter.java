/*
 * Renders a chat transcript in which each message is a received (left) or sent (right) bubble
 * holding text, a voice clip or an image. Messages enter through addItem, which skips repeats by
 * local record id and flags the first message of each date-and-hour so its row shows a time
 * header. For images, getView tries the shared ImageCache, then a thumbnail file on external
 * storage. Failing both, it starts a thread that downloads, shrinks, caches and saves the picture,
 * then posts message 1 to the supplied handler. readyBitmaps names the full-size images present on
 * disk, and only those open the viewer on click; voice rows play their local file through one
 * MediaPlayer.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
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
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.ChatMsgEntity;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class ChatMsgViewAdapter extends BaseAdapter {
	public static interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}
	
	private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
	
	// 语音播放
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	
	private List<ChatMsgEntity> coll;// 消息对象数组
	
	private LayoutInflater mInflater;
	private Context ctx;
	private Handler handler = null;
	/**
	 * Message texts (file names) whose full-size image is on disk. addReadyBitmap, getView and the
	 * download thread add to it, and the image click checks it before opening the viewer.
	 */
	private  List<String> readyBitmaps = null;
	/**
	 * Longest side in pixels for the thumbnail made from a downloaded image; see the scaling
	 * branches in getView.
	 */
	private int iconSize = 0;//图片大小
	private Map<String,String> sendTimeMap = null;//存放发送消息的时间(以小时为单位)
	/**
	 * Key and value are both the local record id; the map serves as a set so addItem skips a
	 * message already added.
	 */
	private Map<String,String> recordsMap = null;//存放本地消息集合的key值
	
	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll,Handler handler,int iconSize) {
		ctx = context;
		this.coll = coll;
		sendTimeMap = new HashMap<String, String>();
		recordsMap = new HashMap<String, String>();
		mInflater = LayoutInflater.from(context);
		this.handler = handler;
		this.iconSize = iconSize;
		
		if(ImageCache.getInstance().getBitmap("defaultIcon") == null){
			ImageCache.getInstance().save("defaultIcon", BitmapFactory.decodeResource(context.getResources(),
					R.drawable.patient_default_icon));
		}
		
		readyBitmaps = new ArrayList<String>();
	}

	/**
	 * 清空消息
	 */
	public void emptyList(){
		// The hour keys in sendTimeMap are kept. Unless emptyMap is also called, a new message in
		// an hour already recorded will not get its time header.
		coll.clear();
		recordsMap.clear();
	}
	
	/**
	 * 清空发送消息时间段map集合
	 */
	public void emptyMap(){
		sendTimeMap.clear();
	}
	
	/**
	 * 标记该照片已准备好
	 * @param text
	 */
	public void addReadyBitmap(String text){
		readyBitmaps.add(text);
	}
	
	public int getCount() {
		return coll.size();
	}
	
	/**
	 * 单个消息添加
	 * @param msg
	 */
	public void addItem(ChatMsgEntity msg)
	{
		//是否包含了本地聊天消息id集合
		if(!recordsMap.containsKey(msg.getLocalChatRecordId())){
			String sendDate = msg.getDate();
			String sendTime = msg.getTime();
			// For times 14:05:33 and 14:59:10 on one date, both keys are "<date> 14", so only the
			// one added first is flagged. The time needs at least two characters.
			String key = sendDate+" "+sendTime.substring(0, 2);//hh:mm:ss,以小时为单位
			if(!sendTimeMap.containsKey(key)){
				// Only "Y" is ever set here; a message that misses the header keeps whatever
				// showTime it already had.
				msg.setShowTime("Y");
				sendTimeMap.put(key, key);//添加新的发送时间，每小时第一条消息显示时间
			}
			coll.add(msg);//添加消息到集合中
			recordsMap.put(msg.getLocalChatRecordId(), msg.getLocalChatRecordId());
		}
	}
	
	/**
	 * 批量消息添加
	 * @param msgs
	 */
	public void addItems(List<ChatMsgEntity> msgs) 
	{
		// Headers follow the order of msgs, not the message times: the first message added for
		// each hour gets the header.
		for(ChatMsgEntity msg : msgs){
			addItem(msg);
		}
	}
	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * 获取消息类型
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMsgEntity entity = coll.get(position);
		// comFlag 1 means received; any other value is drawn as a sent message.
		if (entity.getComFlag() == 1) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}
	}
	/**
	 * 获取不同的item视图数
	 */
	@Override
	public int getViewTypeCount() {
		// Two view types make the list recycle left bubbles only into left rows and right into
		// right. That is why getView picks the layout only when convertView is null.
		return 2;
	}
	/**
	 * 获取消息视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ChatMsgEntity entity = coll.get(position);
		int comFlag = entity.getComFlag();
		
		try
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				if (comFlag == 1)
				{
					// Inflated with a null parent, so the layout parameters declared on the
					// layout's root are not applied.
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,null);
				} 
				else
				{
					convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right,null);
				}
				viewHolder = new ViewHolder();
				viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.ivPic = (ImageView) convertView.findViewById(R.id.tv_chat_img);
				viewHolder.iconPic = (ImageView) convertView.findViewById(R.id.iv_userhead);
				viewHolder.timeLL = (LinearLayout) convertView.findViewById(R.id.chat_time_ll2);
				viewHolder.comFlag = comFlag;
				convertView.setTag(viewHolder);
			} 
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The voice icon defaults to the sent-side drawable, and received rows switch it
			// below.
			int resId = R.drawable.chatto_voice_playing;
			//图像设置
			if (comFlag == 1) // 收到的消息
			{
				resId = R.drawable.chatto_voice_playing2;
               // Received rows look the avatar up by patient account and sent rows by doctor
               // account, falling back to defaultIcon. With no ChatVO or account, a recycled view
               // keeps its previous image.
               if(entity.getChatVO() != null && entity.getChatVO().getPatientAccountNo() != null){
					if(ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo()) != null){
						viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getChatVO().getPatientAccountNo()));
					}else{
						viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
					}
				}
				
			} 
			else
			{
				if(entity.getChatVO() != null && entity.getChatVO().getDoctorAccountNo() != null){
					if(ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo()) != null){
						viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap(entity.getChatVO().getDoctorAccountNo()));
					}else{
						viewHolder.iconPic.setImageBitmap(ImageCache.getInstance().getBitmap("defaultIcon"));
					}
				}
			}
			
			//设置时间是否显示
			if(entity.getShowTime()!=null && entity.getShowTime().equals("Y")){
				viewHolder.timeLL.setVisibility(View.VISIBLE);
				
				//设置时间显示
				String today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
				// Dates are compared as strings against today in UtilDate.DATE_EN form. Today's
				// messages show the first five characters of the time (14:05 from 14:05:33); other
				// dates show the date only.
				if(entity.getDate().compareTo(today) >= 0 && entity.getTime() != null){
					viewHolder.tvSendTime.setText(entity.getTime().substring(0,5));
				}else{
					viewHolder.tvSendTime.setText(entity.getDate());
				}
			}else{
				viewHolder.timeLL.setVisibility(View.GONE);
			}
			
			//消息设置
			if(entity.getMsgType().equals("vedio")){
				viewHolder.ivPic.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				
				String filePath = Environment.getExternalStorageDirectory()+ "/brirovik/" + entity.getText();
				
				File file = new File(filePath);
				if(file.exists()){
					viewHolder.tvContent.setText("");
					viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,resId, 0);
				}else{
					viewHolder.tvContent.setText("");
					viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,resId, 0);
					
					// A clip missing locally is fetched from IMAGE_URL under the sender's account.
					// The row looks the same either way, and the download callback does nothing.
					String url = Config.IMAGE_URL + "/media/vedio/" + entity.getFromAccountNo() +"/"
							+entity.getText();
					
					// The download runs only when the canonical target path stays inside the
					// brirovik directory, so a name containing ".." cannot place a file elsewhere.
					if (isInDirectory(Environment.getExternalStorageDirectory() + "/brirovik/", filePath)) {
						FinalHttp finalHttp = new FinalHttp();
						finalHttp.download(url, filePath, new AjaxCallBack<File>() {});
					}
				}
				viewHolder.tvTime.setText("");//语音时间
			}
			else if(entity.getMsgType().equals("img")){
				viewHolder.tvContent.setText("");
				viewHolder.tvContent.setVisibility(View.INVISIBLE);
				viewHolder.tvTime.setText("");
				viewHolder.ivPic.setVisibility(View.VISIBLE);
				
				String fileName = entity.getText();
				String picDir = Environment.getExternalStorageDirectory()+ "/brirovik/";
				
				
				// Lookup order is the cache by URL, then the local thumbnail file, then a network
				// download.
				if (ImageCache.getInstance().getBitmap(entity.getUrl()) != null) {
					viewHolder.ivPic.setImageBitmap(ImageCache
							.getInstance().getBitmap(entity.getUrl()));
					
					// A cached thumbnail does not prove the full image exists, so the file is
					// checked before marking it ready.
					if(!readyBitmaps.contains(entity.getText())){//是否已存在集合中
						String filePath = picDir+fileName;
						File file = new File(filePath);
						if(file.exists()){
							readyBitmaps.add(entity.getText());
						}
					}
 
				} else {
					viewHolder.ivPic.setImageResource(R.drawable.frame_loading);
					try
					{
						// frame_loading is used as an animation here; if the cast fails, the
						// exception is printed and the static drawable stays.
						AnimationDrawable drawable = (AnimationDrawable)viewHolder.ivPic.getDrawable();
						drawable.start();
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					
					// The thumbnail name comes from BitmapUtil.getSmallImageName, and the file
					// sits beside the full image in the same directory.
					String smallImageName = BitmapUtil.getSmallImageName(fileName);
					String thumbnailPath = picDir+smallImageName;
 					
					File smallFile = new File(thumbnailPath);
					final String url = entity.getUrl();
					if (smallFile.exists()) {                                    
						Log.e("==getBitmapFromUrl==", "从本地获取图片");
       					ImageCache.getInstance().save(entity.getUrl(), BitmapUtil.getBitmap(thumbnailPath));
						
						viewHolder.ivPic.setImageBitmap(ImageCache
								.getInstance().getBitmap(entity.getUrl()));
						
						if(!readyBitmaps.contains(entity.getText())){//是否已存在集合中
							String filePath = picDir+fileName;
							File file = new File(filePath);
							if(file.exists()){
								readyBitmaps.add(entity.getText());
							}
						}
            
					} 

					else {

						// The URL is marked as downloading before the thread starts, so rebinding
						// this row during the download does not start another.
						if (!ImageCache.getInstance().isDownloading(url)) {
							ImageCache.getInstance().addDownloadingUrl(url);
							
							//图片未下载下来，下载之
							new Thread() {
								public void run() {
									try {                                           
										InputStream is = new URL(url).openStream();
										Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();

										if (bm != null) {                   
											Bitmap smallIcon;  
											int width = bm.getWidth();
											int height = bm.getHeight();

											// With iconSize 200: a 150x120 image is kept as is,
											// and 1000x300 (wider than twice its height) is
											// cropped to 200x100. 300x1000 is cropped to 100x200,
											// 800x600 is scaled to 200x150, and 600x800 to
											// 150x200.
											if (width <= iconSize && height <= iconSize) {                                                                               
												smallIcon = bm;      
											}else {   
												if(width > height * 2) 
												{
													smallIcon = ThumbnailUtils
															.extractThumbnail(bm, iconSize, iconSize/2);
												}
												else if(width * 2 < height)
												{
													smallIcon = ThumbnailUtils
															.extractThumbnail(bm, iconSize/2, iconSize);
												} 
												else if (width > height) {
													smallIcon = Bitmap.createScaledBitmap(bm, iconSize,
															iconSize * height / width, true);
												} else {
													smallIcon = Bitmap.createScaledBitmap(bm, iconSize
															* width / height, iconSize, true);
												}                                                    																	
											}       

											// The thumbnail is cached and the handler notified
											// before any file is written, so the picture can
											// appear without waiting on disk writes.
											ImageCache.getInstance().save(url, smallIcon);
											handler.sendEmptyMessage(1);
											
											// The remaining work is disk writes only, so the
											// thread lowers its priority and yields.
											Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
											Thread.yield();

											//将下载好的图片存储为本地文件, 
											//保存一份小图和一份原图
											if (isInDirectory(picDir, thumbnailPath)
													&& isInDirectory(picDir, picDir + fileName))
											try {
												smallFile
														.createNewFile();
												FileOutputStream fos = new FileOutputStream(
														smallFile);
												smallIcon.compress(Bitmap.CompressFormat.JPEG, 100,
														fos);
												fos.flush();
												fos.close();
												
												
												
												// The full-size bitmap is saved too. The text joins
												// readyBitmaps only after both writes complete,
												// which enables the viewer for this image.
												String filePath = picDir+fileName;
												File file = new File(filePath);
												file.createNewFile();
												FileOutputStream fos2 = new FileOutputStream(
														file);
												bm.compress(Bitmap.CompressFormat.JPEG, 100,
														fos2);
												fos2.flush();
												fos2.close();
												//下载完成，标记图片已准备好
												readyBitmaps.add(entity.getText());
												
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}                                                
										}
									} catch (IOException e) {
										// Network and decode IO errors are reported to ImageCache
										// under this URL and printed.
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
			else {
				// Any other type is plain text. Compound drawables are cleared because a recycled
				// view may still carry a voice icon.
				viewHolder.ivPic.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.tvContent.setText(entity.getText());
				viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,0,0, 0);
				viewHolder.tvTime.setText("");
			}

			
			// Listeners are replaced on every bind so they capture this row's entity. A tap plays
			// only names containing .amr or .wav, from the same /brirovik/ directory.
			viewHolder.tvContent.setOnClickListener(new View.OnClickListener() {//播放语音文件

				@Override
				public void onClick(View v) {
					if(entity.getText().contains(".amr") || entity.getText().contains(".wav") ){
						playMusic(Environment.getExternalStorageDirectory() + "/brirovik/" + entity.getText());
					}
				}
			});
			viewHolder.ivPic.setOnClickListener(new View.OnClickListener() {//显示图片
				
				@Override
				public void onClick(View v) {
					// Only .jpg names whose full image is marked ready open the viewer; taps
					// during a download do nothing.
					if(entity.getText().contains(".jpg")){
						if(readyBitmaps.contains(entity.getText())){
							showPic(Environment.getExternalStorageDirectory() + "/brirovik/" + entity.getText(),entity.getText(),entity.getFromAccountNo());
						}
					}
				}
			});
		} 
		catch (Exception e) 
		{
			// Any binding error is printed and the view is returned as it stands, possibly only
			// partly bound.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * 播放声音
	 * @param vedioFilePath
	 */
	private void playMusic(String vedioFilePath) 
	{
		try 
		{
			File vedioFile = new File(vedioFilePath);
			if (vedioFile.exists()) {
				// Stopping and resetting lets a new tap interrupt the clip now playing; reset
				// returns the player to idle so setDataSource is allowed.
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(vedioFilePath);
				// prepare is synchronous and blocks the calling thread until the file is ready.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
					}
				});
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * 判断文件路径是否位于指定目录之内
	 */
	private static boolean isInDirectory(String dir, String filePath) {
		try {
			// The separator is appended so that a sibling such as "/brirovik2/x" is not taken as
			// lying inside "/brirovik".
			String base = new File(dir).getCanonicalPath() + File.separator;
			// Canonical paths resolve ".." and symbolic links before the prefix test. If either
			// path cannot be resolved, it counts as outside.
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 停止声音
	 */
	public void stopMediaPlayer()
	{
		if (mMediaPlayer != null)
		{
			if (mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
			}
			// release frees the native player; the field is then null, so a second call does
			// nothing.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	

	// 显示图片
	private void showPic(String filePath,String fileName,String fromAccountNo) {
		try { 
			Intent intent = new Intent();

			// The viewer is reached by an implicit action string, with the full path, file name
			// and sender account as extras. A failure to start it is caught and printed.
			intent.setAction("com.brirovik.doctor.activity.showimage");
			intent.putExtra("imageFilePath", filePath);
			intent.putExtra("fileName", fileName);
			intent.putExtra("fromAccountNo", fromAccountNo);			
			ctx.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 消息ViewHolder
	 */
	static class ViewHolder {
		public int comFlag = 0;
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public ImageView iconPic;
		public TextView tvTime;
		public ImageView ivPic;
		public LinearLayout timeLL;
	}
	
	/**
	 * 将图片存储到SD卡
	 * @param path 路径
	 * @param photoName 名称
	 * @param photoBitmap 图片
	 * @return 返回文件路径，SD卡不可用时返回空
	 */
	public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap)
	{
		// An empty string comes back when external storage is not mounted. Otherwise the absolute
		// path is returned even when writing failed and the file was deleted.
		String filePath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File dir = new File(path);
			if (!dir.exists())
			{
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName);
			filePath = photoFile.getAbsolutePath();
			FileOutputStream fileOutputStream = null;
			try
			{
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null)
				{
					// Flushed only if PNG compression succeeds; a null bitmap leaves an empty file
					// at the path.
					if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream))
					{
						fileOutputStream.flush();
					}
				}
			}
			catch (FileNotFoundException e)
			{
				photoFile.delete();
				e.printStackTrace();
			}
			catch (IOException e)
			{
				photoFile.delete();
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fileOutputStream != null)
					{
						fileOutputStream.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return filePath;
	}
}
