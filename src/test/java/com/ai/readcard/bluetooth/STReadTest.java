/*
 * Drives an ST reader through the reader pop-up window the way a user does: a simulated
 * ReaderDevice is put in Readers, the window is opened and searched, a list row is picked and the
 * read button is clicked. The helpers of SSReadCardTest open the window, run the looper and
 * collect the printed result rows. The tests check the saved reader address, the printed result,
 * the reset of an earlier photo, and the refusal when the reader is off.
 */
package com.ai.readcard.bluetooth;

import static com.ai.readcard.bluetooth.SSReadCardTest.CARD;
import static com.ai.readcard.bluetooth.SSReadCardTest.idle;
import static com.ai.readcard.bluetooth.SSReadCardTest.openWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import cn.com.senter.helper.ShareReferenceSaver;

import com.jalnovia.jkyxpt.R;
import com.jalnovia.sdipu.jkyxpt.popactivity;

import host.reader.ReaderDevice;
import host.reader.Readers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** An ST reader read through the reader window, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class STReadTest {
	private static final String MAC = "00:11:22:33:44:03";

	@After
	public void tearDown() {
		// Readers is static, so a reader left in it would still be in reach in the next test.
		Readers.clear();
	}

	@Test
	public void readsCardThroughWindow() throws Exception {
		View w = openWindow(new ReaderDevice("ST-5B10", MAC, -60, CARD));
		// Opening the window with this reader must already have saved its MAC under this
		// preference key.
		assertEquals(MAC, ShareReferenceSaver.getData(RuntimeEnvironment.getApplication(),
				"CN.COM.SENTER.BLUEADDRESS"));
		w.findViewById(R.id.btnDk).performClick();
		// rowsThenOk returns the printed text, which also serves as the assertion message so a
		// failure shows it.
		String printed = SSReadCardTest.rowsThenOk(w);
		assertTrue(printed, printed.contains("\"ret_code\":1"));
		assertTrue(printed, printed.contains("110101199005031234"));
	}

	@Test
	public void cardWithoutPhotoHidesThePhotoOfTheCardBefore() throws Exception {
		// The window is built by hand instead of through openWindow so that the test holds the
		// ReadCardPopWindow and can plant a photo in it.
		Readers.add(new ReaderDevice("ST-5B12", MAC, -60, CARD));
		ShadowBluetoothAdapter bt = shadowOf(BluetoothAdapter.getDefaultAdapter());
		bt.setEnabled(true);
		bt.setState(BluetoothAdapter.STATE_ON);
		Activity a = Robolectric.buildActivity(popactivity.class).setup().get();
		ReadCardPopWindow window = new ReadCardPopWindow(a, a.findViewById(R.id.textView), null);
		window.showPopMenu();
		View w = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		SSReadCardTest.search(w);
		((ListView) w.findViewById(R.id.list_menu)).performItemClick(null, 0, 0);
		// The first list row is now chosen; a 102 x 126 bitmap and a visible pic view put the
		// window in the state an earlier card with a photo leaves.
		window.bitmap = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
		w.findViewById(R.id.pic).setVisibility(View.VISIBLE);
		w.findViewById(R.id.btnDk).performClick();
		SSReadCardTest.rowsThenOk(w);
		// The read must reset both the held bitmap and the pic view.
		assertNull(window.bitmap);
		assertEquals(View.GONE, w.findViewById(R.id.pic).getVisibility());
	}

	@Test
	public void readerSwitchedOffIsRefused() {
		ReaderDevice reader = new ReaderDevice("ST-5B11", MAC, -60, CARD);
		View w = openWindow(reader);
		// The reader goes off only after the window has found and chosen it, so the refusal comes
		// at read time.
		reader.setOn(false);
		w.findViewById(R.id.btnDk).performClick();
		// Runs the window's pending work before the toast is checked.
		idle();
		assertTrue(ShadowToast.showedToast("请确认蓝牙设备已经连接，再读卡!"));
	}
}
