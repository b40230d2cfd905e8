/*
 * Shows one day's activity for the DailyPeriod passed in the fragment arguments: a header date, a
 * summary block, two StepDailyAndDetailsChartsView charts inside a horizontal scroller, and a
 * RecyclerView of activity periods. onCreate reads the DailyPeriod, and onActivityCreated wires
 * the views and calls refreshChart. refreshChart has StepChartAdapter.loadPeriods query
 * ActivityDatabase, either on an AsyncTask or on the calling thread, and then fills the summary
 * and both charts from the adapter's lists. The adapter owns the shared state (periods,
 * dailySummary, tracker type, normalize mode, selection), and the fragment reads those fields
 * after loading. Row clicks reach back through a weak reference to highlight a period in the
 * details chart and scroll to it. onDestroy breaks the references among fragment, adapter, holders
 * and views.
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

import hu.selronia.mibandage.ui.StepDailyAndDetailsChartsView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Acts as its own click listener for both the expand button and the details chart, so either view
 * toggles the chart layout in onClick.
 */
public final class StepDetailsFragment
        extends BaseFragment
        implements View.OnClickListener
{
    /**
     * Holds the chart row; the width of its first child is the full chart width that onClick and
     * row clicks use to compute scroll offsets.
     */
    public HorizontalScrollView scrollView;
    public StepDailyAndDetailsChartsView dailyChartView;
    public StepDailyAndDetailsChartsView detailsChartView;
    public AppCompatImageButton expandButton;
    public AppCompatImageView trackerIcon;
    public RecyclerView recyclerView;
    /**
     * Created in onActivityCreated; holds the loaded periods and chart data that refreshChart and
     * bindSummary read, and is nulled in onDestroy.
     */
    public StepChartAdapter adapter;
    /**
     * Locale time format of the activity, used for the get-up and go-to-bed times in bindSummary.
     */
    public DateFormat timeFormat;
    /**
     * The day being shown, read from the arguments in onCreate; onActivityCreated, bindSummary and
     * loadPeriods all dereference it, so the argument must be present.
     */
    public DailyPeriod stepDetails;

    /**
     * Runs once the fragment's view exists: finds the views, sets up the list with its adapter,
     * writes the header date and then starts an asynchronous load.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        scrollView = ((HorizontalScrollView) getView().findViewById(2131297868));
        expandButton = ((AppCompatImageButton) getView().findViewById(2131297856));
        expandButton.setOnClickListener(this);
        dailyChartView = ((StepDailyAndDetailsChartsView) getView().findViewById(2131297870));
        detailsChartView = ((StepDailyAndDetailsChartsView) getView().findViewById(2131297867));
        detailsChartView.setOnClickListener(this);
        trackerIcon = ((AppCompatImageView) getView().findViewById(2131297854));
        recyclerView = ((RecyclerView) getView().findViewById(2131297876));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change;
        // up to 14 off-screen rows are kept bound before being recycled.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(14);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter needs the fragment at construction because it reads the user distance unit
        // through getSettings at that point.
        adapter = new StepChartAdapter(this);
        recyclerView.setAdapter(adapter);
        // Date's deprecated setters take years since 1900 and 0-based months, so a DailyPeriod
        // month of 3 becomes setMonth(2); the time of day is left at the current time.
        Date date = new Date();
        date.setYear(stepDetails.year - 1900);
        date.setMonth(stepDetails.month - 1);
        date.setDate(stepDetails.day);
        TextView textView = (TextView) getView().findViewById(2131297866);
        textView.setText(DateUtils.formatDateTime(getContext(), date.getTime(), 0x10012));
        // Passing true moves loading onto a background task while the progress bar shows, so the
        // first display does not block the main thread.
        refreshChart(true);
    }

    /**
     * Both registered views land here, and the button's selected state is the only record of which
     * layout is shown. Collapsing hides the daily chart (GONE) and gives the details chart its
     * legend; expanding shows the daily chart without data and hides the details legend.
     */
    public void onClick(View view)
    {
        if (expandButton.isSelected())
        {
            expandButton.setSelected(false);
            expandButton.setImageResource(2131231379);
            dailyChartView.setVisibility(8);
            detailsChartView.setShowLegend(true);
            detailsChartView.invalidate();
        } else
        {
            expandButton.setSelected(true);
            expandButton.setImageResource(2131231380);
            dailyChartView.setVisibility(0);
            dailyChartView.setShowData(false);
            dailyChartView.invalidate();
            detailsChartView.setShowLegend(false);
            detailsChartView.invalidate();
            // Posted to the view's message queue so the scroll runs after the visibility change,
            // then centres the scroller: a child width of 2400 and a viewport of 800 give
            // scrollTo(800).
            scrollView.post(new Runnable() {
                public void run()
                {
                    scrollView.scrollTo(scrollView.getChildAt(0).getWidth() / 2 - scrollView.getWidth() / 2, 0);
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments stepDetails stays null.
        if (getArguments() != null)
        {
            stepDetails = (DailyPeriod)getArguments().getSerializable("hu.selronia.mibandage.extra.STEP_DETAILS_ARGUMENT");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(2131493033, container, false);
    }

    /**
     * Tears down in a fixed order: empties and drops the adapter's lists and helpers, releases
     * both charts and detaches their listeners, clears the fields of each view holder still
     * attached to the RecyclerView, and calls super last.
     */
    public void onDestroy()
    {
        // Clearing and trimming the lists releases their backing arrays before the references are
        // dropped; the RecyclerView still points at the adapter, and getItemCount then returns 0
        // because periods is null.
        if (adapter != null)
        {
            adapter.fragmentRef = null;
            adapter.trackerType = null;
            adapter.distanceUnit = null;
            adapter.labelBuilder.setLength(0);
            adapter.labelBuilder = null;
            adapter.labelFormatter = null;
            adapter.dailySummary.clear();
            adapter.dailySummary.trimToSize();
            adapter.dailySummary = null;
            adapter.periods.clear();
            adapter.periods.trimToSize();
            adapter.periods = null;
            adapter.timeDescComparator = null;
            adapter.stepAscComparator = null;
            adapter.stepDescComparator = null;
            adapter = null;
        }
        if (dailyChartView != null)
        {
            dailyChartView.release();
            dailyChartView = null;
        }
        if (detailsChartView != null)
        {
            detailsChartView.setOnClickListener(null);
            detailsChartView.release();
            detailsChartView = null;
        }
        if (expandButton != null)
        {
            expandButton.setOnClickListener(null);
            expandButton = null;
        }
        scrollView = null;
        trackerIcon = null;
        timeFormat = null;
        stepDetails = null;
        if (recyclerView != null)
        {
            // Only children currently attached are visited; holders sitting in the recycler's
            // caches are left as they are.
            int j = recyclerView.getChildCount();
            for (int i = 0; i < j; i++)
            {
                StepChartAdapter.ActivityViewHolder activityViewHolder =
                        (StepChartAdapter.ActivityViewHolder)recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                activityViewHolder.itemView.setOnClickListener(null);
                activityViewHolder.titleView = null;
                activityViewHolder.timeView = null;
                activityViewHolder.stepLayout = null;
                activityViewHolder.stepText = null;
                activityViewHolder.distanceLayout = null;
                activityViewHolder.distanceText = null;
                activityViewHolder.calorieLayout = null;
                activityViewHolder.calorieText = null;
                activityViewHolder.stepIcon = null;
                activityViewHolder.distanceIcon = null;
                activityViewHolder.calorieIcon = null;
                activityViewHolder.activityIcon = null;
            }
        }
        recyclerView = null;
        super.onDestroy();
    }

    /**
     * Sets the tracker icon from the preference, then reloads. A preference value other than the
     * three cases leaves the icon as it was.
     */
    public void refreshChart(boolean async)
    {
        String trackerType = getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
        switch (trackerType)
        {
            case "STEP":
                trackerIcon.setImageResource(2131231321);
                break;
            case "DISTANCE":
                trackerIcon.setImageResource(2131231320);
                break;
            case "CALORIE":
                trackerIcon.setImageResource(2131231319);
                break;
            default:
                break;
        }
        // The progress bar and the content container are looked up in the hosting activity, not in
        // the fragment's view.
        final ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) getActivity().findViewById(2131296773);
        final View content = getActivity().findViewById(2131296769);
        if (async)
        {
            new AsyncTask() {
                protected void onPreExecute()
                {
                    // GONE (8) removes the content from the layout while loading; onPostExecute
                    // and onCancelled set it back to VISIBLE (0).
                    content.setVisibility(8);
                    progressBar.show();
                }

                // Any exception from loadPeriods is swallowed and the adapter is still returned,
                // so onPostExecute binds whatever state was left. For example, when reading the
                // day's first record throws, periods has already been cleared while dailySummary
                // keeps its earlier contents.
                protected Object doInBackground(Object[] params)
                {
                    try
                    {
                        adapter.loadPeriods();
                    } catch (Exception e)
                    {
                    }
                    return adapter;
                }

                // Cancellation still restores the content and releases the postponed enter
                // transition, so the screen does not stay hidden.
                protected void onCancelled(Object result)
                {
                    progressBar.hide();
                    content.setVisibility(0);
                    getActivity().supportStartPostponedEnterTransition();
                }

                protected void onPostExecute(Object result)
                {
                    // Skips binding once the fragment has no activity, since bindSummary and the
                    // charts need a live view and settings.
                    if (result == null || getActivity() == null)
                    {
                        return;
                    }
                    progressBar.hide();
                    content.setVisibility(0);
                    bindSummary();
                    dailyChartView.setData(adapter.dailySummary, adapter.trackerType, adapter.normalizeMode, adapter.activeOnly, getSettings().getUserDistanceUnit());
                    detailsChartView.setData(adapter.dailySummary, adapter.trackerType, adapter.normalizeMode, adapter.activeOnly, getSettings().getUserDistanceUnit());
                    // Released only after the charts have data, so the enter transition starts
                    // with the content in place.
                    getActivity().supportStartPostponedEnterTransition();
                }
            }.execute();
        } else
        {
            // Synchronous path: database work runs on the calling thread and exceptions propagate
            // to the caller; it also invalidates both charts, rebinds all rows and redraws the
            // dividers.
            adapter.loadPeriods();
            bindSummary();
            dailyChartView.setData(adapter.dailySummary, adapter.trackerType, adapter.normalizeMode, adapter.activeOnly, getSettings().getUserDistanceUnit());
            detailsChartView.setData(adapter.dailySummary, adapter.trackerType, adapter.normalizeMode, adapter.activeOnly, getSettings().getUserDistanceUnit());
            dailyChartView.invalidate();
            detailsChartView.invalidate();
            adapter.notifyDataSetChanged();
            recyclerView.invalidateItemDecorations();
        }
    }

    /**
     * Fills the summary block from adapter.periods, so it must run after loadPeriods. The tracked
     * value follows the same preference as the chart; an unknown tracker type, or a distance unit
     * other than METRIC or IMPERIAL, leaves that text unchanged.
     */
    public void bindSummary()
    {
        SleepDay summary = adapter.periods;
        TextView trackedValueTextView = (TextView) getView().findViewById(2131297840);
        TextView activeValueTextView = (TextView) getView().findViewById(2131297839);
        LinearLayout getUpLayout = (LinearLayout) getView().findViewById(2131297848);
        TextView getUpValueTextView = (TextView) getView().findViewById(2131297849);
        TextView sleepValueTextView = (TextView) getView().findViewById(2131297845);
        TextView restValueTextView = (TextView) getView().findViewById(2131297863);
        LinearLayout goToBedLayout = (LinearLayout) getView().findViewById(2131297851);
        TextView goToBedValueTextView = (TextView) getView().findViewById(2131297852);
        String trackerType = getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
        switch (trackerType)
        {
            case "STEP":
                trackedValueTextView.setText(getString(2131820968, summary.trackerStep));
                break;
            case "DISTANCE":
                String unitSystem = getSettings().getUserDistanceUnit();
                switch (unitSystem)
                {
                    case "METRIC":
                        trackedValueTextView.setText(getString(2131820966, summary.trackerDistance));
                        break;
                    case "IMPERIAL":
                        // meters to miles
                        trackedValueTextView.setText(getString(2131820967, summary.trackerDistance * 0.0006213711F));
                        break;
                }
                break;
            case "CALORIE":
                trackedValueTextView.setText(getString(2131820965, summary.trackerCalorie));
                break;
            default:
                break;
        }
        activeValueTextView.setText(SleepDay.formatDuration(getContext(), summary.timeActiveInMillis));
        // Shown value is timeGoToBed minus timeGetUp minus one minute: with get-up at 07:00 and
        // go-to-bed at 23:00 the difference is 16 h, so 15 h 59 min is shown.
        sleepValueTextView.setText(SleepDay.formatDuration(getContext(),
                summary.timeGoToBed - (summary.timeGetUp + 1000 * 60)));
        restValueTextView.setText(SleepDay.formatDuration(getContext(), summary.timeRestInMillis));
        // A zero timeGetUp marks a day without a get-up time; INVISIBLE (4) hides the row but
        // keeps its space, so the layout does not shift.
        if (summary.timeGetUp != 0)
        {
            getUpValueTextView.setText(timeFormat.format(summary.timeGetUp));
            getUpLayout.setVisibility(0);
        } else
        {
            getUpLayout.setVisibility(4);
        }
        // Rebuilds the date the same way as onActivityCreated. For today the go-to-bed row is
        // hidden; for any other day the stored time is shown.
        Date date = new Date();
        date.setYear(stepDetails.year - 1900);
        date.setMonth(stepDetails.month - 1);
        date.setDate(stepDetails.day);
        if (!DateUtils.isToday(date.getTime()))
        {
            goToBedValueTextView.setText(timeFormat.format(summary.timeGoToBed));
            goToBedLayout.setVisibility(0);
        } else
        {
            goToBedLayout.setVisibility(4);
        }
    }

    /**
     * Static nested adapter that reaches the fragment only through a weak reference. loadPeriods
     * fills periods (the rows) and dailySummary (the chart data) and caches the chart preferences;
     * the fragment reads those fields after loading.
     */
    public static class StepChartAdapter
            extends RecyclerView.Adapter
    {
        /**
         * Weak, so the adapter alone does not keep the fragment reachable; binding and loading
         * call get() directly and rely on the fragment still being alive.
         */
        public WeakReference<StepDetailsFragment> fragmentRef;
        /**
         * Chart data, filled before periods is filtered and sorted, so the charts never follow the
         * list's activity filter or sort order.
         */
        public SleepDay dailySummary = new SleepDay();
        /**
         * List rows; also carries the day's timeGetUp and timeGoToBed, used by bindSummary and by
         * the icon choice in onBindViewHolder. loadPeriods replaces this object, so callers must
         * re-read the field after each load.
         */
        public SleepDay periods = new SleepDay();
        /**
         * The Formatter writes into this builder, which onBindViewHolder empties before formatting
         * each date range.
         */
        public StringBuilder labelBuilder;
        public Formatter labelFormatter;
        public String trackerType;
        public String normalizeMode;
        /**
         * Captured once when the adapter is created, while bindSummary reads the setting afresh on
         * each call.
         */
        public String distanceUnit;
        public boolean activeOnly;
        /**
         * Adapter position of the highlighted row; -1 means no row is highlighted.
         */
        public int selectedPosition = -1;

        public StepChartAdapter(final StepDetailsFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
            labelBuilder = new StringBuilder(50);
            labelFormatter = new Formatter(labelBuilder, Locale.getDefault());
            distanceUnit = fragment.getSettings().getUserDistanceUnit();
        }

        public int getItemCount()
        {
            // Returns 0 once onDestroy has nulled periods.
            return periods != null ? periods.size() : 0;
        }

        /**
         * Binds one period in three steps: time range, duration and the three metrics; then the
         * icon and metric visibility chosen by activity type; then the selection state. Each
         * visibility and selection is set explicitly because recycled holders keep the previous
         * row's state.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ActivityViewHolder activityViewHolder = (ActivityViewHolder)holder;
            ActivityPeriod period = periods.get(position);
            // Without this reset formatDateRange would append to the previous label, and the
            // returned Formatter's text would hold both ranges.
            labelBuilder.setLength(0);
            activityViewHolder.titleView.setText(DateUtils.formatDateRange(
                    fragmentRef.get().getContext(),
                    labelFormatter,
                    period.timeStart,
                    period.timeEnd,
                    DateUtils.FORMAT_SHOW_TIME).toString());
            activityViewHolder.timeView.setText(
                    SleepDay.formatDuration(fragmentRef.get().getContext(),
                            period.getDuration()));
            activityViewHolder.stepText.setText(
                    fragmentRef.get().getString(2131820968, period.step));
            // The int cast truncates metric distance, so 1234.9 becomes 1234. Any other unit
            // string leaves the recycled text as it was.
            switch (distanceUnit)
            {
                case "METRIC":
                    activityViewHolder.distanceText.setText(
                            fragmentRef.get().getString(2131820966, (int)period.distance));
                    break;
                case "IMPERIAL":
                    // meters to miles
                    activityViewHolder.distanceText.setText(
                            fragmentRef.get().getString(2131820967, period.distance * 0.0006213711f));
                    break;
            }
            activityViewHolder.calorieText.setText(
                    fragmentRef.get().getString(2131820965, (int)period.calorie));
            // ordinals of StepRecord.ActivityType
            switch (period.miBandActivityType.ordinal())
            {
                // Only this type shows the metrics: the tracked metric is set bold and the other
                // two are reset to normal.
                case 4:
                    activityViewHolder.activityIcon.setImageResource(2131230936);
                    switch (trackerType)
                    {
                        case "STEP":
                            activityViewHolder.stepText.setTypeface(null,
                                    android.graphics.Typeface.BOLD);
                            activityViewHolder.distanceText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            activityViewHolder.calorieText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            break;
                        case "DISTANCE":
                            activityViewHolder.stepText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            activityViewHolder.distanceText.setTypeface(null,
                                    android.graphics.Typeface.BOLD);
                            activityViewHolder.calorieText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            break;
                        case "CALORIE":
                            activityViewHolder.stepText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            activityViewHolder.distanceText.setTypeface(null,
                                    android.graphics.Typeface.NORMAL);
                            activityViewHolder.calorieText.setTypeface(null,
                                    android.graphics.Typeface.BOLD);
                            break;
                    }
                    activityViewHolder.stepLayout.setVisibility(View.VISIBLE);
                    activityViewHolder.distanceLayout.setVisibility(View.VISIBLE);
                    activityViewHolder.calorieLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    activityViewHolder.activityIcon.setImageResource(2131230977);
                    // For the other types the metric layouts are INVISIBLE rather than GONE, so
                    // they keep their space and the columns stay aligned.
                    activityViewHolder.stepLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.calorieLayout.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // Picks the icon by whether the period overlaps the span from timeGetUp to
                    // timeGoToBed, meaning it ends after get-up and starts before go-to-bed. For
                    // example, a period from 06:30 to 07:30 with get-up at 07:00 overlaps.
                    if (periods.timeGetUp < period.timeEnd
                            && periods.timeGoToBed > period.timeStart)
                    {
                        activityViewHolder.activityIcon.setImageResource(2131230942);
                    } else
                    {
                        activityViewHolder.activityIcon.setImageResource(2131230941);
                    }
                    activityViewHolder.stepLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.calorieLayout.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                case 2:
                    activityViewHolder.activityIcon.setImageResource(2131230938);
                    activityViewHolder.stepLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.distanceLayout.setVisibility(View.INVISIBLE);
                    activityViewHolder.calorieLayout.setVisibility(View.INVISIBLE);
                    break;
            }
            // Both branches run, so a recycled holder never keeps another row's highlight.
            if (selectedPosition == position)
            {
                activityViewHolder.itemView.setSelected(true);
                activityViewHolder.activityIcon.setSelected(true);
                activityViewHolder.stepIcon.setSelected(true);
                activityViewHolder.distanceIcon.setSelected(true);
                activityViewHolder.calorieIcon.setSelected(true);
            } else
            {
                activityViewHolder.itemView.setSelected(false);
                activityViewHolder.activityIcon.setSelected(false);
                activityViewHolder.stepIcon.setSelected(false);
                activityViewHolder.distanceIcon.setSelected(false);
                activityViewHolder.calorieIcon.setSelected(false);
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every row uses the same layout; viewType is ignored.
            View itemView = LayoutUtils.inflate(parent, 2131493169, parent, false);
            return new ActivityViewHolder(itemView);
        }

        /**
         * Inner rather than static, so clicks can read and change the adapter's selectedPosition,
         * periods and fragmentRef.
         */
        public class ActivityViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener
        {
            public MaterialTextView titleView;
            public MaterialTextView timeView;
            public LinearLayout stepLayout;
            public MaterialTextView stepText;
            public LinearLayout distanceLayout;
            public MaterialTextView distanceText;
            public LinearLayout calorieLayout;
            public MaterialTextView calorieText;
            public AppCompatImageView activityIcon;
            public AppCompatImageView stepIcon;
            public AppCompatImageView distanceIcon;
            public AppCompatImageView calorieIcon;

            public ActivityViewHolder(View itemView)
            {
                super(itemView);
                UiUtils.prepareItemView(itemView);
                titleView = (MaterialTextView)itemView.findViewById(2131297879);
                timeView = (MaterialTextView)itemView.findViewById(2131297880);
                stepLayout = (LinearLayout)itemView.findViewById(2131297889);
                stepText = (MaterialTextView)itemView.findViewById(2131297887);
                distanceLayout = (LinearLayout)itemView.findViewById(2131297886);
                distanceText = (MaterialTextView)itemView.findViewById(2131297884);
                calorieLayout = (LinearLayout)itemView.findViewById(2131297883);
                calorieText = (MaterialTextView)itemView.findViewById(2131297881);
                activityIcon = (AppCompatImageView)itemView.findViewById(2131297872);
                stepIcon = (AppCompatImageView)itemView.findViewById(2131297888);
                distanceIcon = (AppCompatImageView)itemView.findViewById(2131297885);
                calorieIcon = (AppCompatImageView)itemView.findViewById(2131297882);
                // The whole row is the click target.
                itemView.setOnClickListener(this);
            }

            public void onClick(View view)
            {
                // Acts only when the clicked view has the matching id; any other id falls through
                // without effect.
                switch (view.getId())
                {
                    case 2131297878:
                        // This first notify rebinds the previously selected row, and the notify
                        // after the change rebinds the newly selected one, so the old and new rows
                        // both update.
                        StepChartAdapter.this.notifyItemChanged(selectedPosition);
                        // Clicking a different row selects it and marks its period in the details
                        // chart; clicking the selected row again clears the selection in both
                        // places.
                        if (selectedPosition != getAdapterPosition())
                        {
                            selectedPosition = getAdapterPosition();
                            final ActivityPeriod period = periods.get(getAdapterPosition());
                            fragmentRef.get().detailsChartView.setSelectedActivityPeriodModel(period);
                            StepDailyAndDetailsChartsView chartView = fragmentRef.get().detailsChartView;
                            // The details legend is hidden only in the expanded layout set by the
                            // fragment's onClick, so scrolling applies only there.
                            boolean isExpanded = chartView.showData && !chartView.showLegend;
                            if (isExpanded)
                            {
                                // scroll the chart to the hour of the selected period
                                Date startDate = new Date(period.timeStart);
                                // The scrolled child spans 24 hours, so a width of 2400 gives 100
                                // px per hour. A period starting in hour 14 with a viewport of 800
                                // scrolls to 1400 − 400 = 1000, putting that hour's left edge at
                                // mid-screen; minutes are ignored.
                                int hourWidth = fragmentRef.get().scrollView.getChildAt(0).getWidth() / 24;
                                fragmentRef.get().scrollView.smoothScrollTo(
                                        startDate.getHours() * hourWidth - fragmentRef.get().scrollView.getWidth() / 2,
                                        0);
                            }
                        } else
                        {
                            selectedPosition = -1;
                            fragmentRef.get().detailsChartView.setSelectedActivityPeriodModel(null);
                        }
                        StepChartAdapter.this.notifyItemChanged(selectedPosition);
                        break;
                }
            }
        }

        /**
         * Needs stepDetails set. Reads the chart preferences, rebuilds periods from the day's
         * records and dailySummary at the chosen granularity, then filters and sorts periods. The
         * finally block closes the database even when a query throws.
         */
        public void loadPeriods()
        {
            trackerType = fragmentRef.get().getSharedPrefs().getString("pref_step_chart_tracker_type", "STEP");
            normalizeMode = fragmentRef.get().getSharedPrefs().getString("pref_step_chart_normalize", "MINUTE");
            // activeOnly is true exactly when the filter preference equals "NO", which is also its
            // default.
            activeOnly = "NO".equals(
                    fragmentRef.get().getSharedPrefs().getString("pref_step_chart_filter_activity", "NO"));
            periods.clear();
            ActivityDatabase database = new ActivityDatabase(fragmentRef.get().getContext());
            try
            {
            ArrayList<StepRecord> deviceActivities = database.getActivitiesOnDate(
                    fragmentRef.get().stepDetails.year,
                    fragmentRef.get().stepDetails.month,
                    fragmentRef.get().stepDetails.day);
            // The day's first record decides the path. For today the SleepDay is built from that
            // day alone; for a past day the next day's records are also loaded and that day's
            // timeGetUp is passed in. An empty record list makes get(0) throw
            // IndexOutOfBoundsException here.
            if (DateUtils.isToday(deviceActivities.get(0).getTimestamp()))
            {
                periods = new SleepDay(fragmentRef.get().getContext(), deviceActivities);
            } else
            {
                // Calendar months are 0-based, hence the -1 here and the +1 when reading back. add
                // rolls the last day of a month into day 1 of the next month, and into the next
                // year after the last month.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.YEAR, fragmentRef.get().stepDetails.year);
                calendar.set(Calendar.MONTH, fragmentRef.get().stepDetails.month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, fragmentRef.get().stepDetails.day);
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                ArrayList<StepRecord> nextDayActivities = database.getActivitiesOnDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
                SleepDay nextDayPeriod = new SleepDay(fragmentRef.get().getContext(), nextDayActivities);
                periods = new SleepDay(fragmentRef.get().getContext(), deviceActivities, nextDayPeriod.timeGetUp);
            }
            // Cleared only after periods is rebuilt, so a throw above leaves the previous chart
            // data in place.
            dailySummary.clear();
            // Each summary record becomes a period typed TYPE_STEP when it has steps and TYPE_REST
            // otherwise; 15 and 30 are passed to the minute summary for the quarter- and half-hour
            // modes. MINUTE copies periods unchanged, and an unknown mode leaves dailySummary
            // empty.
            switch (normalizeMode)
            {
                case "QUARTER_HOUR":
                    ArrayList<StepRecord> quarterHourActivities = database.getMinuteActivitySummary(
                            fragmentRef.get().stepDetails.year,
                            fragmentRef.get().stepDetails.month,
                            fragmentRef.get().stepDetails.day,
                            15);
                    for (StepRecord step : quarterHourActivities)
                    {
                        dailySummary.add(ActivityPeriod.fromDeviceActivity(fragmentRef.get().getContext(),
                                step,
                                (step.getSteps() > 0 ? StepRecord.ActivityType.TYPE_STEP : StepRecord.ActivityType.TYPE_REST)));
                    }
                    // The temporary query lists are emptied and trimmed once their records are
                    // copied.
                    quarterHourActivities.clear();
                    quarterHourActivities.trimToSize();
                    break;
                case "HALF_HOUR":
                    ArrayList<StepRecord> halfHourActivities = database.getMinuteActivitySummary(
                            fragmentRef.get().stepDetails.year,
                            fragmentRef.get().stepDetails.month,
                            fragmentRef.get().stepDetails.day,
                            30);
                    for (StepRecord step : halfHourActivities)
                    {
                        dailySummary.add(ActivityPeriod.fromDeviceActivity(fragmentRef.get().getContext(),
                                step,
                                (step.getSteps() > 0 ? StepRecord.ActivityType.TYPE_STEP : StepRecord.ActivityType.TYPE_REST)));
                    }
                    halfHourActivities.clear();
                    halfHourActivities.trimToSize();
                    break;
                case "HOUR":
                    ArrayList<StepRecord> hourlyActivities = database.getHourlyActivitySummary(
                            fragmentRef.get().stepDetails.year,
                            fragmentRef.get().stepDetails.month,
                            fragmentRef.get().stepDetails.day);
                    for (StepRecord step : hourlyActivities)
                    {
                        dailySummary.add(ActivityPeriod.fromDeviceActivity(fragmentRef.get().getContext(),
                                step,
                                (step.getSteps() > 0 ? StepRecord.ActivityType.TYPE_STEP : StepRecord.ActivityType.TYPE_REST)));
                    }
                    hourlyActivities.clear();
                    hourlyActivities.trimToSize();
                    break;
                case "MINUTE":
                    dailySummary.addAll(periods);
                    break;
            }
            } finally
            {
                database.close();
            }
            // Reads the preference again rather than using activeOnly. Only the value "ACTIVE"
            // removes each period whose type is not TYPE_STEP, and removal goes through the
            // iterator, which avoids a ConcurrentModificationException.
            if (fragmentRef.get().getSharedPrefs().getString("pref_step_chart_filter_activity", "NO")
                    .equals("ACTIVE"))
            {
                for (Iterator<ActivityPeriod> iterator = periods.iterator(); iterator.hasNext(); )
                {
                    if (iterator.next().miBandActivityType != StepRecord.ActivityType.TYPE_STEP)
                    {
                        iterator.remove();
                    }
                }
            }
            // SORT_TIME_ASC and any unknown value keep the order SleepDay produced.
            // Collections.sort is stable, and the step comparators also break ties by start time.
            switch (fragmentRef.get().getSharedPrefs().getString("pref_step_chart_sort", "SORT_TIME_ASC"))
            {
                case "SORT_TIME_ASC":
                    break;
                case "SORT_TIME_DESC":
                    Collections.sort(periods, timeDescComparator);
                    break;
                case "SORT_STEP_ASC":
                    Collections.sort(periods, stepAscComparator);
                    break;
                case "SORT_STEP_DESC":
                    Collections.sort(periods, stepDescComparator);
                    break;
            }
        }

        /**
         * Field initialisers, so all three comparators exist before the constructor body and
         * before any loadPeriods call. This one negates ascending start-time order; Long.compareTo
         * returns -1, 0 or 1, so the negation cannot overflow.
         */
        public Comparator<ActivityPeriod> timeDescComparator = new Comparator<ActivityPeriod>() {
            @Override
            public int compare(ActivityPeriod o1, ActivityPeriod o2)
            {
                return Long.valueOf(o1.timeStart).compareTo(Long.valueOf(o2.timeStart)) * -1;
            }
        };
        /**
         * Fewest steps first, ties by earlier start: 80 steps sorts before 120, and two 80-step
         * periods keep start-time order.
         */
        public Comparator<ActivityPeriod> stepAscComparator = new Comparator<ActivityPeriod>() {
            @Override
            public int compare(ActivityPeriod o1, ActivityPeriod o2)
            {
                int stepComparison = Integer.valueOf(o1.step).compareTo(o2.step);
                if (stepComparison == 0)
                {
                    stepComparison = Long.valueOf(o1.timeStart).compareTo(Long.valueOf(o2.timeStart));
                }
                return stepComparison;
            }
        };
        /**
         * Most steps first, ties by later start, the exact reverse of stepAscComparator.
         */
        public Comparator<ActivityPeriod> stepDescComparator = new Comparator<ActivityPeriod>() {
            @Override
            public int compare(ActivityPeriod o1, ActivityPeriod o2)
            {
                int stepComparison = Integer.valueOf(o1.step).compareTo(o2.step) * -1;
                if (stepComparison == 0)
                {
                    stepComparison = Long.valueOf(o1.timeStart).compareTo(Long.valueOf(o2.timeStart)) * -1;
                }
                return stepComparison;
            }
        };
    }
}
