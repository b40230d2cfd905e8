/*
 * Shows a Material time picker as a tagged dialog fragment for a target fragment, and restyles it
 * each time it starts. showTimePicker splits a default time, given in milliseconds since midnight,
 * into hour and minute, picks 12 or 24 hour format from the device and stores the request code,
 * caller id and title in the fragment arguments. A MaterialTimePickerObserver reapplies the title,
 * tints the mode and action buttons, adds the listeners once and posts a starter on each ON_START.
 * reattachObserver restores that observer after recreation, and sendCanceledResult reports a
 * cancel to the target and closes the dialog.
 */
package hu.selronia.mibandage.ui.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

import hu.selronia.mibandage.R;
import unnamed.UiUtils;
import unnamed.TimePickerStarter;
import unnamed.TimePickerDismissListener;
import unnamed.TimePickerResultCallback;
import unnamed.TimePickerCancelListener;

/**
 * Holds only static helpers and the nested observer; the dialog itself is a plain
 * MaterialTimePicker found again through the tag.
 */
public final class MiBandTimePickerDialogFragment {

    public static String timePickerTag = "MiBandTimePickerDialogFragment";

    /**
     * Expects a picker built by showTimePicker, whose arguments hold the id and request code and
     * whose target is set.
     */
    public static void sendCanceledResult(MaterialTimePicker dialogFragment) {
        Intent intent = new Intent();
        intent.putExtra("hu.selronia.mibandage.extra.RESULT_TIME_PICKER_ID",
                dialogFragment.getArguments().getSerializable("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_ID"));
        // Result code 0 is Activity.RESULT_CANCELED; the picker is dismissed after the target has
        // been told.
        dialogFragment.getTargetFragment()
                .onActivityResult(dialogFragment.getArguments().getInt("hu.selronia.mibandage.action.REQUEST_CODE"), 0, intent);
        dialogFragment.dismiss();
    }

    /**
     * A null saved state means nothing could have been restored; otherwise the recreated picker,
     * if found, gets a new observer, since observers are not saved with state.
     */
    public static void reattachObserver(Bundle savedInstanceState, FragmentManager fragmentManager) {
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(timePickerTag);
            if (fragment != null) {
                fragment.getLifecycle().addObserver(new MaterialTimePickerObserver((MaterialTimePicker) fragment));
            }
        }
    }

    public static void showTimePicker(FragmentManager fragmentManager,
                                      Fragment fragment,
                                      int requestCode,
                                      Serializable timePickerId,
                                      String title,
                                      long defaultTime) {
        // At most one picker exists under the tag; a repeat call while one is found does nothing.
        Fragment oldFragment = fragmentManager.findFragmentByTag(timePickerTag);
        if (oldFragment != null) {
            return;
        }
        int hour, minute;
        // A negative default means now. At 14:05 it gives 14 × 3,600,000 + 5 × 60,000 = 50,700,000
        // ms, and seconds are dropped.
        if (defaultTime < 0) {
            Calendar now = GregorianCalendar.getInstance();
            hour = 1000 * 60 * 60 * now.get(Calendar.HOUR_OF_DAY);
            minute = 1000 * 60 * now.get(Calendar.MINUTE);
            defaultTime = hour + minute;
        }
        // For 5,400,000 ms the hour is 1 and the minute is (5,400,000 − 3,600,000) / 60,000 = 30.
        hour = (int) (defaultTime / 1000 / 60 / 60);
        minute = (int) ((defaultTime - hour * 1000 * 60 * 60) / 1000 / 60);
        // An hour of 24 or more wraps to midnight while keeping its minute, so 25 h 30 min
        // (91,800,000 ms) opens at 0:30.
        if (hour >= 24) {
            hour = 0;
        }
        if (minute > 59) {
            minute = 59;
        }
        // Needs the fragment to be attached, because it reads the device setting through its
        // context.
        boolean is24HourView = android.text.format.DateFormat.is24HourFormat(fragment.getContext());
        // The requested time is shown in the device's 12 or 24 hour format, with the clock input.
        // The text title is added only when one is given.
        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder()
                .setTimeFormat(is24HourView ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(hour)
                .setMinute(minute)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK);
        if (title != null) {
            builder.setTitleText(title);
        }

        // Create the fragment and show it.
        MaterialTimePicker timePickerFragment = builder.build();
        // The builder's arguments are kept and extended, so the picker still finds its hour,
        // minute and format.
        Bundle arguments = timePickerFragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        // The title is stored even when null; the observer reads it back to restyle the header.
        arguments.putInt("hu.selronia.mibandage.action.REQUEST_CODE", requestCode);
        arguments.putSerializable("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_ID", timePickerId);
        arguments.putString("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_TITLLE", title);
        timePickerFragment.setArguments(arguments);
        // The target is what sendCanceledResult later calls onActivityResult on.
        timePickerFragment.setTargetFragment(fragment, requestCode);
        // Added before show so the first ON_START is seen.
        timePickerFragment.getLifecycle().addObserver(new MaterialTimePickerObserver(timePickerFragment));
        timePickerFragment.show(fragmentManager, timePickerTag);
    }

    /**
     * Passes a null id, so results carry a null picker id.
     */
    public static void showTimePickerWithoutId(FragmentManager fragmentManager, Fragment fragment, int requestCode, String title, long defaultTime) {
        showTimePicker(fragmentManager, fragment, requestCode, null, title, defaultTime);
    }

    /**
     * Attached by showTimePicker or reattachObserver; the listener and starter objects it creates
     * are handed this observer.
     */
    public static class MaterialTimePickerObserver implements LifecycleObserver {
        /**
         * Held weakly, so the observer itself does not keep the picker reachable.
         */
        public WeakReference<MaterialTimePicker> dialogRef;
        public ObjectAnimator animator;
        /**
         * Per observer instance, so a restored picker gets listeners from its new observer.
         */
        private boolean listenersAdded;

        public MaterialTimePickerObserver(MaterialTimePicker dialogFragment) {
            dialogRef = new WeakReference<>(dialogFragment);
        }

        /**
         * Runs on every start, so the title, tints and animator are reapplied after each return to
         * the foreground.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            MaterialTimePicker dialogFragment = dialogRef.get();
            Dialog dialog = dialogFragment.getDialog();
            if (dialog != null) {
                Context context = dialogFragment.getContext();
                String title = dialogFragment.getArguments().getString("hu.selronia.mibandage.extra.ARGUMENT_TIME_PICKER_TITLLE");

                // The header view may be absent from the inflated layout, so it is looked up and
                // checked before being cast.
                if (title != null) {
                    View headerTitle = dialogFragment.getView().findViewById(R.id.header_title);
                    if (headerTitle != null) {
                        ((TextView) headerTitle).setText(title);
                        ((TextView) headerTitle).setTextAppearance(context, 2131886133);
                    }
                }

                MaterialButton triggerIcon = dialogFragment.getView().findViewById(R.id.material_timepicker_mode_button);
                triggerIcon.setIconTint(ColorStateList.valueOf(UiUtils.getAccentColor(context)));
                triggerIcon.setRippleColor(AppCompatResources.getColorStateList(context, 2131099987));

                MaterialButton triggerNegative = dialogFragment.getView().findViewById(R.id.material_timepicker_cancel_button);
                triggerNegative.setTextColor(UiUtils.getAccentColor(context));
                triggerNegative.setRippleColor(AppCompatResources.getColorStateList(context, 2131099987));

                MaterialButton triggerPositive = dialogFragment.getView().findViewById(R.id.material_timepicker_ok_button);
                triggerPositive.setTextColor(UiUtils.getAccentColor(context));
                triggerPositive.setRippleColor(AppCompatResources.getColorStateList(context, 2131099987));

                // Without this guard each restart would add another set of listeners, and one
                // click would fire them all.
                if (!listenersAdded) {
                    listenersAdded = true;
                    // The result callback goes on the OK button, TimePickerCancelListener on
                    // cancel and TimePickerDismissListener on dismiss.
                    TimePickerResultCallback positiveListener = new TimePickerResultCallback(this);
                    dialogFragment.addOnPositiveButtonClickListener(positiveListener);
                    TimePickerCancelListener negativeListener = new TimePickerCancelListener(this);
                    dialogFragment.addOnCancelListener(negativeListener);
                    TimePickerDismissListener dismissListener = new TimePickerDismissListener(this);
                    dialogFragment.addOnDismissListener(dismissListener);
                }
                Window dialogWindow = dialog.getWindow();
                Display display = dialogWindow.getWindowManager().getDefaultDisplay();
                View decorView = dialogWindow.getDecorView();
                // A new animator replaces the one from any earlier start and works on this
                // dialog's decor view.
                animator = UiUtils.createDialogAnimator(display, decorView);
                // Posting defers the starter until after this callback returns.
                decorView.post(new TimePickerStarter(this));
            }
        }
    }

}
