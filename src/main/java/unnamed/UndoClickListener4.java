package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import hu.selronia.mibandage.MiBandageApp;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The undo action of a removed notification group: stores the group again under its id with its
 * apps and text corrections, and puts its card back where it was.
 */
public final class UndoClickListener4 implements View.OnClickListener {
    public final NotificationFragment fragment;
    public final Snackbar snackbar;
    public final NotificationGroupEntry entry;
    public final ArrayList<ExcludedApp> apps;
    public final ArrayList<CorrectionEntry> corrections;
    public final int position;

    public UndoClickListener4(NotificationFragment fragment, Snackbar snackbar, NotificationGroupEntry entry,
                              ArrayList<ExcludedApp> apps, ArrayList<CorrectionEntry> corrections, int position) {
        this.fragment = fragment;
        this.snackbar = snackbar;
        this.entry = entry;
        this.apps = apps;
        this.corrections = corrections;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        snackbar.dismiss();
        NotificationSQLiteHelper helper = MiBandageApp.getAppComponent();
        // the group first: its apps and corrections point at it
        helper.insertGroups(Collections.singletonList(entry));
        helper.insertNotifications(apps);
        helper.insertCorrections(corrections);
        NotificationFragment.GroupAdapter adapter = fragment.adapter;
        int at = Math.min(position, adapter.groups.size());
        adapter.groups.add(at, entry);
        adapter.notifyItemInserted(at);
    }
}
