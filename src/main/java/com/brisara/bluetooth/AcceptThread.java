package com.brisara.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

class AcceptThread extends Thread {

    private final BluetoothServerSocket serverSocket;
    final BT bt;

    public AcceptThread(BT bt_) {
        super();
        bt = bt_;
        bt_.sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        BluetoothServerSocket Socket = null;
        try {
            if (bt_.context != null && bt_.handler != null) {
                if (bt_.sdkVersion <= 10)
                    Socket = bt.adapter.listenUsingRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                else
                    Socket = bt.adapter.listenUsingInsecureRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } else {
                if (bt_.sdkVersion <= 10)
                    Socket = bt.adapter.listenUsingRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                else
                    Socket = bt.adapter.listenUsingInsecureRfcommWithServiceRecord("BtReader", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            }
        } catch (IOException ioexception) {
        }
        serverSocket = Socket;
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
        for (; bt.state != 3; ) {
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
                synchronized (bt) {
                    switch (bt.state) {
                        default:
                            break;

                        case 0: // '\0'
                        case 3: // '\003'
                            try {
                                bluetoothsocket.close();
                            } catch (IOException ioexception2) {
                            }
                            break;

                        case 1: // '\001'
                        case 2: // '\002'
                            bt.connected(bluetoothsocket, bluetoothsocket.getRemoteDevice());
                            break;
                    }
                }
            }
        }

    }
}
