/*
 * Broadcast receiver that forwards each ACTION_FOUND device and its RSSI to a single settable
 * callback.
 */
package com.brisara.client;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes each device that discovery finds, with its signal strength, to the callback.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
	public interface IFoundCallback {
		void onFound(BluetoothDevice dev, short rssi);
	}

	/**
	 * Replaced by each setCallback call; null stops forwarding.
	 */
	private IFoundCallback callback;

	public void setCallback(IFoundCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are dropped, and so are devices found before a callback is set.
		if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()) && callback != null) {
			BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Short.MIN_VALUE marks a missing RSSI extra.
			callback.onFound(dev, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
		}
	}
}
