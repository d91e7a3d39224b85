/*
 * Robolectric tests of the reader window opened from popactivity. They cover handling of Bluetooth
 * being off, how a search fills and dedupes the reader list, and that each row keeps its own
 * device across reopened windows. They also cover the connect timeout and the OK result sent to
 * the plugin callback. Readers in reach come from the Readers registry; found injects one
 * discovery broadcast by hand.
 */
package com.ai.readcard.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.senter.helper.ShareReferenceSaver;

import com.ai.dialog.LoadingDialog;
import com.jalnovia.jkyxpt.R;
import com.jalnovia.sdipu.jkyxpt.popactivity;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

import host.reader.ReaderDevice;
import host.reader.Readers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadCardPopWindowTest {
	private Activity activity;

	/**
	 * Sets both the enabled flag and the state so the adapter reports one consistent condition.
	 * Then it taps the text view and returns the content of the shown popup.
	 */
	private View openWindow(boolean bluetoothOn) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		shadowOf(adapter).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		activity = Robolectric.buildActivity(popactivity.class).setup().get();
		activity.findViewById(R.id.textView).performClick();
		PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	private void found(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// A hand-made ACTION_FOUND broadcast with no RSSI extra reaches the window's receiver when
		// the looper idles.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTitlelessScreenAndTapOpensReaderWindow() {
		View pop = openWindow(true);
		// popactivity runs without a title bar and hosts the webview.
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(activity.findViewById(R.id.webview));
		assertNotNull(pop.findViewById(R.id.btnDis));
		// OK is hidden before any read.
		assertEquals(View.INVISIBLE, pop.findViewById(R.id.OK).getVisibility());
	}

	@Test
	public void searchWithBluetoothOffAsksToSwitchItOn() {
		View pop = openWindow(false);
		pop.findViewById(R.id.btnDis).performClick();
		// With Bluetooth off, the search button asks to switch it on.
		assertEquals("请先开启蓝牙", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchListsEachReaderInReachOnceAndTheRowsKeepTheirDevices() {
		View pop = openWindow(true);
		// The bare "SS" name and the XY name are not listed, and the second SS-A100 adds no row,
		// though each has its own address.
		String[] inReach = { "SS-A100", "KT-B200", "ST-C300", "SS", "XY-999", "SS-A100" };
		for (int i = 0; i < inReach.length; i++)
			Readers.add(new ReaderDevice(inReach[i], "00:11:22:33:44:0" + i, -50, SSReadCardTest.CARD));
		SSReadCardTest.search(pop);
		ListView list = pop.findViewById(R.id.list_menu);
		List<Object> listed = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			listed.add(list.getItemAtPosition(i));
		// Rows keep discovery order: the SS, KT and ST names.
		assertEquals("[SS-A100, KT-B200, ST-C300]", listed.toString());
		shadowOf(list).performItemClick(2);
		// Tapping row 2 stores the address of the third device, the ST reader, under the saver
		// key.
		assertEquals("00:11:22:33:44:02", ShareReferenceSaver.getData(activity, "CN.COM.SENTER.BLUEADDRESS"));
	}

	@Test
	public void windowShownAgainTiesItsRowsToTheNewSearch() {
		openWindow(true);
		// A second window on the same activity, reused for two showings; its plugin is null
		// because no OK is pressed.
		ReadCardPopWindow window = new ReadCardPopWindow(activity, activity.findViewById(R.id.textView), null);
		View shown = null;
		for (String name : new String[] { "SS-A100", "ST-C300" }) {
			// Each round has just one reader in reach, so the second search lists the ST reader
			// alone.
			Readers.clear();
			Readers.add(new ReaderDevice(name, "00:11:22:33:44:" + name.substring(3, 5), -50, SSReadCardTest.CARD));
			window.showPopMenu();
			shown = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
			SSReadCardTest.search(shown);
		}
		Readers.clear();
		// Readers are cleared before the tap, so the address must come from the row's own device
		// from the latest search, not from the first showing or a new lookup.
		shadowOf((ListView) shown.findViewById(R.id.list_menu)).performItemClick(0);
		assertEquals("00:11:22:33:44:C3", ShareReferenceSaver.getData(activity, "CN.COM.SENTER.BLUEADDRESS"));
	}

	@Test
	public void readerThatDoesNotAnswerEndsTheLinkAndReadAsksToConnect() throws Exception {
		View pop = openWindow(true);
		// The reader comes from a broadcast only, not from Readers, and the test expects it not to
		// answer.
		pop.findViewById(R.id.btnDis).performClick();
		found("SS-0404", "00:11:22:33:44:0A");
		ListView list = pop.findViewById(R.id.list_menu);
		shadowOf(list).performItemClick(0);
		LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The loading dialog shows the connecting text while the link is tried.
		assertEquals("努力连接中...", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// Up to 150 steps of 100 ms of both real and looper time, about 15 s, for the connect
		// attempt to give up and close the dialog.
		for (int i = 0; i < 150 && dialog.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertFalse(dialog.isShowing());
		assertEquals("连接断开，请重试", ShadowToast.getTextOfLatestToast());
		pop.findViewById(R.id.btnDk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Without a link, the read button asks to connect first.
		assertEquals("请先连接设备", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void okHandsNoCardToThePluginCallbackAndClosesWindow() {
		openWindow(true);
		final List<String> page = new ArrayList<String>();
		Plugin plugin = new Plugin(new IWadeMobile() {
			public Activity getActivity() {
				return activity;
			}

			public void callback(String result) {
				page.add(result);
			}
		});
		ReadCardPopWindow window = new ReadCardPopWindow(activity, activity.findViewById(R.id.textView), plugin);
		window.showPopMenu();
		PopupWindow pop = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Nothing has been read, so OK sends ret_code 0 alone through the plugin callback and
		// closes the window.
		pop.getContentView().findViewById(R.id.OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		assertEquals("[{\"ret_code\":0}]", page.toString());
	}
}
