/*
 * Drives a Bluetooth card reader: it opens the link through the BT singleton, sends framed
 * requests, and turns the reader's replies into version data, IDs, random bytes and ID card
 * records. Each request method writes a frame and then blocks the calling thread. It polls a field
 * that only btCallback.onReadData sets when the matching reply arrives; most of these fields are
 * result codes reset to 0xff before the write. While isReadCard is set, incoming frames go only to
 * the card parser and not to the command switch. A BtMonitorThread, started by start or connectBt,
 * keeps reconnecting or scanning until stop clears started. is_bt_connect, isReadCard and
 * clientCallback are static, so all instances share them.
 */
package com.brisara.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.brisara.bluetooth.BT;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BtReaderClient {
	static {
		// Runs once, when the class is first initialized. If either native library cannot be
		// found, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("wlt2bmp");
		System.loadLibrary("iskaer");
	}
	
	private final String TAG = "ReaderClient";
	private boolean logEnabled = true;
	private final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	private final String MAC_KEY = "btmac";
	
	private Context context = null;
	/**
	 * Set by start or by the first connectBt call, and cleared only by stop. Clearing it also ends
	 * the monitor loop after that loop's current sleep.
	 */
	boolean started = false;					//启动状态
	/**
	 * The address the monitor thread reconnects to. While it is null the monitor scans instead,
	 * and MaxRssiDetector may fill it in.
	 */
	String btMac = null;										//读卡器的蓝牙MAC
	private String btName = null;								//读卡器的蓝牙名称
	/**
	 * Changed only through updateBtState. The request methods check it before they write anything.
	 */
	public static boolean is_bt_connect = false;								//是否连上
	BT bt = null;
	
	/**
	 * Filled by parseVersionInfo from the last byte of a version reply. It stays 0 until such a
	 * reply has been parsed.
	 */
	private int rssi=0;
	private String hardVer = "";
	private String softVer = "";
	String extraInfo = null;
	
	/**
	 * Set together with minorId, and only from a DL_PROTO_GET_MAJOR_ID reply whose status byte is
	 * 0x00.
	 */
	int majorId=0;
	int minorId=0;
	
	public String getBtMac() {
		return btMac;
	}

	public String getBtName() {
		return btName;
	}
	
	/**
	 * Only stores the context and looks up the default adapter; nothing talks to the reader until
	 * start or connectBt is called. getDefaultAdapter returns null on a device without Bluetooth,
	 * and connectBt checks for that.
	 */
	public BtReaderClient(Context context){
		this.context = context;
		btMac = null;
		btName = null;
		adapter = BluetoothAdapter.getDefaultAdapter();				//获取蓝牙适配器
	}
	
	/**
	 * Sends DL_PROTO_DEVICE_CHECK with the local time as a 14-character yyyyMMddHHmmss body; the
	 * reply is handled by parseVersionInfo. bt must already be set by start or connectBt.
	 */
	private void sendDeviceCheck(){
		byte[] senddata = null;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String toPrint = sdf.format(date);
		
		senddata = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_DEVICE_CHECK, toPrint.getBytes());
		bt.write(senddata);
	}
	
	
	private BluetoothAdapter adapter;
	
	private void log(String msg) {
		if (logEnabled) {
		}
	}
	
	/**
	 * Reports only real changes. The callback runs before the static flag is updated, so
	 * getBtState called inside onBtState still returns the old state.
	 */
	private void updateBtState(boolean is_connect) {
		if (is_bt_connect != is_connect) {
			if (clientCallback != null)
				clientCallback.onBtState(is_connect);
			is_bt_connect = is_connect;
			log("onBtStateChange is_connect=" + is_connect);
		}
	}
	/**
	 * Static, so a callback set through any instance receives the events of every instance. stop
	 * resets it to null.
	 */
	public static IClientCallBack clientCallback = null;

	/**
	 * 解析版本信息
	 * @param readdata
	 */
	private void parseVersionInfo(byte[] readdata){
		// After header bytes 0-5 the reply holds a skipped field whose length is in byte 6, then
		// the software and hardware versions (each a length byte followed by ASCII), then one RSSI
		// byte. Example: byte 6 = 2 skips bytes 7-8; byte 9 = 3 gives softVer from bytes 10-12;
		// byte 13 = 2 gives hardVer from bytes 14-15; byte 16 is rssi. Each bounds check returns
		// early and keeps the fields already set. A zero length leaves that string unchanged.
		if (readdata == null || readdata.length < 7)
			return;
		int numTemp = 0;
		numTemp = readdata[6] & 0xff;
		int pos = 7 + numTemp;
		if (pos >= readdata.length)
			return;
		numTemp = readdata[pos] & 0xff;
		pos++;
		if (pos + numTemp > readdata.length)
			return;
		if (numTemp != 0) {
			byte[] bytetemep = new byte[numTemp];
			for (int j = 0; j < numTemp; j++)
				bytetemep[j] = readdata[pos + j];
			softVer = BtReaderProto.bytesToASCString(bytetemep);
		}
		pos += numTemp;
		if (pos >= readdata.length)
			return;
		numTemp = readdata[pos] & 0xff;
		pos++;
		if (pos + numTemp > readdata.length)
			return;
		if (numTemp != 0) {
			byte[] bytetemep = new byte[numTemp];
			for (int j = 0; j < numTemp; j++)
				bytetemep[j] = readdata[pos + j];
			hardVer = BtReaderProto.bytesToASCString(bytetemep);
		}
		pos += numTemp;
		if (pos >= readdata.length)
			return;
		numTemp = readdata[pos] & 0xff;
		// Signed dBm, e.g. 0xD8 is -40.
		rssi=(byte)numTemp;
		log("getReaderVersion mSoftVer=" + softVer
				+ "  mHardVer=" + hardVer+"  rssi="+rssi);
	}
	
	/**
	 * 解析联通卡的信息
	 * @param readdata
	 * @param is_unionpay
	 */
	final void parseUnicomIdCard(byte[] readdata,boolean is_unionpay){
		// The length is little-endian in bytes 9-10. For example, 0x10 then 0x05 gives 0x0510 =
		// 1296, the smallest length accepted. A valid card replaces cachedIdCard, which readIDCard
		// polls for, and is passed to onIddataHandle.
		if (readdata == null || readdata.length < 15)
			return;
		int length = (readdata[9] & 0xff) + ((readdata[10] & 0xff) << 8);
		// 银联标志位
		byte unionpay_flag = 0;
		unionpay_flag = readdata[14];
		if (length < 1296)
			return;
		IdCardItem idcard = new IdCardItem(readdata);
		if (!idcard.is_valid)
			return;
		cachedIdCard = idcard;
		if (clientCallback != null) {
			clientCallback.onIddataHandle(cachedIdCard);
		}
	}

	/**
	 * 解析身份证信息
	 * @param readdata
	 * @param is_telecom
	 */
	final void formatIdcardInfo(byte[] readdata, boolean is_telecom){
		// Here the length is big-endian in bytes 4-5, the frame's own length field: 0x05 then 0x00
		// gives 1280, the minimum accepted. readdata needs at least 6 bytes, and onReadData calls
		// this only with 7 or more. Telecom cards go to telecomCard for readIDCardS with no
		// callback; plain cards go to cachedIdCard and onIddataHandle.
		int length = ((readdata[4] & 0xff) << 8) + (readdata[5] & 0xff);
		if (length < 1280)
			return;
		log("BT formatIdcardInfo len = " + length);
		if (is_telecom) {
			IdCardItemTelecom telecom = new IdCardItemTelecom(readdata);
			if (telecom.is_valid) {
				log("BT formatIdcardInfo is_valid!");
				telecomCard = telecom;
			}
		} else {
			IdCardItem idcard = new IdCardItem(readdata);
			if (idcard.is_valid) {
				log("BT formatIdcardInfo is_valid!");
				cachedIdCard = idcard;
				if (clientCallback != null) {
					clientCallback.onIddataHandle(idcard);
				}
			}
		}
	}

	private IdCardItem cachedIdCard;

	/**
	 * 蓝牙连接回调
	 */
	private BT.IBtCallback btCallback = new BT.IBtCallback() {
	    @Override
	    public void onBtState(boolean is_connect) {
	    	updateBtState(is_connect);
			if (is_connect) {
				log("MESSAGE_STATE_CONNECTED");
				sendUnicomCheck();
			}
			else {
				cachedIdCard = null;
				log("MESSAGE_STATE_NOT_CONNECTED");
			}
	    }

	    @Override
	    public void onReadData(byte[] data) {
	    	// During readIDCard, frames skip the command switch below, so other requests made
	    	// meanwhile get no result. Frames with byte 7 equal to 0x36 are skipped; frames longer
	    	// than 10 bytes are tried as card data, and shorter ones are dropped.
	    	if (isReadCard) {
				if (data != null && data.length > 10) {
					if (data[7] == (byte)0x36)
						return;
					else
						parseUnicomIdCard(data,true);
				}
	    	}
			else{
				if (data == null || data.length < 7)
					return;
				// Byte 3 of every reply frame is its command byte.
				switch(data[3]){
				case Value.UNICOM_PROTO_DEVICE_CHECK:
					log("UNICOM_PROTO_DEVICE_CHECK 4 ");
					// Only a status byte of 0x35 at index 7 marks the handshake as passed. Any
					// other value leaves checkResult at 0xff, so ckeckConnectState runs until it
					// times out.
					if(data.length > 7 && data[7]==0x35){
						checkResult=0x00;
					}
					break;
				default:
					// The command byte, then the body that follows the two length bytes. Example:
					// A5 A5 seq 57 00 05 00 34 12 78 56 gives 57 00 34 12 78 56.
					byte[] temptByte=new byte[data.length-5];
					for(int i=0;i<temptByte.length;i++){
						temptByte[i]=data[i==0?3:5+i];
					}
					log("FORMAT : "+BtReaderProto.bytesToHexString(temptByte));
					// In the modify and get replies, temptByte[1] is the status byte. 0x00 means
					// success and sets the field that the waiting method polls.
					switch(temptByte[0]){
					case 0:
						log("FORMAT 0");
						break;
					case Value.DL_PROTO_DEVICE_CHECK:
						parseVersionInfo(data);
						break;
					case Value.DL_PROTO_READ_IDCARD_ENCRYPT:
						formatIdcardInfo(data, true);
						break;
					case Value.DL_PROTO_MODIFY_DESKEY:
						log("FORMAT 1");
						if(temptByte.length > 1 && temptByte[1]==0x00){
							modifyKeyResult=0x00;
						}
						break;
					case Value.DL_PROTO_MODIFY_MAJOR_ID:
						log("FORMAT 2");
						// DL_PROTO_MODIFY_MAJOR_ID replies set the same modifyIdResult field, so
						// only one ID modification should be in progress at a time.
						if(temptByte.length > 1 && temptByte[1]==0x00){
							modifyIdResult=0x00;
						}
						break;
					case Value.DL_PROTO_MODIFY_MINOR_ID:
						log("FORMAT 3");
						if(temptByte.length > 1 && temptByte[1]==0x00){
							modifyIdResult=0x00;
						}
						break;
					case Value.DL_PROTO_GET_MAJOR_ID:
						log("FORMAT 4");
						if(temptByte.length > 5 && temptByte[1]==0x00){
							getMajorMinorResult=0x00;
							// Both IDs are little-endian: the bytes 0x34 then 0x12 give 0x34 +
							// (0x12 << 8) = 0x1234 = 4660.
							majorId = (temptByte[2] & 0xff) + ((temptByte[3] & 0xff) << 8);
							minorId = (temptByte[4] & 0xff) + ((temptByte[5] & 0xff) << 8);
						}
						break;
					case Value.DL_PROTO_GET_RANDOM:
						log("FORMAT 5");
						if(temptByte.length > 1 && temptByte[1]==0x00){
							randomResult=0x00;
							// Every byte after the status byte is the random value. It passes
							// through BtUnicomProto.bytesToAsciiByte before getRandomData returns
							// it.
							byte[] temptRandom = new byte[temptByte.length-2];
							for(int k=0;k<temptRandom.length;k++){
								temptRandom[k]=temptByte[2+k];
							}
							temptRandom = BtUnicomProto.bytesToAsciiByte(temptRandom);
							randomData=temptRandom;
						}
						break;
					case Value.DL_PROTO_READ_IDCARD:
						log("FORMAT 6");
						break;
						case Value.DL_PROTO_UPGRADE_FRAME:
							break;
						case Value.DL_PROTO_READ_IDCARD_ISKAER:
							break;
					}
					break;
				}
			}
	    }
	};
	/**
	 * Registered by isBound and unregistered by stop. It writes bonded and pairState back into
	 * this client.
	 */
	BroadcastReceiver pairReceiver=new PairingReceiver(this);
	private boolean bondRegistered = false;
	boolean bonded = false;
	/**
	 * Static, and true only while readIDCard waits for card data.
	 */
	public static boolean isReadCard = false;
   private int scanState =0;
	/**
	 * 判断读卡器是否绑定了
	 * @param btMac
	 */
  int pairState = 0;
	/**
	 * Registers pairReceiver for discovery and bond broadcasts once, until stop, and records in
	 * bonded, and returns, whether btMac is already bonded. getRemoteDevice throws
	 * IllegalArgumentException for a malformed address.
	 */
	public boolean isBound(String btMac) {
		pairState = 0;
		bonded = false;
		if (!bondRegistered) {
			bondRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

            //当蓝牙扫描模式发生变化时
            intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            //当蓝牙状态发生变化时
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            //当搜索结束时
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // With ACTION_PAIRING_REQUEST in the filter, PairingReceiver can answer when the
            // system asks to pair a device.
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            context.registerReceiver(pairReceiver, intentFilter);
            Log.i("", "注册广播");
        }
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(btMac);
        if(remoteDevice.getBondState()==BluetoothDevice.BOND_BONDED){
             bonded = true;
        }
        pairState = 0;
        System.out.println("配对" + bonded);
		
		return bonded;
 
	}


	/**
	 * 连接读卡器
	 * @param btMac
	 * @return
	 */
	public boolean connectBt(String btMac) {
		// Blocks for up to about 10 s (51 checks, 200 ms apart) while waiting for the link. After
		// the first call, later calls only rebind bt to this context, handler and callback. The
		// first call also starts the monitor thread, which retries in the background; it starts
		// after this call's own wait, so the two never connect at once.
		if(is_bt_connect){
			return true;
		}else {
			if (started) {
				bt.setContext(context);
				bt.setHandler(handler);
				bt.setCallBack(btCallback);
			} else {
				this.btMac = btMac;
				// Only a registered MaxRssiDetector that has already seen a device answers this
				// broadcast.
				Intent intent = new Intent(ACTION_GET_MAC);
				context.sendBroadcast(intent);

				if (bt == null) {
					bt = BT.getInstance();
					bt.setContext(context);
					bt.setHandler(handler);
					bt.setCallBack(btCallback);
				}
				started = true;
			}
			this.btMac = btMac;
			if (this.btMac != null) {
				if (adapter!=null&&adapter.isEnabled()) {
					// A connect failure here is only logged. The wait below still runs, and the
					// return value comes from is_bt_connect.
					if (this.btMac != null&&!is_bt_connect) {
						try {
							BluetoothDevice device = adapter.getRemoteDevice(this.btMac);
									bt.connect(device);
						} catch (Exception ex) {
							log("MESSAGE_CONNECT_BT bt connect Exception!!!");
							ex.printStackTrace();
						}
					}
					int i = 0;
					try {
						do {
							Thread.currentThread().sleep(200);
						} while (!is_bt_connect && ++i <= 50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (btmonitor == null || !btmonitor.isAlive()) {
						btmonitor = new BtMonitorThread();
						btmonitor.start();
					}
					// After the wait this is false if the link is still down; the monitor thread
					// goes on trying in the background.
					return is_bt_connect;
				} else {
					// Also reached when the adapter exists but Bluetooth is switched off.
					Log.e("", "mBTAdapter is null");
					return false;
				}
			}else{
				Log.e("", "连接超时");
			}
			return false;
		}
	}
	
	/**
	 * The handshake frame is built by BtUnicomProto, not BtReaderProto: command
	 * UNICOM_PROTO_DEVICE_CHECK with the single body byte 0x53.
	 */
	private void sendUnicomCheck(){
		byte[] toWrite = BtUnicomProto.FormatDownLinkData(Value.UNICOM_PROTO_DEVICE_CHECK, new byte[]{0x53});
		bt.write(toWrite);
	}
	
	/**
	 * Returns false at once when not connected. Otherwise it blocks for up to about 8.1 s (81
	 * polls, 100 ms apart). checkResult must be set to 0xff before the write, because 0xff means
	 * no reply yet and any other value ends the wait.
	 */
	public boolean ckeckConnectState(){
		if (is_bt_connect) {
				checkResult = 0xff;
			retryCount = 0;
			//发送构建的校验
				
				sendUnicomCheck();
				
			try {
				do {
					Thread.currentThread().sleep(100);
					if (checkResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 80);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			if (checkResult == 0) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * 信息关闭
	 */
	public void disconnectBt(){
		// Stops the link but leaves started set and the monitor thread running, so the monitor may
		// connect to btMac again. Only stop ends that loop.
		if (bt != null) {
			bt.stop();
		}
	}
	
	/**
	 * 获取读卡器版本信息
	 * @return
	 */
	public int getVersionInfo(){
		// Waits a fixed 1.5 s instead of polling and then returns rssi as it stands. If no reply
		// was parsed in time, that is the previous value; softVer and hardVer are refreshed the
		// same way.
		sendDeviceCheck();
		try {
			Thread.currentThread().sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rssi;
	}
	
	public int getMajorId() {
		return majorId;
	}
	
	public int getMinorId() {
		return minorId;
	}

	/**
	 * 获取硬件信息
	 * @return
	 */
	public String getHardVer() {
		return hardVer;
	}
	
	public String getSoftVer() {
		return softVer;
	}
	
	int pendingCount = 0;
	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever thread posts
	 * the message.
	 */
	Handler handler = new MainHandler(Looper.getMainLooper());
  private final String ACTION_GET_MAC = "com.brisara.client.GET_MAC";			//获得准备获取mac地址广播
	private final String ACTION_RCV_MAC = "com.brisara.client.RCV_MAC";			//接收广播信息
	
	private class MainHandler extends Handler {
		MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BT.MESSAGE_CONNECT_FAILED:
				break;
			case BT.MESSAGE_STATE_CHANGE:
				boolean connected = msg.arg1 == BT.STATE_CONNECTED;
				log("state changed: " + connected);
				// A change to STATE_CONNECTED also sends sendDeviceCheck, so version data is
				// requested each time this message reports a new link.
				if (connected) {
					sendDeviceCheck();
				}
				break;
			case BT.MESSAGE_CONNECTING:
				break;
			case BT.MESSAGE_DATA_READ:
				break;
			}
		}
	};
	
	private BtMonitorThread btmonitor;

	/**
	 * 蓝牙状态监控线程类
	 *
	 */
	private class BtMonitorThread extends Thread {
		/**
		 * Created on the first scan round and kept until stop unregisters its receivers.
		 */
		private MaxRssiDetector mrd = null;

		@Override
		public void run() {
			while (started && !isInterrupted()) {
				if (!is_bt_connect && pairState != 1) {
	        		if (btMac != null) {
	        			log("connect bt...");
	                	try {
	                		bt.connect(adapter.getRemoteDevice(btMac));
	                		try {
		                		sleep(20000);
		                	} catch (InterruptedException e) {
		                	}
	        			} catch(Exception ex) {
	        				log("auto connect bt bt.connect exception!!!");
	        				ex.printStackTrace();
	        				
	        				try {
	        					sleep(15000);
	        				} catch (InterruptedException e) {
	        					
	        				}
	        			}
	        		} else {
	        			// The detector listens before discovery starts; later rounds ask it for the
	        			// strongest reader found, whose address comes back in ACTION_RCV_MAC.
	        			if (mrd == null)
	        				mrd = new MaxRssiDetector();
	        			else
	        				context.sendBroadcast(new Intent(ACTION_GET_MAC));
	        			if (!adapter.isDiscovering())
	        				adapter.startDiscovery();
	        			try {
		                	sleep(5000);
		                } catch (InterruptedException e) {
		                }
	        		}
	        	} else
	            	try {
	            		sleep(1000);
	                } catch (InterruptedException e) {
	                }
			}
		}
	}
	
	
	
	/**
	 * Remembers the strongest device reported by discovery and answers ACTION_GET_MAC broadcasts
	 * with its address under "btmac"; that answer sets btMac when the client has none.
	 */
	private class MaxRssiDetector implements DiscoveryReceiver.IFoundCallback {
		private String maxRssiDevice = null;
		/**
		 * Starts far below any real RSSI, so the first device found always becomes the current
		 * best.
		 */
		private int maxRssiValue = -9999;
		private DiscoveryReceiver dr = new DiscoveryReceiver();
		private BroadcastReceiver br;
		MaxRssiDetector() {
			dr.setCallback(this);
			context.registerReceiver(dr, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			
			IntentFilter iFilter = new IntentFilter(ACTION_GET_MAC);
			iFilter.addAction(ACTION_RCV_MAC);
			br = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// The answer comes back to this same receiver as ACTION_RCV_MAC.
					if (intent.getAction().equals(ACTION_GET_MAC)) {
						if (maxRssiDevice != null) {
							Intent mintent = new Intent(ACTION_RCV_MAC);
							mintent.putExtra("btmac", maxRssiDevice);
							context.sendBroadcast(mintent);
						}
					} else if (btMac == null) {
						btMac = intent.getStringExtra(MAC_KEY);
					}
				}
			};
			
			context.registerReceiver(br, iFilter);
		}
		
		/**
		 * unregisterReceiver throws IllegalArgumentException if br or dr is no longer registered,
		 * so call this only once.
		 */
		void stop() {
			context.unregisterReceiver(br);
			context.unregisterReceiver(dr);
		}

		@Override
		public void onFound(BluetoothDevice dev, short rssi) {
			// Only a strictly greater value replaces the current best, so on a tie the device
			// found first is kept. The -50 check only logs; discovery goes on.
			if (maxRssiValue < rssi) {
				Log.d("MaxRssiDetector", dev.getName() + "  " + rssi);		
				maxRssiDevice = dev.getAddress();
				maxRssiValue = rssi;
				
				if (maxRssiValue >= -50) {
					Log.d("MaxRssiDetector", "Rssi is big enough: " + maxRssiValue);
				}
			}
		}
		
	};
	


	
	byte[] randomData;
	int randomResult;

	/**
	 * randomData is cleared before the write, so a timeout returns null. The wait is about 2.2 s
	 * (11 polls, 200 ms apart). The result is also null when not connected.
	 */
	public byte[] getRandomData(){
		byte[] toWrite=null;
		if(is_bt_connect){
		
			retryCount=0;
			 randomData=null;
			randomResult=0xff;
			toWrite =BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_RANDOM, null);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (randomResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			return randomData;
		}
		return toWrite;
	}

	int getMajorMinorResult;
	
	/**
	 * Reports only whether the reply succeeded within about 2.2 s. Read the values afterwards
	 * through getMajorId and getMinorId.
	 */
	public boolean getMajorMinorId(){
		
		if(is_bt_connect){
			retryCount=0;
			getMajorMinorResult=0xff;
			byte[]	toWrite =BtReaderProto.FormatDownLinkData(Value.DL_PROTO_GET_MAJOR_ID, null);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (getMajorMinorResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			if(getMajorMinorResult==0){
				return true;
			}
		}
		return false;
	}
	
	int modifyIdResult;

	/**
	 * type3Bytes is sent unchanged as the frame body. Returns true only if a reply with status
	 * byte 0x00 arrives within about 2.2 s.
	 */
	public boolean modifyMajorId(byte[] type3Bytes){
		if(is_bt_connect){
			retryCount=0;
			modifyIdResult=0xff;
			byte[] 	toWrite =BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_MAJOR_ID, type3Bytes);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (modifyIdResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			if(modifyIdResult==0){
				return true;
			}
		}
		return false;
	}
	//修改副分区的数据
	public boolean modifyMinorId(byte[] minorIdByte){
		if(is_bt_connect){
			retryCount=0;
			modifyIdResult=0xff;
			byte[] toWrite = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_MINOR_ID, minorIdByte);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (modifyIdResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			if(modifyIdResult==0){
				return true;
			}
		}
		return false;
	}

	int modifyKeyResult;
/**
 * Waits on its own field, modifyKeyResult, so replies to ID modifications cannot end this wait.
 */
public boolean modifyDesKey(byte[] type3Bytes){
		if(is_bt_connect){
			retryCount=0;
			modifyKeyResult=0xff;
			byte[] 	toWrite =BtReaderProto.FormatDownLinkData(Value.DL_PROTO_MODIFY_DESKEY, type3Bytes);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (modifyKeyResult != 0xff) {
						break;
					}
					retryCount++;
				} while (retryCount <= 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			if(modifyKeyResult==0){
				return true;
			}
		}
		return false;
	}
	int checkResult;
	
	/**
	 * 获取返回的身份证的信息
	 * @return
	 */
	public IdCardItem getIdcardInfo() {
		// Hands each card out once. The cache is cleared, so a second call returns null until
		// another card is parsed.
		IdCardItem idcard = null;
		if (cachedIdCard != null) {
			idcard = cachedIdCard;
			cachedIdCard = null;
		}
		return idcard;
	}

	/**
	 * Every blocking request shares this counter, so the timeouts hold only while those requests
	 * run one at a time.
	 */
	int retryCount = 0;


	/**
	 * 读身份证信息
	 * @return
	 */
	public IdCardItem readIDCard() {
		// Returns IdCardItem(3) when not connected, and IdCardItem(2) when the handshake fails or
		// no card arrives. The handshake can take about 8.1 s. The read can then take up to about
		// 10.1 s more (101 polls, 100 ms apart), with the request resent at polls 40, 60 and 80.
		if(!is_bt_connect){
			return new IdCardItem(3);
		}
		//首先进行握手校验
		if(!ckeckConnectState()){
			Log.e("check_woshou", "wo shou shi bai");
			return new IdCardItem(2);
		}
		isReadCard = true;
		//握手通过
		
		retryCount = 0;
		// Cleared before the write, so only a card parsed for this request ends the wait.
		cachedIdCard = null;
		/**
		 * 读卡数据发送
		 */

		byte[] toWrite =BtUnicomProto.FormatDownLinkData(Value.UNICOM_PROTO_READ_IDCARD, null);
		bt.write(toWrite);
		try {
			do {
				Thread.currentThread().sleep(100);
				if (cachedIdCard != null) {
					break;
				}
				++retryCount;
				if ((retryCount == 80 || retryCount == 40 || retryCount == 60) && cachedIdCard == null) {
					bt.write(toWrite);
				}
			} while (retryCount <= 100);
			if (cachedIdCard == null) {
				Log.e("", "读卡超时");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Reset even after a timeout, which sends incoming frames back to the command switch in
		// onReadData.
		isReadCard = false;
		retryCount = 0;
		if (cachedIdCard != null) {
			return cachedIdCard;
		} else {
			return new IdCardItem(2);
		}
	}
	
	/**
	 * 读取中国电信的加密信息
	 * @return
	 */

	public IdCardItemTelecom readIDCardS() {
		// Waits about 3.2 s (16 polls, 200 ms apart) for formatIdcardInfo to set telecomCard. Like
		// readIDCard, it returns code 2 on timeout and code 3 when not connected.
		if(is_bt_connect){
			retryCount = 0;
			telecomCard = null;
			byte[]	toWrite = BtReaderProto.FormatDownLinkData(Value.DL_PROTO_READ_IDCARD_ENCRYPT, null);
			bt.write(toWrite);
			try {
				do {
					Thread.currentThread().sleep(200);
					if (telecomCard != null) {
						break;
					}
					++retryCount;
				} while (retryCount <= 15);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
			}
			retryCount = 0;
			if (telecomCard != null) {
				return telecomCard;
			} else {
				return new IdCardItemTelecom(2);
			}
		}else {
			return new IdCardItemTelecom(3);
		}
	}

	private IdCardItemTelecom telecomCard = null;


	/**
	 * The monitor thread picks up the new address on its next disconnected round; an existing link
	 * is left as it is.
	 */
	public void setBtMac(String btMac) {
		this.btMac = btMac;
	}

	public void setCallBack(IClientCallBack clientBt) {
		clientCallback=clientBt;
	}

	/**
	 * Does nothing more while already started. Unlike connectBt, it neither connects nor waits,
	 * and leaves connecting to the monitor thread.
	 */
	public boolean start() {
		if (!started)
		{
			if (bt == null) {
				bt = BT.getInstance();				
				bt.setContext(context);
				bt.setHandler(handler);
				bt.setCallBack(btCallback);
			}
			started = true;
			
			btmonitor = new BtMonitorThread();
			btmonitor.start();
		}
		return true;
	}

	/**
	 * started is cleared first so the monitor loop exits after its current sleep instead of
	 * reconnecting. The handler and callback are detached from bt before bt.stop is called.
	 * clientCallback is cleared only when bt exists.
	 */
	public void stop() {
		started = false;
		if (bondRegistered) {
			context.unregisterReceiver(pairReceiver);
			bondRegistered = false;
		}
		if (btmonitor != null && btmonitor.mrd != null) {
			btmonitor.mrd.stop();
			btmonitor.mrd = null;
		}
		if (bt != null) {
			bt.setHandler(null);
			bt.setCallBack(null);
			bt.stop();
			clientCallback = null;
		}
	}

	public boolean getBtState() {
		return is_bt_connect;
	}

	public String getFactoryName() {
		return "Acme";
	}
	
	
}
