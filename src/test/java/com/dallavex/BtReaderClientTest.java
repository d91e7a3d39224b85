/*
 * Runs the SS BtReaderClient against a simulated reader that setUp has already connected. Covers
 * the shake hand and card read with the field getters, the random number, key update and
 * certificate read, the read of a card put on the reader with its formatted text, and the
 * behaviour when the reader goes off and comes back. The card has a 1024-byte photo, sex code 2
 * and nation code 3, which the getters return as gender 0 and the nation text asserted.
 */
package com.dallavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import host.reader.Card;
import host.reader.ReaderDevice;
import host.reader.Readers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SS client's calls against a reader in reach. */
@RunWith(RobolectricTestRunner.class)
public class BtReaderClientTest {
	private static final String MAC = "00:11:22:33:44:15";
	private static final Card CARD = new Card("王芳", 2, 3, "19851120", "宁夏银川市兴庆区解放街9号",
			"640104198511200026", "银川市公安局兴庆分局", "20100301", "20300301", new byte[1024]);
	private ReaderDevice reader;
	private BtReaderClient client;

	@Before
	public void setUp() {
		reader = new ReaderDevice("SS-0F15", MAC, -45, CARD);
		Readers.add(reader);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		client = new BtReaderClient(Robolectric.buildActivity(Activity.class).setup().get());
		// Every test starts linked; a failed connect stops the test here.
		assertTrue(client.connectBt(MAC));
	}

	@After
	public void tearDown() {
		// Readers is static, so its devices would still be in reach in the next test.
		Readers.clear();
	}

	@Test
	public void unicomShakeHandReadAndFields() throws Exception {
		// the reflected CRC of "123456789" is its check value 0x6F91, low byte first
		byte[] crc = new byte[2];
		CRC16.get_crc16("123456789".getBytes(), 9, crc);
		// crc[0] holds the low byte and crc[1] the high byte, so they are joined as (crc[1] << 8)
		// | crc[0].
		assertEquals(0x6F91, (crc[1] & 0xff) << 8 | crc[0] & 0xff);
		assertTrue(client.id2ShakeHand());
		assertEquals(0, client.id2ReadCard());
		byte[] info = client.GetCardInfoBytes();
		// Name, address and office come back padded with spaces, so they are trimmed before
		// comparing.
		assertEquals("王芳", client.GetName(info).trim());
		assertEquals(0, client.GetGender(info));
		assertEquals("回族", client.GetNational(info));
		assertEquals("19851120", client.GetBirthday(info));
		assertEquals("宁夏银川市兴庆区解放街9号", client.GetAddress(info).trim());
		assertEquals("640104198511200026", client.GetIndentityCard(info));
		assertEquals("银川市公安局兴庆分局", client.GetIssued(info).trim());
		assertEquals("20100301", client.GetStartDate(info));
		assertEquals("20300301", client.GetEndDate(info));
		// no licence for the photo decoder: refused
		assertTrue(client.GetPic(Robolectric.buildActivity(Activity.class).get().getFilesDir() + "/", "/") <= 0);
		// a bit lost between card and reader: the parity fails, and the read with it
		reader.setCard(new Card("", 1, 1, "", "", "", "", "", "", null) {
			@Override
			public byte[] record() {
				byte[] r = super.record();
				// Each read of this record has the lowest bit of byte 1294 flipped.
				r[1294] ^= 1;
				return r;
			}
		});
		assertEquals(-1, client.id2ReadCard());
		assertTrue(client.disconnect());
	}

	@Test
	public void telecomRandomKeyAndCert() {
		// a key of the wrong length does not decrypt: no card files are written
		assertEquals("", client.readCert("short"));
		// Nothing named zp.wlt may appear in the files directory after the refused read.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "zp.wlt").exists());
		HashMap<String, Object> r1 = client.getRandomNbr(), r2 = client.getRandomNbr();
		assertEquals(0, r1.get("resultFlag"));
		// 48 uppercase hex digits are 24 bytes; two calls must give different numbers.
		assertTrue(((String) r1.get("resultNbr")).matches("[0-9A-F]{48}"));
		assertNotEquals(r1.get("resultNbr"), r2.get("resultNbr"));

		// An empty key is refused; 20 hex digits, 10 bytes, are refused too.
		assertEquals(-1, client.updateKey("").get("resultFlag"));
		// too short a key: the reader answers a status other than 90 00
		assertEquals(-1, client.updateKey("00112233445566778899").get("resultFlag"));
		String key = "K3y-for-the-3DES-read-01";
		// the key's 24 bytes in hex, then 8 bytes the client does not send
		String hex = Util.toHexStringNoSpace(key.getBytes(StandardCharsets.US_ASCII), 24) + "0011223344556677";
		assertEquals(0, client.updateKey(hex).get("resultFlag"));

		String xml = client.readCert(key);
		assertTrue(xml, xml.contains("<PartyName>王芳"));
		assertTrue(xml, xml.contains("<Gender>0</Gender><Nation>回族</Nation><BornDay>19851120</BornDay>"));
		assertTrue(xml, xml.contains("<CertNumber>640104198511200026</CertNumber>"));
		assertTrue(xml, xml.contains("<EffDate>20100301</EffDate><ExpDate>20300301</ExpDate>"));
		// This key has the right length but is not the stored one, so the certificate must carry
		// neither the name nor the number.
		String wrong = client.readCert("another-24-byte-3DES-key");
		assertFalse(wrong, wrong.contains("王芳") || wrong.contains("640104198511200026"));
	}

	@Test
	public void cardPutOnReaderIsReadAndFormatted() {
		reader.putCard();
		assertEquals(globalEnum.GetDataSuccess, client.ReadCard());
		String text = client.ReadCardInfo();
		// Each " +" in the pattern accepts the padding spaces after the name, the address and the
		// issuing office.
		assertTrue(text, text.matches("姓名：王芳 +性别：0 民族：回族 出生日期：19851120 住址：宁夏银川市兴庆区解放街9号 +"
				+ "身份证号：640104198511200026 签发机关：银川市公安局兴庆分局 +有效期：20100301-20300301"));
	}

	@Test
	public void linkLostAndReaderBackReconnects() throws Exception {
		// never connected: nothing to close
		assertTrue(new BtReaderClient(Robolectric.buildActivity(Activity.class).setup().get()).disconnect());
		// the reader restarts switched off: the open link fails, then the connect fails
		ReaderDevice back = new ReaderDevice("SS-0F15", MAC, -45, CARD);
		back.setOn(false);
		Readers.add(back);
		assertEquals(globalEnum.D_ERROR, client.ReadCard());
		// Both reads fail the same way; once the reader is on again, the shake hand must succeed
		// without a new connectBt.
		assertEquals(globalEnum.D_ERROR, client.ReadCard());
		back.setOn(true);
		assertTrue(client.id2ShakeHand());
		back.setOn(false);
		// A new Communication with a switched-off reader must return an empty result.
		assertTrue(new Communication(MAC).ReceiveMessage2().isEmpty());
	}
}
