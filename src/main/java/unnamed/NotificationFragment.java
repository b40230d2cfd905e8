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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The notification groups tab of NotificationActivity: one card per group of notification.db with
 * the apps whose notifications it forwards. The screen's button creates a group, a card opens the
 * group in NotificationEditActivity (request code 1), its menu removes the group (with undo) and
 * its add button assigns an installed app to it.
 */
public final class NotificationFragment extends BaseFragment implements View.OnClickListener {

    public NotificationActivity activity;
    public RecyclerView recyclerView;
    public GroupAdapter adapter;

    /**
     * Without premium the keyword filter (NotificationFilterFragment) is not offered, so a filter
     * stored while premium was active is switched off in every group.
     */
    public static void clearStaleGroups(Context context, SharedPreferences prefs) {
        if (MiBandageApp.getSettings().isPremium()) {
            return;
        }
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
        activity = (NotificationActivity) getActivity();

        recyclerView = getView().findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new GroupAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.reload();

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
        openGroup(-1L);
    }

    public void openGroup(long groupId) {
        Intent intent = new Intent(getActivity(), NotificationEditActivity.class);
        intent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_GROUP_ENTRY_ID", groupId);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            adapter.reload();
            long groupId = data.getLongExtra("hu.selronia.mibandage.extra.RESULT_GROUP_ENTRY_ID", -1L);
            NotificationGroupEntry group = MiBandageApp.getAppComponent().getGroup(groupId);
            // A saved group that forwards no app yet is pointed out.
            if (group != null) {
                activity.showEmptyGroupSnackbar(group);
            }
        }
    }

    /**
     * Removes a group with its apps and text corrections; the snackbar's action stores them again.
     */
    public void removeGroup(int position) {
        final NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        final NotificationGroupEntry group = adapter.groups.get(position);
        final ArrayList<ExcludedApp> apps = helper.getNotificationsForGroup(group);
        final ArrayList<CorrectionEntry> corrections = helper.getCorrectionsForGroup(group);
        String[] whereArgs = {String.valueOf(group.getId())};
        helper.openHelper.getWritableDatabase().delete("notification", "group_id = ?", whereArgs);
        helper.openHelper.getWritableDatabase().delete("notification_correction", "group_id = ?", whereArgs);
        helper.openHelper.getWritableDatabase().delete("notification_group", "_id = ?", whereArgs);
        adapter.reload();

        Snackbar snackbar = Snackbar.make(getView(), R.string.item_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group keeps its id, so its apps and corrections point at it again.
                helper.insertGroups(Collections.singletonList(group));
                helper.insertNotifications(apps);
                helper.insertCorrections(corrections);
                adapter.reload();
            }
        });
        snackbar.show();
    }

    /**
     * Offers the installed apps that no group forwards yet; the chosen one joins the group.
     */
    public void chooseApp(final NotificationGroupEntry group) {
        final PackageManager pm = getActivity().getPackageManager();
        final NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        final List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(getActivity().getPackageName())
                    && helper.getNotificationsForPackage(info.packageName).isEmpty()) {
                apps.add(info);
            }
        }
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm) + "\n" + apps.get(i).packageName;
        }
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(group.getName())
                .setItems(labels, (dialog, which) -> {
                    helper.insertNotification(new ExcludedApp(group.getId(), apps.get(which).packageName));
                    adapter.reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onDestroyView() {
        if (activity != null && activity.fab != null) {
            activity.fab.setOnClickListener(null);
        }
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * The groups of notification.db with their apps, in the helper's order.
     */
    public static final class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {
        public final NotificationFragment fragment;
        public final ArrayList<NotificationGroupEntry> groups = new ArrayList<>();
        public final ArrayList<List<ExcludedApp>> apps = new ArrayList<>();

        public GroupAdapter(NotificationFragment fragment) {
            this.fragment = fragment;
        }

        public void reload() {
            NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
            groups.clear();
            apps.clear();
            groups.addAll(helper.getAllGroups());
            for (NotificationGroupEntry group : groups) {
                apps.add(helper.getNotificationsForGroup(group));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_notification_group, parent, false));
        }

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            final NotificationGroupEntry group = groups.get(position);
            PackageManager pm = fragment.getActivity().getPackageManager();
            holder.name.setText(group.getName());
            StringBuilder text = new StringBuilder();
            for (ExcludedApp app : apps.get(position)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                try {
                    text.append(pm.getApplicationLabel(pm.getApplicationInfo(app.getPackageName(), 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    text.append(app.getPackageName());
                }
            }
            holder.apps.setText(text);
            holder.itemView.setAlpha(group.isMonitoring() ? 1f : 0.5f);
            holder.itemView.setOnClickListener(v -> fragment.openGroup(group.getId()));
            holder.addButton.setOnClickListener(v -> fragment.chooseApp(group));
            holder.menuButton.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(v.getContext(), v);
                menu.getMenu().add(0, R.id.edit, 0, R.string.notification_group_edit);
                menu.getMenu().add(0, R.id.remove, 1, R.string.notification_group_remove);
                menu.setOnMenuItemClickListener(item -> {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return false;
                    }
                    if (item.getItemId() == R.id.edit) {
                        fragment.openGroup(group.getId());
                    } else {
                        fragment.removeGroup(holder.getAdapterPosition());
                    }
                    return true;
                });
                menu.show();
            });
        }

        /**
         * One group card: name, the apps it forwards, add-app and menu buttons.
         */
        public static final class GroupViewHolder extends RecyclerView.ViewHolder {
            public final MaterialTextView name;
            public final MaterialTextView apps;
            public final AppCompatImageButton addButton;
            public final AppCompatImageButton menuButton;

            public GroupViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.group_name);
                apps = itemView.findViewById(R.id.group_apps);
                addButton = itemView.findViewById(R.id.group_add_app);
                menuButton = itemView.findViewById(R.id.group_menu);
            }
        }
    }
}
