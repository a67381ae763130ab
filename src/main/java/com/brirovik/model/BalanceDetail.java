/*
 * Plain holder for one log entry. Every value, the amounts and the date included, is kept as text,
 * so any arithmetic or date handling must parse it first.
 */
package com.brirovik.model;

/**
 * One entry of the doctor's balance log.
 */
public class BalanceDetail {
	private String name;
	/**
	 * Date of the entry as text; no format is enforced here.
	 */
	private String optDate;
	private String optType;
	private String price;
	private String accountBalance;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOptDate() {
		return optDate;
	}

	public void setOptDate(String optDate) {
		this.optDate = optDate;
	}

	public String getOptType() {
		return optType;
	}

	public void setOptType(String optType) {
		this.optType = optType;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}
}
