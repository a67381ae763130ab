/*
 * Holds one message: sender and receiver account numbers, content and its type, an optional file
 * name, read state and extra data in a ChatRecordExt. Timing is kept three ways, all as text: a
 * date string, a time string and dateint. Every field is set and read through plain accessors with
 * no checks, so nothing keeps these timing fields in step with each other.
 */
package com.brirovik.model;

/**
 * One chat message, from the server's history or kept in the local ChatRecord table.
 */
public class ChatRecord {
	/**
	 * Integer key for the local table, separate from the string identifiers chatRecordId and
	 * messageId.
	 */
	private int id;
	private String chatRecordId;
	private String messageId;
	/**
	 * Ties the record to the ChatVO that has the same chatId.
	 */
	private String chatId;
	private String fromAccountNo;
	private String toAccountNo;
	private String content;
	private String contentType;
	private String fileName;
	private String date;
	private String time;
	private String dateint;
	/**
	 * Read state is text rather than a boolean, so a comparison must match the exact stored
	 * string.
	 */
	private String read;
	private int comFlag;
	/**
	 * Nested object, null unless it was set or present in the response.
	 */
	private ChatRecordExt ext;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getChatRecordId() {
		return chatRecordId;
	}

	public void setChatRecordId(String chatRecordId) {
		this.chatRecordId = chatRecordId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getFromAccountNo() {
		return fromAccountNo;
	}

	public void setFromAccountNo(String fromAccountNo) {
		this.fromAccountNo = fromAccountNo;
	}

	public String getToAccountNo() {
		return toAccountNo;
	}

	public void setToAccountNo(String toAccountNo) {
		this.toAccountNo = toAccountNo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDateint() {
		return dateint;
	}

	public void setDateint(String dateint) {
		this.dateint = dateint;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public int getComFlag() {
		return comFlag;
	}

	public void setComFlag(int comFlag) {
		this.comFlag = comFlag;
	}

	public ChatRecordExt getExt() {
		return ext;
	}

	public void setExt(ChatRecordExt ext) {
		this.ext = ext;
	}
}
