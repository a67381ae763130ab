/*
 * Shows the doctor's forum notifications as a list and keeps each entry's read state in step with
 * the server. onCreate reads the saved login name and starts GetPushMessageThread, which posts a
 * form request, parses the one-line JSON reply with Gson and, when errorCode is "ACK" and topics
 * came back, hands them to the handler. The handler replaces the contents of the list shared with
 * the adapter on the UI thread. Scrolling to the bottom asks again for a larger page. Tapping a
 * topic marks it read locally, tells the server through UpdateReadedThread and opens
 * ForumDetailActivity.
 */
package com.brirovik.doctor.activity;

import android.app.Activity;
import android.app.NotificationManager;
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

import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Topic;
import com.brirovik.model.TopicList;
import com.brirovik.util.NetworkUtil;
import com.brirovik.view.MyTextViewHeight75;

import java.io.BufferedReader;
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

/**
 * 论坛通知列表
 *
 */
public class ForumMessageActivity extends Activity implements View.OnClickListener,AbsListView.OnScrollListener{

	private ListView mListView;
	private ImageView backIV;

	/**
	 * The adapter holds this same list instance, so it must only be changed in place
	 * (clear/addAll); assigning a new list would leave the adapter showing the old one.
	 */
	private List<Topic> topicList;
	
	private TopicAdapter mAdapter;
	
	private SharedPreferences sharedata;
	
	private String mAccountNo;
	
	/**
	 * Every request asks for page 1, so this is the total number of topics to fetch; it grows by
	 * 20 after each full page.
	 */
	private int pageSize=20;
	
	/**
	 * allLoaded stops further fetches once a reply is shorter than pageSize; isLoading keeps a
	 * second fetch from starting while one is running.
	 */
	private boolean allLoaded=false;
	private boolean isLoading=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_message_list);
		
		sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
		// If no login name is saved, an empty string is sent as fromAccountNo.
		mAccountNo=sharedata.getString("loginname", "");
		mListView=(ListView) findViewById(R.id.listview);
		
		backIV=(ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		
		topicList=new ArrayList<Topic>();
		mAdapter=new TopicAdapter(this, topicList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Topic topic=topicList.get(position);
				if(topic!=null){
					// Only topics flagged "N" trigger a server update; a null or any other flag is
					// treated as already read.
					if(topic.getRead()!=null&&topic.getRead().equals("N")){
						topic.setRead("Y");
						// Without a topic id the topic is still marked read locally, but the
						// server is not told.
						if(topic.getTopicId()!=null&&!topic.getTopicId().equals("")){
							new UpdateReadedThread(topic.getTopicId()).start();
						}
						mAdapter.notifyDataSetChanged();
					}
					Intent intent=new Intent();
					intent.setClass(ForumMessageActivity.this, ForumDetailActivity.class);
					intent.putExtra("topic", topic);
					ForumMessageActivity.this.startActivity(intent);
				}
			}
		});
		// Set before the thread starts so that scroll callbacks during the first load cannot
		// launch a second request.
		isLoading=true;
		new GetPushMessageThread().start();
		
		//取消论坛通知
		NotificationManager mNotificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(9527);
	}
	
	@Override
	public void onClick(View v) {
		ForumMessageActivity.this.finish();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True when the last row is on screen, e.g. first 0 + visible 10 == total 10; the total >
		// 0 check keeps an empty list from triggering before the first load fills it.
		if((firstVisibleItem+visibleItemCount==totalItemCount)&&(totalItemCount>0)){ 
			if(!allLoaded&&!isLoading){
				if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
					isLoading=true;
					new GetPushMessageThread().start();
				}
			}
		}
	}
	
	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Replaces the whole list rather than appending, because each reply holds every topic
			// from the first one up to pageSize.
			synchronized(topicList){
				if(msg.obj!=null){ // the list changes on the UI thread, which the list view reads it on
					topicList.clear();
					topicList.addAll((List<Topic>)msg.obj);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	
	
	private class TopicAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		private List<Topic> noteList;
		
		TopicAdapter(Context context, List<Topic> noteList){
			this.inflater=LayoutInflater.from(context);
			this.noteList=noteList;
		}
		
		@Override
		public int getCount() {
			return noteList!=null?noteList.size():0;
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
			Topic n;
			ViewHolder holder;
			n=noteList.get(position);
			if(convertView==null){
				convertView=inflater.inflate(R.layout.adapter_forum_message, null);
				holder=new ViewHolder();
				
				holder.title=(MyTextViewHeight75) convertView.findViewById(R.id.topic_tv);
				holder.title.setTextScale(24);
				holder.image=(ImageView) convertView.findViewById(R.id.read_icon);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			if(n!=null){
				if (n.getContent()!=null) {
					holder.title.setText(n.getContent());
				}
				// "N" gets the red icon and black text; anything else gets the gray icon and gray
				// text.
				if(n.getRead()!=null&&n.getRead().equals("N")){
					holder.image.setImageResource(R.drawable.unread_bg_red);
					holder.title.setTextColor(getResources().getColor(R.color.black));
				}else{
					holder.image.setImageResource(R.drawable.read_bg_gray);
					holder.title.setTextColor(getResources().getColor(R.color.gray2));
				}

			}
			return convertView;
		}
		
	}
	
	class ViewHolder{
		MyTextViewHeight75 title;
		ImageView image;
	}
	
	/**
	 * Runs off the UI thread because the HTTP call blocks; results reach the list only through the
	 * handler.
	 */
	private class GetPushMessageThread extends Thread{

		@Override
		public void run() {
			HttpPost httpPost=new HttpPost(Config.GET_MY_TOPIC_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromAccountNo",mAccountNo));
			params.add(new BasicNameValuePair("fromAccountType","doctor"));
			params.add(new BasicNameValuePair("pageSize",pageSize+""));
			params.add(new BasicNameValuePair("pageNumber","1"));
			try{
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params,"utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				// Only the first line of the response is read, so the whole JSON reply has to
				// arrive on a single line.
				String str=br.readLine();
				if(str!=null){
					Log.e("收到推送消息返回值",str);
					Gson gson=new Gson();
					TopicList topicList1=gson.fromJson(str, TopicList.class);
					if(topicList1!=null&&topicList1.getErrorCode()!=null&&topicList1.getErrorCode().equals("ACK")){
						List<Topic> tempTopicList=topicList1.getTopics();
						if(tempTopicList!=null&&tempTopicList.size()>0){
							// With pageSize 20, a reply of 15 topics sets allLoaded; a reply of 20
							// raises pageSize to 40, so the next scroll fetches 40 topics from
							// page 1 and the handler replaces the list with them.
							if(tempTopicList.size()<pageSize){
								allLoaded=true;
							}else{
								pageSize+=20;
							}
							//has data.
							Log.e("topicList","size>0");
							handler.obtainMessage(1, tempTopicList).sendToTarget();
						}
					}
				}
				// Cleared whether or not any topics arrived, so reaching the bottom again retries
				// the request; the catch block clears it too, so a failed request does not block
				// later loads.
				isLoading=false;
			}catch(Exception e){
				e.printStackTrace();
				isLoading=false;
			}
			super.run();
		}
		
	}
	
	/**
	 * Reports one topic as read. The row was already restyled on click, so the list does not wait
	 * on this reply.
	 */
	private class UpdateReadedThread extends Thread{
		private String topicId;
		UpdateReadedThread(String topicId){
			this.topicId=topicId;
		}
		@Override
		public void run() {
			HttpPost httpPost=new HttpPost(Config.READ_MY_TOPIC_URL);
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("topicId",topicId));
			params.add(new BasicNameValuePair("fromAccountType","doctor"));
			params.add(new BasicNameValuePair("fromAccountNo",mAccountNo));
			try{
				UrlEncodedFormEntity formEntiry=new UrlEncodedFormEntity(params,"utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse response=httpClient.execute(httpPost);
				HttpEntity entity=response.getEntity();
				InputStream is=entity.getContent();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				String str=br.readLine();
				if(str!=null){
					Log.e("更新推送消息为已读返回值",str);
					JSONObject object=new JSONObject(str);
					if(object!=null){
						object.has("errorCode");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}
	
}
