/*
 * Response holder pairing an error code string with the list of topics, which is returned by
 * reference as set.
 */
package com.brirovik.model;

import java.util.List;

/**
 * Server response holding forum topics.
 */
public class TopicList {
	private String errorCode;
	private List<Topic> topics;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}
}
