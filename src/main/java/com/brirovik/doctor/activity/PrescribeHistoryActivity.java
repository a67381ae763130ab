/*
 * Shows a paged list of one patient's past prescriptions for the logged-in doctor and opens a
 * detail screen for a tapped row. onCreate takes the doctor account from the "data" preferences
 * and the patient from the launch intent, binds DetailAdapter to detailList and starts a
 * GetHistoryThread. The scroll listener starts another fetch once the last row is on screen. The
 * thread posts results to handler, which replaces the rows or shows the empty view. The isLoading
 * and allLoaded flags decide when a new fetch may start. An OK result from the detail chain is
 * handed back to this screen's caller.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.PrescribeDetail;
import com.brirovik.model.PrescribeDetailList;
import com.brirovik.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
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

public class PrescribeHistoryActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Built on the main thread while the activity is constructed, so handleMessage runs on the UI
	 * thread; GetHistoryThread posts here because it cannot touch views. Message 1 carries the
	 * fetched rows and message 2 shows the empty layout.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				synchronized(detailList){
					emptyRL.setVisibility(View.GONE);
					if (msg.obj != null) {
						// Clearing before addAll means each response replaces the rows rather than
						// appending to them; a null obj keeps the old rows but still hides the
						// empty view and refreshes the list.
						detailList.clear();
						detailList.addAll((List<PrescribeDetail>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				emptyRL.setVisibility(View.VISIBLE);
				break;
				
			}
		};
	};
	private Context context;
	private SharedPreferences sharedata;
	private String accountNo, patientAccountNo;
	/**
	 * isLoading is set before a fetch thread starts and cleared by that thread when it ends, so
	 * the triggers here start only one request at a time. allLoaded turns true when a page comes
	 * back shorter than pageSize and then stops the scroll trigger.
	 */
	private boolean isLoading, allLoaded;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private PrescribeDetailList balanceListEntity;
	private ImageView backIV;
	private List<PrescribeDetail> detailList;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	private DetailAdapter mAdapter;
	/**
	 * pageNumber is set only to 1 here; pageSize starts at 20 and GetHistoryThread raises it by 20
	 * after a full page.
	 */
	private int pageNumber, pageSize;
	/**
	 * Holds this activity's own launch intent; row clicks add extras to it and reuse it to start
	 * the detail screens, so any extras it arrived with travel along.
	 */
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_history);
		intent = getIntent();
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);		
		// Empty string when no login name has been stored.
		accountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		pageNumber = 1;
		pageSize = 20;
		isLoading = false;
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<PrescribeDetail>();
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes detailList directly because the adapter shows that same
				// list.
				PrescribeDetail detail = detailList.get(position);
				if(detail != null){
					intent.putExtra("usage", detail.getUsage());
					intent.putExtra("dosage", detail.getDosage());
					intent.putExtra("diagnosis", detail.getDiagnosis());
					intent.putExtra("remark", detail.getMemo());
					intent.putExtra("qty", detail.getQty());
					intent.putExtra("drugType", detail.getDrugType());
					
					// The item list is cast to Serializable so it fits in an extra; the detail
					// screen reads it back with getSerializableExtra.
					intent.putExtra("list", (Serializable) detail.getItems());
					intent.putExtra("totalPrice", detail.getTotalPrice());
					intent.putExtra("url", detail.getDoctorSignPic());
					// "ZCY" opens the medicine detail screen without waiting for a result; any
					// other or null type opens PrescribeHistoryDetailActivity with request code
					// 27, handled in onActivityResult.
					if(detail.getDrugType() != null && detail.getDrugType().equals("ZCY")){
						intent.setClass(PrescribeHistoryActivity.this, PrescribeHistoryMedicineDetailActivity.class);
						startActivity(intent);
					}else{
						intent.setClass(PrescribeHistoryActivity.this, PrescribeHistoryDetailActivity.class);
						startActivityForResult(intent, 27);
					}
					
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is visible, e.g. first 5 plus 15 visible equals a total
				// of 20. totalItemCount > 0 keeps an empty list from triggering a fetch.
				if(firstVisibleItem + visibleItemCount == totalItemCount && 
						totalItemCount > 0 && !allLoaded && !isLoading && 
						NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
					// Set on the UI thread before the thread starts, so the repeated onScroll
					// callbacks that follow do not start a second request.
					isLoading = true;
					new GetHistoryThread().start();
				}
			}
		});
		// Initial load. Without a network nothing fetches, and the scroll trigger cannot retry
		// because it needs at least one row.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading){
			isLoading = true;
			new GetHistoryThread().start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes an OK result from request 27 to this screen's caller and closes, so a
		// confirmation further down closes each screen in the chain in turn.
		if(requestCode == 27 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		}
	}
	
	/**
	 * Caches a row's four TextViews in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView date;
		TextView result;
		TextView type;
		TextView amount;
	}
	
	/**
	 * 明细adapter
	 */
	private class DetailAdapter extends BaseAdapter{
		
		private LayoutInflater inflater; 
		private List<PrescribeDetail> balanceList;
		
		/**
		 * Keeps a reference to the activity's own list, so changing detailList and calling
		 * notifyDataSetChanged is enough to redraw.
		 */
		DetailAdapter(Context context, List<PrescribeDetail> list){
			inflater = LayoutInflater.from(context); 
			balanceList = list;
		}
		
		@Override
		public int getCount() {
			return balanceList != null ? balanceList.size() : 0;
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
			ViewHolder holder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_prescribe_history, null);
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.date_tv);
				holder.result = (TextView) convertView.findViewById(R.id.result_tv);
				holder.type = (TextView) convertView.findViewById(R.id.type_tv);
				holder.amount = (TextView) convertView.findViewById(R.id.amount_tv);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			PrescribeDetail detail = balanceList.get(position);
			if(detail != null){
				String date = detail.getCreatedOn();
				// Keeps only the part of createdOn before the first space, dropping a time part.
				if( date.contains(" ")){
					date = date.substring(0, date.indexOf(" "));
				}
				holder.date.setText(date);
				holder.result.setText(detail.getDiagnosis());
				// The codes ZY, KLJ and ZCY get their labels, and a null or empty code clears the
				// text.
				if(detail.getDrugType() != null && !detail.getDrugType().equals("")){
					if(detail.getDrugType().equals("ZY")){
						holder.type.setText("中药");
					}else if(detail.getDrugType().equals("KLJ")){
						holder.type.setText("颗粒剂");
					}else if(detail.getDrugType().equals("ZCY")){
						holder.type.setText("成药");
					}
				}else{
					holder.type.setText("");
				}
				// Adding "" makes qty a string, so setText takes text rather than treating the int
				// as a resource id.
				holder.amount.setText(detail.getQty()+"");
			}
			return convertView;
		}
		
	}
	
	/**
	 * 加载更多线程
	 */
	private class GetHistoryThread extends Thread{
		@Override
		public void run() {
			// Runs off the UI thread and posts the UTF-8 form fields to the history endpoint.
			HttpPost httpPost = new HttpPost(Config.GET_PRESCRIPTION_HISTORY_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", accountNo));Log.e("doctorAccountNo", accountNo);
			params.add(new BasicNameValuePair("patientAccountNo", patientAccountNo));Log.e("patientAccountNo", patientAccountNo);
			params.add(new BasicNameValuePair("pageNumber", pageNumber+""));Log.e("pageNumber", pageNumber+"");
			params.add(new BasicNameValuePair("pageSize", pageSize+""));Log.e("pageSize", pageSize+"");
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read and parsed as JSON, so the whole reply
				// must arrive on one line.
				String line = br.readLine();
				if (line != null) {
					Log.e("收到明细列表", line);
					Gson gson = new Gson();
					balanceListEntity = gson.fromJson(line, PrescribeDetailList.class);
					// Only errorCode "ACK" counts as success; any other reply leaves the list as
					// it was.
					if (balanceListEntity != null
							&& balanceListEntity.getErrorCode() != null
							&& balanceListEntity.getErrorCode().equals("ACK")) {
						List<PrescribeDetail> tempSalesCouponList = balanceListEntity.getPatientPrescription();
						// With pageSize 20, a page of 12 rows sets allLoaded and a page of 20
						// raises pageSize to 40; an empty page sends message 2 to show the empty
						// view.
						if(tempSalesCouponList.size() > 0){
							if(tempSalesCouponList.size() < pageSize){
								allLoaded = true;
							}else{
								pageSize += 20;
							}
							handler.obtainMessage(1, tempSalesCouponList).sendToTarget();
						}else{
							handler.sendEmptyMessage(2);
						}
					}
				}
				// isLoading is cleared on both the normal and the exception path so that later
				// scrolls can fetch again.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
}
