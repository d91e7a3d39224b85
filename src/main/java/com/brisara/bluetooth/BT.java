/*
 * Keeps the single Bluetooth session for the reader client. The one shared instance from
 * getInstance holds the adapter, the connection state and up to three worker threads. start resets
 * to STATE_NONE and launches an AcceptThread; connect launches a ConnectThread for a chosen
 * device; connected replaces all workers with a ConnectedThread that reads and writes the socket.
 * The workers read and write the package-private fields directly (state, parseState,
 * timeoutCounter), so these change both from the synchronized methods here and from those threads.
 * Listeners hear of changes through Handler messages and the IBtCallback.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.brisara.client.BtReaderClient;

public class BT {
    Handler handler;
    /**
     * Shared with ConnectedThread as the write position in its frame buffer; 0 means waiting for
     * the start of a new frame.
     */
    int parseState;
    int state;
    /**
     * Set to 60 on each write and on each received chunk, then counted down by rcvTimeHandle;
     * reaching 0 drops any partly parsed frame.
     */
    int timeoutCounter;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_NONE = 0;
    // Handler codes as Value gives them; MESSAGE_STATE_CHANGE carries the new state in arg1.
    public static final int MESSAGE_CONNECTING = 1;
    public static final int MESSAGE_STATE_CHANGE = 2;
    public static final int MESSAGE_DATA_READ = 3;
    public static final int MESSAGE_CONNECT_FAILED = 4;
    Context context;
    BluetoothAdapter adapter;
    private AcceptThread acceptThread;
    ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Filled from Build.VERSION.SDK when an AcceptThread is built; 0 until then.
     */
    Integer sdkVersion;

    private BT() {
        acceptThread = null;
        connectThread = null;
        connectedThread = null;
        adapter = null;
        timeoutCounter = 0;
        parseState = 0;
        sdkVersion = 0;
        callBack = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        state = STATE_NONE;
    }

    /**
     * Called by ConnectThread after a failed connect; it only posts STATE_LISTEN, and
     * ConnectThread itself goes back to listening through start.
     */
    final void connectionFailed() {
        setState(STATE_LISTEN);
    }

    private synchronized void setState(int i) {
        state = i;
        // arg2 is unused and always -1.
        if (handler != null)
            handler.obtainMessage(MESSAGE_STATE_CHANGE, i, -1).sendToTarget();
    }

    /**
     * Called by ConnectedThread when a read or write throws; besides posting the state it tells
     * the callback the link is down.
     */
    final void connectionLost() {
        setState(STATE_LISTEN);
        if (callBack != null)
            callBack.onBtState(false);
    }

    public static BT mBT = null;

    /**
     * Creates the instance lazily; synchronizing on the class stops two first callers from
     * building two instances.
     */
    public static synchronized BT getInstance() {
        if (mBT == null)
            mBT = new BT();
        return mBT;
    }

    public synchronized void connect(BluetoothDevice bluetoothDevice) {
        // Only an attempt still in progress is cancelled; a running AcceptThread keeps listening
        // during the connect.
        if (state == STATE_CONNECTING && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        setState(STATE_CONNECTING);
        connectThread = new ConnectThread(this, bluetoothDevice);
        connectThread.start();
    }

    /**
     * Called by ConnectThread on success and by AcceptThread for an accepted socket. It closes
     * every other worker so only the new ConnectedThread owns a socket, and it leaves state
     * unchanged.
     */
    public synchronized void connected(BluetoothSocket bluetoothSocket,
                                       BluetoothDevice bluetoothdevice) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // Closing the server socket makes AcceptThread's blocked accept throw, so that thread
        // ends.
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new ConnectedThread(this, bluetoothSocket);
        connectedThread.start();
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isBTConnected() {
        if (connectedThread != null) {
            if (connectedThread.isConnected() == true) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    // Counts down the receive timeout and resets the frame parser when it runs out.
    public void rcvTimeHandle() {
        // A counter already at 0 stays there, so calls while idle do nothing; after a read sets it
        // to 60, the 60th call resets parseState.
        if (timeoutCounter != 0) {
            timeoutCounter--;
            if (timeoutCounter == 0) {
                parseState = 0;
            }
        }
    }

    public void setCallBack(IBtCallback ibtcallback) {
        callBack = ibtcallback;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Also used to go back to listening after a failed connect. An existing AcceptThread is kept,
     * not replaced, so a still-running listener is not doubled.
     */
    public synchronized void start() {
        setState(STATE_NONE);
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread == null) {
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
    }

    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        // The client's flag decides whether a disconnect is reported; state is written directly
        // here, so no handler message is posted.
        if (BtReaderClient.is_bt_connect) {
            state = STATE_NONE;
            BtReaderClient.clientCallback.onBtState(false);
            BtReaderClient.is_bt_connect = false;
        }
    }

    /**
     * Takes the worker reference under the lock but writes outside it, so a slow socket write does
     * not block BT's other methods. It does nothing unless the state is STATE_CONNECTED.
     */
    public void write(byte[] data) {
        ConnectedThread connectedthread;
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return;
            connectedthread = connectedThread;
        }
        if (connectedthread != null) {
            connectedthread.write(data);
        }
    }

    /**
     * Same as write, but leaves timeoutCounter alone, so no receive timeout is armed.
     */
    public void writeNoNotify(byte[] data) {
        ConnectedThread connectedthread;
        synchronized (this) {
            if (state != STATE_CONNECTED)
                return;
            connectedthread = connectedThread;
        }
        if (connectedthread != null) {
            connectedthread.writeWithoutNotify(data);
        }
    }

    IBtCallback callBack;

    public interface IBtCallback {
        void onBtState(boolean is_connect);

        void onReadData(byte[] data);
    }

}
