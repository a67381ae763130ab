/*
 * Serializable reply for a chat operation: error code, message, account number, full name, chat
 * id, send time, a new-friend value, and two record ids. One of those is a server chatRecordId and
 * the other a localChatRecordId. All accessors store and return their fields unchanged.
 */
package com.brirovik.model;

import java.io.Serializable;

public class Result  implements Serializable{
	/**
	 * A fixed ID keeps serialized instances readable after compatible class changes. Changing it
	 * makes earlier serialized Results fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1834931090629825418L;
	
	private String accountNo;
	
	private String errorCode;
	
	private String chatId;
	
	private String message;
	
	private String sendTime;
	
	private String fullName;

	private String chatRecordId;
	
	private String localChatRecordId;


	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLocalChatRecordId() {
		return localChatRecordId;
	}

	public void setLocalChatRecordId(String localChatRecordId) {
		this.localChatRecordId = localChatRecordId;
	}

	public String getChatRecordId() {
		return chatRecordId;
	}

	public void setChatRecordId(String chatRecordId) {
		this.chatRecordId = chatRecordId;
	}

	/**
	 * Declared among the accessors, but it is an ordinary field and is part of the serialized
	 * state like the others.
	 */
	private String newFriend;

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getNewFriend() {
		return newFriend;
	}

	public void setNewFriend(String newFriend) {
		this.newFriend = newFriend;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	
	
}
