/*
 * Lists the files in the public Downloads folder that pass an extension filter built with "bin",
 * and lets the user rename, move or set aside each one. onActivityCreated picks a per-model folder
 * name and Remote Config key, builds the description's link list, wires the RecyclerView to
 * FileListAdapter and requests write permission. onResume reloads the sorted list from Downloads
 * and shows either the list or the empty text. Row clicks act through the adapter's weak reference
 * back to the fragment and share its lastClickTime throttle. Rename results come back through
 * onActivityResult.
 */
package unnamed;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.WatchFaceActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.concurrent.TimeUnit;

public final class WatchFaceFilesFragment extends BaseFragment {

    // --------------------------------------------------------------------------------------------
    // Static
    // --------------------------------------------------------------------------------------------

    public static final int DEFAULT_INDEX = 0;

    // --------------------------------------------------------------------------------------------
    // Life Cycle
    // --------------------------------------------------------------------------------------------

    public RecyclerView recyclerView;

    /**
     * Created in onActivityCreated. onResume and onActivityResult use it without a null check, so
     * they depend on that having run first.
     */
    public FileListAdapter adapter;

    /**
     * Set in onCreate; onResume passes it to listFiles to decide which Downloads entries appear.
     */
    public FilenameFilter fileFilter;

    public MaterialTextView titleText;

    public MaterialTextView descriptionText;

    public MaterialTextView pathText;

    public MaterialTextView emptyText;

    /**
     * Bonded model read from shared preferences. Its ordinal selects the folder name, the remote
     * key and the default links.
     */
    public DeviceModel watchFaceType;

    /**
     * Folder name for the model: it is shown as the screen title and is the subfolder that the
     * delete button moves files into. It stays null for ordinals that no case matches.
     */
    public String watchFaceName;

    /**
     * Earliest time in milliseconds at which a delete or rename click is accepted again; each
     * accepted click pushes it 1200 ms ahead.
     */
    public long lastClickTime;

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only files accepted by this filter show up in the list.
        fileFilter = new MiBandageUtils.ExtensionFilter("bin");
    }

    @Override
    public View onCreateView (
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_watch_face_file, container, false);
    }

    @Override
    public void onActivityCreated (final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //-----------------
        // Description Text
        //-----------------
        descriptionText = (MaterialTextView) getView().findViewById(R.id.WatchFaceFiles_ScreenDescriptionText);
        // Lets the links placed in the description respond to taps.
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        // The switch below depends on the constants' positions, so reordering DeviceModel changes
        // which case each model takes.
        watchFaceType = MiBandSessionState.getBondedDevice(getSharedPrefs());
        // These empty defaults remain for unmatched ordinals, giving an empty remote key and no
        // fallback links.
        String firebaseUrlParametersString = "";
        String description = "";
        // Cases are DeviceModel ordinals
        switch (watchFaceType.ordinal()) {
            case 5: {
                watchFaceName = WatchFaceActivity.miBand4Folder;
                firebaseUrlParametersString = "mi_band_4_watch_face";
                // Default link list format: entries separated by "|", each entry written as
                // label;url.
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/mi-band-4";
                break;
            }
            case 6:
            case 7: {
                watchFaceName = WatchFaceActivity.miBand5Folder;
                firebaseUrlParametersString = "mi_band_5_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/mi-band-5";
                break;
            }
            case 8:
            case 9: {
                watchFaceName = WatchFaceActivity.corFolder;
                firebaseUrlParametersString = "amazfit_cor_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/cor";
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13: {
                watchFaceName = WatchFaceActivity.bipFolder;
                firebaseUrlParametersString = "amazfit_bip_watch_face";
                // Two entries joined by "|", so this model gets two links.
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/bip" + "|" +
                    "AmazfitBipWF" + ";" + "http://www.amazfitbipwf.com";
                break;
            }
            case 14: {
                watchFaceName = WatchFaceActivity.gtsFolder;
                firebaseUrlParametersString = "amazfit_gts_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/gts";
                break;
            }
            case 15:
            case 16: {
                watchFaceName = WatchFaceActivity.gtrFolder;
                firebaseUrlParametersString = "amazfit_gtr_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/gtr";
                break;
            }
            case 17: {
                watchFaceName = WatchFaceActivity.tRexFolder;
                firebaseUrlParametersString = "amazfit_trex_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/t-rex";
                break;
            }
            case 18: {
                watchFaceName = WatchFaceActivity.vergeLiteFolder;
                firebaseUrlParametersString = "amazfit_verge_lite_watch_face";
                description = "Amazfit Watch Faces" + ";" + "https://amazfitwatchfaces.com/verge-lite/";
                break;
            }
        }

        titleText = (MaterialTextView) getView().findViewById(R.id.WatchFaceFiles_ScreenTitle);
        // The model's folder name doubles as the screen title.
        titleText.setText(watchFaceName);

        // Only the last path segment of Downloads is used in the texts below, not its full path.
        String publicDownloadsFolder = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getName();


        pathText = (MaterialTextView) getView().findViewById(R.id.WatchFaceFiles_path);
        pathText.setText(getString(R.string.watch_faces_prepare_directory_path, publicDownloadsFolder));


        ((MaterialTextView) getView().findViewById(R.id.WatchFaceFiles_DownloadDescriptionText))
            .setText(getString(R.string.watch_faces_download_description_intro, publicDownloadsFolder));

        // Remote config begin
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Remote values are fetched at most once every 24 hours.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(
                TimeUnit.HOURS.toSeconds(24L))
            .build();

        // After the settings apply, RemoteConfigDefaultsListener receives the key, the built-in
        // link text and the config instance.
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            .addOnSuccessListener(new RemoteConfigDefaultsListener(
                firebaseUrlParametersString,
                description,
                firebaseRemoteConfig));

        // Reads the currently active value without waiting for the listener above. An empty result
        // falls back to the built-in text.
        String fetchedString = firebaseRemoteConfig.getString(firebaseUrlParametersString);
        if (fetchedString.isEmpty()) {
            fetchedString = description;
        }

        // The bracket class makes "|" a literal separator, since a bare "|" means alternation in a
        // regex. For example, "A;u1|B;u2" splits into "A;u1" and "B;u2".
        String[] allSites = fetchedString.split("[|]");
        String[] singleSite;
        fetchedString = "";
        if (allSites != null && allSites.length > 0) {
            for (String site : allSites) {
                // Entries that do not split into exactly two parts on ";" are skipped, such as a
                // bare url or a label that contains ";".
                singleSite = site.split(";");
                if (singleSite != null && singleSite.length == 2) {
                    // Each pass starts from the text built so far plus the opening anchor for this
                    // url, so the links accumulate in order.
                    fetchedString = LayoutUtils.joinPath(new StringBuilder(
                        fetchedString).append("<br><a href=\"")
                        .append(singleSite[1]).append("\">"), singleSite[0], "</a><br>");
                }
            }

            // The description is replaced only after all entries are processed.
            descriptionText.setText(HtmlCompat.fromHtml(fetchedString, 0));
        }
        // Remote config end


        //-----------
        // Recycler View
        //-----------
        recyclerView = (RecyclerView) getView().findViewById(R.id.WatchFaceFiles_recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Items stack from the bottom of the RecyclerView instead of the top.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setItemViewCacheSize(7);

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(
            recyclerView.getContext(),
            layoutManager.getOrientation());

        recyclerView.addItemDecoration(itemDecoration);

        // The adapter holds the fragment only weakly, and its list starts empty until onResume
        // fills it.
        adapter = new FileListAdapter(this);
        recyclerView.setAdapter(adapter);

        //-----------
        // No Files Text
        //-----------
        emptyText = (MaterialTextView) getView().findViewById(R.id.WatchFaceFiles_EmptyText);

        // The empty-state text is HTML with the Downloads folder name filled in.
        emptyText.setText(HtmlCompat.fromHtml(
            getString(R.string.watch_faces_empty_list, publicDownloadsFolder),
            0));

        // Asks for write access using request code 102, the same code the row buttons use.
        if (ContextCompat.checkSelfPermission(getActivity(), permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE},
                102);
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // The list is rebuilt from scratch on every resume, so changes made to Downloads while the
        // screen was away show up.
        final FileListAdapter nativeAdapter = adapter;
        nativeAdapter.sortedFiles.clear(); // Clear it.

        // Without write permission, the method returns before the visibility toggle below, leaving
        // the views as they were last set.
        if (ContextCompat.checkSelfPermission(nativeAdapter.fragmentRef.get().getActivity(),
            permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return; // permission missing
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File publicDownloadsFolder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);

            if (publicDownloadsFolder.exists()) {

                // listFiles returns null when the folder cannot be read; both that case and an
                // empty array leave the list empty.
                final File[] files = publicDownloadsFolder.listFiles(
                    nativeAdapter.fragmentRef.get().fileFilter);

                if (files != null && files.length > 0) {
                    // Batching merges the insert callbacks into fewer notifications. Passing false
                    // tells SortedList it may not modify the given array, so it sorts a copy.
                    nativeAdapter.sortedFiles.beginBatchedUpdates();
                    nativeAdapter.sortedFiles.addAll(files, false);
                    nativeAdapter.sortedFiles.endBatchedUpdates();
                }
            }
        }

        // Recomputes divider positions after the rows changed.
        nativeAdapter.fragmentRef.get().recyclerView.invalidateItemDecorations();

        // Afterwards exactly one of the list and the empty text is visible.
        if (nativeAdapter.sortedFiles.size() == 0) {
            nativeAdapter.fragmentRef.get().recyclerView.setVisibility(View.GONE);
            nativeAdapter.fragmentRef.get().emptyText.setVisibility(View.VISIBLE);
        } else {
            nativeAdapter.fragmentRef.get().emptyText.setVisibility(View.GONE);
            nativeAdapter.fragmentRef.get().recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy () {
        // Cuts the adapter's links to the fragment and its files before the adapter itself is
        // dropped.
        if (adapter != null) {
            adapter.fragmentRef = null;
            adapter.sortedFiles.clear();
            adapter.sortedFiles = null;
            adapter.collator = null;
            adapter = null;
        }

        watchFaceType = null;
        watchFaceName = null;
        fileFilter = null;
        titleText = null;
        descriptionText = null;
        pathText = null;
        emptyText = null;

        // Each holder registered itself as the click listener of its three views, so those
        // listeners and view references are cleared on every attached row.
        if (recyclerView != null) {
            final int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final RecyclerView.ViewHolder view = recyclerView.getChildViewHolder(
                    recyclerView.getChildAt(i));

                // The cast holds because onCreateViewHolder creates only FileViewHolder.
                final FileListAdapter.FileViewHolder viewHolder =
                    (FileListAdapter.FileViewHolder) view;

                viewHolder.deleteButton.setOnClickListener(null);
                viewHolder.deleteButton = null;

                viewHolder.nameEditor.setOnClickListener(null);
                viewHolder.nameEditor = null;

                viewHolder.shareButton.setOnClickListener(null);
                viewHolder.shareButton = null;
            }
        }

        recyclerView = null;

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items contributed elsewhere, so only this screen's menu entries show.
        menu.clear();
        inflater.inflate(R.menu.menu_watch_face_files, menu);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        switch (item.getItemId()) {
            // Help opens InfoDialogFragment with the help text; returning true marks the item as
            // handled.
            case R.id.menu_watch_face_files_help: {

                InfoDialogFragment.newInstance(R.string.watch_faces_screen_help)
                    .show(getActivity().getSupportFragmentManager(),
                        InfoDialogFragment.class.getSimpleName());

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        // A cancelled result leaves everything unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Request code 1 matches the one passed to TextInputDialog.newInstance from the name
        // field.
        switch (requestCode) {
            // Result of the file name input dialog
            case 1: {
                // The returned unique id is used directly as a SortedList index. The dialog was
                // opened with the row's adapter position as its third argument.
                final int uniqueId = (int) data.getSerializableExtra(
                    "hu.selronia.mibandage.extra.RESULT_BOTTOM_UNIQUE_ID");

                final String newName = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_BOTTOM_EDITOR_VALUE");

                // A null result leaves the list untouched. Otherwise updateItemAt replaces the
                // entry and moves it if its new name sorts elsewhere.
                final File updatedFile = MiBandageUtils.renameFileWithSuffix(
                    adapter.sortedFiles.get(uniqueId), newName);

                if (updatedFile != null) {
                    adapter.sortedFiles.updateItemAt(uniqueId, updatedFile);
                }
            }
        }
    }

    @Override
    public void onStop () {
        super.onStop();
        // Clears the app's temporary directory whenever the screen stops.
        MiBandageUtils.clearTempDir(getActivity());
    }

    // --------------------------------------------------------------------------------------------
    // Sorted List
    // --------------------------------------------------------------------------------------------
    public static class FileListAdapter extends RecyclerView.Adapter {

        /**
         * A locale-aware collator, so names sort by the user's language rules rather than by
         * character code.
         */
        public Collator collator;

        /**
         * Held weakly so the adapter does not keep a destroyed fragment alive. Every use calls
         * get() without a null check, so it may only be used while the fragment exists.
         */
        public WeakReference<WatchFaceFilesFragment> fragmentRef;

        /**
         * Kept ordered by file name, and its callback forwards every change to the RecyclerView.
         */
        public SortedList<File> sortedFiles;

        public FileListAdapter (final WatchFaceFilesFragment fragment) {
            this.collator = Collator.getInstance();
            this.sortedFiles = new SortedList<>(File.class, new SortedList.Callback() {

                // Compares by name only, so files with equal names compare as equal whatever their
                // folders.
                @Override
                public int compare (final Object o1, final Object o2) {
                    final File file1 = (File) o1;
                    final File file2 = (File) o2;

                    return collator.compare(file1.getName(), file2.getName());
                }

                // An unchanged name means the row needs no rebind.
                @Override
                public boolean areContentsTheSame (final Object o1, final Object o2) {
                    final File file1 = (File) o1;
                    final File file2 = (File) o2;


                    return file1.getName().equals(file2.getName());
                }

                // Item identity is the full path, not just the name.
                @Override
                public boolean areItemsTheSame (final Object o1, final Object o2) {
                    final File file1 = (File) o1;
                    final File file2 = (File) o2;

                    return file1.getPath().equals(file2.getPath());
                }

                @Override
                public void onInserted (final int position, final int count) {
                    FileListAdapter.this.notifyItemRangeInserted(position, count);
                }

                @Override
                public void onMoved (final int position, final int count) {
                    // Forwards the old and new positions of the moved item.
                    FileListAdapter.this.notifyItemMoved(position, count);
                }

                @Override
                public void onRemoved (final int from, final int to) {
                    // The two arguments are the start position and the number of removed items.
                    FileListAdapter.this.notifyItemRangeRemoved(from, to);
                }

                @Override
                public void onChanged (final int position, final int count) {
                    FileListAdapter.this.notifyItemRangeChanged(position, count, null);
                }
            });


            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public int getItemCount () {
            // Reports zero once onDestroy has nulled the list.
            return sortedFiles != null ? sortedFiles.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (final ViewGroup parent, final int viewType) {
            // Each holder keeps the adapter so its clicks can reach the files and the fragment.
            return new FileViewHolder(LayoutUtils.inflate(parent,
                R.layout.fragment_watch_face_file_list_item,
                parent,
                false), this);
        }

        @Override
        public void onBindViewHolder (final RecyclerView.ViewHolder holder, final int position) {
            final FileViewHolder fileViewHolder = (FileViewHolder) holder;

            // The row shows the file name without its extension.
            final String fileName = MiBandageUtils.getNameWithoutExtension(
                sortedFiles.get(position));

            fileViewHolder.nameEditor.setText(fileName);
        }

        /**
         * One row, made of a name field that opens a rename dialog and two buttons. The holder
         * handles all three clicks itself, dispatching on the view id.
         */
        public static class FileViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

            public final FileListAdapter adapter;

            public AppCompatImageButton deleteButton;

            public TextInputEditText nameEditor;

            public AppCompatImageButton shareButton;

            public FileViewHolder (final View itemView, final FileListAdapter adapter) {
                super(itemView);
                this.adapter = adapter;

                this.deleteButton = (AppCompatImageButton) itemView.findViewById(
                    R.id.WatchFaceFiles_ListItem_DeleteButton);
                this.deleteButton.setOnClickListener(this);

                this.nameEditor = (TextInputEditText) itemView.findViewById(
                    R.id.WatchFaceFiles_ListItem_NameEditor);
                this.nameEditor.setOnClickListener(this);

                this.shareButton = (AppCompatImageButton) itemView.findViewById(
                    R.id.WatchFaceFiles_ListItem_ShareButton);
                this.shareButton.setOnClickListener(this);
            }

            @Override
            public void onClick (final View view) {
                switch (view.getId()) {
                    case R.id.WatchFaceFiles_ListItem_ShareButton: {
                        // NO_POSITION is -1, so rows that were removed or whose position is still
                        // pending are ignored.
                        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                            if (ContextCompat.checkSelfPermission(
                                adapter.fragmentRef.get().getActivity(),
                                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                // The tap is dropped after requesting permission, so the user has
                                // to tap again once access is granted.
                                adapter.fragmentRef.get().requestPermissions(
                                    new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                    102);

                                return; // permission missing
                            }

                            // Copying the file requires mounted external storage.
                            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                return; // sdcard not mounted
                            }

                            final int itemPosition = getAdapterPosition();
                            // The position is read once and used for both the lookup and the
                            // removal.
                            final File file = adapter.sortedFiles.get(itemPosition);

                            // The holding folder sits at the root of external storage under
                            // MiBandageUtils.tempDir and is created when absent.
                            final File tempFolder = new File(
                                Environment.getExternalStorageDirectory().getAbsoluteFile(),
                                MiBandageUtils.tempDir);

                            if (!tempFolder.exists()) {
                                tempFolder.mkdirs();
                            }

                            final StringBuilder tempFilePathBuilder = new StringBuilder();
                            tempFilePathBuilder.append(tempFolder.getAbsolutePath())
                                .append(File.separator)
                                .append(file.getName());

                            final File tempFile = new File(tempFilePathBuilder.toString());

                            // Copying first and then deleting moves the file out of Downloads; the
                            // temp copy is what undo restores.
                            MiBandageUtils.copyFile(file, tempFile);
                            file.delete();

                            // The removal reaches the RecyclerView through the SortedList
                            // callback.
                            adapter.sortedFiles.removeItemAt(itemPosition);

                            adapter.fragmentRef.get().recyclerView.invalidateItemDecorations();

                            // When the last row goes, the empty text replaces the list.
                            if (adapter.sortedFiles.size() == 0) {
                                adapter.fragmentRef.get().recyclerView.setVisibility(View.GONE);
                                adapter.fragmentRef.get().emptyText.setVisibility(View.VISIBLE);
                            }

                            final Snackbar snackbar = Snackbar.make(
                                adapter.fragmentRef.get().getView(),
                                R.string.watch_faces_download_file_share,
                                Snackbar.LENGTH_LONG);

                            snackbar.setAction(R.string.watch_faces_snackbar_undo, new OnClickListener() {
                                // Keeps a second tap from restoring the file twice.
                                public boolean undone = false;

                                @Override
                                public void onClick (final View view) {
                                    if (!undone) {
                                        undone = true;
                                        snackbar.dismiss();
                                        // Undo copies the temp file back to the original path,
                                        // deletes the copy and reinserts the File, which
                                        // SortedList places by name.
                                        MiBandageUtils.copyFile(tempFile, file);
                                        tempFile.delete();
                                        // Checked before adding: if the list was empty, the empty
                                        // text is showing and has to be swapped for the list.
                                        final boolean shouldListBeRefreshed = adapter.sortedFiles.size() == 0;
                                        adapter.sortedFiles.add(file);

                                        adapter.fragmentRef.get().recyclerView.invalidateItemDecorations();

                                        if (shouldListBeRefreshed) {
                                            adapter.fragmentRef.get().emptyText.setVisibility(View.GONE);
                                            adapter.fragmentRef.get().recyclerView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });

                            snackbar.show();
                        }

                        break;
                    }

                    // Moves the file from Downloads into a folder named watchFaceName at the
                    // external storage root, then drops its row and reports the move.
                    case R.id.WatchFaceFiles_ListItem_DeleteButton: {
                        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                            if (ContextCompat.checkSelfPermission(
                                adapter.fragmentRef.get().getActivity(),
                                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                adapter.fragmentRef.get().requestPermissions(
                                    new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                    102);

                                return; // permission missing
                            }

                            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                return; // sdcard not mounted
                            }

                            // Throttle: a click earlier than lastClickTime is ignored. For
                            // example, a click accepted at t=10000 blocks further clicks until
                            // t=11200.
                            final long now = System.currentTimeMillis();
                            if (now < adapter.fragmentRef.get().lastClickTime) {
                                return;
                            }

                            // The same field guards renames, so a move also blocks a rename for
                            // 1200 ms, and the other way round.
                            adapter.fragmentRef.get().lastClickTime = now + 1200L;

                            final File publicDownloadsFolder = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);

                            // If Downloads does not exist nothing is moved, although the throttle
                            // window has already started.
                            if (publicDownloadsFolder.exists()) {
                                final File folder = new File(
                                    Environment.getExternalStorageDirectory().getAbsoluteFile() +
                                        File.separator +
                                        adapter.fragmentRef.get().watchFaceName);

                                // Creates the destination folder on first use.
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }

                                final int itemPosition = getAdapterPosition();
                                final File file = adapter.sortedFiles.get(itemPosition);

                                final StringBuilder newFilePath = new StringBuilder();
                                newFilePath.append(folder.getAbsolutePath())
                                    .append(File.separator)
                                    .append(file.getName());

                                final File newOne = new File(newFilePath.toString());

                                MiBandageUtils.copyFile(file, newOne);
                                file.delete();
                                adapter.sortedFiles.removeItemAt(itemPosition);

                                adapter.fragmentRef.get().recyclerView.invalidateItemDecorations();

                                if (adapter.sortedFiles.size() == 0) {
                                    adapter.fragmentRef.get().recyclerView.setVisibility(View.GONE);
                                    adapter.fragmentRef.get().emptyText.setVisibility(View.VISIBLE);
                                }

                                // A count of 1 both picks the quantity form and fills the count
                                // placeholder in the message.
                                final int count = 1;
                                Snackbar.make(
                                    adapter.fragmentRef.get().getView(),
                                    adapter.fragmentRef.get().getResources().getQuantityString(
                                        R.plurals.watch_faces_download_file_moved, count, count),
                                    Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        break;
                    }

                    case R.id.WatchFaceFiles_ListItem_NameEditor: {
                        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                            final FragmentManager fragmentManager =
                                adapter.fragmentRef.get().getActivity().getSupportFragmentManager();

                            // If a rename dialog is already shown under this tag, the tap is
                            // ignored.
                            final Fragment fragmentExists = fragmentManager.findFragmentByTag(
                                TextInputDialog.class.getSimpleName());

                            if (fragmentExists != null) {
                                return;
                            }

                            final long now = System.currentTimeMillis();
                            if (now < adapter.fragmentRef.get().lastClickTime) {
                                return;
                            }

                            adapter.fragmentRef.get().lastClickTime = now + 1200L;

                            // Request code 1 routes the result to the rename case in
                            // onActivityResult, which reads the returned unique id as the list
                            // index to update.
                            final TextInputDialog dialog = TextInputDialog.newInstance(
                                adapter.fragmentRef.get(),
                                1,
                                getAdapterPosition(),
                                adapter.fragmentRef.get().getString(
                                    R.string.download_dialog_file_name_default),
                                this.nameEditor,
                                true);

                            dialog.setTitleImage(R.drawable.ic_mode_edit_black_24dp);

                            // The dialog is shown under the tag checked above, so a second tap
                            // while it is open finds it.
                            dialog.show(adapter.fragmentRef.get().getActivity().getSupportFragmentManager(),
                                TextInputDialog.class.getSimpleName());
                        }

                        break;
                    }
                }
            }
        }
    }
}
