/*
 * Shows a seven-day strip starting today in a grid, and below it a list of appointments for the
 * selected day. onCreateView builds the Weekday list and reads the login account from shared
 * preferences. It then starts a background thread that posts the account and a date to the server.
 * The thread parses the one-line JSON reply into hospital header rows and patient rows, caches
 * them per date in listMap, and posts handler messages. Message 1 redraws the grid marks, and
 * message 2 copies the cached rows for the selected day into the list adapter's backing list.
 */
package com.brirovik.doctor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Appointment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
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

public class AppointmentFragment extends Fragment {
	private Context context;

	@ViewInject(id=R.id.date_tv) private TextView mDateTV;
	@ViewInject(id=R.id.gridview) private GridView mGridView;
	@ViewInject(id=R.id.listview) private ListView mListView;

	private CalendarAdapter mCalendarAdapter;  //Gridview适配器
	private AppointmentAdapter mAppointAdapter;  //Listview适配器
	/**
	 * Always holds seven entries, index 0 being today; grid positions and selectedPosition index
	 * into it directly.
	 */
	private List<Weekday> weekdayList; //calendar
	
	/**
	 * Index into weekdayList of the highlighted day; it starts at 0, which is today.
	 */
	private int selectedPosition;
	/**
	 * Keyed by yyyy-MM-dd date. A date is set true once a fetch starts for it, and reset to false
	 * if that fetch throws, so a later click retries it.
	 */
	private HashMap<String,Boolean> isDownloadedMap;
	
	private SharedPreferences sharedata;
	private String doctorAccountNo; 
	
	private String [] weekdays = new String[]{"周日","周一","周二","周三","周四","周五","周六"};

	private List<Appointment> appointmentList;
	/**
	 * Rows parsed per date. A missing key means the day shows an empty list, either because
	 * nothing came back or because fewer than two rows were parsed.
	 */
	private HashMap<String,List<Appointment>> listMap;
	private List<Boolean> hasAppointment;
	/**
	 * Set after the first reply whose dates array was non-empty, so later replies do not re-mark
	 * the calendar.
	 */
	private boolean isHasAppointShow;
	/**
	 * Bound to the looper of the thread that constructs the fragment; fetch threads send messages
	 * here so adapter changes happen on that thread rather than the worker.
	 */
	private Handler handler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
					mCalendarAdapter.notifyDataSetChanged();
				break;
			case 2: //listMap保存了查询的结果，这里需要显示一下
				// Uses the day selected when the message arrives, not the date that was fetched,
				// so a late reply for another day just redraws the current selection from listMap.
				String dateString = weekdayList.get(selectedPosition).date;
				Log.e("handler收到消息2","dateString="+dateString);
				if(listMap.containsKey(dateString)){
					appointmentList.clear();
				    appointmentList.addAll(listMap.get(dateString));
					mAppointAdapter.notifyDataSetChanged();
				}else{
					appointmentList.clear();
					mAppointAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept for onCreateView, which uses it for shared preferences and both adapters.
		context = getActivity();
		selectedPosition = 0;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot =  inflater.inflate(R.layout.fragment_appointment, container,false);
		FinalActivity.initInjectedView(this,viewRoot);
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty account means no login, so no fetch is ever started and both marks and list
		// stay empty.
		doctorAccountNo = sharedata.getString("loginname", "");

		Calendar calendar=Calendar.getInstance();
		Log.e("Calendar",calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.DAY_OF_MONTH));

		isHasAppointShow = false;
		
		//初始化gridview
		weekdayList = new ArrayList<Weekday>();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		isDownloadedMap = new HashMap<String,Boolean>();

		//每周最开始是周日,calendar得到的是美国那边的Date,默认就是1~7
		for(int i=0;i<7;i++){
			Weekday weekday = new Weekday();
			// Example: if today is Wednesday, DAY_OF_WEEK gives 4 and weekdays[3] is 周三; the add
			// below then steps one day, rolling over month and year ends.
			weekday.weekString = weekdays[calendar.get(Calendar.DAY_OF_WEEK)-1];
			weekday.dateString = calendar.get(Calendar.DAY_OF_MONTH)+"";
			// This yyyy-MM-dd string is the shared key for isDownloadedMap, listMap, the
			// searchDate form field and matching against the server's dates array.
			weekday.date = df.format(calendar.getTime());
			isDownloadedMap.put(weekday.date, false);
			
			// Calendar months are zero-based, hence the +1.
			weekday.dateShow = calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DAY_OF_MONTH)+"日";
			weekdayList.add(weekday);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			
			Log.e("Calendar",weekday.date);
		}
		mDateTV.setText(weekdayList.get(selectedPosition).dateShow+" , "+weekdayList.get(selectedPosition).weekString);
		listMap = new HashMap<String,List<Appointment>>();
		//初始查询,今天的
		if(!doctorAccountNo.equals("")){
			String currentDate = weekdayList.get(selectedPosition).date;
			// Marked before the thread starts, so clicking back to today while the request is
			// running does not start a second fetch.
			isDownloadedMap.put(currentDate,true);
			new GetAppointPatientThread(doctorAccountNo,currentDate).start();
		}
		
		//初始化日历
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		mGridView.setAdapter(mCalendarAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(selectedPosition!=position){
					selectedPosition = position;
					// Redraws the grid so the filled highlight moves to the new cell.
					mCalendarAdapter.notifyDataSetChanged();
					
					Weekday w = weekdayList.get(position);
					mDateTV.setText(w.dateShow+" , "+w.weekString);
					// Every date in weekdayList got a key in the loop above, so get never returns
					// null here.
					if(!doctorAccountNo.equals("")&&!isDownloadedMap.get(w.date)){
						isDownloadedMap.put(w.date,true);
						new GetAppointPatientThread(doctorAccountNo,w.date).start();
					}else{ //如果这个大夫，这个日期已经下载过了，直接显示就可以了
						// Already fetched: show the cached rows, or clear the list when nothing
						// was cached for this date.
						if(listMap.containsKey(w.date)){
							appointmentList.clear();
						    appointmentList.addAll(listMap.get(w.date));
							mAppointAdapter.notifyDataSetChanged();
						}else{
							appointmentList.clear();
							mAppointAdapter.notifyDataSetChanged();
						}
					}
				} //如果是当前选定的item,不做任何动作
			}	
		});
		
		//给ListView初始化数据源
		appointmentList = new ArrayList<Appointment>();
		mAppointAdapter = new AppointmentAdapter(context, appointmentList);
		mListView.setAdapter(mAppointAdapter);
		return viewRoot;
	}
	
	public void click(View v) {
		v.getId();
	}
	
	class ViewHolder{
		TextView dateTV;
		TextView dayTV;
	}
	
	/**
	 * One cell per Weekday; getItem and getItemId return placeholders and are not used by this
	 * fragment.
	 */
	private class CalendarAdapter extends BaseAdapter{
		LayoutInflater inflater;
		private List<Weekday> calendarList;
		CalendarAdapter(Context context, List<Weekday> calendarList){
			inflater = LayoutInflater.from(context);
			this.calendarList = calendarList;
		}

		public int getCount() {
			return calendarList!=null?calendarList.size():0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				convertView = inflater.inflate(R.layout.adaptor_calendar,null);
				viewHolder = new ViewHolder();
				viewHolder.dayTV = (TextView) convertView.findViewById(R.id.day_tv);
				viewHolder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Weekday w = calendarList.get(position);
			if(w!=null){
				// The list begins at the current date, so the first cell is labelled 今天 instead of
				// its weekday name.
				if(position==0){
					viewHolder.dayTV.setText("今天");
				}
				else{
					viewHolder.dayTV.setText(w.weekString);
				}
				viewHolder.dateTV.setText(w.dateString);

				// Selection takes priority over the appointment ring. Each branch sets both colour
				// and background because recycled cells keep the style of the day they showed
				// before.
				if(selectedPosition == position){
					viewHolder.dateTV.setTextColor(getResources().getColor(R.color.white));
					viewHolder.dateTV.setBackgroundResource(R.drawable.shape_round_green);
				}else{
					if(w.hasAppointment){
						viewHolder.dateTV.setTextColor(getResources().getColor(R.color.black));
						viewHolder.dateTV.setBackgroundResource(R.drawable.shape_ring_green);
					}else{
						viewHolder.dateTV.setTextColor(getResources().getColor(R.color.black));
						viewHolder.dateTV.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * Shows two kinds of rows, hospital name headers and patient rows, from the list shared with
	 * the fragment.
	 */
	private class AppointmentAdapter extends BaseAdapter{
		LayoutInflater inflater;
		private List<Appointment> appointmentList;
		
		AppointmentAdapter(Context context, List<Appointment> appointList){
			inflater = LayoutInflater.from(context);
			appointmentList = appointList;
		}

		public int getCount() {
			return appointmentList!=null?appointmentList.size():0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 for hospital headers, 1 for patients; with two view types the ListView only
			// hands back a convertView of the same type, so its Holder matches the layout.
			return appointmentList.get(position).isHospital()?0:1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			Appointment appoint = appointmentList.get(position);
			if(convertView==null){
				if(appoint.isHospital()){
					convertView = inflater.inflate(R.layout.adaptor_worktime_address,null);
					// Header holders fill only fullNameTV; the other fields stay null, which is
					// why only the patient branch below touches them.
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView.findViewById(R.id.time_tv);
				}else{
					convertView = inflater.inflate(R.layout.adaptor_appoint_patient,null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView.findViewById(R.id.textview_2);
					holder.appointmentNoTV = (TextView) convertView.findViewById(R.id.textview_1);
					holder.mobileTV = (TextView) convertView.findViewById(R.id.textview_4);
					holder.genderTV = (TextView) convertView.findViewById(R.id.textview_3);
					holder.divider = (ImageView) convertView.findViewById(R.id.divider);
				}
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			if(appoint.isHospital()){ 
				holder.fullNameTV.setText(appoint.getFullName());
			}else{ 
				holder.fullNameTV.setText(appoint.getFullName());
				holder.genderTV.setText(appoint.getSex());
				holder.mobileTV.setText(appoint.getMobile());
				holder.appointmentNoTV.setText(appoint.getAppointmentNo()+"#");
				// The divider shows only under the last row, and only when that row is a patient.
				if(appointmentList.size()==position+1) 
					holder.divider.setVisibility(View.VISIBLE);
				else 
					holder.divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
		
	}
	
	class Holder{
		TextView fullNameTV; 
		TextView appointmentNoTV; 
		TextView genderTV;
		TextView mobileTV;
		ImageView divider;
	}
	
	/**
	 * Fetches one date's appointments for one account and writes results into the fragment's
	 * shared maps and weekday flags.
	 */
	private class GetAppointPatientThread extends Thread{
		private String date;
		private String account;
		GetAppointPatientThread(String account,String date){
			this.account = account;
			this.date = date;
		}

		@Override
		public void run() {
			//getDoctorOrders
			HttpPost httpPost = new HttpPost(Config.GET_APPOINTMENT_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo",account));
			params.add(new BasicNameValuePair("searchDate",date));
			
			String responseLine ;
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream)); 
				// Only the first line is read, so the reply must be a single line of JSON.
				responseLine = bufferedReader.readLine();  //服务器响应一行
				if(responseLine!=null&&!responseLine.equals("")){
					Log.e("收到appointList返回值",responseLine);
					JSONObject responseObject = new JSONObject(responseLine);
					// Without errorCode ACK nothing is cached and no message is sent, while
					// isDownloadedMap stays true for this date.
					if(responseObject.has("errorCode")&&responseObject.getString("errorCode").equals("ACK")){

						//只在第一次返回时标记有约诊的日期
						if(!isHasAppointShow&&responseObject.has("dates")){ //服务器返回有appointment的日期都会显示
							JSONArray array = responseObject.getJSONArray("dates");
							//假定dates和weekdayList都按照时间从前到后排序
							int dateCount = array.length();
							int weekdayCount = weekdayList.size();

							if(dateCount>0&&weekdayCount>0){
 								// Matching resumes at the last matched day. Example: for dates
 								// [day1, day3], day1 matches j=1, then the search for day3 starts
 								// at j=1 and stops at j=3. A date outside the week matches nothing
 								// and leaves the index unchanged.
 								int lastMatchIndex = 0;
 								//服务器返回有appointment的日期，遍历7个一周，日期相等即设为true
								for(int i=0;i<dateCount;i++){
									String dateStr = array.getString(i);
									for(int j=lastMatchIndex;j<weekdayCount;j++){
										if(weekdayList.get(j).date.equals(dateStr)){
											weekdayList.get(j).hasAppointment = true;
											lastMatchIndex = j;
											break;
										}	
									}
								}
								// Only set when the dates array was non-empty, so an empty array
								// lets a later reply try again.
								isHasAppointShow = true;
								handler.sendEmptyMessage(1);
							}
						}
						if(responseObject.has("hospitals")){
							JSONArray jsonArray = responseObject.getJSONArray("hospitals");
							if(jsonArray!=null&&jsonArray.length()>0){
								// Local list shadowing the field; the thread never touches the
								// adapter's list directly.
								List<Appointment> appointmentList = new ArrayList<Appointment>();
								for(int i=0;i<jsonArray.length();i++){
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									//订单和医院名称信息
									if(jsonObject.has("orders")){
										JSONArray jsonArray2 = jsonObject.getJSONArray("orders");
										if(jsonArray2==null) continue; //如果没有order，直接开始下一个hospital的遍历
										if(jsonArray2.length()>0){
											
											//设置Appointment即可
											if(jsonObject.has("hospitalName")){
												// A header is added only for a hospital with at
												// least one order and a hospitalName, even if none
												// of its orders turn out complete.
												Appointment appoint = new Appointment();
												appoint.setHospital(true);
												appoint.setFullName(jsonObject.getString("hospitalName"));
												appointmentList.add(appoint);
												Log.e("appointmentList","加入hospital");
											}
											
											int n = jsonArray2.length();
											for(int j=0;j<n;j++){
												JSONObject subObject = jsonArray2.getJSONObject(j);
												Appointment appoint = new Appointment();
												// A patient row is added only when fullName,
												// appointmentNo, mobile and sex are all present.
												if(subObject.has("fullName")){
													appoint.setFullName(subObject.getString("fullName"));
													if(subObject.has("appointmentNo")){
														appoint.setAppointmentNo(subObject.getString("appointmentNo"));
														if(subObject.has("mobile")){
															appoint.setMobile(subObject.getString("mobile"));
															if(subObject.has("sex")){
																appoint.setSex(subObject.getString("sex"));
																appointmentList.add(appoint);
																Log.e("appointmentList","加入appoint");
															}
														}
													}
												}
											}
										}
									}
								}
								//保存到HashMap中
								if(appointmentList.size()>1){Log.e("appointmentFragment","appointmentList.size()>1");
									// Example: one hospital with two complete orders gives 3 rows
									// and is cached; a lone header or a lone patient row is not.
									listMap.put(date, appointmentList);
								}
							}
							// Sent whenever the reply has a hospitals key, even an empty one, so
							// the list shows whatever listMap holds for the selected day.
							handler.sendEmptyMessage(2);
						}
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or JSON failure unmarks the date, so clicking it again refetches; no
				// handler message is sent.
				isDownloadedMap.put(date,false);
			}
			super.run();
		}
	}
	
	/**
	 * One grid day: dateShow feeds the header text, weekString the day name, dateString the
	 * day-of-month in the cell, date the key, and hasAppointment the ring marker set by the fetch
	 * thread.
	 */
	private class Weekday{
		String dateShow;
		String weekString;
		String dateString;
		String date;
		boolean hasAppointment;
	}
}
