/*
 * Checks two integrity rules: the frame checksum must catch one changed byte, and a card record
 * with one flipped bit must be refused with result code 2.
 */
package com.brisara.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BrisaraRulesTest {
	@Test
	public void unicomCrcCatchesACorruptByte() {
		// As ConnectedThread collects it: the 1500-byte buffer, end byte not yet stored.
		byte[] frame = Arrays.copyOf(BtUnicomProto.FormatDownLinkData(Value.UNICOM_PROTO_READ_IDCARD, null), 1500);
		// With byte 16 zeroed the checksum still holds; flipping bits 1 and 3 of byte 12 (xor
		// 0x0A) must break it.
		frame[16] = 0;
		assertTrue(BtUnicomProto.is_checksum_ok(frame));
		frame[12] ^= 0x0A;
		assertFalse(BtUnicomProto.is_checksum_ok(frame));
	}

	@Test
	public void cardWithBadCheckByteIsRejected() {
		byte[] frame = new byte[1313];
		System.arraycopy(BtReaderClientTest.CARD.record(), 0, frame, 15, 1295);
		assertTrue(new IdCardItem(frame).is_valid);
		// The record starts at offset 15, so this flips the low bit of record byte 14.
		frame[29] ^= 1;
		IdCardItem item = new IdCardItem(frame);
		assertFalse(item.is_valid);
		assertEquals(2, item.result_code);
	}
}
