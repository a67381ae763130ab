/*
 * Shows one forum topic with its replies in a list, lets the user post a reply, and supports
 * @-mentioning another participant. Background threads fetch replies and post replies over HTTP
 * POST, then report to the UI thread through handler: message 1 replaces noteList and refreshes
 * TopicAdapter, 2 reports a successful post and 3 a failed one. Typing a lone "@" swaps the list
 * to NickNameAdapter so a participant can be picked, and head, importLength and importAccountNo
 * carry that mention until it is sent or erased. Avatars and topic pictures go through loadPic,
 * which reads them from a folder on external storage or downloads them, scales them into
 * ImageCache and then asks the handler to redraw.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Topic;
import com.brirovik.model.TopicReplyList;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.MyForumImageView;
import com.brirovik.view.MyPaddingTextViewTop;
import com.brirovik.view.MyRoundImageView;
import com.brirovik.view.MySendButton;
import com.brirovik.view.MyTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Handles clicks on the back, delete and send views, and pages in more replies when the list is
 * scrolled to its end.
 */
public class ForumDetailActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

	private ImageView backIV;
	private MySendButton mSendBtn;
	private ImageView deleteIV;
	
	private Context context;
	private SharedPreferences sharedata;
	private int width;
	private Date today;
	/**
	 * Only pageSize grows, by 10 after each full page, and pageNumber stays 1, so every fetch asks
	 * for the list from its start with a bigger page.
	 */
	private int pageSize = 10;
	private int pageNumber = 1;
	/**
	 * Keeps a second GetRepliesThread from starting while one runs. GetRepliesThread clears it
	 * when it finishes, on success or on error.
	 */
	private boolean isLoading;
	/**
	 * Set once a page comes back shorter than requested, or when the topic reports zero replies.
	 * It stops scroll paging and allows a refetch after a post.
	 */
	private boolean allLoaded;
	/**
	 * Allows one AddReplyThread at a time. The thread clears it when it finishes.
	 */
	private boolean isPosting;
	/**
	 * Set after a successful post. The next refresh then scrolls to the last row, and the back
	 * button returns RESULT_OK.
	 */
	private boolean replied;
	/**
	 * Root folder for cached images; relative picture paths from the server are appended to it.
	 */
	private final String picDir = Environment.getExternalStorageDirectory() + "/brirovik";
	private boolean isUpdatingNickName = false;
	
	/**
	 * Message codes: 1 refreshes the list, with an optional replacement list in obj; 2 is a
	 * successful post; 3 is a failed post; 4 posts the stored content again without reading the
	 * text box.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Resets the reference time so that the relative times TopicAdapter shows are
					// measured from this refresh.
					today = new Date();
					synchronized (noteList) {
						if (msg.obj != null) { // the replies change on the UI thread, which the list view reads them on
							noteList.clear();
							noteList.addAll((List<Topic>) msg.obj);
						}
						mAdapter.notifyDataSetChanged();
						// The new reply can only be the last row once every page is loaded.
						if (replied && allLoaded) {
							mListView.setSelection(noteList.size() - 1);
						}
					}
					break;
				case 2:
					replied = true;
					Toast.makeText(context, "发表评论成功", Toast.LENGTH_SHORT).show();
					// If more pages remain, nothing is fetched here, and scroll paging brings in
					// the later pages.
					if (allLoaded && !isLoading && mTopicId != null && NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
						new GetRepliesThread(pageSize, pageNumber).start();
					}
					break;
				
				case 3:
					Toast.makeText(context, "回复失败，请重试", Toast.LENGTH_SHORT).show();
					if (mEditText.getText().length() == 0) { // 恢复未发出的回复
						mEditText.setText(content);
					}
					break;
				case 4:
					// Reuses the content field that onClick last captured, so the text box is
					// cleared but not read.
					if (!isPosting && mTopicId != null && NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
						isPosting = true;
						mEditText.setText("");
						new AddReplyThread().start();
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_detail);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen width sets image sizes in loadPic. At 1080 px, decoding targets 216 px,
		// thumbnails 180 px and avatars 116 px (1080*7/65).
		width = dm.widthPixels;
		
		context = this;
		
		today = new Date();
		replied = false;
		allLoaded = false;
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty string when no login name is stored. Rows with this account cannot be
		// mentioned.
		accountNo = sharedata.getString ("loginname", "");
		
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
		if (mTopic != null) {
			mTopicId = mTopic.getTopicId();
		}
		
		isLoading = false;
		isPosting = false;
		
		// If the folders cannot be created, the error is only logged, and later disk writes in
		// loadPic fail on their own.
		try{
			File dir = new File(picDir + "/media/activity/");
	        if (!dir.exists()) {    
	            dir.mkdirs();
	        }
	        File icondir = new File(picDir + "/media/account/");
	        if (!icondir.exists()) {
	        	icondir.mkdirs();
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
        
		mListView = (ListView) findViewById(R.id.listview);
		
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		mSendBtn = (MySendButton) findViewById(R.id.send_btn);
		mSendBtn.setOnClickListener(this);
		
		// Row 0 holds the topic itself, and TopicAdapter gives position 0 the header layout.
		noteList = new ArrayList<Topic>();
		if (mTopic != null) {
			noteList.add(mTopic);
		}
		mAdapter = new TopicAdapter(context, noteList);
		setTopicAdapter();
		
		mEditText = (EditText) findViewById(R.id.send_content);
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When the text box is emptied, it drops focus and hides the keyboard.
				if (TextUtils.isEmpty(s)) {
					mEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Catches one edit that removes exactly the whole mention prefix from the start,
				// such as a backspace after the prefix was selected. The mention is then
				// forgotten, and if the picker is showing, the topic list comes back.
				if (start == 0 && importLength > 0 && count == importLength && after == 0) {
					importAccountNo = "";
					importLength = 0;
					head = "";
					if (isNickNameShowing) {
						setTopicAdapter();
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.e("afterTextChange", s.toString());
				Log.e("importLength", importLength + "");
				// A text that is just "@" opens the participant picker.
				if (s.toString() != null && s.toString().equals("@")) {
					setNickNameAdapter();
				}else if(s.toString().length() < importLength){
					// Restore the @-mention prefix when part of it was deleted
					int count = importLength - s.toString().length();
					for (int i = 0; i < count; i++) {
						s.append(" ");
					}
					// Example: head "@Li " with importLength 4. A backspace leaves "@Li" (length
					// 3), one space is appended, and the prefix is rewritten to "@Li ". The
					// replace fires this callback again, but the length now equals importLength,
					// so it does not loop. Selecting the prefix makes the next backspace delete it
					// whole, which beforeTextChanged detects.
					s.replace(0, importLength, head);
					mEditText.setSelection(0, importLength);
					return;
				}
			}
		});
		// Reply count "0" means there is nothing to fetch.
		if (mTopic != null && mTopic.getReplyNum().equals("0")) {
			allLoaded = true;
		}else{
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
				isLoading = true;
				new GetRepliesThread(pageSize, pageNumber).start();
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the BottomDialogActivity started by the delete click. Its OK result is
		// passed on to this activity's caller.
		if (resultCode == RESULT_OK && requestCode == 1) {
			setResult(RESULT_OK);
		}
	}
	
	/**
	 * Restores the topic list and scroll paging. Tapping a row then mentions that row's author.
	 */
	private void setTopicAdapter(){
		isNickNameShowing = false;
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String account = noteList.get(position).getAccountNo();
				// Rows by the current user, or with no account, cannot be mentioned.
				if (account == null || account.equals(accountNo)) {
					return;
				}
				// Sent to the server as importantAccountNos in the form "type,account".
				importAccountNo = noteList.get(position).getAccountType() + "," + account;
				String content = mEditText.getText().toString();
				String nickName = noteList.get(position).getNickName();
				if (nickName == null || nickName.equals("")) {
					return;
				}
	    		head = "@" + noteList.get(position).getNickName() + " ";
	    		// Replaces an existing mention: the old prefix of importLength characters is cut
	    		// off. Example: "@Li hello" with importLength 4, then tapping Wang, gives "@Wang
	    		// hello" with importLength 6.
	    		if (importLength > 0 && content.length() >= importLength) {
	    			String newContent = head + content.substring(importLength);
					importLength = head.length();
					mEditText.setText(newContent);
		    		mEditText.setSelection(newContent.length());
				}else{
					importLength = head.length();
		    		mEditText.setText(head + content);
		    		mEditText.setSelection(head.length() + content.length());
				}
			}
		});
	}
	
	/**
	 * Lists each participant other than the current user once, keeping the first row found for
	 * each account. While this list is shown, scroll paging is turned off.
	 */
	private void setNickNameAdapter(){
		isNickNameShowing = true;
		nicknameList = new ArrayList<Topic>();
		List<String> accountList = new ArrayList<String>();
		// Seeding the list with the user's own account leaves the user out of the picker.
		accountList.add(accountNo);
		// Locks noteList the same way the handler does while it replaces rows.
		synchronized (noteList) {
			for (Topic t : noteList) {
				if (!accountList.contains(t.getAccountNo())) {
					accountList.add(t.getAccountNo());
					nicknameList.add(t);
				}
			}
		}
		NickNameAdapter adapter = new NickNameAdapter(this, nicknameList);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Topic t = nicknameList.get(position);
				importAccountNo = t.getAccountType() + "," + t.getAccountNo();
				head = "@" + t.getNickName() + " ";
				importLength = head.length();
				content = mEditText.getText().toString();
				// Swaps the first "@" for the full mention. quoteReplacement makes "$" or "\" in a
				// nickname count literally.
				content = content.replaceFirst("@", Matcher.quoteReplacement(head));
				mEditText.setText(content);
				mEditText.setSelection(content.length());
				setTopicAdapter();
			}
		});
	}
	/**
	 * If the file under picDir exists, it is decoded on the calling thread, which is the UI thread
	 * for getView. Otherwise one background download per URL decodes and scales the image, puts it
	 * in ImageCache, asks for a redraw and writes it to disk. Both paths skip the redraw while the
	 * picker is showing.
	 */
	void loadPic(final String url, final String path, final boolean isAccountIcon) {
		final String filePath = picDir + path;
		final File file = new File(filePath);
		// A path that resolves outside picDir, such as one with "..", is never read from or
		// written to disk, so that image is downloaded and kept only in memory.
		final boolean inPicDir = isInsidePicDir(file);
		if (inPicDir && file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isAccountIcon && !isNickNameShowing) {
				// Avatars on disk were already saved cropped and scaled by the download path, so
				// they are cached as decoded.
				Bitmap iconBm = BitmapUtil.getBitmap(filePath);
				if (iconBm != null) {
					ImageCache.getInstance().save(url, iconBm);
					handler.sendEmptyMessage(1);
				}
			}else{
				if (!isNickNameShowing) {
					int wantSize;
					// Decodes near width/5, then center-crops a square no larger than width/6. At
					// width 1080, a 400x300 decode gives size 300, which is over 180, so the
					// thumbnail is 180x180.
					Bitmap bm = BitmapUtil.decodeWantedBitmap(filePath, width/5, width/5);
					if (bm == null) { // 缓存的图片已损坏, 删除后下次重新下载
						file.delete();
						return;
					}
					int size = Math.min(bm.getWidth(), bm.getHeight());
					if (size > width/6) {
						wantSize = width/6;
					}else{
						wantSize = size;
					}
					Bitmap outBitmap = ThumbnailUtils.extractThumbnail(bm, wantSize, wantSize);
					if (outBitmap != null){
						ImageCache.getInstance().save(url, outBitmap);
						handler.sendEmptyMessage(1);
					}
				}
			}
		} else {
			// getView calls this again on every redraw, so a URL already being fetched is not
			// downloaded a second time.
			if (!ImageCache.getInstance().isDownloading(url)) {
				ImageCache.getInstance().addDownloadingUrl(url);
				Log.e("ImageCache.getInstance()添加下载url", url);
				new Thread() {
					public void run() {
						try {
							InputStream is = new URL(url).openStream();
							Bitmap bm = BitmapFactory.decodeStream(is);
							is.close();
							if (bm == null) { // 不是图片, 如出错页
								throw new IOException("not an image");
							}
							Bitmap outBitmap = null;
							int wantSize;
							int size = Math.min(bm.getHeight(), bm.getWidth());
							if (isAccountIcon) {
								// Avatars are capped at width*7/65, which is 116 px at width 1080.
								if (size > width * 7/65) {
									wantSize = width * 7/65;
								}else{
									wantSize = size;
								}
								// Crop the account icon into a circle
								outBitmap = Bitmap.createBitmap(wantSize, wantSize, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(outBitmap);
								Paint paint = new Paint();
								paint.setAntiAlias(true);
								canvas.drawCircle(wantSize/2, wantSize/2, wantSize/2, paint);
								// The opaque circle is drawn first, and SRC_IN keeps the photo
								// only where the circle is. The source is the top-left size×size
								// square, so a 200x300 photo loses its bottom 100 rows.
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
								Rect wantRect = new Rect(0, 0, wantSize, wantSize);
								Rect rect = new Rect(0, 0, size, size);
								canvas.drawBitmap(bm, rect, wantRect, paint);
								ImageCache.getInstance().save(url, outBitmap);
								bm = null;
							}else{
								// A picture larger than width/6 is center-cropped to a square; a
								// smaller one is cached at full size and not squared.
								if (size > width/6) {
									wantSize = width/6;
									outBitmap = ThumbnailUtils.extractThumbnail(bm, wantSize, wantSize);
									ImageCache.getInstance().save(url, outBitmap);
									// Points bm at the thumbnail, so the disk copy matches what is
									// cached.
									bm = outBitmap;
								}else{
									ImageCache.getInstance().save(url, bm);
								}
							}
							if (!isNickNameShowing) {
								handler.sendEmptyMessage(1);
							}
							// The disk write that follows runs at minimum priority, after the
							// image has already been cached and the redraw requested.
							setPriority(Thread.MIN_PRIORITY);
							Thread.yield();
							if (inPicDir) {
								try {
									file.getParentFile().mkdirs();
									file.createNewFile();
									FileOutputStream fos = new FileOutputStream(file);
									// Avatars are saved as PNG, which keeps the transparent
									// corners of the circle crop. Other pictures use PNG for the
									// extensions "png" and "gif" and JPEG otherwise; the check is
									// case-sensitive, so ".PNG" is saved as JPEG.
									if (isAccountIcon) {
										outBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									}else{
										if (path.contains(".")){
											String format = path.substring(path.lastIndexOf(".") + 1);
											if (format.equals("png") || format.equals("gif"))
												bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
											else
												bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										}else
											bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									}
									fos.flush();
									fos.close();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							// Also reached when the response is not an image, through the
							// IOException thrown above.
							ImageCache.getInstance().recordDownloadFailure(url);
							e.printStackTrace();
						}
						super.run();
					}
				}.start();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. Adding the separator stops a
	 * sibling such as "/sdcard/brirovik2/x" from matching "/sdcard/brirovik". If the path cannot
	 * be resolved, the answer is false.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(picDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toback:
				// Tells the caller that a reply was posted.
				if (replied){
					setResult(RESULT_OK);
				}
					
				finish();
				break;
			case R.id.delete_iv:
				Intent intent = new Intent();
				intent.setClass(context, BottomDialogActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.send_btn:
				content = mEditText.getText().toString().trim();
				// Rejects empty text and a bare mention. Trimming turns "@Li " into "@Li", and
				// adding back the space makes it equal head.
				if (content != null && !content.equals("") && !(content + " ").equals(head)) {
					if (!isPosting && mTopicId != null && NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
						isPosting = true;
						// The mention prefix is cleared here, but importAccountNo stays set until
						// AddReplyThread has read it.
						importLength = 0;
						head = "";
						mEditText.setText("");
						new AddReplyThread().start();
					}
				}else {
					Toast.makeText(context, "回复内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires once the last row is visible and the list has rows. The next fetch asks for the
		// bigger page that the previous fetch set.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
			if (!allLoaded && !isLoading && NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
				isLoading = true;
				new GetRepliesThread(pageSize, pageNumber).start();
			}
		}
	}

	/**
	 * Copies the paging values when it is built, so later changes to the activity's fields do not
	 * affect a request already running.
	 */
	private class GetRepliesThread extends Thread{
		private int pageSize;
		private int pageNumber;
		
		GetRepliesThread(int pageSize, int pageNumber){
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_TOPIC_DETAIL_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("topicId", mTopicId));
			Log.e("topicId", mTopicId);
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			Log.e("pageSize", pageSize + "");
			params.add(new BasicNameValuePair("pageNumber", pageNumber + ""));
			Log.e("pageNumber", pageNumber + "");
			try {
				HttpEntity requestHttpEntity = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(requestHttpEntity);
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// Reads only the first line of the body, which is expected to hold the whole JSON
				// reply.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到话题回复列表", line);
					Gson gson = new Gson();
					TopicReplyList topicList = gson.fromJson(line, TopicReplyList.class);
					// An errorCode of "ACK" marks success; any other reply leaves the list
					// unchanged.
					if (topicList != null && topicList.getErrorCode() != null && topicList.getErrorCode().equals("ACK")) {
						
						List<Topic> tempTopicList = topicList.getReplies();	
						if (tempTopicList != null && tempTopicList.size() > 0) {
							// Example with pageSize 10: 10 replies raise the next request to 20;
							// 14 replies out of 20 set allLoaded.
							if (tempTopicList.size() < pageSize) {
								allLoaded = true;
							}else{
								// Next load requests the whole list again with a larger page
								ForumDetailActivity.this.pageSize = pageSize + 10;
							}
							Log.e("replyList", "size>0");
							// While the picker is showing, the fetched rows are dropped and the
							// list keeps its current rows.
							if (!isNickNameShowing) {
								List<Topic> replies = new ArrayList<Topic>();
								if (topicList.getTopic() != null){
									
								}
								// The server's copy of the topic becomes row 0, followed by the
								// replies, to match TopicAdapter's header row.
								replies.add(topicList.getTopic());
								replies.addAll(tempTopicList);
								// Hands the rows to the UI thread, where noteList is replaced.
								handler.obtainMessage(1, replies).sendToTarget();
							}
						}
					}
				}
				// Cleared on both the success and the error path, so paging can run again.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
	
	/**
	 * Posts the reply as a "doctor" account together with the mentioned accounts. It reads
	 * content, accountNo and importAccountNo, which the UI thread sets before starting it.
	 */
	private class AddReplyThread extends Thread{
		
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.ADD_TOPIC_REPLY_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("topicId", mTopicId));
			Log.e("topicId", mTopicId);
			params.add(new BasicNameValuePair("content", content));
			Log.e("content", content);
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			params.add(new BasicNameValuePair("fromAccountType", "doctor"));
			Log.e("fromAccountType", "doctor");
			params.add(new BasicNameValuePair("importantAccountNos", importAccountNo));
			Log.e("importantAccountNos", importAccountNo);
			
			// Every path except an "ACK" reply, exceptions included, ends with message 3.
			boolean sent = false;
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到发表回复返回值", line);
					JSONObject object = new JSONObject(line);
					if (object != null && object.has("errorCode")
							&& object.getString("errorCode").equals("ACK")) {
						sent = true;
						handler.sendEmptyMessage(2);
					}
				}
				isPosting = false;
				// Cleared after each attempt, so the next reply does not carry an old mention.
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			if (!sent) {
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
	
	private class DeleteTopicThread extends Thread{
		
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.ADD_TOPIC_REPLY_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("topicId", mTopicId));
			Log.e("topicId", mTopicId);
			params.add(new BasicNameValuePair("content", content));
			Log.e("content", content);
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			params.add(new BasicNameValuePair("fromAccountType", "doctor"));
			Log.e("fromAccountType", "doctor");
			params.add(new BasicNameValuePair("importantAccountNos", importAccountNo));
			Log.e("importantAccountNos", importAccountNo);
			
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String line = br.readLine();
				if (line != null) {
					Log.e("收到发表回复返回值", line);
					JSONObject object = new JSONObject(line);
					if (object != null && object.has("errorCode")
							&& object.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(2);
					}
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}
	
	/**
	 * The header layout fills comment, pic1 and pic2, and the reply layout fills divider. Fields a
	 * layout does not fill stay null.
	 */
	class ViewHolder{
		ImageView divider;
		MyRoundImageView image;
		MyTextView title;
		MyPaddingTextViewTop name;
		MyTextView lastMessage;
		MyTextView comment;
		MyForumImageView pic1;
		MyForumImageView pic2;
	}
	
	/**
	 * Two view types make sure a recycled view always has the right layout: 0 is the topic header
	 * and 1 is a reply. getItem and getItemId are not used for lookups.
	 */
	private class TopicAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater inflater;
		private List<Topic> noteList;
		
		TopicAdapter(Context context, List<Topic> noteList){
			inflater = LayoutInflater.from(context);
			// Holds the activity's own list object, so the handler's clear and addAll show up here
			// after notifyDataSetChanged.
			this.noteList = noteList;
		}

		@Override
		public int getCount() {
			return noteList != null ? noteList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Topic note = noteList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				if (position == 0) {
					convertView = inflater.inflate(R.layout.adapter_forum_title, null);
					holder = new ViewHolder();
					holder.title = (MyTextView) convertView.findViewById(R.id.title_tv);
					holder.title.setTextScale(24);
					holder.name = (MyPaddingTextViewTop) convertView.findViewById(R.id.name_tv);
					holder.name.setTextScale(28);
					holder.lastMessage = (MyTextView) convertView.findViewById(R.id.last_message_tv);
					holder.lastMessage.setTextScale(28);
					holder.comment = (MyTextView) convertView.findViewById(R.id.coment_tv);
					holder.comment.setTextScale(28);
					holder.image = (MyRoundImageView) convertView.findViewById(R.id.icon_iv);
					holder.pic1 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_1);
					holder.pic2 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_2);
					convertView.setTag(holder);
				}else{
					convertView = inflater.inflate(R.layout.adapter_forum_detail, null);
					holder = new ViewHolder();
					holder.title = (MyTextView) convertView.findViewById(R.id.title_tv);
					holder.title.setTextScale(24);
					holder.image = (MyRoundImageView) convertView.findViewById(R.id.icon_iv);
					holder.name = (MyPaddingTextViewTop) convertView.findViewById(R.id.name_tv);
					holder.name.setTextScale(28);
					holder.lastMessage = (MyTextView) convertView.findViewById(R.id.time_tv);
					holder.lastMessage.setTextScale(28);
					holder.divider = (ImageView) convertView.findViewById(R.id.divider);
					convertView.setTag(holder);
				}
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if (note != null) {
				if (note.getContent() != null) {
					holder.title.setText(note.getContent());
				}
				if (note.getNickName() != null) {
					holder.name.setText(note.getNickName());
				}
				String time;
				String start;
				if (position == 0) {
					time = note.getLastReplyTime();
					start = "最后回应: ";
				}else{
					time = note.getCreatedOn();
					start = "";
				}
	    		// Minutes are measured from today, which is reset on each message 1. For example,
	    		// 125 minutes shows 2 hours, and 3000 minutes shows 2 days (3000/1440).
	    		if (time != null && !time.equals("")) {
	        		Date date = UtilDate.stringToDate(time, UtilDate.SOMEDATEANDTIME_EN);
	        		long min = (today.getTime() - date.getTime())/ (1000 * 60);
	        		if (min <= 1) {
	        			holder.lastMessage.setText(start + "刚刚");
	        		}
	        		else if (min < 60) {
	        			holder.lastMessage.setText(start + min + "分钟前");
	        		}
	        		else if (min >= 60 && min < 24*60) {
	        			holder.lastMessage.setText(start + min/60 + "小时前");
	        		}
	        		else if (min >= 24*60) {
	        			holder.lastMessage.setText(start + min/(24*60) + "天前");
	        		}
	    		}else {
					holder.lastMessage.setText("");
				}
	    		if (position == 0 && note.getReplyNum() != null) {
	    			holder.comment.setText(note.getReplyNum() + "评论");
	    		}
	    		String accountPic = note.getAccountPic();
	    		if (accountPic != null && !accountPic.equals("")) {
	    			// If the avatar is not in memory, a placeholder is shown and loadPic requests
	    			// a redraw once the image is cached.
	    			if (ImageCache.getInstance().getBitmap(Config.IMAGE_URL + accountPic) != null) {
	    				holder.image.setImageBitmap(ImageCache.getInstance().getBitmap(Config.IMAGE_URL + accountPic));
					}else {
						loadPic(Config.IMAGE_URL + accountPic, accountPic, true);
						holder.image.setImageResource(R.drawable.community_user_icon);
					}
				}else{
					holder.image.setImageResource(R.drawable.community_user_icon);
				}
	    		if (position == 0) {
	    			String pic1 = note.getPic1();
		    		if (pic1 != null && !pic1.equals("")) {
						if (ImageCache.getInstance().getBitmap(Config.IMAGE_URL + pic1) != null) {
							holder.pic1.setVisibility(View.VISIBLE);
							holder.pic1.setImageBitmap(ImageCache.getInstance().getBitmap(Config.IMAGE_URL + pic1));
							// The disk path in the tag is what onClick hands to ShowImageActivity.
							// Pictures stay hidden until they are cached.
							holder.pic1.setTag(picDir + pic1);
							holder.pic1.setOnClickListener(this);
						} else {
							holder.pic1.setVisibility(View.GONE);
							loadPic(Config.IMAGE_URL + pic1, pic1, false);
						}
					}else{
						holder.pic1.setVisibility(View.GONE);
					}
		    		String pic2 = note.getPic2();
		    		if (pic2 != null && !pic2.equals("")) {
						if (ImageCache.getInstance().getBitmap(Config.IMAGE_URL + pic2) != null) {
							holder.pic2.setVisibility(View.VISIBLE);
							holder.pic2.setImageBitmap(ImageCache.getInstance().getBitmap(Config.IMAGE_URL + pic2));
							holder.pic2.setTag(picDir + pic2);
							holder.pic2.setOnClickListener(this);
						} else {
							holder.pic2.setVisibility(View.GONE);
							loadPic(Config.IMAGE_URL + pic2, pic2, false);
						}
		    		}else{
		    			holder.pic2.setVisibility(View.GONE);
		    		}
	    		}
			}
			// Only the last reply shows its divider, and the header layout has no divider.
			if (position > 0 && position == getCount() - 1) {
				holder.divider.setVisibility(View.VISIBLE);
			}
			else if(position > 0){
				holder.divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Opens the tapped picture's file path in ShowImageActivity through the extra
			// "imageFilePath".
			String path = (String) v.getTag();
			if (path != null && !path.equals("")) {
				Intent intent = new Intent();
				intent.setClass(ForumDetailActivity.this, ShowImageActivity.class);
				intent.putExtra("imageFilePath", path);
				startActivity(intent);
			}
		} 
	}
	
	/**
	 * Inflates a new row on every call, without recycling. Avatars come only from the memory cache
	 * and never start a download.
	 */
	private class NickNameAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<Topic> noteList;
		
		NickNameAdapter(Context context, List<Topic> noteList){
			inflater = LayoutInflater.from(context);
			this.noteList = noteList;
		}
		
		@Override
		public int getCount() {
			return noteList != null ? noteList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic topic = noteList.get(position);
			View view = inflater.inflate(R.layout.adapter_forum_nickname, null);
			MyTextView nameTV = (MyTextView) view.findViewById(R.id.title_tv);
			nameTV.setTextScale(20);
			ImageView iconIV = (ImageView) view.findViewById(R.id.icon_iv);
			if (topic.getNickName() != null) {
				nameTV.setText(topic.getNickName());
			}
			// If a picture is set but not yet cached, the layout's default image stays.
			if (topic.getAccountPic() != null) {
				if (ImageCache.getInstance().getBitmap(Config.IMAGE_URL + topic.getAccountPic()) != null) {
					iconIV.setImageBitmap(ImageCache.getInstance().getBitmap(Config.IMAGE_URL + topic.getAccountPic()));			
				}			
			}else{
				iconIV.setImageResource(R.drawable.community_user_icon);
			}
			return view;
		}
		
	}
	
	private ListView mListView;
	private EditText mEditText;
	private TopicAdapter mAdapter;
	private List<Topic> noteList;
	private List<Topic> nicknameList;
	private Topic mTopic;
	private String mNickName;
	private String accountNo;
	private String mTopicId;
 	private String content;
 	private String importAccountNo = "";
 	private String head;
 	private int importLength = 0;
 	private String contentET = "";
 	private boolean isNickNameShowing = false;
}
