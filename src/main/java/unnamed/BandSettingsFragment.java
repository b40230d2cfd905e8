package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.BatteryDetailsActivity;
import hu.selronia.mibandage.ui.MiBandSettingActivity;

import java.lang.ref.WeakReference;

/**
 * The band page of the start screen: the stored band's name, address, firmware, battery and
 * connection, or an empty state while no band is stored. It finds a band with
 * BandDiscoverFragment, connects it with BandConnectTask and opens FindDeviceDialogFragment.
 */
public class BandSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code of the discover sheet, also put in its arguments.
     */
    public static final int REQUEST_DISCOVER = 1;
    /**
     * Request code of the location permission a band scan needs.
     */
    public static final int REQUEST_LOCATION = 2;

    public View contentView;
    public ViewHolder views;
    public Snackbar snackbar;
    public BatteryResultReceiver batteryReceiver;
    /** Follows the band's link as UIBroadcastReceiver passes it on to the UI. */
    public BatteryResultReceiver connectionReceiver;
    public BandConnectTask connectTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_band_settings, container, false);
        views = new ViewHolder(contentView);
        views.searchButton.setOnClickListener(this);
        views.findButton.setOnClickListener(this);
        views.continueButton.setOnClickListener(this);
        // The battery reading opens the band's battery history.
        views.batteryText.setOnClickListener(this);
        views.fab.setOnClickListener(this);
        contentView.findViewById(R.id.band_settings_button).setOnClickListener(this);
        connectionReceiver = new BatteryResultReceiver(this);
        final IntentFilter linkFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        linkFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(connectionReceiver, linkFilter);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.band_search_button || id == R.id.fab) {
            openDiscover();
        } else if (id == R.id.band_find_button) {
            if (getParentFragmentManager().findFragmentByTag(
                    FindDeviceDialogFragment.class.getSimpleName()) == null) {
                new FindDeviceDialogFragment().show(getParentFragmentManager(),
                        FindDeviceDialogFragment.class.getSimpleName());
            }
        } else if (id == R.id.band_settings_button) {
            // The band's settings screen, with the premium state of the drawer screens.
            startActivity(new Intent(getContext(), MiBandSettingActivity.class)
                    .putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", MainActivity2.premium));
        } else if (id == R.id.band_battery) {
            startActivity(new Intent(getContext(), BatteryDetailsActivity.class));
        } else if (id == R.id.band_continue_button) {
            // Moves on to the stored band's state and asks the band for its battery.
            updateState();
            if (getSharedPrefs().getString("pref_mi_band_mac_address", null) != null) {
                registerBatteryReceiver();
                MiBandIntentService.requestBatteryAndTracker(getContext().getApplicationContext());
            }
        }
    }

    /**
     * Opens the discover sheet once a band scan may run: from API 23 it needs the location
     * permission, which is asked for first.
     */
    public void openDiscover() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        if (getParentFragmentManager().findFragmentByTag(
                BandDiscoverFragment.class.getSimpleName()) != null) {
            return;
        }
        final BandDiscoverFragment sheet = new BandDiscoverFragment();
        final Bundle args = new Bundle();
        args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", REQUEST_DISCOVER);
        sheet.setArguments(args);
        sheet.setTargetFragment(this, REQUEST_DISCOVER);
        sheet.show(getParentFragmentManager(), BandDiscoverFragment.class.getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openDiscover();
        }
    }

    /**
     * The discover sheet returns the chosen address and name; the band is connected in the
     * background while the progress shows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DISCOVER && resultCode == Activity.RESULT_OK && data != null) {
            final String mac = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_MAC_ADDRESS");
            final String name = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_DEVICE_NAME");
            if (mac != null && contentView != null) {
                views.progressView.setVisibility(View.VISIBLE);
                views.fab.hide();
                updateConnectionState(true);
                connectTask = new BandConnectTask(this, mac, name, true, contentView);
                connectTask.execute();
            }
        }
    }

    /**
     * Shows the stored band, or the empty state while none is stored.
     */
    public void updateState() {
        if (contentView == null) {
            return;
        }
        if (getSharedPrefs().getString("pref_mi_band_mac_address", null) == null) {
            views.emptyView.setVisibility(View.VISIBLE);
            views.infoView.setVisibility(View.GONE);
        } else {
            views.emptyView.setVisibility(View.GONE);
            showDeviceInfo();
            updateConnectionState(false);
            registerBatteryReceiver();
        }
    }

    /**
     * Fills the band card from the stored band and its last battery reading.
     */
    public void showDeviceInfo() {
        if (contentView == null) {
            return;
        }
        final SharedPreferences prefs = getSharedPrefs();
        final String none = getString(R.string.band_value_unknown);
        views.nameText.setText(prefs.getString("pref_mi_band_bonded_device_name", none));
        views.macText.setText(prefs.getString("pref_mi_band_mac_address", none));
        views.firmwareText.setText(prefs.getString("pref_mi_band_firmware", none));
        final int battery = getSettings().getBatteryLevelInPercent();
        views.batteryText.setText(battery > 0
                ? getString(R.string.band_battery_percent, battery) : none);
        views.infoView.setVisibility(View.VISIBLE);
    }

    /**
     * Empties the band card before another band's data is stored.
     */
    public void clearDeviceInfo() {
        if (contentView == null) {
            return;
        }
        views.nameText.setText("");
        views.macText.setText("");
        views.firmwareText.setText("");
        views.batteryText.setText("");
        views.connectionText.setText("");
    }

    /**
     * Shows "connecting" while a connection runs, otherwise whether the stored band is connected.
     */
    public void updateConnectionState(boolean connecting) {
        if (contentView == null) {
            return;
        }
        if (connecting) {
            views.connectionText.setText(R.string.band_state_connecting);
        } else if (UIBroadcastReceiver.wasConnectedAfterLastDisconnect(getSharedPrefs())) {
            views.connectionText.setText(R.string.band_state_connected);
        } else {
            views.connectionText.setText(R.string.band_state_disconnected);
        }
    }

    public void registerBatteryReceiver() {
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryResultReceiver(this);
            getContext().registerReceiver(batteryReceiver,
                    new IntentFilter("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER_RESULT"));
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(connectionReceiver);
        if (batteryReceiver != null) {
            getContext().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
        if (connectTask != null) {
            connectTask.cancel(true);
            connectTask = null;
        }
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // The holder stays for tasks still running; they check contentView, and FabRefreshRunnable
        // skips the removed button.
        views.fab = null;
        contentView = null;
        super.onDestroyView();
    }

    /**
     * The page's views. BandConnectTask hides the progress and empty views when a connection ends
     * and presses the continue button after a new band is stored.
     */
    public static class ViewHolder {
        public final View progressView;
        public final View emptyView;
        public final View infoView;
        public final TextView nameText;
        public final TextView macText;
        public final TextView firmwareText;
        public final TextView batteryText;
        public final TextView connectionText;
        public final MaterialButton searchButton;
        public final MaterialButton findButton;
        public final MaterialButton continueButton;
        public FloatingActionButton fab;

        public ViewHolder(View root) {
            progressView = root.findViewById(R.id.band_progress);
            emptyView = root.findViewById(R.id.band_empty);
            infoView = root.findViewById(R.id.band_info);
            nameText = root.findViewById(R.id.band_name);
            macText = root.findViewById(R.id.band_mac);
            firmwareText = root.findViewById(R.id.band_firmware);
            batteryText = root.findViewById(R.id.band_battery);
            connectionText = root.findViewById(R.id.band_connection);
            searchButton = root.findViewById(R.id.band_search_button);
            findButton = root.findViewById(R.id.band_find_button);
            continueButton = root.findViewById(R.id.band_continue_button);
            fab = root.findViewById(R.id.fab);
        }
    }

    /**
     * Refreshes the band page when the service reports a new battery and tracker reading, and when
     * the band's link comes or goes; a band that is back is asked for its battery.
     */
    public static class BatteryResultReceiver extends BroadcastReceiver {
        public final WeakReference<BandSettingsFragment> fragmentRef;

        public BatteryResultReceiver(BandSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final BandSettingsFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.updateState();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                    MiBandIntentService.requestBatteryAndTracker(context.getApplicationContext());
                }
            }
        }
    }
}
