/*
 * Default MessageCodecHandler that passes decoding and encoding to its own decoder and encoder
 * instances. The decoder keeps partial frames between calls, so one handler should be fed one
 * stream's bytes in order.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;

import java.nio.ByteBuffer;

public class DefaultMessageCodecHandler implements MessageCodecHandler {
	private final DefaultMessageDecoder messageDecoder = new DefaultMessageDecoder();
	private final DefaultMessageEncoder messageEncoder = new DefaultMessageEncoder();
	
	public void decodeMessage(ByteBuffer buffer, CoreMessageDecoderEvents events){
		messageDecoder.doDecode(buffer, events);
	}
	
	public ByteBuffer encodeMessage(CoreMessage message){
		return messageEncoder.encode(message);
	}
}
