/*
 * Builds one outgoing frame per CoreMessage in the layout the decoder reads. createDataPacket
 * fills the shared packet, serializing non-byte-array user data and file info through
 * MessageCodecUtil, then encode writes the header ints and the data into a new buffer. The packet
 * is reused and cleared on every call.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.nio.ByteBuffer;

class DefaultMessageEncoder {
	private CoreMessagePacket packet = new CoreMessagePacket();
	
	public DefaultMessageEncoder(){
	}
	
	private void createDataPacket(CoreMessage message){
		packet.clear();
		packet.coreMessageType = message.getType().intValue();
		
		// A USER_MESSAGE whose data is not a UserMessage keeps length 0, so only the 8-byte header
		// is written.
		if(message.getType().equals(CoreMessageType.USER_MESSAGE)){
			if(message.getMessageData() instanceof UserMessage){
				UserMessage userMessage = (UserMessage) message.getMessageData();
				Object objectData = userMessage.messageData;
				if(objectData == null){
					// Length 4 covers only the user type int, so encode writes neither a data type
					// nor data.
					packet.messageDataLength = 4;
					packet.userMessageType = userMessage.messageType;
				}else{
					byte[] data;
					int dataType;
					if(MessageCodecUtil.isByteArray(objectData)){
						data = (byte[]) objectData;
						dataType = CoreMessageConsts.DATA_TYPE_BYTE_ARRAY;
					}else{
						data = MessageCodecUtil.objectToByteArray(objectData, false);
						dataType = CoreMessageConsts.DATA_TYPE_OBJECT;
					}
					// When serialization returns null or the data exceeds MAX_DATA_PACKET_SIZE,
					// the data is dropped and a length-4 frame with UNKNOWN_USER_MESSAGE_TYPE is
					// sent instead.
					if(data == null || data.length > CoreMessageConsts.MAX_DATA_PACKET_SIZE){
						System.err.println(Thread.currentThread().getId() + " Data of UserMessage is dropped thus it's not serializable or too large. (" + (data == null ? "-" : data.length) + " bytes)");
						packet.messageDataLength = 4;
						packet.userMessageType = CoreMessageConsts.UNKNOWN_USER_MESSAGE_TYPE;
					}else{
						packet.messageDataLength = data.length + 8;	// 8是userMessageType和userMessageDataType的字节数 
						packet.userMessageType = userMessage.messageType;
						packet.userMessageDataType = dataType;
						packet.data = data;
					}
				}
			}
		}else if(message.getType().equals(CoreMessageType.SEND_FILE_INFO)){
			byte[] data = MessageCodecUtil.objectToByteArray(message.getMessageData(), false);
			// For file frames the user type is set but never written; encode sends only the header
			// and data.
			packet.userMessageType = packet.coreMessageType;
			packet.messageDataLength = data.length;
			packet.data = data;
		}else if(message.getType().equals(CoreMessageType.SEND_FILE_CONTENT)){
			byte[] fileData = (byte[]) message.getMessageData();
			packet.userMessageType = packet.coreMessageType;
			packet.messageDataLength = fileData.length;
			packet.data = fileData;
		}
	}
	
	public ByteBuffer encode(CoreMessage message){
		// A full user frame is at most 16 header bytes plus 32768 data bytes, which fits this
		// buffer.
		ByteBuffer buffer = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
		createDataPacket(message);
		buffer.putInt(packet.coreMessageType);
		buffer.putInt(packet.messageDataLength);
		if(packet.messageDataLength > 0){
			if(packet.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
				buffer.putInt(packet.userMessageType);
				if(packet.messageDataLength > 4){
					buffer.putInt(packet.userMessageDataType);
					buffer.put(packet.data);
				}
			}else{
				buffer.put(packet.data);
			}
		}
		// After the flip, position is 0 and the limit marks the written length, so the caller
		// sends just this frame.
		buffer.flip();
		return buffer;
	}
}
