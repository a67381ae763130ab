/*
 * Holds one chat message for display: sender and receiver accounts, text, date and time strings, a
 * flag, and the message type. The fields are stored as given, except the download address. getUrl
 * derives that address from the type, the sender account and the text.
 */
package com.brirovik.model;

import com.brirovik.doctor.config.Config;

public class ChatMsgEntity {

	private static final String TAG = ChatMsgEntity.class.getSimpleName();

	private String name;
	private String date;
	private String time;
	private String text;		// 信息
	private int comFlag;
	private String msgType;
	private String fromAccountNo;
	private String toAccountNo;
	
	private String localChatRecordId;
	
	private String url;			// 下载地址
	private String imageReady;	//图片状态
	private ChatVO chatVO;
	
	private String showTime;
	
	/**
	 * For "img" and "vedio" it returns Config.IMAGE_URL + "/media/<type>/" + sender + "/" + text
	 * without storing it. For example, sender "a1" with text "x.jpg" gives
	 * IMAGE_URL/media/img/a1/x.jpg. Any other type resets url to "" and returns that, so a value
	 * passed to setUrl is never returned. msgType must be non-null or equals throws
	 * NullPointerException.
	 */
	public String getUrl() {
		if(msgType.equals("img")){
			return Config.IMAGE_URL + "/media/img/" + getFromAccountNo() + "/"+ getText();
		} else if(msgType.equals("vedio")) {
			return Config.IMAGE_URL + "/media/vedio/" + getFromAccountNo() + "/"+ getText();
		} else {
			url = "";
		}

		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	

	public String getImageReady() {
		return imageReady;
	}

	public void setImageReady(String imageReady) {
		this.imageReady = imageReady;
	}

	public String getLocalChatRecordId() {
		return localChatRecordId;
	}

	public void setLocalChatRecordId(String localChatRecordId) {
		this.localChatRecordId = localChatRecordId;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public ChatVO getChatVO() {
		return chatVO;
	}

	public void setChatVO(ChatVO chatVO) {
		this.chatVO = chatVO;
	}

	public int getComFlag() {
		return comFlag;
	}

	public void setComFlag(int comFlag) {
		this.comFlag = comFlag;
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

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getMsgType() {
		return msgType;
	}

	public ChatMsgEntity() {
	}

	/**
	 * Sets every field except url, imageReady and showTime, which stay null until their setters
	 * run. The msgType passed here decides what getUrl returns.
	 */
	public ChatMsgEntity(String name, String date, String time, String text,int comFlag, 
			String msgType, String fromAccountNo , String toAccountNo, String localChatRecordId, ChatVO chatVO) {
		super();
		this.name = name;
		this.date = date;
		this.time = time;
		this.text = text;
		this.comFlag = comFlag;
		this.msgType = msgType;
		this.fromAccountNo = fromAccountNo;
		this.toAccountNo = toAccountNo;
		this.chatVO = chatVO;
		this.localChatRecordId = localChatRecordId;
	}
}
