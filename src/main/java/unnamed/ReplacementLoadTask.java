package unnamed;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Merges the week periods from both databases off the main thread and wraps them in a paged list
 * for the adapter.
 */
public class ReplacementLoadTask extends AsyncTask<WeeklyStepsFragment.WeeklyStepsAdapter, Void, PagedList<TimePeriod>> {

    public final WeeklyStepsFragment.WeeklyStepsAdapter state;
    public final WeeklyStepsFragment repository;

    public ReplacementLoadTask(@NonNull WeeklyStepsFragment.WeeklyStepsAdapter adapter, @NonNull WeeklyStepsFragment factory) {
        state = adapter;
        repository = factory;
    }

    @Override
    public PagedList<TimePeriod> doInBackground(final WeeklyStepsFragment.WeeklyStepsAdapter... adapters) {
        // Both databases are closed when the block ends, even on failure.
        try (ActivityDatabase realm = new ActivityDatabase(repository.getContext());
             PulseDatabase pulseRealm = new PulseDatabase(repository.getContext())) {
            List<TimePeriod> results = pulseRealm.getWeekRanges();
            List<TimePeriod> spans = realm.getHeartWeekSpans();

            // Cleared first so a rerun does not pile up periods.
            state.periods.clear();
            state.periods.addAll(spans);

            // Add only the periods whose start time is not in the list yet
            for(TimePeriod overlayRange : results) {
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
            // Sorted by state.timeOrder, because the pulse periods were appended after the
            // activity ones.
            Collections.sort(state.periods, state.timeOrder);
        } catch (Exception e) {
            // A failed load keeps the periods read so far
        }
        // Page size 2, prefetch 1, placeholders on, first load 2, no size cap. With placeholders
        // on, the tiled branch below is the one taken.
        PagedList.Config aConfig = new PagedList.Config(2, 1, true, 2, Integer.MAX_VALUE);
        WeeklyStepsFragment.WeeklyStepsAdapter.WeekDataSource dataSource = new WeeklyStepsFragment.WeeklyStepsAdapter.WeekDataSource(state);
        PagedList<TimePeriod> newPagedList = null;
        // A fresh single-thread executor on each run, used for page loads.
        ExecutorService backgroundThreadExecutor = Executors.newSingleThreadExecutor();
        Executor mainThreadExecutor = ArchTaskExecutor.sMainThreadExecutor;

        if (backgroundThreadExecutor == null) {
            throw new IllegalArgumentException("BackgroundThreadExecutor required");
        }
        if (!aConfig.enablePlaceholders) {
            PositionalDataSource.ContiguousWithoutPlaceholdersWrapper<TimePeriod> wrapper = new PositionalDataSource.ContiguousWithoutPlaceholdersWrapper<>(dataSource);
            newPagedList = new ContiguousPagedList<>(
                    wrapper,
                    mainThreadExecutor,
                    backgroundThreadExecutor,
                    aConfig,
                    null,
                    -1
            );
        } else {
            newPagedList = new TiledPagedList<>(
                    dataSource,
                    mainThreadExecutor,
                    backgroundThreadExecutor,
                    aConfig,
                    0
            );
        }
        return newPagedList;
    }

    @Override
    public void onPostExecute(final PagedList<TimePeriod> listResultSet) {
        state.autoLoad = false;
        state.submitList(listResultSet);
    }

    @Override
    public void onCancelled(final PagedList<TimePeriod> listResultSet) {
        // Nothing to release
    }

    @Override
    public void onPreExecute() {
        // The old data source is invalidated and the list cleared before a new load starts.
        if (null != state.getCurrentList() && null != state.getCurrentList().getDataSource()) {
            state.getCurrentList().getDataSource().invalidate();
            state.submitList(null);
        }
        // Day names are refreshed on every run, on the main thread.
        state.dayNames = UiUtils.getDayNames();
    }
}
