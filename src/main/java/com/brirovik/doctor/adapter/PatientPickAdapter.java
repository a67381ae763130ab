/*
 * Inserts a one-pixel light gray divider at position 1 of the inherited patient list and hands
 * every other position to DoctorListAdapter.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.Patient;

import java.util.List;

public class PatientPickAdapter extends DoctorListAdapter {
	private Context context;
	public PatientPickAdapter(Context context, List<Patient> list,
			int moveDown, Handler handler) {
		super(context, list, moveDown, handler);
		this.context = context;
	}
	@Override
	public int getItemViewType(int position) {
		// A third view type keeps the divider row from being recycled as, or into, the
		// superclass's rows.
		if(position == 0)
			return 0;
		else if(position == 1)
			return 1;
		return 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 1){
			// 第二行为一条分隔线
			View view = new View(context);
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 1));
			view.setBackgroundColor(context.getResources().getColor(R.color.littlegray));
			return view;
		}
		return super.getView(position, convertView, parent);
	}
}
