/*
 * Parses one card record from a reply frame into text fields, or holds only a failure code. The
 * frame constructor checks the status bytes, the frame length and an XOR check byte, then decodes
 * fixed UTF-16LE slots through text.
 */
package com.brisara.client;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

/**
 * One ID card from the Unicom card reply frame, or only a result_code when the read failed
 * (2 timeout or failed check, 3 not connected).
 */
public class IdCardItem {
	public int result_code;
	public boolean is_valid = false;
	public String name;
	public int sex_code;
	public int nation_code;
	public int birth_year;
	public int birth_month;
	public int birth_day;
	public String address;
	public String id_num;
	public String sign_office;
	public String useful_s_date;
	public String useful_e_date;
	/**
	 * Stays null: the photo needs the reader maker's native decoder.
	 */
	public Bitmap picBitmap = null;

	public IdCardItem(int result_code) {
		this.result_code = result_code;
	}

	/**
	 * Frame byte 14 is the status byte; the card record follows: 5-byte preamble, 2 length bytes,
	 * 3 status bytes ending 0x90, text and photo lengths (2 bytes each), 256 bytes of UTF-16LE
	 * text from byte 29, 1024 photo bytes and a check byte (XOR of bytes 20 to 1308) at 1309.
	 */
	public IdCardItem(byte[] frame) {
		// Starts as 2, so every early return leaves a failed item with is_valid false.
		result_code = 2;
		if (frame == null || frame.length < 1310 || frame[14] != 0 || frame[24] != (byte) 0x90)
			return;
		byte check = 0;
		// XOR of the 1289 bytes from the record length up to the last photo byte.
		for (int i = 20; i < 1309; i++)
			check ^= frame[i];
		if (check != frame[1309])
			return;
		try {
			name = text(frame, 0, 30);
			// Slot offsets and sizes are in bytes, two per character: sex is one character, nation
			// two and birth eight.
			sex_code = Integer.parseInt(text(frame, 30, 2));
			nation_code = Integer.parseInt(text(frame, 32, 4));
			String birth = text(frame, 36, 16);
			// For example, "19900503" gives 1990, 5 and 3.
			birth_year = Integer.parseInt(birth.substring(0, 4));
			birth_month = Integer.parseInt(birth.substring(4, 6));
			birth_day = Integer.parseInt(birth.substring(6, 8));
			address = text(frame, 52, 70);
			id_num = text(frame, 122, 36);
			sign_office = text(frame, 158, 30);
			useful_s_date = text(frame, 188, 16);
			useful_e_date = text(frame, 204, 16);
		} catch (RuntimeException e) {
			// A bad number, or a birth text shorter than eight characters, ends the parse here
			// with result_code 2. Fields parsed before the failure keep their values.
			return;
		}
		result_code = 0;
		is_valid = true;
	}

	/**
	 * Text field at offset off of the 256-byte text block, padding spaces dropped.
	 */
	private static String text(byte[] frame, int off, int len) {
		return new String(frame, 29 + off, len, StandardCharsets.UTF_16LE).trim();
	}

	public String getSexStr(int code) {
		// Only code 1 gives 男; every other code gives 女.
		return code == 1 ? "男" : "女";
	}

	public String getNationStr(int code) {
		return com.dallavex.BtReaderClient.GetNationalFromCode(String.valueOf(code));
	}
}
