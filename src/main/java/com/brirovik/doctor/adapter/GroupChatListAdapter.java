/*
 * Shows query records in two layouts chosen by request status: an in-progress row with date, ID
 * and a progress bar scaled to 150, or a finished row with risk text, date, ID, name, sex,
 * supplier and a go-to icon. While a record is in progress, AsyncProgressLoader drives its bar and
 * percentage text through MyCallBack. Row views come from the holder kept in each recycled view's
 * tag, and addItem and removeAll change the list passed in by the caller.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirovik.model.QueryRecord;
import com.brirovik.util.AsyncProgressLoader;

import java.util.ArrayList;

public class GroupChatListAdapter extends BaseAdapter {
	private ArrayList<QueryRecord> list;
	private Context context;
	private AssessmentRecordsHolder viewHolder;
	private LayoutInflater inflater;
	AsyncProgressLoader asyncProgressLoader;

	public GroupChatListAdapter(Context context, ArrayList<QueryRecord> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so addItem and removeAll change it directly, and
		// the list view shows the change only after notifyDataSetChanged.
		this.list = list;
		asyncProgressLoader = new AsyncProgressLoader();
	}

	public AsyncProgressLoader getAsyncProgressLoader() {
		return asyncProgressLoader;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	public void removeAll() {
		list.clear();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(QueryRecord queryRecord) {
		this.list.add(queryRecord);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView != null) {
				// Rows are bound only through the holder taken from a recycled view's tag.
				viewHolder = (AssessmentRecordsHolder) convertView.getTag();
			}

			// Status 0 means the record is still being processed and shows the loading layout.
			if (list.get(position).getRequestStatus() == 0) {// 正在测评
				viewHolder.havaloaded.setVisibility(View.INVISIBLE);
				viewHolder.loading.setVisibility(View.VISIBLE);
				viewHolder.loading_time.setText(list.get(position).getRequestDate());
				viewHolder.loading_personid.setText(list.get(position).getPersonIDNumber());

				// A schedule below 150 is handed to the loader for animation; a schedule at or
				// above 150 is pinned at 149 and "99%", so an in-progress row never shows
				// completion.
				int max = 150;
				viewHolder.progress.setMax(max);
				if (list.get(position).getSchedule() < 150) {
					asyncProgressLoader.loadProgress(position, list.get(position).getSchedule(), new MyCallBack(),
							viewHolder.progress, viewHolder.loadingprogress);
				} else {
					viewHolder.progress.setProgress(max - 1);
					viewHolder.loadingprogress.setText("99%");
				}

			} else {// 测评完成
				viewHolder.havaloaded.setVisibility(View.VISIBLE);
				viewHolder.loading.setVisibility(View.INVISIBLE);

				// **********根据requestStatus和ensureStatus设置risklevel控件
				if (list.get(position).getEnsureStatus() == 0 && !("".equals(list.get(position).getPersonName()))) {
					viewHolder.risklevel.setTextSize(14.8f);
				}
				viewHolder.risklevel.setText(getLevelString(list.get(position).getTotalScore(),
						list.get(position).getRequestStatus(), list.get(position).getEnsureStatus(), list.get(position)
								.getPersonName()));

				// **********根据requestStatus和ensureStatus设置risklevel控件 over
				viewHolder.time.setText(list.get(position).getRequestDate());
				viewHolder.personid.setText(list.get(position).getPersonIDNumber());
				viewHolder.name.setText(list.get(position).getPersonName());
				viewHolder.sex.setText(list.get(position).getSexType());
				viewHolder.supplier.setText(list.get(position).getSupplierName());
				// The go-to icon shows for every finished status except 2.
				if (list.get(position).getRequestStatus() != 2) {

					viewHolder.togo.setVisibility(View.VISIBLE);
				} else {
					viewHolder.togo.setVisibility(View.INVISIBLE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private String getLevelString(int totalScore, int requestStatus, int ensureStatus, String name) {
		return "";
	}

	class AssessmentRecordsHolder {
		RelativeLayout havaloaded = null;
		RelativeLayout loading = null;
		ImageView riskbg = null;
		ImageView togo = null;
		TextView risklevel = null;
		TextView time = null;
		TextView personid = null;
		TextView name = null;
		TextView sex = null;
		TextView supplier = null;
		TextView loadingprogress = null;
		TextView loading_time = null;
		TextView loading_personid = null;
		ProgressBar progress = null;
	}

	/**
	 * Converts progress on the 150 scale to a whole percent by integer division: 75 gives 50% and
	 * 149 gives 99%.
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {
		@Override
		public void loaded(Integer count, Integer result, ProgressBar progress, TextView mtvloading_prog) {
			if (progress != null && mtvloading_prog != null) {
				progress.setProgress(result);
				mtvloading_prog.setText(result * 100 / 150 + "%");
			}
		}
	}
}
