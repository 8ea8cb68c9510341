/**
 * Receives what BluetoothManager reports: 1 no host found, 2 the link was lost or closed by the
 * peer, 3 the link is up, 4 a game message, 5 Bluetooth is off or unusable.
 */
public interface DataListener {
    /**
     * BluetoothManager passes null data with the codes it raises itself: 1, 2, 3 and 5.
     */
    public void onMessage(int type, byte[] data);
}
