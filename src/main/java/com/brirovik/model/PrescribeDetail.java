/*
 * Serializable record of one prescription: its usage, dosage, diagnosis, memo, count and drug
 * type, the Drug items it contains, the total price and creation time as strings, a doctor
 * signature picture, and the patient's account number and name. Setters store values as given and
 * getters return them. The items list is held by reference, so changing that list after setItems
 * also changes what getItems returns.
 */
package com.brirovik.model;

import java.io.Serializable;
import java.util.List;

/**
 * A prescription written for a patient, with its drugs.
 */
public class PrescribeDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String usage;
	private String dosage;
	private String diagnosis;
	private String memo;
	/**
	 * A plain int count for the whole prescription, separate from the qty on each Drug; it reads 0
	 * when unset.
	 */
	private int qty;
	private String drugType;
	private List<Drug> items;
	/**
	 * Held as text, not a number, so any arithmetic on it needs parsing first.
	 */
	private String totalPrice;
	private String doctorSignPic;
	private String createdOn;
	private String patientAccountNo;
	private String patientName;

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getDosage() {
		return dosage;
	}

	public void setDosage(String dosage) {
		this.dosage = dosage;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getDrugType() {
		return drugType;
	}

	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}

	public List<Drug> getItems() {
		return items;
	}

	public void setItems(List<Drug> items) {
		this.items = items;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getDoctorSignPic() {
		return doctorSignPic;
	}

	public void setDoctorSignPic(String doctorSignPic) {
		this.doctorSignPic = doctorSignPic;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getPatientAccountNo() {
		return patientAccountNo;
	}

	public void setPatientAccountNo(String patientAccountNo) {
		this.patientAccountNo = patientAccountNo;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}
}
