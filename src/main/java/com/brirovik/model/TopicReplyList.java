/*
 * Holds one Topic and its replies, which use the same Topic type, plus an error code. The fields
 * are stored and returned as given, and the reply list is not copied.
 */
package com.brirovik.model;

import java.util.List;

public class TopicReplyList {

	private String errorCode;
	
    private Topic topic;
    
    private List<Topic> replies;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<Topic> getReplies() {
		return replies;
	}

	public void setReplies(List<Topic> replies) {
		this.replies = replies;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}
}
