/*
 * Turns frames, possibly split across reads, into CoreMessage callbacks. A frame is an int core
 * type and an int length, then for user messages an int user type and, if the length exceeds 4, an
 * int data type, then the data. State survives between doDecode calls: a cut-off header in
 * headerPart, and a partly received body in currentMsgData with remainingLength bytes still due
 * and its header in currentPacket.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.nio.ByteBuffer;

class DefaultMessageDecoder {
	private ByteBuffer currentMsgData = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
	/**
	 * Body bytes still due for currentPacket; zero means the next bytes start a new header.
	 */
	private int remainingLength = 0;
	private CoreMessagePacket currentPacket = new CoreMessagePacket();
	/** Bytes of a header that the last read ended in; they are decoded in front of the next read. */
	private ByteBuffer headerPart = null;
	public void doDecode(ByteBuffer buffer, CoreMessageDecoderEvents events){
		int messageDataLength = 0;
		// Joins the stashed header bytes with this read so the header is parsed whole; flip
		// readies the joined buffer for reading.
		if(headerPart != null){
			buffer = ByteBuffer.allocate(headerPart.remaining() + buffer.remaining()).put(headerPart).put(buffer);
			buffer.flip();
			headerPart = null;
		}
		while (buffer.remaining() > 0) {
			if(remainingLength == 0){
				// headerLength only peeks, so a short header is stashed untouched; for example, 5
				// remaining bytes are fewer than 8 and wait for the next read.
				if(buffer.remaining() < headerLength(buffer)){
					headerPart = ByteBuffer.allocate(buffer.remaining()).put(buffer);
					headerPart.flip();
					break;
				}
				currentPacket.clear();
				currentPacket.coreMessageType = buffer.getInt();
				currentPacket.messageDataLength = buffer.getInt();
				// From here messageDataLength counts only the data: a user message of length 20
				// loses its two ints and leaves 12 bytes.
				messageDataLength = currentPacket.messageDataLength;
				if(currentPacket.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
					currentPacket.userMessageType = buffer.getInt();
					messageDataLength -= 4;
					if(currentPacket.messageDataLength > 4){
						currentPacket.userMessageDataType = buffer.getInt();
						messageDataLength -= 4;
					}
				}
				if(messageDataLength > 0){
					System.out.println(Thread.currentThread().getId() + " Message data length: " + messageDataLength + " buffer remaining: " + buffer.remaining());
					// The data runs past this read, so keep what arrived; a 1000-byte body with
					// 300 bytes here leaves remainingLength at 700.
					if (messageDataLength > buffer.remaining()) {
						byte[] dataPart = new byte[buffer.remaining()];
						buffer.get(dataPart);
						currentMsgData.clear();
						currentMsgData.put(dataPart);
						remainingLength = messageDataLength - dataPart.length;
					}else{
						currentPacket.data = new byte[messageDataLength];
						buffer.get(currentPacket.data);
						events.onCoreMessageDecoded(createCoreMessage(currentPacket));
					}
				}else{
					// Frames without data, such as keep-alives or user messages of length 4, are
					// delivered at once.
					events.onCoreMessageDecoded(createCoreMessage(currentPacket));
				}
			}else{
				System.out.println(Thread.currentThread().getId() + " Remaining data length: " + remainingLength + " buffer remaining: " + buffer.remaining());
				// Only remainingLength bytes are taken, so any bytes after this body start a new
				// header on the next pass.
				if(remainingLength > buffer.remaining()){
					byte[] dataPart = new byte[buffer.remaining()];
					buffer.get(dataPart);
					currentMsgData.put(dataPart);
					remainingLength -= dataPart.length;
				}else{
					byte[] dataPart = new byte[remainingLength];
					buffer.get(dataPart);
					currentMsgData.put(dataPart);
					currentMsgData.flip();
					// The data of a user message follows its 8 bytes of type and data type.
					currentPacket.data = new byte[currentPacket.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()
							? currentPacket.messageDataLength - 8 : currentPacket.messageDataLength];
					currentMsgData.get(currentPacket.data);
					remainingLength = 0;
					events.onCoreMessageDecoded(createCoreMessage(currentPacket));
				}
			}
		}
	}
	
	/** 8 bytes of type and length, then a user message's type and, with data, its data type. */
	private static int headerLength(ByteBuffer buffer){
		// Reads ints at absolute positions, leaving the position alone; with fewer than 8 bytes it
		// returns 8, which the caller's check then finds lacking.
		if(buffer.remaining() < 8 || buffer.getInt(buffer.position()) != CoreMessageType.USER_MESSAGE.intValue()){
			return 8;
		}
		// A user length above 4 means both the user type and data type follow (16 bytes);
		// otherwise only the user type (12).
		return buffer.getInt(buffer.position() + 4) > 4 ? 16 : 12;
	}
	
	private CoreMessage createCoreMessage(CoreMessagePacket packet){
		CoreMessage message = null;
		if(packet.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
			UserMessage userMessage = new UserMessage();
			userMessage.messageType = packet.userMessageType;
			// A length above 8 means data follows the two ints: data type 0xFF keeps the raw
			// bytes, DATA_TYPE_OBJECT goes through byteArrayToObject, and any other code leaves
			// null.
			if(packet.messageDataLength > 8){
				if(packet.userMessageDataType == CoreMessageConsts.DATA_TYPE_BYTE_ARRAY){
					userMessage.messageData = packet.data;
				}else if(packet.userMessageDataType == CoreMessageConsts.DATA_TYPE_OBJECT){
					userMessage.messageData = MessageCodecUtil.byteArrayToObject(packet.data, false);
				}else{
					userMessage.messageData = null;
				}
			}else{
				userMessage.messageData = null;
			}
			message = new CoreMessage(CoreMessageType.USER_MESSAGE, userMessage);
		}else if(packet.coreMessageType == CoreMessageType.SEND_FILE_INFO.intValue()){
			message = new CoreMessage(CoreMessageType.SEND_FILE_INFO, MessageCodecUtil.byteArrayToObject(packet.data, false));
		}else if(packet.coreMessageType == CoreMessageType.SEND_FILE_CONTENT.intValue()){
			message = new CoreMessage(CoreMessageType.SEND_FILE_CONTENT, packet.data);
		}else{
			// Other types carry no data; unlisted codes become UNKNOWN.
			message = new CoreMessage(CoreMessageType.parseFromInt(packet.coreMessageType), null);
		}
		return message;
	}
}
