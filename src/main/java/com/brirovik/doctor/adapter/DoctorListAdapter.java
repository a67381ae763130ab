/*
 * Feeds a list view whose first row is a search box and whose second row is a fixed patient group
 * entry; the rows after these show patients from tempList, a filtered copy of list. Typing in the
 * search box rebuilds tempList, then rebuilds selectorMap and catalogMap, which drive the letter
 * headers, the dividers and getPositionForSection. A patient icon is taken from ImageCache, else
 * from a file on external storage, else from a background download that caches the bitmap,
 * messages the handler and writes the file. setScroll(false) after a scroll redraws the rows, so
 * icons skipped while scrolling get loaded.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brirovik.doctor.activity.R;
import com.brirovik.doctor.config.Config;
import com.brirovik.model.Patient;
import com.brirovik.util.AsyncProgressLoader;
import com.brirovik.util.BitmapUtil;
import com.brirovik.util.ImageCache;
import com.brirovik.util.UtilDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoctorListAdapter extends BaseAdapter implements SectionIndexer {
	private Context context;
	private LayoutInflater inflater;
	private List<Patient> list;
	private List<Patient> tempList;//过滤后的doctorList
	private DoctorListHolder viewHolder;
	private boolean isScrolling = false;
	/**
	 * Maps a pinyin order number (an index into keys) to the index of the first patient in
	 * tempList that has it.
	 */
	private HashMap<Integer, Integer> selectorMap;
	/**
	 * Maps the index of the first patient of each letter group to the letter shown as that row's
	 * header.
	 */
	private HashMap<Integer, String> catalogMap;
	private int moveDown;//列表视图应该向下移动几条item的高度（此item为title项）才能正确显示各个真正的item项
	private Handler handler;
	private Bitmap	defaultIcon;//图标默认显示图像

	// key->拼音的首字母, value->拼音对应顺序
	private String[] keys = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I",
							"J", "K", "L", "M", "N", "O",
							"P", "Q", "R", "S", "T", "U",
							"V", "W", "X", "Y", "Z", "#" };
	private EditText searchEditText;
	private LinearLayout mSearchLL;//搜索控件所在的layout
	private InputMethodManager imm;
	/**
	 * Set when the search area is clicked or the text is non-empty; while false, losing focus
	 * hides the keyboard.
	 */
	private boolean softInputShow;//软键盘的显示与否

	/**
	 * list and tempList are separate copies, so filtering tempList never changes list. Example:
	 * order numbers [1,1,3] give selectorMap {1:0, 3:2} and catalogMap {0:"A", 2:"C"}; each order
	 * number must lie in 0..27 to index keys.
	 */
	public DoctorListAdapter(Context context, List<Patient> list,int MoveDown,Handler handler) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = new ArrayList<Patient>(list);
		tempList = new ArrayList<Patient>(list);
		this.moveDown = MoveDown;
		this.handler = handler;
		selectorMap = new HashMap<Integer, Integer>();
		catalogMap = new HashMap<Integer, String>();
		int count = list.size();
		// With zero or one patient both maps stay empty, so no header is shown and every non-zero
		// section resolves to -1.
		if(count > 1){
			for(int i = 0;i<count;i++){
				Patient doctor = list.get(i);
				//非null且拼音排序号尚未在selectorMap中的，记录其第一次出现的位置
				if(null != doctor && !selectorMap.containsKey(doctor.getPingyinOrderNo())){
					selectorMap.put(list.get(i).getPingyinOrderNo(), i);
					catalogMap.put(i, keys[doctor.getPingyinOrderNo()]);
					Log.e("selectMap加入",new StringBuilder(String.valueOf(list.get(i).getPingyinOrderNo())).append("/").append(i).toString());
				}
			}
		}

		//初始化默认显示图像
		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.patient_default_icon);
		//搜索键盘事件初始化
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;
	}
	/**
	 * Counts the moveDown non-data rows plus the filtered patients.
	 */
	public int getCount() {
		return tempList != null ? (tempList.size() + moveDown):moveDown;
	}
	/**
	 * Redraws only on the change from scrolling to idle, since icon loading is skipped while
	 * isScrolling is true.
	 */
	public void setScroll(boolean f){
		boolean change = isScrolling;
		isScrolling = f;
		if(!isScrolling && change)
			notifyDataSetChanged();
	}
	/**
	 * Changes tempList only; neither this nor addItem rebuilds the maps or notifies the view.
	 */
	public void removeAll(){
		tempList.clear();
	}
	/**
	 * Positions below moveDown are non-data rows and return null.
	 */
	public Object getItem(int position) {
		return position < moveDown ?
				null:tempList.get(position - moveDown);
	}
	public void addItem(Patient p){
		tempList.add(p);
	}
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Only row 0 (search) gets type 0; the group row and patient rows share type 1, so their
	 * recycled views are always the patient item layout.
	 */
	public int getItemViewType(int position) {
		return (position == 0)?0:1;
	}
	public int getViewTypeCount() {
		return 2;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		if(pos == 0){
			if(convertView == null)
				convertView = inflater.inflate(R.layout.adaptor_group_member_search, null);
			searchEditText = (EditText) convertView.findViewById(R.id.search_edittext);
			mSearchLL = (LinearLayout) convertView.findViewById(R.id.search_ll);
			// A tap on the search area focuses the field and opens the keyboard.
			mSearchLL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("mSearchLL", "onClick调用");
					//键盘显示事件
					if(!searchEditText.isFocused()){
						searchEditText.requestFocus();
					}
					softInputShow = true;
					imm.showSoftInput(searchEditText, 0);
				}
			});
			// On redraw, non-empty text keeps focus so typing continues; empty text drops focus,
			// which lets the focus listener hide the keyboard.
			String str = searchEditText.getText().toString().trim();
			if( str != null && !str.equals(""))
				searchEditText.requestFocus();
			else if(str.equals(""))
				searchEditText.clearFocus();

			//文字改变事件
			searchEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						Log.e("onTextChage调用", new StringBuilder(String.valueOf(s.toString())).append("/").append(start).append("/").append(before).append("/").append(count).toString());
						// A change with no start, no removal and no insertion is ignored.
						if(start == 0 && before == 0 && count == 0){
							return;
						}
						// Clearing the text restores a full copy of list and marks the keyboard as
						// hidden.
						if(s.toString() == null || s.toString().equals("")){
							if(s.toString().equals("")){
								softInputShow = false;
								tempList = new ArrayList<Patient>(list);
							}
						}
						else{
							softInputShow = true;
							Log.e("list.size()",new StringBuilder(String.valueOf(list.size())).toString());
							String str = s.toString();
							Log.e("String",str);
							// Refills tempList in list order; the else-if chain adds each patient
							// at most once, matching full name, then pinyin against the uppercased
							// text, then account number. Example: "zh" matches a pinyin containing
							// "ZH".
							tempList.clear();//先清空
							for(Patient doctor:list){
								if(doctor.getFullName() != null && doctor.getFullName().contains(str))
									tempList.add(doctor);
								else if(doctor.getPingyin().contains(str.toUpperCase()))
									tempList.add(doctor);
								else if(doctor.getAccountNo().contains(str))
									tempList.add(doctor);
							}
						}
						// Maps are rebuilt from scratch so their indexes refer to positions in the
						// new tempList.
						selectorMap = new HashMap<Integer, Integer>();
						catalogMap = new HashMap<Integer, String>();
						int count2 = tempList.size();
						Log.e("tempList.size()", new StringBuilder(String.valueOf(count2)).toString());
						if(count2 > 1){
							for(int i = 0;i<count2;i++){
								Patient doctor = tempList.get(i);
								//非null且拼音排序号尚未在selectorMap中的，记录其第一次出现的位置
								if(null != doctor && !selectorMap.containsKey(doctor.getPingyinOrderNo())){
									selectorMap.put(tempList.get(i).getPingyinOrderNo(), i);
									catalogMap.put(i, keys[doctor.getPingyinOrderNo()]);
									Log.e("selectMap加入",new StringBuilder(String.valueOf(tempList.get(i).getPingyinOrderNo())).append("/").append(i).toString());
								}
							}
						}
						notifyDataSetChanged();
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}
					@Override
					public void afterTextChanged(Editable s) {

					}
				});

			//焦点改变事件
			searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e("focusChange调用", new StringBuilder(String.valueOf(hasFocus)).toString());
					// The hint is cleared while focused and restored to "搜索" on blur.
					if (hasFocus) {
						searchEditText.setHint("");
					} else {
						searchEditText.setHint("搜索");
						if(!softInputShow)
							imm.hideSoftInputFromWindow(
								searchEditText.getWindowToken(), 0);
					}
				}
			});

		}
		else{
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_doctorlist, null);
			}
			// The holder stored in the row's tag lets recycled rows skip the findViewById lookups.
			viewHolder = (DoctorListHolder) convertView.getTag();

			if (viewHolder == null) {
				viewHolder = new DoctorListHolder();
				viewHolder.doctorIcon = (ImageView) convertView.findViewById(R.id.chat_list_iv_icon);
				viewHolder.doctorName = (TextView) convertView.findViewById(R.id.opencity_tv_cityname);
				viewHolder.doctorDetail = (TextView) convertView.findViewById(R.id.patientlist_tv_patient_info);
				viewHolder.tvCatalog = (TextView) convertView.findViewById(R.id.contactitem_catalog);
				viewHolder.divider = (ImageView) convertView.findViewById(R.id.divider_iv);
				convertView.setTag(viewHolder);
			}
			// Fixed group row: group icon, no letter header, divider always shown.
			if(position == 1){//患者分组项
				viewHolder.doctorIcon.setImageResource(R.drawable.patient_group_icon);
				viewHolder.doctorName.setText("患者分组");
				viewHolder.tvCatalog.setVisibility(View.GONE);
				viewHolder.doctorDetail.setText("");
				viewHolder.divider.setVisibility(View.VISIBLE);
			}
			else{
				// Patient rows start at position 2, so listPosition indexes tempList.
				final int listPosition = position - 2;
				try {
					final Patient doctor = tempList.get(listPosition);
					Log.e("========",new StringBuilder(String.valueOf(listPosition)).append("==").append(doctor.getAccountNo()).toString());
					// The divider closes each group: it shows on the last item and on any item
					// whose next index starts a new letter. Example: with catalogMap {0, 2}, item
					// 1 shows a divider.
					if(listPosition == tempList.size() - 1 || catalogMap.containsKey(listPosition + 1))
						viewHolder.divider.setVisibility(View.VISIBLE);
					else{
						viewHolder.divider.setVisibility(View.GONE);
					}
					// The letter header appears only on the first item of its group.
					if(catalogMap.containsKey(listPosition)){
						viewHolder.tvCatalog.setVisibility(View.VISIBLE);
						viewHolder.tvCatalog.setText(catalogMap.get(listPosition));
					}else{
						viewHolder.tvCatalog.setVisibility(View.GONE);
					}
					if (doctor != null) {

						if (doctor.getFullName() != null) {
							viewHolder.doctorName.setText(doctor.getFullName());
							//姓名下的详细信息显示
							String doctorInfo = new StringBuilder(String.valueOf(doctor.getSex()))
								.append(" ")
								.append(doctor.getMarriage())
								.append(" ")
								.append(UtilDate.getAge(UtilDate.stringToDate(doctor.getBirthday(), UtilDate.DATE_EN)))
								.append("岁").toString();
							// Detail text reads sex, marriage and age in years, with the age taken
							// from the birthday parsed using UtilDate.DATE_EN.
							viewHolder.doctorDetail.setText(doctorInfo);
						}

                        // 依次从缓存、本地文件、网络加载图片
                        if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
							// The cache is keyed by account number, the same key used when a
							// loaded bitmap is saved.
							viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
						} else {
							// While scrolling, or when there is no picture, the default icon is
							// shown without any file or network access.
							if (doctor.getPic() != null && !doctor.getPic().equals("") && !isScrolling) {
								String iconFileDir = Environment.getExternalStorageDirectory()+ "/medapp/account/icon/";
								File newDir = new File(iconFileDir);
								if(!newDir.exists())
									newDir.mkdirs();
								// The suffix runs from the last dot of the picture value, e.g.
								// "x/y.png" gives ".png", and is kept for the local file name.
								final String suffixName = doctor.getPic().trim().substring(doctor.getPic().trim().lastIndexOf("."));
								final String filePath = iconFileDir + File.separator + doctor.getAccountNo() + suffixName;

								String patientPicStr = doctor.getPic();
								final String url;
								// A bare file name gets the "/media/account/" prefix; a value
								// containing "/" is appended to Config.IMAGE_URL as given.
								if(patientPicStr.indexOf("/")<0){
									url = Config.IMAGE_URL + "/media/account/" + patientPicStr;
								}else{
									url = Config.IMAGE_URL + patientPicStr;
								}

								final File iconFile = new File(filePath);
								// A file found locally is decoded and cached, so the next bind of
								// this patient hits the cache.
								if (iconFile.exists()) {
									Bitmap bitmap = BitmapUtil.getBitmap(filePath);
									ImageCache.getInstance().save(doctor.getAccountNo(), bitmap);
									viewHolder.doctorIcon.setImageBitmap(bitmap);
								} else {
									viewHolder.doctorIcon.setImageBitmap(defaultIcon);
									// The downloading check keeps one thread per URL; the default
									// icon shows until the handler is told.
									if(!ImageCache.getInstance().isDownloading(url)){
										ImageCache.getInstance().addDownloadingUrl(url);
										new Thread() {
											public void run() {
												try {
													InputStream is = new URL( url).openStream();
													Bitmap bitmap = BitmapFactory.decodeStream(is);
													is.close();
													if (bitmap != null) {

														// 图片裁剪缩放
														if (bitmap.getHeight() > 180
															|| bitmap.getWidth() > 180
															|| bitmap.getHeight() != bitmap.getWidth()) {
															// Bitmaps larger than 180 pixels or not square are
															// center-cropped to a square with a side of min(180,
															// shorter side). Example: 400x300 becomes 180x180,
															// and 120x90 becomes 90x90.
															int video_frame_height = Math.min(180, Math.min(bitmap.getHeight(), bitmap.getWidth()));
															bitmap = ThumbnailUtils.extractThumbnail(bitmap,video_frame_height, video_frame_height);
														}

														// The bitmap is cached and message 1 is sent before
														// the slower file write, so the row can redraw from
														// cache.
														ImageCache.getInstance().save(doctor.getAccountNo(), bitmap);
														handler.sendEmptyMessage(1);
														this.setPriority(MIN_PRIORITY);
														Thread.yield();
														try {
															FileOutputStream out = null;
															iconFile.createNewFile();
															out = new FileOutputStream(iconFile);
															// ".png" saves as PNG; any other suffix saves as
															// JPEG at quality 100.
															if(suffixName.equals(".png"))
																bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
															else
																bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
															out.flush();
															out.close();
														} catch (FileNotFoundException e) {
															e.printStackTrace();
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												} catch (IOException e) {
													// A failed download is recorded against its URL in
													// ImageCache.
													ImageCache.getInstance().recordDownloadFailure(url);
													e.printStackTrace();
												}
												super.run();
											}
										}.start();
									}
								}
							} else {
								viewHolder.doctorIcon.setImageBitmap(defaultIcon);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return convertView;
	}

	class DoctorListHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ProgressBar progress = null;
		ImageView divider = null;

		TextView tvCatalog = null;
	}

	class DoctorListGroupHolder {
		TextView departmentName = null;
	}

	/**
	 * Shows progress as schedule*100/150 with integer division, so 150 is 100% and 75 is 50%.
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {
		public void loaded(Integer position, Integer schedule, ProgressBar progress,
				TextView loadingprogress) {
			if (progress != null && loadingprogress != null) {
				progress.setProgress(schedule);
				loadingprogress.setText(schedule * 100 / 150 + "%");
			}
		}
	}

    @Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Section 0, the "↑" key, jumps to the top row.
		if(section == 0)
			return 0;
		else{
			//列表顶部有moveDown个非数据项，定位位置需加上这一偏移
			return selectorMap.containsKey(section) ? selectorMap.get(section)+moveDown : -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Always returns 0; sections are resolved only from section to position.
		return 0;
	}
}
