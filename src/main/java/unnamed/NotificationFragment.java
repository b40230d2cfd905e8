/*
 * Lists the notification groups kept by the app component's database helper and lets the user
 * create, open and fill them. GroupAdapter holds a snapshot of getAllGroups() that reload()
 * refreshes; the fragment calls reload after the editor returns OK and after an app is added, and
 * each bind queries that group's apps again. Cards reach back to the fragment through the
 * adapter's weak reference to call openGroup and chooseApp. Views and the activity's shared button
 * are wired in onActivityCreated, and the button is unhooked again in onDestroyView.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.NotificationActivity;
import hu.selronia.mibandage.ui.NotificationEditActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The notification groups tab of NotificationActivity: one card per group of notification.db with
 * the apps whose notifications it forwards. The screen's button creates a group, a card opens the
 * group in NotificationEditActivity (request code 1), its menu (NotificationGroupMenuListener) edits
 * or removes the group (with undo) and its add button assigns an installed app to it.
 */
public final class NotificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onActivityCreated and null before it; onDestroyView checks for that.
     */
    public NotificationActivity activity;
    public RecyclerView recyclerView;
    public GroupAdapter adapter;

    /**
     * Without premium the keyword filter (NotificationFilterFragment) is not offered, so a filter
     * stored while premium was active is switched off in every group.
     */
    public static void clearStaleGroups(Context context, SharedPreferences prefs) {
        // With premium active, stored filters are left untouched.
        if (MiBandageApp.getSettings().isPremium()) {
            return;
        }
        // The where clause matches only rows whose filter is 1, so groups already off are not
        // rewritten.
        ContentValues values = new ContentValues();
        values.put(NotificationGroupEntry.FILTER, false);
        MiBandageApp.getAppComponent().openHelper.getWritableDatabase()
                .update("notification_group", 0, values, "filter = ?", new String[]{"1"});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_groups, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast means this fragment works only inside NotificationActivity; any other host
        // throws ClassCastException here.
        activity = (NotificationActivity) getActivity();

        recyclerView = getView().findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The adapter is attached before reload, so the first notifyDataSetChanged reaches the
        // list.
        adapter = new GroupAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.reload();

        // The activity may have no button, so the listener is set only when one exists.
        FloatingActionButton fab = activity.fab;
        if (fab != null) {
            fab.setOnClickListener(this);
        }
        activity.viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * The screen's button: opens the editor for a new group.
     */
    @Override
    public void onClick(View view) {
        // -1 stands for no existing group, so the editor starts empty.
        openGroup(-1L);
    }

    public void openGroup(long groupId) {
        Intent intent = new Intent(getActivity(), NotificationEditActivity.class);
        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", groupId);
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel, or an OK without a result intent, leaves the list as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            adapter.reload();
            // -1 is used when the editor sent no id.
            long groupId = data.getLongExtra("hu.selronia.mibandage.extra.RESULT_GROUP_ENTRY_ID", -1L);
            NotificationGroupEntry group = MiBandageApp.getAppComponent().getGroup(groupId);
            // A saved group that forwards no app yet is pointed out.
            if (group != null) {
                activity.showEmptyGroupSnackbar(group);
            }
        }
    }

    /**
     * Offers the installed apps that no group forwards yet; the chosen one joins the group.
     */
    public void chooseApp(final NotificationGroupEntry group) {
        // Skips this app's own package and any package the helper already has entries for.
        final PackageManager pm = getActivity().getPackageManager();
        final NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        final List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(getActivity().getPackageName())
                    && helper.getNotificationsForPackage(info.packageName).isEmpty()) {
                apps.add(info);
            }
        }
        // Labels follow the order of apps, so the tapped index maps straight back: tapping the
        // second row gives which 1 and apps.get(1). With no apps left, the dialog shows only the
        // cancel button.
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm) + "\n" + apps.get(i).packageName;
        }
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(group.getName())
                .setItems(labels, (dialog, which) -> {
                    // The new entry carries the group's id; reload rebinds every card so it shows
                    // at once.
                    helper.insertNotification(new ExcludedApp(group.getId(), apps.get(which).packageName));
                    adapter.reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onDestroyView() {
        // The button belongs to the activity and outlives this view, so its listener is removed to
        // keep clicks from reaching a fragment without views.
        if (activity != null && activity.fab != null) {
            activity.fab.setOnClickListener(null);
        }
        // Detaching the adapter lets the list release its view holders before the view is torn
        // down.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * The groups of notification.db, in the helper's order; each card loads its apps when bound.
     */
    public static final class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        /**
         * Weak, so the adapter does not keep the fragment alive.
         */
        public final WeakReference<NotificationFragment> fragmentRef;
        /**
         * A snapshot; database changes show only after reload.
         */
        public final ArrayList<NotificationGroupEntry> groups = new ArrayList<>();

        public GroupAdapter(NotificationFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public void reload() {
            // Clears and refills, then rebinds every card, since no single positions are tracked.
            groups.clear();
            groups.addAll(MiBandageApp.getAppComponent().getAllGroups());
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(this, LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_notification_group, parent, false));
        }

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            final NotificationFragment fragment = fragmentRef.get();
            final NotificationGroupEntry group = groups.get(position);
            PackageManager pm = fragment.getActivity().getPackageManager();
            holder.name.setText(group.getName());
            // Queried anew at each bind and kept on the holder, which the menu listener is given.
            holder.entriesHolder.items = MiBandageApp.getAppComponent().getNotificationsForGroup(group);
            StringBuilder text = new StringBuilder();
            for (ExcludedApp app : holder.entriesHolder.items) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                // An app no longer installed is shown by its package name; names are joined by
                // '\n' with none trailing, so two apps give "First\nSecond".
                try {
                    text.append(pm.getApplicationLabel(pm.getApplicationInfo(app.getPackageName(), 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    text.append(app.getPackageName());
                }
            }
            holder.apps.setText(text);
            // Groups that are not monitoring are dimmed to half opacity.
            holder.itemView.setAlpha(group.isMonitoring() ? 1f : 0.5f);
            // Listeners are replaced at each bind, so a recycled card always acts on the group it
            // now shows.
            holder.itemView.setOnClickListener(v -> fragment.openGroup(group.getId()));
            holder.addButton.setOnClickListener(v -> fragment.chooseApp(group));
            holder.menuButton.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                // Orders 0 and 1 keep edit above remove.
                menu.getMenu().add(0, R.id.edit, 0, R.string.notification_group_edit);
                menu.getMenu().add(0, R.id.remove, 1, R.string.notification_group_remove);
                menu.setOnMenuItemClickListener(new NotificationGroupMenuListener(holder));
                menu.show();
            });
        }

        /**
         * One group card: name, the apps it forwards, add-app and menu buttons.
         */
        public static final class GroupViewHolder extends RecyclerView.ViewHolder {
            public final GroupAdapter groupAdapter;
            public final MaterialTextView name;
            public final MaterialTextView apps;
            public final AppCompatImageButton addButton;
            public final AppCompatImageButton menuButton;
            /**
             * Created once per card and refilled on each bind.
             */
            public final GroupEntriesHolder entriesHolder = new GroupEntriesHolder();

            public GroupViewHolder(GroupAdapter groupAdapter, View itemView) {
                super(itemView);
                this.groupAdapter = groupAdapter;
                name = itemView.findViewById(R.id.group_name);
                apps = itemView.findViewById(R.id.group_apps);
                addButton = itemView.findViewById(R.id.group_add_app);
                menuButton = itemView.findViewById(R.id.group_menu);
            }
        }

        /**
         * The apps of the group a card shows.
         */
        public static final class GroupEntriesHolder {
            /**
             * Replaced by onBindViewHolder each time the card is bound.
             */
            public ArrayList<ExcludedApp> items = new ArrayList<>();
        }
    }
}
