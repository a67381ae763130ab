package com.easemob.chatuidemo;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * The app's IM helper: adds the text of the new-message notification.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

	public interface MessageNotifyListener {
		String onNewMessageNotify(EMMessage message);
	}

	public MessageNotifyListener myMessageNotifyListener = new MessageNotifyListener() {
		public String onNewMessageNotify(EMMessage message) {
			String text;
			if (message.getBody() instanceof TextMessageBody) {
				text = ((TextMessageBody) message.getBody()).getMessage();
			} else if (message.getType() == EMMessage.Type.IMAGE) {
				text = "[图片]";
			} else {
				text = "[语音]";
			}
			return message.getFrom() + ": " + text;
		}
	};
}
