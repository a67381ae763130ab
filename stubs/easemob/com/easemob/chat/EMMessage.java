/*
 * Stand-in for the EaseMob IM SDK's EMMessage (the SDK is not served here): one chat message with its
 * body and extra attributes.
 */
package com.easemob.chat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one chat message with its body and extra attributes; unlike the SDK, this stub allows only
 * text, image and voice types, and its chat type is always one-to-one Chat.
 */
public class EMMessage {

	public enum Type {
		TXT, IMAGE, VOICE
	}

	public enum ChatType {
		Chat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public Direct direct;
	private final Type type;
	private String msgId = UUID.randomUUID().toString();
	private String from;
	private String to;
	private long msgTime = System.currentTimeMillis();
	private MessageBody body;
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type, Direct.SEND);
	}

	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type, Direct.RECEIVE);
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return ChatType.Chat;
	}

	public String getMsgId() {
		return msgId;
	}

	void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public void setAttribute(String name, boolean value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	/** The other party of the conversation this message belongs to. */
	String participant() {
		return direct == Direct.SEND ? to : from;
	}
}
