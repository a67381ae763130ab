/*
 * Lists patient groups with a tick showing whether each one is joined. The list is kept by
 * reference, so a caller changes it and calls notifyDataSetChanged to update; a null list shows as
 * empty. Each row is inflated once and keeps a ViewHolder in its tag, so recycled rows skip the
 * view lookups.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.JoinedPatientGroup;

import java.util.List;

public class JoinPatientGroupAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<JoinedPatientGroup> list;

	public JoinPatientGroupAdapter(Context context, List<JoinedPatientGroup> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_join_patient_group, null);
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.group_name_tv);
			holder.checkIV = (ImageView) convertView.findViewById(R.id.check_icon_iv);
			convertView.setTag(holder);
		} else holder = (ViewHolder) convertView.getTag();
		JoinedPatientGroup group = list.get(position);
		holder.nameTV.setText(group.getGroupName());
		// Both states set an icon, so a recycled row never keeps an earlier row's tick.
		holder.checkIV.setImageResource(group.isJoined() ? R.drawable.selected_green : R.drawable.unselected);
		return convertView;
	}

	/**
	 * Cached child views of one row, stored in that row's tag.
	 */
	private class ViewHolder {
		TextView nameTV;
		ImageView checkIV;
	}
}
