/*
 * Response holder for one catalogue: its name, an error code string and its medicines. The getter
 * returns the same list object that was set, not a copy.
 */
package com.brirovik.model;

import java.util.List;

/**
 * Server response holding a catalogue of medicines.
 */
public class MedicineList {
	private String errorCode;
	private String catalogName;
	private List<Medicine> drugs;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	public List<Medicine> getDrugs() {
		return drugs;
	}

	public void setDrugs(List<Medicine> drugs) {
		this.drugs = drugs;
	}
}
