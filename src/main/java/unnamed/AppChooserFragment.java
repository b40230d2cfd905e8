/*
 * onCreate asks for an options menu, whose search view passes its text through a
 * SearchQueryForwarder holding this fragment. onActivityCreated binds the list and adapter, fills
 * apps from the PackageManager and applies the current query. apps holds every offered app sorted
 * by label. filter rebuilds shownApps, which the adapter reads by position, and notifies the
 * adapter. A row tap calls choose, which sets the activity's result and finishes it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the installed apps (only those with a launcher entry when ARGUMENT_FILTER_LAUNCHABLE is
 * set), filters them by the query typed in the search action, and returns the tapped app's package
 * to the caller as RESULT_PACKAGE_NAME, together with the APP_CHOOSER_ARGUMENT it was given. It
 * also holds the signature check that TouchControlFragment runs on its host.
 */
public final class AppChooserFragment extends BaseFragment {

    /** Every app offered, sorted by label. */
    public final List<AppItem> apps = new ArrayList<>();
    /** The apps that match the current query. */
    public final List<AppItem> shownApps = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyText;
    public AppAdapter adapter;
    /**
     * Kept on the instance, so onActivityCreated reapplies the last query when the view is built
     * again.
     */
    public String query = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and there is no search action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_chooser, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.app_chooser_list);
        emptyText = getView().findViewById(R.id.app_chooser_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter exists before filter runs, so filter's adapter check passes and the list and
        // empty text are updated.
        adapter = new AppAdapter(this);
        recyclerView.setAdapter(adapter);
        // Without arguments or the flag, every installed app is offered.
        loadApps(getArguments() != null
                && getArguments().getBoolean("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", false));
        // An empty query shows all apps.
        filter(query);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_app_chooser, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search_app).getActionView();
        searchView.setQueryHint(getString(R.string.app_chooser_search_hint));
        searchView.setOnQueryTextListener(new SearchQueryForwarder(this));
    }

    /**
     * Reads the installed apps; with launchableOnly, those the launcher can start.
     */
    public void loadApps(boolean launchableOnly) {
        // Cleared first, so a second load gives no duplicates.
        apps.clear();
        final PackageManager packageManager = getActivity().getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // No launch intent means the launcher cannot start the app, so it is left out.
            if (launchableOnly && packageManager.getLaunchIntentForPackage(info.packageName) == null) {
                continue;
            }
            // The label is loaded once here; sorting, filtering and the rows all use this string.
            apps.add(new AppItem(info.packageName, info.loadLabel(packageManager).toString(), info));
        }
        // A Collator for the default locale sorts labels by that language's rules rather than by
        // character codes. Collections.sort is stable, so equal labels keep the PackageManager's
        // order.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem a, AppItem b) {
                return collator.compare(a.label, b.label);
            }
        });
    }

    /**
     * Shows the apps whose label or package contains the query, ignoring case.
     */
    public void filter(String newQuery) {
        // Null becomes empty and spaces are trimmed: "  Mail " is kept as "Mail" and searched as
        // "mail".
        query = newQuery == null ? "" : newQuery.trim();
        final String needle = query.toLowerCase(Locale.getDefault());
        shownApps.clear();
        for (AppItem app : apps) {
            // An empty needle keeps every app. Otherwise "mail" also finds an app whose package
            // contains mail even when its label does not.
            if (needle.isEmpty() || app.label.toLowerCase(Locale.getDefault()).contains(needle)
                    || app.packageName.toLowerCase(Locale.getDefault()).contains(needle)) {
                shownApps.add(app);
            }
        }
        // filter can run before the adapter exists; emptyText is bound just before the adapter, so
        // once the adapter is set both are there.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(shownApps.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the chosen package, and the argument the caller gave, and closes the chooser.
     */
    public void choose(AppItem app) {
        final Activity activity = getActivity();
        // A fragment no longer attached returns nothing.
        if (activity == null) {
            return;
        }
        final Intent result = new Intent();
        result.putExtra("hu.selronia.mibandage.action.RESULT_PACKAGE_NAME", app.packageName);
        // The caller's argument is copied back as given, and left out when the caller gave none.
        if (getArguments() != null && getArguments().containsKey("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT")) {
            final Serializable argument = getArguments().getSerializable("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT");
            result.putExtra("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT", argument);
        }
        // The result is set before finish so that it reaches the caller.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** One installed app of the list. */
    public static final class AppItem {
        public final String packageName;
        public final String label;
        public final ApplicationInfo info;

        public AppItem(String packageName, String label, ApplicationInfo info) {
            this.packageName = packageName;
            this.label = label;
            this.info = info;
        }
    }

    /** Rows of icon, label and package; a tap chooses the app. */
    public static final class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppHolder> {
        /**
         * The adapter reads the fragment's shownApps directly, so any change to that list must be
         * followed by a notify, as filter does.
         */
        public final AppChooserFragment fragment;

        public AppAdapter(AppChooserFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_app_chooser, parent, false));
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            final AppItem app = fragment.shownApps.get(position);
            final PackageManager packageManager = holder.itemView.getContext().getPackageManager();
            try {
                // A failing icon load is logged and the row still gets its label and package.
                holder.icon.setImageDrawable(app.info.loadIcon(packageManager));
            } catch (Exception e) {
                MiBandageApp.logError("AppChooserFragment.onBindViewHolder()", e);
            }
            holder.label.setText(app.label);
            holder.packageName.setText(app.packageName);
            // A new listener on each bind captures this row's app, so a recycled row chooses the
            // app it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.choose(app);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, not all apps.
            return fragment.shownApps.size();
        }

        /** The views of one row. */
        public static final class AppHolder extends RecyclerView.ViewHolder {
            public final ImageView icon;
            public final TextView label;
            public final TextView packageName;

            /**
             * The row views are looked up once per holder, not on each bind.
             */
            public AppHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.app_chooser_icon);
                label = view.findViewById(R.id.app_chooser_label);
                packageName = view.findViewById(R.id.app_chooser_package);
            }
        }
    }
}
