/*
 * Shows a bottom sheet that lists Bluetooth devices and hands the chosen address and name back to
 * its target fragment. Once the sheet is shown, DeviceScanTask gathers GATT-connected devices,
 * then bonded devices, on a worker thread, and then starts a BleScanCallback that adds live scan
 * results. Both paths key discoveredDevices by address to drop repeats and push DiscoverItem rows
 * into the adapter's SortedList. A device is chosen by tapping a row, by the last-device button or
 * by typing an address in MacAddressDialogFragment. Each of these hides the sheet, and onDismiss
 * then stops scanning and reports RESULT_OK or RESULT_CANCELED through the target's
 * onActivityResult. The fragment needs a target fragment and arguments holding the request code
 * before it is shown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BandDiscoverFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Hiding the sheet is the single exit point, and the branch decides how the dialog closes.
     * With no selection the dialog is cancelled. Otherwise it is dismissed, and onDismiss then
     * reports the stored selection as RESULT_OK.
     */
    public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    if (noSelection) {
                        final Dialog dialog = getDialog();
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    } else {
                        // dismiss() can throw if the fragment's state has already been saved or it
                        // is detached; any exception is swallowed so the sheet callback never
                        // crashes.
                        try {
                            dismiss();
                        } catch (Exception e) {
                            // SKIP
                        }
                    }
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
    /**
     * Starts true and only selectDevice or the last-device button clear it. It decides whether
     * onDismiss sends RESULT_OK with selectedMac and selectedName or RESULT_CANCELED.
     */
    public boolean noSelection = true;
    public String selectedMac;
    public String selectedName;
    public RecyclerView deviceList;
    public AppCompatImageButton lastDeviceButton;
    public AppCompatImageButton addDeviceButton;
    public DeviceListAdapter adapter;
    public BottomSheetBehavior sheetBehavior;
    public DeviceScanTask scanTask;
    public BleScanCallback bleScanner;
    /**
     * Shared between the worker thread in DeviceScanTask and the scan callbacks, hence the
     * concurrent map. The first DiscoverItem stored for an address wins, and later sightings of
     * that address are ignored.
     */
    public ConcurrentHashMap<String, DiscoverItem> discoveredDevices;
    public SharedPreferences prefs;

    /**
     * Static entry used by row clicks and the delayed manual-entry result. A null mac leaves the
     * fragment unchanged, so nothing is selected and the sheet stays open. Hiding the sheet
     * triggers sheetCallback, which dismisses and leads to onDismiss.
     */
    public static void selectDevice(@NonNull BandDiscoverFragment fragment, String mac, String name) {
        if (mac != null) {
            fragment.noSelection = false;
            fragment.selectedMac = mac;
            fragment.selectedName = name;

            if (fragment.sheetBehavior != null) {
                fragment.sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the sheet is shown so the scan task and scan callback can use it as soon
        // as they start.
        discoveredDevices = new ConcurrentHashMap<>();

        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        // Outside taps are ignored, so the sheet only closes through hiding, a selection or the
        // back key.
        dialog.setCanceledOnTouchOutside(false);

        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    // The behavior sits on the parent container of the inflated view.
                    // BottomSheetBehavior.from throws when that parent has no such behavior, which
                    // sends control to the fallback lookup.
                    sheetBehavior = BottomSheetBehavior.from((View) getView().getParent());
                } catch (Exception e) {
                    // fallback lookup on the view itself
                    sheetBehavior = UiUtils.findBottomSheetBehavior(getView());
                }
                if (sheetBehavior != null) {
                    // replace all existing callbacks with the own one
                    sheetBehavior.setBottomSheetCallback(sheetCallback);
                    // Hideable is required because every close path sets STATE_HIDDEN. Skipping
                    // the collapsed state makes a downward drag go straight to hidden.
                    sheetBehavior.setHideable(true);
                    sheetBehavior.setSkipCollapsed(true);
                }

                // Scanning only starts when a behavior was found; without it the list stays empty
                // and the sheet cannot be closed through the state callback.
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    scanTask = new DeviceScanTask();
                    scanTask.execute(BandDiscoverFragment.this);
                }
            }
        });

        // Sizes the content to the visible window minus the toolbar. For example, a 1920 px
        // visible frame and a 168 px toolbar give a content height of 1752 px.
        Rect window = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
        int topHeight = getActivity().findViewById(R.id.toolbar).getHeight();
        RelativeLayout laySheetContent = (RelativeLayout) getView().findViewById(R.id.lay_sheet_content);
        ViewGroup.LayoutParams params = laySheetContent.getLayoutParams();
        params.height = window.height() - topHeight;
        laySheetContent.setLayoutParams(params);

        deviceList = (RecyclerView) getView().findViewById(R.id.device_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        deviceList.setLayoutManager(manager);
        deviceList.setHasFixedSize(false);
        deviceList.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to 16 off-screen rows bound so scrolling back does not rebind them.
        deviceList.setItemViewCacheSize(16);
        deviceList.addItemDecoration(new DividerItemDecoration(getContext(), manager.getOrientation()));
        adapter = new DeviceListAdapter(this);
        deviceList.setAdapter(adapter);

        // Must be set before the scan task runs, because the task, the scan callback and the
        // address dialog all read saved values from it.
        prefs = PrefsHelper.getDefaultSharedPreferences(getContext());

        lastDeviceButton = (AppCompatImageButton) getView().findViewById(R.id.button_last_device);
        lastDeviceButton.setOnClickListener(this);

        addDeviceButton = (AppCompatImageButton) getView().findViewById(R.id.button_add_device);
        addDeviceButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the code given to MacAddressDialogFragment in onClick. data is
        // only read when the result is RESULT_OK, because the cancelled result carries a null
        // intent.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                final String mac = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_MAC_ADDRESS");
                if (deviceList != null) {
                    // Selection is posted 300 ms later on the list's message queue. The name is
                    // passed as null, so a manually typed address comes back with a null device
                    // name.
                    deviceList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectDevice(BandDiscoverFragment.this, mac, null);
                        }
                    }, 300L);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_last_device:
                // Reads the address and name saved earlier under these keys. An empty saved
                // address leaves noSelection true, so hiding the sheet then cancels instead of
                // returning a device.
                String mac = prefs.getString("pref_mi_band_mac_address", "");
                String name = prefs.getString("pref_mi_band_bonded_device_name", "");
                if (!mac.isEmpty()) {
                    noSelection = false;
                    selectedMac = mac;
                    selectedName = name;
                }
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                break;
            case R.id.button_add_device:
                // The dialog targets this fragment with request code 1 and also carries 1 in its
                // arguments, so its result returns to onActivityResult above under the same code.
                MacAddressDialogFragment dialog = new MacAddressDialogFragment();
                Bundle args = new Bundle();
                args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 1);
                dialog.setArguments(args);
                dialog.setTargetFragment(BandDiscoverFragment.this, 1);
                dialog.show(getActivity().getSupportFragmentManager(), MacAddressDialogFragment.class.getSimpleName());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // The two-argument inflate attaches the layout to container when container is non-null.
        return inflater.inflate(R.layout.fragment_device_discover, container);
    }

    @Override
    public void onDestroy() {
        // Stops the scan task and any running BLE scan in case the fragment is destroyed without
        // passing through onDismiss first. Nulling the fields keeps a later release from
        // repeating.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (bleScanner != null) {
            bleScanner.release();
            bleScanner = null;
        }

        // Breaks the adapter's link back to this fragment and empties its list, so scan callbacks
        // that still hold the adapter see no fragment.
        if (adapter != null) {
            adapter.fragmentRef = null;
            adapter.devices.clear();
            adapter.devices = null;
            adapter = null;
        }
        sheetBehavior = null;
        prefs = null;
        lastDeviceButton.setOnClickListener(null);
        lastDeviceButton = null;
        addDeviceButton.setOnClickListener(null);
        addDeviceButton = null;

        if(deviceList != null)
        for(int i=deviceList.getChildCount()-1; i>=0; i--) {
            DeviceListAdapter.DeviceViewHolder vh =
                    (DeviceListAdapter.DeviceViewHolder) deviceList.getChildViewHolder(deviceList.getChildAt(i));
            vh.nameView  = null;
            vh.addressView = null;
            vh.typeView = null;
            vh.statusView = null;
            vh.checkView = null;
            vh.promoCard = null;
        }
        deviceList = null;

        // Later scan callbacks test fragmentRef and adapter before they reach this map, and
        // release() has already run above.
        discoveredDevices.clear();
        discoveredDevices = null;
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Scanning is stopped before the result goes out, so no more rows are added once the
        // caller has the answer.
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (bleScanner != null) {
            bleScanner.release();
            bleScanner = null;
        }

        // getTargetFragment() and getArguments() must be non-null here. The request code is read
        // from the arguments rather than from getTargetRequestCode().
        if (!noSelection) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("hu.selronia.mibandage.extra.RESULT_MAC_ADDRESS", selectedMac);
            resultIntent.putExtra("hu.selronia.mibandage.extra.RESULT_DEVICE_NAME", selectedName);
            getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_OK, resultIntent);
        } else {
            getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Small dialog for typing a device address. The OK button keeps the dialog open until the text
     * is a valid address, then the result goes to the target fragment's onActivityResult.
     */
    public static class MacAddressDialogFragment
            extends AppCompatDialogFragment
            implements DialogInterface.OnClickListener {

        public String macAddress;
        /**
         * Starts true and becomes false only when OK accepts a valid address. Any other close,
         * such as the cancel button or the back key, reports RESULT_CANCELED.
         */
        public boolean cancelled = true;

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            cancelled = true;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the negative button is routed here. The positive button gets its own view
            // listener in onStart.
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);

            @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.layout_mac_address_input, null);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            String title = getString(R.string.add_mac_address_dialog_title);
            builder.setTitle(title);
            builder.setView(view);
            // The positive listener is null here on purpose and replaced in onStart. The builder's
            // button listener always closes the dialog, while a listener set on the button view
            // lets an invalid entry keep it open.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, this);

            TextInputEditText macAddressInput = (TextInputEditText) view.findViewById(R.id.macAddressInput);
            // Pre-fills the field with the saved address. This needs the target to be a
            // BandDiscoverFragment whose prefs are already set.
            macAddressInput.setText(((BandDiscoverFragment) getTargetFragment()).prefs.getString("pref_mi_band_mac_address", null));

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // The back key can still cancel the dialog, which reaches onCancel and leaves
            // cancelled true, but outside taps do nothing.
            dialog.setCancelable(true);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // The target is null after onDestroy clears it, so a late dismiss reports nothing.
            if (getTargetFragment() != null) {
                if (!cancelled) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("hu.selronia.mibandage.extra.RESULT_MAC_ADDRESS", macAddress);
                    getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_OK, resultIntent);
                } else {
                    getTargetFragment().onActivityResult(getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), Activity.RESULT_CANCELED, null);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the target reference so this dialog does not keep the discover fragment alive.
            setTargetFragment(null, 0);
        }

        @Override
        public void onStart() {
            super.onStart();
            // getButton only returns the button after the dialog has been shown, which is why this
            // wiring happens in onStart and not in onCreateDialog.
            AlertDialog d = (AlertDialog) getDialog();
            View positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextInputLayout layMacAddressInput = (TextInputLayout) getDialog().findViewById(R.id.layMacAddressInput);
                    TextInputEditText macAddressInput = (TextInputEditText) getDialog().findViewById(R.id.macAddressInput);
                    // Clears the previous error before validating, so a corrected entry does not
                    // keep showing the old message.
                    layMacAddressInput.setErrorEnabled(false);
                    layMacAddressInput.setError(null);

                    String macAddress = macAddressInput.getText().toString();
                    // BluetoothAdapter.checkBluetoothAddress accepts only 17-character
                    // colon-separated strings with upper-case hex digits. "AA:BB:CC:DD:EE:FF"
                    // passes, while the lower-case form or a dash-separated form fails and shows
                    // the error.
                    boolean valid = BluetoothAdapter.checkBluetoothAddress(macAddress);

                    if (!macAddress.isEmpty() && valid) {
                        MacAddressDialogFragment.this.macAddress = macAddress;
                        cancelled = false;
                        dismiss();
                    } else {
                        layMacAddressInput.setErrorEnabled(true);
                        layMacAddressInput.setError(getString(R.string.error_invalid_mac_address));
                    }
                }
            });
        }
    }

    /**
     * Starts a BLE scan as soon as it is constructed and turns each result into a row. It holds
     * the fragment only weakly and must be released to stop the scan.
     */
    public static class BleScanCallback extends ScanCallback {
        public final String macAddress;
        /**
         * Fixed at construction. It gates the analytics events so they are only logged when the
         * last stored discover time is old.
         */
        public final boolean scanStale;
        public BluetoothLeScanner leScanner;
        public BluetoothManager bluetoothManager;
        public BluetoothAdapter bluetoothAdapter;
        public WeakReference<BandDiscoverFragment> fragmentRef;

        public BleScanCallback(BandDiscoverFragment fragment, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter, String macAddress) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.bluetoothManager = bluetoothManager;
            this.bluetoothAdapter = bluetoothAdapter;
            this.macAddress = macAddress;

            // An empty filter list means every advertising device is reported.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder settings = new ScanSettings.Builder();
            settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            // Disabling legacy mode on API 26+ lets extended advertisements through as well as
            // legacy ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.setLegacy(false);
            }
            // On API 23+ these settings request all matches with aggressive matching and the most
            // advertisements per filter, so weaker devices still show up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                settings.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                settings.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
                settings.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }

            List<ScanFilter> filters = new ArrayList<>();

            // Adds 604800000 ms (seven days) to the stored time. If that key was never saved the
            // default 0 is used, so a scan counts as stale every time until the time is stored.
            scanStale = (fragment.prefs.getLong("pref_discover_last_time", 0) + 604800000) < System.currentTimeMillis();

            leScanner.startScan(filters, settings.build(), BleScanCallback.this);
        }

        /**
         * Synchronized because scan failures and the fragment's teardown can both call it.
         * fragmentRef is checked first and nulled at the end, so a second call skips stopScan and
         * never touches the already-nulled adapter.
         */
        public synchronized void release() {
            if (fragmentRef != null) {
                if (bluetoothAdapter.isEnabled() && leScanner != null) {
                    // Flushing delivers any batched results still pending before the scan stops.
                    leScanner.flushPendingScanResults(this);
                    leScanner.stopScan(this);
                }
            }
            leScanner = null;
            fragmentRef = null;
            bluetoothManager = null;
            bluetoothAdapter = null;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are sent through the same path as single results, so deduplication
            // and list insertion behave the same.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (fragmentRef != null && fragmentRef.get() != null) {

                // The failure is only logged while the fragment is attached and the scan is stale.
                // After that the scan is released and no more results arrive.
                if (fragmentRef.get().getActivity() != null && scanStale) {
                    Bundle params = new Bundle();
                    params.putString("item_id", "false");
                    params.putString("content_type", "discover_mi_band.scan_devices.failed");
                    MiBandageApp.logEvent("select_content", params);
                }

                release();
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();

            // Results are dropped unless the fragment is alive, resumed and still has its adapter.
            // Because an address is only stored once, a device first seen while paused can still
            // be added later.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isResumed() && fragmentRef.get().adapter != null) {
                BandDiscoverFragment fragment = fragmentRef.get();

                DeviceModel miBandType = (device.getName() != null && !device.getName().isEmpty())
                        ? DeviceModel.fromName(device.getName())
                        : null;
                // For the saved device, a live GATT connection is only shown as connected when
                // UIBroadcastReceiver.wasConnectedAfterLastDisconnect agrees.
                boolean connected = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
                boolean selected = macAddress.equals(device.getAddress());
                if(selected && connected)
                    connected = UIBroadcastReceiver.wasConnectedAfterLastDisconnect(fragmentRef.get().prefs);
                // Only the first sighting of an address becomes a row, so its RSSI is the one from
                // that first result and later results do not change it.
                if (!fragmentRef.get().discoveredDevices.containsKey(device.getAddress())) {
                    DiscoverItem item = new DiscoverItem(device, miBandType, selected, connected, result.getRssi());
                    fragmentRef.get().discoveredDevices.put(device.getAddress(), item);

                    // SortedList.add places the item by the adapter's comparator and fires
                    // onInserted. The full refresh and decoration invalidation then redraw the
                    // dividers.
                    fragment.adapter.devices.add(item);
                    fragment.adapter.notifyDataSetChanged();
                    fragment.deviceList.invalidateItemDecorations();

                    // The event is logged for any named device while the scan is stale. The cast
                    // only matters for the null check of the target fragment's activity.
                    if (((MainActivity2) fragmentRef.get().getTargetFragment().getActivity()) != null && device.getName() != null && scanStale) {
                        Bundle params = new Bundle();
                        params.putString("item_id", "name: " + device.getName() + ", premium: " + MainActivity2.premium);
                        params.putString("content_type", "discover_mi_band.scan_devices");
                        MiBandageApp.logEvent("select_content", params);
                    }
                }
            }
        }
    }

    /**
     * Keeps discovered devices ordered in a SortedList and binds them to rows. Only rows whose
     * model was recognised can be selected.
     */
    public static class DeviceListAdapter
            extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
        public WeakReference<BandDiscoverFragment> fragmentRef;
        public SortedList<DiscoverItem> devices;

        public DeviceListAdapter(BandDiscoverFragment fragment) {
            // Order: equal addresses compare as equal, selected items go first, items with a
            // recognised model come before those without, then stronger signal first. For RSSI -60
            // against -90, Integer.compare gives 1 and the negation gives -1, so -60 sorts first.
            this.devices = new SortedList<DiscoverItem>(DiscoverItem.class, new SortedList.Callback<DiscoverItem>() {
                @Override
                public int compare(DiscoverItem o1, DiscoverItem o2) {
                    if (o1.address.compareTo(o2.address) == 0) {
                        return 0;
                    }
                    if (o1.selected && o2.selected) {
                        return 0;
                    }
                    if (o1.selected) {
                        return -1;
                    }
                    if (o2.selected) {
                        return 1;
                    }
                    if (o1.bandType == null && o2.bandType == null) {
                        return 0;
                    }
                    if (o1.bandType == null) {
                        return 1;
                    }
                    if (o2.bandType == null) {
                        return -1;
                    }

                    return (Integer.compare(o1.rssi, o2.rssi) * -1);
                }

                @Override
                public boolean areContentsTheSame(DiscoverItem oldItem, DiscoverItem newItem) {
                    // Contents are judged by address alone, so replacing an item with the same
                    // address does not trigger a rebind even if its state differs.
                    return oldItem.address.equals(newItem.address);
                }

                @Override
                public boolean areItemsTheSame(DiscoverItem item1, DiscoverItem item2) {
                    return item1.address.equals(item2.address);
                }

                @Override
                public void onInserted(int position, int count) {
                    DeviceListAdapter.this.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    DeviceListAdapter.this.notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    DeviceListAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count) {
                    DeviceListAdapter.this.notifyItemRangeChanged(position, count, null);
                }
            });
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public int getItemCount() {
            // devices is nulled in the fragment's onDestroy; reporting 0 then keeps the
            // RecyclerView from indexing into it.
            return (devices != null)
                    ? devices.size()
                    : 0;
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder vh, int position) {
            DeviceViewHolder holder = vh;
            DiscoverItem data = devices.get(position);

            holder.checkView.setChecked(data.selected);
            holder.nameView.setText(data.name);
            holder.addressView.setText(data.address);
            // typeView shows the connection state and statusView shows the bond state. Any state
            // other than BOND_NONE, including bonding in progress, counts as bonded.
            holder.typeView.setText(data.connected
                    ? fragmentRef.get().getContext().getString(R.string.discover_status_connected)
                    : fragmentRef.get().getContext().getString(R.string.discover_status_disconnected));
            boolean bonded = data.bondState != BluetoothDevice.BOND_NONE;
            holder.statusView.setText(bonded
                    ? fragmentRef.get().getContext().getString(R.string.discover_status_bonded_device)
                    : fragmentRef.get().getContext().getString(R.string.discover_status_not_bonded_device));
            // Rows for devices whose model was not recognised are drawn disabled, and the click
            // handler below also refuses to select them.
            if (data.bandType != null) {
                holder.itemView.setEnabled(true);
                holder.checkView.setEnabled(true);
                holder.nameView.setEnabled(true);
                holder.addressView.setEnabled(true);
                holder.typeView.setEnabled(true);
                holder.statusView.setEnabled(true);
            } else {
                holder.itemView.setEnabled(false);
                holder.checkView.setEnabled(false);
                holder.nameView.setEnabled(false);
                holder.addressView.setEnabled(false);
                holder.typeView.setEnabled(false);
                holder.statusView.setEnabled(false);
            }

            // Reset on every bind because holders are recycled; otherwise a card shown for one
            // device would stay visible on a reused row.
            holder.promoCard.setVisibility(View.GONE);

            // The card appears only for names that start with either of the two listed prefixes.
            if (data.name != null && !data.name.isEmpty() && (data.name.startsWith("Haylou Smart Watch") || data.name.startsWith("Haylou Solar"))) {
                holder.promoCard.setVisibility(View.VISIBLE);
                UiUtils.styleCard(fragmentRef.get().getContext(), holder.promoCard);
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutUtils.inflate(parent, R.layout.list_item_square_row, parent, false);
            return new DeviceViewHolder(view);
        }

        public class DeviceViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public MaterialTextView nameView;
            public MaterialTextView addressView;
            public MaterialTextView typeView;
            public MaterialTextView statusView;
            public AppCompatCheckedTextView checkView;
            public MaterialCardView promoCard;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                UiUtils.prepareItemView(itemView);

                nameView = (MaterialTextView) itemView.findViewById(R.id.nameView);
                addressView = (MaterialTextView) itemView.findViewById(R.id.addressView);
                typeView = (MaterialTextView) itemView.findViewById(R.id.typeView);
                statusView = (MaterialTextView) itemView.findViewById(R.id.statusView);
                checkView = (AppCompatCheckedTextView) itemView.findViewById(R.id.checkView);
                promoCard = (MaterialCardView) itemView.findViewById(R.id.promo_card);

                itemView.setOnClickListener(this);
                // One listener serves both the row and the promo card, and onClick tells them
                // apart by view id.
                promoCard.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.promo_card:
                        // Opens the store page with the given flag set. If no app handles the
                        // intent, the error is logged and nothing else happens.
                        Uri uri = Uri.parse("market://details?id=com.example.haylou.hello");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(1350565888);
                        try {
                            DeviceListAdapter.this.fragmentRef.get().getContext().startActivity(goToMarket);
                        } catch (ActivityNotFoundException anfe) {
                            MiBandageApp.logError("FeedbackActivity.onActivityCreated() Google Play", anfe);
                        }
                        break;
                    default:
                        // getAdapterPosition is -1 while the row is not bound to a position, so
                        // such taps are ignored.
                        if (getAdapterPosition() > -1) {
                            DiscoverItem item = devices.get(getAdapterPosition());
                            if (item.bandType != null) {
                                selectDevice(DeviceListAdapter.this.fragmentRef.get(), item.address, item.name);
                            }
                        }
                }
            }
        }
    }

    /**
     * Fills the list in stages on a worker thread: GATT-connected devices, then bonded devices,
     * then a live BLE scan. Cancellation is checked between stages.
     */
    public static class DeviceScanTask
            extends AsyncTask<BandDiscoverFragment, DiscoverItem, Void> {
        public WeakReference<BandDiscoverFragment> fragmentRef;

        @Override
        public Void doInBackground(BandDiscoverFragment... params) {

            try {
                fragmentRef = new WeakReference<>(params[0]);
                // The saved address marks which device is drawn as selected and is passed to the
                // scan callback for the same purpose. An empty string matches no device.
                String filterMacAddress = fragmentRef.get().prefs.getString("pref_mi_band_mac_address", "");
                boolean scanStale = (fragmentRef.get().prefs.getLong("pref_discover_last_time", 0) + 604800000) < System.currentTimeMillis();
                BluetoothManager bluetoothManager = (BluetoothManager) fragmentRef.get().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                // Connected devices get a placeholder RSSI of -70, while bonded devices below get
                // -90. Among recognised models, connected ones therefore sort above bonded ones
                // unless a scan reports a stronger signal.
                List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                for (BluetoothDevice device : connectedDevices) {
                    if (isCancelled()) {
                        break;
                    }
                    DeviceModel miBandType = (device.getName() != null && !device.getName().isEmpty())
                            ? DeviceModel.fromName(device.getName())
                            : null;
                    boolean connected = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
                    boolean selected = filterMacAddress.equals(device.getAddress());
                    if(selected && connected)
                        connected = UIBroadcastReceiver.wasConnectedAfterLastDisconnect(fragmentRef.get().prefs);
                    if (!fragmentRef.get().discoveredDevices.containsKey(device.getAddress())) {
                        // publishProgress hands the item to onProgressUpdate on the main thread,
                        // where it is added to the adapter.
                        DiscoverItem item = new DiscoverItem(device, miBandType, selected, connected,-70);
                        fragmentRef.get().discoveredDevices.put(device.getAddress(), item);
                        publishProgress(item);

                        // Only devices with a name but no recognised model are logged, and only
                        // while the scan is stale.
                        if (((MainActivity2) fragmentRef.get().getTargetFragment().getActivity()) != null && scanStale && miBandType == null && device.getName() != null) {
                            Bundle params1 = new Bundle();
                            params1.putString("item_id", "name: " + device.getName() + ", premium: " + MainActivity2.premium);
                            params1.putString("content_type", "discover_mi_band.conn_devices");
                            MiBandageApp.logEvent("select_content", params1);
                        }
                    }
                }
                // Bonded devices are skipped once cancelled. Entries already added as connected
                // devices are not added again because of the discoveredDevices check.
                if (!isCancelled()) {
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : bondedDevices) {
                        if (isCancelled()) {
                            break;
                        }
                        DeviceModel miBandType = (device.getName() != null && !device.getName().isEmpty())
                                ? DeviceModel.fromName(device.getName())
                                : null;
                        boolean connected = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
                        boolean selected = filterMacAddress.equals(device.getAddress());
                        if(selected && connected)
                            connected = UIBroadcastReceiver.wasConnectedAfterLastDisconnect(fragmentRef.get().prefs);
                        if (!fragmentRef.get().discoveredDevices.containsKey(device.getAddress())) {
                            DiscoverItem item = new DiscoverItem(device, miBandType, selected, connected,-90);
                            fragmentRef.get().discoveredDevices.put(device.getAddress(), item);
                            publishProgress(item);

                            if (((MainActivity2) fragmentRef.get().getTargetFragment().getActivity()) != null && scanStale && miBandType == null && device.getName() != null) {
                                Bundle params1 = new Bundle();
                                params1.putString("item_id", "name: " + device.getName() + ", premium: " + MainActivity2.premium);
                                params1.putString("content_type", "discover_mi_band.bond_devices");
                                MiBandageApp.logEvent("select_content", params1);
                            }
                        }
                    }
                }
                if (!isCancelled()) {
                    // Constructing the callback starts the BLE scan. The cancellation check is
                    // repeated afterwards because onDismiss may cancel the task during
                    // construction, before bleScanner is set, and then this scanner would never be
                    // released.
                    BleScanCallback scanner = new BleScanCallback(fragmentRef.get(), bluetoothManager, bluetoothAdapter, filterMacAddress);
                    fragmentRef.get().bleScanner = scanner;
                    if (isCancelled()) {
                        scanner.release();
                    }
                }
            } catch (Exception e) {
                // SKIP
            }

            return null;
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }

        @Override
        public void onCancelled(Void aVoid) {
            // Both completion paths drop the fragment reference so the finished task does not hold
            // it.
            fragmentRef = null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            fragmentRef = null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(DiscoverItem... values) {
            BandDiscoverFragment fragment = fragmentRef.get();
            // Items published while the fragment is not resumed are dropped from the list but stay
            // in discoveredDevices, so they do not come back later.
            if (fragment.isResumed()) {
                if (fragment.adapter != null) {
                    fragment.adapter.devices.add(values[0]);
                    fragment.adapter.notifyDataSetChanged();
                    fragment.deviceList.invalidateItemDecorations();
                }
            }
        }
    }

    /**
     * Snapshot of a device at the moment it was found. Address, name and bond state are read once
     * from the BluetoothDevice and are not refreshed.
     */
    public static class DiscoverItem {
        public final String address;
        public final String name;
        public final DeviceModel bandType;
        public final boolean selected;
        public final boolean connected;
        public final int bondState;
        /**
         * The only mutable field. It drives the final tie-break in the adapter's sort order.
         */
        public int rssi;

        public DiscoverItem(BluetoothDevice device,
                            DeviceModel bandType,
                            boolean selected,
                            boolean connected,
                            int rssi){
            this.address = device.getAddress();
            this.name = device.getName();
            this.bandType = bandType;
            this.selected = selected;
            this.connected = connected;
            this.bondState = device.getBondState();
            this.rssi=rssi;
        }

        @Override
        public String toString() {
            // Debug text only; the list UI does not use it.
            return "DiscoverItem{" +
                    "address=" + address +
                    "name=" + name +
                    ", miBandType=" + bandType +
                    ", connected=" + connected +
                    ", selected=" + selected +
                    ", rssi="+rssi+
                    '}';
        }
    }
}
