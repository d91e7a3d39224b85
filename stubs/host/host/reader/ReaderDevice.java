// Stand-in for a Bluetooth ID-card reader (the SS, KT and ST kinds the app drives), which this
// machine lacks. Given a card, it answers over every RFCOMM link the app opens to its address:
// Unicom frames (check, card read), Telecom frames (random, key, encrypted read), KT frames
// (device check, encrypted read, ids, random, modify) and the raw card-read command. Every reply
// is computed from its card, its settings and the request.
package host.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReaderDevice {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] UNICOM = {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x04};
    private static final byte[] KT = {(byte) 0xA5, (byte) 0xA5};
    private static final byte[] RAW = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte[] TELECOM = {0x53, 0x44, 0x73, 0x45, 0x73};   // "SDsES"

    final String name, address;
    final int rssi;
    private final boolean kt;
    private volatile Card card;
    private volatile boolean on = true;
    private volatile byte[] key = new byte[24];
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private int seq;
    public volatile String softVer = "V1.0.3", hardVer = "HW2.1";
    public volatile int majorId, minorId;

    /** The kind follows the name's first two letters: KT answers the Unicom check with a KT frame. */
    public ReaderDevice(String name, String address, int rssi, Card card) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.card = card;
        kt = name.regionMatches(true, 0, "KT", 0, 2);
        RANDOM.nextBytes(key);
    }

    public String name() {
        return name;
    }

    public boolean isOn() {
        return on;
    }

    /** Switched off it takes no new link and answers nothing, also on open links. */
    public void setOn(boolean on) {
        this.on = on;
    }

    public void setCard(Card c) {
        card = c;
    }

    public byte[] key() {
        return key.clone();
    }

    public void setKey(byte[] k) {
        if (k.length != 24)
            throw new IllegalArgumentException("3DES key is 24 bytes");
        key = k.clone();
    }

    /** Found by discovery: ACTION_FOUND with the device (its name set), its name and RSSI. */
    public void announce(Context ctx) {
        if (!on)
            return;
        BluetoothDevice dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(dev)).setName(name);
        Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
        i.putExtra(BluetoothDevice.EXTRA_NAME, name);
        i.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        ctx.sendBroadcast(i);
    }

    /** A card was laid on the reader: it sends the raw record on its open links. */
    public void putCard() {
        Card c = card;
        if (on && c != null)
            for (Link l : links)
                l.send(c.record());
    }

    /** Takes a link the app connected; one thread reads and answers it until it closes. */
    void serve(Link link) {
        if (!link.claim())
            return;
        links.add(link);
        Thread t = new Thread(() -> {
            byte[] in = new byte[0];
            for (byte[] got; (got = link.take()) != null; ) {
                if (!on)
                    continue;
                in = concat(in, got);
                for (int n; in.length > 0 && (n = frameLength(in)) != 0; in = Arrays.copyOfRange(in, Math.abs(n), in.length)) {
                    byte[] reply = null;
                    try {
                        reply = n > 0 ? answer(Arrays.copyOf(in, n)) : null;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    if (reply != null)
                        link.send(reply);
                }
            }
            links.remove(link);
        }, "reader " + name);
        t.setDaemon(true);
        t.start();
    }

    /** Closes every link, as when the reader goes away. */
    void drop() {
        for (Link l : links)
            l.close();
    }

    /** Length of the complete frame at the start, 0 while more bytes are needed, -1 to skip a byte. */
    private static int frameLength(byte[] b) {
        int at, add, min;   // where its length field is, bytes besides that length, least length
        if (starts(b, UNICOM)) {
            at = 9; add = 12; min = 5;
        } else if (starts(b, KT)) {
            at = 4; add = 7; min = 0;
        } else if (starts(b, RAW)) {
            at = 5; add = 7; min = 1;
        } else if (starts(b, TELECOM)) {
            at = 5; add = 8; min = 2;
        } else
            return -1;
        if (b.length < at + 2)
            return 0;
        int len = at == 9 ? (b[9] & 0xff) | (b[10] & 0xff) << 8 : (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
        if (len < min || len + add > 4096)
            return -1;
        return b.length < len + add ? 0 : len + add;
    }

    /** True when b starts with head, or with a part of it while b is shorter. */
    private static boolean starts(byte[] b, byte[] head) {
        for (int i = 0; i < head.length && i < b.length; i++)
            if (b[i] != head[i])
                return false;
        return true;
    }

    private byte[] answer(byte[] f) {
        Card c = card;
        int n = f.length;
        if (f[0] == 0x55) {
            if (crc16(f, 9, n - 12) != ((f[n - 3] & 0xff) | (f[n - 2] & 0xff) << 8) || f[n - 1] != 0x06)
                return null;
            if (f[12] == 0x00 && f[13] == 0x01 && n == 18 && f[14] == 0x53)
                return kt ? ktFrame(seq++, 0x01, new byte[]{0x00, 0x35}) : unicom(new byte[]{0});
            if (f[12] == 0x0A && f[13] == 0x04)
                return c == null ? unicom(new byte[]{(byte) 0x80}) : unicom(concat(new byte[]{0}, c.record()));
            return unicom(new byte[]{0x01});
        }
        if (f[0] == (byte) 0xA5) {
            if (xor(f, 2, n - 1) != f[n - 1])
                return null;
            byte[] body = Arrays.copyOfRange(f, 6, n - 1);
            switch (f[3]) {
                case 0x10: // device check: what was sent, soft and hard version, RSSI
                    byte[] sent = Arrays.copyOf(body, Math.min(body.length, 255));
                    return ktFrame(f[2], 0x10, concat(new byte[]{(byte) sent.length}, sent, counted(softVer),
                            counted(hardVer), new byte[]{(byte) rssi}));
                case 0x59: // card record, 3DES-encrypted with the current key
                    return ktFrame(f[2], 0x59, c == null ? new byte[]{(byte) 0x80} : encrypted(c));
                case 'W':
                    int ma = majorId, mi = minorId;
                    return ktFrame(f[2], 'W', new byte[]{0, (byte) ma, (byte) (ma >> 8), (byte) mi, (byte) (mi >> 8)});
                case 'X':
                    return ktFrame(f[2], 'X', concat(new byte[]{0}, random(8)));
                case 0x54:
                    if (body.length != 24)
                        return ktFrame(f[2], 0x54, new byte[]{1});
                    key = body;
                    return ktFrame(f[2], 0x54, new byte[]{0});
                case 0x55:
                case 0x56:
                    if (body.length < 2)
                        return ktFrame(f[2], f[3], new byte[]{1});
                    int id = (body[0] & 0xff) | (body[1] & 0xff) << 8;
                    if (f[3] == 0x55)
                        majorId = id;
                    else
                        minorId = id;
                    return ktFrame(f[2], f[3], new byte[]{0});
                default:
                    return null;
            }
        }
        if (f[0] == (byte) 0xAA) {  // raw command: AA AA AA 96 69 len cmd para check
            if (xor(f, 5, n - 1) != f[n - 1])
                return null;
            if (n == 10 && f[7] == 0x30 && f[8] == 0x01)
                return c == null ? raw((byte) 0x80) : c.record();
            return raw((byte) 0x41);
        }
        // Telecom: SDsES, length, command, data, LRC; replies carry status 90 00 when done
        if (xor(f, 5, n - 1) != f[n - 1])
            return null;
        int cmd = (f[7] & 0xff) << 8 | (f[8] & 0xff);
        byte[] data = Arrays.copyOfRange(f, 9, n - 1);
        if (cmd == 1)
            return telecom(0x9000, random(24));
        if (cmd == 2) {
            if (data.length != 24)
                return telecom(0x6A80, new byte[0]);
            key = data;
            return telecom(0x9000, new byte[0]);
        }
        if (cmd == 3)
            return c == null ? telecom(0x6F00, new byte[0]) : telecom(0x9000, encrypted(c));
        return telecom(0x6D00, new byte[0]);
    }

    /** The record and one pad byte (1296 bytes), 3DES/ECB under the current key. */
    private byte[] encrypted(Card c) {
        try {
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return des.doFinal(Arrays.copyOf(c.record(), 1296));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unicom(byte[] data) {
        int len = data.length + 5;
        byte[] f = concat(UNICOM, new byte[]{(byte) len, (byte) (len >> 8), 0, 0, 0}, data, new byte[3]);
        int crc = crc16(f, 9, len);
        f[f.length - 3] = (byte) crc;
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = 0x06;
        return f;
    }

    private static byte[] ktFrame(int seq, int cmd, byte[] body) {
        byte[] f = concat(KT, new byte[]{(byte) seq, (byte) cmd, (byte) (body.length >> 8), (byte) body.length}, body, new byte[1]);
        f[f.length - 1] = xor(f, 2, f.length - 1);
        return f;
    }

    private static byte[] telecom(int status, byte[] data) {
        int len = data.length + 2;
        byte[] f = concat(TELECOM, new byte[]{(byte) (len >> 8), (byte) len, (byte) (status >> 8), (byte) status}, data, new byte[1]);
        f[f.length - 1] = xor(f, 5, f.length - 1);
        return f;
    }

    /** A short raw reply: AA AA AA 96 69, length 4, status 00 00 code, check byte. */
    private static byte[] raw(byte code) {
        byte[] f = concat(RAW, new byte[]{0, 4, 0, 0, code, 0});
        f[9] = xor(f, 5, 9);
        return f;
    }

    /** CRC-16, polynomial 0x1021, starting from 0, most significant bit first. */
    private static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++)
            x ^= b[i];
        return x;
    }

    private static byte[] counted(String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return concat(new byte[]{(byte) b.length}, b);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts)
            o.write(p, 0, p.length);
        return o.toByteArray();
    }
}
