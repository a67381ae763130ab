/*
 * Edits the drug list of one prescription: existing items can be loaded from the server, typed
 * text searches for drugs, and a tapped search hit is added to the list. Network calls run on
 * short-lived threads that parse the first response line as JSON and post to the handler with
 * codes 1, 2, 3 and 5, so the shared lists and adapters are only touched on the main thread.
 * Saving either asks for a name and stores the list as a common prescription, or forwards the list
 * to PrescribeConfirmActivity and relays that screen's result back to the caller.
 */
package com.brirovik.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirovik.doctor.adapter.PrescribeAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Drug;
import com.brirovik.util.JsonUtil;
import com.brirovik.view.HorizontalListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处方调整界面
 * @see PrescribeAdapter
 * @see Drug
 */
public class PrescribeAdjustActivity extends BaseActivity implements OnClickListener {
	
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe; // 处方药品显示ListView
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug; // 搜索药品后的匹配列表
	
	private PrescribeAdapter mPrescribeAdapter; // 处方药品就诊Adapter
	/**
	 * Row adapter for the horizontal search-result list, built over mDrugList.
	 */
	private DrugAdapter mDrugAdapter; // 搜索匹配到的药品Adapter
	
	private List<Drug> mDrugList; // 搜索匹配到的药品集合
	private List<Drug> mPrescribeList; // 当前植意开出的或已开的处方药品集合
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(id = R.id.title)
	private TextView titleTV;
	
	
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET; // 搜索处方药品输入框
	
	/**
	 * Runs on the main thread and receives the worker threads' results: 1 is loaded prescription
	 * items, 2 is search hits, 3 is the saved common prescription's id, and 5 is a server error
	 * text.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					// Clear plus addAll changes the contents in place, so mPrescribeList stays the
					// same object that was handed to the prescription adapter.
					mPrescribeList.clear();
					mPrescribeList.addAll((List<Drug>)msg.obj);
				}
				mPrescribeAdapter.notifyDataSetChanged();
				break;
			case 2:
				if (msg.obj != null) {
					List<Drug> tempList = (List<Drug>)msg.obj;
					mDrugList.clear();
					// An empty result list still clears the old hits here, so a search with no
					// matches empties the strip.
					mDrugList.addAll(tempList);
					mDrugAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				// Returns the new id and the name typed in the save dialog to the caller, then
				// closes the screen.
				Intent intent = new Intent();
				String prescriptionId = (String)msg.obj;
				intent.putExtra("id", prescriptionId);
				intent.putExtra("name", prescriptionName);
				setResult(RESULT_OK, intent);
				PrescribeAdjustActivity.this.finish();
				break;
			case 5:
				if (msg.obj instanceof String) {
					String errorMsg = (String)msg.obj;
					if (errorMsg != null && errorMsg.length() > 0) {
						Toast.makeText(PrescribeAdjustActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		};
	};
		
	// 接收传过来的数据
	private boolean isNew; // 是否是新建处方
	private String drugType; // 药品类型[中药ZY 颗粒剂KLJ 中成药及西药ZCY]
	private String prescriptionName;
	/**
	 * The intent that launched this screen; save reuses it, so its extras travel on to the
	 * confirmation screen.
	 */
	private Intent intent;
	private String patientAccountNo; 
	private String doctorAccountNo;
	private String prescriptionId;
	private boolean addCommon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_adjust);
		intent = getIntent();
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		// The title depends on isNew and drugType; for example, a new ZCY prescription matches no
		// branch and keeps the layout's title.
		if (isNew) {
			if (drugType.equals("ZY")) {
				titleTV.setText("新建中药处方");
			} else if (drugType.equals("KLJ")) {
				titleTV.setText("新建颗粒剂处方");
			}
		} else {
			if (drugType != null) {
				if (drugType.equals("ZY")) {
					titleTV.setText("中药开方");
				} else if (drugType.equals("KLJ")) {
					titleTV.setText("颗粒剂开方");
				} else if (drugType.equals("ZCY")) {
					titleTV.setText("中成药及西药开方");
				}
			}
		}
		// 获取此时页面上的已开处方药品集合
		mPrescribeList = (List<Drug>)getIntent().getSerializableExtra("list");
		// The caller may pass no list, so an empty one is used and the save checks still have
		// something to iterate.
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		// 若是已有处方，获取药品明细
		if (!isNew && prescriptionId != null && prescriptionId.length() > 0) {
			new GetPrescriptionDetailThread().start();
		}
		// 初始化搜索匹配药品集合
		mDrugList = new ArrayList<Drug>();
		initView();
	}


	/**
	 * 初始化控件
	 * 给页面上控件设置适配器，并添加监听事件
	 */
	private void initView() {
		// 给下面的搜索匹配药品横向ListView设置适配器，并添加单击事件
		mDrugAdapter = new DrugAdapter(this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);
		mListViewDrug.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 当单击某个药品项，则判断已开处方中是否已经包含该项，若没有，则添加至已开处方中
				Drug drug = mDrugList.get(position);
				// Each drug id may appear only once; tapping a drug that is already prescribed
				// changes nothing.
				boolean exists = false;
				for (Drug d : mPrescribeList) {
					if (drug.getDrugId() == d.getDrugId()) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					mPrescribeList.add(drug);
					mPrescribeAdapter.notifyDataSetChanged();
					// Scrolls to the new row when it is off screen, e.g. with 5 rows and last
					// visible position 3, selection moves to position 4.
					if (mListViewPrescribe.getLastVisiblePosition() < mPrescribeList.size() - 1) {
						mListViewPrescribe.setSelection(mPrescribeList.size() - 1);
					}
				}
			}
		});
		// 给上面的已开处方ListView设置适配器，并添加触摸事件
		if (drugType != null && drugType.equals("ZY")) {
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList, true);
		} else {
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList, false);
		}
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		mListViewPrescribe.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger lift, the adapter's focus flag is cleared and rows redrawn; returning
				// false leaves the touch to the ListView so scrolling still works.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mPrescribeAdapter.setFocused(false);
					mPrescribeAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		// 给搜索药品输入框设置监听事件
		mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Clearing the text fires afterTextChanged with an empty string, which also
					// empties the search results.
					mSearchET.setText("");
					mPrescribeAdapter.setFocused(false);
					mPrescribeAdapter.notifyDataSetChanged();
				}
			}
		});
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString().trim(); // 获取输入的字符串
				// A search needs at least two characters after trimming: " a " trims to "a" and
				// only clears the hits, while "ab" starts a SearchDrugThread.
				if (str.length() > 1) {
					// 当输入长度达到两个时，开始执行搜索
					new SearchDrugThread(str).start();
				} else {
					mDrugList.clear(); // 当输入不足两个字符时清空集合
					mDrugAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * 搜索匹配的药品列表项适配器
	 * @see Drug
	 */
	private class DrugAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<Drug> drugList;
		private Context context;
		
		DrugAdapter(Context context, List<Drug> list) {
			this.drugList = list;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}
		@Override
		public int getCount() {
			return drugList != null ? drugList.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			// Returns null for a position past the end of the list instead of throwing.
			return position < drugList.size() ? drugList.get(position) : null;
		}
		@Override
		public long getItemId(int position) {
			// Rows have no ids; OnItemClickListener reads the drug by position from mDrugList.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call and shows only the drug name.
			View view = inflater.inflate(R.layout.adapter_drug, null);
			TextView text = (TextView)view.findViewById(R.id.text);
			text.setText(drugList.get(position).getDrugName());
			return view;
		}
	}
	
	/**
	 * 返回与保存按钮点击事件
	 */
	public void click(View v) {
		// Back closes without setting a result; save validates the list and then takes one of two
		// paths.
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save:
			// 检查每一味药的数量是否为空
			for (Drug drug : mPrescribeList) {
				// Any drug with quantity 0 stops the save with a toast, before either save path
				// runs.
				if (drug.getQty() == 0) {
					Toast.makeText(this, "请输入每一味药的数量", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Only a new prescription opened with addCommon is stored on the server as a named
			// common prescription; every other case goes to the confirmation screen.
			if (isNew && addCommon) { // 若保存该处方，则弹出对话框填写处方名称，保存到服务器
				final EditText text = new EditText(this);
				text.setBackgroundResource(R.drawable.shape_gray_stroke);
				new AlertDialog.Builder(this).setTitle("请输入处方名称").setView(text)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An empty or blank name shows a toast and sends nothing, but the
								// dialog closes in both cases.
								prescriptionName = text.getText().toString().trim();
								if (prescriptionName == null || prescriptionName.length() <= 0) {
									Toast.makeText(PrescribeAdjustActivity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
								} else {
									new AddPrescriptionThread().start();
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				// The empty-list check applies only to the confirmation path.
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				// Both the JSON form and the list itself are passed, along with the extras the
				// launching intent already carried.
				intent.putExtra("list", (Serializable)mPrescribeList);
				intent.setClass(this, PrescribeConfirmActivity.class);
				// Request code 27 is matched in onActivityResult to pass the confirmation result
				// back up.
				startActivityForResult(intent, 27);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request 1 carries a new frequency text under "content"; the value read as drugId is
			// compared with each drug's indexOf position, and the first drug that matches receives
			// the new opt.
			if (requestCode == 1 && data != null) {
				// 处理已开处方服药频率
				int drugId = data.getIntExtra("drugId", 0);
				String opt = data.getStringExtra("content");
				if (opt != null) {
					for (Drug drug : mPrescribeList) {
						if (mPrescribeList.indexOf(drug) == drugId) {
							drug.setOpt(opt);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 27) {
				// Passes the confirmation screen's data unchanged to this screen's caller and
				// closes.
				setResult(RESULT_OK, data);
				this.finish();
			}
		} else if (resultCode == 51) {
			intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			intent.putExtra("remark", data.getStringExtra("remark"));
			intent.putExtra("usage", data.getStringExtra("usage"));
			intent.putExtra("dosage", data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName", data.getStringExtra("prescriptionName"));
		}
	}

	/**
	 * 根据药品名称搜索药品的线程
	 */
	private class SearchDrugThread extends Thread {
		
		private String searchStr;
		SearchDrugThread(String str) {
			searchStr = str;
		}
		@Override
		public void run() {
			// Posts drugType and the search text as a UTF-8 form and reads only the first line of
			// the response.
			HttpPost post = new HttpPost(Config.SEARCH_DRUG_URL);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			list.add(new BasicNameValuePair("drugName", searchStr));
			Log.e("drugName", searchStr);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(list, "utf-8");
				post.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String str = reader.readLine();
				if (str != null && str.length() > 0) {
					Log.e("获取药品搜索返回值", str);
					JSONObject object = new JSONObject(str);
					String errorCode = object.getString("errorCode");
					// Nothing is posted unless errorCode is ACK, so a rejected search leaves the
					// current hits shown.
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray array = object.getJSONArray("drugs");
						LinkedList<Drug> tempList = new LinkedList<Drug>();
						int n = array.length();
						if (n > 0) {
							for (int i=0; i<n; i++) {
								JSONObject drugObject = array.getJSONObject(i);
								if (drugObject != null) {
									Drug drug = new Drug();
									// For KLJ, the server's spec field becomes the drug's opt;
									// other types, or a missing spec, get the default label.
									if (drugType != null && drugType.equals("KLJ") && drugObject.has("spec")) { // 颗粒剂存取服药频率
										drug.setOpt(drugObject.getString("spec"));
									} else {
										drug.setOpt("常规");
									}
									drug.setDrugId(drugObject.getInt("drugId"));
									drug.setDrugName(drugObject.getString("name"));
									drug.setUnit(drugObject.getString("unit"));
									tempList.add(drug);
								}
							}
						}
						// Sent even when the array is empty, which clears the result strip.
						Message msg = handler.obtainMessage(2);
						msg.obj = tempList;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}

	/**
	 * 获取处方药品明细线程
	 */
	private class GetPrescriptionDetailThread extends Thread {

		@Override
		public void run() {
			HttpPost post = new HttpPost(Config.GET_PRESCRIPTION_DETAIL);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// Asks for the items of the prescription id given in the launching intent.
			list.add(new BasicNameValuePair("prescriptionId", prescriptionId));
			Log.e("prescriptionId", prescriptionId);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(list, "utf-8");
				post.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String str = reader.readLine();
				if (str != null && str.length() > 0) {
					Log.e("获取处方药品明细返回值", str);
					JSONObject object = new JSONObject(str);
					String errCode = object.getString("errorCode");
					if (errCode != null && errCode.equals("ACK")) {
						// Items are read from prescription.items and, unlike search hits, also
						// carry itemId and qty.
						object = object.getJSONObject("prescription");						
						JSONArray array = object.getJSONArray("items");
						List<Drug> tempList = new ArrayList<Drug>();
						int n = array.length();
						if (n > 0) {
							for (int i=0; i<n; i++) {
								JSONObject drugObject = array.getJSONObject(i);							
								if (drugObject != null) {
									Drug drug = new Drug();
									drug.setItemId(drugObject.getInt("itemId"));
									drug.setDrugId(drugObject.getInt("drugId"));
									drug.setDrugName(drugObject.getString("drugName"));
									if (drugType != null && drugType.equals("KLJ") && drugObject.has("spec")) { // 颗粒剂存取服药频率
										drug.setOpt(drugObject.getString("spec"));
									} else {
										drug.setOpt("常规");
									}
									drug.setUnit(drugObject.getString("unit"));
									drug.setQty(drugObject.getInt("qty"));
									tempList.add(drug);
								}
							}
						}
						// Code 1 replaces the whole prescription list with these items.
						handler.obtainMessage(1, tempList).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
		
	}

	/**
	 * 添加常用方线程
	 */
	private class AddPrescriptionThread extends Thread {

		@Override
		public void run() {
			// Sends the drug type, both account numbers, the typed name and the list's JSON as one
			// UTF-8 form.
			HttpPost post = new HttpPost(Config.ADD_COMMON_PRESCRIPTION_URL);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			list.add(new BasicNameValuePair("doctorAccountNo", doctorAccountNo));
			Log.e("doctorAccountNo", doctorAccountNo);
			list.add(new BasicNameValuePair("patientAccountNo", patientAccountNo));
			Log.e("patientAccountNo", patientAccountNo);
			list.add(new BasicNameValuePair("prescriptionName", prescriptionName));
			Log.e("prescriptionName", prescriptionName);
			list.add(new BasicNameValuePair("dataJson", JsonUtil.getDrugJson(mPrescribeList)));
			Log.e("dataJson", JsonUtil.getDrugJson(mPrescribeList));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(list, "utf-8");
				post.setEntity(formEntiry);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String str = reader.readLine();
				if (str != null && str.length() > 0) {
					Log.e("添加常用处方返回值", str);
					JSONObject object = new JSONObject(str);
					String errCode = object.getString("errorCode");
					if (errCode != null && errCode.equals("ACK")) {
						// On ACK the result field is taken as the new prescription's id and handed
						// to the handler, which returns it to the caller.
						String prescriptionId = object.getString("result");
						Message msg = handler.obtainMessage(3);
						msg.obj = prescriptionId;
						msg.sendToTarget();
					} else if (object.has("errorMsg")) {
						String errorMsg = object.getString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							Message msg = handler.obtainMessage(5);
							msg.obj = errorMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/* 处方列表项控件点击事件监听器，更新列表项 */
	@Override
	public void onClick(View view) {
		// Only redraws the prescription rows so edits made through a row's controls become
		// visible.
		mPrescribeAdapter.notifyDataSetChanged();
	}
	
}
