/*
 * Builds request frames for the card reader and checks the CRC of replies, using the byte layout
 * described on the class. FormatDownLinkData and is_checksum_ok make the same CRC16 call over the
 * same span, so a frame built here passes the check.
 */
package com.brisara.client;

import com.dallavex.CRC16;

import java.util.Arrays;

/**
 * Unicom framing: eight 0x55, 0x04, length low and high (bytes from the length up to the CRC),
 * encrypt flag, module, function, data, CRC16 low and high over the length bytes onwards, 0x06.
 */
public class BtUnicomProto {

	public static byte[] FormatDownLinkData(byte cmd, byte[] body) {
		int bodylen = body != null ? body.length : 0;
		// The 5 covers the two length bytes, the encrypt flag, the module and the function, and
		// the CRC runs over exactly these length bytes. With a null body the frame is 17 bytes,
		// with the CRC at 14 and 15 and the end byte at 16.
		int length = bodylen + 5;
		byte[] outdata = new byte[bodylen + 17];
		Arrays.fill(outdata, 0, 8, (byte) 0x55);
		outdata[8] = 0x04;
		outdata[9] = (byte) (length & 0xff);
		outdata[10] = (byte) (length >> 8);
		outdata[11] = 0x00;
		// The check goes to module 0x00, the card read to the card module 0x0A.
		outdata[12] = cmd == Value.UNICOM_PROTO_READ_IDCARD ? (byte) 0x0A : 0x00;
		outdata[13] = cmd;
		for (int i = 0; i < bodylen; i++)
			outdata[14 + i] = body[i];
		short crc = CRC16.getCrc16(Arrays.copyOfRange(outdata, 9, 9 + length), length);
		outdata[9 + length] = (byte) (crc & 0xff);
		outdata[10 + length] = (byte) ((crc >> 8) & 0xff);
		outdata[11 + length] = 0x06;
		return outdata;
	}

	/**
	 * Checks the CRC of a received frame; bytes after the CRC (end byte or stale data) are not
	 * looked at.
	 */
	public static boolean is_checksum_ok(byte[] data) {
		if (data == null || data.length < 11)
			return false;
		// Length is little-endian, as FormatDownLinkData writes it.
		int length = (data[9] & 0xff) + ((data[10] & 0xff) << 8);
		if (length < 5 || 11 + length > data.length)
			return false;
		short crc = CRC16.getCrc16(Arrays.copyOfRange(data, 9, 9 + length), length);
		return data[9 + length] == (byte) (crc & 0xff) && data[10 + length] == (byte) ((crc >> 8) & 0xff);
	}

	/**
	 * Each byte as two ASCII hex digits, e.g. {0x0A, 0xFF} gives the bytes of "0aff".
	 */
	public static byte[] bytesToAsciiByte(byte[] bytes) {
		String hex = BtReaderProto.bytesToHexString(bytes);
		return hex != null ? hex.getBytes() : new byte[0];
	}
}
