/*
 * Starts Bluetooth bonding through a reflected createBond call.
 */
package com.brisara.client;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bluetooth calls made through reflection.
 */
public class ClsUtils {
	/**
	 * Calls createBond on btDevice through btClass; returns whether bonding started.
	 */
	public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		// The Boolean result is unboxed; a failed lookup or call throws to the caller.
		return (Boolean) createBondMethod.invoke(btDevice);
	}
}
