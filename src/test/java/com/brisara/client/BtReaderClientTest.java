/*
 * Exercises BtReaderClient against a simulated KT reader under Robolectric: connecting, versions,
 * random data, id and key changes, card reads, pairing, automatic connection and relinking. The
 * client keeps static state, so reset clears it before and after every test. Blocking calls run on
 * a worker thread through call while waitFor keeps the paused main looper moving, so messages the
 * client posts to it are delivered. The callback records each onBtState value in states, and most
 * tests end by comparing that sequence.
 */
package com.brisara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.brisara.bluetooth.BT;

import host.reader.Card;
import host.reader.ReaderDevice;
import host.reader.Readers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtReaderClientTest {
	public static final String MAC = "20:00:00:00:80:01";
	/**
	 * BrisaraRulesTest also uses this card for its raw record; sex code 1 and nation code 1 come
	 * back as the text checked in the read test.
	 */
	public static final Card CARD = new Card("张三", 1, 1, "19900503", "北京市东城区景山前街4号",
			"110101199005030012", "北京市公安局东城分局", "20100101", "20300101", null);
	/**
	 * A thread-safe list, because onBtState may be called from threads other than the test's.
	 */
	private final List<Boolean> states = new CopyOnWriteArrayList<Boolean>();
	private ReaderDevice reader;
	private BtReaderClient client;

	/** Resets the client library's static state and puts a KT reader in reach. */
	public static void reset() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		Readers.clear();
		// Clearing these statics keeps a link or callback from one test from leaking into the
		// next.
		BT.mBT = null;
		BtReaderClient.is_bt_connect = false;
		BtReaderClient.isReadCard = false;
		BtReaderClient.clientCallback = null;
	}

	/** Runs the paused main looper, its clock moving with the time waited, until cond holds (15 s at most). */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 750 rounds of 20 ms give the 15 s bound; each round moves the looper clock 20 ms and
		// sleeps 20 ms of real time so background threads progress too.
		for (int i = 0; i < 750 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// A last idle runs whatever became due in the final round or after the condition turned
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A blocking client call, made off the main thread as an app must. */
	public static <T> T call(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		new Thread(f).start();
		// Polling isDone here instead of blocking in get keeps the main looper running while the
		// worker waits.
		waitFor(f::isDone);
		return f.get();
	}

	@Before
	public void setUp() {
		reset();
		reader = new ReaderDevice("KT-8001", MAC, -40, CARD);
		Readers.add(reader);
		client = new BtReaderClient(RuntimeEnvironment.getApplication());
		client.setCallBack(new IClientCallBack() {
			public void onIddataHandle(IdCardItem data) {
			}

			public void onBtState(boolean is_connect) {
				states.add(is_connect);
			}
		});
	}

	@After
	public void tearDown() {
		client.stop();
		reset();
	}

	@Test
	public void eachCallIsAnsweredByTheReader() throws Exception {
		assertTrue(call(() -> client.connectBt(MAC)));
		// getVersionInfo answers with the -40 the reader was built with.
		assertEquals(-40, (int) call(client::getVersionInfo));
		assertEquals("V1.0.3", client.getSoftVer());
		assertEquals("HW2.1", client.getHardVer());
		reader.softVer = "V2.0";
		// A connected-state message on the client's handler makes it fetch the versions again; the
		// timing check requires that this does not hold the main looper for a second or more, and
		// V2.0 arrives later.
		client.handler.obtainMessage(BT.MESSAGE_STATE_CHANGE, BT.STATE_CONNECTED, -1).sendToTarget();
		long t = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idle();
		t = (System.nanoTime() - t) / 1000000;
		assertTrue("main looper held " + t + " ms", t < 1000);
		waitFor(() -> "V2.0".equals(client.getSoftVer()));
		assertEquals("V2.0", client.getSoftVer());
		byte[] random = call(client::getRandomData);
		// Sixteen lowercase hex characters; a second call must give different bytes.
		assertTrue(new String(random).matches("[0-9a-f]{16}"));
		assertFalse(Arrays.equals(random, call(client::getRandomData)));
		reader.majorId = 0x1280;
		reader.minorId = 0x81;
		assertTrue(call(client::getMajorMinorId));
		assertEquals(0x1280, client.getMajorId());
		assertEquals(0x81, client.getMinorId());
		// The bytes go low byte first: {0x21, 0x43} becomes major id 0x4321, and {0x65, 0x07}
		// becomes minor id 0x0765.
		assertTrue(call(() -> client.modifyMajorId(new byte[]{0x21, 0x43})));
		assertTrue(call(() -> client.modifyMinorId(new byte[]{0x65, 0x07})));
		assertEquals(0x4321, reader.majorId);
		assertEquals(0x0765, reader.minorId);
		byte[] key = new byte[24];
		Arrays.fill(key, (byte) 0x3C);
		assertTrue(call(() -> client.modifyDesKey(key)));
		assertArrayEquals(key, reader.key());
		IdCardItemTelecom telecom = call(client::readIDCardS);
		assertTrue(telecom.is_valid);
		IdCardItem card = call(client::readIDCard);
		assertEquals(0, card.result_code);
		// The birth date "19900503" comes back as separate numbers, so it prints as 1990-5-3
		// without leading zeros.
		assertEquals("张三 男 汉族 1990-5-3 北京市东城区景山前街4号 110101199005030012 北京市公安局东城分局 20100101-20300101",
				card.name + " " + card.getSexStr(card.sex_code) + " " + card.getNationStr(card.nation_code) + " "
						+ card.birth_year + "-" + card.birth_month + "-" + card.birth_day + " " + card.address + " "
						+ card.id_num + " " + card.sign_office + " " + card.useful_s_date + "-" + card.useful_e_date);
		client.disconnectBt();
		waitFor(() -> false == BtReaderClient.is_bt_connect);
		// The short sleep and idle let any late state callback arrive, so an extra entry would
		// show in states.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true, false]", states.toString());
	}

	@Test
	public void monitorWithBluetoothOffDoesNotCrash() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on the client's background threads reach the default handler and are
		// collected; the earlier handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			client.setBtMac(MAC);
			client.start();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void pairingRequestBondsTheReader() throws Exception {
		assertFalse(client.isBound(MAC));
		assertFalse(client.bonded);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Receiving the pairing-request broadcast for the reader's device must make the client
		// bond with it.
		waitFor(() -> client.bonded);
		assertTrue(client.bonded);
		assertTrue(client.isBound(MAC));
	}

	@Test
	public void startWithMacConnectsByItselfAndStopDisconnects() throws Exception {
		client.setBtMac(MAC);
		client.start();
		waitFor(() -> BtReaderClient.is_bt_connect);
		client.stop();
		// No looper run follows stop, so its false must already be reported when stop returns.
		assertEquals("[true, false]", states.toString());
	}

	@Test
	public void droppedLinkIsReportedAndTheMonitorLinksAgain() throws Exception {
		assertTrue(call(() -> client.connectBt(MAC)));
		// The reader at MAC drops its link and is back.
		Readers.add(new ReaderDevice("KT-8001", MAC, -40, CARD));
		// After the loss the monitor must report false, then connect again by itself and report
		// true, giving three entries.
		waitFor(() -> states.size() == 3 && BtReaderClient.is_bt_connect);
		assertEquals("[true, false, true]", states.toString());
	}

	@Test
	public void startWithoutMacConnectsToTheStrongestReader() throws Exception {
		Readers.clear();
		// Readers at -75 and -40: the client without a MAC must pick the -40 one at MAC and
		// connect only once.
		Readers.add(new ReaderDevice("KT-8002", "20:00:00:00:80:02", -75, CARD));
		Readers.add(reader);
		client.start();
		waitFor(() -> BtReaderClient.is_bt_connect);
		assertEquals("[true]", states.toString());
		assertEquals(MAC, client.getBtMac());
	}
}
