/*
 * Plain holder for one row of the appointment list; all fields are set and read through the
 * accessors without checks, and every text field is null until set.
 */
package com.brirovik.model;

/**
 * A row of the appointment list: a hospital header (hospital true) or a patient's appointment.
 */
public class Appointment {
	/**
	 * Chooses between the two row kinds. It is false by default, so a new instance is an
	 * appointment row.
	 */
	private boolean hospital;
	private String fullName;
	private String appointmentNo;
	private String mobile;
	private String sex;

	public boolean isHospital() {
		return hospital;
	}

	public void setHospital(boolean hospital) {
		this.hospital = hospital;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAppointmentNo() {
		return appointmentNo;
	}

	public void setAppointmentNo(String appointmentNo) {
		this.appointmentNo = appointmentNo;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
