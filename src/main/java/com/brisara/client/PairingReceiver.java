/*
 * Handles the pairing and bond broadcasts that BtReaderClient.isBound registers it for, and writes
 * the results back into that client. A pairing request is answered by calling ClsUtils.createBond
 * on the requesting device. A change to bonded sets client.bonded, and a change to none sets
 * client.pairState to 101.
 */
package com.brisara.client;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PairingReceiver extends BroadcastReceiver {
	final BtReaderClient client;
	
	PairingReceiver(BtReaderClient client) {
		this.client = client;
	}
	
	void handleBondState(Intent intent){
	    BluetoothDevice btDevice;
	    btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    switch(btDevice.getBondState()){
	        case BluetoothDevice.BOND_BONDING:
	            Log.i("", "正在配对");
	            break;
	        case BluetoothDevice.BOND_BONDED:
	            Log.i("", "配对成功");
	            client.bonded = true;
	            break;
	        case BluetoothDevice.BOND_NONE:
	            client.pairState = 101;
	            Log.i("", "取消配对");
	        default:
	            break;
	    }
	}	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// ACTION_FOUND, scan-mode, adapter-state and discovery-finished broadcasts also arrive
		// here; they match neither branch and are ignored.
		if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            try {
                Log.i("", "自动配对");
                ClsUtils.createBond(device.getClass(), device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            Log.i("", "状态改变");
            handleBondState(intent);
        }
	}
	
}
