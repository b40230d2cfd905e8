/*
 * Hosts the band settings screen, where five settings fragments share one container and the bottom
 * navigation bar shows one of them at a time. It also drives a two-phase data fetch with a
 * progress panel. startFetchIfReady registers FetchReceiver through showFetchProgress and
 * broadcasts a PULSE fetch. The receiver turns each FETCH_RESULT state into progress-bar and
 * status-text updates, and on END calls startAuthFlow, which first chains an ACTIVITY fetch. After
 * that second END, startAuthFlow unregisters the receiver, hides the panel and applies the auth
 * fragment's chosen mode; the static currentFetchType carries the phase between these calls.
 */
package hu.selronia.mibandage.ui;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.analytics.FirebaseAnalytics;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AuthSettingsFragment;
import unnamed.BandConnection;
import unnamed.CharReplacementFragment;
import unnamed.DeviceModel;
import androidx.fragment.app.FragmentTransaction;
import unnamed.HideInterpolator;
import unnamed.HighlightRunnable;
import unnamed.MiBandCallSettingsFragment;
import unnamed.MiBandMenuFragment;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;
import unnamed.MiBandSettingsFragment;
import unnamed.RevealRunnable;
import unnamed.SettingsRunnable;
import unnamed.ShowInterpolator;
import unnamed.StepChartFragment;
import unnamed.TapTargetRunnable;
import unnamed.TutorialHighlightRunnable;
import unnamed.ThemeAwareBaseActivity;
import unnamed.FetchServiceHelper;
import unnamed.MiBandageUtils;
import unnamed.UiUtils;

public final class MiBandSettingActivity
        extends ThemeAwareBaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {

    /**
     * Fetch phase shared by every instance of this activity. Because it is static, it outlives a
     * recreated activity within the same process. startFetchIfReady sets it to PULSE,
     * startAuthFlow moves it to ACTIVITY, and startAuthFlow finishes the flow on any other value.
     */
    @Nullable
    public static FetchServiceHelper.FetchType currentFetchType;
    /**
     * Read once in onCreate from the launching intent and false when the extra is absent. When
     * false, onCreate drops a stored character-replacement list that has more than one entry.
     */
    public boolean isPremium = false;
    @Nullable
    public BottomNavigationView bottomNavigation = null;
    public ViewGroup progressContainer = null;
    public MaterialTextView statusText = null;
    public AppCompatImageView statusIcon = null;
    public ContentLoadingProgressBar progressBar = null;
    /**
     * Bonded device type, passed as a serializable argument to each fragment and checked in
     * startAuthFlow for whether it uses a private auth key.
     */
    @Nullable
    public DeviceModel miBandType = null;
    @Nullable
    public AuthSettingsFragment authFragment = null;
    @Nullable
    public MiBandSettingsFragment activityFragment = null;
    @Nullable
    public CharReplacementFragment textFragment = null;
    @Nullable
    public MiBandCallSettingsFragment settingsFragment = null;
    @Nullable
    public MiBandMenuFragment pulseFragment = null;
    /**
     * Non-null only while it is registered for FETCH_RESULT broadcasts. Every unregister site
     * checks it and then sets it back to null, so it is never unregistered twice.
     */
    @Nullable
    public FetchReceiver fetchReceiver = null;

    public MiBandSettingActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the window's own background, so only what the layout draws is shown.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_mi_band_setting);

        isPremium = getIntent().getBooleanExtra("hu.selronia.mibandage.extra.ARGUMENT_PREMIUM", false);

        // Read from the prefs inherited from the base activity before any fragment is built,
        // because each fragment receives this value in its arguments.
        miBandType = MiBandSessionState.getBondedDevice(prefs);

        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        getSupportActionBar().setTitle(getString(R.string.mi_band_setting_title, miBandType));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The activity is registered for both listeners so that a tap on the current item goes to
        // onNavigationItemReselected instead of running the selection code again.
        bottomNavigation = findViewById(R.id.navigation);

        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);


        // Auth settings fragment, the only one left visible
        authFragment = (AuthSettingsFragment) getSupportFragmentManager().findFragmentByTag(AuthSettingsFragment.class.getSimpleName());
        // After a configuration change, the fragment manager has already restored the tagged
        // fragment, so a new one is created and added only when the lookup by simple class name
        // finds nothing. The same tag must be used for the lookup and the add.
        if (authFragment == null) {
            AuthSettingsFragment fragment = new AuthSettingsFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE", miBandType);
            fragment.setArguments(arguments);
            authFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // 1 = add operation
            transaction.add(R.id.settings_container, authFragment, AuthSettingsFragment.class.getSimpleName());
            transaction.commit();
        }

        // Main settings fragment
        activityFragment = (MiBandSettingsFragment) getSupportFragmentManager().findFragmentByTag(MiBandSettingsFragment.class.getSimpleName());
        // Added but hidden, like the three fragments after it, so only the auth fragment is
        // visible on first start until the navigation bar switches.
        if (activityFragment == null) {
            MiBandSettingsFragment fragment = new MiBandSettingsFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE", miBandType);
            fragment.setArguments(arguments);
            activityFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_container, activityFragment, MiBandSettingsFragment.class.getSimpleName());
            transaction.hide(activityFragment);
            transaction.commit();
        }

        // Char replacement fragment
        textFragment = (CharReplacementFragment) getSupportFragmentManager().findFragmentByTag(CharReplacementFragment.class.getSimpleName());
        if (textFragment == null) {
            CharReplacementFragment fragment = new CharReplacementFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE", miBandType);
            fragment.setArguments(arguments);
            textFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_container, textFragment, CharReplacementFragment.class.getSimpleName());
            transaction.hide(textFragment);
            transaction.commit();
        }

        // Call settings fragment
        settingsFragment = (MiBandCallSettingsFragment) getSupportFragmentManager().findFragmentByTag(MiBandCallSettingsFragment.class.getSimpleName());
        if (settingsFragment == null) {
            MiBandCallSettingsFragment fragment = new MiBandCallSettingsFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE", miBandType);
            fragment.setArguments(arguments);
            settingsFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_container, settingsFragment, MiBandCallSettingsFragment.class.getSimpleName());
            transaction.hide(settingsFragment);
            transaction.commit();
        }

        // Pulse actions settings fragment
        pulseFragment = (MiBandMenuFragment) getSupportFragmentManager().findFragmentByTag(MiBandMenuFragment.class.getSimpleName());
        if (pulseFragment == null) {
            MiBandMenuFragment fragment = new MiBandMenuFragment();
            Bundle arguments = new Bundle();
            arguments.putSerializable("hu.selronia.mibandage.extra.MI_BAND_TYPE", miBandType);
            fragment.setArguments(arguments);
            pulseFragment = fragment;

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.settings_container, pulseFragment, MiBandMenuFragment.class.getSimpleName());
            transaction.hide(pulseFragment);
            transaction.commit();
        }

        getResources().getInteger(android.R.integer.config_mediumAnimTime);
        new HideInterpolator();
        new ShowInterpolator();

        progressContainer = findViewById(R.id.step_progress_container);
        statusIcon = findViewById(R.id.step_status_icon);
        progressBar = findViewById(R.id.step_progress_bar);
        statusText = findViewById(R.id.step_progress_message);

        // For non-premium users, the stored replacement list is removed entirely as soon as its
        // JSON array has two or more entries. For example, a stored value with three entries
        // deletes the key, while one entry is kept. An empty value, a missing value or unparsable
        // JSON leaves the preference untouched.
        if (!isPremium && !isDestroyed() && MiBandageApp.getSettings() != null) {
            MiBandPreferences preferences = MiBandageApp.getSettings();
            if (preferences != null) {
                @Nullable String allValuesJSON = preferences.getTextCharacterReplacementValue();
                if (allValuesJSON != null && !allValuesJSON.isEmpty()) {
                    try {
                        JSONArray allValuesArray = new JSONArray(allValuesJSON);
                        int replacementsCount = allValuesArray.length();
                        if (replacementsCount > 1) {
                            preferences.removeKey("pref_text_character_replacement_value");
                        }
                    } catch (JSONException e) {
                        // do not care
                    }
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Each branch hides the other four fragments and shows one, then refreshes it. The
        // fragment stays attached, so its state survives switching. commitAllowingStateLoss does
        // not throw if the state was already saved, but that change can then be lost on restore.
        switch (item.getItemId()) {
            case R.id.item_band: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(authFragment);
                transaction.hide(activityFragment);
                transaction.hide(textFragment);
                transaction.hide(pulseFragment);
                transaction.show(settingsFragment);
                transaction.commitAllowingStateLoss();
                settingsFragment.refreshSwitches(true);
                // The runnable is posted to the fragment's view, so it runs on a later pass of the
                // main thread's queue, not inside this selection callback.
                settingsFragment.getView().post(new TapTargetRunnable(settingsFragment));

                return true;
            }
            case R.id.item_music: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(authFragment);
                transaction.hide(activityFragment);
                transaction.hide(textFragment);
                transaction.hide(settingsFragment);
                transaction.show(pulseFragment);
                transaction.commitAllowingStateLoss();
                pulseFragment.refreshState(true);
                pulseFragment.getView().post(new HighlightRunnable(pulseFragment));

                return true;
            }
            case R.id.item_text: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(authFragment);
                transaction.hide(activityFragment);
                transaction.hide(settingsFragment);
                transaction.hide(pulseFragment);
                transaction.show(textFragment);
                transaction.commitAllowingStateLoss();
                textFragment.getView().post(new RevealRunnable(textFragment));

                return true;
            }
            case R.id.item_band_activity: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(authFragment);
                transaction.hide(textFragment);
                transaction.hide(settingsFragment);
                transaction.hide(pulseFragment);
                transaction.show(activityFragment);
                transaction.commitAllowingStateLoss();
                activityFragment.updateViews(true);
                activityFragment.getView().post(new SettingsRunnable(activityFragment));

                return true;
            }
            case R.id.item_auth: {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(activityFragment);
                transaction.hide(textFragment);
                transaction.hide(settingsFragment);
                transaction.hide(pulseFragment);
                transaction.show(authFragment);
                transaction.commitAllowingStateLoss();
                // Unlike the other branches' refresh calls, the auth fragment is refreshed with
                // false here, while startAuthFlow refreshes it with true after a fetch.
                authFragment.updateViews(false);
                authFragment.getView().post(new TutorialHighlightRunnable(authFragment));

                return true;
            }
        }

        // An unknown item id changes no fragment but still returns true, which tells the bar to
        // show that item as selected.
        return true;
    }

    @Override
    public void onDestroy() {
        // A non-null receiver means a fetch may still be running. The receiver is unregistered
        // first, and then a FETCH_CANCEL broadcast asks the broadcast receiver to stop the fetch.
        if (fetchReceiver != null) {
            unregisterReceiver(fetchReceiver);
            fetchReceiver = null;

            Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FETCH_CANCEL");
            sendBroadcast(intent);
        }

        // Drops the fragment and view references before the base class tears down.
        authFragment = null;
        activityFragment = null;
        textFragment = null;
        settingsFragment = null;
        pulseFragment = null;
        bottomNavigation = null;
        miBandType = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Kept registered while the screen is only in the background. When finishing, it is
        // cleared to null and the running fetch is cancelled here, since onDestroy then skips it.
        // Unregistering one that is not registered would throw.
        if (fetchReceiver != null && isFinishing()) {
            unregisterReceiver(fetchReceiver);
            fetchReceiver = null;

            Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FETCH_CANCEL");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {

    }


    /**
     * Reverses showFetchProgress: it hides the progress panel and re-enables every bottom
     * navigation item that showFetchProgress disabled.
     */
    public void hideFetchProgress() {
        // Hide everything
        findViewById(R.id.details_container).setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        UiUtils.setViewShown(findViewById(R.id.settings_container), false);
        for (int menuItemIndex = 0; menuItemIndex < bottomNavigation.getMenu().size(); menuItemIndex++) {
            MenuItem menuItem = bottomNavigation.getMenu().getItem(menuItemIndex);
            menuItem.setEnabled(true);
        }
    }

    public void startAuthFlow() {
        // Does nothing if the activity is going away or the app settings are unavailable, so the
        // fetch phase and receiver are then left as they are.
        if (isDestroyed() || isFinishing() || MiBandageApp.getSettings() == null) {
            return;
        }
        // After the pulse data, fetch the activity data as well
        if (currentFetchType == FetchServiceHelper.FetchType.PULSE) {
            currentFetchType = FetchServiceHelper.FetchType.ACTIVITY;
            final Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FETCH");
            intent.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", currentFetchType);
            final Intent callIntent = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
            callIntent.setPackage(getPackageName());
            // Uses the same request code 0 and an equal intent as startFetchIfReady, so
            // FLAG_UPDATE_CURRENT reuses the same PendingIntent. Its results arrive at
            // FetchReceiver through the FETCH_RESULT action.
            final PendingIntent actionIntent = PendingIntent.getBroadcast(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", actionIntent);

            getApplicationContext().sendBroadcast(intent);
            return;
        }

        // Stop listening for fetch results once the fetch has been completed
        if (fetchReceiver != null) {
            unregisterReceiver(fetchReceiver);
            fetchReceiver = null;
        }

        // Allow screen lock again
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hide progress steps again
        hideFetchProgress();
        // Only two mode strings are handled. Any other authMode value leaves the stored auth
        // preferences unchanged after the progress panel has been hidden.
        switch (authFragment.authMode) {
            case "MI_FIT":
                // In this mode, the auth is stored as already authenticated and logged as an
                // analytics event. The receiver is then told to set itself up, the current
                // connection is closed, and a state broadcast is sent with the stored firmware
                // string.
                MiBandageApp.getSettings().setString("pref_auth", "MI_FIT");
                MiBandageApp.getSettings().setBoolean("pref_auth_authenticated", true);
                final Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "mi_fit");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "auth");
                MiBandageApp.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
                intent.setAction("hu.selronia.mibandage.action.APP_SET_BROADCAST_RECEIVER");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                authFragment.updateViews(true);

                AndroidBroadcastReceiver.sendConnectionCloseBroadcast(this);
                AndroidBroadcastReceiver.sendStateOnBroadcast(this, null, null, prefs.getString("pref_mi_band_firmware", null), true, false);
                break;
            case "STANDALONE":
                // In this mode, authenticated is stored as false first. Then a band that uses a
                // private auth key may need its key entered.
                MiBandageApp.getSettings().setString("pref_auth", "STANDALONE");
                MiBandageApp.getSettings().setBoolean("pref_auth_authenticated", false);
                if (miBandType != null && miBandType.isPrivateAuthKey() && MiBandageApp.getSettings() != null && prefs != null) {
                    String authKey = BandConnection.findBandMac(MiBandageApp.getSettings(), prefs);
                    // Key entry counts as needed when the string found for the band is null or
                    // empty, or the settings report not authenticated. The toggle is clicked only
                    // when the key panel is stored as closed, and the preference counts as open
                    // when it is missing.
                    boolean authNeeded = authKey == null || authKey.isEmpty() || !MiBandageApp.getSettings().getAuthAuthenticated();
                    if (authNeeded && !prefs.getBoolean("pref_auth_key_open", true)) {
                        // Show auth settings if needed
                        authFragment.authKeyToggleButton.performClick();
                    }
                }

                final Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "standalone");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "auth");
                MiBandageApp.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                authFragment.updateViews(true);

                // Device types without a private key start authentication immediately, while
                // private-key types wait for the user to enter the key.
                if (miBandType != null && !miBandType.isPrivateAuthKey()) {
                    authFragment.startAuthentication();
                }
                break;
        }
    }

    @UiThread
    public void startFetchIfReady(boolean isSystemBoot) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (isSystemBoot && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !isDestroyed() && !isFinishing()) {
            int signatureVerification = StepChartFragment.readSignatureByte(this);
            if (signatureVerification != 1) {
                return;
            }
        } else {
            return;
        }

        if (isSystemBoot) {
            // Clear any earlier queue
            Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.APP_CLEAR_INTENT_SERVICE_QUEUE");
            intent.setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);

            showFetchProgress();
        }

        if (isSystemBoot) {
            // Always starts with the PULSE phase, and startAuthFlow chains the ACTIVITY phase
            // after PULSE ends.
            currentFetchType = FetchServiceHelper.FetchType.PULSE;
            final Intent intent = new Intent(this, AndroidBroadcastReceiver.class);
            intent.setAction("hu.selronia.mibandage.action.FETCH");
            intent.putExtra("hu.selronia.mibandage.extra.FETCH_TYPE", currentFetchType);
            final Intent callIntent = new Intent("hu.selronia.mibandage.action.FETCH_RESULT");
            callIntent.setPackage(getPackageName());
            final PendingIntent actionIntent = PendingIntent.getBroadcast(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.putExtra("hu.selronia.mibandage.extra.FETCH_CALL_PENDING_INTENT", actionIntent);
            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Also called on a RESTART result, so it must be safe to call again. The null check keeps the
     * receiver from being registered twice, while the progress bar returns to an indeterminate
     * state with the connect message.
     */
    public final void showFetchProgress() {
        // Disallow screen lock
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (fetchReceiver == null) {
            fetchReceiver = new FetchReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("hu.selronia.mibandage.action.FETCH_RESULT");
            MiBandageUtils.registerAppReceiver(this, fetchReceiver, filter);
        }

        // Show progress
        findViewById(R.id.details_container).setVisibility(View.VISIBLE);
        findViewById(R.id.steps_container).setVisibility(View.GONE);

        statusIcon.setImageResource(R.drawable.ic_find_device);
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);
        statusText.setText(R.string.step_connect);
        UiUtils.setViewShown(findViewById(R.id.settings_container), true);
        // All navigation items stay disabled until hideFetchProgress runs, so the user cannot
        // switch fragments mid-fetch.
        for (int menuItemIndex = 0; menuItemIndex < bottomNavigation.getMenu().size(); menuItemIndex++) {
            MenuItem menuItem = bottomNavigation.getMenu().getItem(menuItemIndex);
            menuItem.setEnabled(false);
        }
    }

    /**
     * Static inner class doesn't hold an implicit reference to the outer class
     */
    public static class FetchReceiver extends BroadcastReceiver {
        /**
         * Formatted save time kept from the SAVE_START result, so later SAVE results can show it
         * without receiving it again.
         */
        public String lastSaveTimeText;
        /**
         * Using WeakReference to avoid memory leaks
         */
        public final WeakReference<MiBandSettingActivity> activityRef;

        public FetchReceiver(MiBandSettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //noinspection ConstantConditions
            final MiBandSettingActivity activity = activityRef.get();
            // Results arriving after the activity has been collected, or before its views are
            // bound, are dropped.
            if (activity == null || activity.progressBar == null) {
                return;
            }

            switch (intent.getAction()) {
                case "hu.selronia.mibandage.action.FETCH_RESULT":
                    final FetchServiceHelper.FetchState state = (FetchServiceHelper.FetchState) intent.getSerializableExtra("hu.selronia.mibandage.extra.FETCH_RESULT_STATE");
                    // Means the total for START and SAVE_START, the current count for DATA and
                    // SAVE, and defaults to 0. The percentage is computed in double arithmetic, so
                    // a total of 0 gives 0.0/0, and casting that NaN to int shows 0% instead of
                    // throwing.
                    int data = intent.getIntExtra("hu.selronia.mibandage.extra.FETCH_RESULT_DATA", 0);
                    if (state != null) {
                        switch (state) {
                            case START:
                                if (activity.progressBar != null) {
                                    activity.progressBar.setIndeterminate(false);
                                    activity.progressBar.setProgress(0);
                                    // The total becomes the bar maximum, so later DATA counts are
                                    // shown relative to it.
                                    activity.progressBar.setMax(data);
                                    activity.statusIcon.setImageResource(R.drawable.ic_heart_24dp);
                                    activity.statusText.setText(activity.getString(R.string.step_heartbeat_load, (int) (100.0 * activity.progressBar.getProgress() / activity.progressBar.getMax())));
                                }
                                break;
                            case DATA:
                                if (activity.progressBar != null) {
                                    // data is an absolute count, so adding the difference from the
                                    // current progress sets the bar to data. For example, with max
                                    // 1000, current 100 and data 250, it adds 150, and the text
                                    // shows 100.0*250/1000 = 25%.
                                    activity.progressBar.incrementProgressBy(data - activity.progressBar.getProgress());
                                    Editable text = activity.statusText.getEditableText();
                                    text.replace(0, text.length(), activity.getString(R.string.step_heartbeat_load, (int) (100.0 * activity.progressBar.getProgress() / activity.progressBar.getMax())));
                                }
                                break;
                            case SAVE_START:
                                if (activity.progressBar != null) {
                                    long saveTime = intent.getLongExtra("hu.selronia.mibandage.extra.FETCH_RESULT_SAVE_TIME", 0);
                                    // A save time from today shows only the time. Any other day,
                                    // including the default 0 when the extra is missing, shows
                                    // weekday and date without the year.
                                    if(DateUtils.isToday(saveTime)) {
                                        lastSaveTimeText = DateUtils.formatDateTime(activity, saveTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
                                    } else {
                                        lastSaveTimeText = DateUtils.formatDateTime(activity, saveTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                                    }

                                    // Resets the same bar for the save phase, with data as the new
                                    // maximum.
                                    activity.progressBar.setProgress(0);
                                    activity.progressBar.setMax(data);
                                    activity.statusIcon.setImageResource(R.drawable.ic_sunrise_24dp);
                                    Editable text = activity.statusText.getEditableText();
                                    text.replace(0, text.length(), activity.getString(R.string.step_heartbeat_title, (int) (100.0 * activity.progressBar.getProgress() / activity.progressBar.getMax()), lastSaveTimeText));
                                }
                                break;
                            case SAVE:
                                if (activity.progressBar != null) {
                                    activity.progressBar.setProgress(data);
                                    Editable text = activity.statusText.getEditableText();
                                    text.replace(0, text.length(), activity.getString(R.string.step_heartbeat_title, (int) (100.0 * activity.progressBar.getProgress() / activity.progressBar.getMax()), lastSaveTimeText));
                                }
                                break;
                            case END:
                                if (activity.progressBar != null) {
                                    // Hands control to startAuthFlow, which either starts the
                                    // ACTIVITY phase or ends the whole flow.
                                    activity.startAuthFlow();
                                }
                                break;
                            case RESTART:
                                if (activity.progressBar != null) {
                                    // The receiver is already registered, so this only resets the
                                    // panel to its connecting state.
                                    activity.showFetchProgress();
                                }
                                break;
                        }
                    }
                    break;
                default:
                    // Any other action also ends the flow through startAuthFlow. The error is
                    // always reported, and it is logged locally only while a band session is
                    // connected.
                    activity.startAuthFlow();
                    if (MiBandSessionState.isConnected()) {
                        Log.e("MiBandage", "INVALID ARGUMENT: " + intent.getAction());
                    }
                    MiBandageApp.logError("MiBandSettingActivityStepActivity.fetchType() " + FetchServiceHelper.FetchType.ACTIVITY, new IllegalArgumentException("INVALID ARGUMENT: " + intent.getAction()));
                    break;
            }
        }
    }
}
