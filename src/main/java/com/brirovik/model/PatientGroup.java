package com.brirovik.model;

/**
 * A group (tag) of a doctor's patients with its member number, kept in the local PatientGroup table.
 */
public class PatientGroup {
	private int id;
	private String groupName;
	/**
	 * Member count kept as text; parse it before doing any arithmetic.
	 */
	private String number;
	/**
	 * Owning doctor's account, so the local groups of different doctors stay apart.
	 */
	private String doctorAccountNo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDoctorAccountNo() {
		return doctorAccountNo;
	}

	public void setDoctorAccountNo(String doctorAccountNo) {
		this.doctorAccountNo = doctorAccountNo;
	}
}
