/*
 * Scratch record of one frame's header ints and data, reused by the encoder and decoder and reset
 * by clear before each new frame.
 */
package com.dalbemex.forest.core.message.codec;

class CoreMessagePacket {
	/** 数据所对应的消息类型 */
	public int coreMessageType = 0;
	/** 数据包总体大小（包含了userMessageType、userMessageDataType和data） */
	public int messageDataLength = 0;
	/** 用户自定义消息类型 */
	public int userMessageType = 0;
	/** 用户自定义数据类型 */
	public int userMessageDataType = 0;
	/** 数据 */
	public byte[] data = null;
	
	public void clear(){
		coreMessageType = 0;
		messageDataLength = 0;
		userMessageType = 0;
		userMessageDataType = 0;
		data = null;
	}
}
