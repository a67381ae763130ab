/*
 * Shows the drugs of a finished prescription as read-only rows of name, usage and amount. Rows are
 * recycled through a ViewHolder stored as the view's tag, so the three lookups happen only when a
 * row is first inflated.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.Drug;

import java.util.List;

/**
 * 处方详情适配器(不可编辑状态处方)
 */
public class PrescribeDoneAdapter extends BaseAdapter{

	private LayoutInflater inflater;// 布局装载器对象
	private List<Drug> list;

	public PrescribeDoneAdapter(Context context, List<Drug> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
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
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug_unmodifiable, null);
			
			holder = new ViewHolder();
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountTV = (TextView) convertView.findViewById(R.id.drug_amount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Drug drug = list.get(position);
		if (drug.getDrugName() != null) {
			holder.nameTV.setText(drug.getDrugName());
		}
		if (drug.getOpt() != null) {
			holder.usageTV.setText(drug.getOpt());
		}
		// The amount is the quantity followed directly by the unit, e.g. 10 and g give "10g";
		// unlike the editable adapter, zero is shown as "0" plus the unit rather than as a hint.
		holder.amountTV.setText( drug.getQty() + drug.getUnit());

		return convertView;
	}

	private class ViewHolder {
		TextView nameTV;
		TextView usageTV;
		TextView amountTV;
	}

}
