/*
 * Wraps the records of one chat. chatRecords is null until set, and the getter returns the list
 * itself, so changes made through it affect this object.
 */
package com.brirovik.model;

import java.util.ArrayList;

/**
 * The chat records of one chat.
 */
public class ChatRecordList {
	private ArrayList<ChatRecord> chatRecords;

	public ArrayList<ChatRecord> getChatRecords() {
		return chatRecords;
	}

	public void setChatRecords(ArrayList<ChatRecord> chatRecords) {
		this.chatRecords = chatRecords;
	}
}
