/*
 * Shows a four-page introduction in a ViewPager, with four indicator dots that follow the selected
 * page. The last page has two buttons. Each one sets "newfirstuse" to false in the "data"
 * preferences, opens the next screen through an implicit intent action, and closes this activity.
 * One goes to login and the other to the validation-code screen with opt set to "register".
 */
package com.brirovik.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class FirstUseActivity extends BaseActivity {

	@ViewInject(id=R.id.point1)
	private ImageView point1;
	
	@ViewInject(id=R.id.point2)
	private ImageView point2;
	
	@ViewInject(id=R.id.point3)
	private ImageView point3;
	
	@ViewInject(id=R.id.point4)
	private ImageView point4;
	
	@ViewInject(id=R.id.viewpager)
	private ViewPager viewpager;
	
	private MyViewPagerAdapter myViewPagerAdapter;
	private ArrayList<View> viewList;
	private View view1,view2,view3,view4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws an
		// exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_firstuse);
		initView();
	}
	
	private void initView() {
		LayoutInflater layoutInflater = getLayoutInflater();
		// Pages are inflated without a parent; the adapter attaches them to the pager when they
		// are needed.
		view1 = layoutInflater.inflate(R.layout.viewpager_firstuse1, null);
		view2 = layoutInflater.inflate(R.layout.viewpager_firstuse2, null);
		view3 = layoutInflater.inflate(R.layout.viewpager_firstuse3, null);
		view4 = layoutInflater.inflate(R.layout.viewpager_firstuse4, null);
		ImageButton gotouse = (ImageButton) view4.findViewById(R.id.gotouse);
		gotouse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before the next screen
				// starts.
				SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
				sharedata.putBoolean("newfirstuse", false);
				sharedata.commit(); 
				Intent intent=new Intent();
				// Started by action string, so the target is whichever activity declares this
				// action in its intent filter.
				intent.setAction("com.brirovik.doctor.activity.login");
				startActivity(intent);
				finish();
			}
		});
		ImageButton gotoRegister = (ImageButton) view4.findViewById(R.id.gotoRegister);
		gotoRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor sharedata = getSharedPreferences("data", MODE_PRIVATE).edit();
				sharedata.putBoolean("newfirstuse", false);
				sharedata.commit(); 
				Intent intent=new Intent();
				intent.setAction("com.brirovik.doctor.activity.getValidateCode");
				// The "register" value tells the validation-code screen which flow to run.
				intent.putExtra("opt", "register");
				startActivity(intent);
				finish();
			}
		});

		viewList = new ArrayList<View>();
		viewList.add(view1);
		viewList.add(view2);
		viewList.add(view3);
		viewList.add(view4);
		// The order of the views in this list is the page order, and position i matches dot i+1.
		myViewPagerAdapter = new MyViewPagerAdapter(viewList);

		viewpager.setAdapter(myViewPagerAdapter);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// The selected position's dot gets the point image and the other three get
				// point_light; for example, position 2 highlights point3 only.
				switch (arg0) {
				case 0:
					point1.setImageResource(R.drawable.point);
					point2.setImageResource(R.drawable.point_light);
					point3.setImageResource(R.drawable.point_light);
					point4.setImageResource(R.drawable.point_light);
					break;
				case 1:
					point1.setImageResource(R.drawable.point_light);
					point2.setImageResource(R.drawable.point);
					point3.setImageResource(R.drawable.point_light);
					point4.setImageResource(R.drawable.point_light);
					break;
				case 2:
					point1.setImageResource(R.drawable.point_light);
					point2.setImageResource(R.drawable.point_light);
					point3.setImageResource(R.drawable.point);
					point4.setImageResource(R.drawable.point_light);
					break;
				case 3:
					point1.setImageResource(R.drawable.point_light);
					point2.setImageResource(R.drawable.point_light);
					point3.setImageResource(R.drawable.point_light);
					point4.setImageResource(R.drawable.point);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Serves prebuilt views: instantiateItem attaches the view at the position and returns that
	 * view as the page key, so isViewFromObject can compare by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter{
		
		private List<View> mListViews;
		
		public MyViewPagerAdapter(List<View> mListViews) {  
	        this.mListViews = mListViews;//构造方法，参数是我们的页卡，这样比较方便。  
	    }  
		
		@Override
	    public void destroyItem(ViewGroup container, int position, Object object)   {         
	        // Removing a page only detaches its view; the list keeps it, so the same view is added
	        // again when the page comes back.
	        container.removeView(mListViews.get(position));//删除页卡  
	    }
		
		@Override
	    public Object instantiateItem(ViewGroup container, int position) {  //这个方法用来实例化页卡  
	            container.addView(mListViews.get(position), 0);//添加页卡
	         return mListViews.get(position);  
	    }
		
		@Override
		public int getCount() {
			return mListViews.size();  //返回页卡的数量 
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
	}
	
}
