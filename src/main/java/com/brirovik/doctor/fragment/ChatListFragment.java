/*
 * Lists the logged-in doctor's chat conversations from EMChatManager, newest message first, and
 * keeps a cache of patient profiles (patientMap) that rows are drawn from. onCreate fills
 * patientMap from the local database and posts message 5, which polls until the SDK has loaded
 * every conversation and then calls refresh. refresh starts one PatientDownloadThread per
 * conversation whose patient is not cached, and each thread answers through handler. Case 2 counts
 * these answers against threadCount, deletes conversations the server refused, and then either
 * refreshes again or just redraws. The receiver registered in onResume and unregistered in onPause
 * moves a conversation with new incoming messages to the top.
 */
package com.brirovik.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;
import com.brirovik.application.MyApplication;
import com.brirovik.doctor.activity.IndexActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.adapter.SwipeAdapter;
import com.brirovik.doctor.config.Config;
import com.brirovik.doctor.listener.FinalDbUpdateListener;
import com.brirovik.model.ChatRecord;
import com.brirovik.model.ChatVO;
import com.brirovik.model.Patient;
import com.brirovik.model.Result;
import com.brirovik.util.NetworkUtil;
import com.brirovik.util.UtilDate;
import com.brirovik.view.SwipeListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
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
 * 
 * 患者会话列表
 */
public class ChatListFragment extends Fragment implements AbsListView.OnScrollListener {

	private LayoutInflater inflater;
	private Context context;
	@ViewInject(id = R.id.open_city_lv)
	private SwipeListView recordslist;
	private SwipeAdapter chatListAdapter;
	private FinalDb finalDb;
	/**
	 * Login name from the "data" preferences, or "" when none is stored. It filters cached
	 * patients, is sent with delete requests, and is compared with each incoming message's
	 * recipient.
	 */
	private String fromAccountNo = "";
	private SharedPreferences sharedata;
	/**
	 * Accounts the server answered with a non-ACK error code during the current refresh. Their
	 * conversations are deleted once every download has answered.
	 */
	private List<String> deleteAccounts;
	private List<String> addAccounts;
	private HttpClient httpClient;
	private MyApplication app;
	private String newFriend;
	// 新消息广播接收者
	private NewMessageBroadcastReceiver receiver;

	/**
	 * Holds the adapter's data. It is changed in place with clear and addAll rather than replaced,
	 * so the adapter keeps the same list and notifyDataSetChanged is enough.
	 */
	private List<EMConversation> conversationList = new ArrayList<EMConversation>();
	/**
	 * True while downloads started by refresh are pending. It stops onResume and message 5 from
	 * starting a second round.
	 */
	private boolean isRefreshing;
	@ViewInject(id = R.id.ll_network_unavailable_tip)
	public RelativeLayout networkRL;
	FinalHttp finalHttp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
				true, 2, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		fromAccountNo = sharedata.getString("loginname", "");
		List<Patient> list;
		// If the query fails, an empty list is used so patientMap is still built.
		try {
			list = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo='" + escapeSql(fromAccountNo) + "'");
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		patientMap = new HashMap<String, Patient>();

		if (list.size() > 0) {
			for (Patient p : list) { // 把数据库中此账号的patient对象，放入map中，避免每次都去数据库中查找。提升效率
				patientMap.put(p.getAccountNo(), p);
			}
		}
		deleteAccounts = new ArrayList<String>();
		addAccounts = new ArrayList<String>();
		finalHttp = new FinalHttp();
		finalHttp.configTimeout(15000);
		finalHttp.configRequestExecutionRetryCount(10);
		app = (MyApplication) getActivity().getApplication();
		app.setNotificationOn();
		httpClient = new DefaultHttpClient();
		isRefreshing = false;
		// Starts the polling in case 5 after 1.5 s.
		handler.sendEmptyMessageDelayed(5, 1500);
	}

	/**
	 * 转义 where 条件中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles single quotes so the value stays inside the quoted SQL literal: O'Neil becomes
		// O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * A new receiver is created on every onResume, so it must stay paired with the unregister in
	 * onPause.
	 */
	private void init() {
		// 注册广播接收者
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intent = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// A higher priority places this receiver earlier among ordered-broadcast receivers.
		intent.setPriority(3);
		context.registerReceiver(receiver, intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		View viewRoot = inflater.inflate(R.layout.fragment_chatlist, container,
				false);
		FinalActivity.initInjectedView(this, viewRoot);

		// Banner state is only set here when the view is created; showError and hideError change
		// it later.
		if (!NetworkUtil.isNetworkAvail(context)) {
			networkRL.setVisibility(View.VISIBLE);
		} else {
			networkRL.setVisibility(View.GONE);
		}
		initView();
		return viewRoot;
	}

	@Override
	public void onResume() {
		init(); // 初始化广播接受信息
		if (!this.isRefreshing) {
			Log.e("chatlistfragment", "调用刷新");
			refresh();
		}
		super.onResume();
	}

	public void refresh() {

		// Does nothing once the activity is gone or IndexActivity has set isConflict.
		if (getActivity() != null && !((IndexActivity) getActivity()).isConflict) { // not once the screen is left
			this.isRefreshing = true;
			// Counters restart for each round, so case 2 compares only this round's answers.
			threadCount = 0;
			callbackCount = 0;
			failedCount = 0;
			conversationList.clear();
			conversationList.addAll(loadConversationsWithRecentChat());

			List<EMConversation> templist = new ArrayList<EMConversation>();
			deleteAccounts.clear();

			if (conversationList.size() > 0) {
				for (EMConversation c : conversationList) {
					// Threads are created with delete=true, so even a successful download answers
					// with message 2 and is counted. threadCount is raised on the main thread
					// before any answer can be handled, because answers run on the same thread
					// only after refresh returns.
					if (!patientMap.containsKey(c.getUserName())) {
						templist.add(c);
						threadCount++;
						new PatientDownloadThread(c.getUserName(), true).start();
					}
				}

			}
			// With nothing downloading no message 2 will arrive, so the flag is cleared and the
			// list is redrawn here.
			if (threadCount == 0) {
				this.isRefreshing = false;
				chatListAdapter.notifyDataSetChanged();
			}
		}
	}

	public void showError() {
		if (networkRL != null)
			networkRL.setVisibility(View.VISIBLE);
	}

	public void hideError() {
		if (networkRL != null)
			networkRL.setVisibility(View.GONE);
	}

	private HashMap<String, Patient> patientMap;

	/**
	 * Conversations whose patient is not cached are dropped from the first list. Their downloads
	 * use delete=false, so a success posts message 6, which puts the conversation back at the top.
	 */
	private void initView() {
		try {
			conversationList.clear();
			conversationList.addAll(loadConversationsWithRecentChat());
			Log.e("conversationList", conversationList.size() + "");
			List<EMConversation> templist = new ArrayList<EMConversation>();
			if (conversationList.size() > 0) {
				for (EMConversation c : conversationList) {
					if (!patientMap.containsKey(c.getUserName())) { // 如果不存在此患者的信息，需要去网络下载，然后再进行显示
						templist.add(c);
						new PatientDownloadThread(c.getUserName(), false)
								.start();
					}
				}
				if (templist.size() > 0) {
					conversationList.removeAll(templist);
				}
			}
			synchronized (conversationList) {
				chatListAdapter = new SwipeAdapter(context, handler,
						conversationList, patientMap);
				recordslist.setAdapter(chatListAdapter);
			}

			chatListAdapter
					.setOnRightItemClickListener(new SwipeAdapter.onRightItemClickListener() {

						@Override
						public void onRightItemClick(View v, int position) {
							// Deletes the conversation from SDK storage, animates the row away,
							// drops it from the list and updates the unread badge.
							EMConversation tobeDeleteCons = conversationList
									.get(position);
							EMChatManager.getInstance()
									.deleteConversation(
											tobeDeleteCons.getUserName(),
											tobeDeleteCons.isGroup());
							recordslist.deleteItem(((View) v.getParent()));
							conversationList.remove(position);
							chatListAdapter.notifyDataSetChanged();
							IndexActivity act = (IndexActivity) getActivity();
							act.updateUnread();
						}
					});
			recordslist.setOnScrollListener(this);
			recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					EMConversation c = (EMConversation) parent
							.getItemAtPosition(position);
					goToChat(c.getUserName());
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	private class DeleteChatThread extends Thread {
		private String chatId;

		public DeleteChatThread(String chatId) {
			super();
			this.chatId = chatId;
		}

		@Override
		public void run() {
			// Posts chatId and the doctor's account as form fields and reads the first response
			// line as a JSON Result. An ACK answer changes nothing here.
			HttpPost httpPost = new HttpPost(Config.DELETE_CHAT);
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("chatId", chatId));
			params.add(new BasicNameValuePair("fromAccountNo", fromAccountNo));
			Log.e("chatId", chatId);
			Log.e("fromAccountNo", fromAccountNo);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is));
				String str = br.readLine();
				Log.e("收到删除chat返回值", str);
				Gson gson = new Gson();
				Result result = gson.fromJson(str, Result.class);
				if ((result != null) && (result.getErrorCode() != null)) {
					if ("ACK".equals(result.getErrorCode())) {

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Opens the chat screen through an implicit intent action, passing the patient account as
	 * "userId".
	 */
	private void goToChat(String accountNo) {
		Intent intent = new Intent();
		intent.putExtra("userId", accountNo);
		intent.setAction("com.brirovik.doctor.activity.chat");
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onPause() {
		// 注销广播接收者
		context.unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Copies the SDK's Hashtable values into a new list, so sorting does not touch the SDK's own
	 * collection.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			list.add(conversation);
		}
		// 排序
		sortConversationByLastChatTime(list);
		return list;
	}

	/**
	 * 根据最后一条消息的时间排序
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(
			List<EMConversation> conversationList) {
		// Sorts newest first. With con1 at 100 and con2 at 200 it returns 1, so con2 comes first.
		// A conversation with no last message sorts after the others.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1,
					final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage == null) {
					return -1;
				}

				if (con1LastMessage == null) {
					return 1;

				}

				if (con2LastMessage.getMsgTime() == con1LastMessage
						.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage
						.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	/**
	 * 内容比较器
	 */
	private class ContentComparator implements Comparator<ChatVO> {
		/**
		 * Orders ChatVO by lastTime descending, and any item without a lastTime goes last.
		 */
		@Override
		public int compare(ChatVO arg0, ChatVO arg1) {
			if (arg0.getLastTime() == null) {
				return 1;
			} else if (arg1.getLastTime() == null) {
				return -1;
			}
			return arg1.getLastTime().compareTo(arg0.getLastTime());
		}
	}

	/**
	 * Fetches one patient profile. The response's first line is parsed twice: once as Result for
	 * its error code and once as Patient.
	 */
	private class PatientDownloadThread extends Thread {
		private String accountNo;
		private boolean delete;

		PatientDownloadThread(String accountNo, boolean delete) {
			this.accountNo = accountNo;
			this.delete = delete;
		}

		@Override
		public void run() {
			EMChatManager.getInstance().getAllConversations();
			HttpPost httpPost = new HttpPost(Config.GET_ACCOUNT_INFO_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The patient's account, not the doctor's, is sent under the "fromAccountNo" key.
			params.add(new BasicNameValuePair("fromAccountNo", accountNo));
			try {
				boolean isMessageSended = false;
				HttpClient httpClient = new DefaultHttpClient();
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(
						params);
				httpPost.setEntity(formEntiry);
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						is));
				String str = br.readLine();
				Gson gson = new Gson();
				Result result = gson.fromJson(str, Result.class);
				Log.e("收到新患者信息", str);
				if ((result != null) && (result.getErrorCode() != null)) {
					if ("ACK".equals(result.getErrorCode())) {
						Patient p = gson.fromJson(str, Patient.class);
						if (p != null) {
							Log.e("patient!=null", "来自网络");
							// An existing cached entry is kept, and the new object is cached only
							// when absent.
							if (!patientMap.containsKey(accountNo)) {
								patientMap.put(accountNo, p);
							}
							// Set after caching; because the map holds the same object, the cached
							// entry gets it too.
							p.setDoctorAccountNo(fromAccountNo);
							finalDb.save(p);
							Message message;
							if (delete) {
								message = handler.obtainMessage(2);
							} else {
								message = handler.obtainMessage(6);
							}
							message.arg1 = 0;
							message.obj = accountNo;
							handler.sendMessage(message);
							isMessageSended = true;
						}
					}
				}
				if (!isMessageSended) { // 1: the server refused the account, 2: no answer to go by
					Message message = handler.obtainMessage(2);
					// For example, an errorCode of "ERR" gives 1 and queues the account for
					// conversation deletion. A null result gives 2 and only counts as a failure.
					message.arg1 = result != null && result.getErrorCode() != null ? 1 : 2;
					message.obj = accountNo;
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message message = handler.obtainMessage(2);
				message.arg1 = 2;
				message.obj = accountNo;
				handler.sendMessage(message);
			}
			super.run();
		}
	}

	/**
	 * threadCount is the number of downloads started by refresh, callbackCount the message 2
	 * answers handled, and failedCount those with arg1 2.
	 */
	private int threadCount = 0;
	private int callbackCount = 0;
	private int failedCount = 0;

	/**
	 * Created on the main thread, so every case runs there. Background threads report only through
	 * it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (newFriend != null) {
					if (newFriend.equals("Y"))
						;
				}
				break;
			// Example: three downloads, where A succeeds (0), B is refused (1) and C hits a
			// network error (2). After the third answer B's conversation is deleted and refresh
			// runs again, because only one of three failed. C is then downloaded again. If all
			// three had failed, the list would only be redrawn, so no refresh loop starts while
			// offline.
			case 2:
				callbackCount = callbackCount + 1;
				if (msg.arg1 == 1 && msg.obj != null) {
					deleteAccounts.add((String) msg.obj);
				}
				if (msg.arg1 == 2) { // 网络出错: 会话保留, 下次刷新再取
					failedCount++;
				}
				if (callbackCount == threadCount) {
					// Worked out before the counters are reset below.
					boolean allFailed = failedCount == callbackCount;
					isRefreshing = false;
					threadCount = 0;
					callbackCount = 0;
					for (String account : deleteAccounts) {
						EMChatManager.getInstance().deleteConversation(account);
					}
					if (allFailed) {
						chatListAdapter.notifyDataSetChanged();
					} else {
						refresh();
					}
					// The activity can be gone by the time the last answer arrives.
					IndexActivity act = (IndexActivity) getActivity();
					if (act != null) {
						act.updateUnread();
					}
				}
				break;
			// The handler is also given to SwipeAdapter; this case only redraws.
			case 3:
				chatListAdapter.notifyDataSetChanged();
				break;
			case 5:
				// Checks again every second until the SDK reports that all conversations are
				// loaded.
				if (EMChatManager.getInstance().areAllConversationsLoaded()) {
					if (!isRefreshing) {
						refresh();
					}
				} else {
					sendEmptyMessageDelayed(5, 1000);
				}
				break;
			case 6:
				// Adds the conversation of a newly downloaded patient at the top, unless it is
				// already listed.
				String account = (String) msg.obj;
				if (account != null) {
					synchronized (conversationList) {
						boolean isInList = false;
						for (EMConversation c : conversationList) {
							if (c.getUserName().equals(account)) {
								isInList = true;
								break;
							}
						}
						if (!isInList) {
							conversationList.add(
									0,
									EMChatManager.getInstance().getConversation(
											(String) msg.obj));
							chatListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/*
	 * 保存接收到的聊天信息到本地
	 */
	private ChatRecord saveChatToLocal(String fan, String tan,
			String content, String contentType, String chatId, int comFlag,
			String read, String chatRecordId, String date, String time) {
		// Saves a record only when no row has this chatRecordId, and returns it. An existing match
		// returns null, and any exception, such as a null contentType, also returns null.
		try {
			FinalDb finalDb = FinalDb.create(context);
			ChatRecord record = null;

			List<ChatRecord> records = finalDb.findAllByWhere(
					ChatRecord.class, "chatRecordId='" + escapeSql(chatRecordId) + "'");
			if ((records == null) || (records.size() <= 0)) {
				record = new ChatRecord();
				record.setFromAccountNo(fan);
				record.setToAccountNo(tan);
				record.setContent(content);
				record.setContentType(contentType);
				record.setChatId(chatId);
				// For non-text messages the content is also stored as the file name.
				if (!contentType.equals("text")) {
					record.setFileName(content);
				}

				Date current = null;
				if ((date != null) && (!date.equals(""))) {
					String dateStr = date + " " + time;
					try {
						current = UtilDate.stringToDate(dateStr,
								UtilDate.SOMEDATEANDTIME_EN);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// An empty date, or one that does not parse with SOMEDATEANDTIME_EN, falls back to
				// the current time.
				if (current == null)
					current = new Date();
				record.setDate(UtilDate.formateDateToString(current,
						UtilDate.DATE_EN));
				record.setTime(UtilDate.formateDateToString(current,
						UtilDate.TIME_EN));
				record.setDateint(UtilDate.getDateLong(current) + "");
				record.setComFlag(comFlag);
				record.setRead(read);
				if (chatRecordId != null) {
					record.setChatRecordId(chatRecordId);
				}
				// saveBindId inserts the row and writes the generated id back into record.
				finalDb.saveBindId(record);
			}

			return record;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The SDK broadcast names the sender and message id; the message itself is read back
			// from EMChatManager.
			String username = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);
			Log.e("收到消息", message.getBody().toString());
			if (message.getChatType() == EMMessage.ChatType.Chat // 单聊消息
					&& message.getTo().equalsIgnoreCase(fromAccountNo) // 是发给自己的消息
					&& conversationList != null) {
				// A known patient's conversation moves to the top. An unknown sender triggers a
				// download, and its success adds the conversation through message 6.
				if (patientMap.containsKey(username)) {
					// 已有此患者信息，把其会话移到列表最前
					Boolean isInList = false;
					EMConversation userConversation = null;
					for (EMConversation c : conversationList) {
						if (c.getUserName().equals(username)) {
							isInList = true;
							userConversation = c;
							break;
						}
					}

					if (isInList) {
						conversationList.remove(userConversation);
					}
					// The conversation is fetched again from the SDK instead of reusing the one
					// found above.
					conversationList.add(0, EMChatManager.getInstance()
							.getConversation(username));
					chatListAdapter.notifyDataSetChanged();
				} else {
					new PatientDownloadThread(username, false).start();
				}
			}
		}
	}
}
