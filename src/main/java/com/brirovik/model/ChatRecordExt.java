/*
 * Plain holder of prescription details attached to a chat record: a flag saying whether it is a
 * prescription, plus the prescription id, order number and drug type as strings.
 */
package com.brirovik.model;

public class ChatRecordExt {
	/**
	 * 是否是处方 
	 * */
	private boolean is_prescription;
	
	/**
	 * 处方ID
	 * */
	private String patientPrescriptionId;
	
	/**
	 * 订单号 
	 * */
	private String orderNo;

	/**
	 * 处方类型
	 * */
	private String drugType;
	
	
	/**
	 * The accessor keeps the underscore field name. It returns false until set, because a boolean
	 * field defaults to false.
	 */
	public boolean isIs_prescription() {
		return is_prescription;
	}

	public void setIs_prescription(boolean is_prescription) {
		this.is_prescription = is_prescription;
	}

	public String getPatientPrescriptionId() {
		return patientPrescriptionId;
	}

	public void setPatientPrescriptionId(String patientPrescriptionId) {
		this.patientPrescriptionId = patientPrescriptionId;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getDrugType() {
		return drugType;
	}

	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}
	
}
