/*
 * Holds one process-wide SharedPreferences in a static field, set by constructing the class;
 * getInstance returns null until then.
 */
package com.brirovik.util;

import android.content.SharedPreferences;

/**
 * 描述：全局SharePref引用.
 * 
 */
public class SharePrefUtil {
	
	public static SharedPreferences preferences = null;
	
	public SharePrefUtil(SharedPreferences sharepref){
		// A null argument keeps whatever was stored before.
		if(sharepref!=null){
			preferences = sharepref;
		}
	}
	
	public static SharedPreferences getInstance(){
		return preferences;
	}
	
}
