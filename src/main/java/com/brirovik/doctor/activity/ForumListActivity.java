/*
 * Pages through forum topics from the server. reload clears the list and the page counter, then
 * fetches page 1. Each successful response advances pageNumber, appends its topics and sets
 * allLoaded when a page comes back short, while isLoading blocks overlapping requests. onScroll
 * asks for the next page once the last row is visible. A RESULT_OK from the detail or post screen,
 * both started with request code 1, reloads from the start.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Topic;
import com.brirovik.model.TopicList;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 论坛：话题列表（滚到底加载下一页），点话题看详情，发帖后刷新。
 */
public class ForumListActivity extends BaseActivity implements AbsListView.OnScrollListener {
	@ViewInject(id = R.id.toback, click = "click")
	private View backBtn;
	@ViewInject(id = R.id.post_tv, click = "click")
	private View postBtn;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private List<Topic> topicList = new ArrayList<Topic>();
	private TopicAdapter mAdapter;
	private String mAccountNo;
	/**
	 * Topics per request; it is also the threshold used to spot the last page.
	 */
	private int pageSize = 20;
	/**
	 * Count of pages already loaded. The request asks for pageNumber + 1, so 0 means nothing has
	 * been loaded yet.
	 */
	private int pageNumber;
	private boolean allLoaded;
	private boolean isLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_list);
		mAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		mAdapter = new TopicAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ForumListActivity.this, ForumDetailActivity.class);
				// The Topic object travels as an intent extra, so Topic must be Serializable or
				// Parcelable.
				intent.putExtra("topic", topicList.get(position));
				startActivityForResult(intent, 1);
			}
		});
		reload();
	}

	public void click(View v) {
		if (v.getId() == R.id.post_tv) {
			startActivityForResult(new Intent(this, ForumPostActivity.class), 1);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			reload();
		}
	}

	private void reload() {
		// The list is cleared without notifying the adapter; the view refreshes when the first
		// page arrives.
		topicList.clear();
		pageNumber = 0;
		allLoaded = false;
		loadNextPage();
	}

	private void loadNextPage() {
		isLoading = true;
		AjaxParams params = new AjaxParams();
		params.put("fromAccountNo", mAccountNo);
		params.put("fromAccountType", "doctor");
		params.put("pageSize", String.valueOf(pageSize));
		// Server pages count from 1: after two pages have loaded, the request carries 3.
		params.put("pageNumber", String.valueOf(pageNumber + 1));
		new FinalHttp().post(Config.GET_TOPIC_URL, params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				isLoading = false;
				TopicList result = new Gson().fromJson(t, TopicList.class);
				// Only an "ACK" code with a topic list counts as success. Otherwise pageNumber
				// stays the same, so the next scroll asks for the same page again.
				if (result != null && "ACK".equals(result.getErrorCode()) && result.getTopics() != null) {
					pageNumber++;
					// With pageSize 20, a page of 20 keeps paging and a page of 7 marks the end.
					allLoaded = result.getTopics().size() < pageSize;
					topicList.addAll(result.getTopics());
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failure only clears the flag, so the next scroll to the bottom retries the
				// same page.
				isLoading = false;
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount > 0 keeps an empty list from starting a load. For example, rows 15 to 19
		// visible out of 20 gives 15 + 5 == 20.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && !allLoaded && !isLoading) {
			loadNextPage();
		}
	}

	private class TopicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return topicList.size();
		}

		@Override
		public Object getItem(int position) {
			return topicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumListActivity.this).inflate(R.layout.adapter_forum_list, null);
			}
			Topic topic = topicList.get(position);
			((TextView) convertView.findViewById(R.id.title_tv)).setText(topic.getContent());
			((TextView) convertView.findViewById(R.id.name_tv)).setText(topic.getNickName());
			((TextView) convertView.findViewById(R.id.time_tv)).setText(topic.getCreatedOn());
			((TextView) convertView.findViewById(R.id.coment_tv)).setText(topic.getReplyNum());
			return convertView;
		}
	}
}
