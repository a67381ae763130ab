/*
 * Plain serializable holder for one drug line of a prescription; each field is stored by its
 * setter and returned unchanged, with no checks and only Java's zero or null defaults.
 */
package com.brirovik.model;

import java.io.Serializable;

/**
 * A drug of a prescription, with its usage (opt) and amount.
 */
public class Drug implements Serializable {
	/**
	 * The version number is fixed, so serialized copies stay readable only while the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int drugId;
	private String drugName;
	private String unit;
	private String opt;
	private int qty;
	private int itemId;

	public int getDrugId() {
		return drugId;
	}

	public void setDrugId(int drugId) {
		this.drugId = drugId;
	}

	public String getDrugName() {
		return drugName;
	}

	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}
}
