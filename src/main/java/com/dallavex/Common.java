/*
 * Holds shared integer codes: receive and command result codes from -4 to 0, message type codes, a
 * string key and a log tag.
 */
package com.dallavex;

/**
 * Description: define common variable
 */
public class Common {

	/**
	 * The hex literals are the two's-complement forms of the negative codes, so every failure code
	 * is below RecvData_OK.
	 */
	public static final int CmdExe_Error 			= 0xFFFFFFFC;    //-4
	public static final int RecvData_CrcError 		= 0xFFFFFFFD;    //-3
	public static final int RecvData_DataLenError 	= 0xFFFFFFFE;    //-2
	public static final int RecvData_HeadError 		= 0xFFFFFFFF;    //-1
	public static final int RecvData_OK 			= 0;
	
	/**
	 * Message codes take 1 through 8, 10 and 11, each distinct.
	 */
	public static final int MESSAGE_CONNECT_LOST = 0x8;
	public static final int MESSAGE_EXCEPTION_RECV = 0xb;

	
	public static final int MESSAGE_CONNECT_SUCCEED = 0x7;
	public static final int  MESSAGE_CONNECT = 0x6;
	public static final int  MESSAGE_RECV = 10;
	
    // Constants that indicate the current connection state
	public static final int MESSAGE_STATE_CHANGE = 1;
	
	// Message types
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	public static final String TOAST = "toast";
	public static final String TAG = "BlueToothTool";

}
