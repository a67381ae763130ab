/*
 * Holds one page of the balance log with the total page count, which lets a caller stop paging
 * once it has reached totalPages.
 */
package com.brirovik.model;

import java.util.ArrayList;

/**
 * Server response holding a page of the balance log.
 */
public class BalanceDetailList {
	private String errorCode;
	private ArrayList<BalanceDetail> balanceLogs;
	/**
	 * Stays 0 when the response leaves it out, since int fields default to 0.
	 */
	private int totalPages;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<BalanceDetail> getBalanceLogs() {
		return balanceLogs;
	}

	public void setBalanceLogs(ArrayList<BalanceDetail> balanceLogs) {
		this.balanceLogs = balanceLogs;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
