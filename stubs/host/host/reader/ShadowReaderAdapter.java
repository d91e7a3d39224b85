// Robolectric hook (host side) standing in for Bluetooth discovery: besides Robolectric's flag,
// it broadcasts discovery started, then, as an inquiry does, one ACTION_FOUND per switched-on
// reader in reach, a second apart in main-looper time until cancelled, and discovery finished.
package host.reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowReaderAdapter extends ShadowBluetoothAdapter {
    /** Looper time between two readers found; whoever waits on discovery advances the clock. */
    public static final long FOUND_GAP_MS = 1000;
    /** Counts inquiries: what an earlier one left queued does nothing once a new one starts. */
    private int inquiry;

    /** False with Bluetooth off, as on a device; otherwise the broadcasts come on the main looper. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled())
            return false;
        super.startDiscovery();
        int mine = ++inquiry;
        Handler main = new Handler(Looper.getMainLooper());
        Context ctx = RuntimeEnvironment.getApplication();
        List<ReaderDevice> inReach = Readers.all();
        main.post(() -> ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        for (int i = 0; i < inReach.size(); i++) {
            ReaderDevice d = inReach.get(i);
            main.postDelayed(() -> {
                if (inquiry == mine && isDiscovering())
                    d.announce(ctx);
            }, (i + 1) * FOUND_GAP_MS);
        }
        // An inquiry that is cancelled early still broadcasts ACTION_DISCOVERY_FINISHED here, at
        // its scheduled time after the last reader's slot. Android sends it when discovery stops.
        main.postDelayed(() -> {
            if (inquiry != mine)
                return;
            ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            main.post(this::finished);
        }, (inReach.size() + 1) * FOUND_GAP_MS);
        return true;
    }

    private void finished() {
        super.cancelDiscovery();
    }
}
