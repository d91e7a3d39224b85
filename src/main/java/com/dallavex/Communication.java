/*
 * Keeps one RFCOMM connection, opened with the Serial Port Profile UUID, to the device whose MAC
 * address is passed to the constructor. The device, socket and streams are static, so every
 * instance shares them, and a new instance closes the previous connection first. SendMessage and
 * ReceiveMessage reconnect through Connect when the socket is null. A failed read or write calls
 * Destroy, which closes and nulls the shared socket and streams, so the next call starts again.
 */
package com.dallavex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.UUID;

/**
 * Handles RFCOMM communication with a Bluetooth device.
 */

public class Communication { 
	
	// Debugging
	private static final String TAG = "BT";
	private static final boolean D = true;

 
	private static BluetoothDevice mBluetoothDevice = null;
	public static BluetoothSocket mSocket = null;
	
	private static OutputStream outStream = null;
	private static InputStream inStream = null;
	private static BufferedReader in = null;
	private static PrintWriter out = null;
	
	private static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * When set, the next ReceiveMessage looks for an 0xAA ... 0x9A header and reads away the bytes
	 * in front of it; it is cleared only when such bytes exist.
	 */
	public static boolean  bErrorProcess = false;
	
	public volatile boolean bDisConnectStatus = false; //false disconnect error occur
	public boolean bCcOk = false;
	
	BluetoothAdapter btAdapt = null;
	
	// Constructor
	@SuppressLint("NewApi")
	public Communication(String bt_mac) {
		btAdapt = BluetoothAdapter.getDefaultAdapter();

		// Nothing is connected when there is no adapter or it is not on; bCcOk then stays false
		// and mBluetoothDevice keeps any earlier value.
		if(btAdapt != null && btAdapt.getState() == BluetoothAdapter.STATE_ON)
		{
			mBluetoothDevice = btAdapt.getRemoteDevice(bt_mac);
			int currentApiVersion = android.os.Build.VERSION.SDK_INT;
			if (null != mBluetoothDevice) {
				try {
					btAdapt.cancelDiscovery();
					btAdapt = null;
					Destroy(); // closes an earlier instance's connection before it is replaced
					bDisConnectStatus = false;
					Log.w("BT", "In Communication 11");
					// From Gingerbread on, an insecure socket is used, which does not require an
					// authenticated link.
					if (currentApiVersion < Build.VERSION_CODES.GINGERBREAD) {
						mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(
								MY_UUID);
						
					} else {
						mSocket = mBluetoothDevice
								.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					}
					mSocket.connect();
					Log.w("BT", "In Communication 22");
					 inStream = mSocket.getInputStream();
					 outStream = mSocket.getOutputStream();
					bCcOk = true;
				} catch (Exception e) {
					Log.w("BT", "In Communication 33");
					bCcOk = false;
					Destroy();
					e.printStackTrace();
				}
			}
		}
		
	}
	
	 /**
	  * Builds a socket only if none exists, using the device from the constructor; any failure,
	  * including a null device, is handled by Destroy and no exception reaches the caller.
	  */
	 @SuppressLint("NewApi")
	public void Connect(){
		 try {
			 if(mSocket == null)
			 {
				int currentApiVersion = android.os.Build.VERSION.SDK_INT; 
				if (currentApiVersion<Build.VERSION_CODES.GINGERBREAD) { 
					 mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
				 }else{   
					 mSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID); 
		    	}
			}
			mSocket.connect();
			inStream = mSocket.getInputStream();
			outStream = mSocket.getOutputStream();
			
			
		} catch (Exception e) {
			Destroy();
		}
	}
	 
	/**
	 * Closes input, output, then socket, nulling each; bDisConnectStatus becomes true only if
	 * every close succeeds, and after a failure the later resources stay open and set.
	 */
	public void Destroy(){
		try {
			Log.w("BT", "In communication destroy ");
			if(null != inStream) {
				inStream.close();
				inStream = null;
			}
			if(null != outStream)
			{
				outStream.close();
				outStream = null;
			}
			if(mSocket != null)
			{
				mSocket.close();
				mSocket = null;
			}

			bDisConnectStatus = true;
		} catch (IOException e) {
			bDisConnectStatus = false;
			Log.w("BT", "In communication destroy IOException", e);
		} catch (Exception e) {
			bDisConnectStatus = false;
			Log.w("BT", "In communication destroy Exception", e);
		}
	}
 
	public HashMap<String, Object> ReceiveMessage2() throws IOException, InterruptedException{
		HashMap<String, Object> hm = new HashMap<String, Object>();
			if (mSocket == null) {
				Log.w("test", "a");
				Connect();
			}
			
			int nReadBytes = 0; 
			byte rData[] = new byte[1280];
			
			try {
				long start = System.currentTimeMillis();
				// read while data is available, for at most one second
				while(inStream.available() > 0 && System.currentTimeMillis() - start < 1000)
				{
					// nReadBytes serves as the write offset, and the length 1280 - nReadBytes
					// keeps reads inside rData.
					nReadBytes += inStream.read(rData, nReadBytes, 1280 - nReadBytes);
				}

			} catch (IOException e) {
				Destroy();
				Log.w(TAG, "yy Socket read data failed !", e);
				
			} catch (Exception e) {
				Destroy();
				Log.w(TAG, "zz Socket read data failed!", e);
			}

		
		return hm;
	}
	
	/**
	 * Polls every 10 ms until nLen bytes arrive or timeOut ms pass, reading no more than the bytes
	 * still missing. For nLen 8, if 5 bytes come and then 3, the loop stops at 8; with timeOut 0
	 * it stops before any read.
	 */
	public HashMap<String, Object> ReceiveMessage(int nLen, int timeOut){
		HashMap<String, Object> hm = new HashMap<String, Object>();
			if (mSocket == null) {
				Log.w("test", "a");
				try {
					Connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			int nReadBytes = 0; 
			int nPos = 0;
			byte rData[] = new byte[nLen];
			byte tmpBuff[]= new byte[nLen];
			
			try {
				int tmpBytes = 0;
				long start = System.currentTimeMillis();
				while( true )
				{
					if(System.currentTimeMillis() - start >= timeOut)//接受超时
					{
						break;
					}
					
					if(inStream.available() > 0)
					{
						tmpBytes = inStream.read(tmpBuff, 0, nLen - nReadBytes);
						// tmpBuff is refilled from index 0 each time and copied to the end of what
						// rData already holds.
						System.arraycopy(tmpBuff, 0, rData, nReadBytes, tmpBytes);
						nReadBytes += tmpBytes;
					}
					
					Thread.sleep(10);

					if (nReadBytes == nLen)
					{
						break;
					}	
				}
				Log.w("ReceiveMessage ", "in.read nReadBytes is:" + nReadBytes);

				if(bErrorProcess) {
					Util.writeLogToSD("ReceiveMessage 33");
					// look for the frame header
					for(; nPos<nReadBytes; nPos++){
						// nPos + 4 < nReadBytes keeps the index in range; with no header found,
						// nPos ends at nReadBytes.
						if( nPos + 4 < nReadBytes && rData[nPos] == (byte)0xAA && rData[nPos+4] == (byte)0x9A ) {
							break;
						}
					}
					
					int nWill = nPos;
					
					// For received bytes 00 00 AA x x x 9A, nPos is 2, so after a 50 ms wait up to
					// 2 more bytes are read into tData and only counted.
					if (nWill != 0)
					{
						Log.w("ReceiveMessage ", "nWill!=0, nPos:" + nPos + "nLen:" + nLen);
						Thread.sleep(50);
						byte tData[] = new byte[nLen];
						nReadBytes += inStream.read(tData, 0, nWill);
						bErrorProcess = false;
					}
				}
				
				// The map is filled only when all nLen bytes arrived, so recvBuffLen is the count read.
				if(nReadBytes == nLen) {
					hm.put("recvBuffLen", nLen);
					hm.put("recvData",    rData);
				}
			} catch (IOException e) {
				Destroy();
				Log.w(TAG, "yy Socket read data failed !", e);
				
			} catch (Exception e) {
				// Other exceptions, such as an interrupted sleep, are only logged and leave the
				// connection open.
				Log.w(TAG, "zz Socket read data failed!", e);
			}

		
		return hm;
	}

	/**
	 * If Connect fails, outStream is null, so the write throws and the catch turns it into an
	 * IOException after Destroy.
	 */
	public void SendMessage(byte[] message ) throws IOException{
		
		if (mSocket == null) {
			Connect();
		}
		// Write errors close the connection, so a later call connects again, and reach the caller.
		try{
		outStream.write(message);
		outStream.flush();
		}catch(Exception e){
			Log.w(TAG, "zz SendMessage failed!", e);
			Destroy();
			throw new IOException(e);
		}
	}

	/**
	 * Sends only the first len bytes of message, with the same reconnect and error handling as the
	 * one-argument form.
	 */
	public void SendMessage(byte[] message, int len) throws IOException{
		
		if (mSocket == null) {
			Connect();
		}
		try{
		outStream.write(message, 0, len);
		outStream.flush();
		}catch(Exception e){
			Log.w(TAG, "zz SendMessage failed!", e);
			Destroy();
			throw new IOException(e);
		}
	}

}
