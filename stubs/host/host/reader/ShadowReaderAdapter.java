// Robolectric hook (host side) standing in for Bluetooth discovery: besides Robolectric's flag,
// it broadcasts discovery started, one ACTION_FOUND per switched-on reader in reach, and
// discovery finished, on the main thread as the system does.
package host.reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowReaderAdapter extends ShadowBluetoothAdapter {

    /** False with Bluetooth off, as on a device; otherwise the broadcasts come on the main looper. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled())
            return false;
        super.startDiscovery();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Context ctx = RuntimeEnvironment.getApplication();
            ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (ReaderDevice d : Readers.all())
                d.announce(ctx);
            ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            main.post(this::finished);
        });
        return true;
    }

    private void finished() {
        super.cancelDiscovery();
    }
}
