/*
 * Lists the bin files found in the bonded device's folder on external storage and lets the user
 * upload, rename or delete each one. FileAdapter keeps the files in a name-sorted SortedList and
 * holds the fragment by weak reference. Its view holders route taps back into the fragment's
 * fields: firmwareFile, firmwareTask, the status views taken from the activity, and the shared
 * lastTapTime delay. onActivityCreated wires the list and status views, onResume rescans the
 * folder, and the progress callbacks drive the status overlay while a FirmwareReceiver runs.
 * onEnabledChanged ends an upload, and onStop and onDestroy release the task and the references.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SortedList;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.WatchFaceActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Objects;

/**
 * A list of local .bin files to upload to the Mi Band
 */
public final class WatchFaceUploadFragment extends BaseFragment implements StepCountListener {

    /**
     * Created in onActivityCreated. Set to null in onDestroy after its list is cleared.
     */
    @Nullable
    public FileAdapter adapter;
    /**
     * Accepts files with the bin extension. Used by onResume when listing the device folder.
     */
    @Nullable
    public FilenameFilter fileFilter;
    /**
     * The file opened for the current or last upload. A new flash tap closes it before opening the
     * next one, and onDestroy closes it.
     */
    @Nullable
    public FirmwareFile firmwareFile;
    /**
     * Created at most once per upload by the flash handler. It is torn down through its onDestroy
     * in onEnabledChanged, onStop and onDestroy.
     */
    @Nullable
    public FirmwareReceiver firmwareTask;

    @Nullable
    public RecyclerView recyclerView;
    @Nullable
    public MaterialTextView emptyView;
    /**
     * The overlay and status views belong to the activity's layout, not this fragment's, and are
     * looked up there.
     */
    @Nullable
    public ViewGroup overlay;
    @Nullable
    public AppCompatImageView statusIcon;
    @Nullable
    public ContentLoadingProgressBar progressBar;
    @Nullable
    public MaterialTextView statusText;
    @Nullable
    public DeviceModel deviceInfo;

    /**
     * Holds the earliest time, in milliseconds, at which the next flash or rename tap is accepted.
     * Each accepted tap sets it 1200 ms ahead. For example, a tap at 10000 sets 11200, so a tap at
     * 10500 is ignored and one at 11200 goes through.
     */
    public long lastTapTime;

    /**
     * Request code used when asking the system to turn Bluetooth on before an upload.
     */
    private static final int SCAN_REQUEST_CODE = 100;

    /**
     * Request code for the storage write permission, which is asked for in onActivityCreated and
     * from the delete button.
     */
    private static final int PERMISSION_REQUEST_CODE = 102;


    /**
     * Static, so it reaches the fragment only through fragmentRef, a weak reference that onDestroy
     * clears.
     */
    public static class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        @Nullable
        public SortedList<File> files;
        public WeakReference<WatchFaceUploadFragment> fragmentRef;
        public Collator collator = Collator.getInstance();

        public FileAdapter(@NonNull WatchFaceUploadFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // Keeps the files ordered by a locale-aware comparison of their names. Each change is
            // forwarded to the matching adapter notification, so adds, removals and renames
            // animate in place.
            files = new SortedList<>(File.class, new SortedList.Callback() {

                @Override
                public int compare(Object o1, Object o2) {
                    return collator.compare(((File) o1).getName(), ((File) o2).getName());
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count, null);
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public boolean areItemsTheSame(Object item1, Object item2) {
                    // Two entries are the same file when their paths match. Equal contents are
                    // judged by name alone.
                    return ((File) item1).getPath().equals(((File) item2).getPath());
                }

                @Override
                public boolean areContentsTheSame(Object item1, Object item2) {
                    return ((File) item1).getName().equals(((File) item2).getName());
                }

            });
        }

        @Override
        public int getItemCount() {
            // Returns 0 once onDestroy has set the list to null.
            return (files != null) ? files.size() : 0;
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutUtils.inflate(viewGroup, R.layout.list_item_file, viewGroup, false);
            FileViewHolder holder = new FileViewHolder(itemView, this);
            // Each row's flash button gets the share icon once, when its holder is created.
            holder.flashButton.setImageDrawable(AppCompatResources.getDrawable(fragmentRef.get().getContext(), R.drawable.ic_menu_share_24dp));
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            // Shows the name without its extension and highlights the row whose name equals the
            // stored name of the last successful upload. For example, "sport.bin" is shown as
            // "sport" and is selected when the preference holds "sport".
            String filename = MiBandageUtils.getNameWithoutExtension(files.get(position));
            holder.nameEditor.setText(filename);
            String selfiePath = fragmentRef.get().getSettings().getString("pref_watch_face_file_name", null);
            if (filename.equals(selfiePath)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        }

        public static class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public AppCompatImageButton flashButton;
            public TextInputEditText nameEditor;
            public AppCompatImageButton deleteButton;
            public final FileAdapter owner;

            public FileViewHolder(@NonNull View itemView, FileAdapter owner) {
                super(itemView);
                this.owner = owner;
                flashButton = itemView.findViewById(R.id.flash_button);
                flashButton.setOnClickListener(this);
                nameEditor = itemView.findViewById(R.id.name_editor);
                nameEditor.setOnClickListener(this);
                deleteButton = itemView.findViewById(R.id.delete_button);
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.flash_button:
                        // Ignores taps on rows without a position, taps made after the fragment is
                        // gone, and taps that come before lastTapTime.
                        if (getAdapterPosition() > -1 && owner.fragmentRef != null && owner.fragmentRef.get() != null) {
                            long now = System.currentTimeMillis();
                            if (now >= owner.fragmentRef.get().lastTapTime) {
                                owner.fragmentRef.get().lastTapTime = now + 1200L;
                                // The file is read at the current adapter position, so it matches
                                // the row even after earlier inserts or removals.
                                File file = owner.files.get(getAdapterPosition());

                                final WatchFaceUploadFragment uploader = owner.fragmentRef.get();

                                Objects.requireNonNull((WatchFaceActivity) uploader.getActivity());
                                // Without Bluetooth support or a configured device, only a message
                                // is shown.
                                if (!MainActivity2.bluetoothSupported || !AndroidBroadcastReceiver.isDeviceSet(uploader.getSharedPrefs())) {
                                    Snackbar.make(uploader.getView(), R.string.error_bluetooth_is_not_supported, Snackbar.LENGTH_LONG).show();
                                } else {
                                    // When an adapter exists but is off, the user is asked to turn
                                    // it on and this tap starts nothing. A later tap starts the
                                    // upload.
                                    if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        uploader.startActivityForResult(enableBtIntent, SCAN_REQUEST_CODE);
                                    } else {
                                        try {
                                            // The previous file is closed before a new one is
                                            // opened for the chosen entry.
                                            if (uploader.firmwareFile != null) {
                                                uploader.firmwareFile.close();
                                                uploader.firmwareFile = null;
                                            }
                                            uploader.firmwareFile = new FirmwareFile(uploader.deviceInfo, file, uploader.getContext());
                                            // The file is checked against the bonded device. Any
                                            // file whose detected type is not a watch face is
                                            // turned into an exception here, so it takes the same
                                            // error path as a failed open.
                                            uploader.firmwareFile.validateDevice(uploader.deviceInfo);
                                            if (uploader.firmwareFile.firmwareInfo.status != FileType.WATCHFACE) {
                                                throw new IOException("Watchface invalid file type device: " + uploader.deviceInfo + ", type: " + uploader.firmwareFile.firmwareInfo.status + ", file: " + uploader.firmwareFile.fileName + ", size: " + uploader.firmwareFile.size + ", crc32: " + uploader.firmwareFile.firmwareInfo.crc32 + ", bytes: " + FirmwareServiceHelper.hexPreview(uploader.firmwareFile.firmwareInfo.data));
                                            }
                                            // Keep the screen on while uploading
                                            uploader.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            uploader.getActivity().findViewById(2131297499).setVisibility(View.VISIBLE);
                                            // The overlay shows an indeterminate bar and the
                                            // pairing text until the progress callbacks switch it
                                            // to a determinate count.
                                            uploader.statusIcon.setImageResource(R.drawable.ic_file_upload_24dp);
                                            uploader.progressBar.setIndeterminate(true);
                                            uploader.progressBar.setProgress(0);
                                            uploader.overlay.setVisibility(View.VISIBLE);
                                            uploader.statusText.setText(R.string.status_waiting_for_pairing);

                                            // An existing task is kept, so repeated taps never
                                            // start a second receiver.
                                            if (uploader.firmwareTask == null) {
                                                uploader.firmwareTask = new FirmwareReceiver(uploader, file);
                                            }
                                        } catch (Exception e) {
                                            // Any failure ends the upload state through
                                            // onEnabledChanged(false), which hides the overlay and
                                            // clears keep-screen-on. The error is then logged, and
                                            // the message shown is the file's own one, or a
                                            // generic one when no file was opened.
                                            uploader.onEnabledChanged(false);
                                            if (uploader.firmwareFile != null) {
                                                FirmwareServiceHelper.logFirmwareInfo(uploader.deviceInfo, false,
                                                        uploader.firmwareFile, uploader.firmwareFile.firmwareInfo != null ? uploader.firmwareFile.firmwareInfo.data : null);
                                            }
                                            MiBandageApp.logError("WatchFaceUploadFragment.onFirmwareStart()", e);
                                            if (uploader.firmwareFile != null) {
                                                Snackbar.make(uploader.getActivity().findViewById(R.id.coordinatorLayout), uploader.firmwareFile.getMessageResId(), Snackbar.LENGTH_LONG).show();
                                            } else {
                                                Snackbar.make(uploader.getActivity().findViewById(R.id.coordinatorLayout), R.string.status_error_firmware_is_not_installed, Snackbar.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case R.id.name_editor:
                        if (getAdapterPosition() > -1) {
                            // Opens the rename dialog only when none is showing under the same tag
                            // and the shared tap delay has passed. The dialog carries request code
                            // 1 and the row position, and both come back to onActivityResult.
                            TextInputDialog textInputDialog = (TextInputDialog) owner.fragmentRef.get().getActivity().getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.getSimpleName());
                            if (textInputDialog == null) {
                                long now = System.currentTimeMillis();
                                if (now >= owner.fragmentRef.get().lastTapTime) {
                                    owner.fragmentRef.get().lastTapTime = now + 1200L;
                                    textInputDialog = TextInputDialog.newInstance(owner.fragmentRef.get(), 1, getAdapterPosition(), owner.fragmentRef.get().getString(R.string.custom_name), nameEditor, true);
                                    textInputDialog.setTitleImage(R.drawable.ic_date_range_24dp);
                                    textInputDialog.show(owner.fragmentRef.get().getActivity().getSupportFragmentManager(), TextInputDialog.class.getSimpleName());
                                }
                            }
                        }
                        break;
                    case R.id.delete_button:
                        if (getAdapterPosition() > -1) {
                            // Deletion needs the write permission and mounted storage. Without the
                            // permission this tap only asks for it, and with unmounted storage it
                            // does nothing.
                            if (ContextCompat.checkSelfPermission(owner.fragmentRef.get().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                String extStorageState = Environment.getExternalStorageState();
                                if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                                    int position = getAdapterPosition();
                                    // backup the item from list
                                    final File file = owner.files.get(position);
                                    // ensure the "temp" directory exists
                                    File tempDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), MiBandageUtils.tempDir);
                                    if (!tempDir.exists()) {
                                        tempDir.mkdirs();
                                    }
                                    // The file is copied into the temp folder under the same name
                                    // before the original is deleted, so undo can copy it back.
                                    final File target = new File(tempDir.getAbsolutePath() + File.separator + file.getName());
                                    // move the item to "temp" directory
                                    MiBandageUtils.copyFile(file, target);
                                    // remove the file
                                    file.delete();
                                    // remove the item from adapter
                                    owner.files.removeItemAt(position);
                                    // Redraws the dividers after the removal and switches to the
                                    // empty view when the last file is gone.
                                    owner.fragmentRef.get().recyclerView.invalidateItemDecorations();
                                    if (owner.files.size() == 0) {
                                        owner.fragmentRef.get().recyclerView.setVisibility(View.GONE);
                                        owner.fragmentRef.get().emptyView.setVisibility(View.VISIBLE);
                                    }
                                    // notify the users
                                    final Snackbar snackbar = Snackbar.make(owner.fragmentRef.get().getView(), R.string.watchface_deleted, Snackbar.LENGTH_LONG);
                                    // Undo copies the backup back to the original path, deletes
                                    // the backup and adds the file again. The sorted list puts it
                                    // back at its sorted position, and the list view is restored
                                    // if it had become empty.
                                    snackbar.setAction(R.string.action_undo, new View.OnClickListener() {
                                        // the undo is applied only once
                                        private boolean clicked = false;
                                        @Override
                                        public void onClick(View v) {
                                            // The clicked flag makes any further tap on undo do
                                            // nothing.
                                            if (!clicked) {
                                                clicked = true;
                                                snackbar.dismiss();
                                                // restore the backup
                                                MiBandageUtils.copyFile(target, file);
                                                target.delete();
                                                boolean wasEmpty = owner.files.size() == 0;
                                                // restore the item to the adapter
                                                owner.files.add(file);
                                                owner.fragmentRef.get().recyclerView.invalidateItemDecorations();
                                                if (wasEmpty) {
                                                    owner.fragmentRef.get().emptyView.setVisibility(View.GONE);
                                                    owner.fragmentRef.get().recyclerView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    snackbar.show();
                                }
                            } else {
                                owner.fragmentRef.get().requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, WatchFaceUploadFragment.PERMISSION_REQUEST_CODE);
                            }
                            break;
                        }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_watchface_upload, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment has an option menu to show
        setHasOptionsMenu(true);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The filter, device and folder set here are read later by onResume and the flash handler.
        // The host activity must be a WatchFaceActivity for the cast to succeed.
        fileFilter = new MiBandageUtils.ExtensionFilter("bin");
        deviceInfo = MiBandSessionState.getBondedDevice(getSharedPrefs());
        String deviceFolder = ((WatchFaceActivity) getActivity()).getDeviceFolder();

        recyclerView = getView().findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short list anchored at the bottom of the view.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Keeps up to seven off-screen rows ready so they are not rebound.
        recyclerView.setItemViewCacheSize(7);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new FileAdapter(this);
        recyclerView.setAdapter(adapter);

        emptyView = getView().findViewById(R.id.no_watchface);
        // The empty message is HTML with the device folder filled in.
        emptyView.setText(HtmlCompat.fromHtml(getString(R.string.no_watchface, deviceFolder), 0));

        overlay = getActivity().findViewById(R.id.container);
        statusIcon = getActivity().findViewById(R.id.status_icon);
        progressBar = getActivity().findViewById(R.id.progress_bar);
        statusText = getActivity().findViewById(R.id.device_status);

        // Asks for the write permission up front. onResume and the delete button check it again
        // before touching files.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_firmware, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance(R.string.help_firmware);
            infoDialogFragment.show(getActivity().getSupportFragmentManager(), InfoDialogFragment.class.getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-cancelled results are handled, and only request code 1, which comes from the
        // rename dialog.
        if (resultCode != Activity.RESULT_CANCELED) {
            // result of the rename dialog
            if (requestCode == 1) {
                // The dialog returns the row position it was opened with and the new text.
                int position = (Integer) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_UNIQUE_ID");
                String text = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");
                File filePreference = adapter.files.get(position);
                // A null result from the rename leaves the list unchanged. Otherwise the entry is
                // replaced, and the sorted list may move it to its new place by name.
                File file = MiBandageUtils.renameFileWithSuffix(filePreference, text);
                if (file != null) {
                    adapter.files.updateItemAt(position, file);
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs only once the adapter exists, that is, after onActivityCreated.
        if (adapter != null ) {
            // The folder is rescanned only when the write permission is held and storage is
            // mounted. The visibility switch at the end runs whenever the permission is held.
            if (ContextCompat.checkSelfPermission(adapter.fragmentRef.get().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String extStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                    String deviceStorageDirectory = ((WatchFaceActivity) adapter.fragmentRef.get().getActivity()).getDeviceFolder();
                    // refresh the watchface list if needed
                    if (deviceStorageDirectory != null && adapter.fragmentRef.get().fileFilter != null) {
                        // The folder path is the external storage root plus the device folder. It
                        // is created when missing, so the listing below finds an empty folder
                        // rather than none.
                        StringBuilder folderPathSb = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsoluteFile());
                        File internalPictures = new File(LayoutUtils.joinPath(folderPathSb, File.separator, deviceStorageDirectory));
                        if (!internalPictures.exists()) {
                            internalPictures.mkdirs();
                        }
                        File[] files = internalPictures.listFiles(adapter.fragmentRef.get().fileFilter);
                        // A reload is needed when the counts differ or when any file on disk is
                        // not already in the list. For example, with three files on disk and three
                        // in the list, one file renamed outside the app fails the match and
                        // triggers a reload. The check costs one list scan per file on disk.
                        boolean reloadWatchFaces = false;
                        if (files != null) {
                            if (files.length != adapter.files.size()) {
                                reloadWatchFaces = true;
                            } else {
                                boolean foundWatchFace;
                                // Loop over the files found on the SD Card
                                for (File file : files) {
                                    foundWatchFace = false;
                                    // Loop over each file in listAdapter to see if the watchface was already loaded
                                    for (int i = 0; i < adapter.files.size(); i++) {
                                        File existingWatchFace = adapter.files.get(i);
                                        // If it was loaded, stop looping over listAdapter
                                        if (existingWatchFace.equals(file)) {
                                            foundWatchFace = true;
                                            break;
                                        }
                                    }
                                    // If the watchface was not loaded, reload them from the SD Card
                                    if (!foundWatchFace) {
                                        reloadWatchFaces = true;
                                        break;
                                    }
                                }
                            }
                            if (reloadWatchFaces) {
                                // replace the list content in one batch
                                adapter.files.clear();
                                adapter.files.beginBatchedUpdates();
                                adapter.files.addAll(files, false);
                                adapter.files.endBatchedUpdates();
                            }
                        }
                    }
                }
                adapter.fragmentRef.get().recyclerView.invalidateItemDecorations();
                // Shows the empty message when no file remains, and the list otherwise.
                if (adapter.files.size() == 0) {
                    adapter.fragmentRef.get().recyclerView.setVisibility(View.GONE);
                    adapter.fragmentRef.get().emptyView.setVisibility(View.VISIBLE);
                } else {
                    adapter.fragmentRef.get().emptyView.setVisibility(View.GONE);
                    adapter.fragmentRef.get().recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (firmwareTask != null) {
            firmwareTask.onDestroy(this);
            firmwareTask = null;
        }

        MiBandageUtils.clearTempDir(getActivity());
    }

    /**
     * Releases the adapter's list and weak reference, the task, the cached views and the row
     * listeners, then closes the open file.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.fragmentRef = null;
            adapter.files.clear();
            adapter.files = null;
            adapter.collator = null;
            adapter = null;
        }

        if (firmwareTask != null) {
            firmwareTask.onDestroy(this);
            firmwareTask = null;
        }

        deviceInfo = null;

        fileFilter = null;
        emptyView = null;
        if (recyclerView != null) {
            int count = recyclerView.getChildCount();
            FileAdapter.FileViewHolder holder;
            for (int i = 0; i < count; i++) {
                View itemView = recyclerView.getChildAt(i);
                holder = (FileAdapter.FileViewHolder) recyclerView.getChildViewHolder(itemView);
                holder.flashButton.setOnClickListener(null);
                holder.flashButton = null;
                holder.nameEditor.setOnClickListener(null);
                holder.nameEditor = null;
                holder.deleteButton.setOnClickListener(null);
                holder.deleteButton = null;
            }
        }
        recyclerView = null;
        overlay = null;
        statusIcon = null;
        progressBar = null;
        statusText = null;
        if (firmwareFile != null) {
            firmwareFile.close();
        }

        super.onDestroy();
    }

    /**
     * Ends an upload, whether it succeeded or failed, but only while the activity is alive and the
     * fragment is not being removed. It stops the task, lets the screen turn off and hides the
     * status views. On success the uploaded file's base name is stored and the list is rebound, so
     * that row shows as selected.
     */
    @Override
    public void onEnabledChanged(boolean success) {
        // Sanity check
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing() && !isRemoving()) {
            if (firmwareTask != null) {
                firmwareTask.onDestroy(this);
                firmwareTask = null;
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().findViewById(2131297499).setVisibility(View.GONE);
            overlay.setVisibility(View.GONE);

            if (getSettings() != null && firmwareFile != null && success) {
                // Remember the last uploaded watchface file name
                getSettings().setString("pref_watch_face_file_name", firmwareFile.baseName);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Switches the bar to a determinate count of the given units, starting at 0, so the text first
     * shows 0 percent.
     */
    @Override
    public void onUnitChanged(int units) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
            progressBar.setMax(units);
            statusIcon.setImageResource(R.drawable.ic_flash_on_24dp);
            statusText.setText(getString(R.string.step_count, (int) ((progressBar.getProgress() * 100d) / progressBar.getMax())));
        }
    }

    @Override
    public void onStepsChanged(int steps) {
        if (progressBar != null) {
            // Incrementing by the difference leaves the progress equal to steps. For example, 250
            // steps of a 1000 maximum shows 25 percent, truncated to a whole number. The text is
            // replaced in place in the view's editable buffer.
            progressBar.incrementProgressBy(steps - progressBar.getProgress());
            Editable text = statusText.getEditableText();
            text.replace(0, text.length(), getString(R.string.step_count, (int) ((progressBar.getProgress() * 100d) / progressBar.getMax())));
        }
    }

    @Override
    public void onGoalChanged(int goal) {
        if (progressBar != null) {
            // Sets the progress directly to the given value and refreshes the percentage the same
            // way.
            progressBar.setProgress(goal);
            Editable text = statusText.getEditableText();
            text.replace(0, text.length(), getString(R.string.step_count, (int) ((progressBar.getProgress() * 100d) / progressBar.getMax())));
        }
    }

}
