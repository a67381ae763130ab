/*
 * Lets the doctor create, rename, refill or delete one patient group, shown as a grid of member
 * avatars followed by a plus cell and a minus cell. Member edits are held as pending account lists
 * until save. Saving runs a chain of background threads: addPatientThread posts additions, handler
 * message 6 then starts deleteGroupMemberThread for removals or calls savePatient directly, and
 * savePatient rewrites the local rows and sends message 7 to close with RESULT_OK. Group members
 * are stored locally as Patient rows whose doctorAccountNo holds the group name, while the
 * doctor's full patient pool uses the login name there. Network and avatar threads hand their
 * results to the UI thread through the handler.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.model.PatientList;
import com.brirovik.model.Result;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.view.DialogSelect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements FinalDb.DbUpdateListener so that onUpgrade can add columns to the local Patient table
 * when the database version rises.
 */
public class PatientGroupMembersActivity extends BaseActivity implements FinalDb.DbUpdateListener{
	@ViewInject(id = R.id.chat_tv_tousername)
	private TextView mTitleTV;
	@ViewInject(id = R.id.group_name)
	private TextView mGroupNameET;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mSaveTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;
	private GridView mGridView;
	@ViewInject(click = "click", id = R.id.delete_group_btn)
	private Button mBtnDelete;
	private DialogSelect dialog;
	
	/**
	 * Members shown in the grid, in grid order. The adapter keeps this same list object, so after
	 * initView it must be changed in place (add, remove, clear/addAll), never reassigned.
	 */
	private List<Patient> list;
	private Context context;
	private MemberEditAdapter mAdapter;
	private Bitmap defaultIcon;
	private LayoutInflater inflater;
	/**
	 * Every local Patient row whose doctorAccountNo is the login name. Members chosen in the
	 * picker are looked up here by account number.
	 */
	private List<Patient> allPatientList;
	private String groupName;
	/**
	 * Group name as the server last knew it, or null for a group not yet saved. Comparing it with
	 * groupName reveals a rename. addPatientThread sets it to groupName after an ACK.
	 */
	private String oldGroupName;
	private SharedPreferences sharedata;
	private String mAccountNo;
    private FinalDb finalDb;
    /**
     * Accounts added since the last save and not yet sent.
     */
    private List<String> addAccountList;
    /**
     * Accounts removed since the last save. An account is never in both lists: removing a pending
     * add cancels that add, and re-adding a pending delete cancels that delete.
     */
    private List<String> deleteAccountList;
    /**
     * Account numbers of the current members, handed to EditPatientGroupActivity.
     */
    private ArrayList<String> patientAccounts;
    private HttpClient httpClient;
    /**
     * Set when a save or group delete starts, and never cleared in this class. While it is true,
     * grid taps, back, save and delete do nothing.
     */
    private Boolean isSaveCalled;
    /**
     * True while getPatientThread fetches the server member list. That thread clears it on success
     * and on failure.
     */
    private Boolean isUpdating;
    
	/**
	 * Runs on the UI thread. Messages 1 and 3 redraw the grid (after the member fetch and after an
	 * avatar download). Messages 2 and 7 close with RESULT_OK. Message 6 continues a save after
	 * addPatientThread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				setResult(RESULT_OK);
				finish();
				break;
			case 3:
				mAdapter.notifyDataSetChanged();
				break;
			case 6:// 保存到本地数据库
				// Message 6 is sent only by addPatientThread. An empty name shows a toast and
				// leaves the screen open.
				if(groupName == null || groupName.equals("")) {
					Toast.makeText(PatientGroupMembersActivity.this,
							"分组名不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// Removals still pending go to the server first; deleteGroupMemberThread calls
					// savePatient itself when it is done.
					if(deleteAccountList.size()>0)
						new deleteGroupMemberThread().start();
					else
						savePatient();
				}
				break;
			case 7:
				setResult(RESULT_OK);
				finish();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_patient_group_members);

		// A group name in the intent means an existing group opened from the group list. Without
		// one, a new group is being created, optionally seeded with one patient.
		groupName = getIntent().getStringExtra("groupName");
		if (groupName != null) {
			mGroupNameET.setText(groupName);
			mTitleTV.setText("分组成员");
			oldGroupName = groupName;
		} else
			mGroupNameET.setHint("请设置分组名称");
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		// Opens the local store at version 2 with this activity as its update listener, so
		// onUpgrade can run.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db", true,2,this);
    	allPatientList = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"+escapeSql(mAccountNo)+"'");
    	list = new ArrayList<Patient>();
    	addAccountList = new ArrayList<String>();
    	deleteAccountList = new ArrayList<String>();
    	patientAccounts = new ArrayList<String>();
    	
    	mGridView = (GridView)findViewById(R.id.gridview);
		defaultIcon = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.patient_default_icon);
		
		httpClient = new DefaultHttpClient();
		isUpdating = false;
		synchronized(list){
			// The fetch starts first, but its result is posted back to the UI thread, so it lands
			// after onCreate returns. By then list holds the cached members and initView has
			// handed it to the adapter.
			if(groupName != null){ //从分组列表进入
				isUpdating = true;
				new getPatientThread().start();
				try {
					// Cached members of this group: the rows savePatient stored under the group
					// name.
					list = finalDb.findAllByWhere(Patient.class,
							"doctorAccountNo='"+escapeSql(groupName)+"'");
				} catch(Exception e){
					e.printStackTrace();
				}
				
			} else {
				Patient patient = (Patient)getIntent().getSerializableExtra("patient");
				if(patient != null) {
					Log.e("从Intent得到Paitent	", patient.getAccountNo());
					// A patient passed in is counted as a pending add, so the first save sends it
					// to the server.
					list.add(patient);
					patientAccounts.add(patient.getAccountNo());
					addAccountList.add(patient.getAccountNo());
				}
			}
			Log.e("listsize",list.size()+"");
			initView();
		}
    	
		isSaveCalled = false;
		
		// Tracks the trimmed name on every edit. The setText above runs before this listener is
		// attached, so opening an existing group does not touch the save button.
		mGroupNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				groupName = s.toString().trim();
				if(groupName == null || groupName.equals("")) {
					mSaveTV.setVisibility(View.GONE);
				}else {
					// Save is shown only when something differs from the server: a new group, a
					// changed name, or a pending add or delete. Example: for group "A" with no
					// edits, typing "A " trims back to "A", and the button stays hidden.
					if(oldGroupName!=null&&oldGroupName.equals(groupName)&&addAccountList.size()==0&&deleteAccountList.size()==0){
						mSaveTV.setVisibility(View.GONE);
					}else{
						mSaveTV.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	private void initView() {
		mAdapter = new MemberEditAdapter(list);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(!isSaveCalled) {
					// Cell positions: 0 to size-1 are members, size is the plus cell and size+1 is
					// the minus cell. With no members the grid has only the plus cell at 0, which
					// also equals list.size().
					if (position == list.size()) {
						Intent intent = new Intent();
						intent.setClass(PatientGroupMembersActivity.this.context,
								EditPatientGroupActivity.class);
						intent.putStringArrayListExtra("patientAccounts", patientAccounts);
						// The result returns through onActivityResult, which does not check the
						// request code.
						startActivityForResult(intent, 1);
					}else if (position == list.size() + 1) {
						// The minus cell toggles delete mode. In delete mode every member cell
						// shows its delete icon and a tap removes that member.
						mAdapter.switchDelete();
						mAdapter.notifyDataSetChanged();
					}else if(mAdapter.getDeletingItem()) {
						if (list.get(position) != null) {
							String account = list.get(position).getAccountNo();
							if (account != null && !account.equals("")) {
								// Removing a member added since the last save just cancels the
								// add; otherwise the member becomes a pending delete.
								if (addAccountList.contains(account))
									addAccountList.remove(account);
								else
									deleteAccountList.add(account);
								patientAccounts.remove(account);
							}
							
							list.remove(position);
							if (groupName != null && !groupName.equals("")) {
								// Same visibility rule as in the name watcher, re-evaluated
								// because the pending lists just changed.
								if(oldGroupName==null||!oldGroupName.equals(groupName)||addAccountList.size()!=0||deleteAccountList.size()!=0){
									mSaveTV.setVisibility(View.VISIBLE);
								}else{
									mSaveTV.setVisibility(View.GONE);
								}
							} else
								mSaveTV.setVisibility(View.GONE);
							mAdapter.notifyDataSetChanged();
						}
					} else {
						if (list.get(position) != null) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("patient",
									(Serializable) list.get(position));
							intent.putExtras(bundle);
							// Opens the patient detail screen through an implicit intent action;
							// no result is expected.
							intent.setAction("com.brirovik.doctor.activity.patient");
							startActivity(intent);
						}
					}
				}
			}
		});
	}
	
	public void click(View v) {
		switch(v.getId()) {
		case R.id.toback:
			if(!isSaveCalled){
				// A visible save button means there are unsaved edits, so the user is asked before
				// leaving.
				if (mSaveTV.getVisibility() == View.VISIBLE)
					showExitDialog();
				else
					finish();
			}
			break;
		case R.id.save_tv:
			if(!isSaveCalled && !isUpdating){ // not while the members load
				isSaveCalled = true;
				if (groupName != null && !groupName.equals("")) {
					// Additions, or a brand-new group with no pending removals, go through
					// addPatientThread, which continues via message 6. Example: renaming "A" to
					// "B" with no member edits skips it and runs deleteGroupMemberThread with no
					// accounts, carrying both names.
					if (addAccountList.size()>0||(deleteAccountList.size()==0&&oldGroupName==null)) {
						new addPatientThread().start();
					}else{
						if (deleteAccountList.size()>0||oldGroupName==null||!groupName.equals(oldGroupName)) {
							new deleteGroupMemberThread().start();
						} else
							savePatient();
					}
				}
			}
			break;
		case R.id.delete_group_btn:
			if(!isSaveCalled){
				isSaveCalled = true;
				// The local rows are cleared at once. A saved group's screen closes when
				// deleteGroupThread gets ACK; a never-saved group's (oldGroupName null) at once.
				new Thread(){
					public void run() {
						finalDb.deleteByWhere(Patient.class, "doctorAccountNo='"+escapeSql(oldGroupName)+"'");
						super.run();
					};
				}.start();
				// deleteGroupThread needs the saved name. A group that was never saved has nothing
				// on the server, so the screen closes at once.
				if(oldGroupName!=null){
					new deleteGroupThread().start();
				}else {
					finish();
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a non-empty "addedPatient" list changes anything. Patients are
		// matched from allPatientList, so an account not stored locally is tracked in the account
		// lists but gets no grid cell.
		if(resultCode == RESULT_OK) {
			ArrayList<String> accounts =
					data.getStringArrayListExtra("addedPatient");
			if (accounts!=null&&accounts.size()>0) {
				for(Patient p : allPatientList) {
					if(p.getAccountNo() != null &&
							accounts.contains(p.getAccountNo()))
						list.add(p);
				}
				patientAccounts.addAll(accounts);
				mAdapter.notifyDataSetChanged();
				for(String str : accounts) {
					// Re-adding a patient removed since the last save cancels that removal instead
					// of queuing an add.
					if(deleteAccountList.contains(str)) {
						deleteAccountList.remove(str);
					} 
					else
						addAccountList.add(str);
				}
				if (groupName != null && !groupName.equals("")) {
					if(oldGroupName==null||!oldGroupName.equals(groupName)||addAccountList.size()!=0||deleteAccountList.size()!=0){
						mSaveTV.setVisibility(View.VISIBLE);
					}else{
						mSaveTV.setVisibility(View.GONE);
					}
				} else
					mSaveTV.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Serves the grid from the activity's member list plus two control cells. It holds a
	 * delete-mode flag that member cells read on each redraw.
	 */
	private class MemberEditAdapter extends BaseAdapter {
		private List<Patient> mList;
		private ViewHolder viewHolder;
		private boolean deletingItem;
		
		MemberEditAdapter(List<Patient> list) {
			this.mList = list;
			inflater = LayoutInflater.from(context);
			deletingItem = false;
		}
		
		@Override
		public int getCount() {
			// Example: 3 members give 5 cells (3 members, plus, minus). Zero members or a null
			// list give 1 cell, the plus.
			return (mList == null || mList.size() == 0) ? 1 : mList.size() + 2;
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
			int type = 0;
			// Type 1 for member cells and 0 for the plus and minus cells, so the grid recycles
			// each kind of view only into its own kind.
			if(mList != null && mList.size() != 0 && position < mList.size()) {
				type = 1;
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * Only flips the flag; the caller must call notifyDataSetChanged to show or hide the
		 * delete icons.
		 */
		public void switchDelete() {
			deletingItem = !deletingItem;
		}
		
		public boolean getDeletingItem() {
			return deletingItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The empty case falls in here too, so with no members position 0 draws the plus cell.
			if (mList == null || mList.size() == 0 || position == mList.size()) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adaptor_patient_group_member_edit,
							null);
					viewHolder = new ViewHolder();
					viewHolder.iconImageView = (ImageView) convertView
							.findViewById(R.id.iv_main_item_icon);
					convertView.setTag(viewHolder);
					// This extra tag marks the view as a control cell; the member branch below
					// inflates a fresh view when it finds this tag.
					convertView.setTag(R.id.save_tv, 1);
				} else
					viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.iconImageView.setImageResource(R.drawable.plus);
			}else if(position == mList.size() + 1) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adaptor_patient_group_member_edit,
							null);
					viewHolder = new ViewHolder();
					viewHolder.iconImageView = (ImageView) convertView
							.findViewById(R.id.iv_main_item_icon);
					convertView.setTag(viewHolder);
					convertView.setTag(R.id.save_tv, 1);
				} else
					viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.iconImageView.setImageResource(R.drawable.minus);
			} else {
				Patient p = mList.get(position);
				// A recycled control cell lacks the name and delete views, so it is replaced
				// rather than reused.
				if (convertView == null || convertView.getTag(R.id.save_tv) != null) {
					convertView = inflater.inflate(
							R.layout.adaptor_patient_group_member,
							null);
					viewHolder = new ViewHolder();
					viewHolder.nameTextView = (TextView) convertView
							.findViewById(R.id.tv_main_item_name);
					viewHolder.iconImageView = (ImageView) convertView
							.findViewById(R.id.iv_main_item_icon);
					viewHolder.deleteIcon = (ImageView) convertView
							.findViewById(R.id.delete_icon);
					convertView.setTag(viewHolder);
				} else
					viewHolder = (ViewHolder) convertView.getTag();
				if(deletingItem)
					viewHolder.deleteIcon.setVisibility(View.VISIBLE);
				else
					viewHolder.deleteIcon.setVisibility(View.GONE);
				if (p != null) {
					if (p.getPic() != null && !p.getPic().equals("")) {
						// Avatar files are cached on external storage, one per account, and the
						// directory is created on first use.
						String iconFileDir = Environment
								.getExternalStorageDirectory()
								+ "/brirovik/account/icon/";
						File iconDir = new File(iconFileDir);

						if (!iconDir.exists())
							iconDir.mkdirs();

						String fileName = p.getPic();
						// Keeps the extension of the picture name, dot included. Example: account
						// p01 with picture "a/b.jpg" is cached as p01.jpg in the icon directory.
						String format = fileName.substring(fileName
								.lastIndexOf("."));
						String iconFilePath = iconFileDir + File.separator
								+ p.getAccountNo() + format;
						// 取得待下载图片的URL
						String patientPic = null;
						patientPic = p.getPic();
						String url = null;
						// 图片路径不含"/"时，补全为完整地址
						if (patientPic.indexOf("/") < 0) {
							url = Config.IMAGE_URL + "/media/account/"
									+ patientPic;
						} else
							url = Config.IMAGE_URL + patientPic;

						File iconFile = new File(iconFilePath);
						// Lookup order: the memory cache by account, then the file on disk (loaded
						// into the cache), then the default icon while a download runs. The
						// downloading check keeps to one thread per URL across repeated redraws.
						if (ImageCache.getInstance().getBitmap(p.getAccountNo()) != null) {
							viewHolder.iconImageView
									.setImageBitmap(ImageCache.getInstance()
											.getBitmap(p.getAccountNo()));
						} else if (iconFile.exists()) {
							ImageCache.getInstance().save(
									p.getAccountNo(),
									BitmapUtil.getBitmap(iconFilePath));
							viewHolder.iconImageView
									.setImageBitmap(ImageCache.getInstance()
											.getBitmap(p.getAccountNo()));
						} else {
							viewHolder.iconImageView.setImageBitmap(defaultIcon);
							if (!ImageCache.getInstance().isDownloading(url)) {
								ImageCache.getInstance().addDownloadingUrl(url);
								DownloadPicThread downloadPicThread = new DownloadPicThread(
										p.getAccountNo(), url, iconFilePath);
								downloadPicThread.start();
							}
						}
					} else
						viewHolder.iconImageView.setImageBitmap(defaultIcon);

					viewHolder.nameTextView.setText(p.getFullName());
				}
			}
			return convertView;
		}
	}
	
	private class ViewHolder {
		ImageView iconImageView = null;
		ImageView deleteIcon = null;
		TextView nameTextView = null;
	}
	
	/**
	 * Fetches one avatar, keeps it in the memory cache under the account, and then writes it to
	 * the disk path as PNG.
	 */
	private class DownloadPicThread extends Thread {
		private String account;
		private String url;
		private String filePath;

		public DownloadPicThread(String account, String url, String filePath) {
			this.account = account;
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			InputStream is = null;
			Bitmap bm = null;
			try {
				is = new URL(url).openStream();
				bm = BitmapFactory.decodeStream(is);
				is.close();
				// If either side exceeds 250 px, the image is scaled to a fixed 144x144 without
				// keeping its aspect ratio: 300x200 becomes 144x144, while 250x250 stays as it is.
				if (bm.getWidth() > 250 || bm.getHeight() > 250) {
					Bitmap tempBitmap = Bitmap.createScaledBitmap(bm, 144, 144,
							true);
					bm.recycle();
					bm = tempBitmap;
				}
				ImageCache.getInstance().save(account, bm);

			} catch (Exception e) {
				// The failure is recorded in ImageCache against this URL.
				ImageCache.getInstance().recordDownloadFailure(url);
				e.printStackTrace();
			}
			// The grid redraws whether or not the download worked. A new bitmap shows from the
			// memory cache before the disk write below finishes.
			handler.sendEmptyMessage(3);
			setPriority(Thread.MIN_PRIORITY);
			Thread.yield();
			if (bm != null) {
				File file = new File(filePath);
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}
	
	/**
	 * Replaces the shown members with the server's list for groupName and re-applies the pending
	 * edits on top.
	 */
	private class getPatientThread extends Thread {
		@Override
		public void run() {
			/** 联网获取分组患者列表 */
			HttpPost httpPost;
			httpPost = new HttpPost(Config.GET_PATIENT_GROUP_MEMBERS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			params.add(new BasicNameValuePair("tagName", groupName));
			Log.e(mAccountNo, groupName);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response body is parsed as JSON.
				String str = br.readLine();
				Log.e("收到分组患者列表", String.valueOf(str));
				Gson gson = new Gson();
				PatientList patientList = gson.fromJson(str,
						PatientList.class);
				// A missing, non-ACK or empty reply leaves the locally cached members on screen.
				if(patientList!=null && patientList.getErrorCode()!=null && "ACK".equals(patientList.getErrorCode())){
					Log.e("PatientList", "ACK");
					final List<Patient> templist = patientList.getPatients();
					if(templist!=null&&templist.size()>0){
						// the list and the pending edits change on the UI thread, which the grid and taps read them on
						handler.post(new Runnable() {
							public void run() {
								synchronized (list) {
									list.clear();
									list.addAll(templist);
									// Adds and deletes made before the reply arrived are replayed
									// over the server list so they are not lost.
									if(addAccountList.size()>0) {
										for(Patient p : allPatientList) {
											if(p.getAccountNo() != null &&
													addAccountList.contains(p.getAccountNo()))
												list.add(p);
										}
									}
									if(deleteAccountList.size()>0) {
										for(Patient p : allPatientList) {
											if(p.getAccountNo() != null &&
													deleteAccountList.contains(p.getAccountNo()))
												list.remove(p);
										}
									}

									handler.sendEmptyMessage(1);
								}
								// Each member account is appended to patientAccounts, which
								// onCreate left empty for an existing group.
								for(Patient p : list) {
									patientAccounts.add(p.getAccountNo());
								}
								Log.e("PatientList",list.size()+"");
							}
						});
					}
				}
				// Cleared on every path, so the save button works again even after a failed fetch.
				isUpdating = false;
			} catch (Exception e1) {
				e1.printStackTrace();
				isUpdating = false;
			}
			super.run();
		}
	}
	
	/**
	 * Posts the pending additions and the current name, plus the old name for an existing group.
	 * Each account is sent as its own patientAccountNos field.
	 */
	private class addPatientThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.ADD_PATIENT_GROUP);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			params.add(new BasicNameValuePair("tagName", groupName));
			if(oldGroupName!=null){
				params.add(new BasicNameValuePair("oldTagName", oldGroupName));
				Log.e("addPatientThread", "oldTagName/"+oldGroupName);
			}
			// The request is built from a copy, and on ACK exactly that copy is removed from
			// addAccountList.
			final List<String> tempList = new ArrayList<String>(addAccountList);
			for(String str : tempList) {
				params.add(new BasicNameValuePair("patientAccountNos", str));
				Log.e("patientAccountNos", str);
			}
			Log.e(mAccountNo, groupName);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				Log.e("收到新增患者分组返回值", str);
				Gson gson = new Gson();
				Result result = gson.fromJson(
						str,
						Result.class);
				if(result!=null && result.getErrorCode()!=null && "ACK".equals(result.getErrorCode())){
					patientAccounts.addAll(tempList);
					addAccountList.removeAll(tempList);
					// After an ACK the server knows the group as groupName, so
					// deleteGroupMemberThread then sends that name as oldTagName too.
					oldGroupName = groupName;
				}
				isUpdating = false;
				// Message 6 goes out after success or failure alike, so the save chain always
				// reaches the local write.
				if(isSaveCalled)
					handler.sendEmptyMessage(6);
			} catch (Exception e1) {
				e1.printStackTrace();
				isUpdating = false;
				if(isSaveCalled)
					handler.sendEmptyMessage(6);
			}
			super.run();
		}
	}
	
	/**
	 * Posts the pending removals (none for a bare rename) with the current and old names. It then
	 * runs savePatient on every path; the reply is logged but not checked.
	 */
	private class deleteGroupMemberThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.DELETE_PATIENT_GROUP_MEMBERS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			params.add(new BasicNameValuePair("tagName", groupName));
			if(oldGroupName!=null){
				Log.e("oldTagName", oldGroupName);
				params.add(new BasicNameValuePair("oldTagName", oldGroupName));
			}
			List<String> tempAccountList = new ArrayList<String>(deleteAccountList);
			for(String str : tempAccountList) {
				params.add(new BasicNameValuePair("patientAccountNos", str));
				Log.e("patientAccountNos", str);
			}
			Log.e(mAccountNo, groupName);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				Log.e("删除分组返回值", str);
				savePatient();
			} catch (Exception e1) {
				e1.printStackTrace();
				savePatient();
			}
			super.run();
		}
	}
	
	/**
	 * Asks the server to drop the whole group under its saved name. Only an ACK sends message 7 to
	 * close the screen; every other outcome is only logged.
	 */
	private class deleteGroupThread extends Thread {
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.DELETE_PATIENT_GROUP);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", mAccountNo));
			// 传原分组名
			params.add(new BasicNameValuePair("tagName", oldGroupName));
			Log.e(mAccountNo, oldGroupName);
			try {
				Result result;
				HttpClient httpClient = new DefaultHttpClient();
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				Log.e("删除分组返回值", str);
				Gson gson = new Gson();
				result = gson.fromJson(
						str,
						Result.class);
				if(result!=null && result.getErrorCode()!=null && "ACK".equals(result.getErrorCode()))
					handler.sendEmptyMessage(7);
			} catch (JsonSyntaxException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * btn_true saves with the same branching as the save button, but without the isUpdating check.
	 * btn_false leaves with RESULT_OK and discards the edits.
	 */
	private void showExitDialog() {
		dialog = new DialogSelect(context, "是否保存所做的更改", "提示", null, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_true:
							dialog.dismiss();
							if(!isSaveCalled){
								isSaveCalled = true;
								if (groupName != null && !groupName.equals("")) {
									if (addAccountList.size()>0||(deleteAccountList.size()==0&&oldGroupName==null)) {
										new addPatientThread().start();
									}else{
										if (deleteAccountList.size()>0||oldGroupName==null||!groupName.equals(oldGroupName)) {
											new deleteGroupMemberThread().start();
										} else
											savePatient();
									}
								}
							}
							
							break;
						case R.id.btn_false:
							dialog.dismiss();
							setResult(RESULT_OK);
							finish();
							break;
						}
					}
				});
		dialog.show();
	}
	/**
	 * Rewrites the local copy of the group: all rows under groupName are deleted, then each shown
	 * member is saved with groupName as its doctorAccountNo, and message 7 closes the screen. The
	 * Patient objects in list are themselves modified by setDoctorAccountNo.
	 */
	private void savePatient() {
		new Thread(){
			public void run() {
				finalDb.deleteByWhere(Patient.class, "doctorAccountNo='"+escapeSql(groupName)+"'");
				for(Patient p : list) {
					p.setDoctorAccountNo(groupName);
					finalDb.save(p);
				}
				handler.sendEmptyMessage(7);
				super.run();
			}
		}.start();
	}
	// 转义where条件中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote for use inside a quoted SQL literal, so O'Neil becomes
		// O''Neil; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * FinalDb upgrade callback that adds the pingyin and pingyinOrderNo columns to the Patient
	 * table when they are missing. The limit 0 query reads only the column names. Each column is
	 * checked on its own, so a table that has only one of them still gets the other.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {  
			  Cursor cursor = db.rawQuery( "SELECT * FROM com_brirovik_model_Patient limit 0", null );  
			  if ( cursor != null ) {  
				  int pingyinIndex = cursor.getColumnIndex("pingyin");  
				  if ( pingyinIndex == -1 ) { // 不存在column  
					  String sql = "alter table com_brirovik_model_Patient add pingyin varchar(50)";  
					  db.execSQL(sql);  
				  }   
				  int pingyinOrderNoIndex = cursor.getColumnIndex("pingyinOrderNo");  
				  if ( pingyinOrderNoIndex == -1 ) { // 不存在column  
					  String sql = "alter table com_brirovik_model_Patient add pingyinOrderNo integer";  
					  db.execSQL(sql);  
				  }
			  }   
		} catch (SQLException e) {
			e.printStackTrace();
		}   
	}
}
