/*
 * Pairs an error code and message with a single PrescribeDetail. All three are plain fields with
 * no checks, so any of them is null when it was never set.
 */
package com.brirovik.model;

public class PrescribeDetailEntity {
	 private String errorCode;
	 
	 private PrescribeDetail patientPrescription;

	 private String errorMsg;
	 
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public PrescribeDetail getPatientPrescription() {
		return patientPrescription;
	}

	public void setPatientPrescription(PrescribeDetail patientPrescription) {
		this.patientPrescription = patientPrescription;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

}
