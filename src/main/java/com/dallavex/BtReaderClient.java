/*
 * Drives a Bluetooth identity-card reader through a Communication link. connectBt starts a
 * background connect and polls bShellOk. After that, one of two framed command formats sends a
 * command and stores the parsed reply in the static returnvalue map: sendCmdChinaUnicom uses CRC16
 * frames and sendCmdChinaTelecom uses XOR-parity frames. Card reads write a 256-byte text block to
 * wz.txt and a 1024-byte photo block to zp.wlt. GetCardInfoBytes or ReadCardInfo later read and
 * delete wz.txt, and the Get* field readers decode UTF-16LE slices of it. MakeCode derives tmpStr
 * from gRq, gBh and the current time, and GetPic hands tmpStr and zp.wlt to Wlt. Every command
 * goes through communication, so connectBt must succeed first, and disconnect or Destroy must run
 * to unregister the ACL receiver.
 */
package com.dallavex;

import ToBmp.Wlt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class BtReaderClient {
	/**
	 * Receives ACL connect and disconnect events forwarded by connectDevices, always with extra 0
	 * and the Activity given to the constructor.
	 */
	public static interface BtStateCallback {
		public void onBtState(int state, int extra, Activity context);
	}

	/**
	 * Written by ConnectThread on its own thread and read by the caller's thread, hence volatile;
	 * it stays null until the first connect attempt, which disconnect treats as nothing to close.
	 */
	private volatile Communication communication;
	private boolean bInit = false;

	static {
		// Runs once when the class loads, before any GetPic call can create a Wlt.
		try {
			System.loadLibrary("Wlt");
			System.out.println("load wlt ok");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * id2readcard
	 * */
	private static final int READCARD_MNUM = 0x0A; // 读卡模块号
	private static final int READCARD_FNUM = 0x04; // 读卡功能号
	private static final int ENCRPT = 0x00; // 默认不加密
	private static final int HANDSHK_MNUM = 0x00; // 握手模块号
	private static final int HANDSHK_FNUM = 0x01; // 握手功能号
	private static final byte PAK_HEAD = 0x04; // 包标识
	private static final byte PAK_END = 0x06; // 包结束

	/**
	 * 14 = 8 preamble bytes + PAK_HEAD + 2 length bytes + encryption, module and function bytes,
	 * so payload starts at index 14 in both sent and received frames.
	 */
	private static final int DATA_POS_INDEX = 14; // 14包中有效数据取值下标开始
	/**
	 * Counts the bytes covered by the length field besides the payload: the 2 length bytes plus
	 * the encryption, module and function bytes, so a 1-byte payload gives length 6.
	 */
	private static final int SOLID_LENGH = 5;
	private byte[] pNo = new byte[32];
	/**
	 * Static, so shared by every instance; overwritten on each successful GetCardInfoBytes or
	 * ReadCardInfo and read by GetPic, so GetPic uses the code made at the last text read.
	 */
	public static String tmpStr = ""; // 照片解码串，由MakeCode(GetSID(gRq, gBh))生成
	public byte[] samid = new byte[8];
	/**
	 * Filled with the same 256 text bytes as wz.txt by id2ReadCard and readCert; unlike the file
	 * it is not deleted when the text is read.
	 */
	public byte[] wzTxt = new byte[256];

	private BluetoothDevice mDevice; // 蓝牙设备
	private Activity activity = null;
	private Context context = null;
	/**
	 * True only while connectDevices is registered; Destroy and disconnect clear it before
	 * unregistering, so a second call skips unregisterReceiver.
	 */
	public boolean bHaveRegReceiver = false;
	/**
	 * gRq and gBh are packed by GetSID into the 8 bytes MakeCode scrambles; both start at 0 unless
	 * the caller assigns them.
	 */
	public long gRq;
	public long gBh;
	private BtStateCallback mBtStateCallback;

	private static int maxRecvBuffLen = 0x1400;
	private static byte[] sendBuff = new byte[1024];

	/**
	 * Static reply slot shared by all instances, holding returnFlag (validation code), recvBuffLen
	 * (payload length) and recvData (the whole work buffer with payload moved to its start); every
	 * send overwrites it, so a command's result must be read before the next command.
	 */
	private static HashMap<String, Object> returnvalue = new HashMap<String, Object>(); // 返回结构

	/**
	 * Replaced by the map communication.ReceiveMessage returns, which must carry recvBuffLen and
	 * recvData for GetDataFromHash and GetBytesFromHash to read it.
	 */
	private HashMap<String, Object> hashData = new HashMap<String, Object>(); // 接收数据临时变量

	/**
	 * Static and replaced by each constructor; ReadCardInfo and GetCardInfoBytes read through
	 * their own local Files instead.
	 */
	private static Files ioFile;
	/**
	 * MakeCode picks a row by the current second modulo 7; each of a row's first seven entries
	 * indexes one of the 8 bytes of its time mark.
	 */
	private static byte[][] lxTable = { // MakeCode 使用的字节置换表
	{ 0x01, 0x02, 0x04, 0x03, 0x06, 0x05, 0x00, 0x07 },
			{ 0x04, 0x02, 0x01, 0x06, 0x05, 0x00, 0x03, 0x07 },
			{ 0x02, 0x05, 0x04, 0x06, 0x00, 0x03, 0x01, 0x07 },
			{ 0x05, 0x01, 0x00, 0x04, 0x02, 0x06, 0x03, 0x07 },
			{ 0x03, 0x05, 0x01, 0x00, 0x06, 0x02, 0x04, 0x07 },
			{ 0x05, 0x00, 0x02, 0x03, 0x04, 0x06, 0x01, 0x07 },
			{ 0x06, 0x03, 0x05, 0x02, 0x01, 0x04, 0x00, 0x07 }, };

	public BtReaderClient(Activity theThis) {
		activity = theThis;
		context = activity.getApplicationContext();

		try {
			ioFile = new Files(context);
			// bInit is set before registration, so it is true even if registering fails; such a
			// failure leaves bHaveRegReceiver false, so later unregister calls are skipped.
			bInit = true;
			mBtStateCallback = null;
			IntentFilter intent = new IntentFilter();
			intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			activity.registerReceiver(connectDevices, intent);
			bHaveRegReceiver = true;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by ConnectThread and polled by connectBt; sendCmdChinaTelecom clears it when a send
	 * fails.
	 */
	public volatile boolean bShellOk = false;

	public boolean connectBt(String bt_mac) {// 蓝牙配置连接
		// ConnectThread does the blocking connect while this thread polls every 100 ms for up to
		// 10000 ms. On timeout false is returned, but the worker keeps running and may still set
		// bShellOk afterwards.
		final long mTimeOut = 10000;
		long start = System.currentTimeMillis();
		new Thread(new ConnectThread(bt_mac)).start();
		while (!bShellOk && (System.currentTimeMillis() - start < mTimeOut)) {// ten
																				// seconds
																				// of
																				// time-out
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return bShellOk;
	}

	private class ConnectThread implements Runnable {
		String mac;

		public ConnectThread(String bt_mac) {
			mac = bt_mac;
		}

		@Override
		public void run() {
			// The body runs at most once because of i < 1, and not at all if already connected;
			// bCcOk, read right after construction, decides the result.
			for (int i = 0; !bShellOk && i < 1; i++) {
				communication = new Communication(mac);
				bShellOk = communication.bCcOk;
			}
		}
	}

	/**
	 * Events that arrive before a callback is set are dropped by connectDevices.
	 */
	public void setCallBack(BtStateCallback callback) {
		mBtStateCallback = callback;
	}

	/**
	 * Reacts to ACL events of any Bluetooth device; the intent's device is not compared with
	 * mDevice.
	 */
	private BroadcastReceiver connectDevices = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mBtStateCallback == null) {
				return;
			}
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))// 连接成功
			{
				mBtStateCallback.onBtState(Common.MESSAGE_CONNECT_SUCCEED, 0, activity);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))// 断开连接
			{
				mBtStateCallback.onBtState(Common.MESSAGE_CONNECT_LOST, 0, activity);
			}
		}
	};

	public void Destroy() {
		// Only unregisters the receiver and leaves communication open; calling it again does
		// nothing because the flag is already false.
		if (bHaveRegReceiver) {
			bHaveRegReceiver = false;
			activity.unregisterReceiver(connectDevices);
		}
	}

	public boolean disconnect() {
		// Unregisters the receiver, then lets CloseResThread call communication.Destroy after 40
		// ms while this thread polls bDisConnectStatus every 100 ms for up to 10 s. The flag is
		// returned, so false means timeout; communication is not set to null, so a later call runs
		// Destroy again.
		Log.w("ComShell", "In BtReaderClient disconnect...");
		if (bHaveRegReceiver) {
			bHaveRegReceiver = false;
			activity.unregisterReceiver(connectDevices);
		}
		if (communication == null)
			return true; // nothing was connected
		long mTimeOut = 10000;
		new Thread(new CloseResThread()).start();

		long start = System.currentTimeMillis();
		while (!communication.bDisConnectStatus
				&& (System.currentTimeMillis() - start < mTimeOut)) {
			// 断开绑定 10秒超时
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return communication.bDisConnectStatus;
	}

	// ----------------------------------------- ID2 read card module begin
	private class CloseResThread implements Runnable {
		public CloseResThread() {
		}

		public void run() {
			// The 40 ms pause runs on the worker, before Destroy, while disconnect is already
			// polling.
			if (communication != null) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				communication.Destroy();
			}
		}
	}

	/**
	 * id2握手
	 * */
	public boolean id2ShakeHand() {
		// Sends one payload byte, 0x53, with the handshake module and function numbers, which
		// makes an 18-byte frame (length field 6). An 18-byte reply leaves 18 - 17 = 1 payload
		// byte, and success requires that byte to be 0.
		int recvLen = 18;
		int timeOut = 1000;
		int nRet = -1;
		byte[] sendBuff = new byte[1024];
		Byte encry = (byte) ENCRPT;
		Byte moduleNum = (byte) HANDSHK_MNUM;
		Byte funcNum = (byte) HANDSHK_FNUM;
		int dataLen = 0x01;// 握手包发送的标志不指定作任何应用
		sendBuff[0] = 0x53;

		nRet = sendCmdChinaUnicom(encry, moduleNum, funcNum, dataLen, sendBuff,
				timeOut, recvLen);
		if (nRet == 0) {// 数据包正确且返回数据首字节为0
			if (GetDataFromHash(returnvalue)[0] == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * id2readcard
	 */
	public int id2ReadCard() {
		// A 1313-byte reply leaves 1313 - 17 = 1296 payload bytes; anything not above 800 is
		// treated as failure.
		int recvLen = 1313;
		int timeOut = 6000;
		int nRet = -1;

		byte[] sendBuff = new byte[1024];
		byte[] chkData = new byte[4196];
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];
		Byte encry = (byte) ENCRPT;
		Byte moduleNum = (byte) READCARD_MNUM;
		Byte funcNum = (byte) READCARD_FNUM;

		int dataLen = 0x00;
		nRet = sendCmdChinaUnicom(encry, moduleNum, funcNum, dataLen, sendBuff,
				timeOut, recvLen);
		Log.w("ComShell", "id2ReadCard sendCmdChinaUnicom nRet is:" + nRet);
		if (nRet == 0) {
			int recvBuffLen = Integer.parseInt(String.valueOf(returnvalue
					.get("recvBuffLen")));
			Log.w("ComShell", "recvBuffLen is:" + recvBuffLen);
			if (recvBuffLen > 800) {
				Log.w("ComShell", "id2ReadCard 00");
				byte[] recvData = GetDataFromHash(returnvalue);
				// The parity check covers payload from index 6 to the end, recvBuffLen - 6 bytes
				// (1290 for a 1296-byte payload), whose last byte must equal the XOR of the
				// others.
				System.arraycopy(recvData, 6, chkData, 0, recvBuffLen - 6);
				if (!checkId2Data(chkData, recvBuffLen - 6)) {
					Log.w("ComShell", "checkId2Data error");
					return -1;
				}

				// Text is payload 15..270 and photo 271..1294, so in a 1296-byte payload the final
				// byte 1295 is the parity byte. wzTxt is updated before the file writes, so it
				// changes even when a write fails and -1 is returned.
				System.arraycopy(recvData, 15, txt, 0, 256);
				System.arraycopy(recvData, 15, wzTxt, 0, 256);
				System.arraycopy(recvData, 15 + 256, BMPDATA, 0, 1024);

				try {
					ioFile.WriteByteToFile("wz.txt", txt, 0, 256, false);
					ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
				Log.w("ComShell", "id2ReadCard 99");
				return 0;
			}
		}
		return -1;
	}

	/**
	 * XORs data[0..len-2] and compares it with data[len-1]; for 0x01 0x02 0x03, 0x01 ^ 0x02 = 0x03
	 * matches, so true.
	 */
	private boolean checkId2Data(byte[] data, int len) {
		byte byParity = 0;
		for (int i = 0; i < (len - 1); i++) {
			byParity ^= data[i];
		}

		if (data[len - 1] == byParity) {
			Log.w("ComShell", "checkId2Data true");
			return true;
		}
		Log.w("ComShell", "checkId2Data false");
		return false;
	}

	/**
	 * ID2-硬件接口
	 * */
	// 联通新版读卡器发送透传命令规范，公共方法
	public int sendCmdChinaUnicom(byte encrypt, byte moduleNum,
			byte functionNum, int dataLen, byte[] data, int timeOut,
			int recvLen) {
		// Returns -1 when sending throws and -2 when ReceiveMessage yields an empty map. It
		// returns 0 whenever at least 18 bytes came back, with the validation code stored under
		// returnFlag for the caller; otherwise it returns -1. Example: dataLen 1 gives nSize 6 and
		// a frame of 1 + 17 = 18 bytes.
		byte[] senddd = new byte[256];
		byte[] tmpData = new byte[256];
		byte[] tmpRecvBuff = new byte[4196];
		byte[] recvBuff = new byte[maxRecvBuffLen];

		// 0x55 preamble bytes are written ahead of PAK_HEAD at index 8, the same layout
		// recvUnicomCheck expects of replies.
		Util.memset(senddd, (byte) 0x55, 8);
		senddd[8] = PAK_HEAD;
		int nSize = dataLen + SOLID_LENGH;
		// The length is stored low byte first: nSize 6 gives [9] = 6 and [10] = 0.
		senddd[9] = (byte) (nSize % 256);
		senddd[10] = (byte) (nSize / 256); // 包长度
		senddd[11] = encrypt; // 加密标识
		senddd[12] = moduleNum; // 模块号
		senddd[13] = functionNum; // 功能号
		// senddd holds 256 bytes and the frame needs dataLen + 17, so dataLen must not exceed 239.
		if (dataLen > 0)
			Util.memcpy(senddd, DATA_POS_INDEX, data, 0, dataLen);
		// The CRC input is senddd[9..9+nSize): both length bytes, the three header bytes and the
		// payload. The CRC is stored low byte first right after the payload, followed by PAK_END.
		Util.memcpy(tmpData, 0, senddd, 9, dataLen + SOLID_LENGH);

		/*
		 * CHK 校验码 加密标识+模块号+功能号+包长度+参数的CRC
		 */
		short lCrc = CRC16.getCrc16(tmpData, (dataLen + SOLID_LENGH));
		byte byParityLow = (byte) (lCrc & 0xff);
		byte byParityHigh = (byte) ((lCrc >> 8) & 0xff);
		senddd[dataLen + DATA_POS_INDEX] = byParityLow;
		senddd[dataLen + DATA_POS_INDEX + 1] = byParityHigh;
		senddd[dataLen + DATA_POS_INDEX + 2] = PAK_END;
		int len = dataLen + DATA_POS_INDEX + 3;

		try {
			communication.SendMessage(senddd, len);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		hashData.clear();
		int rLen = len;
		if (recvLen > 0) {
			hashData = communication.ReceiveMessage(recvLen, 5000);
			if (hashData.size() == 0) {
				return -2; // hash length == 0 read timeout
			}
			byte[] recvData = GetDataFromHash(hashData);
			rLen = GetBytesFromHash(hashData);
			Log.w("ComShell", "In sendCmdChinaUnicom rLen is:" + rLen);
			// 利用返回的数据长度进行判断，包长度合法性
			if (rLen == recvLen) {
				// The reply is copied only when its length equals recvLen exactly; otherwise
				// tmpRecvBuff stays zero-filled, so recvUnicomCheck fails its first test (byte 0
				// is not 0x55) and returnFlag holds the head error.
				System.arraycopy(recvData, 0, tmpRecvBuff, 0, recvLen);
			}
		}

		// 18 is the smallest complete frame: 17 framing bytes plus one payload byte.
		if (rLen >= 18) {// 如果发送数据后有有效返回
			int nRet = recvUnicomCheck(tmpRecvBuff, rLen); // 接收合法性校验
			Log.w("ComShell", "tmpRecvBuff len is:" + rLen);
			Log.w("ComShell",
					"tmpRecvBuff is:"
							+ Util.toHexStringNoSpace(tmpRecvBuff, rLen));
			returnvalue.put("returnFlag", nRet);

			// The payload is rLen - 17 bytes, shifted from index 14 to index 0 in place (arraycopy
			// handles the overlap); for 1313 bytes that is 1296.
			returnvalue.put("recvBuffLen", rLen - 17);
			System.arraycopy(tmpRecvBuff, DATA_POS_INDEX, tmpRecvBuff, 0, rLen
					- 17);
			returnvalue.put("recvData", tmpRecvBuff);
			return 0;
		}
		return -1; // 无有效返回
	}

	/*
	 * 返回包校验：8个0x55 + 0x04 包头，包长度（低字节在前），CRC 校验码（低字节在前），0x06 包结束
	 */
	private static int recvUnicomCheck(byte[] _rData, int rLen) {
		// Checks run in this order: head and tail markers, then the declared length + 12 equal to
		// rLen, then the CRC over the nSize bytes from index 9 against [rLen-3] (low) and [rLen-2]
		// (high). An 18-byte reply must declare [9] = 6 and [10] = 0, since 6 + 12 = 18.
		byte[] chkBuff = new byte[4196];
		if (!(_rData[0] == 0x55 && _rData[8] == PAK_HEAD && _rData[rLen - 1] == PAK_END))
			return Common.RecvData_HeadError;
		if (rLen == (_rData[9] + 12 + _rData[10] * 256)) {

			System.arraycopy(_rData, 9, chkBuff, 0, rLen - 12);
			short crcValue = CRC16.getCrc16(chkBuff, rLen - 12);
			if (!(((crcValue >> 8) & 0xff) == (_rData[rLen - 2] & 0xff) && (crcValue & 0xff) == (_rData[rLen - 3] & 0xff))) {
				return Common.RecvData_CrcError;
			}

		} else
			return Common.RecvData_DataLenError;

		return Common.RecvData_OK;
	}

	// ----------------------------------------- ID2 read card module End

	// ------------------------------------------ Telecommunications
	// read card, init module begin

	/**
	 * 获取随机数
	 * */
	public HashMap<String, Object> getRandomNbr() {
		// Command 1 carries no data. A 34-byte reply leaves 34 - 10 = 24 payload bytes, returned
		// as 48 hex digits; success also needs returnFlag 0.
		int Cmd = 1;
		int recvLen = 34;
		int timeOut = 5000;
		int dataLen = 0;
		byte[] data = new byte[1024];
		HashMap<String, Object> map = new HashMap<String, Object>();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// With no data the frame is 53 44 73 45 73 00 02 00 01 03, because the parity is 0x00 ^
		// 0x02 ^ 0x00 ^ 0x01 = 0x03.
		int nRet = sendCmdChinaTelecom(Cmd, data, dataLen, timeOut, recvLen);
		if (nRet == 0) {
			int returnFlag = Integer.parseInt(String.valueOf(returnvalue
					.get("returnFlag")));
			if (returnFlag == 0) {
				byte[] recvData = GetDataFromHash(returnvalue);
				map.put("resultFlag", 0);
				map.put("errorMsg", "");
				map.put("resultNbr", Util.toHexStringNoSpace(recvData, 24));
				return map;
			}
		}
		map.put("resultFlag", -1);
		map.put("errorMsg", "取随机数失败");
		map.put("resultNbr", 0);
		return map;
	}

	/**
	 * 更新密钥。入参为十六进制密钥串，出参为密钥更新结果。
	 * */
	public HashMap<String, Object> updateKey(String key) {
		int Cmd = 2;
		int recvLen = 10;
		int timeOut = 5000;

		HashMap<String, Object> map = new HashMap<String, Object>();
		// dataLen is the decoded byte count minus 8: 48 hex digits give 24 bytes, and only the
		// first 16 are sent. Fewer than 16 hex digits give a negative dataLen and an error without
		// sending; exactly 16 send no data. The 10-byte reply has an empty payload, so only
		// returnFlag decides success.
		int dataLen = (key.length()) / 2 - 8;
		Log.w("ComShell", "updateKey dataLen is:" + dataLen);
		if (dataLen < 0) {
			map.put("resultFlag", -1);
			map.put("errorMsg", "Key不能为空");
		} else {
			byte[] data = Util.hexStringToBytes(key);
			int nRet = sendCmdChinaTelecom(Cmd, data, dataLen, timeOut,
					recvLen);
			if (nRet == 0) {
				int returnFlag = Integer.parseInt(String.valueOf(returnvalue
						.get("returnFlag")));
				if (returnFlag == 0) {
					map.put("resultFlag", 0);
					map.put("errorMsg", "");
					return map;
				}
			}
			map.put("resultFlag", -1);
			map.put("errorMsg", "更新密钥失败");
		}
		return map;
	}

	/**
	 * 读取身份证信息。入参为解密密钥，出参为身份证信息xml。
	 * 
	 */
	public String readCert(String param) {
		// A 1306-byte reply leaves 1306 - 10 = 1296 payload bytes, and at least 1001 are required.
		// The decrypted text (14..269) and photo (270..1293) are written to files before
		// createId2infoXML runs, because that method reads wz.txt back and deletes it. The empty
		// xmlStr is returned when there is no reply, the reply is short, or decryption throws.
		int Cmd = 3;
		byte[] data = new byte[128];
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];

		int recvLen = 1306;
		int dataLen = 0;
		int timeOut = 4000;
		String xmlStr = "";

		int nRet = sendCmdChinaTelecom(Cmd, data, dataLen, timeOut, recvLen);
		byte[] decrypted = new byte[1296];
		if (nRet == 0) {
			int recvBuffLen = Integer.parseInt(String.valueOf(returnvalue
					.get("recvBuffLen")));
			if (recvBuffLen > 1000) {
				byte[] recvData = GetDataFromHash(returnvalue);

				byte[] encrypted = recvData;
				try {

					byte[] testBuff = new byte[8];
					byte[] key = param.getBytes();
					byte[] keyEncode = Base64.encode(key, Base64.DEFAULT);
					byte[] keyDecode = Base64.decode(keyEncode, Base64.DEFAULT);

					byte[] dataEncode = Base64.encode(testBuff, Base64.DEFAULT);
					byte[] dataDecode = Base64.decode(dataEncode,
							Base64.DEFAULT);
					// The key is param.getBytes() in the platform default charset, and the whole
					// payload array is passed as the data to decode.
					decrypted = Des3.ees3DecodeECB(key, encrypted);
				} catch (Exception e1) {
					e1.printStackTrace();
					return xmlStr;
				}

				System.arraycopy(decrypted, DATA_POS_INDEX, txt, 0, 256);
				System.arraycopy(decrypted, DATA_POS_INDEX, wzTxt, 0, 256);
				System.arraycopy(decrypted, DATA_POS_INDEX + 256, BMPDATA, 0,
						1024);

				try {
					ioFile.WriteByteToFile("wz.txt", txt, 0, 256, false);
					ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);
					Log.w("ComShell", "id2data xm is:"
							+ GetName(txt));
					xmlStr = createId2infoXML();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 保存照片文件(wlt)
				writeWltFile(BMPDATA);
			}
		}
		return xmlStr;
	}

	/** 创建身份证信息xml */
	public String createId2infoXML() {
		// Consumes wz.txt through GetCardInfoBytes, so a second call without a fresh card read
		// returns an empty string. Fields are written in a fixed order under Result/ResultContent,
		// with Gender written as 1 or 0.
		String xmlStr = "";
		try {
			byte[] cardInfo = GetCardInfoBytes();
			if (cardInfo == null)
				return xmlStr;

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(byteArrayOutputStream, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, "Result");
			serializer.attribute(null, "ResultFlag", "0");
			serializer.attribute(null, "ErrorMsg", "");

			serializer.startTag(null, "ResultContent");
			serializer.startTag(null, "PartyName");
			serializer.text(GetName(cardInfo));
			serializer.endTag(null, "PartyName");

			serializer.startTag(null, "Gender");
			serializer.text(GetGender(cardInfo) + "");
			serializer.endTag(null, "Gender");

			serializer.startTag(null, "Nation");
			serializer.text(GetNational(cardInfo));
			serializer.endTag(null, "Nation");

			serializer.startTag(null, "BornDay");
			serializer.text(GetBirthday(cardInfo));
			serializer.endTag(null, "BornDay");

			serializer.startTag(null, "CertAddress");
			serializer.text(GetAddress(cardInfo));
			serializer.endTag(null, "CertAddress");

			serializer.startTag(null, "CertNumber");
			serializer.text(GetIndentityCard(cardInfo));
			serializer.endTag(null, "CertNumber");

			serializer.startTag(null, "CertOrg");
			serializer.text(GetIssued(cardInfo));
			serializer.endTag(null, "CertOrg");

			serializer.startTag(null, "EffDate");
			serializer.text(GetStartDate(cardInfo));
			serializer.endTag(null, "EffDate");

			serializer.startTag(null, "ExpDate");
			serializer.text(GetEndDate(cardInfo));
			serializer.endTag(null, "ExpDate");

			serializer.endTag(null, "ResultContent");
			serializer.endTag(null, "Result");
			serializer.endDocument();
			serializer.flush();

			xmlStr = byteArrayOutputStream.toString();
			byteArrayOutputStream.close();
		} catch (Exception e) { // also text garbled by a wrong key (Gender not a number): no XML
			e.printStackTrace();
		}

		return xmlStr;
	}

	private int sendCmdChinaTelecom(int CMD, byte[] data, int dataLen,
			int timeOut, int recvLen) {
		// The frame is a 5-byte header, a 2-byte length (dataLen + 2, high byte first), a 2-byte
		// command (high byte first), the data, then an XOR parity over the dataLen + 4 bytes from
		// index 5. Returns -1 on send failure, -2 on an empty reply, 0 when at least 10 bytes came
		// back (result in returnvalue), and -1 otherwise.
		byte[] senddd = new byte[256];
		byte[] tmpRecvBuff = new byte[4196];
		byte[] recvBuff = new byte[maxRecvBuffLen];

		// 包头0x53 0x44 0x73 0x45 0x73 即SDsES
		int nLen = dataLen + 2; // 包长度
		senddd[0] = 0x53;
		senddd[1] = 0x44;
		senddd[2] = 0x73;
		senddd[3] = 0x45;
		senddd[4] = 0x73;

		// Here the length is high byte first, unlike the low-byte-first length of
		// sendCmdChinaUnicom frames.
		senddd[5] = (byte) (nLen / 256); // 长度位高字节 Length high Byte
		senddd[6] = (byte) (nLen % 256); // 长度位低字节 Length low Byte
		senddd[7] = (byte) (CMD >> 8 & 0xff); // 命令位高字节 CMD high Byte
		senddd[8] = (byte) (CMD & 0xff); // 命令位低字节 CMD low Byte
		if (dataLen > 0)
			System.arraycopy(data, 0, senddd, 9, dataLen); // 数据位 Data Byte

		// 校验码 Check Byte LRC校验
		byte byParity = (byte) 0x00;
		for (int i = 0; i < dataLen + 4; i++)
			byParity ^= senddd[i + 5];

		// The parity goes at index dataLen + 9, and SendMessage is given dataLen + 10 as the
		// length.
		nLen = dataLen + 9 + 1;
		senddd[nLen - 1] = byParity;
		senddd[nLen] = 0; // 结束位End Byte

		try {
			communication.SendMessage(senddd, nLen);
		} catch (IOException e1) {
			// A failed send tears down the link: bShellOk becomes false and disconnect unregisters
			// the receiver and destroys communication, blocking up to 10 s, so the caller must
			// reconnect.
			bShellOk = false;
			disconnect();
			e1.printStackTrace();
			return -1;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		hashData.clear();
		if (recvLen > 0) {
			hashData = communication.ReceiveMessage(recvLen, 5000);
			if (hashData.size() == 0) {
				Log.w("ComShell", "In sendCmdChinaUnicom ReceiveMessage timeout");
				return -2; // hash length == 0 read timeout
			}
			byte[] recvData = GetDataFromHash(hashData);
			nLen = GetBytesFromHash(hashData);
			Log.w("ComShell", "In sendCmdChinaUnicom nLen is:" + nLen);
			// 利用返回的数据长度进行判断，包长度合法性
			if (nLen == recvLen) {
				System.arraycopy(recvData, 0, tmpRecvBuff, 0, recvLen);
			}
			// 10 = 5 header + 2 length + 2 status + 1 parity; the payload lies between status and
			// parity and is moved from index 9 to index 0, so 34 bytes leave 24.
			if (nLen >= (1 + 3 * 3)) {
				int nRet = recvTelcomCheck(tmpRecvBuff, nLen); // 接收合法性校验
				returnvalue.put("returnFlag", nRet);
				returnvalue.put("recvBuffLen", nLen - (1 + 3 * 3));
				System.arraycopy(tmpRecvBuff, 9, tmpRecvBuff, 0, nLen
						- (1 + 3 * 3));
				returnvalue.put("recvData", tmpRecvBuff);
				return 0;
			}
		}
		return -1;
	}

	/**
	 * 返回包校验：SDsES 包头，长度位（高字节在前），状态字 0x90 0x00，LRC 校验码
	 * */
	private static int recvTelcomCheck(byte[] _rData, int rLen) {
		if (!(_rData[0] == 0x53 //
				&& _rData[1] == 0x44 //
				&& _rData[2] == 0x73 //
		&& _rData[3] == 0x45 //
		&& _rData[4] == 0x73))
			return Common.RecvData_HeadError; // 包头不合法

		// The declared length plus 8 must equal rLen: a 34-byte reply declares 0x00 0x1A (26).
		// Parity covers rLen - 6 bytes, indexes 5 through rLen-2. The status word is checked last,
		// so a parity mismatch is reported ahead of a bad status.
		if (rLen == (_rData[5] * 256 + 8 + _rData[6])) { // 长度合法性检测
			byte byParity = (byte) 0x00;
			for (int j = 0; j < rLen - (3 * 2); j++)
				byParity ^= _rData[j + 5];
			if (_rData[rLen - 1] != byParity)
				return Common.RecvData_CrcError; // 校验码不相同
			if (!(_rData[7] == (byte) 0x90 && _rData[8] == 0x00)) {
				return Common.CmdExe_Error; // 数据返回结果
			}
		} else
			return Common.RecvData_DataLenError;// 长度不合法

		return Common.RecvData_OK;
	}

	@SuppressLint("SdCardPath")
	private void writeWltFile(byte[] wltBuff) {
		// Writes the whole buffer over the fixed path, creating the file first if missing;
		// failures are only logged, so callers get no signal.
		Log.w("ComShell", "In writeWltFile 00");
		String wltFilename = "/mnt/sdcard/zp.wlt";
		File file = new File(wltFilename);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(wltFilename);
			try {
				fos.write(wltBuff);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void Start() {

	}

	// ------------------------------------------ Telecommunications
	// read cart,init module end

	/** 接收读卡器返回的身份证数据 */
	public globalEnum ReadCard() {
		// Sends nothing; it waits 1500 ms, then expects a 1295-byte message within 5000 ms. Byte 9
		// equal to 0x90 counts as success: text comes from 14..269 and photo from 270..1293. Any
		// other value triggers ReceiveMessage2 and returns D_VALIDATE_ERROR, and an empty reply
		// returns D_ERROR.
		byte[] txt = new byte[256];
		byte[] BMPDATA = new byte[1024];
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		hashData.clear();
		hashData = communication.ReceiveMessage(1295, 5000);
		if (hashData.size() == 0) {
			return globalEnum.D_ERROR;
		}
		if (GetDataFromHash(hashData).length > 0) {
			byte[] verifyBuf = GetDataFromHash(hashData);
			if (verifyBuf[9] == (byte) 0x90 || verifyBuf[9] == (byte) 0x90) {
				System.arraycopy(verifyBuf, 14, txt, 0, 256);
				System.arraycopy(verifyBuf, 270, BMPDATA, 0, 1024);

				try {
					ioFile.WriteByteToFile("wz.txt", txt, 0, 256, false);
					ioFile.WriteByteToFile("zp.wlt", BMPDATA, 0, 1024, false);
				} catch (IOException e) {
					e.printStackTrace();
					return globalEnum.D_ERROR;
				}
				Log.w("ComShell", "ReadCard ok");
				return globalEnum.GetDataSuccess;
			} else {
				try {
					communication.ReceiveMessage2();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return globalEnum.D_VALIDATE_ERROR;
			}
		}

		return globalEnum.D_ERROR;
	}

	/** Read Card Info */
	public String ReadCardInfo() {
		// Reads up to 256 bytes of wz.txt and deletes it before formatting. GetGender and
		// GetNational can throw NumberFormatException, and this method catches only
		// UnsupportedEncodingException, so that exception leaves this method.
		Files ioFile = new Files(context);
		byte[] cardInfo = new byte[256];
		String str = "";
		int nlen = 0;
		try {
			nlen = ioFile.ReadByteToBuf("wz.txt", cardInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (nlen > 0) {
			// 读取后删除信息文件(txt)
			ioFile.DeleteFile("wz.txt");
			if (pNo != null) {
				str = new String(pNo);
				try {
					// Refreshes tmpStr at this read, so the next GetPic uses a code made now.
					tmpStr = MakeCode(GetSID(gRq, gBh));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				str = String
						.format("姓名：%s 性别：%s 民族：%s 出生日期：%s 住址：%s 身份证号：%s 签发机关：%s 有效期：%s-%s",
								GetName(cardInfo), GetGender(cardInfo),
								GetNational(cardInfo), GetBirthday(cardInfo),
								GetAddress(cardInfo),
								GetIndentityCard(cardInfo),
								GetIssued(cardInfo), GetStartDate(cardInfo),
								GetEndDate(cardInfo));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else
			str = "读取身份证信息文件失败！";
		return str;
	}

	/**
	 * Masking after the shift keeps negative bytes in range: (byte) 0xAB gives "ab".
	 */
	static String toHexStringNoSpace(byte b) {
		char[] buffer = new char[2];
		buffer[0] = Character.forDigit((b >> 4) & 0xF, 16);
		buffer[1] = Character.forDigit((b & 0x0F), 16);
		return new String(buffer);

	}

	/**
	 * Upper-cases the joined digits: {0x0A, 0xFF} with len 2 gives "0AFF"; len must not exceed
	 * b.length.
	 */
	public static String HexToString(byte[] b, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++)
			buffer.append(toHexStringNoSpace(b[i]));

		return buffer.toString().toUpperCase();
	}

	/**
	 * Keeps only the low 32 bits, lowest byte first: 0x12345678 gives 78 56 34 12.
	 */
	private static byte[] intToByte(long i) {
		byte[] b = new byte[4];
		b[0] = (byte) (0xFF & i);
		b[1] = (byte) ((0xFF00 & i) >> 8);
		b[2] = (byte) ((0xFF0000 & i) >> 16);
		b[3] = (byte) ((0xFF000000 & i) >> 24);
		return b;
	}

	/**
	 * Places _gRq in bytes 0..3 and _gBh in bytes 4..7, each lowest byte first.
	 */
	public static byte[] GetSID(long _gRq, long _gBh) {
		byte[] sid = new byte[8];

		byte[] brq = intToByte(_gRq);
		byte[] bbh = intToByte(_gBh);

		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);

		return sid;
	}

	/**
	 * Reads digits 4..11 and 12..21, so instr needs at least 22 characters; non-digits or values
	 * above 2147483647 throw NumberFormatException.
	 */
	public static byte[] GetSID(String instr) {
		byte[] sid = new byte[8];

		String srq = instr.substring(4, 12);
		String sbh = instr.substring(12, 22);
		int rq = Integer.parseInt(srq);
		int bh = Integer.parseInt(sbh);

		byte[] brq = intToByte(rq);
		byte[] bbh = intToByte(bh);

		System.arraycopy(brq, 0, sid, 0, 4);
		System.arraycopy(bbh, 0, sid, 4, 4);

		return sid;
	}

	public static String MakeCode(byte[] buf) throws IOException {
		// Builds an 8-byte mark from local time: the decimal yyyymmdd value in mark[0..3] and
		// hhmmss in mark[4..6], lowest byte first, with mark[7] = 0. At 12:34:56, ntime 123456 =
		// 0x01E240, giving mark[4] = 0x40, mark[5] = 0xE2 and mark[6] = 0x01.
		byte[] mark = new byte[8];
		int y, mon, d, h, min, s, nday, ntime, nsec;

		Time t = new Time();
		t.setToNow();
		y = t.year;
		mon = t.month + 1;
		d = t.monthDay;
		h = t.hour;
		min = t.minute;
		s = t.second;

		nday = y * 100 + mon;
		nday = nday * 100 + d;
		ntime = h * 100 + min;
		ntime = ntime * 100 + s;
		nsec = s;

		mark[0] = (byte) (nday & 0xff);
		mark[1] = (byte) ((nday >> 8) & 0xff);
		mark[2] = (byte) ((nday >> 16) & 0xff);
		mark[3] = (byte) ((nday >> 24) & 0xff);
		mark[4] = (byte) (ntime & 0xff);
		mark[5] = (byte) ((ntime >> 8) & 0xff);
		mark[6] = (byte) ((ntime >> 16) & 0xff);
		mark[7] = 0x00;

		// Changes the caller's buf in place: buf[3] gets the seconds added (wrapping as a byte)
		// and is never XORed. buf[0..2] and buf[4..7] are each XORed with a mark byte from row n;
		// at 56 seconds n = 56 % 7 = 0. The 16 uppercase hex digits change every second.
		buf[3] += nsec;
		String str;
		int n = nsec % 7;

		for (int i = 0; i < 7; i++) {
			if (i < 3) {
				buf[i] ^= (mark[lxTable[n][i]]);

			} else {
				int k = i + 1;
				buf[k] ^= (mark[lxTable[n][i]]);
			}

		}
		str = HexToString(buf, 8);
		return str;
	}

	/**
	 * The file names are appended directly, so both paths need a trailing separator:
	 * "/mnt/sdcard/" gives "/mnt/sdcard/zp.wlt", the path writeWltFile uses. Returns GetBmp's
	 * result unchanged.
	 */
	public int GetPic(String wltPath, String termBPath) throws IOException {
		Wlt w = new Wlt();
		int nRet = 0;
		String s = "";
		String filename = wltPath + "zp.wlt", sq = termBPath + "Termb.Lic";
		try {
			s = GetTmpStr();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.w("GetPic", "filename is:" + filename);
		Log.w("GetPic", "sq is:" + sq);
		Log.w("GetPic", "TmpStr is:" + s);
		nRet = w.GetBmp(filename, s, sq);
		return nRet;
	}

	private String GetTmpStr() throws IOException {
		return tmpStr;
	}

	public byte[] GetCardInfoBytes() {
		// Checks wz.txt under getFilesDir before reading through Files. Returns null when the file
		// is missing, empty or unreadable. It deletes the file after a good read, so only the
		// first call after a card read returns data, and it refreshes tmpStr then.
		Files ioFile = new Files(context);
		byte[] cardInfo = new byte[256];
		String str = context.getFilesDir().getAbsolutePath() + "/";
		File f = new File(str + "wz.txt");
		if (!f.exists()) {
			Log.w("ComShell", "wz.txt is null");
			return null;
		}
		try {
			int nlen = 0;
			nlen = ioFile.ReadByteToBuf("wz.txt", cardInfo);
			if (nlen <= 0)
				return null;
			else {
				// 读取后删除信息文件(txt)
				ioFile.DeleteFile("wz.txt");
				if (pNo != null) {
					str = new String(pNo);
					tmpStr = MakeCode(GetSID(gRq, gBh));
				}
				return cardInfo;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * UTF-16LE uses two bytes per character, so 30 bytes give 15 characters, with any padding left
	 * in place.
	 */
	public String GetName(byte[] data) // _CardInfo[0:30]
			throws UnsupportedEncodingException {
		byte[] name = new byte[30];
		Util.memcpy(name, 0, data, 0, 30);
		String PartyName = new String(name, "UTF-16LE");
		return PartyName;
	}

	/**
	 * Decodes one character: "1" gives 1 and any other digit gives 0. A non-digit throws
	 * NumberFormatException from outside the try.
	 */
	public int GetGender(byte[] data) // _CardInfo[30:32]
	{
		byte[] gender = new byte[2];
		Util.memcpy(gender, 0, data, 30, 2);
		int nGender = 0;
		String strGender = "";
		try {
			strGender = new String(gender, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		nGender = Integer.valueOf(strGender);
		if (nGender == 1)
			return 1;
		else
			return 0;
	}

	/**
	 * Two characters such as "01" go to GetNationalFromCode; its NumberFormatException passes
	 * through because only UnsupportedEncodingException is caught.
	 */
	public String GetNational(byte[] data) // _CardInfo[32:36]
	{
		byte[] national = new byte[4];
		Util.memcpy(national, 0, data, 32, 4);
		String sNational = "";
		try {
			String strNational = new String(national, "UTF-16LE");
			sNational = GetNationalFromCode(strNational);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return sNational;
	}

	/**
	 * Sixteen bytes give eight characters; the three pieces are rejoined without separators, so
	 * the result is those same eight characters.
	 */
	public String GetBirthday(byte[] data) // _CardInfo[36:52]
			throws UnsupportedEncodingException {
		byte[] birthday = new byte[16];
		Util.memcpy(birthday, 0, data, 36, 16);
		String sBirthday = new String(birthday, "UTF-16LE");
		sBirthday = String.format("%s%s%s", sBirthday.substring(0, 4),
				sBirthday.substring(4, 6), sBirthday.substring(6, 8));
		return sBirthday;
	}

	public String GetAddress(byte[] data) // _CardInfo[52:122]
			throws UnsupportedEncodingException {
		// 70 bytes give 35 characters, padding included.
		byte[] address = new byte[70];
		Util.memcpy(address, 0, data, 52, 70);
		return new String(address, "UTF-16LE");
	}

	public String GetIndentityCard(byte[] data) // _CardInfo[122:158]
			throws UnsupportedEncodingException {
		// 36 bytes give 18 characters.
		byte[] identity = new byte[36];
		Util.memcpy(identity, 0, data, 122, 36);
		return new String(identity, "UTF-16LE");
	}

	public String GetIssued(byte[] data) // _CardInfo[158:188]
			throws UnsupportedEncodingException {
		// 30 bytes give 15 characters.
		byte[] issued = new byte[30];
		Util.memcpy(issued, 0, data, 158, 30);
		return new String(issued, "UTF-16LE");
	}

	public String GetStartDate(byte[] data) // _CardInfo[188:204]
			throws UnsupportedEncodingException {
		byte[] start = new byte[16];
		// Same eight-character handling as GetBirthday.
		Util.memcpy(start, 0, data, 188, 16);
		String sStart = new String(start, "UTF-16LE");
		sStart = String.format("%s%s%s", sStart.substring(0, 4),
				sStart.substring(4, 6), sStart.substring(6, 8));
		return sStart;
	}

	public String GetEndDate(byte[] data) // _CardInfo[204:220]
			throws UnsupportedEncodingException {
		byte[] end = new byte[16];
		Util.memcpy(end, 0, data, 204, 16);
		String sEnd = new String(end, "UTF-16LE");
		String mEnd = "";
		// Text of fewer than five characters keeps only its first four; otherwise the eight
		// characters are rejoined as in GetBirthday.
		String strTem = sEnd.substring(0, 4);
		if (sEnd.length() < 5)
			mEnd = strTem;
		else
			mEnd = String.format("%s%s%s", sEnd.substring(0, 4),
					sEnd.substring(4, 6), sEnd.substring(6, 8));
		Log.w("777", "mEnd is:" + mEnd);
		return mEnd;
	}

	public static String GetNationalFromCode(String _str) {
		String str = "";
		// Integer.valueOf accepts leading zeros, so "01" maps to 1. Codes 1..56 have names, every
		// other number gives the default, and non-numeric text throws NumberFormatException.
		int n = Integer.valueOf(_str);
		switch (n) {
		case 1:
			str = "汉族";
			break;
		case 2:
			str = "蒙古族";
			break;
		case 3:
			str = "回族";
			break;
		case 4:
			str = "藏族";
			break;
		case 5:
			str = "维吾尔族";
			break;
		case 6:
			str = "苗族";
			break;
		case 7:
			str = "彝族";
			break;
		case 8:
			str = "壮族";
			break;
		case 9:
			str = "布依族";
			break;
		case 10:
			str = "朝鲜族";
			break;
		case 11:
			str = "满族";
			break;
		case 12:
			str = "侗族";
			break;
		case 13:
			str = "瑶族";
			break;
		case 14:
			str = "白族";
			break;
		case 15:
			str = "土家族";
			break;
		case 16:
			str = "哈尼族";
			break;
		case 17:
			str = "哈萨克族";
			break;
		case 18:
			str = "傣族";
			break;
		case 19:
			str = "黎族";
			break;
		case 20:
			str = "傈僳族";
			break;
		case 21:
			str = "佤族";
			break;
		case 22:
			str = "畲族";
			break;
		case 23:
			str = "高山族";
			break;
		case 24:
			str = "拉祜族";
			break;
		case 25:
			str = "水族";
			break;
		case 26:
			str = "东乡族";
			break;
		case 27:
			str = "纳西族";
			break;
		case 28:
			str = "景颇族";
			break;
		case 29:
			str = "柯尔克孜族";
			break;
		case 30:
			str = "土族";
			break;
		case 31:
			str = "达斡尔族";
			break;
		case 32:
			str = "仫佬族";
			break;
		case 33:
			str = "羌族";
			break;
		case 34:
			str = "布朗族";
			break;
		case 35:
			str = "撒拉族";
			break;
		case 36:
			str = "毛难族";
			break;
		case 37:
			str = "仡佬族";
			break;
		case 38:
			str = "锡伯族";
			break;
		case 39:
			str = "阿昌族";
			break;
		case 40:
			str = "普米族";
			break;
		case 41:
			str = "塔吉克族";
			break;
		case 42:
			str = "怒族";
			break;
		case 43:
			str = "乌孜别克族";
			break;
		case 44:
			str = "俄罗斯族";
			break;
		case 45:
			str = "鄂温克族";
			break;
		case 46:
			str = "崩龙族";
			break;
		case 47:
			str = "保安族";
			break;
		case 48:
			str = "裕固族";
			break;
		case 49:
			str = "京族";
			break;
		case 50:
			str = "塔塔尔族";
			break;
		case 51:
			str = "独龙族";
			break;
		case 52:
			str = "鄂伦春族";
			break;
		case 53:
			str = "赫哲族";
			break;
		case 54:
			str = "门巴族";
			break;
		case 55:
			str = "珞巴族";
			break;
		case 56:
			str = "基诺族";
			break;
		default:
			str = "其他";
			break;
		}
		return str;
	}

	/**
	 * 自定义返回结构
	 * */
	private byte[] GetDataFromHash(HashMap<String, Object> hashData) {
		// Sizes the copy from recvBuffLen, so for returnvalue only the payload is copied out of
		// the larger buffer. If the copy throws, the error is logged and a zero-filled array of
		// that size is returned.
		byte[] tmpData = new byte[GetBytesFromHash(hashData)];

		try {
			Util.memcpy(tmpData, 0,
					(byte[]) (hashData.get("recvData")), 0,
					GetBytesFromHash(hashData));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpData;
	}

	private int GetBytesFromHash(HashMap<String, Object> hashData) {
		// A missing key turns into the text "null", which parseInt rejects with
		// NumberFormatException; it is not caught here.
		return Integer.parseInt(String.valueOf(hashData.get("recvBuffLen")));
	}
}
