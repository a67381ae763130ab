/*
 * Runs a prescribing screen in which three radio buttons choose a drug type ("ZY", "KLJ" or
 * "ZCY"), a left list chooses a mode, and a right list shows either catalogs and saved
 * prescriptions or pickable drugs with plus and minus buttons. Worker threads POST to the server
 * with Apache HttpClient, parse the one-line JSON reply with Gson or org.json, and store the
 * results in listMap or the medicine lists. They then message the handler, which rebuilds the
 * right adapter according to the left selection current at that moment. loadingStr holds a key for
 * each request in flight so the same key is not fetched twice at once. A child screen opened with
 * request code 27 that returns RESULT_OK passes its data upward and closes this screen.
 */
package com.brirovik.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Catalog;
import com.brirovik.model.CatalogList;
import com.brirovik.model.Medicine;
import com.brirovik.model.MedicineList;
import com.brirovik.model.PrescriptionList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the check listener for all three radio buttons and as the click listener for every plus
 * and minus icon in the drug rows.
 */
public class PrescribeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * mAdapterLeft shows mLeftList, and its checked position selects the mode that every loader
	 * callback consults.
	 */
	private AdapterLeft mAdapterLeft;
	private AdapterRight mAdapterRight;
	/**
	 * Holds three entries whose meaning depends on drugType. For ZY and KLJ, positions 0, 1 and 2
	 * are a new prescription, the doctor's common prescriptions and catalogs by name. For ZCY they
	 * index the three medicine lists.
	 */
	private List<String> mLeftList;
	/**
	 * This one list object backs every AdapterRight built here. It is cleared and refilled in
	 * place rather than replaced, so an adapter built earlier still sees the current rows.
	 */
	private List<Catalog> mCataLogList;
	
	/**
	 * Current drug type, set by the radio handlers and used as the suffix of listMap keys such as
	 * "commonKLJ".
	 */
	private String drugType = "";
	/**
	 * The launching intent, reused as the outgoing intent for every child screen. doctorAccountNo
	 * and any extras put for one launch therefore remain on it for later launches.
	 */
	private Intent intent;
	/**
	 * Read from the launching intent and sent with both per-doctor requests.
	 */
	private String doctorAccountNo;

	@ViewInject(id=R.id.listview_left)
	private ListView mListViewLeft;
	@ViewInject(id=R.id.listview_right)
	private ListView mListViewRight;
	
	/**
	 * Cache of catalog rows keyed by drugType (catalogs by name), "common"+drugType (saved
	 * prescriptions) or a catalogId (drill-down contents). Worker threads fill it and the UI
	 * thread reads it.
	 */
	private Map<String,ArrayList<Catalog>> listMap;

	/**
	 * 标识正在加载的Map
	 */
	private ArrayList<String> loadingStr;
	
	/**
	 * Each radio button pairs with a select_iv view that turns green while the button is checked
	 * and transparent otherwise.
	 */
	@ViewInject(id=R.id.radio_1)
	private RadioButton radio1;
	@ViewInject(id=R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id=R.id.radio_2)
	private RadioButton radio2;
	@ViewInject(id=R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id=R.id.radio_3)
	private RadioButton radio3;
	@ViewInject(id=R.id.select_iv_3)
	private View selectIV3;
	
	/**
	 * Made visible only when ZCY is chosen and hidden again for ZY and KLJ.
	 */
	@ViewInject(id=R.id.buy_rl)
	private RelativeLayout mBuyRL;
	@ViewInject(id=R.id.unread_msg_number)
	private TextView mCartCountTV;
	
	/**
	 * Shown only for ZCY positions 1 and 2, with exactly one of the two watchers attached.
	 */
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
	/**
	 * watcher1 filters mMedicineList1 and watcher2 filters mMedicineList2; both write their
	 * matches into mMedicineListShow.
	 */
	private TextWatcher watcher1;
	private TextWatcher watcher2;
	
	@ViewInject(id=R.id.total_tv)
	private TextView mTotalTV;
	@ViewInject(click="click",id=R.id.done_btn)
	private Button mDoneBtn;
	
	/**
	 * Medicines with a quantity above zero, each added once, in the order first added. These are
	 * the same objects held in the ZCY lists, so a quantity change here shows in their rows.
	 */
	private List<Medicine> mMedicineCart;
	/**
	 * Filled by GetDoctorDrugsThread, which replaces the reference rather than adding to the list.
	 * mMedicineList1 holds ZCY drugs and mMedicineList2 holds XY drugs, both from
	 * GetAllDrugsThread, interleaved with catalog header entries.
	 */
	private List<Medicine> mMedicineList0;
	private List<Medicine> mMedicineList1;
	private List<Medicine> mMedicineList2;
	/**
	 * Scratch list reused by both watchers and cleared on every non-empty query.
	 */
	private List<Medicine> mMedicineListShow;
	/**
	 * Replaced with a new DrugBuyAdapter whenever a different medicine list is shown.
	 */
	private DrugBuyAdapter mMedicineAdapter;

	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click="click",id=R.id.history)
	private TextView historyTV;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe);
		// Must run before initView, which fills the lists created here and attaches the watchers
		// defined here.
		initData();

		initView();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Returning to ZY or KLJ with left position 0 still selected (position 0 only launches the
		// new-prescription screen) moves the selection back to the common list. It shows the
		// cached list, or fetches it when it is not cached.
		if (mAdapterLeft.getSelection()==0&&(drugType.equals("ZY")||drugType.equals("KLJ"))) {
			mAdapterLeft.setSelection(1);
			mAdapterLeft.notifyDataSetChanged();
			if (listMap.containsKey("common"+drugType)) {
				mCataLogList.clear();
				mCataLogList.addAll(listMap.get("common"+drugType));
				mAdapterRight.setHasAdd(true);
				mAdapterRight.notifyDataSetChanged();
			}else {
				if (!loadingStr.contains("common"+drugType)) {
					loadingStr.add("common"+drugType);
					new GetDoctorPrescriptionThread(drugType).start();
				}
			}
		}
	}
	/**
	 * Creates every list, the cache and the two search watchers. The watchers are not attached
	 * until a ZCY position 1 or 2 is clicked.
	 */
	private void initData() {
		intent = getIntent();
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		mLeftList = new ArrayList<String>();
		mCataLogList = new ArrayList<Catalog>();
		listMap = new HashMap<String, ArrayList<Catalog>>();
		mMedicineList0 = new ArrayList<Medicine>();
		mMedicineList1 = new ArrayList<Medicine>();
		mMedicineList2 = new ArrayList<Medicine>();
		mMedicineCart = new ArrayList<Medicine>();
		mMedicineListShow = new ArrayList<Medicine>();
		loadingStr = new ArrayList<String>();
		
		watcher1 = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// toString never returns null, so only the length test matters. The query is
				// upper-cased and matched case-sensitively against name, pinyin and fast code. For
				// example, typing " ab" searches for "AB". Group header entries are always
				// excluded.
				String str = s.toString().trim().toUpperCase();
				if (str!=null&&str.length()>0) {
					Iterator<Medicine> iterator = mMedicineList1.iterator();
					mMedicineListShow.clear();
					Medicine medicine;
					
					while (iterator.hasNext()) {
						medicine = iterator.next();
						// Any of the three fields matching is enough. getPinYin or getFastCode
						// returning null would throw here.
						if ((medicine.getName().contains(str)||medicine.getPinYin().contains(str)||medicine.getFastCode().contains(str))&&!medicine.isGroup()) {
							mMedicineListShow.add(medicine);
						}
					}
					// A fresh adapter is set after each edit because mMedicineListShow was rebuilt
					// in place.
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
					return;
				}
				// An empty or blank query restores the full list, including its header entries.
				mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
				mListViewRight.setAdapter(mMedicineAdapter);
			}
		};
		watcher2 = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same filter as watcher1, applied to the XY list in mMedicineList2.
				String str = s.toString().trim().toUpperCase();
				if (str!=null&&str.length()>0) {
					Iterator<Medicine> iterator = mMedicineList2.iterator();
					mMedicineListShow.clear();
					Medicine medicine;
					while (iterator.hasNext()) {
						medicine = iterator.next();
						if ((medicine.getName().contains(str)||medicine.getPinYin().contains(str)||medicine.getFastCode().contains(str))&&!medicine.isGroup()) {
							mMedicineListShow.add(medicine);
						}
					}
					mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
					return;
				}
				mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
				mListViewRight.setAdapter(mMedicineAdapter);
			}
		};
	}

	/**
	 * Sets up the ZY state and both list views, then starts the two initial ZY loads.
	 */
	private void initView() {
		// Checked before the listeners are attached at the end of this method, so onCheckedChanged
		// does not fire here. The ZY setup it would do is written out in this method instead.
		radio1.setChecked(true);
		selectIV1.setBackgroundColor(Color.GREEN);
		drugType = "ZY";
		mLeftList.add("新开处方");
		mLeftList.add("常用处方");
		mLeftList.add("按功效");
		
		mAdapterLeft = new AdapterLeft(this, mLeftList);
		// Starts on the common-prescriptions entry. The handler's message 1 shows that list once
		// GetDoctorPrescriptionThread delivers it.
		mAdapterLeft.setSelection(1);
		mListViewLeft.setAdapter(mAdapterLeft);
		mListViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The selection is stored first because the handler reads it to decide which
				// arriving data to display.
				mAdapterLeft.setSelection(position);
				mAdapterLeft.notifyDataSetChanged();

				// In ZCY mode each left position shows one medicine list, and the method returns
				// before the catalog logic below.
				if (drugType.equals("ZCY")) {
					if (position==0) {
						mSearchET.setVisibility(View.GONE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.removeTextChangedListener(watcher2);
						// The search box is hidden and both watchers are detached so no filter
						// runs on the doctor's common drugs.
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
						// The adapter is set over the possibly empty list first. Message 2 from
						// the loader swaps in the filled list when it arrives.
						if (mMedicineList0.size()==0) {
							if (!loadingStr.contains("ZCY0")) {
								loadingStr.add("ZCY0");
								new GetDoctorDrugsThread().start();
							}
						}
					}else if (position==1) {
						// The other watcher is detached before the text is cleared, and this
						// watcher is attached after, so clearing runs neither filter.
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher2);
						mSearchET.setText("");
						// Position 2 mirrors this with watcher2, mMedicineList2 and key "ZCY2",
						// loading drug type "XY".
						mSearchET.addTextChangedListener(watcher1);
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
						if (mMedicineList1.size()==0) {
							if (!loadingStr.contains("ZCY1")) {
								loadingStr.add("ZCY1");
								new GetAllDrugsThread("ZCY").start();
							}
						}
					}else if (position==2) {
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.setText("");
						mSearchET.addTextChangedListener(watcher2);
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
						if (mMedicineList2.size()==0) {
							if (!loadingStr.contains("ZCY2")) {
								loadingStr.add("ZCY2");
								new GetAllDrugsThread("XY").start();
							}
						}
					}
					return;
				}
				// For ZY and KLJ, position 0 opens PrescribeAdjustActivity as a new prescription
				// with request code 27. Position 1 maps to key "common"+drugType and position 2 to
				// the bare drugType.
				String catalogStr = "";
				if (position==0) {//打开新的处方页面
					intent.putExtra("drugType", drugType);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", false);
					intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
					startActivityForResult(intent, 27);
					return;
				}else {
					if (position==1) {
						catalogStr = "common";
					}else {
						catalogStr = "";
					}
				}
				// Example: drugType "KLJ" at position 1 gives key "commonKLJ" and at position 2
				// gives "KLJ".
				catalogStr = catalogStr+drugType;
				if (listMap.containsKey(catalogStr)) {
					mCataLogList.clear();
					mCataLogList.addAll(listMap.get(catalogStr));
					// The add row is shown only under the common list of ZY or KLJ; catalogs by
					// name get none.
					if (mAdapterLeft.checkedPosition==1&&(drugType.equals("ZY")||drugType.equals("KLJ"))) {
						mAdapterRight.setHasAdd(true);
					}else {
						mAdapterRight.setHasAdd(false);
					}
					mAdapterRight.notifyDataSetChanged();
				}else {
					// The matching loader is started only when no request for the key is already
					// running. Its handler message shows the result if the selection still
					// matches.
					if (!loadingStr.contains(catalogStr)&&position>0) {
						loadingStr.add(catalogStr);
						if (position==1) {
							new GetDoctorPrescriptionThread(drugType).start();
						}else {
							new GetCataLogsThread(true, drugType).start();
						}
					}
				}
			}
		});
		
		// AdapterRight starts with hasAdd true, which fits the initial common-list selection.
		mAdapterRight = new AdapterRight(this, mCataLogList);
		mListViewRight.setAdapter(mAdapterRight);
		mListViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// ZCY rows are drug rows operated only through their plus and minus icons.
				if (drugType.equals("ZCY")) {
					return;
				}
				// Positions below the list size are catalog rows. The single position past the end
				// exists only when hasAdd is set, and it is the add-common-prescription row.
				if(position<mCataLogList.size()){
					Catalog cataLog = mCataLogList.get(position);
					String catalogId = cataLog.getCatalogId();
					// A row with a prescriptionId opens that prescription for adjustment.
					// Otherwise a non-empty catalogId drills down into that catalog's contents,
					// cached under the catalogId.
					if(cataLog.getPrescriptionId()!=null&&cataLog.getPrescriptionId().length()>0){
						intent.putExtra("prescriptionId", cataLog.getPrescriptionId());
						intent.putExtra("drugType", drugType);
						intent.putExtra("isNew", false);
						intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
						startActivityForResult(intent, 27);
					}else  if (catalogId!=null&&catalogId.length()>0) {
						// On a cache hit the rows are swapped in place. On a miss the list is
						// emptied so the parent's rows disappear while GetPrescriptionThread
						// loads.
						if (listMap.containsKey(catalogId)) {
							mCataLogList.clear();
							mCataLogList.addAll(listMap.get(catalogId));
							mAdapterRight.notifyDataSetChanged();
						}else {
							if (!loadingStr.contains(catalogId)) {
								// The loaded rows are shown by handler message 1 only while left
								// position 2 is selected.
								mCataLogList.clear();
								mAdapterRight.notifyDataSetChanged();
								loadingStr.add(catalogId);
								new GetPrescriptionThread(catalogId).start();
							}
						}
					}
				}else{//添加常用处方
					// Request code 1 makes onActivityResult append the newly saved common
					// prescription instead of closing this screen.
					intent.putExtra("drugType", drugType);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", true);
					intent.setClass(PrescribeActivity.this, PrescribeAdjustActivity.class);
					startActivityForResult(intent, 1);
				}
			}
		});
		
		// Each key is registered before its thread starts, so clicks during loading do not start a
		// second request for it.
		loadingStr.add(drugType);
		new GetCataLogsThread(true,drugType).start();
		loadingStr.add("common"+drugType);
		new GetDoctorPrescriptionThread(drugType).start();
		
		selectIV2.setBackgroundColor(Color.TRANSPARENT);
		selectIV3.setBackgroundColor(Color.TRANSPARENT);
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		radio3.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Bound through the ViewInject click attribute on the back arrow, the history text and the
	 * done button.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			PrescribeActivity.this.finish();
			break;
		case R.id.history:
			// prescriptionId is reset to empty because the shared intent may still carry one from
			// an earlier row click.
			intent.putExtra("prescriptionId", "").putExtra("isNew", false).putExtra("addCommon", false);
			intent.setClass(PrescribeActivity.this, PrescribeHistoryActivity.class);
			startActivityForResult(intent, 27);
			break;
		case R.id.done_btn:
			// Sums all cart quantities. For example, quantities 2 and 1 give 3, while an empty
			// cart gives 0 and shows the toast.
			int count = 0;
			for (Medicine medicine : mMedicineCart) {
				count+=medicine.getQty();
			}
			if (count<1) {
				Toast.makeText(PrescribeActivity.this, "请选择药品", Toast.LENGTH_SHORT).show();
				return;
			}else {
				// The cart list itself is passed as the "list" extra together with the current
				// drug type.
				intent.putExtra("drugType", drugType);
				intent.setClass(PrescribeActivity.this, PrescribeConfirmMedicineActivity.class);
				intent.putExtra("list", (Serializable)mMedicineCart);
				startActivityForResult(intent, 27);
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The add screen returns a name and id. The id is stored as a prescriptionId so tapping
		// the new row opens it for adjustment. The row is added to both the displayed list and the
		// cached common list, so it survives switching away and back; without a cache entry it is
		// only displayed.
		if (requestCode==1&&resultCode==RESULT_OK&&data!=null) {
			String name = data.getStringExtra("name");
			String catalogId = data.getStringExtra("id");
			if (name!=null&&name.length()>0&&catalogId!=null&&catalogId.length()>0) {
				Catalog catalog = new Catalog();
				catalog.setName(name);
				catalog.setPrescriptionId(catalogId);
				mCataLogList.add(catalog);
				mAdapterRight.notifyDataSetChanged();
				List<Catalog> tempList = listMap.get("common"+drugType);
				if (tempList != null) {
					tempList.add(catalog);
				}
			}
		}else if (requestCode==27&&resultCode==RESULT_OK) {
			// Any child launched with code 27 that succeeds ends this screen and hands its result
			// data to this screen's caller.
			PrescribeActivity.this.setResult(RESULT_OK, data);
			PrescribeActivity.this.finish();
		}
	}

	/**
	 * Called for the button that gains its check and for the one that loses it. The unchecked
	 * branches only clear their own indicator, and for radio3 also hide the search box and detach
	 * both watchers.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView==radio1) {
			if (isChecked) {
				selectIV1.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "ZY";
				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");
				// Quantities are zeroed before the cart is cleared because the same Medicine
				// objects stay in the ZCY lists and would otherwise show old counts on return.
				for (Medicine medicine : mMedicineCart) {
					medicine.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(1);
				mAdapterLeft.notifyDataSetChanged();
				// A cached common list gets a new AdapterRight with the add row. Otherwise the
				// list is fetched and handler message 1 displays it, since the selection was just
				// set to 1.
				if (listMap.containsKey("common"+drugType)) {
					mCataLogList.clear();
					mCataLogList.addAll(listMap.get("common"+drugType));
					mAdapterRight = new AdapterRight(this, mCataLogList);
					if (mAdapterLeft.checkedPosition==1&&(drugType.equals("ZY")||drugType.equals("KLJ"))) {
						mAdapterRight.setHasAdd(true);
					}else {
						mAdapterRight.setHasAdd(false);
					}
					mListViewRight.setAdapter(mAdapterRight);
				}else {
					if (!loadingStr.contains("common"+drugType)) {
						loadingStr.add("common"+drugType);
						new GetDoctorPrescriptionThread(drugType).start();
					}
				}
			}else {
				selectIV1.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if (buttonView==radio2) {
			// Same setup as radio1 with drugType "KLJ"; the add row is set directly because the
			// selection is 1 here.
			if (isChecked) {
				selectIV2.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "KLJ";
				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");
				for (Medicine medicine : mMedicineCart) {
					medicine.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(1);
				mAdapterLeft.notifyDataSetChanged();
				if (listMap.containsKey("common"+drugType)) {
					mCataLogList.clear();
					mCataLogList.addAll(listMap.get("common"+drugType));
					mAdapterRight = new AdapterRight(this, mCataLogList);
					mAdapterRight.setHasAdd(true);
					mListViewRight.setAdapter(mAdapterRight);
				}else {
					if (!loadingStr.contains("common"+drugType)) {
						loadingStr.add("common"+drugType);
						new GetDoctorPrescriptionThread(drugType).start();
					}
				}
			}else {
				selectIV2.setBackgroundColor(Color.TRANSPARENT);
			}
		}else if (buttonView==radio3) {
			if (isChecked) {
				// Resets the box total and shows the buy bar. The cart badge stays hidden until a
				// plus click.
				mTotalTV.setText("共0盒药");
				selectIV3.setBackgroundColor(Color.GREEN);
				mSearchET.setVisibility(View.GONE);
				mBuyRL.setVisibility(View.VISIBLE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "ZCY";
				mBuyRL.setVisibility(View.VISIBLE);
				mLeftList.clear();
				mLeftList.add("常用药");
				mLeftList.add("中成药");
				mLeftList.add("西药");
				// ZCY opens on the doctor's common drugs, loaded once under key "ZCY0".
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				
				mMedicineAdapter = new DrugBuyAdapter(this, mMedicineList0);
				mListViewRight.setAdapter(mMedicineAdapter);
				if (mMedicineList0.size()==0) {
					if (!loadingStr.contains("ZCY0")) {
						loadingStr.add("ZCY0");
						new GetDoctorDrugsThread().start();
					}
				}
			}else {
				selectIV3.setBackgroundColor(Color.TRANSPARENT);
				mSearchET.setVisibility(View.GONE);
				mSearchET.removeTextChangedListener(watcher1);
				mSearchET.removeTextChangedListener(watcher2);
			}
		}
	}
	/**
	 * Renders the three left entries and highlights the one at checkedPosition. getItem returns
	 * null and callers work only with positions.
	 */
	private class AdapterLeft extends BaseAdapter{

		private List<String> list;
		private LayoutInflater inflater;
		/**
		 * Read directly by the outer class as well as through getSelection.
		 */
		private int checkedPosition;
		
		AdapterLeft(Context context, List<String> list){
			this.list = list;
			inflater = LayoutInflater.from(context);
			checkedPosition = 0;
		}
		
		int getSelection(){
			return checkedPosition;
		}
		void setSelection(int position){
			checkedPosition = position;
		}
		
		@Override
		public int getCount() {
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
			// Background, text color and divider are set in both branches so a recycled row does
			// not keep an old highlight.
			if (convertView==null) {
				convertView = inflater.inflate(R.layout.item_prescribe_left, null);
			}
			TextView textview = (TextView) convertView.findViewById(R.id.prescribe_tv);
			textview.setText(list.get(position));
			ImageView divider = (ImageView) convertView.findViewById(R.id.divider);
			// Changing the selection redraws correctly only after notifyDataSetChanged, which
			// every caller of setSelection issues.
			if (checkedPosition==position) {
				convertView.setBackgroundColor(Color.WHITE);
				textview.setTextColor(getResources().getColor(R.color.green_button));
				divider.setVisibility(View.VISIBLE);
			}else {
				convertView.setBackgroundColor(getResources().getColor(R.color.bg_gray));
				textview.setTextColor(getResources().getColor(R.color.black));
				divider.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	/**
	 * Shows catalog rows plus an optional trailing add row. For example, 3 catalogs with hasAdd
	 * give a count of 4, and position 3 is the add row.
	 */
	private class AdapterRight extends BaseAdapter{

		private LayoutInflater inflater;
		private List<Catalog> list;
		/**
		 * True by default; callers turn it off for catalogs by name and drill-down lists.
		 */
		private boolean hasAdd;
		
		AdapterRight(Context context, List<Catalog> list){
			this.list = list;
			hasAdd = true;
			inflater = LayoutInflater.from(context);
		}
		
		void setHasAdd(boolean has){
			this.hasAdd = has;
		}
		
		@Override
		public int getCount() {
			// A null list with hasAdd still yields a count of 1.
			int count = 0;
			if (list!=null) {
				count += list.size();
			}
			if (hasAdd) {
				count ++;
			}
			return count;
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
		public int getItemViewType(int position) {
			// Type 0 is a catalog row and type 1 the add row. Declaring two types lets ListView
			// recycle only matching layouts.
			return position<list.size()?0:1;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				if (getItemViewType(position)==0) {
					convertView = inflater.inflate(R.layout.item_prescribe_right_more, null);
				}else{
					convertView = inflater.inflate(R.layout.item_new_prescription, null);
				}
			}
			if (getItemViewType(position)==0) {
				Catalog catalog = list.get(position);
				ImageView moreIV = (ImageView) convertView.findViewById(R.id.goto_iv);
				TextView textview = (TextView) convertView.findViewById(R.id.prescribe_tv);
				// The arrow marks rows without a prescriptionId, which drill down on click;
				// prescription rows hide it.
				if (catalog.getPrescriptionId()==null||catalog.getPrescriptionId().length()==0) {
					moreIV.setVisibility(View.VISIBLE);
				}else {
					moreIV.setVisibility(View.INVISIBLE);
				}
				if (catalog.getName()!=null) {
					textview.setText(catalog.getName());
				}else {
					textview.setText("");
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Fetches a catalog's contents by catalogId, caches them under that id and sends message 1
	 * with the id as obj. The key is removed from loadingStr whether or not the reply was ACK.
	 */
	private class GetPrescriptionThread extends Thread {
		private String inputStr;
		
		GetPrescriptionThread(String input) {
			inputStr = input;
		}
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_CATALOG_PRESCIPTIONS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("catalogId", inputStr));
			Log.e("catalogId", inputStr);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    InputStream is = entity.getContent();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    // Only the first line is read, so the server's JSON reply must arrive on a single
			    // line.
			    String str = br.readLine();
			    if (str!=null&&str.length()>0) {
			    	Log.e("获取处方分类"+inputStr+"返回值", str);
			    	Gson gson = new Gson();
			    	PrescriptionList catalogList = gson.fromJson(str, PrescriptionList.class);
					if (catalogList!=null&&catalogList.getErrorCode()!=null&&catalogList.getErrorCode().equals("ACK")) {
						// Cached only when errorCode is "ACK". Any other code leaves the cache
						// empty, so a later click can request the key again.
						listMap.put(inputStr, catalogList.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.sendToTarget();
					}
				}
			    // Removed after the message is sent, so the handler can already have run while the
			    // key is still registered.
			    loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			} 
			super.run();
		}
	}
	
	/**
	 * Loads catalogs for a catalog name or, when isCataLogs is false, for a parentId. Both cache
	 * under inputStr and send message 1 with it. The callers here always pass true with the drug
	 * type.
	 */
	private class GetCataLogsThread extends Thread {
		private String inputStr;
		private boolean isCataLogs;
		
		GetCataLogsThread(boolean isCatalog,String input) {
			isCataLogs = isCatalog;
			inputStr = input;
		}
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_PRESCRIBE_CATALOGS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Chooses the form field name only; the endpoint and caching are the same in both
			// cases.
			if (isCataLogs) {
				params.add(new BasicNameValuePair("catalogName", inputStr));
				Log.e("catalogName", inputStr);
			}else {
				params.add(new BasicNameValuePair("parentId", inputStr));
				Log.e("parentId", inputStr);
			}
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    InputStream is = entity.getContent();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    String str = br.readLine();
			    if (str!=null&&str.length()>0) {
			    	Log.e("获取处方分类"+inputStr+"返回值", str);
			    	Gson gson = new Gson();
			    	CatalogList catalogList = gson.fromJson(str, CatalogList.class);
					if (catalogList!=null&&catalogList.getErrorCode()!=null&&catalogList.getErrorCode().equals("ACK")) {
						listMap.put(inputStr, catalogList.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.sendToTarget();
					}
				}
			    loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			} 
			super.run();
		}
	}
	/**
	 * Loads the doctor's saved prescriptions for one drug type into listMap under "common"+type,
	 * then sends message 1 without an obj.
	 */
	private class GetDoctorPrescriptionThread extends Thread {
		/**
		 * Captured when the thread is created, so a radio switch during the request still fills
		 * the key for the type that was asked for.
		 */
		private String drugType;
		
		GetDoctorPrescriptionThread(String type) {
			drugType = type;
		}
		@Override
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_DOCTOR_PRESCRIBE);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", doctorAccountNo));
			Log.e("doctorAccountNo", doctorAccountNo);
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    InputStream is = entity.getContent();
			    String str = new BufferedReader(new InputStreamReader(is)).readLine();
			    if (str!=null&&str.length()>0) {
			    	Log.e("获取处方分类common"+drugType+"返回值", str);
			    	// getString and getJSONArray throw when a field is missing. The catch block
			    	// then removes the key, and nothing is cached.
			    	JSONObject object = new JSONObject(str);
			    	String errCode = object.getString("errorCode");
			    	if (errCode!=null&&errCode.equals("ACK")) {
			    		JSONArray array = object.getJSONArray("prescriptions");
			    		ArrayList<Catalog> tempList = new ArrayList<Catalog>();
			    		Catalog catalog;
			    		int n = array.length();
			    		if (n>0) {
			    			JSONObject catalogObject;
			    			for (int i = 0; i < n; i++) {
			    				catalogObject = array.getJSONObject(i);
			    				if (catalogObject!=null) {
			    					catalog = new Catalog();
			    					catalog.setPrescriptionId(catalogObject.getString("prescriptionId"));
			    					catalog.setName(catalogObject.getString("name"));
									tempList.add(catalog);
								}
			    			}
			    		}
			    		// An empty array is also cached, so a type with no saved prescriptions is
			    		// not fetched again.
			    		listMap.put("common"+drugType, tempList);
			    		handler.sendEmptyMessage(1);
			    	}
				}
				loadingStr.remove("common"+drugType);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("common"+drugType);
			}
			super.run();
		}
	}
	
	/**
	 * Loads the doctor's common drugs into mMedicineList0 and sends message 2. It reads the
	 * activity's drugType at run time, which is "ZCY" for both callers.
	 */
	private class GetDoctorDrugsThread extends Thread{
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_DOCTOR_COMMON_DRUGS);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("doctorAccountNo", doctorAccountNo));
			Log.e("doctorAccountNo", doctorAccountNo);
			// The outer drugType is read when the thread runs, not when it is created.
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    InputStream is = entity.getContent();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    String str = br.readLine();
			    if (str!=null&&str.length()>0) {
			    	Log.e("获取常用药返回值", str);
			    	Gson gson = new Gson();
			    	MedicineList medicineList = gson.fromJson(str, MedicineList.class);
					if (medicineList.getErrorCode()!=null&&medicineList.getErrorCode().equals("ACK")) {
						// Replaces the reference instead of adding to it, so adapters built over
						// the old empty list keep showing it until message 2 rebuilds the adapter.
						mMedicineList0 = medicineList.getDrugs();
			    		handler.sendEmptyMessage(2);
					}
				}
				loadingStr.remove("ZCY0");
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("ZCY0");
			} 
			super.run();
		};
	}
	/**
	 * Loads every catalog of one drug type and flattens it into one list with a Medicine made from
	 * each catalog's name placed before that catalog's drugs. "ZCY" results go to mMedicineList1
	 * under key "ZCY1", and "XY" results to mMedicineList2 under key "ZCY2".
	 */
	private class GetAllDrugsThread extends Thread{
		
		private String drugType;
		
		GetAllDrugsThread(String drugType){
			this.drugType = drugType;
		}
		public void run() {
			HttpPost httpPost = new HttpPost(Config.GET_DRUGS_URL);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("drugType", drugType));
			Log.e("drugType", drugType);
			try {
				UrlEncodedFormEntity formEntiry = new UrlEncodedFormEntity(params,"utf-8");
			    httpPost.setEntity(formEntiry);
			    HttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(httpPost);
			    HttpEntity entity = response.getEntity();
			    InputStream is = entity.getContent();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    String str = br.readLine();
			    if (str!=null&&str.length()>0) {
			    	Log.e("获取"+drugType+"返回值", str);
			    	JSONObject object;
					object = new JSONObject(str);
				    // has is checked first because getString throws on a missing field.
				    if (object.has("errorCode")&&object.getString("errorCode")!=null&&object.getString("errorCode").equals("ACK")) {
				    	JSONArray array = object.getJSONArray("catalogs");
				    	if (array!=null&&array.length()>0) {
				    		int n = array.length();
				    		Gson gson = new Gson();
				    		MedicineList infoBean;
				    		// Example: catalogs A with drugs a1 and a2, and B with b1, give A, a1,
				    		// a2, B, b1.
				    		final List<Medicine> loaded = new ArrayList<Medicine>();
				    		for (int i = 0; i < n; i++) {
				    			// Each array element is parsed on its own as a MedicineList.
				    			// Elements without a catalog name are skipped along with their
				    			// drugs.
				    			String str2 = array.getString(i);
								infoBean = gson.fromJson(str2, MedicineList.class);
								if (infoBean.getCatalogName()!=null) {
									loaded.add(new Medicine(infoBean.getCatalogName()));
									loaded.addAll(infoBean.getDrugs());
								}
							}
				    		// the lists change on the UI thread, which the list view reads them from
				    		handler.post(new Runnable() {
				    			public void run() {
				    				if (drugType.equals("ZCY")) {
				    					mMedicineList1.addAll(loaded);
				    				}else if (drugType.equals("XY")) {
				    					mMedicineList2.addAll(loaded);
				    				}
				    				handler.sendEmptyMessage(2);
				    			}
				    		});
						}
					}
				}
				// Maps the request type back to the key that the left-list click registered.
				if (drugType.equals("ZCY")) {
					loadingStr.remove("ZCY1");
				}else if (drugType.equals("XY")) {
					loadingStr.remove("ZCY2");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (drugType.equals("ZCY")) {
					loadingStr.remove("ZCY1");
				}else if (drugType.equals("XY")) {
					loadingStr.remove("ZCY2");
				}
			} 
			super.run();
		};
	}

	/**
	 * Shows medicines as two row kinds chosen by isGroup: a header row with just the name, and a
	 * pick row with name, spec, quantity and plus and minus icons.
	 */
	private class DrugBuyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private List<Medicine> mList;
		
		DrugBuyAdapter(Context context,List<Medicine> list){
			inflater = LayoutInflater.from(context);
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList!=null?mList.size():0;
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
		public int getItemViewType(int position) {
			// Type 0 is a header and type 1 a pick row, so a recycled convertView always has the
			// layout its branch expects.
			return mList.get(position).isGroup()?0:1;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Medicine medicine = mList.get(position);
			if (medicine.isGroup()) {
				if (convertView==null) {
					convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_group, null);
				}
				TextView group = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				group.setText(medicine.getName());
			}else {
				if (convertView==null) {
					convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
				}
				TextView name = (TextView) convertView.findViewById(R.id.name);
				TextView format = (TextView) convertView.findViewById(R.id.format);
				ImageView minus = (ImageView) convertView.findViewById(R.id.minus_iv);
				ImageView plus = (ImageView) convertView.findViewById(R.id.plus_iv);
				TextView amount = (TextView) convertView.findViewById(R.id.amount_tv);
				// Tag chain: the amount view carries the Medicine and each icon carries the amount
				// view, so onClick reaches both from the clicked icon alone.
				amount.setTag(medicine);
				minus.setTag(amount);
				plus.setTag(amount);
				minus.setOnClickListener(PrescribeActivity.this);
				plus.setOnClickListener(PrescribeActivity.this);
				
				if (medicine!=null) {
					if (medicine.getName()!=null) {
						name.setText(medicine.getName());
					}
					if (medicine.getSpec()!=null) {
						format.setText(medicine.getSpec());
					}
					amount.setText(medicine.getQty()+"");
				}
			}
			return convertView;
		}
	}
	/**
	 * Created with the activity on the main thread, so messages from the worker threads are
	 * handled on the UI thread. Message 1 refreshes catalog rows and message 2 refreshes medicine
	 * rows.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// At selection 1 the common list for the current drugType is shown whatever key
			// arrived. At selection 2 only the key named in msg.obj is shown, without the add row.
			// Messages for a list no longer on screen leave the data cached for the next click.
			case 1:
				if (mAdapterLeft.getSelection()==1) {
					if (listMap.containsKey("common"+drugType)) {
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get("common"+drugType));
						mAdapterRight = new AdapterRight(PrescribeActivity.this, mCataLogList);
						if (mAdapterLeft.checkedPosition==1&&(drugType.equals("ZY")||drugType.equals("KLJ"))) {
							mAdapterRight.setHasAdd(true);
						}else {
							mAdapterRight.setHasAdd(false);
						}
						mListViewRight.setAdapter(mAdapterRight);
					}
				}else {
					if (msg.obj!=null&&msg.obj instanceof String) {
						if (mAdapterLeft.getSelection()==2) {
							String str = (String) msg.obj;
							if (listMap.containsKey(str)) {
								mCataLogList.clear();
								mCataLogList.addAll(listMap.get(str));
								mAdapterRight = new AdapterRight(PrescribeActivity.this, mCataLogList);
								mAdapterRight.setHasAdd(false);
								mListViewRight.setAdapter(mAdapterRight);
							}
						}
					}
				}
				break;
			case 2:
				// Ignored outside ZCY. Otherwise the list matching the current selection is shown,
				// and lists loaded for other positions wait in their fields.
				if (drugType!=null&&drugType.equals("ZCY")) {
					if (mAdapterLeft.getSelection()==0) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
					}else if (mAdapterLeft.getSelection()==1) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
					}else if (mAdapterLeft.getSelection()==2) {
						mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
					}
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Handles the plus and minus icons of pick rows and ignores any view whose tags do not lead to
	 * a Medicine.
	 */
	@Override
	public void onClick(View v) {
		Medicine medicine = null;
		if (v.getTag()!=null&&v.getTag() instanceof TextView) {
			TextView amountTV = (TextView) v.getTag();
			if (amountTV.getTag()!=null&&amountTV.getTag() instanceof Medicine) {
				 medicine = (Medicine) amountTV.getTag();
			}else {
				return ;
			}
		}else {
			return ;
		}
		int count = 0;
		switch (v.getId()) {
		case R.id.plus_iv:
			// The first increment puts the medicine in the cart, so each appears there once. The
			// badge and total are then summed over the whole cart. For example, quantities 2 and 1
			// become 2 and 2 with a total of 4.
			if (medicine.getQty()==0) {
				mMedicineCart.add(medicine);
			}
			medicine.setQty(medicine.getQty()+1);
			mCartCountTV.setVisibility(View.VISIBLE);
			for (Medicine medicine2 : mMedicineCart) {
				count+=medicine2.getQty();
			}
			mCartCountTV.setText(count+"");
			mTotalTV.setText("共"+count+"盒药");
			((TextView)v.getTag()).setText(medicine.getQty()+"");
			break;
		case R.id.minus_iv:
			// Quantities never go below zero. At zero the medicine leaves the cart, and the badge
			// is hidden once the cart is empty.
			if (medicine.getQty()>0) {
				medicine.setQty(medicine.getQty()-1);
				((TextView)v.getTag()).setText(medicine.getQty()+"");
			}
			if (medicine.getQty()==0) {
				mMedicineCart.remove(medicine);
			}
			for (Medicine medicine2 : mMedicineCart) {
				count+=medicine2.getQty();
			}
			mCartCountTV.setText(count+"");
			mTotalTV.setText("共"+count+"盒药");
			// INVISIBLE keeps the badge's space, while the radio handlers use GONE.
			if (mMedicineCart.size()==0) {
				mCartCountTV.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			break;
		}
	}
}
