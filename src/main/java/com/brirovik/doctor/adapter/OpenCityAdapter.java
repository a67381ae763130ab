/*
 * Binds a list of City objects to rows that show only the city name. A view is inflated and given
 * a holder only when none is recycled, and later binds read the holder back from the view's tag.
 * The list is the caller's own, changed in place by addItem and removeAll.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.model.City;
import com.brirovik.util.AsyncProgressLoader;

import java.util.ArrayList;

public class OpenCityAdapter extends BaseAdapter {
	private ArrayList<City> list;
	private Context context;
	private CityListHolder viewHolder;
	private LayoutInflater inflater;
	AsyncProgressLoader asyncProgressLoader;

	public OpenCityAdapter(Context context, ArrayList<City> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Held by reference, so addItem and removeAll change the caller's list;
		// notifyDataSetChanged is needed to show the change.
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

	public void addItem(City city) {
		this.list.add(city);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			City d = list.get(position);
			if (convertView == null) {
				viewHolder = new CityListHolder();
				convertView = inflater.inflate(R.layout.adaptor_opencity, null);
				viewHolder.cityNameTV = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CityListHolder) convertView.getTag();
			}
			// A null city leaves the name from the view's previous binding.
			if (d != null) {
				viewHolder.cityNameTV.setText(d.getCityName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class CityListHolder {
		TextView cityNameTV = null;
	}

	/**
	 * Scales a result out of 150 to a whole percent by integer division: for example, 30 gives
	 * 20%.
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
