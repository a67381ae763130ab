/*
 * Shows patients in a list whose first row is a search box and whose other rows come from
 * tempList, a filtered copy of list, with letter headers, check marks and avatars. Each change to
 * the search text rebuilds tempList from list, then rebuilds catalogMap (row index to header
 * letter) and selectorMap (letter to list position), then calls notifyDataSetChanged, which
 * rebinds every row. getPositionForSection reads selectorMap to jump to a letter. A patient avatar
 * is taken from ImageCache, then from a file on external storage, or else downloaded on a new
 * thread. After a download the adapter saves the image to the cache, sends message 1 to the
 * handler and writes a PNG file.
 */
package com.brirovik.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class EditGroupAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Unfiltered copy of the patients given to the constructor; every search filters from this
	 * list.
	 */
	private List<Patient> list;
	/**
	 * Patients currently shown; getCount, getItem and the patient rows all index into it, offset
	 * by moveDown.
	 */
	private List<Patient> tempList;
	private LayoutInflater inflater;
	/**
	 * Number of leading rows before the first patient: getCount adds it and getItem subtracts it,
	 * and positions below it have no item.
	 */
	private int moveDown;
	private Handler handler;
	/**
	 * Reassigned on every patient-row bind from the row's tag, so it only refers to the row being
	 * bound at that moment.
	 */
	private PatientHolder viewHolder;
	private Bitmap defaultIcon;
	/**
	 * Maps a pingyin order number to the list position of the first patient in that group
	 * (tempList index plus 1).
	 */
	private HashMap<Integer, Integer> selectorMap;
	/**
	 * Maps the tempList index of each group's first patient to its header label from keys.
	 */
	private HashMap<Integer, String> catalogMap;
	/**
	 * Account number to check state: 1 draws the gray check, 2 the green one; getMap returns this
	 * same instance.
	 */
	public HashMap<String, Integer> flagMap;
	private EditText searchEditText;
	private TextWatcher searchWatcher; // the one watcher on the search box
	private LinearLayout mSearchLL;
	private InputMethodManager imm;
	/**
	 * While true, losing focus on the search box does not hide the keyboard; an emptied search
	 * sets it back to false.
	 */
	private boolean softInputShow;
	/**
	 * Indexed by getPingyinOrderNo, so order numbers must lie in 0..27.
	 */
	private String[] keys = new String[] { "↑", "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", "#" };

	public EditGroupAdapter(Context context, List<Patient> list, int moveDown,
			Handler handler, HashMap<String, Integer> flag_map) {
		this.list = new ArrayList<Patient>(list);
		this.tempList = new ArrayList<Patient>(list);
		this.moveDown = moveDown;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		String accountDir = Environment.getExternalStorageDirectory() + "/brirovik/";
		selectorMap = new HashMap<Integer, Integer>();
		catalogMap = new HashMap<Integer, String>();
		flagMap = flag_map;

		// Headers are indexed only when there are at least two patients, so a single patient gets
		// neither a header nor an entry in selectorMap. Example: order numbers [1,1,2] give
		// catalogMap {0:"A", 2:"B"} and selectorMap {1:1, 2:3}.
		int count = list.size();
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				// Only the first patient with each order number opens a group, so equal order
				// numbers must be adjacent for later ones to sit under that header.
				if (list.get(i)!= null &&!selectorMap
						.containsKey(list.get(i).getPingyinOrderNo())) {
					catalogMap.put(i, keys[list.get(i).getPingyinOrderNo()]);
					// Stores i + 1, which skips the search row when moveDown is 1.
					selectorMap.put(list.get(i).getPingyinOrderNo(), i + 1);
					Log.e("selectMap加入",
							list.get(i).getPingyinOrderNo() + "/" + i + "1");
				}
			}
		}
		// 默认头像
		defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.patient_default_icon);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;
	}

	@Override
	public int getCount() {
		// Patient count plus the leading rows; for example, 5 patients with moveDown 1 give 6
		// rows.
		return tempList == null ? moveDown : tempList.size() + moveDown;
	}

	@Override
	public Object getItem(int position) {
		if (position < moveDown) {
			return null;
		}
		return tempList.get(position - moveDown);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep the recycled search view and the recycled patient views apart.
		if (position == 0) {
			return 0;
		}

		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adaptor_group_member_search, null);
			}
			// These fields are re-pointed at whichever view now holds row 0; the listeners below
			// use them.
			searchEditText = (EditText)convertView.findViewById(R.id.search_edittext);
			mSearchLL = (LinearLayout)convertView.findViewById(R.id.search_ll);
			mSearchLL.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Log.e("mSearchLL", "onClick调用");
					if(!searchEditText.isFocused()){
						searchEditText.requestFocus();													
					}
					softInputShow = true;
					//获取焦点之后显示软键盘														
					imm.showSoftInput(searchEditText, 0);
				}
				
			});
			//搜索框有内容时保持焦点，否则清除焦点
			String contect = searchEditText.getText().toString().trim();
			// Each search rebinds this row, so focus is kept while text remains and dropped once
			// the box is empty.
			if (contect!=null&&!contect.equals("")){
				searchEditText.requestFocus();
			}
			else if (contect.equals("")){
				searchEditText.clearFocus();
			}
			//对搜索框的显示做监听，显示内容层的处理
			searchEditText.removeTextChangedListener(searchWatcher);
			searchWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					Log.e("onTextChage调用", s.toString()+"/"+start+"/"+before+"/"+count);
					// Skips callbacks that report no change at all (start, before and count all
					// 0).
					if (!(start==0&&before==0&&count==0)){
						if (s.toString()!=null&&!s.toString().equals("")){
							//输入新内容时，要将软键盘显示
							softInputShow=true;
							Log.e("list.size()", list.size()+"");
							String temp = s.toString();
							Log.e("String", temp);
							// Cleared in place and refilled from list, in list order.
							tempList.clear();
							// A patient matches on full name first, then the upper-cased query on
							// pinyin, then account number; a patient is added at most once. Pinyin
							// and account number must not be null.
							for (Patient p: list)
								if (p.getFullName() != null&& p.getFullName().contains(temp))
									tempList.add(p);
								else
									if (p.getPingyin().contains(temp.toUpperCase())) {
										tempList.add(p);
									}
									else
										if (p.getAccountNo().contains(temp)) {
											tempList.add(p);
									}
						}
						else 
							if (s.toString().equals("")){
								//输入为空时，因为目前删除字符时也会触发TextChanged函数
								softInputShow=false;
								// An empty query restores a fresh copy of the full list.
								tempList = new ArrayList<Patient>(list);
							}
						//按过滤后的列表重建索引
						selectorMap = new HashMap<Integer, Integer>();
						catalogMap = new HashMap<Integer, String>();
						int size = tempList.size();
						Log.e("tempList.size()", size+"");
						// Same rule as the constructor, except that indexes now refer to the
						// filtered list.
						if (size > 1) {
							for (int i = 0; i < size; i++) {
								if (tempList.get(i)!= null &&!selectorMap.containsKey(tempList.get(i).getPingyinOrderNo())) {
									selectorMap.put(tempList.get(i).getPingyinOrderNo(), i + 1);
									catalogMap.put(i, keys[tempList.get(i).getPingyinOrderNo()]);
									Log.e("selectMap加入",
											tempList.get(i).getPingyinOrderNo() + "/" + i);
								}
							}
						}
						// Rebinding row 0 after this call puts a new watcher in place of this one.
						notifyDataSetChanged();
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			};
			searchEditText.addTextChangedListener(searchWatcher);
			// Gaining focus clears the hint. Losing focus restores it, and the keyboard is hidden
			// only when softInputShow is false, that is after the search text has been emptied.
			searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e("focusChange调用", hasFocus+"");
					if(hasFocus){
						// 此处为得到焦点时的处理内容
						searchEditText.setHint("");
						if(!softInputShow){
							softInputShow=true;
						}
					}else{
						// 此处为失去焦点时的处理内容
						searchEditText.setHint("搜索");
						if(!softInputShow){
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(),
									0); 
						}
					}
				}
			});
		}else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_group_member,
						null);
			}
			// The holder is built once per inflated patient view and stored in its tag.
			viewHolder = (PatientHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new PatientHolder();
				viewHolder.doctorIcon = (ImageView) convertView
						.findViewById(R.id.chat_list_iv_icon);
				viewHolder.doctorName = (TextView) convertView
						.findViewById(R.id.opencity_tv_cityname);
				viewHolder.doctorDetail = (TextView) convertView
						.findViewById(R.id.patientlist_tv_patient_info);
				viewHolder.tvCatalog = (TextView) convertView
						.findViewById(R.id.contactitem_catalog);
				viewHolder.divider = (ImageView) convertView
						.findViewById(R.id.divider_iv);
				viewHolder.checkBox = (ImageView) convertView
						.findViewById(R.id.check_icon_iv);
				convertView.setTag(viewHolder);
			}

			try {
				// For example, with moveDown 1, position 3 reads tempList index 2.
				int truePosition = position - moveDown;
				final Patient p = tempList.get(truePosition);
				Log.e("========", truePosition + "==" + p.getAccountNo());
				// The divider shows under the last row and under any row whose next row opens a
				// new letter group.
				if (truePosition == tempList.size() - 1
						|| catalogMap.containsKey(truePosition + 1)) {
					viewHolder.divider.setVisibility(View.VISIBLE);
				} else {
					viewHolder.divider.setVisibility(View.GONE);
				}
				if (catalogMap.containsKey(truePosition)) {
					viewHolder.tvCatalog.setVisibility(View.VISIBLE);
					viewHolder.tvCatalog.setText(catalogMap.get(truePosition));
				} else {
					viewHolder.tvCatalog.setVisibility(View.GONE);
				}
				if (p != null) {
					String accountNo = p.getAccountNo();
					// Check-state values other than 1 and 2 leave the check image as it was from
					// the row's previous binding.
					if (accountNo != null && flagMap.containsKey(accountNo)) {
						switch (flagMap.get(accountNo)) {
						case 1:
							viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
							break;
						case 2:
							viewHolder.checkBox.setImageResource(R.drawable.selected_green);
							break;
						default:
							break;
						}
					} else {
						viewHolder.checkBox.setImageResource(R.drawable.unselected);
					}
					if (p != null) {
						if (p.getFullName() != null) {
							viewHolder.doctorName.setText(p.getFullName() + " ");
							// Age is computed from the birthday parsed with UtilDate.DATE_EN,
							// giving text such as sex, marriage and then age.
							String info = p.getSex() + " " + p.getMarriage() + " "
									+ UtilDate.getAge(UtilDate.stringToDate(p.getBirthday(), UtilDate.DATE_EN)) + "岁";
							viewHolder.doctorDetail.setText(info);
							if (p.getPic() != null && !p.getPic().equals("")) {
								// 去服务器加载图片
								String iconFileDir = Environment.getExternalStorageDirectory() + "/brirovik/account/icon/";
								File iconDir = new File(iconFileDir);
								if (!iconDir.exists()) {
									iconDir.mkdirs();
								}
								String pic = p.getPic().trim();
								// The extension is taken from the last "." of the trimmed pic, so
								// "x/y.jpg" gives ".jpg"; a pic without a "." throws here, and the
								// outer catch absorbs it.
								String subType = pic.substring(pic.lastIndexOf("."));
								String iconFilePath = iconFileDir + File.separator + p.getAccountNo() + subType;
								String path = p.getPic();
								final String url;
								// A bare file name is placed under "/media/account/"; a path
								// containing "/" is appended to Config.IMAGE_URL as it stands.
								if (path.indexOf("/") < 0)
									url = Config.IMAGE_URL + "/media/account/" + path;
								else
									url = Config.IMAGE_URL + path;
								final File iconFile = new File(iconFilePath);
								if (ImageCache.getInstance().getBitmap(p.getAccountNo()) != null) {
									viewHolder.doctorIcon.setImageBitmap(ImageCache.getInstance().getBitmap(p.getAccountNo()));
								} else if (iconFile.exists()) {
									Bitmap bit = BitmapUtil.getBitmap(iconFilePath);
									ImageCache.getInstance().save(p.getAccountNo(), bit);
									viewHolder.doctorIcon.setImageBitmap(bit);
								} else {
									// 此处注意不可以设为null，要设置默认头像
									viewHolder.doctorIcon.setImageBitmap(defaultIcon);
									// Marking the URL as downloading keeps later rebinds from
									// starting a second download of the same image.
									if (!ImageCache.getInstance().isDownloading(url)) {
										ImageCache.getInstance().addDownloadingUrl(url);
										new Thread() {
											@Override
											public void run() {
												InputStream is;
												try {
													is = new URL(url).openStream();
													Bitmap bit = BitmapFactory.decodeStream(is);
													is.close();
													// 压缩图片：若宽或高大于300，则缩放为144x144
													if (bit != null) {
														if (bit.getWidth() > 300 || bit.getHeight() > 300) {
															Bitmap scaled = Bitmap.createScaledBitmap(bit, 144, 144, true);
															// The full-size original is recycled once the scaled
															// copy replaces it.
															bit.recycle();
															bit = scaled;
														}
														ImageCache.getInstance().save(p.getAccountNo(), bit);
														// This runs on a background thread, so the view is
														// refreshed through the handler rather than touched
														// here.
														handler.sendEmptyMessage(1);
														this.setPriority(Thread.MIN_PRIORITY);
														Thread.yield();
														try {
															// The image is written to disk after it is cached,
															// so the file is found on a later bind once the
															// cache no longer holds the bitmap.
															iconFile.createNewFile();
															FileOutputStream fos = new FileOutputStream(iconFile);
															bit.compress(Bitmap.CompressFormat.PNG, 100, fos);
															fos.flush();
															fos.close();
														} catch (FileNotFoundException e) {
															e.printStackTrace();
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												} catch (IOException e) {
													// The download failure is recorded against the URL
													// in ImageCache.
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
				}
			} catch (Exception e) {
				// Any error during a patient bind is printed, and the row is returned as far as it
				// was bound.
				e.printStackTrace();
			}
		}
		return convertView;
	}

	public HashMap<String, Integer> getMap() {
		return flagMap;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// Section 0 maps to row 0, the search row; another letter maps to its first patient, or to
		// -1 if no shown patient has it. Example: with selectorMap {2:3}, section 2 ("B") returns
		// 3.
		if (section == 0) {
			return 0;
		} else {
			return selectorMap.containsKey(section) ? selectorMap.get(section)
					: -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	/**
	 * Holds one patient row's child views; getView fills every field except departmentName and
	 * progress.
	 */
	public class PatientHolder {
		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ProgressBar progress = null;
		ImageView divider = null;
		TextView tvCatalog = null;
		ImageView checkBox = null;
	}
}
