/*
 * Screen where a doctor writes a forum post of at least 10 characters, attaches up to two pictures
 * from the gallery or camera, and submits it. Picked pictures show as square thumbnails in picLL
 * while their file paths are kept in pathList. On submit, each of the first two paths is uploaded
 * on its own thread, and each upload thread reports to the main-thread handler. Once all uploads
 * have reported, ForumPostThread posts the text and the returned picture URLs as a form. The
 * handler then closes the loading dialog and either finishes with RESULT_OK or shows the server's
 * message, while isUploading and isLoading block a second submit during uploads or posting.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.thirdparty.icon.ModifyAvatarDialog;
import com.brirovik.util.FileUploadUtil;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.MyLinearLayout4;
import com.brirovik.view.MyTextView;
import com.brirovik.view.MyXYImageView;
import com.brirovik.view.MyXYImageView16;
import com.brirovik.view.TitleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForumPostActivity extends Activity implements OnClickListener {
	
	private EditText contentET;
	private TitleImageView backTV;
	private TextView postTV;
	/**
	 * Display width in pixels; it sets the editor height, the editor text size and the thumbnail
	 * bound in createBitmap.
	 */
	private int screenWidth;
	private MyXYImageView addIV;
	/**
	 * content is captured on the main thread in onClick before ForumPostThread reads it;
	 * mAccountNo is the stored login name, sent as both sender and doctor account.
	 */
	private String content, mAccountNo;
	/**
	 * Local file paths of picked pictures, in the same order as their thumbnail cells in picLL.
	 */
	private List<String> pathList;
	private MyLinearLayout4 picLL;
	private MyTextView addPicTV;
	private LayoutInflater inflater;
	/**
	 * isUploading is true from the start of picture uploads until the last one reports back; while
	 * it is set, the post button only shows a toast.
	 */
	private boolean isUploading, isUpdatingNickName;
	private SharedPreferences sharedata;
	/**
	 * upLoadThreadCount is how many uploads were started (at most 2); resultNumber counts their
	 * what=3 replies, and the post starts when it reaches that count.
	 */
	private int upLoadThreadCount, resultNumber;
	/**
	 * Uploaded picture URLs by upload order: index 0 is sent as pic1 and index 1 as pic2, and a
	 * failed upload stores null in its slot.
	 */
	private String[] urls;
	private DialogLoading dialog_load;
	private String mNickName;
	/**
	 * True while ForumPostThread runs; that thread sets it back to false after the reply or an
	 * exception.
	 */
	private boolean isLoading = false;
	
    /**
     * Sizes the editor from the screen width, wires the click targets and loads the login name;
     * upload counters start at zero and urls has two empty slots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forum_post);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        upLoadThreadCount = 0;
        resultNumber = 0;
        isUpdatingNickName = false;
        urls = new String[2];
        isUploading = false;
        float scaleDP = dm.scaledDensity;
        pathList = new ArrayList<String>();
        contentET = (EditText) findViewById(R.id.content_et);
        // Height is 0.618 of the screen width, e.g. a 1080 px wide screen gives 667 px.
        contentET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenWidth * 0.618)));
        // setTextSize takes sp, so dividing by scaledDensity makes the text about 1/18 of the
        // screen width in pixels, e.g. 60 px on a 1080 px screen.
        contentET.setTextSize(screenWidth / (18 * scaleDP));
        contentET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Colour cue only: the post label turns white at 10 trimmed characters, the same
				// minimum that onClick enforces.
				if(s.toString().trim().length() >= 10){
					postTV.setTextColor(getResources().getColor(R.color.white));
				}else{
					postTV.setTextColor(getResources().getColor(R.color.lightwhite));
				}
			}
		});
        backTV = (TitleImageView) findViewById(R.id.toback);
        backTV.setOnClickListener(this);
        postTV = (TextView) findViewById(R.id.post_tv);
        postTV.setOnClickListener(this);
        picLL = (MyLinearLayout4) findViewById(R.id.pic_ll);
        addPicTV = (MyTextView) findViewById(R.id.add_pic_tv);
        addPicTV.setTextScale(18);
        inflater = LayoutInflater.from(this);
        addIV = (MyXYImageView) findViewById(R.id.add_iv);
        addIV.setOnClickListener(this);
        // The login name stored under key loginname is also the key of the profile JSON read in
        // onClick.
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        mNickName = "";
        dialog_load = new DialogLoading(this);
    }

	/**
	 * Handles back, post and add-picture taps. The post checks run in this order: upload in
	 * progress, empty text, fewer than 10 trimmed characters, the nickname step, then uploading or
	 * posting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.post_tv:
			if(isUploading){
				Toast.makeText(ForumPostActivity.this, "图片上传中", Toast.LENGTH_SHORT).show();
				break;
			}
			content = contentET.getText().toString().trim();
			if(content.length() == 0){
				Toast.makeText(ForumPostActivity.this, "发帖内容不能为空", Toast.LENGTH_LONG).show();
				break;
			}
			if(content.length() < 10){
				Toast.makeText(ForumPostActivity.this, "发帖内容不得少于10个字符", Toast.LENGTH_LONG).show();
				break;
			}
			// When a profile JSON is stored and no nickname is set yet, this builds one from the
			// first character of the full name plus 女士 or 先生 and ends the click without posting;
			// e.g. 张三 with sex 女 gives 张女士. A later tap passes through once mNickName is
			// non-empty.
			if(mNickName != null || mNickName.equals("")){
				String profilestr = sharedata.getString(mAccountNo, "");
				if(!profilestr.equals("")){
					Gson gson = new Gson();
					Patient p = gson.fromJson(profilestr, Patient.class);
					if(mNickName == null || mNickName.equals("")){
						String sex = "";
						if(p != null && p.getSex() != null){
							// Any sex value other than 女 yields 先生, as does a missing profile or
							// sex.
							if(p.getSex().equals("女")){
								sex = "女士";
								
							}else{
								sex = "先生";
							}
						}else{
							sex = "先生";
						}
						if(p != null && p.getFullName() != null && p.getFullName().length() > 0){ // 无姓名时不设昵称
							mNickName = p.getFullName().substring(0, 1) + sex;
						}
						if(!isUpdatingNickName){
							isUpdatingNickName = true;
						}
						break;
					}
				}
			}
			// isLoading stops a second ForumPostThread from starting while one is running.
			if(!isLoading){
				dialog_load.show();
				// Without pictures the post goes out at once with urls as they stand.
				if(pathList.size() == 0){
					isLoading = true;
					new ForumPostThread().start();
					break;
				}
				isUploading = true;
				// 信号量，图片上传完毕后和帖子发表后应该进行的操作
				upLoadThreadCount = Math.min(2, pathList.size());
				resultNumber = 0;
				for(int i = 0; i < upLoadThreadCount; i++){
					uploadFile(pathList.get(i), i);
				}
			}
			break;
		case R.id.add_iv:
			// Caps pictures added through this button at two, matching the two urls slots.
			if(pathList.size() >= 2){
				Toast.makeText(ForumPostActivity.this, "最多只能添加两张图片", Toast.LENGTH_SHORT).show();
				break;
			}
			ModifyAvatarDialog modifyAvatarDialog=new ModifyAvatarDialog(this) {

				@Override
				public void doGoToImg() {
					// 打开图片
					dismiss();
					Intent intentImg = new Intent();
					intentImg.setAction(Intent.ACTION_PICK);
					intentImg.setType("image/*");
					// The picked image comes back in onActivityResult under FLAG_CHOOSE_IMG.
					startActivityForResult(intentImg, FLAG_CHOOSE_IMG);

				}

				@Override
				public void doGoToPhone() {
					// 打开照相机
					dismiss();
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						try {
							localTempImageFileName = "";
							// The name is the current time in milliseconds plus .png. Because the
							// field is static, it outlives this dialog, so onActivityResult can
							// rebuild the same file.
							localTempImageFileName = String.valueOf((new Date()).getTime())+ ".png";
							File filePath = FILE_PIC_SCREENSHOT;
							if (!filePath.exists()) {
							    filePath.mkdirs();
							}
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File f = new File(filePath, localTempImageFileName);
							                        
							Uri u = Uri.fromFile(f);
							intent.putExtra("orientation", 0);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
							// The camera writes its image to that file; if no camera app exists,
							// the exception is swallowed and nothing happens.
							startActivityForResult(intent, FLAG_CHOOSE_PHONE);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
			};
			// Dialog title: the chooser string centred and set to 25 dip.
			AlignmentSpan span = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER); 
	           // 字体大小 
			AbsoluteSizeSpan span_size = new AbsoluteSizeSpan(25, true);
			SpannableStringBuilder spannable = new SpannableStringBuilder();
			String dTitle = getString(R.string.gl_choose_title);
			spannable.append(dTitle);  
			spannable.setSpan(span, 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(span_size, 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			modifyAvatarDialog.setTitle(spannable);
			modifyAvatarDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Request codes that onActivityResult matches to tell a gallery pick from a camera shot.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	// 文件夹
	public static final String IMAGE_PATH = "clinicapp";
	// SD卡路径
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	
	/**
	 * Camera shots go under clinicapp/images/screenshots on external storage; doGoToPhone creates
	 * the folder on demand.
	 */
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	// 图片本地缓存绝对路径
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");
	// 临时文件名
	private static String localTempImageFileName = "";
    /**
     * Adds the chosen or captured picture. Its thumbnail goes into picLL at index pathList.size()
     * before the path is appended, so view order and list order match. Cancelled results and other
     * request codes are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
        	if (data != null) {
        		Uri uri = data.getData();
                // A URI with an authority is resolved to a file path through the DATA column; a
                // URI without one, such as a file URI, has its path used directly.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    //查询选择图片
                    Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Audio.Media.DATA},
                    null, null, null);
                    //返回 没找到选择图片
                    if (null == cursor) {
                    	Toast.makeText(ForumPostActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
                    	return;
                    } else {
                    	//光标移动至开头 获取图片路径
                    	int column = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    	// Null when the cursor is empty or lacks the column, which leads to the
                    	// not-found toast.
                    	String path = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
                    	cursor.close();
                    	if (path == null) {
                    		Toast.makeText(ForumPostActivity.this, "图片没找到", Toast.LENGTH_SHORT).show();
                    		return;
                    	}
                    	Log.i("iamge path", "path=" + path);
                    	addPic(path, pathList.size());
                    	pathList.add(path);
                    }
                } else {
                	Log.i("iamge path", "path=" + uri.getPath());
                	addPic(uri.getPath(), pathList.size());
                	pathList.add(uri.getPath());
                    
                }
            }
        } else if(requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK){
        	//将保存在本次的图片取出并缩小后显示在界面上
        	File f = new File(FILE_PIC_SCREENSHOT,localTempImageFileName);
        	Log.i("iamge path", "path=" + f.getAbsolutePath());
        	// Rebuilt from the same directory and file name that doGoToPhone set before launching
        	// the camera.
        	String path = f.getAbsolutePath();
        	if(path != null && !path.equals("")){
        		addPic(path, pathList.size());
            	pathList.add(path);
        	}
        	
        }
	}
	
	/**
	 * Inflates one thumbnail cell for path and inserts it at position in picLL. Its delete button
	 * removes that cell and the first equal entry from pathList, keeping both in step.
	 */
	private void addPic(final String path, int position){
		final View view = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView imageView = (MyXYImageView)view.findViewById(R.id.image);
		imageView.setImageBitmap(createBitmap(path));
		picLL.addView(view, position);		
		MyXYImageView16 deleteIV = (MyXYImageView16)view.findViewById(R.id.delete_iv);
		deleteIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				picLL.removeView(view);
				pathList.remove(path);
			}
		});
	}
	
	/**
	 * Decodes path as a square thumbnail about a quarter of the screen width. A first pass reads
	 * only the size; scale doubles while both sides divided by it stay above the bound, then the
	 * file is decoded with that inSampleSize and centre-cropped. Example: a 1080 screen gives a
	 * bound of 270, and a 4000x3000 photo goes 1, 2, 4, 8, 16, stopping once 4000/16=250 is no
	 * longer above 270. That yields about 250x187, cropped to 187x187. Any exception, including an
	 * undecodable file, returns null.
	 */
	public Bitmap createBitmap(String path) {
		Bitmap bitmap = null;
		try {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, opts);
	        int imageWidth = opts.outWidth;
	        int imageHeight = opts.outHeight;
	        int maxWidth = screenWidth / 4;
	        int maxHeight = screenWidth / 4;
	        int srcWidth = imageWidth;
	        int srcHeight = imageHeight;
	        int destWidth = 0;// 最终显示宽
	        int destHeight = 0;// 最终显示高
	        int scale = 1;
	        if (srcWidth > srcHeight) {
	            while (srcWidth / scale > maxWidth && srcHeight / scale > maxHeight) {
	                scale *= 2;
	            }
	        } else {
	            while (srcWidth / scale > maxHeight && srcHeight / scale > maxHeight) {
	                scale *= 2;
	            }
	        }

	        BitmapFactory.Options newOpts = new BitmapFactory.Options();
	        newOpts.inSampleSize = scale;
	        newOpts.inJustDecodeBounds = false;
	        newOpts.outHeight = destHeight;
	        newOpts.outWidth = destWidth;
			bitmap = BitmapFactory.decodeFile(path, newOpts);
			//set a square head
			if(bitmap.getHeight() != bitmap.getWidth()){
				if(bitmap.getHeight() > bitmap.getWidth()){
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());
				}else{
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());
				}
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Uploads one picture on a new thread to the topic-picture URL. Each path through run sends
	 * exactly one what=3 message with arg1=order. The message carries the result URL only when the
	 * JSON reply has errorCode ACK; an empty reply, another code, a parse error or an exception
	 * sends it with a null obj. That one-reply rule lets the handler count completions.
	 */
	public void uploadFile(String filePath, int order) {
		final String requestPath = Config.UPLOAD_PIC_URL + "?picType=topic";
		final String uploadPath = filePath;
	    // The name is the text after the last slash, e.g. a/b/c.png gives c.png; a path without a
	    // slash is used whole.
	    final String uploadName = uploadPath.substring(uploadPath.lastIndexOf("/")+1);
	    //上传图片的名称
	    Log.e("上传文件名", uploadName);
	    new Thread(new Runnable() {
	      @Override
	      public void run() {
	    	  boolean sended = false;
		        try {
		          String response = FileUploadUtil.uploadForumPicFile(requestPath, uploadPath, uploadName);
		          if(response != null && !response.equals("")){
		        	  Log.e("上传图片返回值", response);
		        	  JSONObject object = new JSONObject(response);
			          if(object != null && object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")){
			        	  String url = object.getString("result");
			        	  if(url != null){
			        		  Message msg = handler.obtainMessage(3);
			        		  msg.arg1 = order;
			        		  msg.obj = url;
			        		  msg.sendToTarget();
			        		  sended = true;
			        	  }
			          }
		          }else{
		        	  Log.e("上传图片返回值", "为空");
		          }
		          if(!sended){
		        	  Message msg = handler.obtainMessage(3);
		        	  msg.arg1 = order;
	        		  msg.sendToTarget();
		          }
		        } catch (Exception e) {
		    		e.printStackTrace();
		    		Message msg = handler.obtainMessage(3);
	        	    msg.arg1 = order;
        		    msg.sendToTarget();
		        }
	      }
	    }).start();
	 }
	
	/**
	 * Runs on the main thread and receives worker results by what code: 1 post accepted, 2 server
	 * message, 3 one upload finished, 4 restart submit, 5 post failed without a message.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog_load.isShowing()){
					dialog_load.dismiss();
				}
				// Tells the starting activity that the server acknowledged the post.
				setResult(RESULT_OK);
				finish();
				break;
			case 2:
				if(dialog_load.isShowing()){
					dialog_load.dismiss();
				}
				String message = (String)msg.obj;
				Toast.makeText(ForumPostActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				// 一张图片上传结束，全部结束后发帖
				resultNumber++;
				String url = (String)msg.obj;
				// A null obj from a failed upload puts null into that slot.
				urls[msg.arg1] = url;
				// With two uploads, the post starts on the second reply in either order; e.g. if
				// order 1 finishes first it fills urls[1], then order 0 fills urls[0] and triggers
				// the post.
				if(resultNumber >= upLoadThreadCount){
					isUploading = false; // 上传已结束, 发帖失败后可再发
					isLoading = true;
					new ForumPostThread().start();
				}
				break;
			case 4:
				// Same submit steps as the post_tv branch of onClick, started from a message
				// instead of a tap.
				if(!isLoading){
					dialog_load.show();
					if(pathList.size() == 0){
						isLoading = true;
						new ForumPostThread().start();
						break;
					}
					isUploading = true;
					// 信号量，图片上传完毕后和帖子发表后应该进行的操作
					upLoadThreadCount = Math.min(2, pathList.size());
					resultNumber = 0;
					for(int i = 0; i < upLoadThreadCount; i++){
						uploadFile(pathList.get(i), i);
					}
				}
				break;
			 case 5:
				 // Failure without a server message: only the loading dialog closes, and post can
				 // be tapped again.
				 if(dialog_load.isShowing()){
	        			dialog_load.dismiss();
				 }
				 break;
			default:
				break;
			}
		}
		
	};
	
	private class UpdateNickNameThread extends Thread{
		
	}
	
	/**
	 * Sends the post as a UTF-8 form and routes the first line of the reply to the handler. ACK
	 * sends 1; any other code with a message sends 2 carrying that text; otherwise, or on any
	 * exception, it sends 5. isLoading is cleared afterwards so another submit is possible.
	 */
	private class ForumPostThread extends Thread{

		@Override
		public void run() {
			String baseUrl = Config.ADD_DOCTOR_TOPIC_URL;
			HttpPost httpPost = new HttpPost(baseUrl);	
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", content));
			Log.e("content", content);
			params.add(new BasicNameValuePair("fromAccountNo", mAccountNo));
			Log.e("fromAccountNo", mAccountNo);
			// Posts from this screen are always marked as from a doctor account, so the sender and
			// doctor account are the same login name.
			params.add(new BasicNameValuePair("fromAccountType", "doctor"));
			Log.e("fromAccountType", "doctor");
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			Log.e("doctorAccountNo", mAccountNo);
			params.add(new BasicNameValuePair("pic1", urls[0]));
			Log.e("pic1", urls[0] + "");
			params.add(new BasicNameValuePair("pic2", urls[1]));
			Log.e("pic2", urls[1] + "");
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				
				httpPost.setEntity(formEntiry);
				// 创建HttpClient
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// 获取返回的数据，并转换为字符串
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line is parsed, so the reply is read as one-line JSON.
				String str = br.readLine();
				boolean isSuccess = false;
				if(str != null){
					Log.e("收到发布主题返回值", str);
					JSONObject object = new JSONObject(str);
					if(object != null && object.has("errorCode")){						
						if(object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")){
							if(handler != null){
								handler.sendEmptyMessage(1);
							}
							isSuccess = true;
						}else{
							if(object.has("message")){
								String message = object.getString("message");
								if(message != null){
									Message msg = handler.obtainMessage(2);
									msg.obj = message;
									msg.sendToTarget();
									isSuccess = true;
								}
							}
						}
					}
				}
				// isSuccess here means the handler was sent a message the user sees; if not,
				// message 5 closes the dialog.
				if(!isSuccess){
					handler.sendEmptyMessage(5);
				}
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(5);
			}
		super.run();
		}	
	}

}
