/*
 * Backs the list of drugs in a prescription that is still being edited, where each row shows a
 * drug's name, its usage, an amount field and a delete icon. Touching an amount field marks that
 * row as focused and redraws the list. getView then gives only that row a focus listener, focus
 * and a bare number to edit, while every other row shows the quantity with its unit. Losing focus
 * parses the text back into the drug's quantity, and an editor action leaves edit mode. onClick
 * removes a drug or opens a picker for its usage.
 */
package com.brirovik.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirovik.doctor.activity.BottomSelectDialogActivity;
import com.brirovik.doctor.activity.R;
import com.brirovik.model.Drug;

import java.util.ArrayList;
import java.util.List;

/**
 * 处方详情适配器(编辑状态处方)
 */
public class PrescribeAdapter extends BaseAdapter implements View.OnClickListener,View.OnFocusChangeListener{
	/**
	 * True when the build fingerprint contains the checked text; on such devices the amount field
	 * keeps its default input type, and only the digit-stripping watcher in onFocusChange limits
	 * what is typed.
	 */
	private boolean isXiaomi;

	private LayoutInflater inflater;// 布局装载器对象
	private List<Drug> list;
	private Activity activity;
	private boolean isOptEditable;
	/**
	 * isFocused and focusedPosition together choose the one row that getView draws in edit mode;
	 * the touch listener sets both, while editor actions, deletes and usage clicks clear the flag.
	 */
	private boolean isFocused;
	private int focusedPosition;

	public void setFocused(boolean isFocused) {
		this.isFocused = isFocused;
	}

	public PrescribeAdapter(Activity activity, List<Drug> list, boolean isOptEditable) {
		inflater = LayoutInflater.from(activity);
		this.list = list;
		this.activity = activity;
		this.isOptEditable = isOptEditable;
		isXiaomi = (Build.FINGERPRINT.contains("Xiaomi"))?true:false;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.adaptor_precribe_drug, null);
			
			holder = new ViewHolder();
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon_iv);
			holder.nameTV = (TextView) convertView.findViewById(R.id.drug_name);
			holder.usageTV = (TextView) convertView.findViewById(R.id.drug_usage);
			holder.amountET = (EditText) convertView.findViewById(R.id.drug_amount);

			//非小米系统限定数字输入
			if(!isXiaomi){
				holder.amountET.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			// Attached once per inflated row. Done, next, go and unspecified all end editing:
			// clearing the flag and redrawing puts every row back in display mode.
			holder.amountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Log.e("actionId", actionId+"");
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId ==EditorInfo.IME_ACTION_GO||actionId== EditorInfo.IME_ACTION_UNSPECIFIED) {
						setFocused(false);
						notifyDataSetChanged();
						return true;
					}
					return false;
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Drug drug = list.get(position);
		// Each clickable child carries its Drug as a tag, because onClick and onFocusChange find
		// the drug through the view rather than by position.
		holder.deleteIcon.setTag(drug);
		holder.deleteIcon.setOnClickListener(this);
		
		if (drug.getDrugName() != null) {
			holder.nameTV.setText(drug.getDrugName());
		}
		if (drug.getOpt() != null) {
			holder.usageTV.setText(drug.getOpt());
		}
		holder.usageTV.setTag(drug);
		holder.usageTV.setOnClickListener(this);
		holder.amountET.setTag(drug);
		// Only the row last touched while editing is on gets the focus listener, so parsing runs
		// for one field at a time.
		if (isFocused && focusedPosition==position) {
			holder.amountET.setOnFocusChangeListener(this);
			holder.amountET.requestFocus();
			if(drug!=null && drug.getQty()>0){
				String content = holder.amountET.getText().toString();
				// Text is replaced only when it differs from the quantity, so a redraw during
				// typing does not move the cursor; e.g. quantity 15 with text "15g" becomes "15"
				// with the cursor at index 2.
				if(!content.equals(drug.getQty()+"")){
					holder.amountET.setText(drug.getQty() + "");
					holder.amountET.setSelection((drug.getQty()+"").length());
				}
			}else if(holder.amountET.getText().toString().length()>0){
				holder.amountET.setText("");
			}
		}else{
			// Display rows drop any listener left from an earlier edit; quantity 15 with unit g
			// shows "15g", and quantity 0 shows an empty field with hint "?g".
			holder.amountET.setOnFocusChangeListener(null);
			if(drug.getQty()>0){
				holder.amountET.setText(drug.getQty() + drug.getUnit());
			}else{
				holder.amountET.setText("");
				holder.amountET.setHint("?"+drug.getUnit());
			}
		}
		
		holder.amountET.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lift counts, and returning false lets the EditText still handle
				// the touch itself.
				if(event.getAction()==MotionEvent.ACTION_UP){
					focusedPosition=position;
					Log.e("position"+position, "ACTION_UP");
					if(!isFocused){
						setFocused(true);
					}
					notifyDataSetChanged();
				}
				return false;
			}
		});
		return convertView;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//最小限度的限制输入内容
		final EditText et = (EditText) v;
		final Drug drug = (Drug) et.getTag();
		// While focused, every character outside 0 to 9 is stripped and the text is rewritten,
		// e.g. "1a2" becomes "12" with the cursor at the end. The rewrite fires the watcher again,
		// but the clean text has nothing wrong, so it stops there.
		final TextWatcher nightKeeper = new TextWatcher() {
			String str;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				str = "";
				boolean wrong = false;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) <= '9' && s.charAt(i) >= '0') {
						str += s.charAt(i);
					}else{
						wrong = true;
					}
				}
				if(wrong && et.isFocused()){
					et.setText(str);
					et.setSelection(str.length());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
		
		if(hasFocus){
			et.addTextChangedListener(nightKeeper);
		}else{
			Log.e("editText", "clearFocusd");
			et.removeTextChangedListener(nightKeeper);
			// On focus loss, empty text leaves the quantity as it was; otherwise the unit text is
			// removed first, e.g. "15g" with unit g parses to 15.
			String str = et.getText().toString().trim();
			if (!str.equals("")) {
				if(str.contains(drug.getUnit())){
					str = str.replaceAll(drug.getUnit(), "");
				}
				int amount = 0;
				// Text still holding other non-digits, or a number past int range, keeps the old amount.
				try {
					amount = Integer.parseInt(str);
				} catch (NumberFormatException e) {
					amount = drug.getQty();
				}
				if (drug != null) {
					drug.setQty(amount);
				}
			} 
			// Detached so that only a new touch and redraw re-arm parsing for this field.
			et.setOnFocusChangeListener(null);
		}
	}

	private class ViewHolder {
		ImageView deleteIcon;
		TextView nameTV;
		TextView usageTV;
		EditText amountET;
	}

	@Override
	public void onClick(View v) {
		Intent intent ;
		Drug data = (Drug) v.getTag();
		switch (v.getId()) {
		// list.remove(Object) drops the first element equal to the tagged drug, and the redraw
		// shifts the remaining rows up.
		case R.id.delete_icon_iv:
			setFocused(false);
			list.remove(data);
			notifyDataSetChanged();
			break;
		case R.id.drug_usage:
			setFocused(false);
			// Without isOptEditable the click only leaves edit mode. The drug's index goes along
			// as "drugId", and the four usage options go as "list".
			if(isOptEditable){
				intent = new Intent();
				intent.putExtra("drugId", list.indexOf(data));
				ArrayList<String> optList = new ArrayList<String>();
				optList.add("常规");
				optList.add("后下");
				optList.add("先煎");
				optList.add("包煎");
				intent.putStringArrayListExtra("list", optList);
				intent.setClass(activity, BottomSelectDialogActivity.class);
				// The result comes back to the hosting activity with request code 1 and the chosen
				// usage from this list plus the drug's position in the list.
				activity.startActivityForResult(intent, 1);
			}
			break;
		}
	}
}
