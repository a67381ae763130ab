/*
 * Shows each Drug in the list it was given as a row with name, usage and amount; the list is kept
 * as passed, not copied, and read again on every getView.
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

public class DrugAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Drug> list;
	
	public DrugAdapter(Context context,List<Drug> list){
		inflater = LayoutInflater.from(context);
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list shows no rows.
		return list!=null?list.size():0;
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
		ViewHolder holder;
		// Views are looked up once per inflated row and kept in its tag for reuse.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug_list, null);
			holder=new ViewHolder();
			holder.nameTV=(TextView)convertView.findViewById(R.id.drug_name);
			holder.usageTV=(TextView)convertView.findViewById(R.id.drug_usage);
			holder.amountTV=(TextView)convertView.findViewById(R.id.drug_amount);
			convertView.setTag(holder);
		}else holder=(ViewHolder)convertView.getTag();
		Drug drug = list.get(position);
		// Null name or usage is set to empty text, so a recycled row never keeps the previous
		// drug's values.
		if(drug.getDrugName() != null){
			holder.nameTV.setText(drug.getDrugName());
		}else{
			holder.nameTV.setText("");
		}
		if(drug.getOpt() != null){
			holder.usageTV.setText(drug.getOpt());
		}else{
			holder.usageTV.setText("");
		}
		// The amount is the quantity followed directly by the unit, e.g. 2 and "盒" give "2盒".
		holder.amountTV.setText(new StringBuilder(String.valueOf(drug.getQty())).append(drug.getUnit()).toString());
		return convertView;
	}
	
	private class ViewHolder{
		TextView nameTV;
		TextView usageTV;
		TextView amountTV;
	}

}
