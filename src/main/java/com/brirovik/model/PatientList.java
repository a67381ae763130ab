/*
 * Response holder pairing an error code string with a mutable ArrayList of patients. The getter
 * returns the same list instance that was set, or null if none was set.
 */
package com.brirovik.model;

import java.util.ArrayList;

/**
 * Server response holding a doctor's patients.
 */
public class PatientList {
	private String errorCode;
	private ArrayList<Patient> patients;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<Patient> getPatients() {
		return patients;
	}

	public void setPatients(ArrayList<Patient> patients) {
		this.patients = patients;
	}
}
