/*
 * Serializable record of one medicine in a list, which can also stand as a header row. The
 * one-argument constructor builds a header and marks group true, while the no-argument constructor
 * plus setters builds an ordinary item whose group stays false.
 */
package com.brirovik.model;

import java.io.Serializable;

/**
 * A patent or western medicine, with its amount, usage and dosage once prescribed.
 */
public class Medicine implements Serializable {
	private static final long serialVersionUID = 1L;

	private String drugId;
	private String name;
	private String pinYin;
	private String fastCode;
	private String spec;
	private String unit;
	private int qty;
	private String usage;
	private String dosage;

	/**
	 * True only for rows made by the catalogue-name constructor; there is no setter, so an item
	 * built any other way never becomes a header.
	 */
	private boolean group;

	public Medicine() {
	}

	/** A header row naming a catalogue in a list of medicines. */
	public Medicine(String catalogName) {
		this.name = catalogName;
		// Set to empty strings rather than left null, so getPinYin and getFastCode on a header row
		// return a string.
		this.pinYin = "";
		this.fastCode = "";
		this.group = true;
	}

	public boolean isGroup() {
		return group;
	}

	public String getDrugId() {
		return drugId;
	}

	public void setDrugId(String drugId) {
		this.drugId = drugId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getFastCode() {
		return fastCode;
	}

	public void setFastCode(String fastCode) {
		this.fastCode = fastCode;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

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
}
