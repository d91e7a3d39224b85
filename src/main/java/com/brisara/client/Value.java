/*
 * Holds the command bytes that readers carry in byte 3 of a frame, plus int codes used elsewhere.
 * onReadData switches on the DL_PROTO codes found in replies, and the UNICOM_PROTO codes go to
 * BtUnicomProto. Char constants are plain bytes: 'W' is 0x57.
 */
package com.brisara.client;

public class Value {
	
	//上行
	public static final byte UL_PROTO_IDCARD_UPLOAD = 0x30;
	
	//下行
	public static final byte DL_PROTO_DEVICE_CHECK = 0x10;
	public static final byte DL_PROTO_READ_IDCARD = 0x53;
	public static final byte DL_PROTO_UPGRADE_FRAME = 0x51;
	public static final byte DL_PROTO_READ_IDCARD_ENCRYPT = 0x59;//读加密身份证数据
//////////////////联通
	public static final byte DL_PROTO_MODIFY_DESKEY = 0x54;
	public static final byte DL_PROTO_MODIFY_MAJOR_ID = 0x55;
	public static final byte DL_PROTO_MODIFY_MINOR_ID = 0x56;
	public static final byte DL_PROTO_GET_MAJOR_ID = 'W';
	public static final byte DL_PROTO_GET_RANDOM = 'X';
	public static final byte DL_PROTO_READ_IDCARD_ISKAER = 0x5B;
	
	//handler消息
	public static final int MESSAGE_CONNECT_BT = 1;
	public static final int MESSAGE_STATE_CHANGE = 2;
	public static final int MESSAGE_IDCARD_DATA = 3;
	
	//设备类型
	public static final int DEVICE_TYPE = 2;							//1-电信身份证
	
	public static final int TYPE_TELECOM = 1;
	public static final int TYPE_UNICOM = 2;
	/**
	 * onReadData compares this code directly with data[3] before it falls through to the DL_PROTO
	 * switch.
	 */
	public static final byte UNICOM_PROTO_DEVICE_CHECK =0x01;
	public static final byte UNICOM_PROTO_READ_IDCARD = 4;
}
