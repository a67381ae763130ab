/*
 * Shows a paged list of balance change records for the account saved under "loginname" in the
 * private "data" preferences. onCreate requests page 1 on a GetDetailThread, and onScroll requests
 * the next page once the last row is visible and more pages remain. Each thread parses the
 * response and posts the records to the main-thread handler, which appends them to detailList, the
 * same list DetailAdapter reads, or shows the empty view when a page has no records. isLoading is
 * set before a thread starts and cleared when it ends, so a new request starts only after the last
 * one finishes; pageNumber, isLoading and balanceListEntity are shared by the UI and worker
 * threads.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.BalanceDetail;
import com.brirovik.model.BalanceDetailList;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.MyTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

/**
 * 余额明细页面
 */
public class BalanceDetailActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener{
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id=R.id.empty_tv)
	private MyTextView emptyTV;
	private ImageView backIV;
	private Context context;
	private DetailAdapter mAdapter;
	private int pageSize; // 每页请求条数
	/**
	 * Starts at 1 and is advanced on the UI thread before each later request is started.
	 */
	private int pageNumber; // 当前 请求第几页 
	/**
	 * Guards both places that start a request; cleared by the worker thread on success and on
	 * exception alike.
	 */
	private boolean isLoading;
	private String accountNo;
	/**
	 * Last parsed response; its total page count is what onScroll compares pageNumber against to
	 * decide whether another page exists.
	 */
	private BalanceDetailList balanceListEntity;
	private List<BalanceDetail> detailList;
	private SharedPreferences sharedata;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_balance_detail);
		context = this;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		pageSize = 10;
		pageNumber = 1;
		mListView = (ListView) findViewById(R.id.listview);
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		detailList = new ArrayList<BalanceDetail>();
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		// With no network no request is made, and onScroll cannot start one either, because it
		// needs at least one row to be present.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (!isLoading){
				isLoading = true;
				GetDetailThread thread = new GetDetailThread(pageSize, pageNumber);
				thread.start();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.toback:
				finish();
				break;
			default:
				break;
		}
	}
	/**
	 * Holds the activity's own detailList, so rows appended by the handler show up once
	 * notifyDataSetChanged is called.
	 */
	private class DetailAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<BalanceDetail> balanceList;
		DetailAdapter(Context context,List<BalanceDetail> list){
			inflater = LayoutInflater.from(context);
			balanceList = list;
		}
		@Override
		public int getCount() {
			return balanceList!=null?balanceList.size():0;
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
			// A new row is inflated only when no recycled view is offered; its TextViews are
			// cached in a ViewHolder on the tag so recycled rows skip the lookups.
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.adapter_balance_detail, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.balance_detail_name);
				holder.time = (TextView) convertView.findViewById(R.id.balance_detail_time);
				holder.price = (TextView) convertView.findViewById(R.id.balance_detail_amount);
				holder.balance = (TextView) convertView.findViewById(R.id.balance_detail_balance);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			BalanceDetail detail = balanceList.get(position);
			if (detail!=null) {
				holder.name.setText(detail.getName());
				holder.time.setText(detail.getOptDate());
				String symbol = "";
				// Only "add" and "minus" get a sign; for example price 20 with "minus" shows
				// "-20", and any other type shows the bare price.
				if (detail.getOptType().equals("add")) {
					symbol = "+";
				}else if (detail.getOptType().equals("minus")) {
					symbol = "-";
				}
					
				holder.price.setText(symbol+detail.getPrice());
				holder.balance.setText("余额："+detail.getAccountBalance());
			}
			return convertView;
		}
		
	}
	class ViewHolder{
		TextView name;
		TextView time;
		TextView price;
		TextView balance;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// True when the last row is on screen, e.g. first visible 2 plus 8 visible equals 10
		// total.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
			if (!isLoading
					&& NetworkUtil.isNetworkAvail(MyApplication.getInstance())&&pageNumber<balanceListEntity.getTotalPages()) {
				// The incremented value is passed to the thread's constructor, so the request uses
				// the page number as it was at start time.
				pageNumber++;
				isLoading = true;
				GetDetailThread thread = new GetDetailThread(pageSize, pageNumber);
				thread.start();
			}
		}
		
	}
	
	/**
	 * Copies its page values at construction, so later changes to the activity's fields do not
	 * affect a request already running.
	 */
	private class GetDetailThread extends Thread{
		private int pageSize;
		private int pageNumber;
		GetDetailThread(int pageSize,int pageNumber){
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}
		@Override
		public void run() {
			// Posts form-encoded UTF-8 fields fromAccountNo, pageSize and pageNumber to the
			// balance detail endpoint.
			HttpPost httpPost = new HttpPost(Config.GET_BALANCE_DETAIL_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			Log.e("fromAccountNo", accountNo);
			params.add(new BasicNameValuePair("pageSize", pageSize + ""));
			Log.e("pageSize", pageSize+"");
			params.add(new BasicNameValuePair("pageNumber", pageNumber + ""));
			Log.e("pageNumber", pageNumber+"");

			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is read and parsed as the JSON response.
				String str = br.readLine();
				if (str != null) {
					Log.e("收到明细列表", str);
					Gson gson = new Gson();
					balanceListEntity = gson.fromJson(str, BalanceDetailList.class);
					// Only an "ACK" error code counts as success; any other code, or an
					// unparseable reply, sends no message, so the list stays as it was.
					if (balanceListEntity != null && balanceListEntity.getErrorCode() != null && balanceListEntity.getErrorCode().equals("ACK")) {
						ArrayList<BalanceDetail> tempSalesCouponList = balanceListEntity.getBalanceLogs();
						if (tempSalesCouponList.size() > 0){
							handler.obtainMessage(1, tempSalesCouponList).sendToTarget();
						}else{
							handler.sendEmptyMessage(2);
						}
					}
				}
				// Cleared whether or not data arrived, so the next scroll can start a request.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
	
	/**
	 * Built during activity construction, so it handles messages on the main thread where the
	 * views may be touched.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			//接收成功
			case 1:
				// Message 1 appends a page and hides the empty view; message 2 shows the empty
				// view without removing rows already loaded.
				synchronized(detailList){
					emptyRL.setVisibility(View.GONE);
					detailList.addAll((List<BalanceDetail>) msg.obj);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				emptyRL.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
}
