/*
 * Runs a live test screen for band touch gestures. Each configurable action has a card, and
 * broadcasts from the band service light the matching card, recolor the pattern panel and draw the
 * touches collected so far. On resume the fragment builds a receiver, registers it for the raw
 * touch action and the recognition actions, resets the cards and asks the service to enter touch
 * testing mode; pause, stop and destroy unregister and dismantle it. The card fields are shared
 * with the receiver, which reaches the fragment through a weak reference, while
 * updateCardVisibility picks the visible cards from the start trigger and pattern flags. A
 * recognition start broadcast opens a timed window driven by a progress animator whose end
 * restores the waiting layout.
 */
package unnamed;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.TouchActivity;
import hu.selronia.mibandage.ui.TouchTestingImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds the pattern panel plus one card per action. The card fields are filled in
 * onActivityCreated, read by updateCardVisibility and by the receiver, and set to null in
 * onDestroy, so they are only usable between those two callbacks.
 */
public final class TouchTestingFragment extends BaseFragment {
    /**
     * Panel with the drawing view of recorded touches. Only this panel's background fades between
     * base, active and alert colors; the other cards switch only between accent and active.
     */
    public MaterialCardView patternPanel;
    /**
     * Card for the recognition start gesture; it also hosts the progress bar, countdown text and
     * message that the recognition window swaps in and out.
     */
    public MaterialCardView recognitionCard;
    /**
     * The remaining cards, one per action. Each is shown only when its pattern flag is set, and
     * each is lit by the recognised broadcast carrying the same name.
     */
    public MaterialCardView callAnswerCard;
    public MaterialCardView callEndCard;
    public MaterialCardView callMuteCard;
    public MaterialCardView callMuteToggleCard;
    public MaterialCardView callOutCard;
    public MaterialCardView musicPlayPauseCard;
    public MaterialCardView musicSkipPreviousCard;
    public MaterialCardView musicSkipNextCard;
    public MaterialCardView musicVolumeUpCard;
    public MaterialCardView musicVolumeDownCard;
    public MaterialCardView musicTrackInfoCard;
    public MaterialCardView weatherCard;
    public MaterialCardView deviceLocationCard;
    public MaterialCardView repeatNotifCard;
    public MaterialCardView clearNotifCard;
    public MaterialCardView timeLaunchCard;
    public MaterialCardView timeReminderCard;
    public MaterialCardView googleAssistantCard;
    public MaterialCardView flashlightCard;
    public MaterialCardView cameraCard;
    public MaterialCardView appLauncher1Card;
    public MaterialCardView broadcast1Card;
    public MaterialCardView httpRequest1Card;
    public MaterialCardView httpRequest2Card;
    public MaterialCardView taskerLauncher1Card;
    public MaterialCardView taskerLauncher2Card;

    /**
     * Bonded device record loaded from shared preferences. It is handed to every drawing view as
     * its action handler and is passed to the timestamp formatter when live touches are drawn.
     */
    public DeviceModel touchStore;
    /**
     * Receiver for the current resumed period. It is non-null only between onResume and the next
     * releaseReceiver, and that is what keeps each registration paired with exactly one
     * unregistration.
     */
    public TouchEventReceiver touchReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The card ids here must stay in step with the image ids below and with the visibility and
        // coloring code, which all refer to the same cards by field.
        this.patternPanel = getView().findViewById(R.id.pattern_panel);
        this.recognitionCard = getView().findViewById(R.id.message_panel);
        this.callAnswerCard = getView().findViewById(R.id.call_answer_panel);
        this.callEndCard = getView().findViewById(R.id.call_end_panel);
        this.callMuteCard = getView().findViewById(R.id.call_mute_panel);
        this.callMuteToggleCard = getView().findViewById(R.id.call_mute_toggle_panel);
        this.callOutCard = getView().findViewById(R.id.call_out_panel);
        this.weatherCard = getView().findViewById(R.id.weather_panel);
        this.deviceLocationCard = getView().findViewById(R.id.device_location_panel);
        this.repeatNotifCard = getView().findViewById(R.id.repeat_notif_panel);
        this.clearNotifCard = getView().findViewById(R.id.clear_notif_panel);
        this.musicPlayPauseCard = getView().findViewById(R.id.music_play_pause_panel);
        this.musicSkipPreviousCard = getView().findViewById(R.id.music_skip_previous_panel);
        this.musicSkipNextCard = getView().findViewById(R.id.music_skip_next_panel);
        this.musicVolumeUpCard = getView().findViewById(R.id.music_volume_up_panel);
        this.musicVolumeDownCard = getView().findViewById(R.id.music_volume_down_panel);
        this.musicTrackInfoCard = getView().findViewById(R.id.music_track_info_panel);
        this.timeLaunchCard = getView().findViewById(R.id.time_launch_panel);
        this.timeReminderCard = getView().findViewById(R.id.time_reminder_panel);
        this.googleAssistantCard = getView().findViewById(R.id.google_assistant_panel);
        this.flashlightCard = getView().findViewById(R.id.flashlight_panel);
        this.cameraCard = getView().findViewById(R.id.camera_panel);
        this.appLauncher1Card = getView().findViewById(R.id.app_launcher1_panel);
        this.broadcast1Card = getView().findViewById(R.id.broadcast1_panel);
        this.httpRequest1Card = getView().findViewById(R.id.http_request1_panel);
        this.httpRequest2Card = getView().findViewById(R.id.http_request2_panel);
        this.taskerLauncher1Card = getView().findViewById(R.id.tasker_launcher1_panel);
        this.taskerLauncher2Card = getView().findViewById(R.id.tasker_launcher2_panel);

        // Loaded once per view creation, and the same instance is given to every drawing view
        // below, so they all share one handler.
        touchStore = MiBandSessionState.getBondedDevice(getSharedPrefs());

        // This drawing view is found inside the pattern panel, while the card images are found
        // from the root. The receiver later finds this same view by id to draw the live touches.
        TouchTestingImageView patternImg = this.patternPanel.findViewById(R.id.touch_test_image_view);
        // Each drawing view gets both the shared handler and the settings before it is ever drawn.
        // The same two assignments are repeated for every card image that follows.
        patternImg.actionHandler = touchStore;
        patternImg.settings = getSettings();

        TouchTestingImageView recognitionImg = getView().findViewById(R.id.message_image);
        recognitionImg.actionHandler = touchStore;
        recognitionImg.settings = getSettings();

        TouchTestingImageView callAnswerImg = getView().findViewById(R.id.call_answer_image);
        callAnswerImg.actionHandler = touchStore;
        callAnswerImg.settings = getSettings();

        TouchTestingImageView callEndImg = getView().findViewById(R.id.call_end_image);
        callEndImg.actionHandler = touchStore;
        callEndImg.settings = getSettings();

        TouchTestingImageView callMuteImg = getView().findViewById(R.id.call_mute_image);
        callMuteImg.actionHandler = touchStore;
        callMuteImg.settings = getSettings();

        TouchTestingImageView callMuteToggleImg = getView().findViewById(R.id.call_mute_toggle_image);
        callMuteToggleImg.actionHandler = touchStore;
        callMuteToggleImg.settings = getSettings();

        TouchTestingImageView callOutImg = getView().findViewById(R.id.call_out_image);
        callOutImg.actionHandler = touchStore;
        callOutImg.settings = getSettings();

        TouchTestingImageView weatherImg = getView().findViewById(R.id.weather_image);
        weatherImg.actionHandler = touchStore;
        weatherImg.settings = getSettings();

        TouchTestingImageView deviceLocationImg = getView().findViewById(R.id.device_location_image);
        deviceLocationImg.actionHandler = touchStore;
        deviceLocationImg.settings = getSettings();

        TouchTestingImageView repeatNotifImg = getView().findViewById(R.id.repeat_notif_image);
        repeatNotifImg.actionHandler = touchStore;
        repeatNotifImg.settings = getSettings();

        TouchTestingImageView clearNotifImg = getView().findViewById(R.id.clear_notif_image);
        clearNotifImg.actionHandler = touchStore;
        clearNotifImg.settings = getSettings();

        TouchTestingImageView musicPlayPauseImg = getView().findViewById(R.id.music_play_pause_image);
        musicPlayPauseImg.actionHandler = touchStore;
        musicPlayPauseImg.settings = getSettings();

        TouchTestingImageView musicSkipPreviousImg = getView().findViewById(R.id.music_skip_previous_image);
        musicSkipPreviousImg.actionHandler = touchStore;
        musicSkipPreviousImg.settings = getSettings();

        TouchTestingImageView musicSkipNextImg = getView().findViewById(R.id.music_skip_next_image);
        musicSkipNextImg.actionHandler = touchStore;
        musicSkipNextImg.settings = getSettings();

        TouchTestingImageView musicVolumeUpImg = getView().findViewById(R.id.music_volume_up_image);
        musicVolumeUpImg.actionHandler = touchStore;
        musicVolumeUpImg.settings = getSettings();

        TouchTestingImageView musicVolumeDownImg = getView().findViewById(R.id.music_volume_down_image);
        musicVolumeDownImg.actionHandler = touchStore;
        musicVolumeDownImg.settings = getSettings();

        // The track info image id does not follow the card id naming. updateCardVisibility looks
        // it up with the same id, so both places must change together.
        TouchTestingImageView musicTrackInfoImg = getView().findViewById(R.id.music_volume_track_info_image);
        musicTrackInfoImg.actionHandler = touchStore;
        musicTrackInfoImg.settings = getSettings();

        TouchTestingImageView timeLaunchImg = getView().findViewById(R.id.time_launch_image);
        timeLaunchImg.actionHandler = touchStore;
        timeLaunchImg.settings = getSettings();

        TouchTestingImageView timeReminderImg = getView().findViewById(R.id.time_reminder_image);
        timeReminderImg.actionHandler = touchStore;
        timeReminderImg.settings = getSettings();

        TouchTestingImageView googleAssistantImg = getView().findViewById(R.id.google_assistant_image);
        googleAssistantImg.actionHandler = touchStore;
        googleAssistantImg.settings = getSettings();

        TouchTestingImageView flashlightImg = getView().findViewById(R.id.flashlight_image);
        flashlightImg.actionHandler = touchStore;
        flashlightImg.settings = getSettings();

        TouchTestingImageView cameraImg = getView().findViewById(R.id.camera_image);
        cameraImg.actionHandler = touchStore;
        cameraImg.settings = getSettings();

        TouchTestingImageView appLauncher1Img = getView().findViewById(R.id.app_launcher1_image);
        appLauncher1Img.actionHandler = touchStore;
        appLauncher1Img.settings = getSettings();

        TouchTestingImageView broadcast1Img = getView().findViewById(R.id.broadcast1_image);
        broadcast1Img.actionHandler = touchStore;
        broadcast1Img.settings = getSettings();

        TouchTestingImageView httpRequest1Img = getView().findViewById(R.id.http_request1_image);
        httpRequest1Img.actionHandler = touchStore;
        httpRequest1Img.settings = getSettings();

        TouchTestingImageView httpRequest2Img = getView().findViewById(R.id.http_request2_image);
        httpRequest2Img.actionHandler = touchStore;
        httpRequest2Img.settings = getSettings();

        TouchTestingImageView taskerLauncher1Img = getView().findViewById(R.id.tasker_task_launcher1_image);
        taskerLauncher1Img.actionHandler = touchStore;
        taskerLauncher1Img.settings = getSettings();

        TouchTestingImageView taskerLauncher2Img = getView().findViewById(R.id.tasker_task_launcher2_image);
        taskerLauncher2Img.actionHandler = touchStore;
        taskerLauncher2Img.settings = getSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_touch_test, container, false);
    }

    @Override
    public void onDestroy() {
        // Hands touch handling back to the host activity before teardown. The cast requires the
        // host to be that activity type and throws ClassCastException otherwise.
        if (getActivity() != null) {
            ((TouchActivity) getActivity()).enableTouch();
        }
        super.onDestroy();

        // Normally a no-op here, because onPause and onStop have already released the receiver and
        // the null guard inside returns at once. The card fields are then cleared so the fragment
        // instance no longer holds the destroyed hierarchy; neither the receiver nor
        // updateCardVisibility can run against this fragment afterwards.
        releaseReceiver();
        this.patternPanel = null;
        this.recognitionCard = null;
        this.callAnswerCard = null;
        this.callEndCard = null;
        this.callMuteCard = null;
        this.callMuteToggleCard = null;
        this.callOutCard = null;
        this.musicPlayPauseCard = null;
        this.musicSkipPreviousCard = null;
        this.musicSkipNextCard = null;
        this.musicVolumeUpCard = null;
        this.musicVolumeDownCard = null;
        this.musicTrackInfoCard = null;
        this.timeLaunchCard = null;
        this.timeReminderCard = null;
        this.weatherCard = null;
        this.deviceLocationCard = null;
        this.repeatNotifCard = null;
        this.clearNotifCard = null;
        this.googleAssistantCard = null;
        this.flashlightCard = null;
        this.cameraCard = null;
        this.appLauncher1Card = null;
        this.broadcast1Card = null;
        this.httpRequest1Card = null;
        this.httpRequest2Card = null;
        this.taskerLauncher1Card = null;
        this.taskerLauncher2Card = null;
    }

    @Override
    public void onPause() {
        // Once the superclass call returns the fragment is no longer resumed, which is what makes
        // the animator end callback skip its view work during the release below.
        super.onPause();

        // The colors are reset before releasing because releaseReceiver sets the receiver's
        // pattern card to null; in the reverse order fadeCardsToIdle would dereference null. The
        // reset is not animated because the screen is leaving.
        if (this.touchReceiver != null) {
            this.touchReceiver.fadeCardsToIdle(false);
            releaseReceiver();
        }
        // Touch handling returns to the activity whenever the screen pauses, the same hand-back
        // that onDestroy performs.
        if (getActivity() != null) {
            ((TouchActivity) getActivity()).enableTouch();
        }
    }

    @Override
    public void onResume() {
        // Each resume rebuilds the receiver from scratch, because the previous pause released the
        // old one and cleared its views and drawables, so it cannot be reused.
        super.onResume();

        // The receiver's constructor looks views up through getView, so nothing is registered and
        // the service is not switched when no view exists.
        if (getView() != null) {
            this.touchReceiver = new TouchEventReceiver(TouchTestingFragment.this);
            // The filter lists the raw touch event, the reset action, the recognition start and
            // one recognised action per card. onReceive switches on exactly these strings, so a
            // new action needs an entry here, a case there and a card.
            IntentFilter touchReceiverFilter = new IntentFilter("hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_NONE");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_RECOGNITION_START");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_ANSWER");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_END");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_MUTE");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_MUTE_TOGGLE");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_OUT");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_REPEAT_NOTIF");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CLEAR_NOTIF_ALL");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_PLAY_PAUSE");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_SKIP_PREVIOUS");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_SKIP_NEXT");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_VOLUME_UP");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_VOLUME_DOWN");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_TRACK_INFO");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TIME_LAUNCH");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TIME_REMINDER");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_WEATHER");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_DEVICE_LOCATION");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_GOOGLE_ASSISTANT");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_FLASHLIGHT");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CAMERA");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_APP_LAUNCHER1");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_BROADCAST1");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_HTTP_REQUEST1");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_HTTP_REQUEST2");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TASKER_LAUNCHER1");
            touchReceiverFilter.addAction(
                    "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TASKER_LAUNCHER2");
            // Registered with the activity as context; releaseReceiver unregisters through
            // getActivity, so both calls must refer to the same activity.
            MiBandageUtils.registerAppReceiver(getActivity(), this.touchReceiver, touchReceiverFilter);
            // Starts from a clean state: pattern panel at the base color, every card at accent,
            // and the layout for the not-yet-active state. Example: with a start trigger of NONE,
            // every card whose flag is set appears at once; with any other trigger only the
            // recognition card and the pattern panel appear.
            this.touchReceiver.fadeCardsToIdle(false);
            updateCardVisibility(false);

            // Puts the band service into touch testing mode
            TouchActivity activity = (TouchActivity) getActivity();
            // Fails fast with NullPointerException if the fragment is detached, before any intent
            // is built.
            Objects.requireNonNull(activity);
            // The intent is built only after registration, so broadcasts the service sends back in
            // response are already received by the new receiver.
            Intent touchTestingIntent = new Intent(activity, MiBandIntentService.class);
            touchTestingIntent.setAction("hu.selronia.mibandage.action.TOUCH_TESTING");
            MiBandIntentService.startServiceOrForeground(activity, touchTestingIntent, false);
        }
    }

    @Override
    public void onStop() {
        // A second release point. Because onPause has already released the receiver, this normally
        // finds the field null and returns immediately.
        super.onStop();
        releaseReceiver();
    }

    /**
     * Picks the visible cards from two inputs, whether a recognition start trigger is configured
     * and the per-action pattern flags, and then refreshes the countdown text and the pattern
     * drawn on every visible card. active is true only while a recognition window runs.
     */
    public final void updateCardVisibility(final boolean active) {
        // Any trigger other than the literal NONE counts as configured recognition, and the
        // comparison is case-sensitive.
        final boolean recognition = !getSettings()
                .getTouchRecognitionStartTrigger()
                .equals("NONE");
        // Each lookup is unboxed to boolean, so every key listed here must be present in the map;
        // a missing key yields null and the unboxing throws NullPointerException. The keys must
        // match those stored by the settings code exactly, spelling included.
        final ArrayMap<String, Boolean> patterns = getSettings().getTouchPatternFlags();
        final boolean answerCall = patterns.get("pref_touch_call_answer_pattern");
        final boolean endCall = patterns.get("pref_touch_call_end_pattern");
        final boolean muteCall = patterns.get("pref_touch_call_mute_pattern");
        final boolean toggleMuteCall = patterns.get("pref_touch_call_mute_toggle_pattern");
        final boolean outCall = patterns.get("pref_touch_call_out_pattern");
        final boolean musicPlayPause = patterns.get("pref_touch_music_ply_pause_pattern");
        final boolean musicSkipPrevious = patterns.get("pref_touch_music_skip_previous_pattern");
        final boolean musicSkipNext = patterns.get("pref_touch_music_skip_next_pattern");
        final boolean musicVolumeUp = patterns.get("pref_touch_music_volume_up_pattern");
        final boolean musicVolumeDown = patterns.get("pref_touch_music_volume_down_pattern");
        final boolean musicTrackInfo = patterns.get("pref_touch_music_volume_track_info_pattern");
        final boolean timeLaunch = patterns.get("pref_touch_time_launch_pattern");
        final boolean timeReminder = patterns.get("pref_touch_time_reminder_pattern");
        final boolean weather = patterns.get("pref_touch_weather_pattern");
        final boolean deviceLocation = patterns.get("pref_touch_device_location_pattern");
        final boolean repeatNotif = patterns.get("pref_touch_repeat_notif_pattern");
        final boolean clearNotifs = patterns.get("pref_touch_clear_notif_pattern");
        final boolean gAssistant = patterns.get("pref_touch_google_assistant_pattern");
        final boolean flTorch = patterns.get("pref_touch_flashlight_pattern");
        final boolean camera = patterns.get("pref_touch_camera_pattern");
        final boolean applauncher1 = patterns.get("pref_touch_app_launcher1_pattern");
        final boolean broadcast1 = patterns.get("pref_touch_broadcast1_pattern");
        final boolean httpRequest1 = patterns.get("pref_touch_http_request1_pattern");
        final boolean httpRequest2 = patterns.get("pref_touch_http_request2_pattern");
        final boolean taskericon1 = patterns.get("pref_touch_tasker_task_launcher1_pattern");
        final boolean taskericon2 = patterns.get("pref_touch_tasker_task_launcher2_pattern");

        // Until recognition has started only the start card is shown
        if (recognition && !active) {
            // Inside this branch recognition is already true, so the start card always becomes
            // visible here.
            this.recognitionCard.setVisibility(recognition? VISIBLE: GONE);
            this.callAnswerCard.setVisibility(GONE);
            this.callEndCard.setVisibility(GONE);
            this.callMuteCard.setVisibility(GONE);
            this.callMuteToggleCard.setVisibility(GONE);
            this.callOutCard.setVisibility(GONE);
            this.musicPlayPauseCard.setVisibility(GONE);
            this.musicSkipPreviousCard.setVisibility(GONE);
            this.musicSkipNextCard.setVisibility(GONE);
            this.musicVolumeUpCard.setVisibility(GONE);
            this.musicVolumeDownCard.setVisibility(GONE);
            this.musicTrackInfoCard.setVisibility(GONE);
            this.weatherCard.setVisibility(GONE);
            this.deviceLocationCard.setVisibility(GONE);
            this.repeatNotifCard.setVisibility(GONE);
            this.clearNotifCard.setVisibility(GONE);
            this.timeLaunchCard.setVisibility(GONE);
            this.timeReminderCard.setVisibility(GONE);
            this.flashlightCard.setVisibility(GONE);
            this.googleAssistantCard.setVisibility(GONE);
            this.cameraCard.setVisibility(GONE);
            this.appLauncher1Card.setVisibility(GONE);
            this.broadcast1Card.setVisibility(GONE);
            this.httpRequest1Card.setVisibility(GONE);
            this.httpRequest2Card.setVisibility(GONE);
            this.taskerLauncher1Card.setVisibility(GONE);
            this.taskerLauncher2Card.setVisibility(GONE);
            // The pattern panel stays visible while waiting, so the start gesture itself can be
            // drawn as it is performed.
            this.patternPanel.setVisibility(VISIBLE);
        } else {
            // Example: with trigger NONE and only the play/pause flag set, recognition is false
            // and only the play/pause card and the pattern panel show. After a start broadcast
            // with a trigger set, active is true, so the recognition card shows together with
            // every flagged card.
            this.recognitionCard.setVisibility(recognition? VISIBLE : GONE);
            this.callAnswerCard.setVisibility(answerCall ? VISIBLE : GONE);
            this.callEndCard.setVisibility(endCall ? VISIBLE : GONE);
            this.callMuteCard.setVisibility(muteCall ? VISIBLE : GONE);
            this.callMuteToggleCard.setVisibility(toggleMuteCall ? VISIBLE : GONE);
            this.callOutCard.setVisibility(outCall ? VISIBLE : GONE);
            this.musicPlayPauseCard.setVisibility(musicPlayPause ? VISIBLE : GONE);
            this.musicSkipPreviousCard.setVisibility(musicSkipPrevious ? VISIBLE : GONE);
            this.musicSkipNextCard.setVisibility(musicSkipNext ? VISIBLE : GONE);
            this.musicVolumeUpCard.setVisibility(musicVolumeUp ? VISIBLE : GONE);
            this.musicVolumeDownCard.setVisibility(musicVolumeDown ? VISIBLE : GONE);
            this.musicTrackInfoCard.setVisibility(musicTrackInfo ? VISIBLE : GONE);
            this.weatherCard.setVisibility(weather ? VISIBLE : GONE);
            this.deviceLocationCard.setVisibility(deviceLocation ? VISIBLE : GONE);
            this.repeatNotifCard.setVisibility(repeatNotif ? VISIBLE : GONE);
            this.clearNotifCard.setVisibility(clearNotifs ? VISIBLE : GONE);
            this.timeLaunchCard.setVisibility(timeLaunch ? VISIBLE : GONE);
            this.timeReminderCard.setVisibility(timeReminder ? VISIBLE : GONE);
            this.googleAssistantCard.setVisibility(gAssistant ? VISIBLE : GONE);
            this.flashlightCard.setVisibility(flTorch ? VISIBLE : GONE);
            this.cameraCard.setVisibility(camera ? VISIBLE : GONE);
            this.appLauncher1Card.setVisibility(applauncher1 ? VISIBLE : GONE);
            this.broadcast1Card.setVisibility(broadcast1 ? VISIBLE : GONE);
            this.httpRequest1Card.setVisibility(httpRequest1 ? VISIBLE : GONE);
            this.httpRequest2Card.setVisibility(httpRequest2 ? VISIBLE : GONE);
            this.taskerLauncher1Card.setVisibility(taskericon1 ? VISIBLE : GONE);
            this.taskerLauncher2Card.setVisibility(taskericon2 ? VISIBLE : GONE);

            // The panel is hidden only when no card is shown at all; INVISIBLE rather than GONE
            // keeps its space in the layout.
            if (!recognition
                    && !answerCall
                    && !endCall
                    && !muteCall
                    && !toggleMuteCall
                    && !outCall
                    && !musicPlayPause
                    && !musicSkipPrevious
                    && !musicSkipNext
                    && !musicVolumeUp
                    && !musicVolumeDown
                    && ! musicTrackInfo
                    && !weather
                    && !deviceLocation
                    && !repeatNotif
                    && !clearNotifs
                    && !timeLaunch
                    && !timeReminder
                    && !gAssistant
                    && !flTorch
                    && !camera
                    && !applauncher1
                    && !broadcast1
                    && !httpRequest1
                    && !httpRequest2
                    && !taskericon1
                    && !taskericon2
            ) {
                this.patternPanel.setVisibility(INVISIBLE);
            } else {
                // Clearing the extra pattern and invalidating wipes touches drawn during an
                // earlier window, so the panel starts each visible period empty.
                TouchTestingImageView iv = this.patternPanel.findViewById(R.id.touch_test_image_view);
                iv.extraPattern = null;
                iv.invalidate();
                this.patternPanel.setVisibility(VISIBLE);
            }
        }

        // The recognition time setting is in milliseconds, since the animator also uses it as its
        // duration. It is shown here as whole seconds by integer division: 5000 gives 5 and 2500
        // gives 2, followed by the unit string.
        final MaterialTextView tv = getView().findViewById(R.id.message_panel_time);
        tv.setText(this.getSettings().getTouchRecognitionTime() / 1000L + " " + getString(R.string.s));

        // The pattern values are fetched once and shared by every applyPattern call below.
        final ArrayMap<String, String> patternValues = getSettings().getTouchPatternValues();

        // Images are refreshed only for cards made visible above, so this block must run after the
        // visibility decisions. getVisibility reads each card's own flag, not whether a parent is
        // shown.
        if (this.recognitionCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.message_image),
                    patternValues
            );
        }

        if (this.callAnswerCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.call_answer_image),
                    patternValues
            );
        }

        if (this.callEndCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.call_end_image),
                    patternValues
            );
        }

        if (this.callMuteCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.call_mute_image),
                    patternValues
            );
        }

        if (this.callMuteToggleCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.call_mute_toggle_image),
                    patternValues
            );
        }

        if (this.callOutCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.call_out_image),
                    patternValues
            );
        }

        if (this.weatherCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.weather_image),
                    patternValues
            );
        }

        if (this.deviceLocationCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.device_location_image),
                    patternValues
            );
        }

        if (this.repeatNotifCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.repeat_notif_image),
                    patternValues
            );
        }

        if (this.clearNotifCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.clear_notif_image),
                    patternValues
            );
        }

        if (this.musicPlayPauseCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_play_pause_image),
                    patternValues
            );
        }

        if (this.musicSkipPreviousCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_skip_previous_image),
                    patternValues
            );
        }

        if (this.musicSkipNextCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_skip_next_image),
                    patternValues
            );
        }

        if (this.musicVolumeUpCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_volume_up_image),
                    patternValues
            );
        }

        if (this.musicVolumeDownCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_volume_down_image),
                    patternValues
            );
        }

        // Uses the same image id as the lookup in onActivityCreated.
        if (this.musicTrackInfoCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.music_volume_track_info_image),
                    patternValues
            );
        }

        if (this.timeLaunchCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.time_launch_image),
                    patternValues
            );
        }

        if (this.timeReminderCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.time_reminder_image),
                    patternValues
            );
        }

        if (this.googleAssistantCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.google_assistant_image),
                    patternValues
            );
        }

        if (this.flashlightCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.flashlight_image),
                    patternValues
            );
        }

        if (this.cameraCard.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.camera_image),
                    patternValues
            );
        }

        if (this.appLauncher1Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.app_launcher1_image),
                    patternValues
            );
        }

        if (this.broadcast1Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.broadcast1_image),
                    patternValues
            );
        }

        if (this.httpRequest1Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.http_request1_image),
                    patternValues
            );
        }

        if (this.httpRequest2Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.http_request2_image),
                    patternValues
            );
        }

        if (this.taskerLauncher1Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.tasker_task_launcher1_image),
                    patternValues
            );
        }

        // This is the last card in the list. A new card needs an entry in both visibility
        // branches, in the all-hidden test and in this refresh sequence.
        if (this.taskerLauncher2Card.getVisibility() == VISIBLE) {
            LayoutUtils.applyPattern(
                    this,
                    (TouchTestingImageView) getView().findViewById(R.id.tasker_task_launcher2_image),
                    patternValues
            );
        }
    }

    /**
     * Static nested receiver that turns touch broadcasts into screen changes. It reaches the
     * fragment only through a weak reference, so a receiver that outlives the fragment does not
     * keep it reachable. It does hold its own strong references to views and drawables until
     * releaseReceiver sets them to null.
     */
    public static class TouchEventReceiver extends BroadcastReceiver {
        /**
         * Four colors resolved once at construction. Base, the surface color, is the idle panel
         * color; accent is the idle card color; active marks a recognised card or a running
         * window; alert marks a reset.
         */
        public final int baseColor;
        public final int accentColor;
        public final int activeColor;
        public final int alertColor;
        /**
         * Each gradient is the two-layer content of the transition next to it: idle fades accent
         * to base, active fades base to active, and reset fades base to alert. The transitions are
         * reused, and every startTransition call restarts from the first layer.
         */
        public ColorDrawable[] idleGradient;
        public TransitionDrawable idleTransition;
        public ColorDrawable[] activeGradient;
        public TransitionDrawable activeTransition;
        public ColorDrawable[] resetGradient;
        public TransitionDrawable resetTransition;
        /**
         * Views found in the constructor and set to null on release; any method that touches them
         * after that throws NullPointerException.
         */
        public TouchTestingImageView touchImage;
        public MaterialCardView patternCard;
        public NestedScrollView scrollView;
        /**
         * Timestamps of the touches in the current pattern, in arrival order. Release sets it to
         * null, and onReceive treats that null as the signal that this receiver is finished.
         */
        public ArrayList<Long> touchEvents = new ArrayList<>();
        /**
         * Weak so that a broadcast arriving after the fragment has been collected resolves to null
         * and is dropped instead of touching dead views.
         */
        public final WeakReference<TouchTestingFragment> fragmentRef;
        /**
         * Start trigger captured at construction. A changed setting takes effect only when a new
         * receiver is built on the next resume.
         */
        public final String touchMode;
        /**
         * Progress animator of the latest recognition window. It is replaced on every start
         * broadcast, and the end callback compares against it to ignore older animators.
         */
        public ObjectAnimator animator;

        /**
         * Requires the fragment's view to exist, because the panel, the drawing view and the
         * scroll view are looked up from it; onResume checks this before constructing.
         */
        public TouchEventReceiver(final TouchTestingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.touchMode = fragment.getSettings().getTouchRecognitionStartTrigger();
            final View view = fragment.getView();
            this.touchImage = view.findViewById(R.id.touch_test_image_view);
            this.patternCard = view.findViewById(R.id.pattern_panel);
            this.scrollView = view.findViewById(R.id.scrollView);
            // The accent and base colors come from theme helpers, while active and alert come from
            // the color resources; all four are fixed for the receiver's lifetime.
            this.accentColor = UiUtils.getAccentColor(fragment.getContext());
            this.activeColor = ColorResolver.getColor(fragment.getResources(), R.color.colorPrimary, null);
            this.alertColor = ColorResolver.getColor(fragment.getResources(), R.color.colorPrimaryDark, null);
            this.baseColor = UiUtils.getSurfaceColor(fragment.getContext());
            idleGradient = new ColorDrawable[] {
                    new ColorDrawable(this.accentColor),
                    new ColorDrawable(this.baseColor)
            };
            // Built once and kept, so every fade reuses the same drawable and only restarts its
            // transition.
            idleTransition = new TransitionDrawable(idleGradient);
            activeGradient = new ColorDrawable[] {
                    new ColorDrawable(this.baseColor),
                    new ColorDrawable(this.activeColor)
            };
            activeTransition = new TransitionDrawable(activeGradient);
            resetGradient = new ColorDrawable[] {
                    new ColorDrawable(this.baseColor),
                    new ColorDrawable(this.alertColor)
            };
            resetTransition = new TransitionDrawable(resetGradient);
        }

        /**
         * Returns every card to accent and the pattern panel to base. With animate set, the panel
         * fades from accent to base over 300 ms; otherwise the base color is applied at once. The
         * fragment reference must still resolve, and every caller either is the live fragment or
         * has checked the reference first.
         */
        public void fadeCardsToIdle(final boolean animate) {
            if (animate) {
                this.idleTransition.startTransition(300);
                this.patternCard.setBackground(this.idleTransition);
            } else {
                // Replaces any transition left as the background by the previous fade with a plain
                // color.
                this.patternCard.setBackgroundColor(this.baseColor);
            }
            final TouchTestingFragment fragment = this.fragmentRef.get();
            // Cards change color instantly in both modes; only the panel is animated.
            fragment.recognitionCard.setCardBackgroundColor(this.accentColor);
            fragment.callAnswerCard.setCardBackgroundColor(this.accentColor);
            fragment.callEndCard.setCardBackgroundColor(this.accentColor);
            fragment.callMuteCard.setCardBackgroundColor(this.accentColor);
            fragment.callMuteToggleCard.setCardBackgroundColor(this.accentColor);
            fragment.callOutCard.setCardBackgroundColor(this.accentColor);
            fragment.weatherCard.setCardBackgroundColor(this.accentColor);
            fragment.deviceLocationCard.setCardBackgroundColor(this.accentColor);
            fragment.repeatNotifCard.setCardBackgroundColor(this.accentColor);
            fragment.clearNotifCard.setCardBackgroundColor(this.accentColor);
            fragment.musicPlayPauseCard.setCardBackgroundColor(this.accentColor);
            fragment.musicSkipPreviousCard.setCardBackgroundColor(this.accentColor);
            fragment.musicSkipNextCard.setCardBackgroundColor(this.accentColor);
            fragment.musicVolumeUpCard.setCardBackgroundColor(this.accentColor);
            fragment.musicVolumeDownCard.setCardBackgroundColor(this.accentColor);
            fragment.musicTrackInfoCard.setCardBackgroundColor(this.accentColor);
            fragment.timeLaunchCard.setCardBackgroundColor(this.accentColor);
            fragment.timeReminderCard.setCardBackgroundColor(this.accentColor);
            fragment.googleAssistantCard.setCardBackgroundColor(this.accentColor);
            fragment.flashlightCard.setCardBackgroundColor(this.accentColor);
            fragment.cameraCard.setCardBackgroundColor(this.accentColor);
            fragment.appLauncher1Card.setCardBackgroundColor(this.accentColor);
            fragment.broadcast1Card.setCardBackgroundColor(this.accentColor);
            fragment.httpRequest1Card.setCardBackgroundColor(this.accentColor);
            fragment.httpRequest2Card.setCardBackgroundColor(this.accentColor);
            fragment.taskerLauncher1Card.setCardBackgroundColor(this.accentColor);
            fragment.taskerLauncher2Card.setCardBackgroundColor(this.accentColor);
        }

        /**
         * Turns the recorded timestamps into the string the drawing view renders, using the bonded
         * device record, and invalidates so the view redraws. It is called after every change to
         * the list that should appear on screen: a new touch, the end of a window and a reset.
         */
        public final void updateTouchImage(final TouchTestingFragment fragment) {
            final String extraPattern = BandConnection.formatTimestamps(fragment.touchStore, touchEvents);
            this.touchImage.extraPattern = extraPattern;
            this.touchImage.invalidate();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.toString();
            // Read before the early return and applied after the switch: when set, the touch list
            // is cleared after handling, so the next touch starts a new pattern.
            final boolean last = intent.getBooleanExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_LAST", false);
            final TouchTestingFragment fragment = this.fragmentRef.get();
            // touchEvents is null once releaseReceiver has run, and the reference is null once the
            // fragment has been collected. In either case the broadcast is dropped before any view
            // is touched.
            if (touchEvents == null || fragment == null) {
                return;
            }
            // The filter delivers only intents matching one of its actions, so the action is
            // non-null and switching on it does not throw. An action without a case changes
            // nothing here, and only the last-flag check runs.
            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_RECOGNITION_START": {
                    // Lights the start card, fades the panel from base to active over 300 ms and
                    // scrolls the card's top into view; getTop is measured relative to the card's
                    // parent.
                    this.fragmentRef.get().recognitionCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().recognitionCard.getTop());

                    // Reveals every flagged card for the window; the end callback calls this with
                    // false to return to the waiting layout.
                    fragment.updateCardVisibility(true);

                    // Progress bar counts down the recognition window
                    final View progress = fragment.getView().findViewById(R.id.message_panel_progress);
                    // Animates the bar's progress property from 0 to 100 over the recognition
                    // time, so the bar fills while the window runs. Example: with a 5000 ms
                    // setting the value advances about 20 per second.
                    this.animator = ObjectAnimator.ofInt(
                            progress,
                            "progress",
                            0,
                            100);
                    // Auto-cancel lets a newer animator on the same bar and property cancel this
                    // one when it starts, so a second start broadcast restarts the window instead
                    // of running two at once.
                    this.animator.setAutoCancel(true);
                    this.animator.setDuration(fragment.getSettings().getTouchRecognitionTime());
                    UiUtils.applyAnimation(this.animator);
                    this.animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            // While the window runs, the card shows the countdown in place of its
                            // pattern image.
                            fragment
                                    .getView()
                                    .findViewById(R.id.message_image)
                                    .setVisibility(GONE);
                            ((MaterialTextView) fragment.getView().findViewById(R.id.message_panel_msg)).setText(
                                    fragment.getString(R.string.time_remaining_msg));
                            progress.setVisibility(VISIBLE);
                            fragment
                                    .getView()
                                    .findViewById(R.id.message_panel_time)
                                    .setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            final TouchTestingFragment fragment = fragmentRef.get();
                            // When the fragment is gone, no longer resumed, or this animator has
                            // been replaced by a newer one, the view work below is skipped. This
                            // covers the end callback that cancelling the animator triggers from
                            // releaseReceiver.
                            if (fragment == null || !fragment.isResumed()
                                    || animation != TouchEventReceiver.this.animator) {
                                return;
                            }

                            ((MaterialTextView) fragment.getView().findViewById(R.id.message_panel_msg)).setText(
                                    fragment.getString(R.string.message_image));
                            // Reverses the swap made at start: the message text returns, the
                            // progress bar and time are hidden, and the pattern image is shown
                            // again.
                            progress.setVisibility(GONE);
                            fragment
                                    .getView()
                                    .findViewById(R.id.message_panel_time)
                                    .setVisibility(GONE);
                            fragment
                                    .getView()
                                    .findViewById(R.id.message_image)
                                    .setVisibility(VISIBLE);

                            // The order matters: colors are reset, the list is emptied, the
                            // drawing is redrawn from the now empty list, and the cards then
                            // return to the waiting layout.
                            TouchEventReceiver.this.fadeCardsToIdle(true);
                            touchEvents.clear();
                            updateTouchImage(fragment);
                            fragment.updateCardVisibility(false);
                        }

                        // Needs no handling, because cancelling an animator also delivers
                        // onAnimationEnd, where the guard above decides what runs.
                        @Override
                        public void onAnimationCancel(final Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {

                        }
                    });
                    // isStarted on this field is what the raw touch case checks to decide whether
                    // a touch falls inside the window.
                    this.animator.start();

                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_NONE": {
                    // The drawing is redrawn with the touches collected so far before the list is
                    // emptied, so the unmatched pattern stays on screen. The panel then fades from
                    // base to alert over 300 ms.
                    updateTouchImage(fragment);
                    touchEvents.clear();
                    this.patternCard.setBackground(this.resetTransition);
                    this.resetTransition.startTransition(300);

                    // Resets every card to accent at once. The pattern panel is not in this list
                    // and keeps the alert color until the next fade.
                    for (final MaterialCardView cardView : new MaterialCardView[]{
                            fragment.recognitionCard,
                            fragment.callAnswerCard,
                            fragment.callEndCard,
                            fragment.callMuteCard,
                            fragment.callMuteToggleCard,
                            fragment.callOutCard,
                            fragment.weatherCard,
                            fragment.deviceLocationCard,
                            fragment.repeatNotifCard,
                            fragment.clearNotifCard,
                            fragment.musicPlayPauseCard,
                            fragment.musicSkipPreviousCard,
                            fragment.musicSkipNextCard,
                            fragment.musicVolumeUpCard,
                            fragment.musicVolumeDownCard,
                            fragment.musicTrackInfoCard,
                            fragment.timeLaunchCard,
                            fragment.timeReminderCard,
                            fragment.googleAssistantCard,
                            fragment.flashlightCard,
                            fragment.cameraCard,
                            fragment.appLauncher1Card,
                            fragment.broadcast1Card,
                            fragment.httpRequest1Card,
                            fragment.httpRequest2Card,
                            fragment.taskerLauncher1Card,
                            fragment.taskerLauncher2Card
                    }) {
                        cardView.setCardBackgroundColor(this.accentColor);
                    }
                    break;
                }
                // The recognised actions all share one shape: the named card turns active, the
                // panel fades from base to active over 300 ms, and the view scrolls to the card.
                // The card stays active until a later fade to idle or a reset.
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_ANSWER": {
                    // Reads the fragment through the reference again; it is the same object
                    // already checked for null above.
                    this.fragmentRef.get().callAnswerCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().callAnswerCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_END": {
                    this.fragmentRef.get().callEndCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().callEndCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_MUTE": {
                    this.fragmentRef.get().callMuteCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().callMuteCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_MUTE_TOGGLE": {
                    this.fragmentRef.get().callMuteToggleCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().callMuteToggleCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CALL_OUT": {
                    this.fragmentRef.get().callOutCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().callOutCard.getTop());
                    break;
                }
                // A card that is currently GONE can still be colored here; the color shows once it
                // becomes visible.
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_WEATHER": {
                    this.fragmentRef.get().weatherCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().weatherCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_DEVICE_LOCATION": {
                    this.fragmentRef.get().deviceLocationCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().deviceLocationCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_REPEAT_NOTIF": {
                    this.fragmentRef.get().repeatNotifCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().repeatNotifCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CLEAR_NOTIF_ALL": {
                    this.fragmentRef.get().clearNotifCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().clearNotifCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_PLAY_PAUSE": {
                    this.fragmentRef.get().musicPlayPauseCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicPlayPauseCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_SKIP_PREVIOUS": {
                    this.fragmentRef.get().musicSkipPreviousCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicSkipPreviousCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_SKIP_NEXT": {
                    this.fragmentRef.get().musicSkipNextCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicSkipNextCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_VOLUME_UP": {
                    this.fragmentRef.get().musicVolumeUpCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicVolumeUpCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_VOLUME_DOWN": {
                    this.fragmentRef.get().musicVolumeDownCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicVolumeDownCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_TRACK_INFO": {
                    this.fragmentRef.get().musicTrackInfoCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().musicTrackInfoCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TIME_LAUNCH": {
                    this.fragmentRef.get().timeLaunchCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().timeLaunchCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TIME_REMINDER": {
                    this.fragmentRef.get().timeReminderCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().timeReminderCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_GOOGLE_ASSISTANT": {
                    this.fragmentRef.get().googleAssistantCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().googleAssistantCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_FLASHLIGHT": {
                    this.fragmentRef.get().flashlightCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().flashlightCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_CAMERA": {
                    this.fragmentRef.get().cameraCard.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().cameraCard.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_APP_LAUNCHER1": {
                    this.fragmentRef.get().appLauncher1Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().appLauncher1Card.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_BROADCAST1": {
                    this.fragmentRef.get().broadcast1Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().broadcast1Card.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_HTTP_REQUEST1": {
                    this.fragmentRef.get().httpRequest1Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().httpRequest1Card.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_HTTP_REQUEST2": {
                    this.fragmentRef.get().httpRequest2Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().httpRequest2Card.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TASKER_LAUNCHER1": {
                    this.fragmentRef.get().taskerLauncher1Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().taskerLauncher1Card.getTop());
                    break;
                }
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_TASKER_LAUNCHER2": {
                    this.fragmentRef.get().taskerLauncher2Card.setCardBackgroundColor(this.activeColor);
                    this.patternCard.setBackground(this.activeTransition);
                    this.activeTransition.startTransition(300);
                    this.scrollView.smoothScrollTo(0, this.fragmentRef.get().taskerLauncher2Card.getTop());
                    break;
                }
                // Records one raw touch. The recording rule depends on the trigger captured at
                // construction and on whether the window animator is running.
                case "hu.selronia.mibandage.action.MI_BAND_TOUCH_EVENT": {
                    // Touches are only recorded without a start trigger or while the recognition window runs
                    if (!this.touchMode.equals("NONE")
                            && !this.touchMode.equals("PATTERN")
                            && (this.animator == null || !this.animator.isStarted())) {
                        // Example: with a trigger other than NONE or PATTERN and no window
                        // running, the touch is dropped and nothing is redrawn, but the last flag
                        // is still applied below.
                        break;
                    }
                    // The timestamp extra defaults to 0 when it is absent, and that zero is
                    // recorded like any other value.
                    touchEvents.add(intent.getLongExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_EVENT_VALUE", 0L));
                    // Redraws with the new touch and fades the panel to idle, which also returns
                    // every lit card to accent, so a fresh touch clears the previous recognition
                    // highlight.
                    updateTouchImage(fragment);
                    fadeCardsToIdle(true);
                    break;
                }
            }
            // Runs after any case, including a dropped touch; in the reset case the list is
            // already empty.
            if (last) {
                touchEvents.clear();
            }
        }
    }

    /**
     * Dismantles the current receiver and can be called repeatedly: the field is set to null at
     * the end, so later calls from onStop or onDestroy return immediately.
     */
    public final void releaseReceiver() {
        if (this.touchReceiver != null) {
            // Unregistering comes first, so no new broadcast arrives while the fields it would use
            // are being cleared.
            getActivity().unregisterReceiver(this.touchReceiver);

            // A finished or never-started animator is left alone; a running one is cancelled so it
            // stops driving the progress bar of a screen that is going away.
            if (this.touchReceiver.animator != null
                    && this.touchReceiver.animator.isStarted()) {
                this.touchReceiver.animator.cancel();
            }

            // Setting touchEvents to null makes any broadcast still queued for this receiver
            // return early in onReceive. The view and drawable references are dropped so the
            // receiver object no longer pins the view hierarchy.
            this.touchReceiver.touchEvents = null;
            this.touchReceiver.touchImage = null;
            this.touchReceiver.patternCard = null;
            this.touchReceiver.scrollView = null;
            this.touchReceiver.idleGradient = null;
            this.touchReceiver.idleTransition = null;
            this.touchReceiver.activeGradient = null;
            this.touchReceiver.activeTransition = null;
            this.touchReceiver.resetGradient = null;
            this.touchReceiver.resetTransition = null;
            // Clearing the field is what turns later calls into no-ops and lets the next onResume
            // register a fresh receiver.
            this.touchReceiver = null;
        }
    }
}
