/*
 * Listens for one incoming RFCOMM connection on behalf of BT and passes the accepted socket to
 * BT.connected. The constructor opens the server socket once, on the fixed service UUID under the
 * name "BtReader": secure on API level 10 and below, insecure above. run loops on accept until
 * BT's shared state becomes STATE_CONNECTED or the server socket is gone. cancel closes the server
 * socket, so a blocked accept throws and the thread ends.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

class AcceptThread extends Thread {

    private final BluetoothServerSocket serverSocket;
    final BT bt;

    public AcceptThread(BT bt) {
        super();
        this.bt = bt;
        // This is the only place sdkVersion is filled in. If no AcceptThread has been built, it
        // stays 0 and ConnectThread always takes the secure-socket branch.
        bt.sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        BluetoothServerSocket tmp = null;
        try {
            if (bt.context != null && bt.handler != null) {
                if (bt.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
                    tmp = bt.adapter.listenUsingRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                else
                    tmp = bt.adapter.listenUsingInsecureRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } else {
                if (bt.sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1)
                    tmp = bt.adapter.listenUsingRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                else
                    tmp = bt.adapter.listenUsingInsecureRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
        } catch (IOException ioexception) {
        }
        // Stays null if listening threw, and run then exits on its first pass.
        serverSocket = tmp;
    }

    public void cancel() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ioexception) {
        }
    }

    @Override
    public void run() {
        setName("AcceptThread");
        while (bt.state != BT.STATE_CONNECTED) {
            BluetoothServerSocket serversocket = serverSocket;
            if (serversocket == null)
                break;
            BluetoothSocket bluetoothsocket = null;

            try {
                bluetoothsocket = serversocket.accept();
            } catch (IOException ioexception) {
                return;
            }
            if (bluetoothsocket != null) {
                // Locks bt so that reading state and handing the socket over cannot interleave
                // with BT's synchronized start, stop or connect.
                synchronized (bt) {
                    switch (bt.state) {
                        default:
                            break;

                        // With no session wanted, or one already up, the extra incoming socket is
                        // closed and dropped.
                        case BT.STATE_NONE:
                        case BT.STATE_CONNECTED:
                            try {
                                bluetoothsocket.close();
                            } catch (IOException ioexception2) {
                            }
                            break;

                        case BT.STATE_LISTEN:
                        case BT.STATE_CONNECTING:
                            // connected cancels this thread's server socket, so the next accept
                            // throws and run returns.
                            bt.connected(bluetoothsocket, bluetoothsocket.getRemoteDevice());
                            break;
                    }
                }
            }
        }

    }
}
