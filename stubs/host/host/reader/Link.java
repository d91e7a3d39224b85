// Stand-in for the RFCOMM link between the phone and a reader: the byte streams the app gets from
// its BluetoothSocket, and the reader's ends of them. Unlike java.io pipes it does not tie either
// end to the thread that last used it; closing it makes the app's reads and writes fail.
package host.reader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class Link {
    private byte[] up = new byte[256], down = new byte[2048];   // app to reader, reader to app
    private int upLen, downLen;
    private boolean closed, served;
    private final Closeable socket;

    Link(Closeable socket) {
        this.socket = socket;
    }

    final InputStream appIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (Link.this) {
                while (downLen == 0 && !closed && served && len > 0)
                    waitHere();
                check();
                int n = Math.min(len, downLen);
                System.arraycopy(down, 0, b, off, n);
                System.arraycopy(down, n, down, 0, downLen -= n);
                return n;
            }
        }

        @Override
        public int available() throws IOException {
            synchronized (Link.this) {
                check();
                return downLen;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    };

    final OutputStream appOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (Link.this) {
                check();
                if (upLen + len > up.length)
                    up = Arrays.copyOf(up, Math.max(up.length * 2, upLen + len));
                System.arraycopy(b, off, up, upLen, len);
                upLen += len;
                Link.this.notifyAll();
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    };

    /** As a socket's streams: usable only while connected. */
    private void check() throws IOException {
        if (closed || !served)
            throw new IOException(closed ? "socket closed" : "socket not connected");
    }

    private void waitHere() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException();
        }
    }

    /** True once only: the reader that serves this link. */
    synchronized boolean claim() {
        boolean first = !served;
        served = true;
        return first;
    }

    /** Reader side: waits for what the app wrote; null once the link is closed. */
    synchronized byte[] take() {
        while (upLen == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (closed)
            return null;
        byte[] b = Arrays.copyOf(up, upLen);
        upLen = 0;
        return b;
    }

    /** Reader side: bytes the app will read. */
    synchronized void send(byte[] b) {
        if (closed)
            return;
        if (downLen + b.length > down.length)
            down = Arrays.copyOf(down, Math.max(down.length * 2, downLen + b.length));
        System.arraycopy(b, 0, down, downLen, b.length);
        downLen += b.length;
        notifyAll();
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    synchronized boolean isClosed() {
        return closed;
    }
}
