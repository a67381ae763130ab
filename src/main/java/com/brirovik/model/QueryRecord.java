/*
 * Holds one request record for a query list: request id and status, total score, person and
 * supplier details, status fields, schedule, plate number and a query flag. Every accessor is a
 * plain field read or write except getRequestDate. That method converts the stored timestamp into
 * another format for display.
 */
package com.brirovik.model;

import com.brirovik.util.UtilDate;

public class QueryRecord {
	
	private String requestId;

	private int requestStatus;
	
	/**
	 * 总评分
	 * */
	private int totalScore;
	/**
	 * 性别 
	 * */
	private String sexType;
	
	/**
	 * 供应商名称 
	 * */
	private String supplierName;

	/**
	 * 人员姓名
	 * */
	private String personName;

	/**
	 * Like requestStatus and schedule, this int reads 0 until set, and no range is enforced.
	 */
	private int ensureStatus;

	private String requestDate;
	
	private String personIDNumber;

	private int schedule;

	private String carPlateNumber;

	/**
	 * Kept as a String rather than a boolean, and the setter accepts any text, so readers must
	 * compare the value themselves.
	 */
	private String isQueryYn;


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

	public int getTotalScore() {
		return totalScore;
	}

	public void setTotalScore(int totalScore) {
		this.totalScore = totalScore;
	}

	public String getSexType() {
		return sexType;
	}

	public void setSexType(String sexType) {
		this.sexType = sexType;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public int getEnsureStatus() {
		return ensureStatus;
	}

	public void setEnsureStatus(int ensureStatus) {
		this.ensureStatus = ensureStatus;
	}

	/**
	 * Parses the stored text with DATEANDTIME_EN and renders it with SOMEDATEANDTIME_CN. That is
	 * the reverse pairing of PushMessge.getRequestDate, so a string in one class's input format
	 * does not fit the other. A null date returns "".
	 */
	public String getRequestDate() {
		String str_requestDate = "";
		if (requestDate != null) {
			str_requestDate = UtilDate.formateDateToString(
					UtilDate.stringToDate(requestDate,
							UtilDate.DATEANDTIME_EN),
					UtilDate.SOMEDATEANDTIME_CN);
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

	public int getSchedule() {
		return schedule;
	}

	public void setSchedule(int schedule) {
		this.schedule = schedule;
	}

	public String getCarPlateNumber() {
		return carPlateNumber;
	}

	public void setCarPlateNumber(String carPlateNumber) {
		this.carPlateNumber = carPlateNumber;
	}

	public String getIsQueryYn() {
		return isQueryYn;
	}

	public void setIsQueryYn(String isQueryYn) {
		this.isQueryYn = isQueryYn;
	}
	
}
