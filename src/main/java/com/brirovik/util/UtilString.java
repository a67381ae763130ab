/*
 * Treats null and whitespace-only strings alike as empty.
 */
package com.brirovik.util;

/**
 * 字符串工具类
 */
public class UtilString {

	/**
	 * 描述：判断字符串是否为null或空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
