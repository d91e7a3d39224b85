/*
 * Makes an outgoing RFCOMM connection to one device and, on success, passes the socket to
 * BT.connected. The constructor creates the socket on the fixed service UUID: secure when
 * bt.sdkVersion is 10 or below, insecure above. run cancels discovery, blocks in connect, marks BT
 * connected, tells the client, then clears BT's reference to this thread. On an IOException it
 * reports failure, closes the socket and calls bt.start to return to listening. cancel closes the
 * socket from another thread, which makes a blocked connect throw.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.brisara.client.BtReaderClient;

import java.io.IOException;
import java.util.UUID;

class ConnectThread extends Thread {

    private final BluetoothDevice device;
    final BT bt;
    /**
     * Not final because run creates it when the constructor could not.
     */
    private BluetoothSocket socket;

    public ConnectThread(BT bt, BluetoothDevice bluetoothdevice) {
        super();
        socket = null;
        this.bt = bt;
        device = bluetoothdevice;

        try {
            if (bt.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            else
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cancel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ioexception) {
        }
    }

    @Override
    public void run() {
        setName("ConnectThread");
        bt.adapter.cancelDiscovery();
        try {
            if (socket == null) {
                try {
                    if (device == null)
                        return;
                    Log.i("", "bbbbb");
                    if (bt.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    else
                        socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Nothing was connected, so no link is handed on; a later connect tries again.
                return;
            } else {
                Log.i("", "ccccc");
                // Blocks until the remote side accepts or the attempt fails.
                socket.connect();
                bt.state = BT.STATE_CONNECTED;
                BtReaderClient.clientCallback.onBtState(true);
                BtReaderClient.is_bt_connect = true;
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            // Posts STATE_LISTEN first; the start below then posts STATE_NONE and makes sure an
            // AcceptThread exists.
            bt.connectionFailed();
            try {
                socket.close();
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();
            }
            bt.start();
            return;
        }
        // Cleared under BT's lock so that connected does not cancel this thread, which would close
        // the very socket being handed over.
        synchronized (bt) {
            bt.connectThread = null;
        }
        bt.connected(socket, device);
    }
}
