/*
 * Shows strings from the caller as tappable rows plus a bottom button, and returns the chosen
 * string as the "content" extra on the starting intent with RESULT_OK. The caller's "list" extra
 * holds the row texts followed by the bottom button's label as its last entry; onCreate strips
 * that entry before the adapter reads the list. Cancel, or the bottom button without a label,
 * finishes with no result set.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomSelectDialogActivity extends BaseActivity implements View.OnClickListener{
	private Intent intent;
	private ArrayList<String> list;
	private LayoutInflater inflater;
	@ViewInject(id=R.id.bottom_btn,click="click")
	private Button bottomBtn;
	@ViewInject(id=R.id.cancel_btn,click="click")
	private Button cancelBtn;
	private String bottomString;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	private MyArrayAdater mAdapter;
	private TextView itemTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_select_dialog);
		inflater = LayoutInflater.from(BottomSelectDialogActivity.this);
		intent = getIntent();
		if (intent!=null) {
			list = intent.getStringArrayListExtra("list");
			// Needs at least two entries, e.g. ["A", "B", "Other"] gives rows A and B and a button
			// labelled "Other"; with fewer, no rows are shown and the bottom button gets no
			// listener here.
			if (list!=null&&list.size()>1) {
				bottomString = list.get(list.size()-1);
				if (bottomString!=null) {
					bottomBtn.setText(bottomString);
				}
				bottomBtn.setOnClickListener(this);
				// Removed only after the label is read, so the rows exclude the button's entry.
				list.remove(list.size()-1);
				mAdapter = new MyArrayAdater();
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions match the trimmed list, so the tapped row's own text is
						// returned on the same intent that started this screen.
						String string = list.get(position);
						if (string!=null) {
							intent.putExtra("content", string);
							BottomSelectDialogActivity.this.setResult(RESULT_OK, intent);
							BottomSelectDialogActivity.this.finish();
						}
					}
				});
			}
		}
		
		cancelBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.bottom_btn:
			if (bottomString!=null) {
				intent.putExtra("content", bottomString);
				BottomSelectDialogActivity.this.setResult(RESULT_OK, intent);
				BottomSelectDialogActivity.this.finish();
			} else {
				BottomSelectDialogActivity.this.finish();
			}
			break;
		default:
			break;
		}
	}
	
	private class MyArrayAdater extends BaseAdapter{
		@Override
		public int getCount() {
			return list!=null?list.size():0;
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
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.adapter_bottom_dialog, null);
			}
			// Looked up on every call, since no holder is cached on recycled views.
			itemTV = (TextView) convertView.findViewById(R.id.outpatient_name);
			String str = list.get(position);
			if (str!=null) {
				itemTV.setText(str);
			}
			// The first row uses a different background drawable from all the others, which use
			// plain white.
			if (position==0) {
				convertView.setBackgroundResource(R.drawable.btn_shape_white_top);
			} else {
				convertView.setBackgroundResource(R.color.white);
			}
			
			return convertView;
		}
		
	}
}
