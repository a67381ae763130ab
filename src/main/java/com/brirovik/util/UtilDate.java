/*
 * Formats and parses dates with the SimpleDateFormat patterns held in the public static fields. It
 * also builds comparable long values, picks short display strings and computes ages. Most helpers
 * go through formateDateToString, which returns an empty string for a null date, and stringToDate,
 * which returns null when parsing fails.
 */
package com.brirovik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 * 
 */
public   class   UtilDate {
	
	public static String DATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public static String SOMEDATEANDTIME_EN = "yyyy-MM-dd HH:mm:ss";
	
	public static String DATE_EN = "yyyy-MM-dd";

	public static String DATEANDTIME_CN = "yyyy年MM月dd日  HH:mm";
	
	public static String SOMEDATEANDTIME_CN = "MM月dd日  HH:mm";

	public static String DATE_CN = "yyyy年MM月dd日";
	
	public static String TIME_EN = "HH:mm:ss";
	
	public static String TIME_WITHOUT_SECOND_EN = "HH:mm";

	public static String MONTH_DAY_CN = "MM月dd日";
	
	/**
	 * This pattern has digits only, so the formatted string parses as a long.
	 */
	public static String DATE_TIME_EN = "yyyyMMddHHmmss";
	
	/**
	 * 描述：获取Long型日期用于比较大小
	 * 
	 * @param date
	 * @return eg:20140402191025
	 */
	public static long getDateLong(Date date) {
		// The fields run from year down to second, so the longs sort in date order: 2020-01-31
		// 23:59:59 gives 20200131235959, which is below 20200201000000. A null date formats to "",
		// which Long.valueOf rejects with a NumberFormatException.
		String startDateVal = UtilDate.formateDateToString(date, DATE_TIME_EN);
		return Long.valueOf(startDateVal);
	}
	
	/**
	 * 描述：获取Long型日期用于比较大小 
	 * 
	 * @return eg:20140402191025
	 */
	public static long getDateLong(String dateStr) {
		// An empty or unparseable string gives a null date, which gives 0 (before every date).
		Date date = UtilDate.stringToDate(dateStr, SOMEDATEANDTIME_EN);
		if (date == null) {
			return 0;
		}
		String startDateVal = UtilDate.formateDateToString(date, DATE_TIME_EN);
		return Long.valueOf(startDateVal);
	}
	
	/**
	 * 描述：获取用于显示的日期,今天的日期只显示时间,过去的日期显示MM月dd日
	 *
	 * @param date1
	 * @return 今天的时间hh:mm,过去的日期显示MM月dd日
	 */	
	public  static  String getDateDisplay(Date date1) {
		String dateDisplay = "";
		if(date1 == null){
			return dateDisplay;
		}else{
			// yyyy-MM-dd strings are fixed width and zero padded, so comparing them as strings
			// follows date order. Today or any later day shows HH:mm, and an earlier day shows
			// MM月dd日.
			String today = formateDateToString(new Date(), DATE_EN);
			String date = formateDateToString(date1, DATE_EN);
			if(date.compareTo(today) >= 0){
				dateDisplay = formateDateToString(date1, TIME_WITHOUT_SECOND_EN);
			}else{
				dateDisplay = formateDateToString(date1, MONTH_DAY_CN);
			}
		}
		return dateDisplay;
	}
	public   static   int  compareDates(Date a , Date b) {
	       
		int    ic = 0 ;

		// Both dates must be non-null. Only the sign of the millisecond difference is kept, giving
		// 1, -1 or 0.
		long    r = a.getTime() - b.getTime();

		if (r > 0 )
	  		ic = 1 ;

		else   if (r < 0 )
	  		ic = - 1 ;

		return ic;

	}
	
	/**
	 * 描述：获取指定日期字符串. 将传入的日期时间转化成指定格式的字符串
	 * 
	 *
	 * @param date
	 * @param patten
	 * @return
	 */
	public  static String formateDateToString(Date date,String patten){
		
		String strDtm = "";
		if (date != null) {
			// A new formatter is made on each call, using the default locale and time zone.
			SimpleDateFormat sf = new SimpleDateFormat(patten);
			strDtm = sf.format(date);
		}
		return strDtm;

	}
	
	/**
	 * 描述：String型转成date型. 将String类型转化成Date格式
	 * @param str_date
	 * @param pattern
	 * @return
	 */
	public static Date stringToDate(String str_date,String pattern) {  
		Date date = null;
		if (!UtilString.isEmpty(str_date)) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	        try {  
	             // A parse failure is printed and leaves date null.
	             date = sdf.parse(str_date);  
	        } catch (ParseException e) {  
	            e.printStackTrace();  
	        }  
		}
        return date;  
    } 
	
	/**
	 * 描述：获取时间串.
	 * 获取当前时间，格式： 11:19:35
	 *
	 * @return
	 */
	public static String getTime()
	{
		String returnStr = "";
		
		Date date = new Date();
		long time = date.getTime();
		Date curDate = new Date(time);
		
		returnStr = formateDateToString(curDate,TIME_EN);
		
		return returnStr;
	}
	
	/**
	 * 描述：获取日期串.
	 * 获取当前日期，格式：2014-02-11
	 * 
	 * @return
	 */
	public static String getDate()
	{
		String returnStr = "";
		
		Date date = new Date();
		long time = date.getTime();
		Date curDate = new Date(time);
		returnStr = formateDateToString(curDate,DATE_EN);
		
		return returnStr;
	}
	/**
	 * 描述：计算年龄.
	 * 根据生日计算年龄
	 *
	 * @param birthday
	 * @return
	 */
	public static int getAge(Date birthday) {
		if (birthday == null) {
			// 99 is returned for a null or future birthday.
			return 99;
		} else {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// The zero-based month times 100, plus the day, orders dates within a year. On March 5
			// this gives 205, while a June 10 birthday gives 510, so 205 < 510 takes one year off
			// the age.
			int monthDay = cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			cal.setTime(birthday);
			int byear = cal.get(Calendar.YEAR);
			int age = year - byear;
			if (monthDay < cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)) {
				age--;// 今年的生日还没到
			}
			return (age < 0 ? 99 : age);
		}
	}
}
