/*
 * Payload of a USER_MESSAGE: the caller's own type number, its data and a session reference.
 */
package com.dalbemex.forest.core.message;

import com.dalbemex.forest.core.NioSession;

public class UserMessage {
	/** 消息发送者或接收者会话信息 */
	public NioSession session = null;
	/** 消息类型 */
	public int messageType = 0;
	/** 消息数据 */
	public Object messageData = null;
}
