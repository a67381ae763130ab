/*
 * Serializable record of a forum post, holding its id, text, the writer's account number, type,
 * nickname and picture, two picture slots, a reply count, creation and last-reply times, and a
 * read flag. Every field is a String, including the reply count and the read flag, and the
 * accessors only store and return them.
 */
package com.brirovik.model;

import java.io.Serializable;

/**
 * A forum topic, or a reply to one.
 */
public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;

	private String topicId;
	private String content;
	private String accountNo;
	private String accountType;
	private String nickName;
	private String accountPic;
	/**
	 * Two fixed slots, so one record carries at most two pictures.
	 */
	private String pic1;
	private String pic2;
	/**
	 * The count is kept as a string, so it must be parsed before any comparison or sum, and it is
	 * null if never set.
	 */
	private String replyNum;
	private String createdOn;
	private String lastReplyTime;
	private String read;

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAccountPic() {
		return accountPic;
	}

	public void setAccountPic(String accountPic) {
		this.accountPic = accountPic;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic2() {
		return pic2;
	}

	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}

	public String getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(String replyNum) {
		this.replyNum = replyNum;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public String getLastReplyTime() {
		return lastReplyTime;
	}

	public void setLastReplyTime(String lastReplyTime) {
		this.lastReplyTime = lastReplyTime;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}
}
