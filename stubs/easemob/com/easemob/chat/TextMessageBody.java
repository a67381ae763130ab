/*
 * Stand-in for the EaseMob IM SDK's TextMessageBody (the SDK is not served here): a text message,
 * shown by toString() as txt:"<text>".
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "txt:\"" + message + "\"";
	}
}
