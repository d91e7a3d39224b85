/*
 * Robolectric helpers and tests for reading a card from an SS-named reader through the window; the
 * other window tests share the helpers. openWindow, search and await drive the flow. rowsThenOk
 * checks the eight rows against ROWS and returns what OK printed.
 */
package com.ai.readcard.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalnovia.jkyxpt.R;
import com.jalnovia.sdipu.jkyxpt.popactivity;

import host.reader.Card;
import host.reader.ReaderDevice;
import host.reader.Readers;
import host.reader.ShadowReaderAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** An SS reader read through the reader window, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class SSReadCardTest {
	/**
	 * The shared card the test readers hold; ROWS are its expected window rows, in toMap order.
	 */
	static final Card CARD = new Card("李小明", 1, 1, "19900503", "北京市东城区东华门街道1号",
			"110101199005031234", "北京市公安局东城分局", "20150101", "20250101", new byte[1024]);
	/**
	 * Birth appears here as the raw eight digits.
	 */
	static final String[] ROWS = { "姓名：李小明", "性别：男", "民族：汉族", "出生：19900503",
			"住址：北京市东城区东华门街道1号", "身份证号：110101199005031234",
			"签发机关：北京市公安局东城分局", "有效期：20150101-20250101" };

	/** A reader in reach, Bluetooth on, popactivity started and its text view tapped: the window. */
	static View openWindow(ReaderDevice reader) {
		Readers.add(reader);
		ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
		bt.setEnabled(true);
		bt.setState(BluetoothAdapter.STATE_ON);
		Activity a = Robolectric.buildActivity(popactivity.class).setup().get();
		a.findViewById(R.id.textView).performClick();
		View w = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		search(w);
		ListView list = w.findViewById(R.id.list_menu);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(reader.name()))
				list.performItemClick(null, i, i);
		return w;
	}

	/** Taps 搜索设备 and runs the inquiry in looper time until the button shows it finished. */
	static void search(View w) {
		Button dis = w.findViewById(R.id.btnDis);
		dis.performClick();
		// Runs at least one step of FOUND_GAP_MS looper time, and repeats until the button no
		// longer says 正在扫描.
		do
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ShadowReaderAdapter.FOUND_GAP_MS));
		while (dis.getText().toString().equals("正在扫描"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// The limit is real time, not looper time: each round sleeps 20 ms and then idles the
		// looper, for at most 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Waits for OK, checks the rows listed, presses OK and gives what it printed. */
	static String rowsThenOk(View w) throws InterruptedException {
		View ok = w.findViewById(R.id.OK);
		await(() -> ok.getVisibility() == View.VISIBLE);
		ListAdapter rows = ((ListView) w.findViewById(R.id.list_menu)).getAdapter();
		assertEquals(ROWS.length, rows.getCount());
		for (int i = 0; i < ROWS.length; i++)
			assertEquals(ROWS[i], rows.getItem(i).toString().trim());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is swapped to catch what OK prints, and restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			ok.performClick();
			idle();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@After
	public void tearDown() {
		// Clears the readers in reach so the next test starts with none.
		Readers.clear();
	}

	@Test
	public void readsCardThroughWindow() throws Exception {
		View w = openWindow(new ReaderDevice("SS-7A21", "00:11:22:33:44:01", -50, CARD));
		// A visible ll panel means the link is up and the read button can be used.
		await(() -> w.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		w.findViewById(R.id.btnDk).performClick();
		String printed = rowsThenOk(w);
		// ret_code 1 and the card number in the printed text show that the card reached the
		// result.
		assertTrue(printed, printed.contains("\"ret_code\":1"));
		assertTrue(printed, printed.contains("110101199005031234"));
	}

	@Test
	public void readerSwitchedOffFailsRead() throws Exception {
		ReaderDevice reader = new ReaderDevice("SS-7A22", "00:11:22:33:44:02", -50, CARD);
		View w = openWindow(reader);
		await(() -> w.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		// Switching the reader off after connecting makes the read fail with a toast.
		reader.setOn(false);
		w.findViewById(R.id.btnDk).performClick();
		await(() -> "读取身份证失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
