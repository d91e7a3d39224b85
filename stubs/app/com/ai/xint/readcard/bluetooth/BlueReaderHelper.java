/*
 * Stand-in for the ST reader's SDK, which no registry serves. The real SDK sends the reader's data
 * to its maker's decoding server; that server is out of reach, so the address and port are kept
 * but never contacted. It does the part that can run here: it asks the reader over RFCOMM for the
 * raw card record and turns the record's text into the JSON the SDK returns (no photo: that needs
 * the server).
 */
package com.ai.xint.readcard.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dallavex.BtReaderClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueReaderHelper {
	private static final String TAG = "BlueReaderHelper";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** The standard card-read command; the reader answers with the 1295-byte card record. */
	private static final byte[] READ_CMD = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96,
			0x69, 0x00, 0x03, 0x30, 0x01, 0x32 };
	private static final int RECORD_LEN = 1295;
	private static final int TEXT_POS = 14;
	private static final int TIMEOUT_MS = 5000;

	// Codes the app's handler knows.
	public static final int MSG_READ_CARD_SUCCESS = 10000001;
	public static final int MSG_CONNECT_SUCESS = 112;
	public static final int MSG_CONNECT_FAIL = 113;

	private final Handler handler;
	private String address;
	private String serverAddress;
	private int serverPort;

	/** context is the caller's Activity; codes for it go to handler. */
	public BlueReaderHelper(Context context, Handler handler) {
		this.handler = handler;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/** Remembers address and tries a connection to it; posts MSG_CONNECT_SUCESS or _FAIL with it. */
	public boolean registerBlueCard(String address) {
		this.address = address;
		BluetoothSocket socket = open();
		close(socket);
		handler.obtainMessage(socket != null ? MSG_CONNECT_SUCESS : MSG_CONNECT_FAIL, address)
				.sendToTarget();
		return socket != null;
	}

	/** Reads the card on the registered reader: its fields as JSON, or "" when no record came. */
	public String read() {
		BluetoothSocket socket = open();
		if (socket == null)
			return "";
		try {
			socket.getOutputStream().write(READ_CMD);
			socket.getOutputStream().flush();
			byte[] rec = new byte[RECORD_LEN];
			if (readFully(socket.getInputStream(), rec) < RECORD_LEN || rec[0] != (byte) 0xAA
					|| rec[4] != 0x69 || rec[9] != (byte) 0x90)
				return "";
			JSONObject json = new JSONObject();
			json.put("name", text(rec, 0, 30));
			json.put("sex", text(rec, 30, 2).equals("1") ? "男" : "女");
			json.put("ethnicity", BtReaderClient.GetNationalFromCode(text(rec, 32, 4)));
			String birth = text(rec, 36, 16);
			json.put("birth", birth.substring(0, 4) + " " + birth.substring(4, 6) + " " + birth.substring(6, 8));
			json.put("address", text(rec, 52, 70));
			json.put("cardNo", text(rec, 122, 36));
			json.put("authority", text(rec, 158, 30));
			json.put("period", date(text(rec, 188, 16)) + "-" + date(text(rec, 204, 16)));
			json.put("avatar", new JSONArray());
			handler.sendEmptyMessage(MSG_READ_CARD_SUCCESS);
			return json.toString();
		} catch (Exception e) {
			Log.w(TAG, "read failed", e);
			return "";
		} finally {
			close(socket);
		}
	}

	private BluetoothSocket open() {
		BluetoothSocket socket = null;
		try {
			socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (Exception e) {
			Log.w(TAG, "connect to " + address + " failed", e);
			close(socket);
			return null;
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
			Log.w(TAG, "close failed", e);
		}
	}

	/** Reads until buf is full or TIMEOUT_MS pass; returns the count read. */
	private static int readFully(InputStream in, byte[] buf) throws Exception {
		int n = 0;
		long start = System.currentTimeMillis();
		while (n < buf.length && System.currentTimeMillis() - start < TIMEOUT_MS) {
			if (in.available() > 0)
				n += in.read(buf, n, buf.length - n);
			else
				Thread.sleep(10);
		}
		return n;
	}

	/** A UTF-16LE text field of the record, padding trimmed. */
	private static String text(byte[] rec, int pos, int len) {
		return new String(rec, TEXT_POS + pos, len, StandardCharsets.UTF_16LE).trim();
	}

	/** "20150101" gives "2015.01.01"; anything else (such as 长期) is kept. */
	private static String date(String d) {
		return d.matches("\\d{8}") ? d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6) : d;
	}
}
