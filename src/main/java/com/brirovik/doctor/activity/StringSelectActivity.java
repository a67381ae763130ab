/*
 * Shows the strings passed as a serializable extra and ticks the row whose index equals selection.
 * A tap puts the chosen string into the intent that started the screen as "content" and returns
 * that intent with RESULT_OK, so the caller also gets its own extras back. Back only finishes,
 * which gives RESULT_CANCELED.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 单选列表：list 为选项，selection 为已选的序号（-1 为无），点一项以 content 返回该项。
 */
public class StringSelectActivity extends BaseActivity {
	@ViewInject(id = R.id.toback, click = "click")
	private View backBtn;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private List<String> list;
	private int selection;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_string_select);
		final Intent intent = getIntent();
		// Unchecked cast: the extra must be a serializable list of strings. A missing extra leaves
		// list null, which the adapter shows as no rows.
		list = (List<String>) intent.getSerializableExtra("list");
		// The default of -1 matches no position, so no row is ticked.
		selection = intent.getIntExtra("selection", -1);
		titleTV.setText(intent.getStringExtra("title"));
		mListView.setAdapter(new CheckAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reusing the incoming intent means the result carries list, selection and title
				// along with content.
				intent.putExtra("content", list.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	public void click(View v) {
		finish();
	}

	private class CheckAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and both the text and the icon are set on every call, so a reused
			// row never keeps an old tick.
			if (convertView == null) {
				convertView = LayoutInflater.from(StringSelectActivity.this).inflate(R.layout.adapter_check, null);
			}
			((TextView) convertView.findViewById(R.id.text)).setText(list.get(position));
			((ImageView) convertView.findViewById(R.id.check_icon_iv))
					.setImageResource(position == selection ? R.drawable.selected_green : R.drawable.unselected);
			return convertView;
		}
	}
}
