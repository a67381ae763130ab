/*
 * Carries a pushed notice: type codes, a request id, status and date, an ID number, and several
 * counters. Every accessor returns its field unchanged except getRequestDate. That method
 * reformats the stored date string through UtilDate for display, so the value set and the value
 * read differ in format.
 */
package com.brirovik.model;

import com.brirovik.util.UtilDate;

public class PushMessge{
	/**
	 * Capitalised unlike the other fields, while its accessors use the ordinary
	 * getMessageType/setMessageType names.
	 */
	private int MessageType;
	
	private int moduleMessageType;

	private String requestId;

	private int requestStatus;
	
	private String requestDate;
	
	private String personIDNumber;

	/**
	 * 今日处理量
	 * */
	private int todayCount;

	private int gold;

	private int weekCount;

	private int monthCount;

	private int allCount;

	/**
	 * Like the other int counters, this reads 0 until a value is set.
	 */
	private int unLookCount;

	public int getMessageType() {
		return MessageType;
	}

	public void setMessageType(int messageType) {
		MessageType = messageType;
	}

	public int getModuleMessageType() {
		return moduleMessageType;
	}

	public void setModuleMessageType(int moduleMessageType) {
		this.moduleMessageType = moduleMessageType;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(int requestStatus) {
		this.requestStatus = requestStatus;
	}

	/**
	 * Parses the stored text with SOMEDATEANDTIME_EN and renders it with DATEANDTIME_CN. A null
	 * date returns "" without calling UtilDate. Parsing happens on every call, and the raw string
	 * is never returned.
	 */
	public String getRequestDate() {
		String str_requestDate = "";
		if (requestDate != null) {
			str_requestDate = UtilDate.formateDateToString(
					UtilDate.stringToDate(requestDate,
							UtilDate.SOMEDATEANDTIME_EN),
					UtilDate.DATEANDTIME_CN);
		}
		return str_requestDate;
	}

	public void setRequestDate(String requestDate) {
		this.requestDate = requestDate;
	}

	public String getPersonIDNumber() {
		return personIDNumber;
	}

	public void setPersonIDNumber(String personIDNumber) {
		this.personIDNumber = personIDNumber;
	}

	public int getTodayCount() {
		return todayCount;
	}

	public void setTodayCount(int todayCount) {
		this.todayCount = todayCount;
	}

	public int getWeekCount() {
		return weekCount;
	}

	public void setWeekCount(int weekCount) {
		this.weekCount = weekCount;
	}

	public int getMonthCount() {
		return monthCount;
	}

	public void setMonthCount(int monthCount) {
		this.monthCount = monthCount;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public int getUnLookCount() {
		return unLookCount;
	}

	public void setUnLookCount(int unLookCount) {
		this.unLookCount = unLookCount;
	}

	public int getGold() {
		return gold;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}
	
	
}
