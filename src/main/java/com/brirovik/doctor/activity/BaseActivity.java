/*
 * Base for the app's activities: before FinalActivity's own onCreate runs, it creates a
 * SharePrefUtil over the private "data" preferences, the file other screens read.
 */
package com.brirovik.doctor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.brirovik.application.MyApplication;
import com.brirovik.util.SharePrefUtil;

import net.tsz.afinal.FinalActivity;

public abstract class BaseActivity extends FinalActivity{
	
	public MyApplication myApplication;
	public boolean is_show_dialog=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		new SharePrefUtil(sharedata);
		super.onCreate(savedInstanceState);
	}
}
