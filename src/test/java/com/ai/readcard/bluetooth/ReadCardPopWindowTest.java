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

import com.ai.dialog.LoadingDialog;
import com.jalnovia.jkyxpt.R;
import com.jalnovia.sdipu.jkyxpt.popactivity;
import com.wade.mobile.frame.IWadeMobile;
import com.wade.mobile.frame.plugin.Plugin;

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
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTitlelessScreenAndTapOpensReaderWindow() {
		View pop = openWindow(true);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotNull(activity.findViewById(R.id.webview));
		assertNotNull(pop.findViewById(R.id.btnDis));
		assertEquals(View.INVISIBLE, pop.findViewById(R.id.OK).getVisibility());
	}

	@Test
	public void searchWithBluetoothOffAsksToSwitchItOn() {
		View pop = openWindow(false);
		pop.findViewById(R.id.btnDis).performClick();
		assertEquals("请先开启蓝牙", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discoveryListsReadersOncePerNameAndSkipsOthers() {
		View pop = openWindow(true);
		pop.findViewById(R.id.btnDis).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		found("SS-0001", "00:11:22:33:44:01");
		found("ss-0001", "00:11:22:33:44:02");
		found("SS-0001", "00:11:22:33:44:03");
		found("KT", "00:11:22:33:44:04");
		found("PHONE", "00:11:22:33:44:05");
		found("kt7", "00:11:22:33:44:06");
		found("ST-9", "00:11:22:33:44:07");
		ListView list = pop.findViewById(R.id.list_menu);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("SS-0001", list.getAdapter().getItem(0));
		assertEquals("ss-0001", list.getAdapter().getItem(1));
		assertEquals("kt7", list.getAdapter().getItem(2));
		assertEquals("ST-9", list.getAdapter().getItem(3));
	}

	@Test
	public void readerThatDoesNotAnswerEndsTheLinkAndReadAsksToConnect() throws Exception {
		View pop = openWindow(true);
		pop.findViewById(R.id.btnDis).performClick();
		found("SS-0404", "00:11:22:33:44:0A");
		ListView list = pop.findViewById(R.id.list_menu);
		shadowOf(list).performItemClick(0);
		LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("努力连接中...", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		for (int i = 0; i < 150 && dialog.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertFalse(dialog.isShowing());
		assertEquals("连接断开，请重试", ShadowToast.getTextOfLatestToast());
		pop.findViewById(R.id.btnDk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		pop.getContentView().findViewById(R.id.OK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pop.isShowing());
		assertEquals("[{\"ret_code\":0}]", page.toString());
	}
}
