/*
 * Shows the medicines of a finished prescription as read-only rows of name and amount. It follows
 * the same ViewHolder recycling as the drug adapter. The activity and editable flag passed in are
 * stored, but getView reads neither, and clicks are not acted on.
 */
package com.brirovik.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.Medicine;

import java.util.List;

/**
 * 处方详情适配器(不可编辑状态处方)
 */
public class PrescribeDoneMedicineAdapter extends BaseAdapter implements View.OnClickListener{

	private LayoutInflater inflater;// 布局装载器对象
	private List<Medicine> list;
	private Activity activity;
	private boolean isEditable;

	public PrescribeDoneMedicineAdapter(Activity activity, List<Medicine> list, boolean isEditable) {
		inflater = LayoutInflater.from(activity);
		this.list = list;
		this.activity = activity;
		this.isEditable = isEditable;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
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
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.adaptor_precribe_medicine_unmodifiable, null);
			
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The name is set only when present, and the amount is the quantity followed directly by
		// the unit, e.g. 2 and a unit of box give "2box".
		Medicine medince = list.get(position);
		if (medince.getName() != null) {
			holder.nameTV.setText(medince.getName());
		}
		holder.amountTV.setText( medince.getQty() + medince.getUnit());

		return convertView;
	}

	private class ViewHolder {
		TextView nameTV;
		TextView usageTV;
		TextView dosageTV;
		TextView amountTV;
	}

	@Override
	public void onClick(View v) {
	}
}
