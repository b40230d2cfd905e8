/*
 * Lists the one-time (ONCE) reminders from the activity's database in a RecyclerView backed by a
 * SortedList. onActivityCreated builds the list and adapter, onStart reloads the entries, and
 * onResume attaches the floating add button. The add button and a row's edit or tap open the
 * editor with request code 2, and onActivityResult then enables the returned entry. Each switch
 * toggle, delete or edit result goes through ReminderAdapter.saveReminder, which pushes the entry
 * to the band. Database changes are reverted when that push fails. onDestroy unhooks listeners and
 * drops the references between fragment, adapter and view holders.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandException;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.ReminderEditActivity;
import hu.selronia.mibandage.widget.ReminderWidgetProvider;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

/**
 * The fragment is the click listener of the activity's floating add button, attached in onResume.
 */
public final class ReminderListFragment2 extends BaseFragment implements View.OnClickListener {
	public ReminderActivity activity;
	public RecyclerView recyclerView;
	public FloatingActionButton fab;
	public ReminderAdapter adapter;
	/**
	 * Time in ms of the last accepted add-button click, used by onClick to ignore repeats within
	 * 1200 ms.
	 */
	public long lastClickTime = 0;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This must be assigned before the adapter is created below, because the ReminderAdapter
		// constructor reads the fragment's activity to get the time format.
		activity = (ReminderActivity) getActivity();

		recyclerView = getView().findViewById(R.id.reminderRecyclerView);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(false);
		recyclerView.setItemViewCacheSize(7);

		adapter = new ReminderAdapter(this);
		// Stable ids come from getItemId, which returns the entry's database id, so ids must be
		// unique within the list.
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);

		// The button is looked up in the activity's layout, not in this fragment's view.
		fab = activity.findViewById(R.id.fab_add_item);
		// hide the button while the list is dragged, show it again when idle
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// The settling state changes nothing, so the button stays hidden until scrolling
				// fully stops.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					fab.hide();
				} else if(newState == RecyclerView.SCROLL_STATE_IDLE) {
					fab.show();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reminder, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The button is set only in onActivityCreated and cleared in onDestroy, and the host
		// activity must still be alive before views are touched.
		if(fab != null
				&& getActivity() != null
				&& !(getActivity().isFinishing() || getActivity().isDestroyed())
				&& !isRemoving()) {

			// This fragment claims the button's click listener only when the first tab is selected
			// and a band MAC address has been stored.
			if(((TabLayout) getActivity().findViewById(R.id.tab_layout)).getSelectedTabPosition() == 0 &&
					getSharedPrefs().getString("pref_mi_band_mac_address", null) != null) {

				fab.setOnClickListener(this);
				// Hiding first and showing after the platform's medium animation time makes the
				// button animate back in.
				fab.hide();
				// post show
				fab.postDelayed(new ShowFabRunnable(this), getResources().getInteger(android.R.integer.config_mediumAnimTime));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The list is rebuilt from the database on every start. SortedList.addAll sorts the
		// entries with the adapter's compare and notifies the RecyclerView through the callback.
		adapter.items.clear();
		adapter.items.addAll(adapter.fragmentRef.get().activity.getDatabase().getRemindersByType(TimeReminderEntry.ReminderType.ONCE));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Request 103 is handed to the activity, and request 2 is
		// the editor's result.
		if(resultCode != Activity.RESULT_CANCELED) {
			switch(requestCode) {
				case 103:
					((ReminderActivity) getActivity()).onActivityResult(requestCode, resultCode, data);
					break;
				case 2:
					// returning from edit activity
					long id = data.getLongExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", -1);
					TimeReminderEntry entry = activity.getDatabase().findReminderById(id);
					entry.setEnabled(true);
					activity.getDatabase().saveReminder(entry);

					// Handle success/error
					if(!adapter.saveReminder(entry)) {
						// turn off on error
						entry.setEnabled(false);
						activity.getDatabase().saveReminder(entry);
					}

					// This adds the entry if it is not yet in the list, or re-sorts it in place,
					// and then scrolls to it.
					adapter.updateItem(entry);
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Every reference between fragment, adapter and view holders is cut here, so that detached
		// views and listeners cannot keep the fragment or activity reachable.
		if(fab != null) {
			fab.setOnClickListener(null);
			fab = null;
		}
		adapter.fragmentRef = null;
		adapter.timeFormat = null;

		if (adapter.items != null) {
			adapter.items.clear();
			adapter.items = null;
		}
		adapter = null;
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
			recyclerView.clearOnScrollListeners();

			// Only the holders currently attached as children are visited, and their listeners are
			// removed.
			int count = recyclerView.getChildCount();
			for (int i = 0; i < count; i++) {
				// The cast holds because onCreateViewHolder creates only ReminderViewHolder
				// instances.
				ReminderAdapter.ReminderViewHolder holder = (ReminderAdapter.ReminderViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
				holder.iconView = null;
				holder.titleText = null;

				if(holder.enabledSwitch != null) {
					holder.enabledSwitch .setOnCheckedChangeListener(null);
					holder.enabledSwitch = null;
				}

				if(holder.editButton != null) {
					holder.editButton.setOnClickListener(null);
					holder.editButton = null;
				}

				holder.repeatText = null;

				if(holder.deleteButton != null) {
					holder.deleteButton.setOnClickListener(null);
					holder.deleteButton = null;
				}

				holder.dateText = null;
				holder.timeText = null;
				holder.endDateText = null;
				holder.endTimeText = null;
			}
		}
		recyclerView = null;
		activity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// small hack to prevent multiple clicking
		final long clickTime = System.currentTimeMillis();
		// This accepts a click only while resumed and more than 1200 ms after the last accepted
		// one. For example, with the last click at 10000, a click at 11000 is ignored and one at
		// 11201 is accepted.
		if(isResumed() && (lastClickTime + 1200L) < clickTime) {
			lastClickTime = clickTime;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A null adapter means the device has no Bluetooth. It takes the else branch and still
			// tries to open the editor.
			if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				// trigger bluetooth enabling dialog
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 100/* REQUEST_ENABLE_BT */);
			} else {
				if(UIBroadcastReceiver.isBandConnected(getContext())) {
					Intent reminderEdit = new Intent(activity, ReminderEditActivity.class);
					// No entry id is sent, so the editor starts a new ONCE reminder.
					// onActivityResult later reads the id that the editor returns.
					reminderEdit.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", MainActivity2.premium);
					reminderEdit.putExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE", TimeReminderEntry.ReminderType.ONCE.name());
					ActivityOptionsCompat options =
							ActivityOptionsCompat.makeScaleUpAnimation(
									view, 0, 0, view.getWidth(), view.getHeight());

					startActivityForResult(reminderEdit, 2, options.toBundle());
				} else {
					Snackbar.make(getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Holds the fragment only through a weak reference and keeps the entries in a SortedList,
	 * whose callbacks translate every insert, move, change or removal into RecyclerView
	 * notifications.
	 */
	public static class ReminderAdapter extends RecyclerView.Adapter {
		public WeakReference<ReminderListFragment2> fragmentRef;
		public SortedList<TimeReminderEntry> items;
		public DateFormat timeFormat;
		/**
		 * This is a separate debounce time for row actions, independent of the fragment's
		 * add-button time.
		 */
		public long lastClickTime = 0;

		public ReminderAdapter(ReminderListFragment2 fragment) {
			super();
			this.fragmentRef = new WeakReference<>(fragment);
			this.timeFormat = android.text.format.DateFormat.getTimeFormat(fragmentRef.get().activity);

			items = new SortedList<>(TimeReminderEntry.class, new SortedList.Callback<TimeReminderEntry>() {
				@Override
				public int compare(TimeReminderEntry item1, TimeReminderEntry item2) {
					// Enabled entries come before disabled ones. Enabled entries sort by ascending
					// start time and disabled ones by descending start time. For example, enabled
					// starts 100 and 200 give 100 then 200, while disabled starts 100 and 200 give
					// 200 then 100.
					if(item1.isEnabled() && !item2.isEnabled()) {
						// first enabled
						return -1;
					} else if(item2.isEnabled() && !item1.isEnabled()) {
						// second enabled
						return 1;
					} else if(item1.isEnabled()) {
						return Long.compare(item1.getTimeStart(), item2.getTimeStart());
					} else {
						return Long.compare(item1.getTimeStart(), item2.getTimeStart()) * -1;
					}
				}

				@Override
				public boolean areItemsTheSame(TimeReminderEntry oldItem, TimeReminderEntry newItem) {
					// Items match by id, so updateItemAt replaces an entry in place.
					// areContentsTheSame uses equals to decide whether onChanged fires.
					return oldItem.getId() == newItem.getId();
				}

				@Override
				public boolean areContentsTheSame(TimeReminderEntry item1, TimeReminderEntry item2) {
					return item1.equals(item2);
				}

				@Override
				public void onRemoved(int position, int count) {
					ReminderAdapter.this.notifyItemRangeRemoved(position, count);
				}

				@Override
				public void onMoved(int fromPosition, int toPosition) {
					ReminderAdapter.this.notifyItemMoved(fromPosition, toPosition);
				}

				@Override
				public void onInserted(int position, int count) {
					ReminderAdapter.this.notifyItemRangeInserted(position, count);
				}

				@Override
				public void onChanged(int position, int count) {
					// A null payload makes the RecyclerView rebind the changed rows in full.
					ReminderAdapter.this.notifyItemRangeChanged(position, count, null);
				}
			});
		}

		@Override
		public int getItemCount() {
			// items is null after onDestroy, so the count falls back to 0.
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getId();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ReminderViewHolder(LayoutUtils.inflate(parent, R.layout.listview_item_reminder, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			ReminderViewHolder viewHolder = (ReminderViewHolder) vh;
			if(position > -1) {
				UiUtils.styleCard(viewHolder.itemView.getContext(), (MaterialCardView) viewHolder.itemView);
				// get entry at given index
				TimeReminderEntry entry = items.get(position);

				viewHolder.titleText.setText(entry.getTitle());
				// The listener is detached while the stored state is applied, so binding does not
				// run onCheckedChanged and push the entry to the band again.
				viewHolder.enabledSwitch.setOnCheckedChangeListener(null);
				viewHolder.enabledSwitch.setChecked(entry.isEnabled());
				viewHolder.enabledSwitch.setOnCheckedChangeListener(viewHolder);
				// The touch area is expanded only while the parent has no touch delegate, so
				// rebinding a recycled row does not repeat it.
				if(((View)viewHolder.enabledSwitch.getParent()).getTouchDelegate() == null) {
					UiUtils.expandTouchArea(viewHolder.enabledSwitch);
				}
				// Every text and icon in the row follows the switch, which now mirrors
				// entry.isEnabled().
				viewHolder.iconView.setEnabled(viewHolder.enabledSwitch.isChecked());
				viewHolder.titleText.setEnabled(viewHolder.enabledSwitch.isChecked());
				viewHolder.dateText.setEnabled(viewHolder.enabledSwitch.isChecked());
				viewHolder.timeText.setEnabled(viewHolder.enabledSwitch.isChecked());
				viewHolder.endDateText.setEnabled(viewHolder.enabledSwitch.isChecked());
				viewHolder.endTimeText.setEnabled(viewHolder.enabledSwitch.isChecked());

				viewHolder.dateText.setText(DateUtils.formatDateTime(fragmentRef.get().getContext(), entry.getTimeStart(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
				viewHolder.timeText.setText(timeFormat.format(entry.getTimeStart()));

				// Repeat ordinal 0 hides both end fields. Ordinal 1 shows them and sets the end
				// time text. Any other ordinal leaves their visibility as the recycled view had
				// it.
				switch(entry.getRepeat().ordinal()) {
					case 0:
						viewHolder.endDateText.setVisibility(View.GONE);
						viewHolder.endTimeText.setVisibility(View.GONE);
						break;
					case 1:
						viewHolder.endTimeText.setText(timeFormat.format(entry.getTimeEnd()));
						viewHolder.endDateText.setVisibility(View.VISIBLE);
						viewHolder.endTimeText.setVisibility(View.VISIBLE);
						break;
				}

				// show the time to the next trigger only for active reminders
				final long now = System.currentTimeMillis();
				// The countdown is shown only for enabled entries whose end time is now or later.
				// getNextTime returning -1 means there is no upcoming trigger, and the text is
				// cleared.
				if(entry.isEnabled() && (entry.getTimeEnd()) >= now) {
					final long nextTrigger = UiUtils.getNextTime(entry, null);
					if(nextTrigger > -1) {
						// set repeat text
						viewHolder.repeatText.setText(DateUtils.getRelativeTimeSpanString(nextTrigger, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NO_YEAR));
					} else {
						viewHolder.repeatText.setText(null);
					}
				} else {
					viewHolder.repeatText.setText(null);
				}
			}
		}

		public void updateItem(TimeReminderEntry entry) {
			// indexOfId returns -1 when no entry in the list has this id.
			final int itemPos = TimeReminderEntry.indexOfId(items, entry.getId());
			int scrollTo;
			if(itemPos == -1) {
				// new entry
				scrollTo = items.add(entry);
			} else {
				// update item
				items.updateItemAt(itemPos, entry);
				// updateItemAt can move the entry to a new sorted position, so the position is
				// looked up again before scrolling.
				scrollTo = items.indexOf(entry);
			}
			fragmentRef.get().recyclerView.scrollToPosition(scrollTo);
		}

		/**
		 * Returns true only when the band is connected, the entry is not an enabled one without a
		 * next trigger, and MiBandIntentService.setReminder reports success. Every outcome shows a
		 * Snackbar, and callers revert their database changes when this returns false.
		 */
		public boolean saveReminder(TimeReminderEntry entry) {
			boolean result = false;
			// Send to MiBand
			if(UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
				// check if value is saved or provide user feedback in case of error
				if (entry.isEnabled() && UiUtils.getNextTime(entry, null) == -1L) {
					// enabled reminder without a next trigger
					Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_enable_reminder, Snackbar.LENGTH_LONG).show();
				} else {
					try {
						// try-with-resources closes the band connection even when setReminder
						// throws.
						try (BandConnection connection = BandConnection.open(fragmentRef.get().getSharedPrefs())) {
							result = MiBandIntentService.setReminder(fragmentRef.get().getContext(), fragmentRef.get().getSharedPrefs(), fragmentRef.get().getSettings(), connection, entry, true);
						} catch (MiBandException e) {
							// Only OTHER errors are rethrown to the outer catch and shown as a
							// pairing failure. Any other MiBandException leaves result false,
							// which shows the unable-to-connect message below.
							if(e.getExceptionType() == MiBandException.ErrorType.OTHER) {
								throw e;
							}
						}

						if (result) {
							if(entry.isEnabled()) {
								Snackbar.make(fragmentRef.get().getView(), R.string.toast_reminder_enabled, Snackbar.LENGTH_LONG).show();
							} else {
								Snackbar.make(fragmentRef.get().getView(), R.string.toast_reminder_disabled, Snackbar.LENGTH_LONG).show();
							}

							// After a successful push, the ongoing notification, the reminder
							// shortcut and the reminder widget are refreshed.
							AndroidNotificationListenerService.requestOngoingUpdateOptionally(fragmentRef.get().getContext(), fragmentRef.get().getSettings(), false);
							MiBandIntentService.addReminderShortcut(fragmentRef.get().getContext());
							ReminderWidgetProvider.sendUpdateBroadcast(fragmentRef.get().getContext());
						} else {
							Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
						}
					} catch (MiBandException e) {
						// Fail with general pairing error
						Snackbar.make(fragmentRef.get().getView(), R.string.toast_mi_pair_fail, Snackbar.LENGTH_LONG).show();
					}
				}
			} else {
				Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
			}

			return result;
		}

		public void replaceItem(int position, TimeReminderEntry entry) {
			items.updateItemAt(position, entry);
			// updateItemAt may re-sort the entry, for example between the enabled and disabled
			// groups, so the scroll uses its new index.
			fragmentRef.get().recyclerView.scrollToPosition(items.indexOf(entry));
		}

		/**
		 * One holder serves the row itself, the enable switch and the edit and delete buttons. It
		 * reads and writes the adapter's items and lastClickTime.
		 */
		public class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
			public AppCompatImageView iconView;
			public MaterialTextView titleText;
			public SwitchMaterial enabledSwitch;
			public MaterialTextView dateText;
			public MaterialTextView timeText;
			public MaterialTextView endDateText;
			public MaterialTextView endTimeText;
			public AppCompatImageButton editButton;
			public MaterialTextView repeatText;
			public AppCompatImageButton deleteButton;

			public ReminderViewHolder(View itemView){
				super(itemView);
				itemView.setOnClickListener(this);

				iconView = itemView.findViewById(R.id.listview_item_reminder_icon);
				titleText = itemView.findViewById(R.id.listview_item_reminder_title);
				enabledSwitch = itemView.findViewById(R.id.listview_item_reminder_enabled);
				dateText = itemView.findViewById(R.id.listview_item_reminder_date);
				timeText = itemView.findViewById(R.id.listview_item_reminder_time);
				endDateText = itemView.findViewById(R.id.listview_item_reminder_end_date);
				endTimeText = itemView.findViewById(R.id.listview_item_reminder_end_time);
				editButton = itemView.findViewById(R.id.listview_item_reminder_edit);
				repeatText = itemView.findViewById(R.id.listview_item_reminder_repeat);
				deleteButton = itemView.findViewById(R.id.listview_item_reminder_delete);

				// set click listeners
				enabledSwitch.setOnCheckedChangeListener(this);
				editButton.setOnClickListener(this);
				deleteButton.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// getAdapterPosition is -1 when the holder no longer maps to an item, and such
				// clicks are ignored.
				if(getAdapterPosition() > -1) {
					final Context context = fragmentRef.get().getContext();
					// get entry at given index and update values
					final TimeReminderEntry entry = items.get(getAdapterPosition());
					final long clickTime = System.currentTimeMillis();
					switch(view.getId()) {
						// The delete button removes the reminder and offers undo.
						case R.id.listview_item_reminder_delete:
							// small hack to prevent multiple clicking
							if(fragmentRef.get().isResumed() && (lastClickTime + 1200L) < clickTime) {
								// The debounce time is taken before the Bluetooth and connection
								// checks, so even a refused delete blocks another attempt for 1200
								// ms.
								lastClickTime = clickTime;
								BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if(bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
									if(UIBroadcastReceiver.isBandConnected(context)) {
										// An enabled reminder is first disabled on the band. If
										// that push fails, it is re-enabled in the database and
										// the deletion is skipped.
										if(entry.isEnabled()) {
											// disable the reminder on the band before removal
											entry.setEnabled(false);
											fragmentRef.get().activity.getDatabase().updateReminder(entry);
											// Send to MiBand
											if (!saveReminder(entry)) {
												// turn on in case of error
												entry.setEnabled(true);
												fragmentRef.get().activity.getDatabase().updateReminder(entry);
												// break leaves the switch, so the reminder stays in
												// the database and the list.
												break;
											}

											// The list shows the disabled state before the entry
											// is removed.
											replaceItem(getAdapterPosition(), entry);
										}

										// remove current reminder
										fragmentRef.get().activity.getDatabase().deleteReminder(entry);
										items.remove(entry);

										Snackbar snackbar = Snackbar.make(fragmentRef.get().getView(), R.string.toast_removed, Snackbar.LENGTH_LONG);
										snackbar.setAction(R.string.undo, new SnackbarActionListener2(ReminderAdapter.this, snackbar, entry));
										snackbar.show();
									} else {
										Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
									}
								} else {
									// trigger bluetooth enabling dialog
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									fragmentRef.get().startActivityForResult(enableBtIntent, 100/* REQUEST_ENABLE_BT */);
								}
							}
							break;
						// Both the edit button and a tap on the row open the editor for this
						// entry. The result comes back as request code 2.
						case R.id.listview_item_reminder_edit:
						case R.id.listview_item_reminder_container:
							// small hack to prevent multiple clicking
							if(fragmentRef.get().isResumed() && ReminderAdapter.this.lastClickTime + 1200L < clickTime) {
								BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
									// trigger bluetooth enabling dialog
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									fragmentRef.get().startActivityForResult(enableBtIntent, 100/* REQUEST_ENABLE_BT */);
								} else {
									if(UIBroadcastReceiver.isBandConnected(context)) {
										// open edit activity
										ReminderAdapter.this.lastClickTime = clickTime;
										Intent reminderEdit = new Intent(fragmentRef.get().activity, ReminderEditActivity.class);
										reminderEdit.putExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", MainActivity2.premium);
										reminderEdit.putExtra("hu.selronia.mibandage.extra.ARGUMENT_TYPE", entry.getType().name());
										// The entry id goes to the editor, and onActivityResult
										// reads it back to re-enable and push that entry.
										reminderEdit.putExtra("hu.selronia.mibandage.extra.ARGUMENT_ENTRY_ID", entry.getId());
										ActivityOptionsCompat options =
												ActivityOptionsCompat.makeScaleUpAnimation(
														view, 0, 0, view.getWidth(), view.getHeight());

										fragmentRef.get().startActivityForResult(reminderEdit, 2, options.toBundle());
									} else {
										Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
									}
								}
							}
						break;
					}
				}
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Binding sets the switch with this listener detached, so this runs for user
				// toggles and for the reverting setChecked calls below. CompoundButton does not
				// notify again for a setChecked made inside this callback, so reverting does not
				// recurse.
				if(getAdapterPosition() > -1) {
					// get entry at given index and update values
					TimeReminderEntry entry = items.get(getAdapterPosition());
					if (buttonView.getId() == R.id.listview_item_reminder_enabled) {
						// turn on/off mi band reminder if available
						BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
							if (UIBroadcastReceiver.isBandConnected(fragmentRef.get().getContext())) {
								// Nothing is pushed when the entry already has the requested
								// state.
								if (entry.isEnabled() != isChecked) {
									entry.setEnabled(isChecked);
									fragmentRef.get().activity.getDatabase().updateReminder(entry);
									// Send to MiBand
									if (!saveReminder(entry)) {
										// restore value
										entry.setEnabled(!isChecked);
										buttonView.setChecked(!isChecked);
										fragmentRef.get().activity.getDatabase().updateReminder(entry);
									}

									// do full reload in any condition
									replaceItem(getAdapterPosition(), entry);
								}
							} else {
								// restore check value
								buttonView.setChecked(!isChecked);
								Snackbar.make(fragmentRef.get().getView(), R.string.toast_unable_connect, Snackbar.LENGTH_LONG).show();
							}
						} else {
							// restore check value
							buttonView.setChecked(!isChecked);
							// trigger bluetooth enabling dialog
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							fragmentRef.get().startActivityForResult(enableBtIntent, 100/* REQUEST_ENABLE_BT */);
						}
					}
				}
			}
		}
	}

}
