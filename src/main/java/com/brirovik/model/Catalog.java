/*
 * One type serves for both a catalogue and a prescription inside it, so catalogId and
 * prescriptionId sit side by side, and either may be unset depending on what the object describes.
 */
package com.brirovik.model;

/**
 * A catalogue of prescriptions, or one prescription of it.
 */
public class Catalog {
	private String catalogId;
	private String prescriptionId;
	private String name;

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public String getPrescriptionId() {
		return prescriptionId;
	}

	public void setPrescriptionId(String prescriptionId) {
		this.prescriptionId = prescriptionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
