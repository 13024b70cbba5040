/*
 * Holds one process-wide platform status byte, starting unstarted, with constants for started and
 * ended.
 */
package com.BrivoBex.data;

public class LSPlatformData {
	  public static final byte LS_PLATFORMSTATUS_START = 1;
	  public static final byte LS_PLATFORMSTATUS_END = 2;
	  public static final byte LS_PLATFORMSTATUS_UNSTART = 0;
	  
	  public static byte platformStatus = LS_PLATFORMSTATUS_UNSTART;
}
