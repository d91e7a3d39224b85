// Robolectric hook (host side) standing in for the phone's Bluetooth stack towards a reader: it
// names a device after the reader at its address, hands out a new RFCOMM socket per call bound
// to that address, and bonds with a reader in reach.
package host.reader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected String getName() {
        ReaderDevice r = Readers.at(device.getAddress());
        return r != null ? r.name : super.getName();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return bind(reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid));
    }

    /** Unlike Robolectric's, which shares one socket among all devices, a new socket per call. */
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return bind(reflector(DeviceReflector.class, device).createRfcommSocketToServiceRecord(uuid));
    }

    private BluetoothSocket bind(BluetoothSocket socket) {
        Object s = Shadow.extract(socket);
        if (s instanceof ShadowReaderSocket)
            ((ShadowReaderSocket) s).address = device.getAddress();
        return socket;
    }

    /** With a switched-on reader at this address: bonded at once, and the change is broadcast. */
    @Implementation
    @Override
    protected boolean createBond() {
        ReaderDevice r = Readers.at(device.getAddress());
        if (r == null || !r.isOn())
            return super.createBond();
        // Bonding finishes at once here: the state goes straight from BOND_NONE to BOND_BONDED
        // with one broadcast. Android's createBond returns before pairing is done and passes
        // through BOND_BONDING, broadcasting each change.
        setBondState(BluetoothDevice.BOND_BONDED);
        Intent i = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        i.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        i.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        return true;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;

        @Direct
        BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
