/*
 * Tells whether Bluetooth can be used by asking JSR-82 for the local device, which throws
 * BluetoothStateException when it cannot.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

public final class BtConnection {
    /** True when the phone's Bluetooth can be used. */
    public static boolean isBluetoothAvailable() {
        try {
            LocalDevice.getLocalDevice();
            return true;
        } catch (BluetoothStateException e) {
            return false;
        }
    }
}
