/*
 * Lets the user set up how a band's touches and button presses control calls, find-device,
 * call-mute toggling and music playback, and stores every choice in MiBandPreferences.
 * onActivityCreated reads the bonded device, finds and wires the views, fills the press spinners
 * through setupSpinner and then calls refreshValues. refreshValues copies stored values into the
 * widgets, and updateControls enables or disables each section according to which preference keys
 * exist. startRecording registers a TouchEventReceiver and runs a progress animator as the
 * recording timer; its end handler checks the result against the other call patterns, saves it or
 * points at the clash, and restores the screen. playPattern replays a stored pattern on a
 * background thread through BandConnection, and onPause, onStop and onDestroy cancel a running
 * recording and unregister the receiver.
 */
package unnamed;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import hu.selronia.mibandage.R;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.ui.AppChooserActivity;
import hu.selronia.mibandage.ui.TouchActivity;
import hu.selronia.mibandage.ui.TouchTestingImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One instance serves as the click, item-selected and checked-change listener for most of its own
 * views. onClick, onItemSelected and onCheckedChanged therefore branch on the id of the view that
 * fired, and each id case must match a view that was given `this` as its listener in
 * onActivityCreated.
 */
public final class TouchControlFragment
    extends BaseFragment
    implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Registered only for the length of a recording. Each band touch broadcast adds a value to
     * touchEvents, redraws the whole pattern so far on the test image view and flashes the
     * feedback card. The fragment is held through a WeakReference, so a pending receiver does not
     * keep a discarded fragment reachable, and onStop and onDestroy also null every field once
     * they unregister it.
     */
    public static class TouchEventReceiver
        extends BroadcastReceiver
    {
        /**
         * Values in arrival order. The animator end handler in startRecording reads this list to
         * build and check the pattern, then clears it so the next recording starts empty.
         */
        public ArrayList<Long> touchEvents;
        public WeakReference<TouchControlFragment> fragmentRef;
        public MaterialCardView cardView;
        public TouchTestingImageView imageView;
        public TransitionDrawable feedbackTransition;
        public int defaultColor;

        /**
         * Needs fragment.getView() to be non-null and fragment.defaultTransition to have been
         * built in onCreate, so it may only be constructed once the view exists, which is the case
         * inside startRecording.
         */
        public TouchEventReceiver(TouchControlFragment fragment) {
            touchEvents = new ArrayList<>();
            fragmentRef = new WeakReference<>(fragment);

            View root = fragment.getView();
            cardView = root.findViewById(2131298709);
            imageView = root.findViewById(2131298670);
            // This is the fragment's own defaultTransition object, not a copy: every touch
            // restarts the same drawable that the fragment holds.
            feedbackTransition = fragment.defaultTransition;
            defaultColor = fragment.backgroundColor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // onStop and onDestroy set fragmentRef to null during cleanup, so a broadcast that is
            // still delivered after that point ends here instead of throwing.
            if (fragmentRef == null) {
                return;
            }

            final TouchControlFragment fragment = fragmentRef.get();
            // Touches that arrive after the fragment has been collected, or while it is not
            // resumed, are dropped and never join the recorded pattern.
            if (fragment == null || !fragment.isResumed()) {
                return;
            }

            String action = intent.getAction();

            // Only the band touch action is handled; any other action falls through the switch and
            // changes nothing.
            switch (action) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT":
                    // touch button was pressed
                    long value = intent.getLongExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", 0);
                    touchEvents.add(value);
                    // The whole list is formatted again on every touch, so the image view always
                    // shows the complete pattern recorded up to this point rather than only the
                    // latest touch.
                    String pattern = BandConnection.formatTimestamps(fragment.deviceType, touchEvents);
                    imageView.extraPattern = pattern;
                    imageView.invalidate();
                    // defaultTransition goes from defaultCardColor to backgroundColor, as set up
                    // in onCreate, so each touch makes the card flash in the primary colour and
                    // fade back to the surface colour over 300 ms.
                    feedbackTransition.startTransition(300);
                    cardView.setBackground(feedbackTransition);
                    break;
            }
        }
    }

    /**
     * The bonded band model, read in onActivityCreated. Its ordinal selects the label array and
     * pressValues, its isSupport flags decide which cards appear, and playPattern uses
     * isSupportTouch to choose between recorded timing and a fixed 1500 ms spacing.
     */
    public DeviceModel deviceType;
    /**
     * Used as a pair by setupSpinner: the index at which a value sits in deviceValues is the index
     * of its label in deviceLabels.
     */
    public String[] deviceValues;
    public String[] deviceLabels;
    /**
     * Decides in the animator end handler whether the recorded touches are evaluated. The listener
     * on the first button in onActivityCreated, onPause, onStop and onDestroy set it to false
     * before cancelling, so those touches are thrown away. The second button sets it to true
     * before cancelling, so recording stops early and the touches are still evaluated.
     */
    public boolean isRecording;
    /**
     * Non-null only from the moment startRecording registers a receiver until the end handler, the
     * catch block, onStop or onDestroy unregisters it and clears this field.
     */
    public TouchEventReceiver touchReceiver;
    /**
     * Built in onCreate. defaultTransition goes from defaultCardColor to backgroundColor and
     * flashes on each touch. plainTransition goes from backgroundColor to activeColor and shows a
     * saved pattern. matchTransition goes from backgroundColor to highlightColor and shows a
     * pattern that clashes with another call action.
     */
    public TransitionDrawable defaultTransition;
    public TransitionDrawable plainTransition;
    public TransitionDrawable matchTransition;
    /**
     * Set in startRecording and reset to null as soon as its end handler runs. Other code tests
     * isStarted() on it to find out whether a recording is still in progress.
     */
    public ObjectAnimator progressAnimator;
    public int defaultCardColor;
    public int activeColor;
    public int highlightColor;
    public int backgroundColor;

    public MaterialCardView answerCard;
    public MaterialCardView endCard;
    public MaterialCardView muteCard;
    public MaterialCardView firstExtraCard;
    public MaterialCardView secondExtraCard;
    public MaterialCardView thirdExtraCard;

    public SwitchMaterial callSwitch;
    public SwitchMaterial otherFunctionsSwitch;

    public MaterialCheckBox speakerphoneCheck;
    public AppCompatImageButton answerPressButton;
    public AppCompatSpinner answerPressSpinner;
    public AppCompatImageButton endPressButton;
    public AppCompatSpinner endPressSpinner;
    public AppCompatImageButton mutePressButton;
    public AppCompatSpinner mutePressSpinner;

    public AppCompatImageButton muteToggleOpenButton;
    public AppCompatSpinner muteToggleSpinner;
    public AppCompatImageButton muteToggleRingtoneButton;
    public AppCompatImageButton muteRingtoneClearButton;
    public MaterialTextView muteToggleRingtoneLabel;

    public MaterialCheckBox notMutedOnlyCheck;
    public AppCompatImageButton deviceRingtonePickButton;
    public MaterialTextView deviceRingtoneLabel;
    public AppCompatSpinner deviceFunctionSpinner;
    public AppCompatImageButton deviceFunctionButton;
    public AppCompatImageButton deviceRingtoneClearButton;

    public AppCompatImageButton appBroadcastButton;
    public AppCompatSpinner appBroadcastSpinner;

    public MaterialCheckBox musicLaunchCheck;
    public AppCompatImageButton musicPlayerButton;
    public AppCompatSpinner musicPlayerSpinner;
    public AppCompatImageButton musicPackageButton;
    public AppCompatImageButton musicPackageClearButton;
    public AppCompatSpinner musicInfoSpinner;
    public AppCompatImageButton musicInfoButton;
    public AppCompatSpinner musicFunctionSpinner;
    public AppCompatImageButton musicFunctionButton;
    public MaterialTextView appLabel;
    public MaterialTextView packageNameText;

    /**
     * Counts every onItemSelected callback from the spinners that use this fragment as their
     * listener. It is only ever incremented, so the "first three" check in onItemSelected applies
     * once per fragment instance.
     */
    public int selectionCount;
    /**
     * The press values for the current model, chosen by ordinal in onActivityCreated.
     * onItemSelected reads pressValues[position], so a spinner position matches an entry here only
     * if setupSpinner found every entry in deviceValues and added a label for each one in the same
     * order.
     */
    public String[] pressValues;

    /** The app settings the touch controls are stored in (MiBandageApp.getSettings()). */
    public MiBandPreferences getPreferences() {
        return getSettings();
    }

    /** The shared preferences that hold the stored band. */
    public android.content.SharedPreferences getStore() {
        return getSharedPrefs();
    }

    /**
     * Recurses through every descendant. Disabling a card therefore disables and makes unclickable
     * every button, check box and spinner inside it. Re-enabling sets clickable to true on every
     * descendant, including views that were not clickable before.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View child = viewGroup.getChildAt(idx);
                setViewEnabled(child, enabled);
            }
        }
    }

    /**
     * Runs one timed recording for the call action stored under prefKey. Recording needs Bluetooth
     * to be on and the licence limit check to pass. The recording then lasts as long as the
     * progress animator runs, and the animator's end handler does all the saving and cleanup.
     */
    public final void startRecording(final String prefKey) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, only the enable request is shown (request code 100) and nothing
        // is recorded. onActivityResult has no case for 100 beyond its shared refreshValues call,
        // so the user has to start recording again.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(btIntent, 100);
            return;
        }

        TouchActivity activity = (TouchActivity) getActivity();
        // When the licence is not unlocked, recording goes ahead only if the activity's
        // isBelowLimit check passes. Otherwise a snackbar is shown and nothing changes.
        if (!LicenseState.unlocked && !activity.isBelowLimit(getPreferences(), getStore(), false)) {
            Snackbar.make(getView(), getString(2131820888, 1), Snackbar.LENGTH_LONG).show();
            return;
        }

        try {
            // pref_touch is set before the activity's disableRecognition is called. Both the
            // animator end handler and the catch block call the activity's enableTouch, so every
            // path out of a started recording reaches enableTouch.
            getPreferences().setBoolean("pref_touch", true);
            ((TouchActivity)getActivity()).disableRecognition();

            final Snackbar feedbackBar;
            // The message depends on what the model supports: touch first, then the music menu,
            // then the default text. feedbackBar is final so the end handler can dismiss it when
            // the recording finishes.
            if (deviceType.isSupportTouch()) {
                feedbackBar = Snackbar.make(getView(), getString(2131820892, deviceType), Snackbar.LENGTH_LONG);
                feedbackBar.show();
            }
            else if (deviceType.isSupportMenuMusic()) {
                feedbackBar = Snackbar.make(getView(), getString(2131820893, deviceType), Snackbar.LENGTH_LONG);
                feedbackBar.show();
            }
            else {
                feedbackBar = Snackbar.make(getView(), getString(2131820894, deviceType), Snackbar.LENGTH_LONG);
                feedbackBar.show();
            }
            final MaterialCardView feedbackCard = getView().findViewById(2131298709);
            final ProgressBar progressBar = getView().findViewById(2131298515);
            final NestedScrollView scrollView = getView().findViewById(2131298509);
            // The call switch and the cards are disabled while recording, so no setting these
            // controls write can change halfway through. The end handler enables them again only
            // if the view still exists.
            setViewEnabled(callSwitch, false);
            setViewEnabled(answerCard, false);
            setViewEnabled(endCard, false);
            setViewEnabled(muteCard, false);
            setViewEnabled(otherFunctionsSwitch, false);
            setViewEnabled(firstExtraCard, false);
            setViewEnabled(secondExtraCard, false);
            TouchTestingImageView imageView = feedbackCard.findViewById(2131298670);
            // Clears the pattern drawn by the previous recording before the card becomes visible
            // again.
            imageView.extraPattern = null;
            imageView.invalidate();
            feedbackCard.setBackgroundColor(backgroundColor);
            feedbackCard.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);

            // The animator's only job is to act as the recording timer: it moves the bar from 0 to
            // 100 over getTouchRecognitionTime() milliseconds, and its end, whether it runs out or
            // is cancelled, finishes the recording.
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            isRecording = true;
            // isRecording and the receiver are set before the animator starts, so touches that
            // arrive from the first frame on are collected and counted.
            touchReceiver = new TouchEventReceiver(this);
            MiBandageUtils.registerAppReceiver(getActivity(), touchReceiver, new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT"));
            // With auto-cancel, starting another ObjectAnimator on the same progress bar and
            // property cancels this one, which also leads to onAnimationEnd.
            progressAnimator.setAutoCancel(true);
            progressAnimator.setDuration(getPreferences().getTouchRecognitionTime());
            UiUtils.applyAnimation(progressAnimator);
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the field first stops the record buttons, onPause, onStop and
                    // onDestroy from cancelling an animation that has already finished.
                    progressAnimator = null;
                    // The touches are evaluated only if there are any and the recording was not
                    // discarded. For example, pressing the first button sets isRecording to false
                    // and cancels, which lands in the else branch: the card is hidden and nothing
                    // is saved.
                    if (touchReceiver != null && touchReceiver.touchEvents != null && !touchReceiver.touchEvents.isEmpty() && isRecording) {
                        MaterialCardView pointTo = null;
                        String pattern = BandConnection.formatTimestamps(deviceType, touchReceiver.touchEvents);

                        // Loads the patterns already stored for the three call actions, so the new
                        // touches can be compared with each of the other two.
                        ArrayMap<String, String> previousValues = getPreferences().getTouchPatternValues();

                        final String answerMatchPattern = previousValues.get("pref_touch_call_answer_pattern");
                        final String endMatchPattern = previousValues.get("pref_touch_call_end_pattern");
                        final String muteMatchPattern = previousValues.get("pref_touch_call_mute_pattern");

                        // a pattern already used by another call action is not saved
                        if (prefKey.equals("pref_touch_call_answer_pattern")) {
                            if (matchesTouchEvents(endMatchPattern, touchReceiver.touchEvents)) {
                                pointTo = endCard;
                            }
                            if (pointTo == null) {
                                if (matchesTouchEvents(muteMatchPattern, touchReceiver.touchEvents)) {
                                    pointTo = muteCard;
                                }
                            }
                        }
                        else if (prefKey.equals("pref_touch_call_end_pattern")) {
                            if (matchesTouchEvents(answerMatchPattern, touchReceiver.touchEvents)) {
                                pointTo = answerCard;
                            }
                            if (pointTo == null) {
                                if (matchesTouchEvents(muteMatchPattern, touchReceiver.touchEvents)) {
                                    pointTo = muteCard;
                                }
                            }
                        }
                        else if (prefKey.equals("pref_touch_call_mute_pattern")) {
                            if (matchesTouchEvents(answerMatchPattern, touchReceiver.touchEvents)) {
                                pointTo = answerCard;
                            }
                            if (pointTo == null) {
                                if (matchesTouchEvents(endMatchPattern, touchReceiver.touchEvents)) {
                                    pointTo = endCard;
                                }
                            }
                        }

                        // With no clash, the formatted pattern is stored under prefKey and the
                        // card fades to the active colour. With a clash, nothing is stored: the
                        // card fades to the highlight colour and the card of the clashing action
                        // is coloured and scrolled into view.
                        if (pointTo == null) {
                            getPreferences().setString(prefKey, pattern);
                            feedbackCard.setBackground(plainTransition);
                            plainTransition.startTransition(300);
                        }
                        else {
                            final MaterialCardView card = pointTo;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Centres the clashing card in the scroll view. A card with
                                    // top 800 and bottom 1000 in a 600-pixel-high view gives (1800
                                    // - 600) / 2 = 600, which puts the card's middle (900) at the
                                    // middle of the viewport (600 + 300). Posting the scroll
                                    // queues it on the view's message queue instead of running it
                                    // inside the animator callback.
                                    scrollView.scrollTo(0, (card.getTop() + card.getBottom() - scrollView.getHeight())/2);
                                }
                            });
                            feedbackCard.setBackground(matchTransition);
                            pointTo.setCardBackgroundColor(highlightColor);
                            matchTransition.startTransition(300);
                        }

                        // The touches are cleared only after both the pattern text and the clash
                        // check have used them. pointTo is copied into a final local so the
                        // delayed runnable can restore that card's colour.
                        touchReceiver.touchEvents.clear();
                        final MaterialCardView pointToView = pointTo;
                        // After 1200 ms, well after the 300 ms transitions have ended, the
                        // feedback card is hidden and the highlighted card goes back to
                        // defaultCardColor.
                        feedbackCard.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                feedbackCard.setVisibility(View.GONE);
                                if (pointToView != null) {
                                    pointToView.setCardBackgroundColor(defaultCardColor);
                                }
                            }
                        }, 1200);
                    }
                    else {
                        feedbackCard.setVisibility(View.GONE);
                    }
                    // These steps run whether or not the touches were evaluated: touch handling is
                    // turned back on, the notification listener is updated with the new
                    // preferences, and the receiver is unregistered so later touches are no longer
                    // collected.
                    TouchActivity activity = (TouchActivity)getActivity();
                    activity.enableTouch();
                    updateNotificationListener();
                    if (touchReceiver != null) {
                        getActivity().unregisterReceiver(touchReceiver);
                        touchReceiver = null;
                    }

                    // getView() is null once the view has been destroyed. In that case, dismissing
                    // the snackbar, hiding the progress bar and re-enabling the cards are all
                    // skipped.
                    if (getView() != null) {
                        feedbackBar.dismiss();
                        progressBar.setVisibility(View.INVISIBLE);
                        setViewEnabled(callSwitch, true);
                        setViewEnabled(answerCard, true);
                        setViewEnabled(endCard, true);
                        setViewEnabled(muteCard, true);
                        setViewEnabled(otherFunctionsSwitch, true);
                        setViewEnabled(firstExtraCard, true);
                        setViewEnabled(secondExtraCard, true);

                        // Refreshes the enabled state of each section from the keys the recording
                        // may just have written.
                        updateControls();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            progressAnimator.start();
        }
        catch (Exception ex) {
            MiBandageApp.logError("TouchControlFragment.record()", ex);
            if (touchReceiver != null) {
                touchReceiver.touchEvents.clear();
                getActivity().unregisterReceiver(touchReceiver);
                touchReceiver = null;
            }

            ((TouchActivity) getActivity()).enableTouch();
            Snackbar.make(getView(), 2131820856, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Called after every change that affects touch handling, such as the section switches,
     * clearing a pattern and the end of a recording, so that the ongoing notification can follow
     * the stored settings.
     */
    public void updateNotificationListener() {
        AndroidNotificationListenerService.requestOngoingUpdateOptionally(getActivity(), getPreferences(), false);
    }

    /**
     * Only changes enabled states; it reads which preference keys exist and never writes.
     * callEnabled is true when either call setting is on. For each call action, the image, label
     * and play/remove buttons need a stored pattern or press. The press button and spinner follow
     * callEnabled alone, so the user can still choose a press to turn a section on. For example,
     * with calls on and nothing stored for "answer", only the answer press controls are enabled.
     */
    public void updateControls() {
        boolean callEnabled = getPreferences().getCall() || getPreferences().getCallNetText();

       /*
        * Answer
        */
        boolean answerTouchEnabled = getPreferences().hasKey("pref_touch_call_answer_pattern");
        boolean answerButtonEnabled = getPreferences().hasKey("pref_touch_call_answer_press");

        {
            MaterialTextView labelView = getView().findViewById(2131298223);
            AppCompatImageView answerImage = getView().findViewById(2131298224);
            AppCompatImageButton playButton = getView().findViewById(2131298213);
            AppCompatImageButton removeButton = getView().findViewById(2131298215);

            if (callEnabled && (answerTouchEnabled || answerButtonEnabled)) {
                answerImage.setEnabled(true);
                labelView.setEnabled(true);
                speakerphoneCheck.setEnabled(true);

                // The press buttons and spinners are set to null in onDestroy, so they are checked
                // before use here.
                if (answerPressButton != null) {
                    answerPressButton.setEnabled(true);
                    answerPressSpinner.setEnabled(true);
                }

                // Playing or removing a pattern makes sense only when a pattern is stored. A
                // section enabled only through its press setting keeps these two buttons disabled.
                playButton.setEnabled(answerTouchEnabled);
                removeButton.setEnabled(answerTouchEnabled);
            }
            else {
                answerImage.setEnabled(false);
                labelView.setEnabled(false);
                speakerphoneCheck.setEnabled(false);

                if (answerPressButton != null) {
                    answerPressButton.setEnabled(callEnabled);
                    answerPressSpinner.setEnabled(callEnabled);
                }

                playButton.setEnabled(false);
                removeButton.setEnabled(false);
            }
        }

        /*
         * End
         */
        boolean endTouchEnabled = getPreferences().hasKey("pref_touch_call_end_pattern");
        boolean endButtonEnabled = getPreferences().hasKey("pref_touch_call_end_press");

        {
            MaterialTextView labelView = getView().findViewById(2131298234);
            AppCompatImageView endImage = getView().findViewById(2131298235);
            AppCompatImageButton playButton = getView().findViewById(2131298225);
            AppCompatImageButton removeButton = getView().findViewById(2131298227);

            if (callEnabled && (endTouchEnabled || endButtonEnabled)) {
                endImage.setEnabled(true);
                labelView.setEnabled(true);
                if (endPressButton != null) {
                    endPressButton.setEnabled(true);
                    endPressSpinner.setEnabled(true);
                }

                playButton.setEnabled(endTouchEnabled);
                removeButton.setEnabled(endTouchEnabled);
            }
            else {
                endImage.setEnabled(false);
                labelView.setEnabled(false);
                if (endPressButton != null) {
                    endPressButton.setEnabled(callEnabled);
                    endPressSpinner.setEnabled(callEnabled);
                }

                playButton.setEnabled(false);
                removeButton.setEnabled(false);
            }
        }

        /*
         * Mute
         */
        boolean muteTouchEnabled = getPreferences().hasKey("pref_touch_call_mute_pattern");
        boolean muteButtonEnabled = getPreferences().hasKey("pref_touch_call_mute_press");

        {
            MaterialTextView labelView = getView().findViewById(2131298245);
            AppCompatImageView muteImage = getView().findViewById(2131298246);
            AppCompatImageButton playButton = getView().findViewById(2131298236);
            AppCompatImageButton removeButton = getView().findViewById(2131298238);

            if (callEnabled && (muteTouchEnabled || muteButtonEnabled)) {
                muteImage.setEnabled(true);
                labelView.setEnabled(true);
                if (mutePressButton != null) {
                    // Inside this branch callEnabled is already true, so the mute press controls
                    // are enabled just as the answer and end ones are.
                    mutePressButton.setEnabled(callEnabled);
                    mutePressSpinner.setEnabled(callEnabled);
                }

                playButton.setEnabled(muteTouchEnabled);
                removeButton.setEnabled(muteTouchEnabled);
            }
            else {
                muteImage.setEnabled(false);
                labelView.setEnabled(false);
                if (mutePressButton != null) {
                    mutePressButton.setEnabled(callEnabled);
                    mutePressSpinner.setEnabled(callEnabled);
                }

                playButton.setEnabled(false);
                removeButton.setEnabled(false);
            }
        }

        {
            // Device function
            boolean functionButtonEnabled  = getPreferences().hasKey("pref_touch_device_location_function_press");
            boolean functionButtonEnabledOn = false;

            MaterialTextView labelView = getView().findViewById(2131298311);
            AppCompatImageView iconView = getView().findViewById(2131298312);

            // Without a stored press for the find-device function, the whole section is disabled.
            if (!functionButtonEnabled) {
                iconView.setEnabled(false);
                labelView.setEnabled(false);
                deviceRingtonePickButton.setEnabled(false);
                deviceRingtoneLabel.setEnabled(false);
                notMutedOnlyCheck.setEnabled(false);
                deviceRingtoneClearButton.setEnabled(false);
            }
            else {
                // With a stored press, the section is enabled only when that press is "FUNCTION".
                // The not-muted-only box and the clear button also need a stored ringtone. For
                // example, a stored "CONTROL" press leaves the icon, label and ringtone picker
                // disabled.
                functionButtonEnabledOn = "FUNCTION".equals(getPreferences().getTouchDeviceLocationFunctionPress());
                iconView.setEnabled(functionButtonEnabledOn);
                labelView.setEnabled(functionButtonEnabledOn);
                deviceRingtonePickButton.setEnabled(functionButtonEnabledOn);
                deviceRingtoneLabel.setEnabled(functionButtonEnabledOn);

                String searchRingtone = getPreferences().getTouchDeviceLocationFunctionRingtone();

                if (functionButtonEnabledOn && searchRingtone != null) {
                    notMutedOnlyCheck.setEnabled(true);
                    deviceRingtoneClearButton.setEnabled(true);
                }
                else {
                    notMutedOnlyCheck.setEnabled(false);
                    deviceRingtoneClearButton.setEnabled(false);
                }
            }
        }

        {
            boolean functionButtonEnabled  = getPreferences().hasKey("pref_touch_call_mute_toggle_function_press");

            MaterialTextView labelView = getView().findViewById(2131298507);
            AppCompatImageView iconView = getView().findViewById(2131298508);

            // The mute toggle section depends only on whether its press key exists. Within an
            // enabled section, the ringtone clear button also needs a non-empty stored ringtone.
            if (!functionButtonEnabled) {
                iconView.setEnabled(false);
                labelView.setEnabled(false);
                muteToggleOpenButton.setEnabled(false);
                muteToggleSpinner.setEnabled(false);
                muteToggleRingtoneButton.setEnabled(false);
                muteToggleRingtoneLabel.setEnabled(false);
                muteRingtoneClearButton.setEnabled(false);
            }
            else {
                iconView.setEnabled(true);
                labelView.setEnabled(true);
                muteToggleOpenButton.setEnabled(true);
                muteToggleSpinner.setEnabled(true);
                muteToggleRingtoneButton.setEnabled(true);
                muteToggleRingtoneLabel.setEnabled(true);

                String toggleRingtonePath = getPreferences().getTouchCallMuteToggleFunctionRingtone();
                muteRingtoneClearButton.setEnabled(toggleRingtonePath != null && !toggleRingtonePath.isEmpty());
            }
        }

        boolean musicPlayerEnabled  = getPreferences().hasKey("pref_touch_music_function_press");
        boolean packageNameEnabled = getPreferences().hasKey("pref_touch_music_function_package");

        AppCompatImageView musicPlayerImageView = getView().findViewById(2131298397);
        MaterialTextView musicPlayerTextView = getView().findViewById(2131298396);

        // While the music section is disabled, the package button keeps its app icon. The tint is
        // removed and its alpha is set by hand to the disabled alpha, so the icon looks dimmed
        // like the other widgets.
        if (!musicPlayerEnabled) {
            musicPlayerImageView.setEnabled(false);
            musicPlayerTextView.setEnabled(false);
            musicLaunchCheck.setEnabled(false);
            musicPlayerButton.setEnabled(false);
            musicPlayerSpinner.setEnabled(false);
            musicPackageButton.setEnabled(false);
            appLabel.setEnabled(false);
            packageNameText.setEnabled(false);
            musicInfoButton.setEnabled(false);
            musicInfoSpinner.setEnabled(false);
            musicPackageClearButton.setEnabled(false);

            if (packageNameEnabled) {
                musicPackageButton.getDrawable().setTintList(null);
                musicPackageButton.getDrawable().setAlpha(UiUtils.getDisabledAlpha(getContext()));
            }
        }
        else {
            musicPlayerImageView.setEnabled(true);
            musicPlayerTextView.setEnabled(true);
            musicLaunchCheck.setEnabled(true);
            musicPlayerButton.setEnabled(true);
            musicPlayerSpinner.setEnabled(true);
            musicPackageButton.setEnabled(true);
            appLabel.setEnabled(true);
            packageNameText.setEnabled(true);
            musicInfoButton.setEnabled(true);
            musicInfoSpinner.setEnabled(true);
            String musicPackageName = getPreferences().getTouchMusicFunctionPackage();
            // The clear button is enabled only when a non-empty package name is stored, so there
            // is something to clear.
            musicPackageClearButton.setEnabled(musicPackageName != null && !musicPackageName.isEmpty());

            // When the section is enabled, the app icon is returned to full opacity (255). The
            // alpha is set here because it was set by hand in the disabled branch.
            if (packageNameEnabled) {
                musicPackageButton.getDrawable().setTintList(null);
                musicPackageButton.getDrawable().setAlpha(255);
            }
        }
    }

    /**
     * Copies the stored values into the widgets. It is called at the end of onActivityCreated and
     * after every clear, picker result or launch toggle. Check boxes whose checked-change listener
     * writes preferences are detached before setChecked and attached again afterwards, so filling
     * them in does not write the same value back.
     */
    public final void refreshValues() {
        boolean answerCallSpeakerphone = getPreferences().getTouchCallAnswerSpeakerphone();
        speakerphoneCheck.setChecked(answerCallSpeakerphone);

        String toneRingtoneUriData = getPreferences().getTouchCallMuteToggleFunctionRingtone();
        // When no ringtone is stored, or the stored URI does not resolve to a ringtone, the label
        // shows this default text.
        String toneRingtoneTitle = getString(2131821008);
        if (toneRingtoneUriData != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(toneRingtoneUriData));
            if (ringtone != null) {
                toneRingtoneTitle = ringtone.getTitle(getActivity());
            }
        }
        muteToggleRingtoneLabel.setText(toneRingtoneTitle);

        int muteToggleRingerMode = getPreferences().getTouchCallMuteToggleFunctionRingerMode();
        // The stored int is used directly as the spinner position, so the order of the spinner
        // entries must match the stored ringer-mode numbers. When setup triggers the spinner's
        // listener, it returns early while the fragment is not resumed, so no value is written
        // back.
        muteToggleSpinner.setSelection(muteToggleRingerMode, false);

        String functionRingtoneUriData = getPreferences().getTouchDeviceLocationFunctionRingtone();
        String functionRingtoneTitle = getString(2131821008);
        if (functionRingtoneUriData != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(functionRingtoneUriData));
            if (ringtone != null) {
                functionRingtoneTitle = ringtone.getTitle(getActivity());
            }
            else {
                // A device-location ringtone that no longer resolves is removed from the
                // preferences. The mute toggle ringtone above is left stored and only shown under
                // the default label.
                getPreferences().removeKey("pref_touch_device_location_function_ringtone");
            }
        }
        deviceRingtoneLabel.setText(functionRingtoneTitle);

        notMutedOnlyCheck.setOnCheckedChangeListener(null);
        boolean onlyNotMuted = getPreferences().getTouchDeviceLocationFunctionNotMutedOnly();
        notMutedOnlyCheck.setChecked(onlyNotMuted);
        notMutedOnlyCheck.setOnCheckedChangeListener(this);

        boolean musicLaunch = getPreferences().getTouchMusicFunctionLaunch();
        musicLaunchCheck.setOnCheckedChangeListener(null);
        musicLaunchCheck.setChecked(musicLaunch);
        musicLaunchCheck.setOnCheckedChangeListener(this);

        // The info group is shown when launching the player is on, and hidden otherwise only if it
        // is currently visible.
        if (musicLaunch) {
            getView().findViewById(2131298384).setVisibility(View.VISIBLE);
        }
        else {
            View musicInfoGroup = getView().findViewById(2131298384);
            if (musicInfoGroup.getVisibility() == View.VISIBLE) {
                musicInfoGroup.setVisibility(View.GONE);
            }
        }

        String labelText = getString(2131821407);
        String packageName = getPreferences().getTouchMusicFunctionPackage();
        // With a stored package, the button shows the app's icon, the label shows its name and the
        // text shows its package. If the package is not installed, the label reads "Uninstalled"
        // and the package text is left as it was.
        if (packageName != null) {
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                musicPackageButton.setImageDrawable(applicationInfo.loadIcon(packageManager).mutate());
                labelText = applicationInfo.loadLabel(packageManager).toString();
                packageNameText.setText(applicationInfo.packageName);
            }
            catch (PackageManager.NameNotFoundException e) {
                labelText = "Uninstalled";
            }
        }
        else {
            packageNameText.setText(null);
        }
        appLabel.setText(labelText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All colours are resolved against the current theme. They fill the three transition
        // drawables and are used again by the receiver and the recording end handler.
        defaultCardColor = UiUtils.getPrimaryColor(getContext());
        activeColor = ResourcesCompat.getColor(MiBandageApp.instance.getResources(), 2131099706, getContext().getTheme());
        highlightColor = ResourcesCompat.getColor(MiBandageApp.instance.getResources(), 2131099705, getContext().getTheme());
        backgroundColor = UiUtils.getSurfaceColor(getContext());

        // Each TransitionDrawable fades from its first layer to its second when startTransition is
        // called. The drawables are built here once and shared by every recording.
        ColorDrawable[] color = { new ColorDrawable(defaultCardColor), new ColorDrawable(backgroundColor)};
        defaultTransition = new TransitionDrawable(color);
        color = new ColorDrawable[] { new ColorDrawable(backgroundColor), new ColorDrawable(activeColor)};
        plainTransition = new TransitionDrawable(color);
        color = new ColorDrawable[] { new ColorDrawable(backgroundColor), new ColorDrawable(highlightColor)};
        matchTransition = new TransitionDrawable(color);

        // integrity check of the host activity
        if (PulseSettingsFragment.signatureCharAt(getActivity(), 855) != '4') {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(2131493057, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bonded device must be read first, because the label array, the press values, the
        // visible cards and the test image view all depend on it.
        deviceType = MiBandSessionState.getBondedDevice(getStore());

        deviceValues = getResources().getStringArray(2130903113);
        // Groups of ordinals select one of three label arrays. An ordinal outside every group
        // leaves deviceLabels null.
        switch (deviceType.ordinal()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                deviceLabels = getResources().getStringArray(2130903110);
                break;
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                deviceLabels = getResources().getStringArray(2130903112);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                deviceLabels = getResources().getStringArray(2130903111);
                break;
            default:
                break;
        }

        TouchTestingImageView imageView = getView().findViewById(2131298670);
        // The test image view draws patterns for this device type and reads settings from the same
        // preferences that store them.
        imageView.actionHandler = deviceType;
        imageView.settings = getPreferences();

        answerCard = getView().findViewById(2131298216);
        endCard = getView().findViewById(2131298228);
        muteCard = getView().findViewById(2131298239);
        firstExtraCard = getView().findViewById(2131298303);
        secondExtraCard = getView().findViewById(2131298497);
        thirdExtraCard = getView().findViewById(2131298378);

        AppCompatImageButton recordButton = getView().findViewById(2131298707);
        // Ends the recording early and discards it: isRecording is set to false before cancel, and
        // cancel still calls onAnimationEnd, where the touches are skipped.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressAnimator != null && progressAnimator.isStarted()) {
                    isRecording = false;
                    progressAnimator.cancel();
                }
            }
        });

        AppCompatImageButton discardButton = getView().findViewById(2131298708);
        // Ends the recording early but keeps it: isRecording stays true, so onAnimationEnd
        // evaluates and possibly saves the touches recorded so far.
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressAnimator != null && progressAnimator.isStarted()) {
                    isRecording = true;
                    progressAnimator.cancel();
                }
            }
        });

        callSwitch = getView().findViewById(2131298337);
        // The switch is set before its listener is attached, so putting the stored state into it
        // writes nothing back. After this point each toggle stores the new value and shows or
        // hides the three call cards.
        callSwitch.setChecked(getPreferences().getTouchCall());
        callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getPreferences().setBoolean("pref_touch_call", isChecked);
                if (isChecked) {
                    answerCard.setVisibility(View.VISIBLE);
                    endCard.setVisibility(View.VISIBLE);
                    muteCard.setVisibility(View.VISIBLE);
                }
                else {
                    answerCard.setVisibility(View.GONE);
                    endCard.setVisibility(View.GONE);
                    muteCard.setVisibility(View.GONE);
                }
                updateNotificationListener();
            }
        });
        // The listener only handles later changes, so the starting visibility of the cards is set
        // here from the stored state.
        if (!callSwitch.isChecked()) {
            answerCard.setVisibility(View.GONE);
            endCard.setVisibility(View.GONE);
            muteCard.setVisibility(View.GONE);
        }

        // Record and press controls for calls are enabled only when one of the two call settings
        // is on. updateControls repeats this check later.
        boolean callEnabled = getPreferences().getCall() || getPreferences().getCallNetText();

        // Answer call
        speakerphoneCheck = getView().findViewById(2131298222);
        UiUtils.setCheckIcon(speakerphoneCheck, 2131231253);
        AppCompatImageButton answerRecordButton = getView().findViewById(2131298214);
        AppCompatImageButton answerPlayButton = getView().findViewById(2131298213);
        AppCompatImageButton answerResetButton = getView().findViewById(2131298215);

        speakerphoneCheck.setOnClickListener(this);
        answerRecordButton.setOnClickListener(this);
        answerRecordButton.setEnabled(callEnabled);
        answerPlayButton.setOnClickListener(this);
        answerResetButton.setOnClickListener(this);

        // End call
        AppCompatImageButton endRecordButton = getView().findViewById(2131298226);
        AppCompatImageButton endPlayButton = getView().findViewById(2131298225);
        AppCompatImageButton endResetButton = getView().findViewById(2131298227);

        endRecordButton.setOnClickListener(this);
        endRecordButton.setEnabled(callEnabled);
        endPlayButton.setOnClickListener(this);
        endResetButton.setOnClickListener(this);

        // Mute call
        AppCompatImageButton muteRecordButton = getView().findViewById(2131298237);
        AppCompatImageButton mutePlayButton = getView().findViewById(2131298236);
        AppCompatImageButton muteResetButton = getView().findViewById(2131298238);

        muteRecordButton.setOnClickListener(this);
        muteRecordButton.setEnabled(callEnabled);
        mutePlayButton.setOnClickListener(this);
        muteResetButton.setOnClickListener(this);

        // Device find
        {
            deviceRingtonePickButton = getView().findViewById(2131298302);
            deviceRingtoneLabel = getView().findViewById(2131298310);
            deviceRingtoneClearButton = getView().findViewById(2131298301);

            notMutedOnlyCheck = getView().findViewById(2131298306);
            UiUtils.setCheckIcon(notMutedOnlyCheck, 2131231018);
            notMutedOnlyCheck.setOnCheckedChangeListener(this);

            deviceRingtonePickButton.setOnClickListener(this);
            deviceRingtoneLabel.setOnClickListener(this);
            deviceRingtoneClearButton.setOnClickListener(this);
        }

        // Each array starts with "NONE", so position 0 of every press spinner means "no press";
        // onItemSelected removes the key in that case. The model's ordinal then chooses which of
        // the three arrays becomes pressValues.
        String[] pressFull = new String[] { "NONE", "TOUCH", "DOUBLE_TOUCH", "LONG_TOUCH" };
        String[] pressMedium = new String[] { "NONE", "LONG_TOUCH", "TOUCH" };
        String[] pressLimited = new String[] { "NONE", "LONG_TOUCH", "TOUCH", "BUTTON" };
        switch (deviceType.ordinal()) {
            case 0:
            case 1:
            case 2:
                pressValues = pressFull;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                pressValues = pressMedium;
                break;
            case 10:
            case 11:
                pressValues = pressLimited;
                break;
            case 12:
            case 13:
                pressValues = pressMedium;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                pressValues = pressLimited;
                break;
            default:
                break;
        }

        {
            // Toggle call mute

            muteToggleOpenButton = getView().findViewById(2131298495);
            muteToggleRingtoneButton = getView().findViewById(2131298496);
            muteToggleRingtoneLabel = getView().findViewById(2131298506);
            muteRingtoneClearButton = getView().findViewById(2131298498);

            muteToggleOpenButton.setOnClickListener(this);
            muteToggleRingtoneButton.setOnClickListener(this);
            muteToggleRingtoneLabel.setOnClickListener(this);
            muteRingtoneClearButton.setOnClickListener(this);

            muteToggleSpinner = getView().findViewById(2131298505);
            // The isResumed guard ignores the callback that comes from setting up the spinner, so
            // only a selection made by the user stores the ringer mode, stored as the position.
            muteToggleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null || !isResumed()) {
                        return;
                    }
                    getPreferences().setInt("pref_touch_call_mute_toggle_function_ringer_mode", position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        {
            // Music player (and other media keys)

            musicLaunchCheck = getView().findViewById(2131298388);
            UiUtils.setCheckIcon(musicLaunchCheck, 2131231191);

            musicPlayerButton = getView().findViewById(2131298381);
            musicPlayerSpinner = getView().findViewById(2131298392);

            musicPackageButton = getView().findViewById(2131298382);
            appLabel = getView().findViewById(2131298386);
            packageNameText = getView().findViewById(2131298385);
            musicPackageClearButton = getView().findViewById(2131298379);
            musicInfoButton = getView().findViewById(2131298380);
            musicInfoSpinner = getView().findViewById(2131298387);

            musicLaunchCheck.setOnClickListener(this);
            musicPlayerButton.setOnClickListener(this);
            musicPackageButton.setOnClickListener(this);
            appLabel.setOnClickListener(this);
            packageNameText.setOnClickListener(this);
            musicPackageClearButton.setOnClickListener(this);
            musicInfoButton.setOnClickListener(this);

            String selectedPlayer = getPreferences().getTouchMusicPlayer();

            String[] playerKeys;
            final String[] playerValues;

            // "ACTIVE" is left out of the player choices. For a resource array {ACTIVE, A, B}, the
            // list becomes {A, B}, and a stored value of B selects position 1.
            String[] musicPlaybackSpinnerValues = getResources().getStringArray(2130903109);

            ArrayList<String> musicPlaybackSpinnerFilteredValueList = new ArrayList<>(musicPlaybackSpinnerValues.length-1);
            for (String value: musicPlaybackSpinnerValues) {
                if (value.equals("ACTIVE")) {
                    continue;
                }
                musicPlaybackSpinnerFilteredValueList.add(value);
            }
            playerKeys = musicPlaybackSpinnerFilteredValueList.toArray(new String[musicPlaybackSpinnerFilteredValueList.size()]);
            playerValues = playerKeys;


            for (int idx = 0; idx < playerValues.length; idx++) {
                String value = playerValues[idx];
                if (selectedPlayer.equals(value)) {
                    musicPlayerSpinner.setSelection(idx);
                    break;
                }
            }

            musicPlayerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null || !isResumed()) {
                        return;
                    }
                    String value = playerValues[position];
                    getPreferences().setString("pref_touch_music_function_player", value);
                    View musicInfoGroup = getView().findViewById(2131298384);
                    // Only the first player choice shows the music info group; any other choice
                    // hides it.
                    if (position == 0) {
                        musicInfoGroup.setVisibility(View.VISIBLE);
                    } else {
                        musicInfoGroup.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            String[] infoKeys = getResources().getStringArray(2130903105);

            String selectedInfo = getPreferences().getTouchMusicFunctionInfo();

            // The stored info value is looked up by position in the resource array. If no entry
            // matches, the spinner keeps its first item.
            for (int idx = 0; idx < infoKeys.length; idx++) {
                String value = infoKeys[idx];
                if (selectedInfo.equals(value)) {
                    musicInfoSpinner.setSelection(idx);
                    break;
                }
            }

            musicInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (getActivity() == null || !isResumed()) {
                        return;
                    }
                    String value = infoKeys[position];
                    getPreferences().setString("pref_touch_music_function_info", value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        otherFunctionsSwitch = getView().findViewById(2131298339);
        // When the model supports none of find-device, silent and music menus, the switch and all
        // three extra cards are hidden. Otherwise the switch shows only the cards whose feature
        // the model supports.
        if (!deviceType.isSupportMenuFindDevice() && !deviceType.isSupportMenuSilent() && !deviceType.isSupportMenuMusic()) {
            otherFunctionsSwitch.setVisibility(View.GONE);
            firstExtraCard.setVisibility(View.GONE);
            secondExtraCard.setVisibility(View.GONE);
            thirdExtraCard.setVisibility(View.GONE);
        }
        else {
            // The switch is again set before its listener is attached, so restoring the stored
            // state does not write it back.
            otherFunctionsSwitch.setChecked(getPreferences().getTouchOtherFunctions());
            otherFunctionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getPreferences().setBoolean("pref_touch_other_functions", isChecked);
                    if (isChecked) {
                        if (deviceType.isSupportMenuFindDevice()) {
                            firstExtraCard.setVisibility(View.VISIBLE);
                        }
                        else {
                            firstExtraCard.setVisibility(View.GONE);
                        }
                        if (deviceType.isSupportMenuSilent()) {
                            secondExtraCard.setVisibility(View.VISIBLE);
                        }
                        else {
                            secondExtraCard.setVisibility(View.GONE);
                        }
                        if (deviceType.isSupportMenuMusic()) {
                            thirdExtraCard.setVisibility(View.VISIBLE);
                        }
                        else {
                            thirdExtraCard.setVisibility(View.GONE);
                        }
                    }
                    else {
                        firstExtraCard.setVisibility(View.GONE);
                        secondExtraCard.setVisibility(View.GONE);
                        thirdExtraCard.setVisibility(View.GONE);
                    }

                    updateNotificationListener();
                }
            });

            if (otherFunctionsSwitch.isChecked()) {
                if (deviceType.isSupportMenuFindDevice()) {
                    firstExtraCard.setVisibility(View.VISIBLE);
                }
                else {
                    firstExtraCard.setVisibility(View.GONE);
                }
                if (deviceType.isSupportMenuSilent()) {
                    secondExtraCard.setVisibility(View.VISIBLE);
                }
                else {
                    secondExtraCard.setVisibility(View.GONE);
                }
                if (deviceType.isSupportMenuMusic()) {
                    thirdExtraCard.setVisibility(View.VISIBLE);
                }
                else {
                    thirdExtraCard.setVisibility(View.GONE);
                }
            }
            else {
                firstExtraCard.setVisibility(View.GONE);
                secondExtraCard.setVisibility(View.GONE);
                thirdExtraCard.setVisibility(View.GONE);
            }
        }

        // Menus
        answerPressButton = getView().findViewById(2131298219);
        answerPressButton.setEnabled(callEnabled);
        answerPressButton.setOnClickListener(this);

        answerPressSpinner = getView().findViewById(2131298220);
        answerPressSpinner.setEnabled(callEnabled);
        String answerCallPress = getPreferences().getTouchCallAnswerPress();
        setupSpinner(answerPressSpinner, deviceValues, pressValues, deviceLabels, answerCallPress);
        answerPressSpinner.setOnItemSelectedListener(this);

        endPressButton = getView().findViewById(2131298231);
        endPressButton.setEnabled(callEnabled);
        endPressButton.setOnClickListener(this);
        endPressSpinner = getView().findViewById(2131298232);
        endPressSpinner.setEnabled(callEnabled);
        String endCallPress = getPreferences().getTouchCallEndPress();
        setupSpinner(endPressSpinner, deviceValues, pressValues, deviceLabels, endCallPress);
        endPressSpinner.setOnItemSelectedListener(this);

        mutePressButton = getView().findViewById(2131298242);
        mutePressButton.setOnClickListener(this);
        mutePressSpinner = getView().findViewById(2131298243);
        mutePressSpinner.setEnabled(callEnabled);
        String muteCallPress = getPreferences().getTouchCallMutePress();
        setupSpinner(mutePressSpinner, deviceValues, pressValues, deviceLabels, muteCallPress);
        mutePressSpinner.setOnItemSelectedListener(this);

        // Values and allowed values are the same array, so the labels appear in order: position 0
        // is none, 1 is FUNCTION and 2 is CONTROL, the same positions onItemSelected handles for
        // this spinner.
        String[] deviceFunctionLabels = new String[] { getString(2131821008), getString(2131821433, deviceType), getString(2131821434)};
        String[] deviceFunctionValues = new String[] { null, "FUNCTION", "CONTROL"};
        deviceFunctionButton = getView().findViewById(2131298307);
        deviceFunctionButton.setOnClickListener(this);
        deviceFunctionSpinner = getView().findViewById(2131298308);
        String deviceFunctionPress = getPreferences().getTouchDeviceLocationFunctionPress();
        setupSpinner(deviceFunctionSpinner, deviceFunctionValues, deviceFunctionValues, deviceFunctionLabels, deviceFunctionPress);
        deviceFunctionSpinner.setOnItemSelectedListener(this);

        {
            // These spinners list only none and FUNCTION, so only positions 0 and 1 can be picked.
            String[] functionLabels = new String[] { getString(2131821008), getString(2131821433, deviceType)};
            String[] functionValues = new String[] { null, "FUNCTION"};
            appBroadcastButton = getView().findViewById(2131298502);
            appBroadcastButton.setOnClickListener(this);
            appBroadcastSpinner = getView().findViewById(2131298503);
            String muteToggleFunction = getPreferences().getTouchCallMuteToggleFunctionPress();
            setupSpinner(appBroadcastSpinner, functionValues, functionValues, functionLabels, muteToggleFunction);
            appBroadcastSpinner.setOnItemSelectedListener(this);
        }

        {
            // Music playback play button dropdown
            String[] functionLabels = new String[] { getString(2131821008), getString(2131821433, deviceType)};
            String[] functionValues = new String[] { null, "FUNCTION"};
            String musicFunction = getPreferences().getTouchMusicFunctionPress();
            musicFunctionButton = getView().findViewById(2131298393);
            musicFunctionButton.setOnClickListener(this);
            musicFunctionSpinner = getView().findViewById(2131298394);
            setupSpinner(musicFunctionSpinner, functionValues, functionValues, functionLabels, musicFunction);
            musicFunctionSpinner.setOnItemSelectedListener(this);
        }

        // Must come last, because it writes into the widgets that the steps above have just looked
        // up.
        refreshValues();
    }

    /**
     * Builds the adapter in allowedValues order. For each allowed value, it finds the index of the
     * matching value in allValues and adds the label at that index. A null allowed value matches a
     * null value, and an allowed value with no match adds nothing, which shifts later positions.
     * For example, allValues {a,b,c}, labels {A,B,C} and allowed {a,c} give [A,C], and a stored
     * value of c selects position 1.
     */
    public final void setupSpinner(AppCompatSpinner spinner, String[] allValues, String[] allowedValues, String[] labels, String value) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        for (String allowedVal: allowedValues) {
            for (int idx = 0; idx < allValues.length; idx++) {
                String defVal = allValues[idx];
                if (allowedVal == null && defVal == null || allowedVal.equals(defVal)) {
                    adapter.add(labels[idx]);
                    break;
                }
            }
        }
        spinner.setAdapter(adapter);
        if (value != null) {
            // The search starts at 1 because position 0 is the adapter's default selection, so a
            // null or unmatched value leaves the "none" entry selected.
            for (int idx = 1; idx < allowedValues.length; idx++) {
                String defVal = allowedValues[idx];
                if (value.equals(defVal)) {
                    spinner.setSelection(idx);
                    break;
                }
            }
        }
    }

    /**
     * Removing the key disables that section's play and remove buttons on the next updateControls.
     * Touch handling and the notification listener are refreshed so the cleared pattern stops
     * being used.
     */
    public final void clearPattern(String key) {
        getPreferences().removeKey(key);
        ((TouchActivity)getActivity()).enableTouch();
        updateNotificationListener();
        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen discards a running recording: isRecording is set to false before
        // cancel, so onAnimationEnd saves nothing.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            isRecording = false;
            progressAnimator.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabled states are recalculated on every start, so changes made to preferences elsewhere
        // are shown when the screen returns.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel runs onAnimationEnd at once, and that handler already unregisters and nulls
        // touchReceiver. The block below therefore finds a receiver only when no animation was
        // running.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            isRecording = false;
            progressAnimator.cancel();
        }
        if (touchReceiver != null) {
            getActivity().unregisterReceiver(touchReceiver);
            touchReceiver.touchEvents.clear();
            // Setting the receiver's fields to null also makes any broadcast delivered late return
            // at its fragmentRef check.
            touchReceiver.touchEvents = null;
            touchReceiver.cardView = null;
            touchReceiver.imageView = null;
            touchReceiver.feedbackTransition = null;
            touchReceiver.fragmentRef = null;
            touchReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Same shutdown as onStop, for a fragment destroyed without a matching stop.
        if (progressAnimator != null && progressAnimator.isStarted()) {
            isRecording = false;
            progressAnimator.cancel();
        }
        if (touchReceiver != null) {
            getActivity().unregisterReceiver(touchReceiver);
            touchReceiver.touchEvents.clear();
            touchReceiver.touchEvents = null;
            touchReceiver.cardView = null;
            touchReceiver.imageView = null;
            touchReceiver.feedbackTransition = null;
            touchReceiver.fragmentRef = null;
            touchReceiver = null;

        }

        // The fragment drops its references to its drawables, animator and widgets here.
        defaultTransition = null;
        plainTransition = null;
        matchTransition = null;
        progressAnimator = null;

        callSwitch = null;
        answerCard = null;
        endCard = null;
        muteCard = null;

        otherFunctionsSwitch = null;

        firstExtraCard = null;
        speakerphoneCheck = null;
        answerPressButton = null;
        endPressSpinner = null;
        endPressButton = null;
        mutePressSpinner = null;
        mutePressButton = null;
        answerPressButton = null;
        endPressSpinner = null;

        muteToggleRingtoneLabel = null;

        deviceRingtoneLabel = null;
        notMutedOnlyCheck = null;

        // Click listeners are removed from these buttons before the last of them is set to null
        // below.
        muteToggleOpenButton.setOnClickListener(null);
        muteToggleOpenButton.setOnClickListener(null);
        muteToggleRingtoneButton.setOnClickListener(null);
        deviceRingtonePickButton.setOnClickListener(null);

        deviceRingtonePickButton = null;
        deviceLabels = null;
        deviceValues = null;
        pressValues = null;
        deviceType = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Handles every clicked view that was given `this` in onActivityCreated, by id. Play,
        // record and remove are handled per call action; the press buttons open their spinner; the
        // remaining cases handle ringtone pickers, clear buttons and the app chooser.
        Context context = getActivity();

        switch (v.getId()) {
            case 2131298213:
                playPattern("pref_touch_call_answer_pattern");
                break;
            case 2131298214:
                // Recording the answer pattern needs READ_PHONE_STATE. Without it, the permission
                // is requested (request code 1) and recording does not start.
                int answerVibrationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if (answerVibrationPermission == PackageManager.PERMISSION_GRANTED) {
                    startRecording("pref_touch_call_answer_pattern");
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
                break;
            case 2131298215:
                clearPattern("pref_touch_call_answer_pattern");
                break;
            case 2131298219:
                answerPressSpinner.performClick();
                break;
            case 2131298222:
                getPreferences().setBoolean("pref_touch_call_answer_speakerphone", speakerphoneCheck.isChecked());
                break;
            case 2131298225:
                playPattern("pref_touch_call_end_pattern");
                break;
            case 2131298226:
                // Recording the end pattern needs READ_PHONE_STATE and CALL_PHONE. Only one
                // permission is requested per click, READ_PHONE_STATE first (code 1), then
                // CALL_PHONE (code 2), so a user missing both has to click twice.
                int endVibrationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                int endVibrationPermission2 = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
                if (endVibrationPermission == PackageManager.PERMISSION_GRANTED && endVibrationPermission2 == PackageManager.PERMISSION_GRANTED) {
                    startRecording("pref_touch_call_end_pattern");
                } else if (endVibrationPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else if (endVibrationPermission2 != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 2);
                }
                break;
            case 2131298227:
                clearPattern("pref_touch_call_end_pattern");
                break;
            case 2131298231:
                endPressSpinner.performClick();
                break;
            case 2131298236:
                playPattern("pref_touch_call_mute_pattern");
                break;
            case 2131298237:
                NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                Intent callPermissionIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                // On API 23 and up, recording the mute pattern needs notification policy access.
                // When that access is missing and the settings screen can be opened, a snackbar
                // offers to open it and recording does not start. In every other case recording
                // starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted() && callPermissionIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    Snackbar snackbar = Snackbar.make(getView(), getString(2131820851), Snackbar.LENGTH_LONG);
                    snackbar.setAction(2131820869, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(callPermissionIntent);
                        }
                    });
                    snackbar.show();
                } else {
                    startRecording("pref_touch_call_mute_pattern");
                }
                break;
            case 2131298238:
                clearPattern("pref_touch_call_mute_pattern");
                break;
            case 2131298242:
                mutePressSpinner.performClick();
                break;
            case 2131298301:
                // Removes the stored ringtone and disables the clear button straight away.
                // refreshValues then puts the default label back.
                getPreferences().removeKey("pref_touch_device_location_function_ringtone");
                deviceRingtoneClearButton.setEnabled(false);
                refreshValues();
                break;
            case 2131298302:
            case 2131298310:
                // The picker lists all ringtone types with default and silent entries, and starts
                // at the currently stored URI if one exists. Its result comes back as request code
                // 5. Without READ_EXTERNAL_STORAGE, only the permission request (code 101) is
                // made.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent findDeviceRingtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    findDeviceRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    findDeviceRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    findDeviceRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    findDeviceRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                    String currentRingtoneUri = getPreferences().getTouchDeviceLocationSearchRingtone();
                    if (currentRingtoneUri != null) {
                        findDeviceRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingtoneUri));
                    }
                    startActivityForResult(findDeviceRingtoneIntent, 5);
                }
                else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                }
                break;
            case 2131298307:
                deviceFunctionSpinner.performClick();
                break;
            case 2131298379:
                getPreferences().removeKey("pref_touch_music_function_package");
                musicPackageClearButton.setEnabled(false);
                // Removes the stored package and puts the button's generic icon back in place of
                // the app icon that refreshValues set earlier.
                musicPackageButton.setImageResource(2131230955);
                refreshValues();
                break;
            case 2131298380:
                musicInfoSpinner.performClick();
                break;
            case 2131298381:
                musicPlayerSpinner.performClick();
                break;
            case 2131298382:
            case 2131298385:
            case 2131298386:
                // The chooser is asked to list only launchable apps. Its result comes back as
                // request code 8 with the package name.
                Intent chooseAppIntent = new Intent(getActivity(), AppChooserActivity.class);
                chooseAppIntent.putExtra("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", true);
                startActivityForResult(chooseAppIntent, 8);
                break;
            case 2131298388:
                // The launch setting is written from this click listener, not from a
                // checked-change listener. refreshValues then shows or hides the info group and
                // updateControls updates the enabled states.
                getPreferences().setBoolean("pref_touch_music_function_launch", musicLaunchCheck.isChecked());
                refreshValues();
                updateControls();
                break;
            case 2131298393:
                musicFunctionSpinner.performClick();
                break;
            case 2131298495:
                muteToggleSpinner.performClick();
                break;
            case 2131298496:
            case 2131298506:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Same flow as the device ringtone picker, but limited to notification sounds
                    // and returned as request code 6.
                    Intent toneRingtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    toneRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    toneRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    toneRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                    toneRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    String currentRingtoneUri = getPreferences().getTouchCallMuteToggleFunctionRingtone();
                    if (currentRingtoneUri != null) {
                        toneRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentRingtoneUri));
                    }
                    startActivityForResult(toneRingtoneIntent, 6);
                }
                else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                }
                break;
            case 2131298498:
                getPreferences().removeKey("pref_touch_call_mute_toggle_function_ringtone");
                muteRingtoneClearButton.setEnabled(false);
                refreshValues();
                break;
            case 2131298502:
                appBroadcastSpinner.performClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every callback is counted, whichever spinner it comes from.
        selectionCount++;

        // the first callbacks come from setting up the spinners
        if (selectionCount <= 3) {
            return;
        }

        switch (parent.getId()) {
            case 2131298220:
                // Position 0 is "NONE" and removes the stored answer press. Any other press needs
                // five call permissions before it is stored; ANSWER_PHONE_CALLS counts as granted
                // below API 26. Without all five, they are requested together (code 3) and nothing
                // is stored.
                if (position == 0) {
                    getPreferences().removeKey("pref_touch_call_answer_press");
                }
                else {
                    int controlCheckSelfProcess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                    int controlCheckSelfProcess2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
                    int controlCheckSelfProcess3 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
                    int controlCheckSelfProcess4 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                    int controlCheckSelfProcess5 = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS);
                    if (controlCheckSelfProcess == PackageManager.PERMISSION_GRANTED && controlCheckSelfProcess2 == PackageManager.PERMISSION_GRANTED &&
                            controlCheckSelfProcess3 == PackageManager.PERMISSION_GRANTED && controlCheckSelfProcess4 == PackageManager.PERMISSION_GRANTED &&
                            controlCheckSelfProcess5 == PackageManager.PERMISSION_GRANTED) {
                        // A press is kept for only one call action. If "end" already uses the
                        // chosen value, its spinner is reset to 0; otherwise "mute" is checked.
                        // The reset spinner's own callback then removes its key. For example, with
                        // end = LONG_TOUCH, choosing LONG_TOUCH for answer clears the end press.
                        String value = pressValues[position];
                        if (value.equals(getPreferences().getTouchCallEndPress())) {
                            endPressSpinner.setSelection(0);
                        } else if (value.equals(getPreferences().getTouchCallMutePress())) {
                            mutePressSpinner.setSelection(0);
                        }
                        getPreferences().setString("pref_touch_call_answer_press", value);
                    } else {
                        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS};
                        requestPermissions(permissions, 3);
                    }
                }
                break;
            case 2131298232:
                if (position == 0) {
                    getPreferences().removeKey("pref_touch_call_end_press");
                }
                else {
                    int controlCheckSelfProcess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
                    int controlCheckSelfProcess2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
                    int controlCheckSelfProcess3 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
                    int controlCheckSelfProcess4 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                    int controlCheckSelfProcess5 = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ANSWER_PHONE_CALLS);
                    if (controlCheckSelfProcess == PackageManager.PERMISSION_GRANTED && controlCheckSelfProcess2 == PackageManager.PERMISSION_GRANTED &&
                            controlCheckSelfProcess3 == PackageManager.PERMISSION_GRANTED && controlCheckSelfProcess4 == PackageManager.PERMISSION_GRANTED &&
                            controlCheckSelfProcess5 == PackageManager.PERMISSION_GRANTED) {
                        // Same rule as for answer: a press already used by answer, or else by
                        // mute, is taken from that action by resetting its spinner to 0.
                        String value = pressValues[position];
                        if (value.equals(getPreferences().getTouchCallAnswerPress())) {
                            answerPressSpinner.setSelection(0);
                        } else if (value.equals(getPreferences().getTouchCallMutePress())) {
                            mutePressSpinner.setSelection(0);
                        }
                        getPreferences().setString("pref_touch_call_end_press", value);
                    } else {
                        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS};
                        requestPermissions(permissions, 3);
                    }
                }
                break;
            case 2131298243:
                if (position == 0) {
                    getPreferences().removeKey("pref_touch_call_mute_press");
                }
                else {
                    // The mute press needs no permission check, but the same one-action-per-press
                    // rule applies against answer and then end.
                    String value = pressValues[position];
                    if (value.equals(getPreferences().getTouchCallAnswerPress())) {
                        answerPressSpinner.setSelection(0);
                    } else if (value.equals(getPreferences().getTouchCallEndPress())) {
                        endPressSpinner.setSelection(0);
                    }
                    getPreferences().setString("pref_touch_call_mute_press", value);
                }
                break;
            case 2131298308:
                // Positions map straight to the spinner's values: 0 removes the key, 1 stores
                // FUNCTION and 2 stores CONTROL.
                switch (position) {
                    case 0:
                        getPreferences().removeKey("pref_touch_device_location_function_press");
                        break;
                    case 1:
                        getPreferences().setString("pref_touch_device_location_function_press", "FUNCTION");
                        break;
                    case 2:
                        getPreferences().setString("pref_touch_device_location_function_press", "CONTROL");
                        break;
                }
                break;
            case 2131298394:
                switch (position) {
                    case 0:
                        getPreferences().removeKey("pref_touch_music_function_press");
                        break;
                    case 1:
                        getPreferences().setString("pref_touch_music_function_press", "FUNCTION");
                        break;
                    case 2:
                        getPreferences().setString("pref_touch_music_function_press", "CONTROL");
                        break;
                }
                break;
            case 2131298503:
                switch (position) {
                    case 0:
                        getPreferences().removeKey("pref_touch_call_mute_toggle_function_press");
                        break;
                    case 1:
                        getPreferences().setString("pref_touch_call_mute_toggle_function_press", "FUNCTION");
                        break;
                    case 2:
                        getPreferences().setString("pref_touch_call_mute_toggle_function_press", "CONTROL");
                        break;
                }
                // After the mute-toggle press changes, an explicit broadcast limited to this app's
                // own package asks AndroidBroadcastReceiver to apply the new setting.
                Intent intent = new Intent(getContext(), AndroidBroadcastReceiver.class);
                intent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                break;
            default:
                break;
        }
        // Runs after every handled selection, including the ones that only requested permissions,
        // so enabled states always match the stored keys.
        updateControls();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or chooser changes nothing. Any other result, including a request
        // code without a case, ends with refreshValues.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 5:
                    if (data != null) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        // Picking "silent" returns no URI, which is stored as null. In that case
                        // the not-muted-only box is disabled because there is no ringtone to play.
                        getPreferences().setString("pref_touch_device_location_function_ringtone", uri != null ? uri.toString() : null);

                        if (uri != null) {
                            notMutedOnlyCheck.setEnabled(true);
                        }
                        else {
                            notMutedOnlyCheck.setEnabled(false);
                        }
                    }
                    break;
                case 6:
                    if (data != null) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        // As for the device ringtone: a null URI from the silent entry is stored
                        // as null, and refreshValues shows the default label for it.
                        getPreferences().setString("pref_touch_call_mute_toggle_function_ringtone", uri != null ? uri.toString() : null);
                    }
                    break;
                case 8:
                    if (data != null) {
                        String packageName = data.getStringExtra("hu.selronia.mibandage.action.RESULT_PACKAGE_NAME");
                        // Stores the package name the app chooser returned. refreshValues then
                        // loads that app's icon and label.
                        getPreferences().setString("pref_touch_music_function_package", packageName);
                    }
                    break;
            }
            refreshValues();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the not-muted-only box writes here. musicLaunchCheck also has this listener, but
        // its setting is written from onClick.
        switch (buttonView.getId()) {
            case 2131298306:
                getPreferences().setBoolean("pref_touch_device_location_function_not_muted_only", notMutedOnlyCheck.isChecked());
                break;
        }
    }

    public boolean matchesTouchEvents(String pattern, ArrayList<Long> touchEvents) {
        // A missing pattern never matches. A stored pattern is split on commas and compared with
        // the new touches through BandConnection.matchesSamples. The first argument is the result
        // of isReadyForSync for this device and the stored settings.
        if (pattern != null) {
            String[] samples = pattern.split(",");
            if (BandConnection.matchesSamples(BandConnection.isReadyForSync(deviceType, getPreferences()), samples, touchEvents)) {
                // The clash snackbar is shown from here, so every caller that gets true has
                // already told the user.
                Snackbar.make(getView(), 2131820891, Snackbar.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    public final void playPattern(String key) {
        // Does nothing when no pattern is stored. Otherwise a new HandlerThread is started for
        // each call, so the Bluetooth writes and sleeps run off the UI thread, and the thread
        // quits at the end of its runnable.
        final String pattern = getPreferences().getString(key, null);
        if (pattern != null) {
            final HandlerThread handlerThread = new HandlerThread("DeviceIntentService");
            handlerThread.start();
            Handler serviceHandler = new Handler(handlerThread.getLooper());
            // The timing mode is fixed before posting so the runnable does not read deviceType,
            // which onDestroy sets to null.
            final boolean useMedium = deviceType.isSupportTouch();
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    // try-with-resources closes the band connection when the replay ends or fails.
                    try (BandConnection bandConnection = BandConnection.connectIfKnown(getStore())) {
                        String[] samples = null;
                        // the first vibration starts at once, the later ones follow the recorded gaps
                        if (useMedium) {
                            samples = pattern.split(",");
                            bandConnection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
                            // Entries after the first are used as pause lengths in milliseconds.
                            // For "0,300,250", the band vibrates, waits 300 ms, vibrates, waits
                            // 250 ms and vibrates again: three vibrations, with the first entry's
                            // value unused.
                            for (int idx = 1; idx < samples.length; idx++) {
                                String s = samples[idx];
                                try {
                                    // A sleep that is interrupted is ignored and the next
                                    // vibration is sent at once. An entry that is not a number
                                    // throws NumberFormatException, which reaches the outer catch
                                    // and ends the replay.
                                    Thread.sleep(Long.valueOf(s));
                                }
                                catch (InterruptedException ignored) {
                                }
                                bandConnection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
                            }
                        }
                        else {
                            samples = pattern.split(",");
                            bandConnection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
                            // Models without touch support get one vibration per entry, 1500 ms
                            // apart, whatever the stored timings are. For example, "0,300,250"
                            // gives three vibrations at 0, 1.5 and 3 seconds.
                            for (int idx = 1; idx < samples.length; idx++) {
                                try {
                                    Thread.sleep(1500);
                                }
                                catch (InterruptedException ignored) {
                                }
                                bandConnection.writeDefault(BandCharacteristic.ALERT_VIBRATE_SHORT);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Errors from connecting, writing or parsing are logged, and an error
                        // snackbar is shown only if the fragment still has a view.
                        MiBandageApp.logError("TouchControlFragment.play()", e);

                        if (getView() != null) {
                            Snackbar.make(getView(), 2131820856, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Quitting here, after both the success and the error path, ends this call's
                    // thread once the replay is done.
                    handlerThread.quit();
                }
            });
        }
    }
}
