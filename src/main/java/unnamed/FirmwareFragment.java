/*
 * Lists the firmware, font or resource files found in a folder on external storage for one of
 * three tabs, and starts flashing the file the user confirms. The tab number is read from the
 * fragment arguments in onCreate. It chooses the filename filter in onActivityCreated and the
 * firmware status codes that belong to the tab, both when FileAdapter.refreshFiles builds the list
 * on each resume and when onActivityResult checks a file before flashing. Row buttons open a
 * rename dialog (request code 1), open a flash confirmation (request code 103) or delete the file
 * with an undo Snackbar. The flash state lives in the file, flashTask and connectTask fields, and
 * the listener callbacks update a progress panel in the host activity until onStop or onDestroy
 * tears it down.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SortedList;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.FirmwareActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored", "Convert2Diamond", "WeakerAccess", "UnnecessaryInterfaceModifier"})
public final class FirmwareFragment
        extends BaseFragment
        implements StepCountListener, BluetoothStateListener {

    // Tab 0 accepts files with firmware status ordinal 0 and filters file names by the ".fw"
    // substring; the info button also starts from this value.
    public static final int DEFAULT_TAB = 0;

    // Read from shared preferences in onActivityCreated and passed to each FirmwareFile that is
    // opened, both when listing and when flashing.
    public DeviceModel device;

    // Holds 0, 1 or 2, taken from the arguments in onCreate. It selects the filter, the preference
    // key for the last flashed file and the status ordinals this tab accepts.
    public int tabIndex;
    // Set per tab in onActivityCreated; refreshFiles skips the scan while this is null.
    public FilenameFilter fileFilter;
    public MaterialTextView titleView;
    public MaterialTextView emptyView;
    public RecyclerView recyclerView;
    public FileAdapter adapter;

    // Time in milliseconds before which taps on the info button and the name field are ignored.
    // Each accepted tap sets it to now plus 1200, so a tap at 10000 blocks further dialogs until
    // 11200.
    public long lastActionTime;

    // These panel views come from the host activity's layout, not from this fragment's view, so
    // every tab drives the same panel.
    public ContentLoadingProgressBar progressBar;
    public MaterialTextView statusText;
    public AppCompatImageView iconView;
    public ViewGroup progressContainer;

    // File opened for the latest flash attempt. It is closed before a new one is opened in its
    // place, and again in onDestroy.
    public FirmwareFile file;

    // Non-null only while a firmware flash waits for the device to reconnect; onConnected and
    // onDestroy unregister and clear it.
    public BluetoothConnectionReceiver connectTask;
    // Current flash job. Bluetooth state changes, onStop and onDestroy stop and null it, and a new
    // job is created only when none exists.
    public FirmwareReceiver flashTask;

    // Builds the fragment with its tab in the arguments. onCreate reads the tab from there, so a
    // fragment created without this Bundle would fail on a null arguments object.
    public static FirmwareFragment newInstance(final int tabId) {
        FirmwareFragment f = new FirmwareFragment();
        Bundle b = new Bundle();
        b.putInt("hu.selronia.mibandage.extra.TAB", tabId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onStepsChanged(final int steps) {
        if (progressBar != null) {
            // Moves the bar to the absolute value steps by adding the difference from the current
            // progress; at 100 with steps 300 it adds 200. The percentage is then 300 * 100.0 /
            // max, which gives 25 for a max of 1200.
            progressBar.incrementProgressBy(steps - progressBar.getProgress());

            // The whole range from 0 to length is replaced in place, so the text ends up holding
            // only the formatted percentage.
            Editable editable = statusText.getEditableText();
            editable.replace(
                    0,
                    editable.length(),
                    getString(2131820789, (int) (progressBar.getProgress() * 100. / progressBar.getMax()))
            );
        }
    }

    @Override
    public void onDisconnected() {
        // no-op
    }

    @Override
    public void onGoalChanged(final int goal) {
        if (progressBar != null) {
            // Sets the progress directly to goal, unlike onStepsChanged, which adds a difference.
            // The percentage is recomputed from the value the bar actually holds after it clamps
            // goal to its range.
            progressBar.setProgress(goal);

            Editable editable = statusText.getEditableText();
            editable.replace(
                    0,
                    editable.length(),
                    getString(2131820789, (int) (progressBar.getProgress() * 100. / progressBar.getMax()))
            );
        }
    }

    @Override
    public void onEnabledChanged(final boolean newState) {
        // Returns without touching any view when the activity is gone, destroyed or finishing, or
        // when the fragment is being removed.
        if (getActivity() == null
                || getActivity().isDestroyed()
                || getActivity().isFinishing()
                || isRemoving()) return;

        // stop flashing
        if (flashTask != null) {
            // Any flash job is stopped before the UI is reset, so every Bluetooth state change
            // ends the current flash.
            flashTask.onDestroy(this);
            flashTask = null;
        }

        // cleanup UI
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity's root frame and the panel are both hidden here; only a successful firmware
        // flash shows them again below.
        View rootFrame = getActivity().findViewById(R.id.mainRootFrame);
        rootFrame.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);

        // With newState false, which is what the error path in onActivityResult passes, or with no
        // opened file, only the cleanup above runs.
        if (getSettings() != null && file != null && newState) {
            // remember the flashed file; after a firmware update wait for the reconnection
            switch (tabIndex) {
                case 0: {
                    // Firmware tab: the base name is stored, the screen is kept on and an
                    // indeterminate panel is shown. A connection receiver is then created so that
                    // onConnected can hide the panel.
                    getSettings().setString(
                            "pref_firmware_fw_file_name",
                            file.baseName
                    );
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    iconView.setImageResource(2131230985);
                    progressBar.setIndeterminate(true);
                    progressBar.setProgress(0);
                    statusText.setText(2131820783);
                    rootFrame.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);

                    if (connectTask == null) {
                        connectTask = new BluetoothConnectionReceiver(this);
                    }
                    break;
                }
                case 1: {
                    // The font and resource tabs only store the base name; they set up no
                    // reconnection wait and no panel.
                    getSettings().setString(
                            "pref_firmware_font_file_name",
                            file.baseName
                    );
                    break;
                }
                case 2: {
                    getSettings().setString(
                            "pref_firmware_res_file_name",
                            file.baseName
                    );
                    break;
                }
            }

            // refresh file list
            if (adapter != null) {
                // Rebinding every row lets onBindViewHolder highlight the row whose name now
                // matches the stored preference.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // device has to be set here, before onResume calls refreshFiles, because each listed file
        // is opened against it.
        device = MiBandSessionState.getBondedDevice(getSharedPrefs());
        String basePath = getFirmwareActivity().getFirmwareFolder();

        // Get a reference for the RecyclerView
        recyclerView = getView().findViewById(R.id.firmwareFileItem);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end fills the list from the bottom, so with few files the rows sit at
        // the lower edge.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to 7 off-screen rows bound, so they do not have to be rebound when scrolled
        // back.
        recyclerView.setItemViewCacheSize(7);
        DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(decoration);
        // Setup an Adapter which shares a FileItem to the RecyclerView
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);

        // Setup the layout components
        AppCompatImageView logo = getView().findViewById(R.id.firmwareLogo);
        titleView = getView().findViewById(R.id.firmwareName);
        emptyView = getView().findViewById(R.id.emptyList);
        // Each tab sets its logo, its title, an empty-list message that embeds the firmware folder
        // path as HTML, and the filename substring filter used by refreshFiles.
        switch (tabIndex) {
            case 2: {
                logo.setImageResource(2131231042);
                titleView.setText(getString(2131820791));
                emptyView.setText(HtmlCompat.fromHtml(getString(2131820790, basePath), 0));

                // Resources tab: a file name containing any of these substrings passes the filter;
                // the real type is decided later from the file's status.
                fileFilter = new MiBandageUtils.SubstringFilter(".res", "_res", ".gps", "_gps", ".bin");
                break;
            }
            case 1: {
                logo.setImageResource(2131231041);
                titleView.setText(getString(2131820787));
                emptyView.setText(HtmlCompat.fromHtml(getString(2131820786, basePath), 0));

                // Fonts tab: ".bin" appears in this filter and in the resources one, so a .bin
                // file can pass both filters. Its status then decides which tab lists it as
                // supported.
                fileFilter = new MiBandageUtils.SubstringFilter(".ft", "_ft", "font", ".bin");
                break;
            }
            case 0: {
                logo.setImageResource(2131231040);
                titleView.setText(getString(2131820785));
                emptyView.setText(HtmlCompat.fromHtml(getString(2131820784, basePath), 0));

                fileFilter = new MiBandageUtils.SubstringFilter(".fw");
                break;
            }
        }

        progressContainer = getActivity().findViewById(R.id.displayFrame);
        iconView = getActivity().findViewById(R.id.bottomSheetIcon);
        progressBar = getActivity().findViewById(R.id.bottomSheetProgressBar);
        statusText = getActivity().findViewById(R.id.bottomSheetStatusText);

        // Asks for write access with request code 102. refreshFiles needs both read and write
        // access before it scans anything.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled dialog returns early, so data is read only when the result is not cancelled.
        if (resultCode == Activity.RESULT_CANCELED) return;

        switch (requestCode) {
            case 1: {
                // Rename result from the TextInputDialog opened with request code 1 in
                // FileViewHolder.onClick. The unique id is the adapter position of the tapped row.
                final int uniqueId = (Integer) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_UNIQUE_ID");
                final String textValue = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                final FileAdapter.FileItem item = adapter.sortedFiles.get(uniqueId);
                File from = item.file;
                boolean supported = item.supported;
                File to = MiBandageUtils.renameFileWithSuffix(from, textValue);
                // A null result from renameFileWithSuffix leaves the row as it was. Otherwise the
                // row becomes an item for the new file that keeps the old supported flag.
                if (to != null) {
                    // updateItemAt lets SortedList move the row if the new name sorts into a
                    // different position.
                    adapter.sortedFiles.updateItemAt(uniqueId, new FileAdapter.FileItem(to, supported));
                }
                break;
            }
            case 103: {
                // Flash confirmation from ConfirmDialogFragment. The id is the row position again,
                // so confirming the info button of row 2 returns 2 and flashes sortedFiles.get(2).
                int uniqueId = (Integer) data.getSerializableExtra("hu.selronia.mibandage.extra.ARGUMENT_UNIQUE_ID");
                File fileToFlash = adapter.sortedFiles.get(uniqueId).file;

                Objects.requireNonNull(getFirmwareActivity());
                // Flashing goes on only when both checks pass; otherwise a Snackbar is shown and
                // the break leaves the switch.
                if (MainActivity2.premium && getSettings().checkProbeKey()) {
                    // do nothing, dialog continues
                } else {
                    Snackbar.make(getView(), 2131820870, Snackbar.LENGTH_LONG).show();
                    break;
                }
                // When Bluetooth exists but is off, the user is asked to turn it on with request
                // code 100, which has no case in this switch, and nothing is flashed on this
                // confirmation.
                if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 100);
                } else {
                    try {
                        final Context context = getContext();
                        if (file != null) {
                            // The previously opened file is closed and the field nulled first, so
                            // if the constructor below throws, file stays null for the catch
                            // block.
                            file.close();
                            file = null;
                        }
                        file = new FirmwareFile(device, fileToFlash, context);
                        // validateDevice runs before the type check; an exception from it reaches
                        // the same catch block as a type mismatch.
                        file.validateDevice(device);

                        // Status ordinals map to tabs: 0 is firmware (tab 0), 1 to 3 are fonts
                        // (tab 1) and 4 to 8 are resources (tab 2). Every other ordinal, including
                        // 9 and 10, which refreshFiles lists as unsupported, reaches default and
                        // is rejected. A file with ordinal 5 chosen on tab 1 therefore throws.
                        switch (file.firmwareInfo.status.ordinal()) {
                            case 0: {
                                if (tabIndex != 0) {
                                    // The message carries the tab, device, status, file name,
                                    // size, CRC and a hex preview of the data, which the catch
                                    // block logs.
                                    throw new IOException("Firmware invalid file type: tabId: " + tabIndex + ", device: "
                                            + device + ", type: " + file.firmwareInfo.status + ", file: "
                                            + file.fileName + ", size: " + file.size + ", crc32: "
                                            + file.firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(file.firmwareInfo.data));
                                }
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                if (tabIndex != 1) {
                                    throw new IOException("Firmware invalid file type: tabId: " + tabIndex + ", device: "
                                            + device + ", type: " + file.firmwareInfo.status + ", file: "
                                            + file.fileName + ", size: " + file.size + ", crc32: "
                                            + file.firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(file.firmwareInfo.data));
                                }
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8: {
                                if (tabIndex != 2) {
                                    throw new IOException("Firmware invalid file type: tabId: " + tabIndex + ", device: "
                                            + device + ", type: " + file.firmwareInfo.status + ", file: "
                                            + file.fileName + ", size: " + file.size + ", crc32: "
                                            + file.firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(file.firmwareInfo.data));
                                }
                                break;
                            }
                            default: {
                                throw new IOException("Firmware invalid file type: tabId: " + tabIndex + ", device: "
                                        + device + ", type: " + file.firmwareInfo.status + ", file: "
                                        + file.fileName + ", size: " + file.size + ", crc32: "
                                        + file.firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(file.firmwareInfo.data));
                            }
                        }
                        // Only a file that passed the check reaches this point. The screen is kept
                        // on and the bar starts indeterminate at 0; onUnitChanged makes it
                        // determinate when it is called.
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        iconView.setImageResource(2131230986);
                        progressBar.setIndeterminate(true);
                        progressBar.setProgress(0);
                        statusText.setText(2131820788);
                        getActivity().findViewById(R.id.mainRootFrame).setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.VISIBLE);

                        // An existing flash job is kept rather than replaced; a new job is created
                        // for the selected file only when none exists.
                        if (flashTask == null) {
                            flashTask = new FirmwareReceiver(this, fileToFlash);
                        }

                    } catch (Exception e) {
                        // Calling onEnabledChanged with false stops any flash job and hides the
                        // panel without storing a file name.
                        onEnabledChanged(false);
                        if (file != null) {
                            // Firmware details are logged only when the file object was created.
                            // The Snackbar shows the file's own message in that case, or a general
                            // message when construction itself failed.
                            FirmwareServiceHelper.logFirmwareInfo(device, false, file, file.firmwareInfo.data);
                        }
                        MiBandageApp.logError("FirmwareFragment.onFirmwareStart()", e);
                        Snackbar.make(getActivity().findViewById(R.id.controlFrame), file != null ? file.getMessageResId() : 2131820853, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the tab stored by newInstance; every later step that depends on the tab uses this
        // field.
        tabIndex = getArguments().getInt("hu.selronia.mibandage.extra.TAB");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(2131492996, container, false);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // The teardown order matters. The adapter loses its fragment link first, so later row
            // clicks return early in onClick. Its list is then emptied and dropped, after which
            // getItemCount reports 0.
            adapter.fragmentRef = null;
            adapter.sortedFiles.clear();
            adapter.sortedFiles = null;
            adapter.collator = null;
            adapter = null;
        }

        if (this.flashTask != null) {
            // Stops any running flash and any wait for reconnection before the views are released.
            flashTask.onDestroy(this);
            flashTask = null;
        }

        if (this.connectTask != null) {
            this.connectTask.unregister(this);
            this.connectTask = null;
        }

        device = null;
        fileFilter = null;
        titleView = null;
        emptyView = null;

        // Click listeners are removed from each row still attached to the list, and the row's view
        // fields are nulled.
        if (recyclerView != null) {
            int stop = recyclerView.getChildCount();
            for (int index = 0; index < stop; index++) {
                FileAdapter.FileViewHolder row = (FileAdapter.FileViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(index));
                row.infoButton.setOnClickListener(null);
                row.infoButton = null;
                row.nameEditor.setOnClickListener(null);
                row.nameEditor = null;
                row.deleteButton.setOnClickListener(null);
                row.deleteButton = null;
            }
        }
        recyclerView = null;

        progressContainer = null;
        iconView = null;
        progressBar = null;
        statusText = null;

        // The opened file is closed, but the field keeps its reference.
        if (file != null) {
            file.close();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder is rescanned on each resume, so files added or removed while the screen was
        // away show up; the adapter is null only after onDestroy.
        if (adapter != null) {
            adapter.refreshFiles();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A flash never continues once the fragment is stopped; any running job is ended here.
        if (this.flashTask != null) {
            this.flashTask.onDestroy(this);
            this.flashTask = null;
        }
        MiBandageUtils.clearTempDir(getActivity());
    }

    @Override
    public void onConnected() {
        // The panel is hidden only when no flash job is running and the panel is showing, which is
        // the reconnection wait after a firmware flash. A reconnect during an active flash leaves
        // the panel visible.
        if (flashTask == null) {
            if (progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
                AppCompatActivity activity = getFirmwareActivity();
                if (activity != null) {
                    activity.findViewById(R.id.mainRootFrame).setVisibility(View.GONE);
                    progressContainer.setVisibility(View.GONE);
                }
            }
        }
        // connectTask is unregistered in every case, so each flash waits for at most one
        // reconnection.
        if (this.connectTask != null) {
            this.connectTask.unregister(this);
            this.connectTask = null;
        }
    }

    @Override
    public void onUnitChanged(final int max) {
        if (progressBar != null) {
            // Switches the bar to determinate with a range of 0 to max and shows 0 percent. With
            // max 0, the division 0 * 100.0 / 0 gives NaN, which the int cast turns into 0.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            progressBar.setMax(max);
            iconView.setImageResource(2131230987);
            statusText.setText(
                    getString(2131820789, (int) (progressBar.getProgress() * 100. / progressBar.getMax()))
            );
        }
    }

    public final FirmwareActivity getFirmwareActivity() {
        // The cast assumes the host is a FirmwareActivity; any other host activity throws
        // ClassCastException here.
        return (FirmwareActivity) getActivity();
    }

    // Keeps the tab's files in a SortedList ordered by file name and forwards each list change to
    // the matching RecyclerView notification, so rows are inserted, removed and moved one by one.
    public static class FileAdapter
            extends RecyclerView.Adapter {

        /**
         * Uses the default locale's collation rules rather than raw character codes when names are
         * compared.
         */
        public Collator collator = Collator.getInstance();
        public SortedList<FileItem> sortedFiles = new SortedList<>(FileItem.class, new SortedList.Callback() {
            @Override
            public void onInserted(final int position, final int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(final int position, final int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public int compare(final Object o1, final Object o2) {
                // Ordering looks at the file name only, not at the full path.
                return collator.compare(((FileItem) o1).file.getName(), ((FileItem) o2).file.getName());
            }

            @Override
            public void onMoved(final int fromPosition, final int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public boolean areContentsTheSame(final Object oldItem, final Object newItem) {
                // Content and identity both use FileItem.equals, which compares the file and the
                // supported flag, so a change of flag counts as a different item.
                return ((FileItem) oldItem).equals((FileItem) newItem);
            }

            @Override
            public boolean areItemsTheSame(final Object item1, final Object item2) {
                return ((FileItem) item1).equals((FileItem) item2);
            }

            @Override
            public void onChanged(final int position, final int count) {
                // A null payload makes RecyclerView rebind the whole row.
                notifyItemRangeChanged(position, count, null);
            }
        });
        /**
         * Weak, so the adapter does not keep the fragment alive. onDestroy also nulls it, and
         * onClick checks both the reference and its target.
         */
        public WeakReference<FirmwareFragment> fragmentRef;

        public FileAdapter(final FirmwareFragment fragmentReference) {
            this.fragmentRef = new WeakReference<>(fragmentReference);
        }

        @Override
        public int getItemCount() {
            // Returns 0 once onDestroy has dropped the list.
            return sortedFiles != null ? sortedFiles.size() : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int index) {
            FileViewHolder holder = (FileViewHolder) viewHolder;
            File file = sortedFiles.get(index).file;
            // The row shows the name without its extension, and the same string is compared below
            // with the stored base name.
            String nameWithoutExtension = MiBandageUtils.getNameWithoutExtension(file);
            holder.nameEditor.setText(nameWithoutExtension);
            MiBandPreferences settings = fragmentRef.get().getSettings();
            String fileName = null;
            // Each tab has its own preference key for the last flashed file; the key is the same
            // one onEnabledChanged writes.
            switch (fragmentRef.get().tabIndex) {
                case 2: {
                    fileName = settings.getString("pref_firmware_res_file_name", null);
                    break;
                }
                case 1: {
                    fileName = settings.getString("pref_firmware_font_file_name", null);
                    break;
                }
                case 0: {
                    fileName = settings.getString("pref_firmware_fw_file_name", null);
                    break;
                }
            }
            // With no stored name the preference returns null, equals is false and no row is
            // selected.
            if (nameWithoutExtension.equals(fileName)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View v = LayoutUtils.inflate(parent, 2131493151, parent, false);
            final FileViewHolder holder = new FileViewHolder(v, this);
            // The info icon is set once per new holder here, not on every bind.
            holder.infoButton.setImageDrawable(AppCompatResources.getDrawable(fragmentRef.get().getContext(), 2131231324));
            return holder;
        }

        public void refreshFiles() {
            // The scan runs only when both storage permissions are granted. Without them nothing
            // in this method runs, including the visibility update at the end, and the list keeps
            // its entries.
            if (ContextCompat.checkSelfPermission(fragmentRef.get().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(fragmentRef.get().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String state = Environment.getExternalStorageState();
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
                // When storage is not mounted, or the folder or the filter is null, the list is
                // left unchanged, though the visibility update below still runs.
                if (mediaMounted) {
                    String path = ((FirmwareActivity) fragmentRef.get().getActivity()).getFirmwareFolder();
                    if (path != null) {
                        if (fragmentRef.get().fileFilter != null) {

                            // The firmware folder name is joined to the external storage root with
                            // the path separator.
                            path = LayoutUtils.joinPath(
                                    new StringBuilder()
                                            .append(Environment.getExternalStorageDirectory().getAbsoluteFile()),
                                    File.separator,
                                    path
                            );

                            File dir = new File(path);
                            // The folder is created if it is missing. If it still does not exist,
                            // listFiles returns null and the update is skipped.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File[] files = dir.listFiles(fragmentRef.get().fileFilter);
                            if (files != null) {
                                ArrayList<FileItem> fileList = new ArrayList<FileItem>(files.length);

                                DeviceModel device = fragmentRef.get().device;
                                int currentTabId = fragmentRef.get().tabIndex;
                                for (File sourceFile : files) {
                                    // Each file is opened in try-with-resources so it is closed
                                    // after it is classified. A file that fails to open or has an
                                    // unexpected status is logged and left out, and the remaining
                                    // files are still processed.
                                    try {
                                        Context context = fragmentRef.get().getContext();
                                        try (FirmwareFile fileToList = new FirmwareFile(device, sourceFile, context)) {
                                            // Uses the same mapping as onActivityResult: a
                                            // supported file appears only on its own tab, so a
                                            // status-2 font is listed on tab 1 and skipped on tabs
                                            // 0 and 2.
                                            switch (fileToList.firmwareInfo.status.ordinal()) {
                                                case 0: {
                                                    if (currentTabId == 0) {
                                                        fileList.add(new FileItem(sourceFile, true));
                                                    }
                                                    break;
                                                }
                                                case 1:
                                                case 2:
                                                case 3: {
                                                    if (currentTabId == 1) {
                                                        fileList.add(new FileItem(sourceFile, true));
                                                    }
                                                    break;
                                                }
                                                case 4:
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8: {
                                                    if (currentTabId == 2) {
                                                        fileList.add(new FileItem(sourceFile, true));
                                                    }
                                                    break;
                                                }
                                                // Statuses 9 and 10 are listed on any tab whose
                                                // filter matched, marked unsupported.
                                                case 9: {
                                                    fileList.add(new FileItem(sourceFile, false));
                                                    break;
                                                }
                                                case 10: {
                                                    fileList.add(new FileItem(sourceFile, false));
                                                    break;
                                                }
                                                default: {
                                                    throw new IllegalStateException("Unexpected value: " + fileToList.firmwareInfo.status);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        MiBandageApp.logError("FirmwareFragment.refresh()", e);
                                    }
                                }

                                // An empty scan result clears the current entries. The
                                // visibility check further down then decides from the existing
                                // count.
                                if (!fileList.isEmpty()) {
                                    // The list is rebuilt only when the scan differs, either in
                                    // size or by a scanned item that the current list lacks. With
                                    // current [a, b], the scan [a, c] differs because c is
                                    // missing, while [b, a] matches and leaves the rows as they
                                    // are.
                                    boolean anyChanged = fileList.size() != sortedFiles.size();
                                    if (!anyChanged) {
                                        for (FileItem newItem : fileList) {
                                            boolean containsChanged = false;
                                            for (int i = 0; i < sortedFiles.size(); i++) {
                                                FileItem sortedItem = sortedFiles.get(i);
                                                // The match uses FileItem.equals, so the same file
                                                // with a different supported flag counts as a
                                                // change.
                                                if (sortedItem.equals(newItem)) {
                                                    containsChanged = true;
                                                    break;
                                                }
                                            }
                                            if (!containsChanged) {
                                                anyChanged = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (anyChanged) {
                                        // clear() removes all rows in one notification, and the
                                        // batched addAll then sends its insertions together when
                                        // endBatchedUpdates runs.
                                        sortedFiles.clear();
                                        sortedFiles.beginBatchedUpdates();
                                        sortedFiles.addAll(fileList);
                                        sortedFiles.endBatchedUpdates();
                                    }
                                } else {
                                    sortedFiles.clear();
                                }
                            }
                        }
                    }
                }

                // Decorations are invalidated so the dividers are redrawn for the new set of rows.
                fragmentRef.get().recyclerView.invalidateItemDecorations();

                // Exactly one of the list and the empty message is shown, depending on whether any
                // entries remain.
                if (sortedFiles.size() == 0) {
                    fragmentRef.get().recyclerView.setVisibility(View.GONE);
                    fragmentRef.get().emptyView.setVisibility(View.VISIBLE);
                } else {
                    fragmentRef.get().emptyView.setVisibility(View.GONE);
                    fragmentRef.get().recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * One row of the list. The holder listens for clicks on all three of its views, and
         * onClick acts according to the id of the clicked view.
         */
        public static class FileViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            public final FileAdapter adapter;
            public AppCompatImageButton infoButton;
            public TextInputEditText nameEditor;
            public AppCompatImageButton deleteButton;

            public FileViewHolder(final View v, final FileAdapter adapterReference) {
                super(v);
                adapter = adapterReference;
                infoButton = v.findViewById(R.id.infoActionButton);
                infoButton.setOnClickListener(this);
                nameEditor = v.findViewById(R.id.editTextField);
                nameEditor.setOnClickListener(this);
                deleteButton = v.findViewById(R.id.deleteActionButton);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(final View source) {
                // These guards cover clicks that arrive after onDestroy has cut the adapter's link
                // to the fragment, or after the weak reference has been cleared.
                if (adapter == null) return;
                if (adapter.fragmentRef == null) return;
                final FirmwareFragment fragment = adapter.fragmentRef.get();
                if (fragment == null) return;
                switch (source.getId()) {
                    case R.id.deleteActionButton: {
                        // getAdapterPosition returns -1 when the row no longer has a position, for
                        // example while it is being removed, and the tap is then ignored.
                        final int itemIndex = getAdapterPosition();
                        if (itemIndex > -1) {
                            if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                String state = Environment.getExternalStorageState();
                                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
                                if (mediaMounted) {
                                    final File sourceFile = adapter.sortedFiles.get(itemIndex).file;
                                    final boolean supported = adapter.sortedFiles.get(itemIndex).supported;

                                    // Before the original is deleted, the file is copied into the
                                    // MiBandageUtils.tempDir folder under external storage; the
                                    // undo action restores it from that copy.
                                    File targetDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), MiBandageUtils.tempDir);
                                    if (!targetDir.exists()) {
                                        targetDir.mkdirs();
                                    }
                                    final File destination = new File(targetDir.getAbsolutePath() + File.separator + sourceFile.getName());
                                    MiBandageUtils.copyFile(sourceFile, destination);
                                    // The order is copy, delete the original, then remove the row
                                    // by position; the final file and supported values are kept
                                    // for the undo.
                                    sourceFile.delete();
                                    adapter.sortedFiles.removeItemAt(itemIndex);
                                    fragment.recyclerView.invalidateItemDecorations();

                                    // Only the change to an empty list is handled here; the undo
                                    // handler does the reverse when it adds to an empty list.
                                    if (adapter.sortedFiles.size() == 0) {
                                        fragment.recyclerView.setVisibility(View.GONE);
                                        fragment.emptyView.setVisibility(View.VISIBLE);
                                    }
                                    final Snackbar snackbar = Snackbar.make(fragment.getView(), 2131820842, Snackbar.LENGTH_LONG);
                                    snackbar.setAction(2131820896, new View.OnClickListener() {
                                        // Stays true after the first restore, so triggering the
                                        // action again does nothing.
                                        public boolean undone = false;

                                        @Override
                                        public void onClick(final View view) {
                                            if (!undone) {
                                                undone = true;
                                                snackbar.dismiss();
                                                // restore files
                                                MiBandageUtils.copyFile(destination, sourceFile);
                                                destination.delete();
                                                final boolean wasEmpty = adapter.sortedFiles.size() == 0;
                                                FileItem restore = new FileItem(sourceFile, supported);
                                                adapter.sortedFiles.add(restore);
                                                fragment.recyclerView.invalidateItemDecorations();
                                                if (wasEmpty) {
                                                    fragment.emptyView.setVisibility(View.GONE);
                                                    fragment.recyclerView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    snackbar.show();
                                }
                            } else {
                                // Without write access, a permission request with code 102 takes
                                // the place of the delete.
                                fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                            }
                        }
                        break;
                    }
                    case R.id.infoActionButton: {
                        final int itemIndex = getAdapterPosition();
                        if (itemIndex > -1) {

                            int armIndex = FirmwareFragment.DEFAULT_TAB;

                            Objects.requireNonNull(fragment.getFirmwareActivity());
                            // Same two checks as the flash path in onActivityResult; when they
                            // fail, the confirmation dialog is not opened.
                            if (MainActivity2.premium && fragment.getSettings().checkProbeKey()) {
                                // do nothing
                            } else {
                                Snackbar.make(fragment.getView(), 2131820870, Snackbar.LENGTH_LONG).show();
                                break;
                            }

                            // A confirmation dialog already present under its class-name tag
                            // prevents another one; together with lastActionTime, this keeps a
                            // double tap from opening two dialogs.
                            ConfirmDialogFragment field = (ConfirmDialogFragment) fragment.getActivity().getSupportFragmentManager()
                                    .findFragmentByTag(ConfirmDialogFragment.class.getSimpleName());

                            if (field == null) {

                                long timeNow = System.currentTimeMillis();
                                if (timeNow >= fragment.lastActionTime) {

                                    fragment.lastActionTime = timeNow + 1200L;
                                    // Request code 103 and the row position are passed so that
                                    // onActivityResult can find the file to flash.
                                    ConfirmDialogFragment.newInstance(
                                            fragment,
                                            103,
                                            itemIndex,
                                            HtmlCompat.fromHtml(fragment.getString(2131820792), 0))
                                            .show(fragment.getActivity().getSupportFragmentManager(),
                                                    ConfirmDialogFragment.class.getSimpleName());

                                }
                            }
                        }
                        break;
                    }
                    case R.id.editTextField: {
                        final int itemIndex = getAdapterPosition();
                        if (itemIndex > -1) {
                            // Same single-dialog and 1200 ms tap guard as the info button, applied
                            // to the rename dialog.
                            TextInputDialog field = (TextInputDialog) fragment.getActivity().getSupportFragmentManager()
                                    .findFragmentByTag(TextInputDialog.class.getSimpleName());

                            if (field == null) {

                                long timeNow = System.currentTimeMillis();
                                if (timeNow >= fragment.lastActionTime) {

                                    fragment.lastActionTime = timeNow + 1200L;
                                    String label = fragment.getString(2131820769);
                                    TextInputDialog dialog;
                                    // Request code 1 sends the result to the rename case in
                                    // onActivityResult; the row's own name field is handed to the
                                    // dialog.
                                    dialog = TextInputDialog.newInstance(
                                            fragment,
                                            1,
                                            itemIndex,
                                            label,
                                            nameEditor,
                                            true
                                    );
                                    dialog.setTitleImage(2131231032);
                                    dialog.show(fragment.getActivity().getSupportFragmentManager(),
                                            TextInputDialog.class.getSimpleName());

                                }
                            }
                        }
                        break;
                    }
                }
            }

        }

        /**
         * Value held by each row: the file and whether its status is one a tab accepts. equals and
         * hashCode both use these two fields, so the SortedList callbacks and the change check in
         * refreshFiles agree.
         */
        public static class FileItem {

            public File file;
            public boolean supported;

            public FileItem(final File file, final boolean supported) {
                this.file = file;
                this.supported = supported;
            }

            @Override
            public boolean equals(final Object o) {
                if (this == o) return true;
                // Only an exact FileItem class match can be equal; subclasses are never equal to a
                // FileItem.
                if (o == null || FileItem.class != o.getClass()) return false;

                final FileItem fileItem = (FileItem) o;

                if (supported != fileItem.supported) return false;
                return file.equals(fileItem.file);
            }

            @Override
            public int hashCode() {
                int result = file.hashCode();
                // For a file hash h, supported true gives 31 * h + 1 and false gives 31 * h, so
                // the same file with different flags usually lands in different hash buckets.
                result = 31 * result + (supported ? 1 : 0);
                return result;
            }
        }
    }
}
