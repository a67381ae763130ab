/*
 * Pairs a status code with a list of catalogues; the list is null when the response leaves it out,
 * so check it before iterating.
 */
package com.brirovik.model;

import java.util.ArrayList;

/**
 * Server response holding catalogues.
 */
public class CatalogList {
	private String errorCode;
	private ArrayList<Catalog> catalogs;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<Catalog> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(ArrayList<Catalog> catalogs) {
		this.catalogs = catalogs;
	}
}
