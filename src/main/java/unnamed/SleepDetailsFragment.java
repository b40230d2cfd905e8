/*
 * Shows one night's sleep for the date carried in the fragment arguments. onCreate reads that
 * record, onActivityCreated wires up the charts, the period list and the date title, and loadData
 * runs the inner adapter's reload, which queries the activity database for that day and the day
 * before. Once the data is loaded, bindSleepTimes fills in the summary times and durations, both
 * charts receive the full day's periods, and the list shows the adapter's visible copy, sorted
 * newest first when the preference asks for it. The expand button and the details chart share one
 * click handler that toggles a wide, scrollable chart, and tapping a row selects its period in the
 * details chart.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.ui.SleepDailyAndDetailsChartsView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows a night with a detailed sleep chart.
 */
public final class SleepDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Record of the night to show, taken from the fragment arguments. Its month is 1-based, since
     * both date conversions below subtract 1. onActivityCreated and reload dereference it, so the
     * fragment must be created with that argument.
     */
    public StepRecord sleepDetails;
    public DateFormat timeFormat;
    public SleepChartAdapter adapter;
    public HorizontalScrollView chartScroll;
    public AppCompatImageButton expandButton;
    public SleepDailyAndDetailsChartsView dailyChart;
    public SleepDailyAndDetailsChartsView detailsChart;
    public RecyclerView sleepList;

    @Override
    public void onActivityCreated(Bundle bundle) {

        super.onActivityCreated(bundle);

        // Time format that follows the device's 12/24-hour setting and is used for the summary
        // times; the adapter keeps its own instance for the list rows.
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        chartScroll = getView().findViewById(2131297775);

        expandButton = getView().findViewById(2131297762);
        // The expand button and the details chart both route to this fragment's onClick, so
        // tapping the chart also toggles the expanded view.
        expandButton.setOnClickListener(this);

        dailyChart = getView().findViewById(2131297777);

        detailsChart = getView().findViewById(2131297774);
        detailsChart.setOnClickListener(this);

        sleepList = getView().findViewById(2131297783);
        getActivity();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setRecycleChildrenOnDetach(true);
        sleepList.setLayoutManager(layoutManager);
        // The list's own size does not depend on its contents, and up to 14 off-screen rows are
        // kept bound before they are recycled.
        sleepList.setHasFixedSize(true);
        sleepList.setItemViewCacheSize(14);
        sleepList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(sleepList.getContext(), layoutManager.getOrientation());
        sleepList.addItemDecoration(dividerItemDecoration);
        adapter = new SleepChartAdapter();
        sleepList.setAdapter(adapter);

        // The day is set to 1 before the year and month so that a short target month cannot roll
        // over. For example, on the 31st, setting April directly would give May 1, while starting
        // from the 1st keeps April and only then sets the real day.
        Date date = new Date();
        date.setDate(1);
        // setYear counts from 1900 and setMonth from 0, which is why the two offsets are applied.
        date.setYear(sleepDetails.getYear() - 1900);
        date.setMonth(sleepDetails.getMonth() - 1);
        date.setDate(sleepDetails.getDay());
        TextView title = getView().findViewById(2131297773);
        // Shows the weekday and the date without the year, all abbreviated; the time of day from
        // new Date() is kept in the value but not shown.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_ALL;
        title.setText(DateUtils.formatDateTime(getContext(), date.getTime(), flags));

        // The first load runs through AsyncTask, and the progress bar stays visible until the data
        // is bound.
        loadData(true);
    }

    @Override
    public void onClick(View view) {
        // The button's selected state is the only record of whether the view is expanded, and
        // selecting it means expanding.
        if (!expandButton.isSelected()) {
            expandButton.setSelected(true);
            expandButton.setImageResource(2131231380);
            dailyChart.setVisibility(View.VISIBLE);
            // In expanded mode the daily chart is shown without its data and the details chart
            // without its legend, which is the mode in which row taps scroll the chart.
            dailyChart.setShowData(false);
            dailyChart.invalidate();
            detailsChart.setShowLegend(false);
            detailsChart.invalidate();
            // The scroll is posted because the scroll content has only just changed visibility,
            // and its width settles after the next layout pass.
            chartScroll.post(new Runnable() {
                @Override
                public void run() {
                    // Centres the scroll content: a 2400-pixel child in an 800-pixel viewport
                    // scrolls to 1200 - 400 = 800.
                    chartScroll.scrollTo(chartScroll.getChildAt(0).getWidth() / 2 - chartScroll.getWidth() / 2, 0);
                }
            });
        } else {
            expandButton.setSelected(false);
            expandButton.setImageResource(2131231379);
            // GONE removes the daily chart from the layout, and the legend returns on the details
            // chart.
            dailyChart.setVisibility(View.GONE);
            detailsChart.setShowLegend(true);
            detailsChart.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            sleepDetails = (StepRecord) getArguments().getSerializable("hu.selronia.mibandage.extra.SLEEP_DETAILS_ARGUMENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without attaching it, and the fragment machinery adds the
        // returned view to the container.
        return layoutInflater.inflate(2131493030, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each reference field of the adapter is cleared, and its period lists are emptied and
        // trimmed, so the loaded data does not stay reachable through the adapter after
        // destruction.
        if (adapter != null) {
            adapter.timeFormat = null;
            adapter.sortMode = null;
            adapter.sleepData.clear();
            adapter.sleepData.trimToSize();
            adapter.sleepData = null;
            adapter.visibleData.clear();
            adapter.visibleData.trimToSize();
            adapter.visibleData = null;
            adapter.sortComparator = null;
            adapter = null;
        }
        timeFormat = null;
        sleepDetails = null;
        // Each chart releases its own resources before its reference is dropped, and the details
        // chart and the button both stop using this fragment as their click listener.
        if (dailyChart != null) {
            dailyChart.releaseResources();
            dailyChart = null;
        }
        if (detailsChart != null) {
            detailsChart.setOnClickListener(null);
            detailsChart.releaseResources();
            detailsChart = null;
        }
        if (expandButton != null) {
            expandButton.setOnClickListener(null);
            expandButton = null;
        }
        chartScroll = null;
        if (sleepList != null) {
            // Only rows currently attached to the list are visited; their holders lose their
            // listeners and view references, while holders the recycler keeps elsewhere are left
            // as they are.
            int childCount = sleepList.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                SleepChartAdapter.SleepChartViewHolder viewHolder =
                        (SleepChartAdapter.SleepChartViewHolder) sleepList.getChildViewHolder(sleepList.getChildAt(index));
                if (viewHolder.itemView != null) {
                    viewHolder.itemView.setOnClickListener(null);
                }
                viewHolder.startText = null;
                viewHolder.durationText = null;
                viewHolder.distanceLayout = null;
                viewHolder.stepsText = null;
                viewHolder.caloriesLayout = null;
                viewHolder.distanceText = null;
                viewHolder.stepsLayout = null;
                viewHolder.caloriesText = null;
                viewHolder.startIcon = null;
                viewHolder.middleIcon = null;
                viewHolder.endIcon = null;
                viewHolder.typeIcon = null;
            }
        }
        sleepList = null;
    }

    /**
     * Fill up the views with data, adjust visibility
     *
     * @param useAsyncTask Use AsyncTask in the thread.
     */
    public void loadData(boolean useAsyncTask) {

        // The progress bar and content container are looked up in the activity's layout, not in
        // this fragment's view.
        final ContentLoadingProgressBar progressBar = getActivity().findViewById(2131296773);
        final View contentView = getActivity().findViewById(2131296769);

        if (useAsyncTask) {
            new AsyncTask() {

                @Override
                public Object doInBackground(Object[] objects) {
                    try {
                        // On failure the task is cancelled, so nothing reload left behind gets
                        // bound.
                        adapter.reload();
                    } catch (Exception ex) {
                        // cancel(false) does not interrupt the thread; AsyncTask then delivers the
                        // null result to onCancelled rather than to onPostExecute.
                        cancel(false);
                        return null;
                    }
                    return adapter;
                }

                @Override
                public void onPreExecute() {
                    contentView.setVisibility(View.GONE);
                    progressBar.show();
                }

                // Also starts the postponed enter transition so that a failed load does not leave
                // the activity waiting for it; the summary and charts stay unfilled.
                @Override
                public void onCancelled(Object responseObject) {
                    SleepChartAdapter adapter = (SleepChartAdapter) responseObject;
                    progressBar.hide();
                    contentView.setVisibility(View.VISIBLE);
                    getActivity().supportStartPostponedEnterTransition();
                }

                @Override
                public void onPostExecute(Object responseObject) {
                    SleepChartAdapter adapter = (SleepChartAdapter) responseObject;
                    // The activity check skips binding when the fragment was detached while reload
                    // was running in the background.
                    if (adapter != null && getActivity() != null) {
                        progressBar.hide();
                        contentView.setVisibility(View.VISIBLE);
                        bindSleepTimes();
                        // The outer adapter is named explicitly because the local variable of the
                        // same name shadows it. Both charts receive the full day's data, not the
                        // list's visible copy.
                        dailyChart.setActivityPeriodModels(SleepDetailsFragment.this.adapter.sleepData);
                        detailsChart.setActivityPeriodModels(SleepDetailsFragment.this.adapter.sleepData);
                        getActivity().supportStartPostponedEnterTransition();
                    }
                }

            }.execute();

        } else {

            // The synchronous path runs reload on the calling thread, then redraws both charts,
            // rebinds every row and refreshes the dividers.
            adapter.reload();
            bindSleepTimes();
            dailyChart.setActivityPeriodModels(adapter.sleepData);
            detailsChart.setActivityPeriodModels(adapter.sleepData);
            dailyChart.invalidate();
            detailsChart.invalidate();
            adapter.notifyDataSetChanged();
            sleepList.invalidateItemDecorations();
        }
    }

    /**
     * Fills the summary from the adapter's sleepData, so it needs a completed reload and an
     * attached view. A time of 0L means that value is missing.
     */
    public void bindSleepTimes() {
        SleepDay sleepData = adapter.sleepData;
        TextView totalSleepText = getView().findViewById(2131297767);
        LinearLayout timeInBedLayout = getView().findViewById(2131297750);
        TextView timeInBedText = getView().findViewById(2131297772);
        LinearLayout goToBedLayout = getView().findViewById(2131297757);
        TextView goToBedText = getView().findViewById(2131297758);
        LinearLayout sleepStartLayout = getView().findViewById(2131297769);
        TextView sleepStartText = getView().findViewById(2131297770);
        TextView sleepEndText = getView().findViewById(2131297765);
        TextView getUpText = getView().findViewById(2131297755);
        TextView deepSleepText = getView().findViewById(2131297803);
        TextView lightSleepText = getView().findViewById(2131297805);
        TextView restText = getView().findViewById(2131297801);
        TextView activeText = getView().findViewById(2131297797);

        totalSleepText.setText(sleepData.formatTotalSleep(getContext()));

        if (sleepData.timeGoToBedSleepData != 0L) {
            goToBedText.setText(timeFormat.format(sleepData.timeGoToBedSleepData));
            goToBedLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
            // a time is missing.
            goToBedLayout.setVisibility(View.INVISIBLE);
        }

        if (sleepData.timeSleepStartSleepData != 0L) {
            sleepStartText.setText(timeFormat.format(sleepData.timeSleepStartSleepData));
            sleepStartLayout.setVisibility(View.VISIBLE);
        } else {
            sleepStartLayout.setVisibility(View.INVISIBLE);
        }

        // Time in bed is shown only when both the go-to-bed and get-up times exist; otherwise its
        // text is cleared as well.
        if (sleepData.timeGetUp != 0L && sleepData.timeGoToBedSleepData != 0L) {
            timeInBedText.setText(sleepData.formatTimeInBed(getContext()));
            timeInBedLayout.setVisibility(View.VISIBLE);
        } else {
            timeInBedText.setText(null);
            timeInBedLayout.setVisibility(View.INVISIBLE);
        }

        // The sleep-end and get-up texts are overwritten only when present, so a missing value
        // leaves whatever text the views already hold.
        if (sleepData.timeSleepEnd != 0L) {
            sleepEndText.setText(timeFormat.format(sleepData.timeSleepEnd));
        }

        if (sleepData.timeGetUp != 0L) {
            getUpText.setText(timeFormat.format(sleepData.timeGetUp));
        }

        deepSleepText.setText(sleepData.formatDeepSleep(getContext()));
        lightSleepText.setText(sleepData.formatLightSleep(getContext()));
        restText.setText(SleepDay.formatDuration(getContext(), sleepData.timeSleepRestInMillis));
        activeText.setText(SleepDay.formatDuration(getContext(), sleepData.timeSleepActiveInMillis));
    }

    /**
     * Backs the list of sleep periods. sleepData holds the full day built by reload and feeds both
     * charts, visibleData is the copy shown as rows and may be re-sorted, and selectedIndex is the
     * highlighted row or -1 for none.
     */
    public class SleepChartAdapter extends RecyclerView.Adapter {

        public java.text.DateFormat timeFormat;
        public SleepDay sleepData;
        public SleepDay visibleData;
        /**
         * Orders periods by start time, newest first, by negating the ascending comparison. For
         * example, starts of 1000 and 2000 compare as -1, which times -1 gives 1, so 2000 sorts
         * first.
         */
        public Comparator<ActivityPeriod> sortComparator;
        public int selectedIndex;
        /**
         * Holds the user's distance unit, read once when the adapter is created; onBindViewHolder
         * switches on it to format distances.
         */
        public String sortMode;

        public SleepChartAdapter() {
            timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            sleepData = new SleepDay();
            visibleData = new SleepDay();
            sortComparator = new Comparator() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    ActivityPeriod lhsItem = (ActivityPeriod) lhs;
                    ActivityPeriod rhsItem = (ActivityPeriod) rhs;
                    // By start times in descending mode
                    return (Long.valueOf(lhsItem.timeStart).compareTo(Long.valueOf(rhsItem.timeStart))) * -1;
                }

            };
            selectedIndex = -1;
            sortMode = getSettings().getUserDistanceUnit();
        }

        @Override
        public int getItemCount() {
            // visibleData is null after onDestroy, so the count falls back to 0.
            return visibleData != null ? visibleData.size() : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
            SleepChartViewHolder viewHolder = (SleepChartViewHolder) holder;
            ActivityPeriod period = visibleData.get(pos);

            StringBuilder startSb = new StringBuilder();
            startSb.append(timeFormat.format(period.timeStart));
            // A period whose end equals its start shows a single time; otherwise the row reads
            // start-end.
            if (period.timeEnd != period.timeStart) {
                startSb.append(LayoutUtils.newBuilder("-").append(timeFormat.format(period.timeEnd)).toString());
            }
            viewHolder.startText.setText(startSb.toString());

            viewHolder.durationText.setText(SleepDay.formatDuration(getContext(), period.getDuration()));
            viewHolder.stepsText.setText(getString(2131820968, period.step));


            // Only METRIC and IMPERIAL are handled; any other unit leaves the distance text as the
            // view last had it.
            switch (sortMode) {
                case "METRIC":
                    viewHolder.distanceText.setText(getString(2131820966, (int) period.distance));
                    break;
                case "IMPERIAL":
                    // With this factor, a distance of 1609 is shown as about 1.0.
                    viewHolder.distanceText.setText(getString(2131820967, period.distance * 0.0006213711f));
                    break;
            }

            viewHolder.caloriesText.setText(getString(2131820965, (int) period.calorie));

            // Each type ordinal picks an icon. Only ordinal 4 shows the distance, calories and
            // steps layouts, and 0 and 2 share one icon. An ordinal above 6 changes nothing, so a
            // recycled row keeps its previous icon and visibility.
            switch (period.miBandActivityType.ordinal()) {
                case 0:
                case 2:
                    viewHolder.typeIcon.setImageResource(2131230938);
                    viewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.INVISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    viewHolder.typeIcon.setImageResource(2131230977);
                    viewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.INVISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    viewHolder.typeIcon.setImageResource(2131230941);
                    viewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.INVISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    viewHolder.typeIcon.setImageResource(2131230936);
                    viewHolder.distanceLayout.setVisibility(View.VISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.VISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    viewHolder.typeIcon.setImageResource(2131230945);
                    viewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.INVISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    viewHolder.typeIcon.setImageResource(2131230943);
                    viewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    viewHolder.caloriesLayout.setVisibility(View.INVISIBLE);
                    viewHolder.stepsLayout.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }

            // Selection is set or cleared explicitly on the row and its four icons, since a
            // recycled holder may still carry the state of another position.
            if (selectedIndex == pos) {
                viewHolder.itemView.setSelected(true);
                viewHolder.typeIcon.setSelected(true);
                viewHolder.startIcon.setSelected(true);
                viewHolder.middleIcon.setSelected(true);
                viewHolder.endIcon.setSelected(true);
            } else {
                viewHolder.itemView.setSelected(false);
                viewHolder.typeIcon.setSelected(false);
                viewHolder.startIcon.setSelected(false);
                viewHolder.middleIcon.setSelected(false);
                viewHolder.endIcon.setSelected(false);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutUtils.inflate(viewGroup, 2131493166, viewGroup, false);
            return new SleepChartViewHolder(view);
        }

        /**
         * Rebuilds the day. It loads the date's records into a new sleepData and builds the
         * previous day's data using today's get-up time. Only if that previous day has data does
         * it load the previous day's go-to-bed and sleep-start times into sleepData and copy
         * sleepData into visibleData. With an empty previous day, the list stays empty.
         */
        public void reload() {
            sleepData.clear();
            ActivityDatabase database = new ActivityDatabase(getContext());
            ArrayList<StepRecord> records = database.getActivitiesOnDate(
                    sleepDetails.getYear(), sleepDetails.getMonth(), sleepDetails.getDay());
            sleepData = new SleepDay(getContext(), records);

            Calendar cal1OVD = GregorianCalendar.getInstance();
            cal1OVD.set(Calendar.YEAR, sleepDetails.getYear());
            cal1OVD.set(Calendar.MONTH, sleepDetails.getMonth() - 1);
            cal1OVD.set(Calendar.DAY_OF_MONTH, sleepDetails.getDay());
            // Calendar handles month and year rollover, so the 1st of a month becomes the last day
            // of the previous month.
            cal1OVD.add(Calendar.DAY_OF_MONTH, -1);

            ArrayList<StepRecord> yesterdayRecords = database.getActivitiesOnDate(cal1OVD.get(Calendar.YEAR),
                    cal1OVD.get(Calendar.MONTH) + 1, cal1OVD.get(Calendar.DAY_OF_MONTH));
            SleepDay yesterdayData = new SleepDay(getContext(), yesterdayRecords, sleepData.timeGetUp);
            database.close();

            visibleData.clear();
            if (!yesterdayData.isEmpty()) {
                sleepData.load(getContext(), yesterdayData.timeGoToBed, yesterdayData.timeSleepStart);
                visibleData.addAll(sleepData);
            }

            // This local sortMode is the sort preference and shadows the field of the same name,
            // which holds the distance unit. Only SORT_TIME_DESC re-sorts; the default and any
            // other value keep the loaded order.
            String sortMode = getSharedPrefs().getString("pref_sleep_chart_sort", "SORT_TIME_ASC");
            switch (sortMode) {
                case "SORT_TIME_DESC":
                    Collections.sort(visibleData, sortComparator);
                    break;
                case "SORT_TIME_ASC":
                default:
                    // do nothing
                    break;
            }
        }

        /**
         * Binds one period row; the whole row is its own click listener and toggles the adapter's
         * selection.
         */
        public class SleepChartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public MaterialTextView startText;
            public MaterialTextView durationText;
            public LinearLayout distanceLayout;
            public MaterialTextView stepsText;
            public LinearLayout caloriesLayout;
            public MaterialTextView distanceText;
            public LinearLayout stepsLayout;
            public MaterialTextView caloriesText;
            public AppCompatImageView startIcon;
            public AppCompatImageView middleIcon;
            public AppCompatImageView endIcon;
            public AppCompatImageView typeIcon;

            public SleepChartViewHolder(View view) {
                super(view);
                UiUtils.prepareItemView(view);
                this.startText = view.findViewById(2131297785);
                this.durationText = view.findViewById(2131297786);
                this.distanceLayout = view.findViewById(2131297795);
                this.stepsText = view.findViewById(2131297793);
                this.caloriesLayout = view.findViewById(2131297792);
                this.distanceText = view.findViewById(2131297790);
                this.stepsLayout = view.findViewById(2131297789);
                this.caloriesText = view.findViewById(2131297787);
                this.typeIcon = view.findViewById(2131297779);
                this.startIcon = view.findViewById(2131297794);
                this.middleIcon = view.findViewById(2131297791);
                this.endIcon = view.findViewById(2131297788);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Only clicks from the view with this id are handled, so any other view routed
                // here does nothing.
                if (view.getId() == 2131297784) {
                    // The previous row is refreshed before the index changes so that it rebinds as
                    // unselected; the call after the change rebinds the new row.
                    SleepChartAdapter.this.notifyItemChanged(selectedIndex);
                    if (selectedIndex != getAdapterPosition()) {
                        selectedIndex = getAdapterPosition();
                        ActivityPeriod selectedData = visibleData.get(getAdapterPosition());
                        detailsChart.setSelectedActivityPeriodModel(selectedData);
                        // The chart scrolls only in expanded mode, when it shows data without a
                        // legend.
                        if (detailsChart.showData && !detailsChart.showLegend) {
                            Date selectedDate = new Date(selectedData.timeStart);
                            // Puts the period's start hour near the centre. With a 2400-pixel
                            // child each hour is 100 pixels, so a 22:00 start in an 800-pixel
                            // viewport scrolls to 2200 - 400 = 1800.
                            chartScroll.smoothScrollTo(chartScroll.getChildAt(0).getWidth() / 24
                                    * selectedDate.getHours() - chartScroll.getWidth() / 2, 0);
                        }
                    } else {
                        // Tapping the selected row again clears the selection in both the list and
                        // the chart.
                        selectedIndex = -1;
                        detailsChart.setSelectedActivityPeriodModel(null);
                    }
                    SleepChartAdapter.this.notifyItemChanged(selectedIndex);
                }
            }

        }

    }

}
