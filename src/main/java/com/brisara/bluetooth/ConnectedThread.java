/*
 * Owns the connected socket. run reads up to 120 bytes at a time and feeds them to one of two
 * frame parsers, chosen per read by BtReaderClient.isReadCard. Each parser is a byte-at-a-time
 * state machine whose position is bt.parseState, shared with BT so rcvTimeHandle can reset it.
 * Accepted bytes are copied into a 1500-byte buffer, and a complete frame goes to
 * bt.callBack.onReadData as a copy. write and writeWithoutNotify send raw bytes, write also arming
 * the receive timeout; any IOException is reported through bt.connectionLost, and a read failure
 * also ends the thread.
 */
package com.brisara.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.brisara.client.BtReaderClient;
import com.brisara.client.BtUnicomProto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class ConnectedThread extends Thread {

    private final BluetoothSocket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Frame being assembled; only the bytes below bt.parseState are valid, and a frame that would
     * pass 1500 bytes is dropped.
     */
    private byte buffer[];
    /**
     * Body bytes still expected, taken from the frame's length field.
     */
    private int remaining;
    /**
     * Running XOR checksum for handleData; handleUnicomData only zeroes it.
     */
    private int checksum;
    final BT bt;
    private final int zeroValue = 0;
    private final int oneValue = 1;
    /**
     * In handleData, the byte last accepted at position 2 while escapeFlag is 1; a frame that
     * repeats it there is refused.
     */
    private byte headerByte = 85;
    /**
     * Set from position 1 in handleData (0 after 0xA5, 1 after 0x55) and overwritten with position
     * 13 by handleUnicomData.
     */
    private int escapeFlag;
    /**
     * Total bytes received since this thread was built; used only in logging.
     */
    int receivedCount;

    public ConnectedThread(BT bt, BluetoothSocket bluetoothsocket) {
        super();
        buffer = new byte[1500];
        remaining = 0;
        checksum = 0;
        escapeFlag = 1;
        receivedCount = 0;
        this.bt = bt;
        socket = bluetoothsocket;
        // Starts each new connection's parser at a frame boundary.
        bt.parseState = 0;
        InputStream inputstream = null;
        OutputStream outputstream = null;

        try {
            inputstream = bluetoothsocket.getInputStream();
            outputstream = bluetoothsocket.getOutputStream();
        } catch (IOException ioexception) {
        }
        // Both stay null if getting the streams threw.
        input = inputstream;
        output = outputstream;
    }

    public void cancel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ioexception) {
        }
    }

    public void write(byte data[]) {
        try {
            // Arms 60 rcvTimeHandle ticks in which a reply must keep arriving before a partial
            // frame is dropped.
            bt.timeoutCounter = 60;
            output.write(data);
        } catch (IOException ioexception) {
            bt.connectionLost();
        }
    }

    // Feeds bytes into the frame parser; bt.parseState is the write index into buffer.
    public boolean handleData(byte data[], int size) {
        // Reports whether the last byte of this chunk was kept in a frame; it is false after a
        // reset or a finished frame.
        boolean flag = true;
        bt.timeoutCounter = 60;
        receivedCount = receivedCount + size;
        Log.d("ReaderClient", "收到数据总长度:HandleBTData len=" + receivedCount);
        for (int i = 0; i < size; i++) {
            switch (bt.parseState) {
                case 0:
                    // Position 0 must be 0xA5 (165); any other byte is skipped without being
                    // stored.
                    if ((data[i] & 0xff) != 165) {
                        flag = false;
                        bt.parseState = 0;
                    } else {
                        flag = true;
                    }
                    break;

                case 1:
                    // Position 1 must be 0xA5 or 0x55, and only 0x55 turns on the repeat check at
                    // position 2.
                    if ((data[i] & 0xff) == 165 || (data[i] & 0xff) == 85) {
                        if ((data[i] & 0xff) == 165) {
                            flag = true;
                            escapeFlag = 0;
                        } else {
                            flag = true;
                            escapeFlag = 1;
                        }
                    } else {
                        flag = false;
                        bt.parseState = 0;
                    }
                    break;

                case 2:
                    if (escapeFlag == 1) {
                        if (headerByte != data[i]) {
                            flag = true;
                            headerByte = data[i];
                        } else {
                            flag = false;
                            bt.parseState = 0;
                        }
                        // The checksum starts from the position 2 byte and is XORed with every
                        // later byte up to the end of the body.
                        checksum = data[i] & 0xff;
                    } else {
                        flag = true;
                        checksum = data[i] & 0xff;
                    }
                    break;

                case 3:
                    checksum = checksum ^ data[i] & 0xff;
                    if ((data[i] & 0xff) == 48 || (data[i] & 0xff) == 89) {
                        flag = true;
                    } else {
                        flag = true;
                    }
                    break;

                case 4:
                    flag = true;
                    // Positions 4 and 5 are the body length, high byte first: 0x01 then 0x02 gives
                    // remaining 258.
                    remaining = data[i] & 0xff;
                    checksum = checksum ^ data[i] & 0xff;
                    break;

                case 5:
                    flag = true;
                    remaining = (remaining << 8) + (data[i] & 0xff);
                    checksum = checksum ^ data[i] & 0xff;
                    break;

                default:
                    // Once remaining reaches 0, the current byte is the checksum and is compared,
                    // not folded in. With length 0x00 0x02, positions 6 and 7 are body, position 8
                    // is the checksum, and the delivered copy holds positions 0 to 7.
                    if (remaining <= 0) {
                        flag = false;
                        if (checksum == (data[i] & 0xff)) {
                            if (bt.callBack != null)
                                bt.callBack.onReadData(Arrays.copyOf(buffer, bt.parseState));
                        } else {
                            Log.d("ReaderClient", "HandleBTData checksum error!!!");
                        }
                    } else {
                        flag = true;
                        remaining = remaining - 1;
                        checksum = checksum ^ data[i] & 0xff;
                    }
                    break;
            }
            // A byte is stored only if its step accepted it and room remains; otherwise the parser
            // restarts at 0, and the refused byte is not retried as a new frame start.
            if (flag && bt.parseState < buffer.length) {
                buffer[bt.parseState++] = data[i];
            } else {
                flag = false;
                bt.parseState = 0;
            }
        }

        return flag;
    }

    public void writeWithoutNotify(byte data_byte[]) {
        try {
            output.write(data_byte);
        } catch (IOException ioexception) {
            bt.connectionLost();
        }
    }

    public boolean isConnected() {
        return false;
    }

    // Parser for frames that start with eight 0x55 bytes followed by 0x04.
    public boolean handleUnicomData(byte data[], int size) {
        boolean flag = true;
        bt.timeoutCounter = 60;
        receivedCount = receivedCount + size;
        Log.d("ReaderClient", "HandleBTData len=" + receivedCount);
        for (int i = 0; i < size; i++) {
            switch (bt.parseState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Positions 0 to 7 must each be 0x55; a wrong byte restarts the search.
                    if ((data[i] & 0xff) != 85) {
                        flag = false;
                        bt.parseState = 0;
                    } else {
                        flag = true;
                    }
                    break;

                case 8:
                    // The checksum field is reset here but never updated;
                    // BtUnicomProto.is_checksum_ok checks the buffer instead.
                    checksum = 0;
                    if ((data[i] & 0xff) != 4) {
                        flag = false;
                        bt.parseState = 0;
                    } else {
                        flag = true;
                    }
                    break;

                case 9:
                    flag = true;
                    // Positions 9 and 10 give the length, low byte first: 0x05 then 0x00 gives 5.
                    remaining = data[i] & 0xff;
                    break;

                case 10:
                    flag = true;
                    remaining = remaining + (data[i] << 8);
                    break;

                // Position 13 goes into escapeFlag and still counts against remaining, as do
                // positions 11, 12 and onward in the default branch. With remaining 5, positions
                // 11 to 15 count it down and position 16 ends the frame, delivering 16 bytes.
                case 13:
                    flag = true;
                    escapeFlag = data[i] & 0xff;
                    remaining = remaining - 1;
                    break;

                case 11:
                default:
                    if (remaining <= 0) {
                        flag = false;
                        // is_checksum_ok is given the whole 1500-byte buffer, not a copy cut to
                        // this frame's length.
                        if (BtUnicomProto.is_checksum_ok(buffer)) {
                            if (bt.callBack != null)
                                bt.callBack.onReadData(Arrays.copyOf(buffer, bt.parseState));
                        } else {
                            Log.e("ReaderClient", "HandleBTData checksum error!!!");
                        }
                    } else {
                        flag = true;
                        remaining = remaining - 1;
                    }
                    break;
            }
            if (flag && bt.parseState < buffer.length) {
                buffer[bt.parseState++] = data[i];
            } else {
                flag = false;
                bt.parseState = 0;
            }
        }

        return flag;
    }

    @Override
    public void run() {
        // One read yields at most 120 bytes; a frame may span several reads, which works because
        // parseState persists between calls.
        byte read_data[] = new byte[120];
        while (true) {
            Arrays.fill(read_data, (byte) 0);
            try {
                if (input != null) {
                    int size = input.read(read_data);
                    if (size > 0) {
                        try {
                            // The flag is read per chunk, so if it changes mid-frame, the rest of
                            // that frame goes to the other parser with the same parseState.
                            if (BtReaderClient.isReadCard) {
                                handleUnicomData(read_data, size);
                            } else {
                                handleData(read_data, size);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException ioexception) {
                // Any read failure, including the one caused by cancel closing the socket, reports
                // the loss and ends the thread.
                bt.connectionLost();
                return;
            }
        }
    }
}
