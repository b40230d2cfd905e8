/*
 * Shows the do-not-disturb schedules stored in the time_dnd table as an editable list of cards
 * sorted by title, plus a dialog for entering a schedule's title. On each start the fragment loads
 * every row into the adapter's SortedList. A row whose id is in pendingIds is drawn in edit mode:
 * its day toggles, time fields and save and reset buttons become active, and the FAB is hidden.
 * Title and time edits come back through onActivityResult from dialogs that target this fragment
 * and identify the row by adapter position; they change only the in-memory entry until the save
 * button writes it and starts DeviceIntentService with the DND_ON action.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.ArraySet;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.dialog.MiBandTimePickerDialogFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class AlarmListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Card list for the schedules; assigned in onActivityCreated and set to null in onDestroy.
	 */
	public RecyclerView recyclerView;

	/**
	 * The single adapter instance; holder callbacks reach it again through fragmentRef, and
	 * onDestroy empties and drops it.
	 */
	public AlarmAdapter adapter;

	/**
	 * Button from the activity layout that opens the title dialog for a new schedule; its
	 * visibility is driven by updateFabState.
	 */
	public FloatingActionButton fab;

	/**
	 * Dialog that asks for a non-empty title and reports back by calling onActivityResult on its
	 * target fragment, echoing the request code and the id it was created with. The caller uses
	 * the id to tell a new schedule (-1 from the FAB) from an existing row (its adapter position).
	 */
	public static class AlarmLabelDialogFragment extends AppCompatDialogFragment {

		/**
		 * Echoed in every result so the target can tell which request it answers; read from the
		 * arguments in onCreateDialog.
		 */
		public int requestCode;

		public TextInputEditText textInput;

		public TextInputLayout textInputLayout;

		/**
		 * Returned to the target unchanged under RESULT_ID in both the OK and the cancel result.
		 */
		public Serializable argumentId;

		public String argumentText;

		/**
		 * Stores id, request code and initial text in the arguments so they survive recreation,
		 * and sets the target fragment that receives the result; a null text leaves the field
		 * empty.
		 */
		public static AlarmLabelDialogFragment newInstance(Fragment target, int requestCode, Serializable id, String text) {
			AlarmLabelDialogFragment fragment = new AlarmLabelDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_ID", id);
			args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
			args.putString("hu.selronia.mibandage.extra.ARGUMENT_TEXT", text);
			fragment.setArguments(args);
			fragment.setTargetFragment(target, requestCode);

			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The arguments are read here, so these fields hold values only after the dialog has
			// been built.
			if (getArguments() != null) {
				requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
				argumentId = getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_ID");
				argumentText = getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_TEXT");
			}

			LayoutInflater inflater = getActivity().getLayoutInflater();

			// Inflated without a parent because the dialog builder attaches the view to its own
			// content.
			View labelView = inflater.inflate(R.layout.text_input_layout, null);

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

			// Dialog title
			String title = getString(R.string.title_text_input);
			builder.setTitle(title);

			builder.setView(labelView);
			// Both listeners are null here; onResume replaces the positive button's listener so an
			// empty title can keep the dialog open.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);

			textInput = labelView.findViewById(R.id.text_input_edit_text);
			textInputLayout = labelView.findViewById(R.id.text_input_layout);

			if (argumentText != null) {
				textInput.setText(argumentText);
			}

			Dialog dialog = builder.create();

			// Touches outside the dialog do not close it, so input is ended only through a button
			// or the back action.
			dialog.setCanceledOnTouchOutside(false);

			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);

			Intent data = new Intent();
			data.putExtra("hu.selronia.mibandage.extra.RESULT_ID", argumentId);

			getTargetFragment().onActivityResult(requestCode, Activity.RESULT_CANCELED, data);
		}

		@Override
		public void onResume() {
			super.onResume();

			final AlertDialog alertDialog = (AlertDialog) getDialog();

			// Positive button
			alertDialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlarmLabelDialogFragment fragment = AlarmLabelDialogFragment.this;

					String text = fragment.textInput.getText().toString();

					// An empty title shows an error under the field and leaves the dialog open; no
					// result is sent.
					if (text.isEmpty()) {
						fragment.textInputLayout.setErrorEnabled(true);

						fragment.textInputLayout.setError(fragment.getString(R.string.msg_field_empty));
					}

					else {
						Intent data = new Intent();
						data.putExtra("hu.selronia.mibandage.extra.RESULT_ID", fragment.argumentId);
						data.putExtra("hu.selronia.mibandage.extra.RESULT_TEXT", text);

						// The OK result is delivered before dismiss, so it reaches the target
						// ahead of the cancelled result sent from onDismiss.
						fragment.getTargetFragment().onActivityResult(fragment.requestCode, Activity.RESULT_OK, data);

						fragment.dismiss();
					}
				}
			});

			// Posted to the message queue so focus is requested after the dialog window is shown;
			// the soft keyboard is requested only if the field actually took focus.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AlarmLabelDialogFragment fragment = AlarmLabelDialogFragment.this;

					if (fragment.textInput.requestFocus()) {
						InputMethodManager manager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

						manager.showSoftInput(fragment.textInput, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
		}
	}

	/**
	 * Binds TimeDndEntry rows to cards and holds all editing state: the sorted entries, the set of
	 * rows in edit mode, and formatting helpers shared by every bind.
	 */
	public static class AlarmAdapter extends RecyclerView.Adapter {

		/**
		 * Weak so the adapter does not keep the fragment alive; every use calls get() without a
		 * null check, and onDestroy sets this field itself to null.
		 */
		public WeakReference<AlarmListFragment> fragmentRef;

		/**
		 * Kept ordered by the comparator below; each structural change is forwarded to the
		 * matching RecyclerView notification.
		 */
		public SortedList<TimeDndEntry> alarms;

		/**
		 * Ids of rows in edit mode. Snooze adds an id, while save, reset and remove take it away;
		 * onStart clears the whole set.
		 */
		public final ArraySet<Long> pendingIds;

		/**
		 * Scratch calendar shared by onBindViewHolder and setDayEnabled; each use first moves it
		 * to the locale's first weekday before reading a day from it.
		 */
		public Calendar calendar;

		public java.text.DateFormat timeFormat;

		public Collator collator;

		public AlarmAdapter(AlarmListFragment fragment) {
			super();

			// Locale-aware title comparison used by the sort callback.
			collator = Collator.getInstance();

			alarms = new SortedList<>(TimeDndEntry.class, new SortedList.Callback() {
				@Override
				public int compare(Object o1, Object o2) {
					TimeDndEntry alarm1 = (TimeDndEntry) o1;
					TimeDndEntry alarm2 = (TimeDndEntry) o2;

					// Titles are compared by the collator and ties are broken by id, so two rows
					// titled Night with ids 3 and 7 sort 3 before 7.
					int result = collator.compare(alarm1.getTitle(), alarm2.getTitle());

					if (result == 0) {
						result = Long.compare(alarm1.getId(), alarm2.getId());
					}

					return result;
				}

				@Override
				public void onChanged(int position, int count) {
					AlarmAdapter.this.notifyItemRangeChanged(position, count, null);
				}

				@Override
				public boolean areContentsTheSame(Object oldItem, Object newItem) {
					TimeDndEntry alarm1 = (TimeDndEntry) oldItem;
					TimeDndEntry alarm2 = (TimeDndEntry) newItem;

					// Every field shown on a card is compared, so a change to any of them makes
					// SortedList report onChanged and the row is rebound.
					return (alarm1.getId() == alarm2.getId())
						&& (alarm1.getEnabled() == alarm2.getEnabled())
						&& (alarm1.getTitle().equals(alarm2.getTitle()))
						&& (alarm1.getTimeStart() == alarm2.getTimeStart())
						&& (alarm1.getTimeEnd() == alarm2.getTimeEnd())
						&& (alarm1.getDaySunday() == alarm2.getDaySunday())
						&& (alarm1.getDayMonday() == alarm2.getDayMonday())
						&& (alarm1.getDayTuesday() == alarm2.getDayTuesday())
						&& (alarm1.getDayWednesday() == alarm2.getDayWednesday())
						&& (alarm1.getDayThursday() == alarm2.getDayThursday())
						&& (alarm1.getDayFriday() == alarm2.getDayFriday())
						&& (alarm1.getDaySaturday() == alarm2.getDaySaturday());
				}

				@Override
				public boolean areItemsTheSame(Object item1, Object item2) {
					TimeDndEntry alarm1 = (TimeDndEntry) item1;
					TimeDndEntry alarm2 = (TimeDndEntry) item2;

					// Identity rests on the database id alone; SortedList uses this to recognise
					// an updated copy of the same schedule.
					return alarm1.getId() == alarm2.getId();
				}

				@Override
				public void onRemoved(int position, int count) {
					AlarmAdapter.this.notifyItemRangeRemoved(position, count);
				}

				@Override
				public void onInserted(int position, int count) {
					AlarmAdapter.this.notifyItemRangeInserted(position, count);
				}

				@Override
				public void onMoved(int fromPosition, int toPosition) {
					AlarmAdapter.this.notifyItemMoved(fromPosition, toPosition);
				}
			});

			pendingIds = new ArraySet<>(0);

			fragmentRef = new WeakReference<AlarmListFragment>(fragment);

			// Time format follows the device's 12 or 24 hour setting and is taken from the
			// activity, so the fragment must be attached when the adapter is built.
			timeFormat = android.text.format.DateFormat.getTimeFormat(fragmentRef.get().getActivity());
			calendar = GregorianCalendar.getInstance();
		}

		/**
		 * Writes one entry. An id of 0 goes to insertDndPeriod; any other id updates the time_dnd
		 * row whose _id matches. The helper is then closed and DND_ON is sent to the device
		 * service after every save. The list itself is left unchanged.
		 */
		public void saveAlarm(TimeDndEntry alarm) {
			TimeDatabaseHelper helper = new TimeDatabaseHelper(fragmentRef.get().getContext());

			if (alarm.getId() == 0L) {
				helper.insertDndPeriod(alarm);
			}

			else {
				long alarmId = alarm.getId();

				if (alarmId == 0) {
					helper.insertDndPeriod(alarm);
				}

				else {
					SupportSQLiteDatabase db = helper.db.getWritableDatabase();

					// These column names must match those resetAlarm reads back from the cursor.
					ContentValues values = new ContentValues();

					values.put("enabled", alarm.getEnabled());
					values.put("time_start", alarm.getTimeStart());
					values.put("time_end", alarm.getTimeEnd());
					values.put("title", alarm.getTitle());
					values.put("day_sunday", alarm.getDaySunday());
					values.put("day_monday", alarm.getDayMonday());
					values.put("day_tuesday", alarm.getDayTuesday());
					values.put("day_wednesday", alarm.getDayWednesday());
					values.put("day_thursday", alarm.getDayThursday());
					values.put("day_friday", alarm.getDayFriday());
					values.put("day_saturday", alarm.getDaySaturday());

					String[] whereArgs = new String[] { String.valueOf(alarm.getId()) };

					// The second argument is the conflict algorithm passed through to SQLite; the
					// id is bound as a string to the _id placeholder.
					db.update(
						"time_dnd",
						2,
						values,
						"_id = ?",
						whereArgs
					);
				}
			}

			helper.close();

			sendDndOn(fragmentRef.get());
		}

		@Override
		public int getItemCount() {
			// alarms is set to null in onDestroy, so a late call reports an empty list.
			if (alarms != null) {
				return (alarms.size());
			}

			return (0);
		}

		@Override
		public long getItemId(int position) {
			// With stable ids enabled in onActivityCreated, each card is identified by its entry's
			// database id.
			TimeDndEntry item = alarms.get(position);

			return (item.getId());
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AlarmViewHolder alarmHolder = (AlarmViewHolder) holder;
			TimeDndEntry entry = alarms.get(position);

			alarmHolder.titleView.setText(entry.getTitle());

			// Enabled switch
			alarmHolder.enabledSwitch.setOnCheckedChangeListener(null);
			// The listener was cleared just before, so restoring the stored state does not reach
			// onCheckedChanged, which could change the enabled flag or save the entry; it is
			// reattached right after.
			alarmHolder.enabledSwitch.setChecked(entry.getEnabled());
			alarmHolder.enabledSwitch.setOnCheckedChangeListener(alarmHolder);

			// Week days
			calendar.setTimeInMillis(System.currentTimeMillis());

			// The calendar is moved to the locale's first weekday, and the loop then walks seven
			// consecutive days from there.
			final int WEEK_FIRST_DAY = calendar.getFirstDayOfWeek();

			calendar.set(Calendar.DAY_OF_WEEK, WEEK_FIRST_DAY);
			calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));

			// Toggles are filled in display order: pass i writes to the toggle whose Calendar
			// constant equals i, while the name and flag come from the calendar's real weekday.
			// With Monday as the first day, pass 1 puts Monday's name and flag into sundayToggle
			// and pass 7 puts Sunday's into saturdayToggle; setDayEnabled reverses this mapping.
			for (int i = 1; i <= 7; i++) {

				// Get values
				boolean dayValue = false;

				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY: {
						dayValue = entry.getDaySunday();

						break;
					}

					case Calendar.MONDAY: {
						dayValue = entry.getDayMonday();

						break;
					}

					case Calendar.TUESDAY: {
						dayValue = entry.getDayTuesday();

						break;
					}

					case Calendar.WEDNESDAY: {
						dayValue = entry.getDayWednesday();

						break;
					}

					case Calendar.THURSDAY: {
						dayValue = entry.getDayThursday();

						break;
					}

					case Calendar.FRIDAY: {
						dayValue = entry.getDayFriday();

						break;
					}

					case Calendar.SATURDAY: {
						dayValue = entry.getDaySaturday();

						break;
					}

					default: {
						break;
					}
				}

				// Set values
				String dayName = UiUtils.getShortDayName(calendar);

				switch (i) {
					case Calendar.SUNDAY: {
						alarmHolder.sundayToggle.setText(dayName);
						alarmHolder.sundayToggle.setTextOn(dayName);
						alarmHolder.sundayToggle.setTextOff(dayName);
						alarmHolder.sundayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.MONDAY: {
						alarmHolder.mondayToggle.setText(dayName);
						alarmHolder.mondayToggle.setTextOn(dayName);
						alarmHolder.mondayToggle.setTextOff(dayName);
						alarmHolder.mondayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.TUESDAY: {
						alarmHolder.tuesdayToggle.setText(dayName);
						alarmHolder.tuesdayToggle.setTextOn(dayName);
						alarmHolder.tuesdayToggle.setTextOff(dayName);
						alarmHolder.tuesdayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.WEDNESDAY: {
						alarmHolder.wednesdayToggle.setText(dayName);
						alarmHolder.wednesdayToggle.setTextOn(dayName);
						alarmHolder.wednesdayToggle.setTextOff(dayName);
						alarmHolder.wednesdayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.THURSDAY: {
						alarmHolder.thursdayToggle.setText(dayName);
						alarmHolder.thursdayToggle.setTextOn(dayName);
						alarmHolder.thursdayToggle.setTextOff(dayName);
						alarmHolder.thursdayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.FRIDAY: {
						alarmHolder.fridayToggle.setText(dayName);
						alarmHolder.fridayToggle.setTextOn(dayName);
						alarmHolder.fridayToggle.setTextOff(dayName);
						alarmHolder.fridayToggle.setChecked(dayValue);

						break;
					}

					case Calendar.SATURDAY: {
						alarmHolder.saturdayToggle.setText(dayName);
						alarmHolder.saturdayToggle.setTextOn(dayName);
						alarmHolder.saturdayToggle.setTextOff(dayName);
						alarmHolder.saturdayToggle.setChecked(dayValue);

						break;
					}

					default: {
						break;
					}
				}

				// Adding to DAY_OF_WEEK moves the date forward one day, crossing week and month
				// boundaries as needed.
				calendar.add(Calendar.DAY_OF_WEEK, 1);
			}

			// Start/end time
			alarmHolder.startTimeView.setText(timeFormat.format(UiUtils.toDate(entry.getTimeStart())));
			alarmHolder.endTimeView.setText(timeFormat.format(UiUtils.toDate(entry.getTimeEnd())));

			// Relative time
			if (entry.getEnabled()) {
				// Only element 0 is used: the next trigger instant in epoch milliseconds.
				long[] triggerTimes = UiUtils.getNextTriggerTimes(entry);

				// A trigger later today shows only the relative span; a trigger on any other day
				// also appends its date, formatted with the flag value given.
				if (DateUtils.isToday(triggerTimes[0])) {
					alarmHolder.relativeTimeView.setText(DateUtils.getRelativeTimeSpanString(triggerTimes[0]));
				}

				else {
					alarmHolder.relativeTimeView.setText(
						DateUtils.getRelativeTimeSpanString(triggerTimes[0])
						+ " (" + DateUtils.formatDateTime(fragmentRef.get().getContext(), triggerTimes[0], 524306) + ")"
					);
				}
			}

			else {
				alarmHolder.relativeTimeView.setText(null);
			}

			// Edit mode: the title becomes clickable, all controls are enabled at full opacity,
			// the collapsed summary and relative text are removed, and save and reset are shown.
			if (pendingIds.contains(entry.getId())) {
				alarmHolder.arrowIcon.setEnabled(true);

				alarmHolder.titleView.setEnabled(true);
				alarmHolder.titleView.setOnClickListener(alarmHolder);

				alarmHolder.sundayToggle.setEnabled(true);
				alarmHolder.mondayToggle.setEnabled(true);
				alarmHolder.tuesdayToggle.setEnabled(true);
				alarmHolder.wednesdayToggle.setEnabled(true);
				alarmHolder.thursdayToggle.setEnabled(true);
				alarmHolder.fridayToggle.setEnabled(true);
				alarmHolder.saturdayToggle.setEnabled(true);

				alarmHolder.sundayToggle.setAlpha(1f);
				alarmHolder.mondayToggle.setAlpha(1f);
				alarmHolder.tuesdayToggle.setAlpha(1f);
				alarmHolder.wednesdayToggle.setAlpha(1f);
				alarmHolder.thursdayToggle.setAlpha(1f);
				alarmHolder.fridayToggle.setAlpha(1f);
				alarmHolder.saturdayToggle.setAlpha(1f);

				alarmHolder.startTimeView.setEnabled(true);
				alarmHolder.timeLabel.setEnabled(true);
				alarmHolder.endTimeView.setEnabled(true);

				alarmHolder.collapsedGroup.setVisibility(View.GONE);
				alarmHolder.relativeTimeView.setText(null);

				alarmHolder.removeButton.setVisibility(View.VISIBLE);
				alarmHolder.resetButton.setVisibility(View.VISIBLE);

				// Each bind reports the FAB state. A collapsed row asks for the FAB to be shown,
				// but updateFabState keeps it hidden while any id is pending, so the FAB appears
				// only when no row is in edit mode.
				fragmentRef.get().updateFabState(false);
			}

			else {
				// Collapsed: the title is not clickable and the toggles are disabled. Toggle
				// opacity is 0.52 for an enabled schedule and 0.26 for a disabled one, and the
				// arrow and title follow the enabled flag.
				alarmHolder.titleView.setOnClickListener(null);

				alarmHolder.sundayToggle.setEnabled(false);
				alarmHolder.mondayToggle.setEnabled(false);
				alarmHolder.tuesdayToggle.setEnabled(false);
				alarmHolder.wednesdayToggle.setEnabled(false);
				alarmHolder.thursdayToggle.setEnabled(false);
				alarmHolder.fridayToggle.setEnabled(false);
				alarmHolder.saturdayToggle.setEnabled(false);

				if (entry.getEnabled()) {
					alarmHolder.arrowIcon.setEnabled(true);

					alarmHolder.titleView.setEnabled(true);

					alarmHolder.sundayToggle.setAlpha(0.52f);
					alarmHolder.mondayToggle.setAlpha(0.52f);
					alarmHolder.tuesdayToggle.setAlpha(0.52f);
					alarmHolder.wednesdayToggle.setAlpha(0.52f);
					alarmHolder.thursdayToggle.setAlpha(0.52f);
					alarmHolder.fridayToggle.setAlpha(0.52f);
					alarmHolder.saturdayToggle.setAlpha(0.52f);
				}

				else {
					alarmHolder.arrowIcon.setEnabled(false);

					alarmHolder.titleView.setEnabled(false);

					alarmHolder.sundayToggle.setAlpha(0.26f);
					alarmHolder.mondayToggle.setAlpha(0.26f);
					alarmHolder.tuesdayToggle.setAlpha(0.26f);
					alarmHolder.wednesdayToggle.setAlpha(0.26f);
					alarmHolder.thursdayToggle.setAlpha(0.26f);
					alarmHolder.fridayToggle.setAlpha(0.26f);
					alarmHolder.saturdayToggle.setAlpha(0.26f);
				}

				alarmHolder.startTimeView.setEnabled(false);
				alarmHolder.timeLabel.setEnabled(false);
				alarmHolder.endTimeView.setEnabled(false);

				alarmHolder.removeButton.setVisibility(View.GONE);
				alarmHolder.resetButton.setVisibility(View.GONE);

				if (alarmHolder.collapsedGroup.getVisibility() != View.VISIBLE) {
					alarmHolder.collapsedGroup.setVisibility(View.VISIBLE);
				}

				fragmentRef.get().updateFabState(true);

			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The row layout's root must be a MaterialCardView for this cast to succeed.
			MaterialCardView itemView = (MaterialCardView) LayoutUtils.inflate(parent, R.layout.row_time_dnd, parent, false);

			return (new AlarmViewHolder(itemView));
		}

		public TimeDndEntry getAlarm(int position) {
			return (alarms.get(position));
		}

		/**
		 * Holds one card's views and is itself the click and checked-change listener for them.
		 * Each event finds its entry from the adapter position at the time the event fires.
		 */
		public class AlarmViewHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

			public AppCompatImageView arrowIcon;

			public MaterialTextView titleView;

			public SwitchMaterial enabledSwitch;

			public ToggleButton sundayToggle;
			public ToggleButton mondayToggle;
			public ToggleButton tuesdayToggle;
			public ToggleButton wednesdayToggle;
			public ToggleButton thursdayToggle;
			public ToggleButton fridayToggle;
			public ToggleButton saturdayToggle;

			public TextInputEditText startTimeView;
			public MaterialTextView timeLabel;
			public TextInputEditText endTimeView;

			public Group collapsedGroup;
			public AppCompatImageButton deleteButton;
			public MaterialTextView relativeTimeView;
			public AppCompatImageButton snoozeButton;
			public MaterialButton resetButton;
			public MaterialButton removeButton;

			public AlarmViewHolder(View itemView) {
				super(itemView);

				arrowIcon = itemView.findViewById(R.id.expandArrow);

				titleView = (MaterialTextView) itemView.findViewById(R.id.textView);

				enabledSwitch = itemView.findViewById(R.id.enabledSwitch);

				sundayToggle = (ToggleButton) itemView.findViewById(R.id.sundayToggle);
				sundayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				sundayToggle.setOnCheckedChangeListener(this);

				mondayToggle = (ToggleButton) itemView.findViewById(R.id.mondayToggle);
				mondayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				mondayToggle.setOnCheckedChangeListener(this);

				tuesdayToggle = (ToggleButton) itemView.findViewById(R.id.tuesdayToggle);
				tuesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				tuesdayToggle.setOnCheckedChangeListener(this);

				wednesdayToggle = (ToggleButton) itemView.findViewById(R.id.wednesdayToggle);
				wednesdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				wednesdayToggle.setOnCheckedChangeListener(this);

				thursdayToggle = (ToggleButton) itemView.findViewById(R.id.thursdayToggle);
				thursdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				thursdayToggle.setOnCheckedChangeListener(this);

				fridayToggle = (ToggleButton) itemView.findViewById(R.id.fridayToggle);
				fridayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				fridayToggle.setOnCheckedChangeListener(this);

				saturdayToggle = (ToggleButton) itemView.findViewById(R.id.saturdayToggle);
				saturdayToggle.setBackgroundDrawable(UiUtils.getToggleBackground(fragmentRef.get().getContext()));
				saturdayToggle.setOnCheckedChangeListener(this);

				startTimeView = (TextInputEditText) itemView.findViewById(R.id.startTimeView);

				timeLabel = (MaterialTextView) itemView.findViewById(R.id.timeLabel);

				endTimeView = (TextInputEditText) itemView.findViewById(R.id.endTimeView);

				// The time fields always have this listener, but outside edit mode they are
				// disabled and do not receive clicks; the title's listener is set only by
				// onBindViewHolder in edit mode.
				startTimeView.setOnClickListener(this);
				endTimeView.setOnClickListener(this);

				collapsedGroup = (Group) itemView.findViewById(R.id.collapsedGroup);

				deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.deleteButton);

				deleteButton.setOnClickListener(this);

				relativeTimeView = (MaterialTextView) itemView.findViewById(R.id.relativeTimeView);

				snoozeButton = (AppCompatImageButton) itemView.findViewById(R.id.snoozeButton);

				snoozeButton.setOnClickListener(this);

				resetButton = (MaterialButton) itemView.findViewById(R.id.resetButton);

				resetButton.setOnClickListener(this);

				removeButton = (MaterialButton) itemView.findViewById(R.id.removeButton);

				removeButton.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// NO_POSITION is -1, so only positions 0 and up pass; events from a row that has
				// no current position are ignored.
				if (getAdapterPosition() > RecyclerView.NO_POSITION) {
					final TimeDndEntry entry = getAlarm(getAdapterPosition());

					switch (view.getId()) {
						case R.id.textView: {
							// A dialog opens only if none with this tag exists, so repeated taps
							// do not stack dialogs. The adapter position is passed as the id, and
							// onActivityResult uses it to look the entry up again.
							if (fragmentRef.get().getActivity().getSupportFragmentManager().findFragmentByTag(AlarmLabelDialogFragment.class.getSimpleName()) == null) {
								AlarmLabelDialogFragment dialog = AlarmLabelDialogFragment.newInstance(
									fragmentRef.get(),
									1,
									getAdapterPosition(),
									titleView.getText().toString()
								);

								dialog.show(fragmentRef.get().getActivity().getSupportFragmentManager(), AlarmLabelDialogFragment.class.getSimpleName());
							}

							break;
						}

						case R.id.startTimeView: {
							// Request codes 2 and 3 tell onActivityResult whether the picked value
							// sets the start or the end. The row position, the field's hint and
							// the current value are handed to the picker.
							MiBandTimePickerDialogFragment.showTimePicker(
								fragmentRef.get().getActivity().getSupportFragmentManager(),
								fragmentRef.get(),
								2,
								getAdapterPosition(),
								startTimeView.getHint().toString(),
								entry.getTimeStart()
							);

							break;
						}

						case R.id.endTimeView: {
							MiBandTimePickerDialogFragment.showTimePicker(
								fragmentRef.get().getActivity().getSupportFragmentManager(),
								fragmentRef.get(),
								3,
								getAdapterPosition(),
								endTimeView.getHint().toString(),
								entry.getTimeEnd()
							);

							break;
						}

						case R.id.deleteButton: {
							if (getAdapterPosition() > RecyclerView.NO_POSITION) {
								// removeAlarm deletes the row and offers an undo snackbar.
								removeAlarm(getAdapterPosition(), entry);
							}

							break;
						}

						case R.id.snoozeButton: {
							// Adding the id and rebinding turns the card into edit mode, and that
							// bind hides the FAB.
							pendingIds.add(entry.getId());

							AlarmAdapter.this.notifyItemChanged(getAdapterPosition());

							fragmentRef.get().recyclerView.smoothScrollToPosition(getAdapterPosition());

							break;
						}

						case R.id.resetButton: {
							// A saved row (id above 0) is reloaded from the database, which
							// discards its edits. An unsaved new row has nothing to reload, so it
							// is dropped from the list and the FAB state is checked again.
							if (entry.getId() > 0L) {
								resetAlarm(getAdapterPosition(), entry);
							}

							else {
								pendingIds.remove(entry.getId());

								alarms.remove(entry);
								fragmentRef.get().updateFabState(true);
							}

							break;
						}

						case R.id.removeButton: {
							// The id as it was before saveAlarm runs is the value removed from
							// pendingIds.
							long originalId = entry.getId();

							// An enabled schedule with no day selected has its switch turned off
							// first. Because the row is pending, that setChecked reaches the
							// edit-mode branch of the switch case, which clears the entry's
							// enabled flag before saveAlarm writes it.
							boolean removeDndToggle = (!sundayToggle.isChecked()
								&& !mondayToggle.isChecked()
								&& !tuesdayToggle.isChecked()
								&& !wednesdayToggle.isChecked()
								&& !thursdayToggle.isChecked()
								&& !fridayToggle.isChecked()
								&& !saturdayToggle.isChecked()
								&& enabledSwitch.isChecked()
							);

							if (removeDndToggle) {
								enabledSwitch.setChecked(false);
							}

							saveAlarm(entry);
							pendingIds.remove(originalId);
							// updateItemAt places the entry by its sort order, and the full rebind
							// draws this card collapsed now that its id is no longer pending; the
							// scroll then follows the entry to its index.
							alarms.updateItemAt(getAdapterPosition(), entry);
							AlarmAdapter.this.notifyDataSetChanged();
							fragmentRef.get().recyclerView.smoothScrollToPosition(alarms.indexOf(entry));

							break;
						}

						default: {
							break;
						}
					}
				}
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Day toggles change only the in-memory entry; the database is written later by
				// the save button.
				final TimeDndEntry entry = getAlarm(getAdapterPosition());

				switch (buttonView.getId()) {
					case R.id.sundayToggle: {
						setDayEnabled(Calendar.SUNDAY, isChecked, entry);

						break;
					}

					case R.id.mondayToggle: {
						setDayEnabled(Calendar.MONDAY, isChecked, entry);

						break;
					}

					case R.id.tuesdayToggle: {
						setDayEnabled(Calendar.TUESDAY, isChecked, entry);

						break;
					}

					case R.id.wednesdayToggle: {
						setDayEnabled(Calendar.WEDNESDAY, isChecked, entry);

						break;
					}

					case R.id.thursdayToggle: {
						setDayEnabled(Calendar.THURSDAY, isChecked, entry);

						break;
					}

					case R.id.fridayToggle: {
						setDayEnabled(Calendar.FRIDAY, isChecked, entry);

						break;
					}

					case R.id.saturdayToggle: {
						setDayEnabled(Calendar.SATURDAY, isChecked, entry);

						break;
					}

					case R.id.enabledSwitch: {
						// Outside edit mode the switch takes effect at once: turning it on with no
						// day selected is refused; otherwise a real change is saved and the card's
						// look is updated.
						if (!pendingIds.contains(entry.getId())) {
							if (buttonView.isChecked() && !sundayToggle.isChecked()
							&& !mondayToggle.isChecked()
							&& !tuesdayToggle.isChecked()
							&& !wednesdayToggle.isChecked()
							&& !thursdayToggle.isChecked()
							&& !fridayToggle.isChecked()
							&& !saturdayToggle.isChecked()) {
								// Refusal path: the flag is cleared, and setting the switch off
								// re-enters this method with isChecked false. That inner call
								// finds the flag already matching, so it does not save; it dims
								// the card and updates the list. The outer break then skips the
								// update below.
								entry.setEnabled(false);

								buttonView.setChecked(false);

								break;
							}

							// Saving happens only on a real change, so re-entrant calls that carry
							// the current state write nothing.
							if (entry.getEnabled() != isChecked) {
								entry.setEnabled(isChecked);

								saveAlarm(entry);
							}

							if (isChecked) {
								arrowIcon.setEnabled(true);

								titleView.setEnabled(true);

								sundayToggle.setAlpha(1f);
								mondayToggle.setAlpha(1f);
								tuesdayToggle.setAlpha(1f);
								wednesdayToggle.setAlpha(1f);
								thursdayToggle.setAlpha(1f);
								fridayToggle.setAlpha(1f);
								saturdayToggle.setAlpha(1f);
							}

							else {
								arrowIcon.setEnabled(false);

								titleView.setEnabled(false);

								relativeTimeView.setText(null);

								sundayToggle.setAlpha(0.26f);
								mondayToggle.setAlpha(0.26f);
								tuesdayToggle.setAlpha(0.26f);
								wednesdayToggle.setAlpha(0.26f);
								thursdayToggle.setAlpha(0.26f);
								fridayToggle.setAlpha(0.26f);
								saturdayToggle.setAlpha(0.26f);
							}

						}

						else {
							// In edit mode only the flag changes; saving waits for the save
							// button.
							entry.setEnabled(isChecked);
						}

						// fragmentRef.get().adapter is this same adapter; updateItemAt lets
						// SortedList compare contents and rebind the row if they differ.
						fragmentRef.get().adapter.alarms.updateItemAt(getAdapterPosition(), entry);

						break;
					}

					default: {
						break;
					}
				}
			}

			/**
			 * Maps a toggle's slot (its Calendar constant, SUNDAY = 1 to SATURDAY = 7) back to a
			 * real weekday by stepping baseDay - 1 days from the locale's first weekday, then sets
			 * that day's flag. With Monday as the first day, mondayToggle (2) steps one day to
			 * Tuesday, matching what onBindViewHolder put in that toggle.
			 */
			public final void setDayEnabled(int baseDay, boolean isChecked, TimeDndEntry entry) {
				final int WEEK_FIRST_DAY_TEMP = calendar.getFirstDayOfWeek();
				calendar.set(Calendar.DAY_OF_WEEK, WEEK_FIRST_DAY_TEMP);
				calendar.add(Calendar.DAY_OF_WEEK, (baseDay - Calendar.SUNDAY));

				switch (calendar.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY: {
						entry.setDaySunday(isChecked);

						break;
					}

					case Calendar.MONDAY: {
						entry.setDayMonday(isChecked);

						break;
					}

					case Calendar.TUESDAY: {
						entry.setDayTuesday(isChecked);

						break;
					}

					case Calendar.WEDNESDAY: {
						entry.setDayWednesday(isChecked);

						break;
					}

					case Calendar.THURSDAY: {
						entry.setDayThursday(isChecked);

						break;
					}

					case Calendar.FRIDAY: {
						entry.setDayFriday(isChecked);

						break;
					}

					case Calendar.SATURDAY: {
						entry.setDaySaturday(isChecked);

						break;
					}

					default: {
						break;
					}
				}
			}
		}

		/**
		 * Replaces the entry at position with a fresh copy read from time_dnd by id, takes the row
		 * out of edit mode, rebinds every card and scrolls to the entry.
		 */
		void resetAlarm(int position, TimeDndEntry alarm) {
			TimeDndEntry entry = null;

			TimeDatabaseHelper helper = new TimeDatabaseHelper(fragmentRef.get().getContext());

			SupportSQLiteDatabase db = helper.db.getReadableDatabase();

			String[] whereArgs = new String[] { String.valueOf(alarm.getId()) };

			SupportSQLiteQueryBuilder queryBuilder = SupportSQLiteQueryBuilder.builder("time_dnd");
			queryBuilder.selection("_id = ?", whereArgs);

			SupportSQLiteQuery query = queryBuilder.create();

			Cursor cursor = db.query(query);

			// If the query returns no row, moveToFirst fails, isFirst is false, and entry stays
			// null.
			cursor.moveToFirst();

			if (cursor.isFirst()) {
				entry = new TimeDndEntry(
					cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("enabled")) != 0,
					cursor.getLong(cursor.getColumnIndex("time_start")),
					cursor.getLong(cursor.getColumnIndex("time_end")),
					cursor.getString(cursor.getColumnIndex("title")),
					cursor.getInt(cursor.getColumnIndex("day_sunday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_monday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_tuesday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_wednesday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_thursday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_friday")) != 0,
					cursor.getInt(cursor.getColumnIndex("day_saturday")) != 0
				);
			}

			cursor.close();
			helper.close();

			// The id is removed before the list changes, so the following rebind draws the card
			// collapsed.
			pendingIds.remove(alarm.getId());

			alarms.updateItemAt(position, entry);

			notifyDataSetChanged();
			fragmentRef.get().recyclerView.smoothScrollToPosition(alarms.indexOf(entry));
		}

		/**
		 * A saved schedule (id above 0) is deleted from time_dnd, and DND_ON is sent only if that
		 * schedule was enabled; an unsaved row is only taken off the list. The undo snackbar's
		 * listener receives the adapter, the snackbar, the entry and its old position.
		 */
		void removeAlarm(final int position, final TimeDndEntry entry) {
			if (entry.getId() > 0L) {
				TimeDatabaseHelper helper = new TimeDatabaseHelper(fragmentRef.get().getContext());

				SupportSQLiteDatabase db = helper.db.getWritableDatabase();

				String[] whereArgs = new String[] { String.valueOf(entry.getId()) };

				db.delete("time_dnd", "_id = ?", whereArgs);

				helper.close();

				if (entry.getEnabled()) {
					sendDndOn(fragmentRef.get());
				}
			}

			pendingIds.remove(entry.getId());

			alarms.remove(entry);

			Snackbar snackbar = Snackbar.make(fragmentRef.get().getView(), R.string.dnd_schedule_removed, Snackbar.LENGTH_LONG);

			snackbar.setAction(
				R.string.undo,
				new SnackbarUndoListener(AlarmAdapter.this, snackbar, entry, position)
			);

			snackbar.show();
		}
	}

	/**
	 * Starts DeviceIntentService with the DND_ON action; the fragment must be attached so that
	 * getActivity returns a context.
	 */
	public static void sendDndOn(AlarmListFragment fragment) {
		Intent broadcastIntent = new Intent(fragment.getActivity(), DeviceIntentService.class)
		.setAction("hu.selronia.mibandage.action.DND_ON");

		DeviceIntentService.startServiceOrStartForegroundService(fragment.getActivity(), broadcastIntent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return (inflater.inflate(R.layout.fragment_alarm_list, container, false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MiBandTimePickerDialogFragment.reattachObserver(
			savedInstanceState,
			requireActivity().getSupportFragmentManager()
		);

		recyclerView = (RecyclerView) getView().findViewById(R.id.alarmRecyclerView);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(false);
		// Keeps up to seven off-screen card views for reuse without rebinding.
		recyclerView.setItemViewCacheSize(7);

		adapter = new AlarmAdapter(this);
		// getItemId supplies the database id; stable ids must be switched on before setAdapter
		// registers an observer, since RecyclerView rejects the change afterwards.
		adapter.setHasStableIds(true);

		recyclerView.setAdapter(adapter);

		// Attach FAB visibility behavior
		fab = getActivity().findViewById(R.id.applyFab);

		// The FAB belongs to the activity's layout, not to this fragment's view.
		fab.setOnClickListener(this);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Hidden while the user drags the list; when scrolling stops, updateFabState shows
				// it again unless a row is still in edit mode.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					updateFabState(false);
				}

				else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					updateFabState(true);
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		AlarmAdapter adapter = this.adapter;

		// Every start rebuilds the list from the database, so unsaved edits and edit mode do not
		// survive a stop and start.
		adapter.alarms.clear();
		adapter.pendingIds.clear();

		TimeDatabaseHelper timeDatabaseHelper = new TimeDatabaseHelper(adapter.fragmentRef.get().getContext());

		// All stored periods are added at once, and SortedList orders them by title then id.
		adapter.alarms.addAll(timeDatabaseHelper.getAllDndPeriods());

		timeDatabaseHelper.close();

		updateFabState(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any open dialog found by its tag is dismissed and removed in its own committed
		// transaction when the fragment pauses.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		DialogFragment timePickerDialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(MiBandTimePickerDialogFragment.timePickerTag);

		if (timePickerDialogFragment != null) {
			timePickerDialogFragment.getDialog().dismiss();

			androidx.fragment.app.FragmentTransaction transactionBuilder = fragmentManager.beginTransaction();

			transactionBuilder.remove(timePickerDialogFragment);
			transactionBuilder.commit();
		}

		AlarmLabelDialogFragment textInputDialogFragment = (AlarmLabelDialogFragment) fragmentManager.findFragmentByTag("TextDnDTitleDialogFragment");

		if (textInputDialogFragment != null) {
			textInputDialogFragment.getDialog().dismiss();

			androidx.fragment.app.FragmentTransaction transactionBuilder = fragmentManager.beginTransaction();

			transactionBuilder.remove(textInputDialogFragment);
			transactionBuilder.commit();
		}
	}

	@Override
	public void onDestroy() {
		// Drops the adapter's state and the references that visible holders keep to views and
		// listeners; fragmentRef is set to null first, so nothing may call into the adapter after
		// this point.
		if (adapter != null) {
			adapter.fragmentRef = null;

			adapter.timeFormat = null;

			adapter.calendar = null;
			
			adapter.pendingIds.clear();

			if (adapter.alarms != null) {
				adapter.alarms.clear();
				adapter.alarms = null;
			}

			adapter.collator = null;

			adapter = null;
		}

		if (fab != null) {
			fab.setOnClickListener(null);

			fab = null;
		}

		if (recyclerView != null) {
			// Detaching the adapter first stops further binding into the holders being cleared
			// below.
			recyclerView.setAdapter(null);

			recyclerView.clearOnScrollListeners();

			// Only holders currently attached as children are reached by this loop.
			for (int i = 0, n = recyclerView.getChildCount(); i < n; i++) {
				AlarmAdapter.AlarmViewHolder holder = (AlarmAdapter.AlarmViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));

				holder.arrowIcon = null;

				holder.titleView = null;

				holder.enabledSwitch = null;

				holder.sundayToggle.setOnCheckedChangeListener(null);
				holder.sundayToggle = null;

				holder.mondayToggle.setOnCheckedChangeListener(null);
				holder.mondayToggle = null;

				holder.tuesdayToggle.setOnCheckedChangeListener(null);
				holder.tuesdayToggle = null;

				holder.wednesdayToggle.setOnCheckedChangeListener(null);
				holder.wednesdayToggle = null;

				holder.thursdayToggle.setOnCheckedChangeListener(null);
				holder.thursdayToggle = null;

				holder.fridayToggle.setOnCheckedChangeListener(null);
				holder.fridayToggle = null;

				holder.saturdayToggle.setOnCheckedChangeListener(null);
				holder.saturdayToggle = null;

				holder.startTimeView.setOnClickListener(null);
				holder.startTimeView = null;

				holder.timeLabel = null;

				holder.endTimeView.setOnClickListener(null);
				holder.endTimeView = null;

				holder.collapsedGroup = null;
				holder.relativeTimeView = null;

				holder.deleteButton.setOnClickListener(null);
				holder.deleteButton = null;

				holder.snoozeButton.setOnClickListener(null);
				holder.snoozeButton = null;

				holder.resetButton.setOnClickListener(null);
				holder.resetButton = null;

				holder.removeButton.setOnClickListener(null);
				holder.removeButton = null;
			}

			recyclerView = null;
		}

		super.onDestroy();
	}

	/**
	 * false always hides the FAB; true shows it only when no row is in edit mode. Nothing happens
	 * when the FAB is gone or the fragment is detached.
	 */
	public void updateFabState(boolean expansionState) {
		if (fab != null && getActivity() != null) {
			if (expansionState) {
				if (adapter.fragmentRef.get().adapter.pendingIds.isEmpty()) {
					fab.show();
				}

				else {
					fab.hide();
				}
			}

			else {
				fab.hide();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only one title dialog can exist at a time; the id -1 marks a new schedule for
		// onActivityResult.
		if (getActivity().getSupportFragmentManager().findFragmentByTag(AlarmLabelDialogFragment.class.getSimpleName()) == null) {
			// New alarm
			AlarmLabelDialogFragment dialog = AlarmLabelDialogFragment.newInstance(
				this,
				1,
				-1,
				null
			);

			dialog.show(getActivity().getSupportFragmentManager(), AlarmLabelDialogFragment.class.getSimpleName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case 1: {
					// The id arrives as a Serializable Integer, either -1 or an adapter position,
					// and is unboxed by the cast.
					final int id = (int) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_ID");
					final String text = data.getStringExtra("hu.selronia.mibandage.extra.RESULT_TEXT");

					if (id == -1) {
						// New alarm
						final TimeDndEntry newEntry = new TimeDndEntry(
							true,
							23 * DateUtils.HOUR_IN_MILLIS,
							6 * DateUtils.HOUR_IN_MILLIS,
							text,
							true,
							true,
							true,
							true,
							true,
							true,
							true
						);

						// Marked pending before insertion so its first bind already shows it in
						// edit mode.
						adapter.pendingIds.add(newEntry.getId());

						adapter.alarms.add(newEntry);

						adapter.fragmentRef.get().recyclerView.smoothScrollToPosition(adapter.fragmentRef.get().adapter.alarms.indexOf(newEntry));
					}

					else {
						// Rename existing alarm
						TimeDndEntry entry = adapter.alarms.get(id);

						entry.setTitle(text);

						// The title is the sort key, so updateItemAt can move the renamed row to a
						// new index.
						adapter.alarms.updateItemAt(id, entry);
					}

					break;
				}

				case 2: {
					// The picker result carries the value and the row's adapter position. Only the
					// in-memory entry changes; times are not part of the sort order, so the row
					// keeps its position.
					long timeStart = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
					int id = (int) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_ID");

					TimeDndEntry entry = adapter.getAlarm(id);

					entry.setTimeStart(timeStart);
					adapter.notifyItemChanged(id);

					break;
				}

				case 3: {
					long timeEnd = data.getExtras().getLong("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_VALUE");
					int id = (int) data.getSerializableExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_ID");

					TimeDndEntry entry = adapter.getAlarm(id);

					entry.setTimeEnd(timeEnd);
					adapter.notifyItemChanged(id);

					break;
				}

				default: {
					break;
				}
			}
		}

		else if (requestCode == 2) {
			// Cancelled results are otherwise ignored; a cancelled start-time picker makes the FAB
			// state be checked again.
			updateFabState(true);
		}
	}

}
