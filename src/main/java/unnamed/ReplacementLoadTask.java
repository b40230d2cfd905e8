/*
 * Loads week periods for a WeeklyStepsAdapter and gives it a fresh PagedList. onPreExecute
 * invalidates and clears any current list and refreshes the day names. doInBackground merges week
 * spans from ActivityDatabase with week ranges from PulseDatabase into the adapter's periods,
 * sorts them and builds a paged list over the adapter. onPostExecute submits that list and turns
 * autoLoad off. The adapter is shared state: its periods list is rewritten in doInBackground
 * before the new data source is created.
 */
package unnamed;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.paging.PagedList;

import java.util.Collections;
import java.util.List;

public class ReplacementLoadTask extends AsyncTask<Object, Void, PagedList<WeeklyStepsFragment.WeeklyStepsAdapter.WeekData>> {

    public final WeeklyStepsFragment.WeeklyStepsAdapter state;
    public final WeeklyStepsFragment repository;

    public ReplacementLoadTask(@NonNull WeeklyStepsFragment.WeeklyStepsAdapter adapter, @NonNull WeeklyStepsFragment factory) {
        state = adapter;
        repository = factory;
    }

    @Override
    public PagedList<WeeklyStepsFragment.WeeklyStepsAdapter.WeekData> doInBackground(final Object... adapters) {
        // The try-with-resources block closes both databases even when a query throws.
        try (ActivityDatabase realm = new ActivityDatabase(repository.getContext());
             PulseDatabase pulseRealm = new PulseDatabase(repository.getContext())) {
            List<TimePeriod> results = pulseRealm.getWeekRanges();
            List<TimePeriod> spans = realm.getHeartWeekSpans();

            // Rebuilt from scratch on each run, so repeated loads do not pile up periods.
            state.periods.clear();
            state.periods.addAll(spans);

            // Add only the periods whose start time is not in the list yet
            for(TimePeriod overlayRange : results) {
                // Matching is by exact timeStart only. Spans starting at 100 and 200 plus pulse
                // ranges at 200 and 300 give 100, 200 and 300, where 200 is the ActivityDatabase
                // entry.
                boolean weekOverlay = false;
                for(TimePeriod spanRange : spans) {
                    if (overlayRange.timeStart == spanRange.timeStart) {
                        weekOverlay = true;
                        break;
                    }
                }
                if (!weekOverlay) {
                    state.periods.add(overlayRange);
                }
            }
            // The adapter's timeOrder decides the final order.
            Collections.sort(state.periods, state.timeOrder);
        } catch (Exception e) {
            // A failed load keeps the periods read so far
        }
        // Page size 2, prefetch 1, placeholders on, first load 2, no size cap. Page loads run
        // on the app's shared background executor.
        PagedList.Config aConfig = new PagedList.Config.Builder()
                .setPageSize(2)
                .setPrefetchDistance(1)
                .setEnablePlaceholders(true)
                .setInitialLoadSizeHint(2)
                .setMaxSize(Integer.MAX_VALUE)
                .build();
        // The data source is given the adapter itself, so it is created only after periods has
        // been rebuilt.
        WeeklyStepsFragment.WeeklyStepsAdapter.WeekDataSource dataSource = new WeeklyStepsFragment.WeeklyStepsAdapter.WeekDataSource(state);
        return new PagedList.Builder<>(dataSource, aConfig)
                .setNotifyExecutor(ArchTaskExecutor.getMainThreadExecutor())
                .setFetchExecutor(ArchTaskExecutor.getIOThreadExecutor())
                .build();
    }

    @Override
    public void onPostExecute(final PagedList<WeeklyStepsFragment.WeeklyStepsAdapter.WeekData> listResultSet) {
        // Runs on the main thread; the submitted list takes the place of the one onPreExecute
        // cleared.
        state.autoLoad = false;
        state.submitList(listResultSet);
    }

    @Override
    public void onCancelled(final PagedList<WeeklyStepsFragment.WeeklyStepsAdapter.WeekData> listResultSet) {
        // Nothing to release
    }

    @Override
    public void onPreExecute() {
        // Invalidating the old data source stops it loading further pages before the list is
        // cleared; both null checks skip this on a first run with no list.
        if (null != state.getCurrentList() && null != state.getCurrentList().getDataSource()) {
            state.getCurrentList().getDataSource().invalidate();
            state.submitList(null);
        }
        state.dayNames = UiUtils.getDayNames();
    }
}
