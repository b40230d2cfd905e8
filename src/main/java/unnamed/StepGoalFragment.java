/*
 * Shows and edits step goals: a list of goals drawn from the activity's step database, a default
 * goal that is written to the band, and a choice of goal unit and goal type. Goal edits go through
 * StepGoalDialogFragment, which calls this fragment's onActivityResult directly with request code
 * 1; the goal type sheet reports back with request code 2. The goal id passed to the dialog picks
 * the case: -1 edits the default goal, 0 adds a goal, and a positive id edits that stored goal.
 * StepGoalAdapter keeps the goals in a SortedList ordered by value and reloads them from the
 * database after each change. Switching the unit rescales every stored goal before the list is
 * reloaded.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.sqlite.db.SupportSQLiteDatabase;

import hu.selronia.mibandage.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandException;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.StepActivity;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * Acts as its own click listener, but only for the goal type input; every other view gets an
 * anonymous listener in onActivityCreated.
 */
public final class StepGoalFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Earliest wall-clock time in milliseconds at which the goal type sheet may open again; it
	 * starts at 0, so the first click always passes the time check.
	 */
	public long lastDialogOpenTime;

	public StepGoalAdapter adapter;
	public RecyclerView recyclerView;
	public FloatingActionButton fab;
	public TextInputEditText goalTypeInput;

	/**
	 * Labels loaded from resources: index 0 is shown when no custom vibration goal is set, and
	 * index 1 when one is.
	 */
	public String[] goalTypes;

	/**
	 * Wires every view once the host activity exists, because the body reads the bonded device,
	 * the settings and the activity's floating action button.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DeviceModel deviceModel = MiBandSessionState.getBondedDevice(getSharedPrefs());
		View goalTypeLayout = getView().findViewById(R.id.step_goal_type_input_layout);
		goalTypeInput = getView().findViewById(R.id.step_goal_type_input);

		// The goal type picker is shown only for device models that support custom vibration;
		// otherwise both the layout and the input are removed from the layout flow.
		if (deviceModel.isSupportCustomVibration()) {
			goalTypeLayout.setVisibility(View.VISIBLE);
			goalTypeInput.setVisibility(View.VISIBLE);
		}
		else {
			goalTypeLayout.setVisibility(View.GONE);
			goalTypeInput.setVisibility(View.GONE);
		}

		goalTypeInput.setOnClickListener(this);
		goalTypes = getResources().getStringArray(R.array.step_goal_types);
		goalTypeInput.setText((getSettings().getCustomVibrationGoal() == null) ? goalTypes[0] : goalTypes[1]);

		recyclerView = getView().findViewById(R.id.step_goal_recycler);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(llm);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new StepGoalAdapter(this);
		recyclerView.setAdapter(adapter);

		int stepGoalDefaultValue = getSettings().getStepGoalDefaultValue();

		MaterialTextView defaultValue = getView().findViewById(R.id.step_goal_default);
		defaultValue.setText(getString(R.string.walked_steps_goal, stepGoalDefaultValue));
		defaultValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag check stops a second goal dialog from stacking on top of one that is
				// already showing.
				if (getActivity().getSupportFragmentManager().findFragmentByTag("StepGoalDialogFragment") == null) {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// A device with no Bluetooth adapter still opens the dialog; only a present
					// but disabled adapter triggers the enable request.
					if (bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
						// Goal id -1 marks the default-goal case, and request code 1 sends the
						// result to the first case of onActivityResult.
						StepGoalDialogFragment dialog = StepGoalDialogFragment.newInstance(StepGoalFragment.this, 1, -1);
						dialog.show(getActivity().getSupportFragmentManager(), "StepGoalDialogFragment");
					}
					else {
						Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Request code 100 matches no case in onActivityResult, so the enable
						// result is ignored and the user must tap again.
						startActivityForResult(intent, 100);
					}
				}
			}
		});

		MaterialButtonToggleGroup toggleGroup = getView().findViewById(R.id.step_goal_segment_switcher);
		MaterialButtonToggleGroup.OnButtonCheckedListener checkedListener = new MaterialButtonToggleGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
				// The toggle group reports the old button as unchecked and the new one as checked;
				// acting only on the checked event handles each switch once.
				if (isChecked) {
					String oldType = getSettings().getStepGoalType();
					String newType = "";
					switch (checkedId) {
						case R.id.button_calorie:
							getSettings().setString("pref_step_goal_type", "CALORIE");
							newType = "CALORIE";
							break;

						case R.id.button_distance:
							getSettings().setString("pref_step_goal_type", "DISTANCE");
							newType = "DISTANCE";
							break;

						case R.id.button_step:
							getSettings().setString("pref_step_goal_type", "STEP");
							newType = "STEP";
							break;
					}

					// Every stored goal is divided by the old unit factor and multiplied by the
					// new one. With STEP=50, DISTANCE=32 and CALORIE=1, a 10000 step goal becomes
					// 10000/50=200, then 200*32=6400 distance; 300 calorie becomes 300*50=15000
					// steps.
					if (!oldType.equals(newType)) {
						// Rescales the stored goals from the old unit to the new one
						int from;
						switch (oldType) {
							case "STEP":
								from = 50;
								break;

							case "DISTANCE":
								from = 32;
								break;

							case "CALORIE":
							default:
								from = 1;
								break;
						}
						int to;
						switch (newType) {
							case "STEP":
								to = 50;
								break;

							case "DISTANCE":
								to = 32;
								break;

							case "CALORIE":
							default:
								to = 1;
								break;
						}

						// Each goal is written back one by one; the adapter is reloaded only after
						// the loop, so the list never shows a mix of units.
						ArrayList<StepGoalEntry> stepGoals = ((StepActivity) getActivity()).stepDatabase.getAllGoals();
						for (StepGoalEntry stepGoal : stepGoals) {
							// The division is floored to a whole number before the multiplication,
							// so remainders are lost: 10025 steps gives 200 after the division,
							// and 200 calorie after rescaling.
							stepGoal.setValue(new BigDecimal(stepGoal.getValue())
									.divide(new BigDecimal(from), 0, RoundingMode.FLOOR)
									.multiply(new BigDecimal(to))
									.toBigInteger()
									.longValue());
							((StepActivity) getActivity()).stepDatabase.updateGoal(stepGoal);
						}

						adapter.reload();
					}
				}
			}
		};
		// The listener is added before the initial check below, so that check fires it. Old and
		// new type are then equal, so only the preference is rewritten and no goals are rescaled.
		toggleGroup.addOnButtonCheckedListener(checkedListener);

		// A stored type that matches no case leaves no button checked.
		String type = getSettings().getStepGoalType();
		switch (type) {
			case "CALORIE":
				toggleGroup.check(R.id.button_calorie);
				break;

			case "DISTANCE":
				toggleGroup.check(R.id.button_distance);
				break;

			case "STEP":
				toggleGroup.check(R.id.button_step);
				break;
		}

		fab = getActivity().findViewById(R.id.fab);
		// The add button works only once a band MAC address is stored; onResume uses the same
		// condition to show the button.
		if (getSharedPrefs().getString("pref_mi_band_mac_address", null) != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Objects.requireNonNull((StepActivity) getActivity());
					// Without premium, adding stops at 3 goals; with premium it stops at 10. For
					// example, 3 goals without premium shows the purchase message, and 10 goals
					// with premium shows the limit message.
					if (!MainActivity2.premium && adapter.getItemCount() >= 3) {
						Snackbar.make(getView(), R.string.error_step_goal_purchase_required, Snackbar.LENGTH_LONG)
								.show();
					}
					else if (adapter.getItemCount() >= 10) {
						Snackbar.make(getView(), R.string.error_step_goal_limit_has_been_reached, Snackbar.LENGTH_LONG)
								.show();
					}
					else {
						// Goal id 0 tells the dialog and onActivityResult that a new goal is being
						// added.
						StepGoalDialogFragment dialog = StepGoalDialogFragment.newInstance(StepGoalFragment.this, 1, 0);
						dialog.show(getActivity().getSupportFragmentManager(), "StepGoalDialogFragment");
					}
				}
			});
		}

		// Hides the add button while the list is dragged and shows it again once scrolling stops,
		// so it does not cover the rows being scrolled.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					fab.hide();
				}
				else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					fab.show();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});
	}

	/**
	 * Called with RESULT_OK directly by StepGoalDialogFragment (request code 1) and by the goal
	 * type sheet (request code 2). Any other code, such as 100, matches no case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				case 1:
					// Missing extras default to 0, so a result without an id is treated as a new
					// goal.
					long value = data.getLongExtra("hu.selronia.mibandage.extra.RESULT_STEP_GOAL_VALUE", 0);
					long id = data.getLongExtra("hu.selronia.mibandage.extra.RESULT_STEP_GOAL_ID", 0);
					// Non-negative ids are list goals: 0 inserts a new entry, and a positive id
					// loads, updates and stores the existing one.
					if (id >= 0) {
						StepGoalEntry stepGoal;
						if (id == 0) {
							stepGoal = new StepGoalEntry(id, true, value);
							((StepActivity) getActivity()).stepDatabase.insertGoal(stepGoal);
						}
						else {
							stepGoal = ((StepActivity) getActivity()).stepDatabase.getGoalById(id);
							stepGoal.setValue(value);
							((StepActivity) getActivity()).stepDatabase.updateGoal(stepGoal);
						}
						// The reload rebuilds the sorted list, so an edited goal moves to its new
						// place by value.
						adapter.reload();

						if (id == 0) {
							Bundle bundle = new Bundle();
							// The item id logged is the goal count after the reload; adding a
							// third goal logs "3".
							bundle.putString("item_id", String.valueOf(adapter.getItemCount()));
							bundle.putString("content_type", "step.goal.add");
							MiBandageApp.logEvent("select_content", bundle);
						}
					}
					else {
						// The value is narrowed to int for the setting and the band command; a
						// long above Integer.MAX_VALUE wraps.
						int goalValue = (int) value;
						getSettings().setInt("pref_step_goal_default_value", goalValue);

						final MaterialTextView defaultValue = getView().findViewById(R.id.step_goal_default);
						defaultValue.setText(getString(R.string.walked_steps_goal, value));

						getContext();
						SharedPreferences preferences = getSharedPrefs();
						Handler handler = MiBandIntentService.handler;
						byte[] valueBytes = BandConnection.toBytes(goalValue);
						// The command is the first 7 bytes of the GOAL characteristic's value,
						// padded with zeros if that value is shorter. Bytes 3 and 4 are then
						// replaced with the first two bytes produced by toBytes.
						byte[] command = Arrays.copyOf(BandCharacteristic.GOAL.getValue(), 7);
						command[3] = valueBytes[0];
						command[4] = valueBytes[1];

						// Sends the new default goal to the band, with one retry
						boolean success = false;
						// When no device is set, the loop is skipped, success stays false, and the
						// communication error is shown.
						if (AndroidBroadcastReceiver.isDeviceSet(preferences)) {
							// At most two attempts. A successful write breaks out early; a failed
							// first attempt waits before the second.
							for (int attempt = 0; attempt < 2; attempt++) {
								// Try-with-resources closes the connection at the end of every
								// attempt, including before the retry wait ends the loop body.
								try (BandConnection connection = BandConnection.open(preferences)) {
									success = connection.write(BandCharacteristic.GOAL, command);
									if (success) {
										break;
									}
									if (attempt < 1) {
										try {
											long start = System.currentTimeMillis();
											// The wait stops at 190 sleeps of 5 ms or once 1000 ms
											// have passed, whichever comes first. It blocks the
											// thread that delivered the result.
											for (int i = 0; i < 190 && System.currentTimeMillis() - start < 1000L; i++) {
												Thread.sleep(5L);
											}
										}
										catch (InterruptedException ignored) {
										}
									}
								}
								catch (MiBandException e) {
									// A disabled Bluetooth adapter ends the retries at once, since
									// a second attempt would fail the same way.
									if (e.getExceptionType() == MiBandException.ErrorType.BLUETOOTH_DISABLED) {
										break;
									}
								}
								catch (Exception e) {
									// Other exceptions are logged only on the final attempt; the
									// first one just waits and retries.
									if (attempt == 1) {
										LayoutUtils.logException("MiBandIntentService.setGoalDefault() i: ", attempt, e);
									}
									else {
										try {
											long start = System.currentTimeMillis();
											for (int i = 0; i < 190 && System.currentTimeMillis() - start < 1000L; i++) {
												Thread.sleep(5L);
											}
										}
										catch (InterruptedException ignored) {
										}
									}
								}
							}
						}

						if (!success) {
							Snackbar.make(getView(), R.string.error_communication, Snackbar.LENGTH_LONG)
									.show();
						}

						if (id < 0) {
							Bundle bundle = new Bundle();
							bundle.putString("item_id", String.valueOf(value));
							bundle.putString("content_type", "step.goal.default");
							MiBandageApp.logEvent("select_content", bundle);
						}
					}
					break;

				case 2:
					// The sheet changes the custom vibration goal in settings, so the label is
					// recomputed from settings rather than from the result intent.
					goalTypeInput.setText((getSettings().getCustomVibrationGoal() == null) ? goalTypes[0] : goalTypes[1]);
					break;
			}
		}
	}

	/**
	 * Opens the goal type sheet only when Bluetooth is on, the band is connected, no sheet is
	 * showing, the fragment is resumed, and the time guard allows it.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.step_goal_type_input) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A device without a Bluetooth adapter skips this request and goes on to the
			// connection check.
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, 100);

				return;
			}

			if (!UIBroadcastReceiver.isBandConnected(getContext())) {
				Snackbar.make(getView(), R.string.error_communication, Snackbar.LENGTH_LONG).show();
				return;
			}

			// Only opens the dialog when it is not shown yet.
			if ((BottomListDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ListPickerSheet.class.getSimpleName()) == null) {
				// The sheet is shown only while the fragment is resumed and its activity is
				// neither finishing nor destroyed.
				if (isResumed() && !isRemoving() && getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
					final int ANIMATION_EXECUTION_TIME = 1200;
					long currentTime = System.currentTimeMillis();
					// Debounce: opening at time t sets the guard to t+1200, so a tap at t+500 is
					// ignored and one at t+1200 opens the sheet again.
					if (currentTime >= lastDialogOpenTime) {
						String tag = MiBandageUtils.tempDir;
						lastDialogOpenTime = currentTime + ANIMATION_EXECUTION_TIME;

						// Request code 2 routes the sheet's result to the second case of
						// onActivityResult; the current custom vibration goal is passed in as the
						// preselected value.
						BottomListDialogFragment.newInstance(this, 2, null, "GOAL", getSettings().getCustomVibrationGoal())
								.show(getActivity().getSupportFragmentManager(), ListPickerSheet.class.getSimpleName());
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required so that onCreateOptionsMenu below is called for this fragment.
		setHasOptionsMenu(true);

		UiUtils.applyDefaults(getContext());
		UiUtils.applyStyles(getContext());

		ColorResolver.getColor(getResources(), android.R.color.primary_text_light, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// When the activity's pager shows page index 3, the inherited menu is replaced with an
		// empty one.
		if (getActivity() != null && ((StepActivity) getActivity()).viewPager.getCurrentItem() == 3) {
			menu.clear();
			inflater.inflate(R.menu.empty, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_step_goal, container, false);
	}

	/**
	 * Clears the adapter's list and drops view references before the superclass teardown; onPause
	 * and onResume null-check the button for this reason.
	 */
	@Override
	public void onDestroy() {
		adapter.stepGoals.clear();
		adapter.stepGoals = null;
		adapter = null;
		fab.setOnClickListener(null);
		fab = null;
		recyclerView.clearOnScrollListeners();
		recyclerView = null;
		goalTypeInput = null;
		goalTypes = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The button belongs to the activity, so it is hidden whenever this fragment pauses.
		if (fab != null) {
			fab.hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the button again only under the same MAC address condition that installed its
		// click listener.
		if (fab != null && getSharedPrefs() != null) {
			if (getSharedPrefs().getString("pref_mi_band_mac_address", null) != null) {
				fab.show();
			}
		}
	}


	/**
	 * Dialog for entering one goal value; it reports the result by calling the target fragment's
	 * onActivityResult itself.
	 */
	public static class StepGoalDialogFragment extends AppCompatDialogFragment implements View.OnClickListener {

		/**
		 * Copied from the arguments in onCreateDialog: goalId is -1 for the default goal, 0 for a
		 * new goal, and a positive value for an existing goal.
		 */
		public int requestCode;
		public long goalId;
		public TextInputEditText goalValueInput;
		public TextInputLayout goalValueLayout;

		/**
		 * Request code and goal id go into the arguments so they survive recreation of the dialog;
		 * the target fragment is set with the same request code.
		 */
		public static StepGoalDialogFragment newInstance(Fragment targetFragment, int requestCode, long goalId) {
			StepGoalDialogFragment fragment = new StepGoalDialogFragment();

			Bundle arguments = new Bundle();
			arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
			arguments.putLong("hu.selronia.mibandage.extra.ARGUMENT_STEP_GOAL_ID", goalId);
			fragment.setArguments(arguments);

			fragment.setTargetFragment(targetFragment, requestCode);

			return fragment;
		}

		/**
		 * Runs in place of the dialog's default button handling, so invalid input keeps the dialog
		 * open and shows an error.
		 */
		@Override
		public void onClick(View view) {
			String value = goalValueInput.getText().toString();
			// Empty text and zero are rejected; any other text must parse as a long, and negative
			// values pass this check.
			if (!value.isEmpty() && Long.valueOf(value) != 0) {
				Intent intent = new Intent();
				intent.putExtra("hu.selronia.mibandage.extra.RESULT_STEP_GOAL_ID", goalId);
				intent.putExtra("hu.selronia.mibandage.extra.RESULT_STEP_GOAL_VALUE", Long.valueOf(value));
				// Delivered synchronously, so the target's database or settings update finishes
				// before the dialog is dismissed.
				getTargetFragment().onActivityResult(requestCode, Activity.RESULT_OK, intent);

				((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(null);

				dismiss();
			}
			else {
				goalValueLayout.setErrorEnabled(true);
				goalValueLayout.setError(getString(R.string.error_goal_value));
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);

			// Without arguments both fields stay 0, so the dialog behaves as an add dialog.
			if (getArguments() != null) {
				requestCode = getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE");
				goalId = getArguments().getLong("hu.selronia.mibandage.extra.ARGUMENT_STEP_GOAL_ID");
			}

			View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_step_goal, null);
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
			// Sets the dialog title directly on the builder's parameters
			builder.setTitle(getString(R.string.add_goal));
			builder.setView(view);
			// A null listener here; onStart attaches the real handler to the button after the
			// dialog is shown.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);

			goalValueInput = view.findViewById(R.id.step_goal_value_input);
			goalValueLayout = view.findViewById(R.id.step_goal_value_input_layout);

			// Non-negative ids show an icon and hint that match the current goal unit; the
			// default-goal case below always uses steps.
			if (goalId >= 0) {
				String type = ((StepGoalFragment) getTargetFragment()).getSettings().getStepGoalType();
				switch (type) {
					case "CALORIE":
						goalValueInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
								AppCompatResources.getDrawable(getContext(), R.drawable.ic_calorie).mutate(), null, null, null);
						goalValueLayout.setHint(getString(R.string.calorie_hint));
						break;

					case "DISTANCE":
						goalValueInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
								AppCompatResources.getDrawable(getContext(), R.drawable.ic_location).mutate(), null, null, null);
						goalValueLayout.setHint(getString(R.string.distance_hint));
						break;

					case "STEP":
						goalValueInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
								AppCompatResources.getDrawable(getContext(), R.drawable.ic_step).mutate(), null, null, null);
						goalValueLayout.setHint(getString(R.string.steps_hint));
						break;
				}

				// Only an existing goal has a stored value to prefill; a new goal starts empty.
				if (goalId > 0) {
					StepGoalEntry stepGoal = ((StepActivity) ((StepGoalFragment) getTargetFragment()).getActivity()).stepDatabase.getGoalById(goalId);
					goalValueInput.setText(String.valueOf(stepGoal.getValue()));
				}
			}
			else {
				// The default-goal dialog gets its own title and is prefilled with the current
				// default value from settings.
				builder.setTitle(getString(R.string.set_default_goal));

				int stepGoalDefaultValue = ((StepGoalFragment) getTargetFragment()).getSettings().getStepGoalDefaultValue();
				goalValueInput.setText(String.valueOf(stepGoalDefaultValue));
				goalValueInput.setCompoundDrawablesRelativeWithIntrinsicBounds(
						AppCompatResources.getDrawable(getContext(), R.drawable.ic_step).mutate(), null, null, null);
				goalValueLayout.setHint(getString(R.string.steps_hint));
			}

			Dialog dialog = builder.create();
			// Touching outside the dialog does not cancel it; only the cancel button or back
			// closes it without a result.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		/**
		 * Clears the target so the destroyed dialog no longer refers to the list fragment.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();

			setTargetFragment(null, requestCode);
		}

		/**
		 * The dialog's buttons exist only after super.onStart shows the dialog; replacing the
		 * positive button's listener there bypasses the automatic dismiss.
		 */
		@Override
		public void onStart() {
			super.onStart();

			((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);

			// Posting defers the focus request until the current message is done, after which the
			// keyboard is requested for the value field.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (goalValueInput.requestFocus()) {
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(goalValueInput, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});
		}
	}

	/**
	 * Each row shows one goal and marks it reached when today's tracked progress meets it; rows
	 * are ordered by goal value.
	 */
	public static class StepGoalAdapter extends RecyclerView.Adapter {

		/**
		 * Nulled by the fragment's onDestroy, which is why getItemCount checks for null.
		 */
		public SortedList<StepGoalEntry> stepGoals;
		/**
		 * Captured once at construction, so the day used for progress checks is the day the
		 * adapter was created.
		 */
		public final Calendar calendar;
		/**
		 * Held weakly; every use first checks that the fragment is still reachable.
		 */
		public final WeakReference<StepGoalFragment> fragmentRef;

		public StepGoalAdapter(StepGoalFragment fragment) {
			// Goals are sorted ascending by value, and every list change is forwarded to the
			// matching RecyclerView notification.
			stepGoals = new SortedList<>(StepGoalEntry.class, new SortedList.Callback<StepGoalEntry>() {
				@Override
				public int compare(StepGoalEntry firstGoal, StepGoalEntry secondGoal) {
					return Long.valueOf(firstGoal.getValue()).compareTo(Long.valueOf(secondGoal.getValue()));
				}

				@Override
				public void onMoved(int fromPosition, int toPosition) {
					notifyItemMoved(fromPosition, toPosition);
				}

				@Override
				public void onRemoved(int position, int count) {
					notifyItemRangeRemoved(position, count);
				}

				@Override
				public void onInserted(int position, int count) {
					notifyItemRangeInserted(position, count);
				}

				@Override
				public void onChanged(int position, int count) {
					notifyItemRangeChanged(position, count, null);
				}

				// Both checks compare only ids, so an entry with a changed value but the same id
				// counts as unchanged; reload clears and re-adds instead.
				@Override
				public boolean areContentsTheSame(StepGoalEntry first, StepGoalEntry second) {
					return first.getId() == second.getId();
				}

				@Override
				public boolean areItemsTheSame(StepGoalEntry first, StepGoalEntry second) {
					return first.getId() == second.getId();
				}
			});
			fragmentRef = new WeakReference<>(fragment);
			calendar = GregorianCalendar.getInstance();

			// Load the contents
			StepActivity activity = (StepActivity) fragment.getActivity();
			// Loads nothing if the fragment is not yet attached or the activity has no repository;
			// reload can fill the list later.
			if (activity != null && activity.stepRepository != null) {
				ArrayList<StepGoalEntry> stepGoals = activity.stepDatabase.getAllGoals();
				this.stepGoals.addAll(stepGoals);
			}
		}

		@Override
		public int getItemCount() {
			if (stepGoals != null) {
				return stepGoals.size();
			}
			return 0;
		}

		/**
		 * Skips binding entirely if the fragment is gone or its activity has no repository.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			StepGoalViewHolder holder = (StepGoalViewHolder) viewHolder;
			if (fragmentRef != null && fragmentRef.get() != null) {
				StepGoalFragment fragment = fragmentRef.get();

				StepActivity activity = (StepActivity) fragment.getActivity();
				if (activity != null && activity.stepRepository != null) {
					UiUtils.styleCard(fragment.getContext(), (MaterialCardView) holder.itemView);

					StepGoalEntry stepGoal = stepGoals.get(position);
					// Calendar.MONTH is zero-based, hence the +1 for the date query.
					StepEntry recentStepEntry = activity.stepDatabase.getTopStepForDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

					// Positions are shown one-based: position 0 reads "1. ".
					holder.indexText.setText((position + 1) + ". ");
					String type = fragment.getSettings().getStepGoalType();
					switch (type) {
						case "CALORIE":
							holder.valueText.setText(fragment.getString(R.string.burned_calories_goal, stepGoal.getValue()));

							// Progress is the larger of today's stored entry and the live tracker
							// value. For example, a goal of 300 with a stored 250 and a tracked
							// 320 gives 320, so the reached icon is shown.
							long calorie = Math.max((recentStepEntry != null) ? recentStepEntry.getCalorie() : 0, fragment.getSettings().getLong("pref_tracker_calorie", 0));
							if (stepGoal.getValue() <= calorie) {
								holder.statusIcon.setVisibility(View.VISIBLE);
							}
							else {
								// INVISIBLE rather than GONE keeps the icon's space, so unreached
								// rows stay aligned with reached ones.
								holder.statusIcon.setVisibility(View.INVISIBLE);
							}
							break;

						case "DISTANCE":
							holder.valueText.setText(fragment.getString(R.string.walked_distance_goal, stepGoal.getValue()));
							long distance = Math.max((recentStepEntry != null) ? recentStepEntry.getDistance() : 0, fragment.getSettings().getLong("pref_tracker_distance", 0));
							if (stepGoal.getValue() <= distance) {
								holder.statusIcon.setVisibility(View.VISIBLE);
							}
							else {
								holder.statusIcon.setVisibility(View.INVISIBLE);
							}
							break;

						case "STEP":
							holder.valueText.setText(fragment.getString(R.string.walked_steps_goal, stepGoal.getValue()));
							long step = Math.max((recentStepEntry != null) ? recentStepEntry.getStep() : 0, fragment.getSettings().getLong("pref_tracker_step", 0));
							if (stepGoal.getValue() <= step) {
								holder.statusIcon.setVisibility(View.VISIBLE);
							}
							else {
								holder.statusIcon.setVisibility(View.INVISIBLE);
							}
							break;
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View view = LayoutUtils.inflate(viewGroup,
					R.layout.listitem_step_goal, viewGroup, false);
			return new StepGoalViewHolder(view, this);
		}

		/**
		 * Replaces the whole list from the database; the SortedList turns the clear and addAll
		 * into remove and insert notifications.
		 */
		public void reload() {
			if (fragmentRef != null && fragmentRef.get() != null) {
				StepActivity activity = (StepActivity) fragmentRef.get().getActivity();
				if (activity != null && activity.stepRepository != null) {
					stepGoals.clear();
					ArrayList<StepGoalEntry> stepGoals = activity.stepDatabase.getAllGoals();
					this.stepGoals.addAll(stepGoals);
				}
			}
		}


		/**
		 * A tap on the row edits the goal, and a tap on the delete button removes it with an undo
		 * option.
		 */
		public static class StepGoalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			public final AppCompatImageView statusIcon;
			public final MaterialTextView indexText;
			public final MaterialTextView valueText;
			public final AppCompatImageButton deleteButton;
			public final StepGoalAdapter adapter;

			public StepGoalViewHolder(View itemView, StepGoalAdapter adapter) {
				super(itemView);

				this.adapter = adapter;

				statusIcon = itemView.findViewById(R.id.goal_status);
				indexText = itemView.findViewById(R.id.step_goal_index);
				valueText = itemView.findViewById(R.id.step_goal_value_input);
				deleteButton = itemView.findViewById(R.id.step_goal_delete);
				// The delete button and the whole row share this listener, and onClick tells them
				// apart by view id.
				deleteButton.setOnClickListener(this);

				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(final View view) {
				switch (view.getId()) {
					case R.id.root_layout:
						// getAdapterPosition returns -1 while the row is being removed or rebound;
						// such taps are ignored.
						if (getAdapterPosition() > -1 && adapter.fragmentRef.get().getActivity().getSupportFragmentManager().findFragmentByTag("StepGoalDialogFragment") == null) {
							StepGoalDialogFragment dialog = StepGoalDialogFragment.newInstance(adapter.fragmentRef.get(), 1, adapter.stepGoals.get(getAdapterPosition()).getId());
							dialog.show(adapter.fragmentRef.get().getActivity().getSupportFragmentManager(), "StepGoalDialogFragment");
						}
						break;

					case R.id.step_goal_delete:
						if (getAdapterPosition() > -1) {
							final StepGoalEntry stepGoal = adapter.stepGoals.get(getAdapterPosition());
							// The index is taken before removal so the undo action can put the
							// goal back in its old place.
							final int goalIndex = getAdapterPosition();

							// The database row is deleted first, by _id, and only then is the goal
							// removed from the list.
							SupportSQLiteDatabase db = ((StepActivity) adapter.fragmentRef.get().getActivity()).stepDatabase.helper.getWritableDatabase();
							db.delete("step_goal",
									"_id = ?",
									new String[]{String.valueOf(stepGoal.getId())});
							adapter.stepGoals.remove(stepGoal);
							adapter.notifyDataSetChanged();

							final Snackbar snackbar = Snackbar.make(adapter.fragmentRef.get().getView(), R.string.item_removed, Snackbar.LENGTH_LONG);
							// The undo listener receives the adapter, the snackbar, the removed
							// goal and its former index.
							snackbar.setAction(R.string.undo, new StepSnackbarActionListener(adapter, snackbar, stepGoal, goalIndex));
							snackbar.show();
						}
						break;
				}
			}
		}
	}
}
