/*
 * Small static helpers: C-style fill and copy on byte arrays, hex text in both directions, and
 * appending a line to a log file.
 */
package com.dallavex;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * C-style byte buffer helpers and hex conversion used by the reader protocol.
 */
public class Util {

	public static void memset(byte[] buf, byte value, int len) {
		// Fills from index 0; a len past the end of buf throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++)
			buf[i] = value;
	}

	public static void memcpy(byte[] dst, int dstPos, byte[] src, int srcPos, int len) {
		// The arguments come in C order, destination first, unlike System.arraycopy.
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}

	/** First len bytes as upper-case hex, two digits a byte: {0x0A, 0xFF} gives "0AFF". */
	public static String toHexStringNoSpace(byte[] buf, int len) {
		return BtReaderClient.HexToString(buf, len);
	}

	/** As toHexStringNoSpace, each byte followed by a space: "0A FF ". */
	public static String toHexStringWithSpace(byte[] buf, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X ", buf[i] & 0xff));
		return sb.toString();
	}

	/** "0aFF" gives {0x0A, 0xFF}; an odd last digit is dropped. */
	public static byte[] hexStringToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Appends msg and a newline to log.txt on external storage; failures are only logged. */
	public static void writeLogToSD(String msg) {
		try {
			// The true argument opens the file in append mode, so each call adds to it.
			FileOutputStream fos = new FileOutputStream(new File(
					Environment.getExternalStorageDirectory(), "log.txt"), true);
			fos.write((msg + "\n").getBytes());
			fos.close();
		} catch (IOException e) {
			Log.w("Util", "writeLogToSD failed", e);
		}
	}
}
