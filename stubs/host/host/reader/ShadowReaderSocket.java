// Robolectric hook (host side) standing in for an RFCOMM socket to a reader: connect() reaches
// the switched-on reader at the socket's address, or fails as a real connect does, and the
// socket's streams are the link that reader serves.
package host.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    volatile String address;
    private Link link;

    private synchronized Link link() {
        if (link == null)
            link = new Link(() -> socket.close());
        return link;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        ReaderDevice r = Readers.at(address);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This fails at once here, whereas Android's connect blocks until the attempt times out
        // before it throws.
        if (r == null || !r.isOn() || adapter == null || !adapter.isEnabled())
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        super.connect();
        r.serve(link());
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link().appIn;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link().appOut;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        link().close();
    }
}
