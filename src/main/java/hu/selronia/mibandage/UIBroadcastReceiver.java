/*
 * Tracks whether the paired band is connected and relays Bluetooth events about it to the rest of
 * the app. onReceive rewrites the app's own STATE_CHANGED_STATE_ON/OFF actions into ACL
 * connected/disconnected and tags the intent. It then either passes the intent to the logger's
 * dispatchIntent or runs handleBluetoothIntent directly. handleBluetoothIntent only acts on ACL
 * events whose device address matches the stored band address. It stores each connect or
 * disconnect time in shared preferences and in MiBandSessionState, and isBandConnected later
 * compares those two times. When the adapter switches off while the band counts as connected, it
 * sends a STATE_OFF broadcast back to this receiver, which becomes a disconnect.
 */
package hu.selronia.mibandage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.BandConnection;
import unnamed.PrefsHelper;
import unnamed.MiBandSessionState;

public final class UIBroadcastReceiver extends BroadcastReceiver {

    public static final int DEFAULT_VALUE = 0;;

    /**
     * Compares the last recorded connection and disconnection times of the band.
     * @return true if a connection was recorded and it is not older than the last disconnection
     */
    public static boolean isBandConnected(Context context) {
        SharedPreferences settings = PrefsHelper.getDefaultSharedPreferences(context);
        return wasConnectedAfterLastDisconnect(settings);
    }

    /**
     * A nonzero in-memory time wins over the stored preference. For example, connect 5000 and
     * disconnect 3000 gives true, equal times give true because only a strictly later disconnect
     * counts, and a connect time of 0 gives false.
     */
    public static boolean wasConnectedAfterLastDisconnect(SharedPreferences settings) {
        long lastConnectTime = MiBandSessionState.getLastNotifyTime() != 0
                ? MiBandSessionState.getLastNotifyTime()
                : settings.getLong("pref_mi_band_state_connected_last_time", DEFAULT_VALUE);
        long lastDisconnectTime = MiBandSessionState.getLastSyncTime() != 0
                ? MiBandSessionState.getLastSyncTime()
                : settings.getLong("pref_mi_band_state_disconnected_last_time", DEFAULT_VALUE);
        if (lastConnectTime == 0 || lastConnectTime < lastDisconnectTime) {
            return false;
        }
        return true;
    }

    /**
     * Being static synchronized, calls are serialized, so one event's preference write and session
     * update finish before the next event is handled.
     */
    public static synchronized void handleBluetoothIntent(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        try {
            SharedPreferences settings = PrefsHelper.getDefaultSharedPreferences(context);
            String myMiBandAddress = settings.getString("pref_mi_band_mac_address", null);
            switch (intent.getAction()) {

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    String mi = BandConnection.getDeviceAddress(intent);
                    // With no band address saved, every ACL event is ignored.
                    if (myMiBandAddress == null || !mi.equals(myMiBandAddress)) {
                        return;
                    }

                    switch (intent.getAction()) {
                        case BluetoothDevice.ACTION_ACL_CONNECTED:
                            // The same timestamp goes to preferences and session state, so the
                            // comparison stays consistent even when the session value is 0 and the
                            // stored value is used instead.
                            long timeConnected = System.currentTimeMillis();
                            settings.edit().putLong("pref_mi_band_state_connected_last_time", timeConnected).apply();
                            MiBandSessionState.setLastNotifyTime(timeConnected);
                            // The original intent is re-sent locally so in-app listeners see the
                            // connection change.
                            LocalBroadcastManager.getInstance(MiBandageApp.instance).sendBroadcast(intent);
                            break;

                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            long timeDisconnected = System.currentTimeMillis();
                            settings.edit().putLong("pref_mi_band_state_disconnected_last_time", timeDisconnected).apply();
                            MiBandSessionState.setLastSyncTime(timeDisconnected);

                            // The transfer flag and connection state are cleared before
                            // disconnect(), so a later connection does not start with them set.
                            BandConnection.chunkedTransferEnabled = false;
                            BandConnection.connectionState = null;
                            BandConnection.disconnect();
                            LocalBroadcastManager.getInstance(MiBandageApp.instance).sendBroadcast(intent);
                            break;
                    }
                    break;

                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_REBOOT:
                case "android.intent.action.QUICKBOOT_POWERON":
                    // Boot-related actions only ask AndroidBroadcastReceiver to restart the
                    // service; no connection state changes here.
                    Intent restartIntent = new Intent(context, AndroidBroadcastReceiver.class);
                    restartIntent.setAction("hu.selronia.mibandage.action.SERVICE_RESTART");
                    context.sendBroadcast(restartIntent);
                    break;

                // Bluetooth turned off while the band was last seen connected
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (intent.getExtras() != null &&
                            intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF
                            && myMiBandAddress != null
                            && wasConnectedAfterLastDisconnect(settings)
                    ) {
                        // The extra carries the stored address as a String rather than a
                        // BluetoothDevice. onReceive maps this action to ACL_DISCONNECTED, which
                        // sends it through the disconnect path.
                        Intent stateOffIntent = new Intent(context, UIBroadcastReceiver.class);
                        stateOffIntent.setAction("hu.selronia.mibandage.action.STATE_CHANGED_STATE_OFF");
                        stateOffIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, myMiBandAddress);
                        context.sendBroadcast(stateOffIntent);
                    }
                    break;
            }
        } catch (Exception e) {
            // Errors are logged with the action and swallowed, so the broadcast itself never
            // fails.
            MiBandageApp.logError("UIBroadcastReceiver.onHandleIntent() " + intent.getAction(), e);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Nothing is handled until the application instance exists, because the local relays use
        // MiBandageApp.instance.
        if (MiBandageApp.instance == null) {
            return;
        }

        switch (intent.getAction()) {
            case "hu.selronia.mibandage.action.STATE_CHANGED_STATE_ON":
                intent.setAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                break;
            case "hu.selronia.mibandage.action.STATE_CHANGED_STATE_OFF":
                intent.setAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                break;
        }
        // Every intent gets this tag extra before it is dispatched, whatever its action.
        intent.putExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG", "TAG_UI_ONLINE_INTENT_SERVICE");

        // With a logger available, handling is left to its dispatchIntent. Otherwise the intent is
        // processed right here, on the receiver's thread.
        if (MiBandageApp.getLogger() != null) {
            MiBandageApp.getLogger().dispatchIntent(intent);
        } else {
            handleBluetoothIntent(ctx, intent);
        }
    }
}
