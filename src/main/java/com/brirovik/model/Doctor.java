/*
 * Plain profile holder with identity, title, hospital and department, two descriptive texts,
 * working hours, picture and invitation code, all kept as text with no checks and null until set.
 */
package com.brirovik.model;

/**
 * The signed-in doctor's profile.
 */
public class Doctor {
	private String accountNo;
	private String name;
	private String professional;
	private String hospitalName;
	private String departmentName;
	private String description;
	private String summary;
	/**
	 * Working hours as free text; no format is parsed here.
	 */
	private String workTime;
	/**
	 * Picture reference as text; this class neither loads nor checks it.
	 */
	private String pic;
	/**
	 * Invitation code as text, stored exactly as set.
	 */
	private String invitationCode;

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getWorkTime() {
		return workTime;
	}

	public void setWorkTime(String workTime) {
		this.workTime = workTime;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}
}
