/*
 * Shows a doctor's appointments for a seven-day window that starts today. onCreate builds seven
 * Weekday entries from the calendar and shows them in a grid. For the selected day it starts a
 * background thread that posts the stored login name and date to the server. The thread parses the
 * JSON reply, marks days that have appointments, and caches a per-date list of hospital header
 * rows and patient rows in listMap. It then messages the main-thread handler, which redraws the
 * grid or copies the selected day's cached rows into the list adapter. isDownloadedMap records
 * which dates were already requested, so going back to a day reuses its cache instead of fetching
 * again.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.doctor.config.Config;
import com.brirovik.model.Appointment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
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

public class AppointmentActivity extends BaseActivity {
	private AppointmentAdapter mAppointAdapter;
	private CalendarAdapter mCalendarAdapter;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.gridview)
	private GridView mGridView;
	@ViewInject(id = R.id.date_tv)
	private TextView mDateTV;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7)
	 * maps to index 6.
	 */
	private String[] weekdays = new String[] { "周日", "周一", "周二", "周三", "周四", "周五",
			"周六" };
	/**
	 * Index into weekdayList of the highlighted day. CalendarAdapter reads it to choose the
	 * highlight, and the handler reads it to decide which date's rows to show.
	 */
	private int selectedPosition;
	@ViewInject(id = R.id.toback)
	private ImageView backIV;
	private Context context;
	private List<Weekday> weekdayList;
	/**
	 * Parsed rows keyed by "yyyy-MM-dd" date, filled by the download thread; a date has an entry
	 * only when its parsed list held more than one row.
	 */
	private HashMap<String, List<Appointment>> listMap;
	/**
	 * True once a request for that date has started; it goes back to false when the request
	 * throws, so tapping the day again retries.
	 */
	private HashMap<String, Boolean> isDownloadedMap;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	/**
	 * Backing list shared with mAppointAdapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private List<Appointment> appointmentList;
	private List<Boolean> hasAppointment;
	/**
	 * Set after the first reply's "dates" array has been applied, so later replies no longer mark
	 * days in the grid.
	 */
	private boolean isHasAppointShow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appointment);
		context = this;
		selectedPosition = 0;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		Calendar calendar = Calendar.getInstance();
		Log.e("Calendar",calendar.get(Calendar.YEAR)+"-"+calendar.get(Calendar.DAY_OF_MONTH));
		isHasAppointShow = false;
		weekdayList = new ArrayList<Weekday>();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		isDownloadedMap = new HashMap<String,Boolean>();
		// Builds seven consecutive days; on a Friday, for example, the cells run Fri (shown as
		// today), Sat, Sun through Thu.
		for (int i = 0; i < 7; i++) {
			Weekday weekday = new Weekday();
			weekday.weekString = weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1];
			weekday.dateString = calendar.get(Calendar.DAY_OF_MONTH)+"";
			weekday.date=df.format(calendar.getTime());
			isDownloadedMap.put(weekday.date, false);
			weekday.dateShow=calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DAY_OF_MONTH)+"日";
			weekdayList.add(weekday);
			// Adding one DATE rolls the month and year over, so day 31 is followed by day 1 of the
			// next month.
			calendar.add(Calendar.DATE, 1);
			Log.e("Calendar",weekday.date);
		}
		mDateTV.setText(weekdayList.get(selectedPosition).dateShow+" , "+ weekdayList.get(selectedPosition).weekString);
		listMap = new HashMap<String, List<Appointment>>();
		// Without a stored login name nothing is fetched and the list stays empty.
		if(!doctorAccountNo.equals("")){
			String currentDate = weekdayList.get(selectedPosition).date;
			// Marked before the thread starts so a grid tap on the same day does not start a
			// second request.
			isDownloadedMap.put(currentDate, true);
			new GetAppointPatientThread(doctorAccountNo,currentDate).start();
		}
		mCalendarAdapter = new CalendarAdapter(context, weekdayList);
		mGridView.setAdapter(mCalendarAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the day that is already selected does nothing.
				if(selectedPosition!=position){
					selectedPosition=position;
					mCalendarAdapter.notifyDataSetChanged();
					Weekday w = weekdayList.get(position);
					mDateTV.setText(w.dateShow+" , "+w.weekString);
					// On the first visit to a day, the shown list is cleared and a fetch starts;
					// the handler fills the list later, but only while that day is still selected.
					if(!doctorAccountNo.equals("")&&!isDownloadedMap.get(w.date)){
						isDownloadedMap.put(w.date, true);
						appointmentList.clear();
						mAppointAdapter.notifyDataSetChanged();
						new GetAppointPatientThread(doctorAccountNo,w.date).start();
					}else{
						// The day was already requested, or there is no login: show its cached
						// rows, or an empty list if the reply is still pending or produced no
						// cache entry.
						if(listMap.containsKey(w.date)){
							appointmentList.clear();
							appointmentList.addAll(listMap.get(w.date));
							mAppointAdapter.notifyDataSetChanged();
						}else{
							appointmentList.clear();
							mAppointAdapter.notifyDataSetChanged();
						}
					}
					
				}
			}
		});
		// Custom Adapter
		appointmentList=new ArrayList<Appointment>();
		
		mAppointAdapter = new AppointmentAdapter(context,
				appointmentList);
		mListView.setAdapter(mAppointAdapter);

		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Grid adapter over the seven Weekday entries. The highlight depends on the outer
	 * selectedPosition, so callers call notifyDataSetChanged after changing it.
	 */
	private class CalendarAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Weekday> calendarList;

		CalendarAdapter(Context context, List<Weekday> calendarList) {
			inflater = LayoutInflater.from(context);
			this.calendarList = calendarList;
		}

		@Override
		public int getCount() {
			return calendarList != null ? calendarList.size() : 0;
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
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_calendar, null);
				viewHolder = new ViewHolder();
				viewHolder.dayTV = (TextView) convertView
						.findViewById(R.id.day_tv);
				viewHolder.dateTV = (TextView) convertView
						.findViewById(R.id.date_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Weekday w = calendarList.get(position);
			if (w != null) {
				// The first cell is always today and is labelled "今天" instead of a weekday name.
				if (position == 0) {
					viewHolder.dayTV.setText("今天");
				} else {
					viewHolder.dayTV.setText(w.weekString);
				}
				viewHolder.dateTV.setText(w.dateString);
				// Recycled cells may carry an earlier style, so every branch sets both text colour
				// and background: selected gets a filled green shape, days with appointments get a
				// green ring, and the rest get white.
				if (selectedPosition == position) {
					viewHolder.dateTV.setTextColor(getResources().getColor(
							R.color.white));
					viewHolder.dateTV
							.setBackgroundResource(R.drawable.shape_round_green);
				} else {
					if(w.hasAppointment){
						viewHolder.dateTV.setTextColor(getResources().getColor(
								R.color.black));
						viewHolder.dateTV
								.setBackgroundResource(R.drawable.shape_ring_green);
					}else{
						viewHolder.dateTV.setTextColor(getResources().getColor(
								R.color.black));
						viewHolder.dateTV
								.setBackgroundColor(getResources().getColor(
								R.color.white));
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * List adapter over mixed rows: hospital header rows and patient rows, told apart by
	 * isHospital().
	 */
	private class AppointmentAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Appointment> appointmentList;

		AppointmentAdapter(Context context, List<Appointment> appointList) {
			inflater = LayoutInflater.from(context);
			appointmentList = appointList;
		}

		@Override
		public int getCount() {
			return appointmentList != null ? appointmentList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Two view types keep a recycled header view from being handed to a patient row, and the
		 * reverse; type 0 is a header and type 1 is a patient.
		 */
		@Override
		public int getItemViewType(int position) {
			return appointmentList.get(position).isHospital() ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Appointment appoint = appointmentList.get(position);
			Holder holder;
			if (convertView == null) {
				if (appoint.isHospital()) {
					convertView = inflater.inflate(
							R.layout.adaptor_worktime_address, null);
					// A header row fills only fullNameTV, taken from time_tv; its other holder
					// fields stay null and are never touched in the header branch below.
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView
							.findViewById(R.id.time_tv);
				} else {
					convertView = inflater.inflate(
							R.layout.adaptor_appoint_patient, null);
					holder = new Holder();
					holder.fullNameTV = (TextView) convertView
							.findViewById(R.id.textview_2);
					holder.appointmentNoTV = (TextView) convertView
							.findViewById(R.id.textview_1);
					holder.mobileTV = (TextView) convertView
							.findViewById(R.id.textview_4);
					holder.genderTV = (TextView) convertView
							.findViewById(R.id.textview_3);
					holder.divider = (ImageView) convertView.findViewById(R.id.divider);
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (appoint.isHospital()) {
				holder.fullNameTV.setText(appoint.getFullName());
			} else {
				holder.fullNameTV.setText(appoint.getFullName());
				holder.genderTV.setText(appoint.getSex());
				holder.mobileTV.setText(appoint.getMobile());
				// The appointment number is shown with a trailing "#", so "12" appears as "12#".
				holder.appointmentNoTV.setText(appoint.getAppointmentNo()+"#");
				//只有在列表尾时 显示divider
				if(appointmentList.size()==position+1){
					holder.divider.setVisibility(View.VISIBLE);
				}else{
					holder.divider.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

	}

	/**
	 * View holder for both row kinds; header rows set only fullNameTV.
	 */
	class Holder {
		TextView fullNameTV;
		TextView appointmentNoTV;
		TextView genderTV;
		TextView mobileTV;
		ImageView divider;
	}

	class ViewHolder {
		TextView dateTV;
		TextView dayTV;
	}

	/**
	 * weekString is the day name, dateString the day of month, and date the "yyyy-MM-dd" key into
	 * listMap and isDownloadedMap. dateShow is the full date text, and hasAppointment is set by
	 * the download thread.
	 */
	private class Weekday {
		String weekString;
		String dateString;
		String date;
		String dateShow;
		boolean hasAppointment;
	}

	/**
	 * Runs on the main thread. Message 1 redraws the grid after days are marked. Message 2 reloads
	 * the rows of whichever day is selected now, which need not be the day that was fetched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mCalendarAdapter.notifyDataSetChanged();
				break;
			case 2:
				String dateString=weekdayList.get(selectedPosition).date;
				Log.e("handler收到消息2", "dateString="+dateString);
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

	/**
	 * Posts doctorAccountNo and searchDate as UTF-8 form fields and reads only the first line of
	 * the response as a JSON object.
	 */
	private class GetAppointPatientThread extends Thread {
		private String account;
		private String date;

		GetAppointPatientThread(String account,String date) {
			this.account = account;
			this.date = date;
		}

		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(
					Config.GET_APPOINTMENT_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", account));
			params.add(new BasicNameValuePair("searchDate", date));
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params, "utf-8");
				httpPost.setEntity(formEntiry);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is));
				String str = br.readLine();
				if (str != null && !str.equals("")) {
					Log.e("收到appointList返回值",str);
					JSONObject object = new JSONObject(str);
					// Only replies whose errorCode is "ACK" are processed; any other reply changes
					// nothing.
					if (object.has("errorCode")
							&& object.getString("errorCode").equals("ACK")) {
						if(!isHasAppointShow){
						if (object.has("dates")) {
							JSONArray array = object.getJSONArray("dates");
							int n = array.length();
							int m = weekdayList.size();
							// Each returned date is matched against the window. The inner scan
							// starts at the last matched index x, so ascending dates are found in
							// one forward pass; for example, matches at index 2 and then 5 leave
							// the second scan starting at 2.
							if (n > 0 && m > 0) {
								int x = 0;
								for (int i = 0; i < n; i++) {
									String dateStr = array.getString(i);
									for (int j = x; j < m; j++) {
										if (weekdayList.get(j).date.equals(dateStr)) {
											weekdayList.get(j).hasAppointment=true;
											x = j;
											break;
										}
									}
								}
								isHasAppointShow=true;
								handler.sendEmptyMessage(1);
							}
						}
						}
						
						// For each hospital with a non-empty "orders" array, a header row is added
						// from hospitalName when present, followed by its patient rows. An order
						// missing fullName, appointmentNo, mobile or sex is skipped entirely.
						if (object.has("hospitals")) {
							JSONArray jsonArray = object.getJSONArray("hospitals");
							if (jsonArray != null && jsonArray.length() > 0) {
								// This local list shadows the appointmentList field; it is a fresh
								// list that goes into listMap, not the adapter's list.
								List<Appointment> appointmentList = new ArrayList<Appointment>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									if(jsonObject.has("orders")){
										JSONArray jsonArray2 = jsonObject
												.getJSONArray("orders");
										if(jsonArray2 != null && jsonArray2.length() > 0){
											if(jsonObject.has("hospitalName")){
												Appointment appoint = new Appointment();
												appoint.setHospital(true);
												appoint.setFullName(jsonObject.getString("hospitalName"));
												appointmentList.add(appoint);
												Log.e("appointmentList","加入hospital");
											}
											int n = jsonArray2.length();
											for (int j = 0; j < n; j++) {
												JSONObject subObject = jsonArray2
														.getJSONObject(j);
												Appointment appoint = new Appointment();
												if(subObject.has("fullName")){
													appoint.setFullName(subObject
															.getString("fullName"));
												}else{
													continue;
												}
												if(subObject.has("appointmentNo")){
													appoint.setAppointmentNo(subObject
															.getString("appointmentNo"));
												}else{
													continue;
												}
												if(subObject.has("mobile")){
													appoint.setMobile(subObject
															.getString("mobile"));
												}else{
													continue;
												}
												if(subObject.has("sex")){
													appoint.setSex(subObject
															.getString("sex"));
												}else{
													continue;
												}
												appointmentList.add(appoint);
												Log.e("appointmentList","加入appoint");
											}
										}
									}
								}
								// A list of one row is not cached. A header plus one patient gives
								// 2 rows and is stored, while a lone header leaves the day showing
								// empty.
								if(appointmentList.size()>1){
									Log.e("appointmentFragment","appointmentList.size()>1");
									listMap.put(date, appointmentList);
								}
							}
							// Sent whenever "hospitals" is present, even if it is empty, so the
							// handler refreshes the shown list.
							handler.sendEmptyMessage(2);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure marks the date as not downloaded, so selecting it again starts a new
				// request.
				isDownloadedMap.put(date, false);
			}
			super.run();
		}
	}
}
