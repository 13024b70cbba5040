package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

import java.nio.ByteBuffer;

public interface MessageCodecHandler {
	/**
	 * 将ByteBuffer中的二进制数据解码成消息。注意：ByteBuffer不是在函数内部(即不在MessageCodeHandler内部)clear
	 * @param buffer 需输入解码的二进制数据
	 * @param events 解码之后回调
	 */
	public void decodeMessage(ByteBuffer buffer, CoreMessageDecoderEvents events);
	
	/**
	 * 将CoreMessage中的数据编码为二进制数据
	 * @param message 需要编码的消息对象
	 * @return 编码之后的二进制数据
	 */
	public ByteBuffer encodeMessage(CoreMessage message);
}
