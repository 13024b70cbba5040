/*
 * Numeric settings shared by the message layer; the codec reads the data-type codes, the unknown
 * user type and both size limits from here.
 */
package com.dalbemex.forest.core.message;

public class CoreMessageConsts {
	public static final int DEFAULT_MESSAGE_SERVER_PORT = 9999;
	public static final int UNKNOWN_USER_MESSAGE_TYPE = -1;
	public static final int DATA_TYPE_BYTE_ARRAY = 0xFF;
	public static final int DATA_TYPE_OBJECT = 'c';
	public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 3;
	public static final int DEFAULT_SESSION_TIMEOUT_TIME = 8;
	public static final int MAX_DATA_PACKET_SIZE = 32768;
	public static final int MAX_SESSION_RW_BUFFER_SIZE = 51216;
}
