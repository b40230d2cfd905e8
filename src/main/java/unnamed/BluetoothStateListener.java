package unnamed;

/**
 * Told by BluetoothConnectionReceiver when a Bluetooth device connects or disconnects, such as the
 * band rebooting after a firmware update.
 */
public interface BluetoothStateListener {

    /** A device connected (ACL_CONNECTED). */
    void onConnected();

    /** A device disconnected (ACL_DISCONNECTED). */
    void onDisconnected();
}
