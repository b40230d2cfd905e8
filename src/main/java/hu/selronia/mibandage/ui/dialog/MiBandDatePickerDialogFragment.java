/*
 * Shows a Material date picker as a tagged dialog fragment for a target fragment, and restyles it
 * each time it starts. showDatePicker turns the default time into a day, builds calendar bounds
 * through buildConstraints, and stores the request code, caller id and title in the fragment
 * arguments. It then attaches a MaterialDatePickerObserver, whose ON_START handler tints the
 * buttons, registers the result, cancel and dismiss listeners once, builds an animator and posts a
 * starter. After the host is recreated, reattachObserver gives the restored picker a new observer.
 * sendCanceledResult reports a cancel to the target using the stored arguments.
 */
package hu.selronia.mibandage.ui.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import hu.selronia.mibandage.R;
import unnamed.UiUtils;
import unnamed.DatePickerClickListener;
import unnamed.DatePickerStarter;
import unnamed.DatePickerResultCallback;
import unnamed.DatePickerDismissListener;

/**
 * Holds only static helpers and the nested observer; the dialog itself is a plain
 * MaterialDatePicker found again through the tag.
 */
public final class MiBandDatePickerDialogFragment {

    public static String datePickerTag = "MiBandDatePickerDialogFragment";

    /**
     * Works only on a picker set up by showDatePicker, which put the id and request code into its
     * arguments and set the target fragment.
     */
    public static void sendCanceledResult(MaterialDatePicker dialogFragment) {
        Intent intent = new Intent();
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_DATE_PICKER_ID",
                dialogFragment.getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_DATE_PICKER_ID"));
        // Result code 0 is Activity.RESULT_CANCELED, so the target sees a cancel carrying the same
        // picker id it passed in.
        dialogFragment.getTargetFragment()
                .onActivityResult(dialogFragment.getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), 0, intent);
    }

    /**
     * Lifecycle observers are not saved with fragment state, so a picker the fragment manager
     * recreated has no observer until this runs; a null saved state means no picker can have been
     * restored.
     */
    public static void reattachObserver(Bundle savedInstanceState, FragmentManager fragmentManager) {
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(datePickerTag);
            if (fragment != null) {
                // The cast assumes whatever holds the tag is a MaterialDatePicker.
                fragment.getLifecycle().addObserver(new MaterialDatePickerObserver((MaterialDatePicker) fragment));
            }
        }
    }

    public static void showDatePicker(FragmentManager fragmentManager,
                                      Fragment fragment,
                                      int requestCode,
                                      Serializable datePickerId,
                                      String title,
                                      long minDateTimeMillis,
                                      long maxDateTimeMillis,
                                      long defaultDate,
                                      Boolean startWithCurrentDate) {
        // Only one picker may exist under the tag; a call made while one is found returns silently
        // and leaves the existing dialog as it is.
        Fragment oldFragment = fragmentManager.findFragmentByTag(datePickerTag);
        if (oldFragment != null) {
            return;
        }
        // The picker works with the local day at UTC midnight.
        long defaultDateMillis = Instant.ofEpochMilli(defaultDate).atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        // setSelection takes a boxed Long.
        Long selection = defaultDateMillis;
        // buildConstraints already passes the selected day as openAt. Without one the builder
        // opens at the selected day, else at today or the first allowed month.
        CalendarConstraints constraints = buildConstraints(defaultDateMillis, minDateTimeMillis, maxDateTimeMillis, startWithCurrentDate);

        // Create the fragment and show it, with no theme override and calendar input.
        MaterialDatePicker datePickerFragment = MaterialDatePicker.Builder.datePicker()
                .setSelection(selection)
                .setCalendarConstraints(constraints)
                .setTitleText(title)
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build();
        // The builder's own arguments are kept and extended, not replaced, so the picker still
        // finds its selection and constraints.
        Bundle arguments = datePickerFragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        // Arguments survive recreation, so the observer and sendCanceledResult can still read
        // these values after a restore.
        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        arguments.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_DATE_PICKER_ID", datePickerId);
        arguments.putString("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_TITLLE", title);
        datePickerFragment.setArguments(arguments);
        // The target is what sendCanceledResult later calls onActivityResult on.
        datePickerFragment.setTargetFragment(fragment, requestCode);
        // The observer is added before show so that it receives the first ON_START.
        datePickerFragment.getLifecycle().addObserver(new MaterialDatePickerObserver(datePickerFragment));
        datePickerFragment.show(fragmentManager, datePickerTag);
    }

    /**
     * Both bounds are given in epoch milliseconds, with Long.MIN_VALUE and Long.MAX_VALUE meaning
     * no limit. For example, a min of MIN_VALUE with startWithCurrentDate true starts the calendar
     * at today in UTC and allows only today and later days; with false and no max, it ends at
     * today and allows only days up to now.
     */
    private static CalendarConstraints buildConstraints(long defaultDate, long minDateTimeMillis, long maxDateTimeMillis, Boolean startWithCurrentDate) {
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        constraintsBuilder.setOpenAt(defaultDate);
        if (minDateTimeMillis != Long.MIN_VALUE) {
            constraintsBuilder.setStart(minDateTimeMillis);
        }
        if (maxDateTimeMillis != Long.MAX_VALUE) {
            constraintsBuilder.setEnd(maxDateTimeMillis);
        }
        // A null flag adds no validator, so only the explicit bounds restrict the calendar.
        if (startWithCurrentDate != null) {
            if (startWithCurrentDate) {
                // An explicit minimum wins over today as the first month shown, but the forward
                // validator still disables past days.
                if (minDateTimeMillis == Long.MIN_VALUE) {
                    constraintsBuilder.setStart(MaterialDatePicker.todayInUtcMilliseconds());
                }
                constraintsBuilder.setValidator(DateValidatorPointForward.now());
            } else {
                // Likewise, an explicit maximum is kept as the last month shown, while the
                // backward validator still disables days after now.
                if (maxDateTimeMillis == Long.MAX_VALUE) {
                    constraintsBuilder.setEnd(MaterialDatePicker.todayInUtcMilliseconds());
                }
                constraintsBuilder.setValidator(DateValidatorPointBackward.now());
            }
        }
        return constraintsBuilder.build();
    }

    /**
     * Attached to a picker's lifecycle by showDatePicker or reattachObserver; the helper objects
     * it creates are handed this observer.
     */
    public static class MaterialDatePickerObserver implements LifecycleObserver {
        /**
         * Held weakly, so the observer itself does not keep the picker reachable.
         */
        public WeakReference<MaterialDatePicker> dialogRef;
        /**
         * Rebuilt on each start, so it always belongs to the current window.
         */
        public ObjectAnimator animator;
        /**
         * Per observer instance, so a fresh observer from reattachObserver starts false and
         * registers listeners on the restored picker.
         */
        private boolean listenersAdded;

        public MaterialDatePickerObserver(MaterialDatePicker dialogFragment) {
            dialogRef = new WeakReference<>(dialogFragment);
        }

        /**
         * ON_START can fire many times, such as after the app returns from the background, so the
         * styling and animator are redone each time.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            MaterialDatePicker dialogFragment = dialogRef.get();
            Dialog dialog = dialogFragment.getDialog();
            // Without a dialog there are no buttons or window to style, and the whole step is
            // skipped.
            if (dialog != null) {
                Context context = dialogFragment.getContext();
                MaterialButton triggerNegative = dialogFragment.getView().findViewById(R.id.cancel_button);
                triggerNegative.setTextColor(UiUtils.getAccentColor(context));
                triggerNegative.setRippleColor(AppCompatResources.getColorStateList(context, 2131099987));

                MaterialButton triggerPositive = dialogFragment.getView().findViewById(R.id.confirm_button);
                triggerPositive.setTextColor(UiUtils.getAccentColor(context));
                triggerPositive.setRippleColor(AppCompatResources.getColorStateList(context, 2131099987));
                // Stops duplicate listeners on later starts, which would otherwise each fire on
                // one click or dismiss.
                if (!listenersAdded) {
                    listenersAdded = true;
                    // The result callback goes on the confirm button, DatePickerDismissListener on
                    // cancel and DatePickerClickListener on dismiss.
                    DatePickerResultCallback positiveListener = new DatePickerResultCallback(this);
                    dialogFragment.addOnPositiveButtonClickListener(positiveListener);
                    DatePickerDismissListener negativeListener = new DatePickerDismissListener(this);
                    dialogFragment.addOnCancelListener(negativeListener);
                    DatePickerClickListener dismissListener = new DatePickerClickListener(this);
                    dialogFragment.addOnDismissListener(dismissListener);
                }
                Window dialogWindow = dialog.getWindow();
                Display display = dialogWindow.getWindowManager().getDefaultDisplay();
                View decorView = dialogWindow.getDecorView();
                // The animator is sized from the default display and drives the dialog's decor
                // view.
                animator = UiUtils.createDialogAnimator(display, decorView);
                // Posting defers the starter until after this callback returns and the decor view
                // has been handled on the UI thread.
                decorView.post(new DatePickerStarter(this));
            }
        }
    }

}
