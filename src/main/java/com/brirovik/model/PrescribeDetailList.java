/*
 * Pairs an error code with a list of PrescribeDetail records and has no message field. The getter
 * returns the stored list object itself, so changes made through it affect this instance.
 */
package com.brirovik.model;

import java.util.List;

public class PrescribeDetailList {
	private String errorCode;

	private List<PrescribeDetail> patientPrescription;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<PrescribeDetail> getPatientPrescription() {
		return patientPrescription;
	}

	public void setPatientPrescription(
			List<PrescribeDetail> patientPrescription) {
		this.patientPrescription = patientPrescription;
	}

}
