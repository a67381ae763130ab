/*
 * Pairs a status code with the doctor's chats as ChatVO entries; chats stays null when the
 * response has none.
 */
package com.brirovik.model;

import java.util.ArrayList;

/**
 * Server response holding the doctor's chats.
 */
public class ChatList {
	private String errorCode;
	private ArrayList<ChatVO> chats;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ArrayList<ChatVO> getChats() {
		return chats;
	}

	public void setChats(ArrayList<ChatVO> chats) {
		this.chats = chats;
	}
}
