/*
 * Keeps the raw card bytes of a reply frame, or only a failure code.
 */
package com.brisara.client;

import java.util.Arrays;

/**
 * The encrypted card data of a 0x59 reply, kept as the reader sent it, or only a result_code when
 * the read failed (2 timeout, 3 not connected).
 */
public class IdCardItemTelecom {
	public int result_code;
	public boolean is_valid = false;
	public byte[] card_data;

	public IdCardItemTelecom(int result_code) {
		this.result_code = result_code;
	}

	/**
	 * frame: A5 A5 seq 0x59 lenH lenL body; valid when the whole body of 1280 or more bytes is there.
	 */
	public IdCardItemTelecom(byte[] frame) {
		result_code = 2;
		if (frame == null || frame.length < 6)
			return;
		// The length is big-endian: bytes 0x05 0x00 give 1280, the smallest length accepted.
		int length = ((frame[4] & 0xff) << 8) + (frame[5] & 0xff);
		if (length < 1280 || frame.length < 6 + length)
			return;
		// Exactly length bytes are copied; any bytes after the body are ignored.
		card_data = Arrays.copyOfRange(frame, 6, 6 + length);
		result_code = 0;
		is_valid = true;
	}
}
