/*
 * Serializable record of one patient, with string fields for account, name, sex, marriage,
 * birthday, city and picture, plus pingyin and pingyinOrderNo and the account number of the doctor
 * the row belongs to. The accessors only store and return values.
 */
package com.brirovik.model;

import java.io.Serializable;

/**
 * A doctor's patient, from the server and kept in the local Patient table.
 */
public class Patient implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric id, separate from the string accountNo; it reads 0 until set.
	 */
	private int id;
	private String accountNo;
	private String fullName;
	private String sex;
	private String marriage;
	private String birthday;
	private String cityName;
	private String pic;
	private String pingyin;
	/**
	 * A plain int, so it reads 0, not null, when never set.
	 */
	private int pingyinOrderNo;
	/**
	 * Ties the record to one doctor's account, stored as a string like the patient's own
	 * accountNo.
	 */
	private String doctorAccountNo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMarriage() {
		return marriage;
	}

	public void setMarriage(String marriage) {
		this.marriage = marriage;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPingyin() {
		return pingyin;
	}

	public void setPingyin(String pingyin) {
		this.pingyin = pingyin;
	}

	public int getPingyinOrderNo() {
		return pingyinOrderNo;
	}

	public void setPingyinOrderNo(int pingyinOrderNo) {
		this.pingyinOrderNo = pingyinOrderNo;
	}

	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
}
