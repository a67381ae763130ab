/*
 * Confirms a list of ready-made medicines before it is passed on to
 * PrescribeLastConfirmMedicineActivity. Only diagnosis and remark are edited here through
 * EditActivity, plus a toggle that sets the "common" flag. Back returns diagnosis and remark with
 * result code 51. Save builds the data JSON from the current medicine list and forwards it.
 * onActivityResult also accepts per-medicine usage or dosage results keyed by drugId, changes the
 * matching item in place and refreshes the list.
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brirovik.doctor.adapter.PrescribeDoneMedicineAdapter;
import com.brirovik.model.Medicine;
import com.brirovik.util.JsonUtil;

import java.io.Serializable;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 处方确认
 */
public class PrescribeConfirmMedicineActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;

	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;

	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;

	@ViewInject(click = "click", id = R.id.diagnosis_rl)
	private RelativeLayout mDiagnosisRL;

	@ViewInject(click = "click", id = R.id.remarks_rl)
	private RelativeLayout mRemarkRL;

	@ViewInject(click = "click", id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;

	@ViewInject(click = "click", id = R.id.remarks_tv)
	private TextView mRemarkTV;

	@ViewInject(id = R.id.toggle_btn)
	private ToggleButton mCommonToggle;

	private String diagnosis;
	private String remark;
	/**
	 * Follows the toggle through the listener set in initView, and is forwarded as "common" on
	 * save.
	 */
	private boolean addCommon;
	private List<Medicine> mPrescribeList;
	private PrescribeDoneMedicineAdapter mPrescribeAdapter;
	/**
	 * The launching intent. It is reused both for the back result and for the forward call on
	 * save.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_prescribe_drug_confirm);

		intent = getIntent();
		diagnosis = intent.getStringExtra("diagnosis");
		if (diagnosis == null) {
			diagnosis = "";
		}
		remark = intent.getStringExtra("remark");
		if (remark == null) {
			remark = "";
		}
		// The same list object is shown by the adapter and changed by request codes 5 and 6, so
		// edits show up after notifyDataSetChanged.
		mPrescribeList = (List<Medicine>) intent.getSerializableExtra("list");
		initView();

	}

	private void initView() {
		mDiagnosisTV.setText(diagnosis);
		mRemarkTV.setText(remark);

		mPrescribeAdapter = new PrescribeDoneMedicineAdapter(this, mPrescribeList, true);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);

		mCommonToggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						addCommon = isChecked;
					}
				});
	}

	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			// Result code 51 returns only diagnosis and remark, so the caller can keep them if
			// this screen is reopened.
			setResult(51, this.intent);
			finish();
			break;

		case R.id.save:
			// Diagnosis is the only required field here. Remark may be empty.
			if (diagnosis == null || diagnosis.equals("")) {
				Toast.makeText(PrescribeConfirmMedicineActivity.this, "请输入诊断结果",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Built at save time from the current list, so usage and dosage changes made through
			// codes 5 and 6 are included.
			this.intent.putExtra("dataJson",
					JsonUtil.getMedicineJson(mPrescribeList));
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			// Per-drug usage is carried inside the list, so the prescription-wide usage is set to
			// a fixed text.
			this.intent.putExtra("usage", "详见说明书");
			this.intent.putExtra("list",
					(Serializable) mPrescribeList);
			this.intent.putExtra("common", addCommon);
			this.intent
					.setClass(this, PrescribeLastConfirmMedicineActivity.class);
			startActivityForResult(this.intent, 27);
			break;
		case R.id.diagnosis_rl:
		case R.id.diagnosis_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入诊断结果");
			intent.putExtra("content", diagnosis);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.remarks_rl:
		case R.id.remarks_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, 3);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case 2:
				diagnosis = data.getStringExtra("content");
				if (diagnosis == null) {
					diagnosis = "";
				}
				mDiagnosisTV.setText(diagnosis);
				break;
			case 3:
				remark = data.getStringExtra("content");
				if (remark == null) {
					remark = "";
				}
				mRemarkTV.setText(remark);
				break;
			// Forwards the final screen's successful result to this screen's caller and closes.
			case 27:
				setResult(RESULT_OK, data);
				finish();
				break;
				
				// The result names a medicine by drugId. Only the first item with that id gets the
				// new usage, and if either value is missing nothing changes.
				case 5:
					String drugId = data.getStringExtra("drugId");
					String usage = data.getStringExtra("content");
					if (usage != null && drugId != null) {
						for (Medicine medicine : mPrescribeList) {
							if (medicine.getDrugId().equals(drugId)) {
								medicine.setUsage(usage);
								break;
							}
						}
						mPrescribeAdapter.notifyDataSetChanged();
					}
					break;

				// Same matching as code 5, but updates the dosage of the first item whose drugId
				// equals the returned one.
				case 6:
					drugId = data.getStringExtra("drugId");
					String dosage = data.getStringExtra("content");
					if (dosage != null && drugId != null) {
						for (Medicine medicine : mPrescribeList) {
							if (medicine.getDrugId().equals(drugId)) {
								medicine.setDosage(dosage);
								break;
							}
						}
						mPrescribeAdapter.notifyDataSetChanged();
					}
					break;
			}
		}
	}
}
