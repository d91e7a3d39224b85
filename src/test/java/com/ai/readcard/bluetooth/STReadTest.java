package com.ai.readcard.bluetooth;

import static com.ai.readcard.bluetooth.SSReadCardTest.CARD;
import static com.ai.readcard.bluetooth.SSReadCardTest.idle;
import static com.ai.readcard.bluetooth.SSReadCardTest.openWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.com.senter.helper.ShareReferenceSaver;

import com.jalnovia.jkyxpt.R;

import host.reader.ReaderDevice;
import host.reader.Readers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J5: an ST reader read through the reader window, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class STReadTest {
	private static final String MAC = "00:11:22:33:44:03";

	@After
	public void tearDown() {
		Readers.clear();
	}

	@Test
	public void readsCardThroughWindow() throws Exception {
		View w = openWindow(new ReaderDevice("ST-5B10", MAC, -60, CARD));
		assertEquals(MAC, ShareReferenceSaver.getData(RuntimeEnvironment.getApplication(),
				"CN.COM.SENTER.BLUEADDRESS"));
		w.findViewById(R.id.btnDk).performClick();
		String printed = SSReadCardTest.rowsThenOk(w);
		assertTrue(printed, printed.contains("\"ret_code\":1"));
		assertTrue(printed, printed.contains("110101199005031234"));
	}

	@Test
	public void readerSwitchedOffIsRefused() {
		ReaderDevice reader = new ReaderDevice("ST-5B11", MAC, -60, CARD);
		View w = openWindow(reader);
		reader.setOn(false);
		w.findViewById(R.id.btnDk).performClick();
		idle();
		assertTrue(ShadowToast.showedToast("请确认蓝牙设备已经连接，再读卡!"));
	}
}
