/*
 * Turns a drawn signature into a JPEG in app-private storage, uploads it, then posts the returned
 * picture reference with the prescription id to a confirm endpoint, and hands the confirmed id and
 * order number back to the caller. The save click writes the file and starts uploadPic on a worker
 * thread; a successful upload starts ConfirmPrescriptionThread, which reads doctorSignPic set by
 * the upload thread. Both worker threads report through the handler with codes 1 (success), 2
 * (upload failed) or 3 (confirm failed), and each code dismisses the loading dialog on the main
 * thread.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.brirovik.doctor.config.Config;
import com.brirovik.util.FileUploadUtil;
import com.brirovik.view.DialogLoading;
import com.brirovik.view.SignaturePad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class SignatureActivity extends Activity implements View.OnClickListener {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private String patientPrescriptionId,doctorSignPic,orderNo;
    private Intent intent;
    private ImageView backIV;
    private DialogLoading dialog_load;
    /**
     * Created during construction on the main thread, so it runs on the main looper, which lets
     * the worker threads safely touch views and finish the activity through it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    dialog_load.dismiss();
                    // The launching intent is reused as the result; by now patientPrescriptionId
                    // holds the "result" value from the confirm response, not the value passed in.
                    intent.putExtra("patientPrescriptionId", patientPrescriptionId);
                    intent.putExtra("orderNo",orderNo);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                    break;
                case 2:
                    dialog_load.dismiss();
                    Toast.makeText(SignatureActivity.this, "图片上传失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    dialog_load.dismiss();
                    Toast.makeText(SignatureActivity.this, "提交失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);

        intent = getIntent();
        backIV=(ImageView)findViewById(R.id.toback);
        patientPrescriptionId=intent.getStringExtra("patientPrescriptionId");
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        dialog_load=new DialogLoading(this);
        // The callbacks read mSaveButton and mClearButton at call time, so those fields must be
        // assigned below before the pad reports a stroke or a clear.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }


            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });
        
        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        
        backIV.setOnClickListener(this);
        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                File photo_file = new File(getFilesDir()
            			+ "/brirovik/");
            	if (!photo_file.exists()) {
                    photo_file.mkdirs();
                }
            	// Any earlier signature file is removed so each save writes a fresh signature.jpg
            	// at the same path, which is also the name passed to the upload.
            	File photo=new File(photo_file,"signature.jpg");
            	photo.delete();
            	photo=new File(photo_file,"signature.jpg");
            	
                try {
                	// If compress returns false, no dialog is shown and nothing is uploaded; an
                	// IOException is only printed, so the user sees no message in either case.
                	boolean flag=saveBitmapToJPG(signatureBitmap,photo);
                	if (flag) {
                		dialog_load.show();
                		uploadPic(photo.getAbsolutePath());
					}
                	
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        });
    }
    
    private void uploadPic(final String path){
        new Thread(){
            @Override
            public void run() {
                boolean flag = false;
                try {
                    // Success requires a non-empty JSON body whose errorCode is "ACK" and whose
                    // "result" becomes doctorSignPic; a missing key throws into the catch and ends
                    // as message 2.
                    String String = FileUploadUtil
                            .uploadForumPicFile(
                                    Config.UPLOAD_PIC_URL + "?picType=doctorSign",
                                    path, "signature.jpg");
                     if (String != null
                            && !String.equals("")) {
                        Log.e("上传图片返回值",String);
                        JSONObject jsonObject = new JSONObject(String);
                        if (jsonObject != null
                                && jsonObject.getString("errorCode") != null
                                && jsonObject.getString("errorCode").equals(
                                        "ACK")) {
                            doctorSignPic=jsonObject.getString("result");
                            if (doctorSignPic != null) {
                                // flag is set before the confirm thread starts, so any later
                                // confirm failure reports message 3, not 2.
                                flag = true;          
                                new ConfirmPrescriptionThread().start();//确认处方
                            }
                        }
                    }else {
                        Log.e("上传图片返回值","为空");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!flag) {
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

	public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the directory already exists, so this log line appears on
        // every call after the first as well.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public boolean saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        FileOutputStream stream = new FileOutputStream(photo);
        // Quality 80 on the 0 to 100 JPEG scale; the return value is compress's own result and
        // decides whether an upload follows.
        boolean falg=bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.flush();
        stream.close();
        return falg;
    }

    /**
     * Only backIV is registered with this listener, so going back finishes without setResult and
     * the caller receives RESULT_CANCELED.
     */
    @Override
    public void onClick(View arg0) {
        finish();
    }
    
    private class ConfirmPrescriptionThread extends Thread{
		@Override
		public void run() {
			HttpPost httpPost=new HttpPost(Config.CONFIRM_PRESCRIPTION_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("patientPrescriptionId",patientPrescriptionId));
			Log.e("patientPrescriptionId", patientPrescriptionId);
			params.add(new BasicNameValuePair("doctorSignPic",doctorSignPic));
			Log.e("doctorSignPic",doctorSignPic);
			boolean flag = false;
			try {
				// Sends both ids as a UTF-8 form body; only the first line of the response is read
				// and parsed as JSON.
				HttpEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse httpResponse=httpClient.execute(httpPost);
				HttpEntity resentity=httpResponse.getEntity();
				InputStream is=resentity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				if (str != null && str.length() > 0) {
					Log.e("提交处方返回值",str);
					JSONObject jsonObject=new JSONObject(str);
					String errCode=jsonObject.getString("errorCode");
					// Success needs errorCode "ACK" plus "result" and "orderNo"; getString throws
					// if either is missing, which the catch turns into message 3.
					if (errCode!=null&&errCode.equals("ACK")) {
						patientPrescriptionId=jsonObject.getString("result");
						orderNo = jsonObject.getString("orderNo");
						 if(patientPrescriptionId!=null){
							 flag = true;
							 handler.sendEmptyMessage(1);
						 }
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!flag) {
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
    	
    }
}
