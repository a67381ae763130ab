/*
 * Lets the logged-in doctor pick patients to add to a group, from a list loaded from the local
 * afinal database and sorted by pingyin. Account numbers passed in through the "patientAccounts"
 * extra are flagged 1 in a map shared with the adapter, and those rows cannot be toggled. A tap on
 * any other row toggles flag 2 and adds or removes its account number in addedList. Save returns
 * that list as "addedPatient". onUpgrade adds the pingyin columns when the stored database is
 * older.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovik.application.MyApplication;
import com.brirovik.doctor.adapter.EditGroupAdapter;
import com.brirovik.model.Patient;
import com.brirovik.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class EditPatientGroupActivity extends BaseActivity implements FinalDb.DbUpdateListener {
	
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mAddIV;
	
	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;

	private EditGroupAdapter mAdapter;
	private List<Patient> list;
	private Context context;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private String mAccountNo;
	private EditText searchET;
	private SideBar sideBar;
	private TextView selectorTV;
	/**
	 * Account numbers ticked on this screen, in tap order; its size decides whether save is shown
	 * and whether save returns anything.
	 */
	private ArrayList<String> addedList;
	/**
	 * Maps account number to 1 for patients already in the group and 2 for ones ticked here; the
	 * adapter holds this same map and reads it through getMap().
	 */
	private HashMap<String, Integer> flagMap;
	
	/**
	 * Any message posted here redraws the list, whatever its what value; the handler is given to
	 * the adapter in initView.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			mAdapter.notifyDataSetChanged();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.activity_edit_patient_group);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		selectorTV = (TextView) findViewById(R.id.selector_tv);
		searchET = (EditText) findViewById(R.id.search_edittext);
		// Opens "afinal.db" at version 2 with this activity as the upgrade listener, so onUpgrade
		// runs against an older stored database.
		finalDb = FinalDb.create(MyApplication.getInstance(), "afinal.db",
				true, 2, this);
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		// If the query or the sort throws, the list falls back to empty so the adapter can still
		// be built.
		try {
			// quotes are doubled so the account number stays a literal
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
					+ mAccountNo.replace("'", "''") + "'");
			Collections.sort(list, new ContentComparator());
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}
		addedList = new ArrayList<String>();
		flagMap=new HashMap<String, Integer>();
		ArrayList<String> tempList=getIntent().getStringArrayListExtra("patientAccounts");
		// The extra may be absent, and then no patient starts flagged 1.
		if (tempList!=null) {
			for (String string : tempList) {
				flagMap.put(string, 1);
			}
		}
		
		// Must run after list and flagMap are built, because the adapter is created from them and
		// the side bar needs the list view it sets up.
		initView();
		sideBar.setListView(mListView);
		sideBar.setTextView(selectorTV);
	}
	
	private void initView() {
		mAdapter = new EditGroupAdapter(context, list, 1, handler, flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView checkImage=(ImageView) view.findViewById(R.id.check_icon_iv);
				Patient p= (Patient) parent.getItemAtPosition(position);
				String accountNo=p.getAccountNo();
				// Unflagged rows get flag 2 and are recorded; rows flagged 2 are cleared; rows
				// flagged 1 fall through unchanged.
				if (!mAdapter.getMap().containsKey(accountNo)) {
					mAdapter.getMap().put(accountNo, 2);
					addedList.add(accountNo);
					Log.e("标记患者", p.getFullName());
					checkImage.setImageResource(R.drawable.selected_green);
				}else {
					int tempFlag=mAdapter.getMap().get(accountNo);
					if (tempFlag==2) {
						mAdapter.getMap().remove(accountNo);
						Log.e("移除患者", p.getFullName());
						addedList.remove(accountNo);
						checkImage.setImageResource(R.drawable.unselected);
					}
				}
				// Save stays visible only while at least one patient is newly ticked.
				if (addedList.size()>0) {
					mAddIV.setVisibility(View.VISIBLE);
				}else {
					mAddIV.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			if (addedList.size()>0) {
				Intent intent=new Intent();
				intent.putStringArrayListExtra("addedPatient", addedList);
				setResult(RESULT_OK,intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT * FROM " + "com_brirovik_model_" + "Patient"
							+ " LIMIT 0", null);
			// The LIMIT 0 query returns no rows but still carries the column names, so
			// getColumnIndex returning -1 means the column is missing and is added; the version
			// numbers are not read.
			if (c != null && c.getColumnIndex("pingyin") == -1) {
				// 升级代码
				db.execSQL("alter table " + "com_brirovik_model_" + "Patient"
						+ " add pingyin varchar(50)");
			}
			if (c != null && c.getColumnIndex("pingyinOrderNo") == -1) {
				// 升级代码
				db.execSQL("alter table " + "com_brirovik_model_" + "Patient"
						+ " add pingyinOrderNo integer");
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Orders patients by pingyin with String.compareTo, and patients with a null pingyin sort
	 * last; for example "li", null, "an" become "an", "li", null.
	 */
	private class ContentComparator implements Comparator<Patient> {
		@Override
		public int compare(Patient lhs, Patient rhs) {
			int compareResult = 0;
			if (lhs.getPingyin() == null) {
				compareResult = rhs.getPingyin() == null ? 0 : 1;
			} else if (rhs.getPingyin() == null) {
				compareResult = -1;
			} else {
				String lhsA = lhs.getPingyin();
				String rhsA = rhs.getPingyin();
				compareResult = lhsA.compareTo(rhsA);
			}
			return compareResult;
		}

	}
}
