package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.UIBroadcastReceiver;
import hu.selronia.mibandage.ui.AgentActivity;
import hu.selronia.mibandage.ui.AlarmActivity;
import hu.selronia.mibandage.ui.BackupActivity;
import hu.selronia.mibandage.ui.FeedbackActivity;
import hu.selronia.mibandage.ui.FirmwareActivity;
import hu.selronia.mibandage.ui.WatchFaceActivity;
import hu.selronia.mibandage.ui.PrivacyPolicyActivity;
import hu.selronia.mibandage.ui.PrivacyPolicyActivity;
import hu.selronia.mibandage.ui.FirmwareActivity;
import hu.selronia.mibandage.ui.PulseActivity;
import hu.selronia.mibandage.ui.ReminderActivity;
import hu.selronia.mibandage.ui.RewardedActivity;
import hu.selronia.mibandage.ui.SettingsActivity;
import hu.selronia.mibandage.ui.StepActivity;
import hu.selronia.mibandage.ui.ThemeActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the app's drawer screens. It sets up the navigation drawer that every screen's layout
 * holds, opens the screen of a drawer item, keeps the premium state (the stored flag, checked
 * against the purchases Play Billing reports) and the rewarded ad-free windows, and tells the
 * screen through its hooks when premium is absent and when its state is loaded.
 */
public abstract class MainActivity2 extends ThemeAwareBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener,
        BillingClientStateListener, PurchasesResponseListener {

    /**
     * Analytics user property and Crashlytics key that carry the probe key flag.
     */
    public static final String probeKeyProperty = "probe_key";
    /**
     * Remote Config flag: its switch from true to false wipes all local data.
     */
    public static final String CLEAR_DATA_FLAG = "clear_data";
    /**
     * Analytics user property of the band model.
     */
    public static final String USER_PROPERTY_NAME = "device_name";

    /**
     * Premium state of the app: the stored "pref_premium" flag of the settings, false until
     * Play Billing reports a purchase.
     */
    public static boolean premium;
    /**
     * True while no drawer screen is resumed.
     */
    public static boolean paused = true;
    /**
     * Set while a screen applies the touch settings itself, so the premium check leaves them.
     */
    public static boolean suppressSettingsUpdate;
    /**
     * Whether the phone has Bluetooth LE and location, read when a drawer screen is created.
     */
    public static boolean bluetoothSupported;
    public static boolean locationSupported;

    /**
     * True while the purchases are being checked with Play Billing.
     */
    public boolean busy;
    /**
     * Set once the screen finishes or is destroyed.
     */
    public boolean finishing;
    /**
     * True after setupNavigationDrawer has loaded the state; refreshContent follows on resume.
     */
    public boolean stateLoaded;
    /**
     * True while this screen is resumed; resumedBefore once it has been resumed.
     */
    public boolean active;
    public boolean resumedBefore;

    /**
     * Rewarded ad-free windows as RewardedActivity stores them, and whether now is inside them.
     */
    public boolean bannerRewarded;
    public boolean interstitialRewarded;
    public long bannerRewardStart;
    public long bannerRewardEnd;
    public long interstitialRewardStart;
    public long interstitialRewardEnd;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public BillingClient billingClient;
    /**
     * The ad banner at the bottom of the screen, made the first time it is shown.
     */
    public AdView adView;

    /**
     * Ad unit of the banner (placeholder, like the rewarded units).
     */
    public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    // Hooks a screen overrides to declare itself.

    /**
     * Whether the screen opens the navigation drawer from its toolbar; otherwise the drawer is
     * locked closed.
     */
    public boolean showsNavigationDrawer() {
        return true;
    }

    /**
     * Whether this is the screen the app starts with. Other screens finish when the drawer opens
     * another one, so only the start screen stays below it.
     */
    public boolean isStartScreen() {
        return false;
    }

    /**
     * Whether the toolbar shows an up button that goes back; used only without a drawer.
     */
    public boolean supportsNavigationUp() {
        return false;
    }

    /**
     * Whether the screen's content needs a connected band; if so, the screen tells when the band
     * is not connected.
     */
    public boolean isBandConnectionRequired() {
        return true;
    }

    /**
     * Whether the screen is only for premium users; it closes for a user who is not premium.
     */
    public boolean requiresPremium() {
        return false;
    }

    /**
     * Whether the screen's options menu offers the sync action (read the band's battery and
     * tracker data) while a band is stored.
     */
    public boolean isSyncActionShown() {
        return true;
    }

    /**
     * Whether the screen shows the ad banner to a free user outside the rewarded banner window.
     */
    public boolean isBannerShown() {
        return true;
    }

    /**
     * Whether the screen shows its tab bar; without tabs the layout's tab bar is hidden.
     */
    public boolean hasTabs() {
        return true;
    }

    /**
     * Whether the screen has a floating action button.
     */
    public boolean hasActionButton() {
        return true;
    }

    /**
     * Whether the screen keeps its app bar shown; otherwise the toolbar scrolls away with the
     * content and comes back when the user scrolls up, leaving the tabs below it in place.
     */
    public boolean showsAppBar() {
        return true;
    }

    /**
     * Whether the status bar is drawn transparent over the content.
     */
    public boolean isTransparentStatusBar() {
        return false;
    }

    /**
     * Whether the sync action also refreshes the content from the band.
     */
    public boolean canRefresh() {
        return false;
    }

    /**
     * Whether the screen shows its options menu at all.
     */
    public boolean canShowMenu() {
        return true;
    }

    /**
     * Whether the screen uses its compact layout: its tabs share the width instead of scrolling.
     */
    public boolean isCompact() {
        return false;
    }

    /**
     * Whether the user can navigate from the screen to the others through the drawer; otherwise
     * the drawer is locked closed and the toolbar has no drawer toggle.
     */
    public boolean supportsNavigation() {
        return true;
    }

    /**
     * Whether some of the screen's settings are for premium users only; if so,
     * checkRestrictedSettings runs while premium is absent.
     */
    public boolean hasRestrictedSettings() {
        return false;
    }

    /**
     * Switches off the premium-only settings of the screen. created is true when called while
     * the screen is being set up, false when a later purchase check found no premium.
     */
    public void checkRestrictedSettings(boolean created) {
    }

    /**
     * Called while premium is absent: the screen drops what only premium allows. created as in
     * checkRestrictedSettings.
     */
    public void onPremiumStateChanged(boolean created) {
    }

    /**
     * Called after the rewarded ad-free windows were read; rewarded tells whether either is
     * running now.
     */
    public void onRewardStateUpdated(boolean rewarded) {
    }

    /**
     * Called on each resume once the screen's state is loaded, the first resume included.
     */
    public void refreshContent() {
    }

    /**
     * Called when the screen is paused, so its pages can bring their views up to date.
     */
    public void pauseFragments() {
    }

    // State for fragments and screens.

    public boolean isContentReady() {
        return stateLoaded;
    }

    public boolean isReady() {
        return stateLoaded && !finishing && !isDestroyed();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean canShowFab() {
        return hasActionButton() && isReady();
    }

    /**
     * Whether the stored band is connected now.
     */
    public boolean isBandConnected() {
        return prefs != null && prefs.getString("pref_mi_band_mac_address", null) != null
                && UIBroadcastReceiver.wasConnectedAfterLastDisconnect(prefs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTransparentStatusBar()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        final PackageManager packageManager = getPackageManager();
        bluetoothSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        locationSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        premium = MiBandageApp.getSettings().isPremium();
        LicenseState.unlocked = premium;

        // The purchase check answers in onBillingSetupFinished and onQueryPurchasesResponse.
        busy = true;
        billingClient = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases().build();
        billingClient.startConnection(this);

        // The start screen checks Remote Config once per launch for the remote data wipe.
        try {
            if (isStartScreen() && MiBandageApp.getFirebaseAnalytics() != null) {
                FirebaseRemoteConfig.getInstance().fetch()
                        .addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(),
                                new RemoteConfigCompleteListener(this, prefs));
            }
        } catch (Exception e) {
            MiBandageApp.logError("MainActivity2.onCreate() remote config", e);
        }
    }

    /**
     * Called by each screen at the end of its onCreate, after its layout and toolbar are set:
     * wires the layout's drawer, loads the premium and reward state and shows the content the
     * screen hid meanwhile; onResume then calls refreshContent.
     */
    public void setupNavigationDrawer() {
        final View content = findViewById(android.R.id.content);
        drawerLayout = findView(content, DrawerLayout.class);
        navigationView = findView(content, NavigationView.class);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }
        if (drawerLayout != null) {
            if (showsNavigationDrawer() && supportsNavigation()) {
                final Toolbar toolbar = findView(content, Toolbar.class);
                drawerToggle = toolbar != null
                        ? new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close)
                        : new ActionBarDrawerToggle(this, drawerLayout,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                drawerToggle.syncState();
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
        if (drawerToggle == null && supportsNavigationUp() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final TabLayout tabLayout = findView(content, TabLayout.class);
        if (tabLayout != null && !hasTabs()) {
            tabLayout.setVisibility(View.GONE);
        }
        if (tabLayout != null && isCompact()) {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        final Toolbar appBar = findView(content, Toolbar.class);
        if (appBar != null && !showsAppBar() && appBar.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            ((AppBarLayout.LayoutParams) appBar.getLayoutParams()).setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }

        loadRewardState();
        if (!premium && !busy) {
            applyPremiumAbsent(true);
        }
        stateLoaded = true;
        revealContent(content);
        updateBanner();
        if (requiresPremium() && !premium) {
            finish();
        } else if (isBandConnectionRequired() && !isBandConnected()) {
            Snackbar.make(content, R.string.band_not_connected, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the ad banner at the bottom of the screen on screens that keep it, for a user who is
     * not premium and outside the rewarded banner window; hides it otherwise.
     */
    public void updateBanner() {
        final boolean shown = isBannerShown() && !premium && !bannerRewarded;
        if (shown && adView == null) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
            ((ViewGroup) findViewById(android.R.id.content)).addView(adView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            adView.loadAd(new AdRequest.Builder().build());
        }
        if (adView != null) {
            adView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isSyncActionShown() && prefs != null
                && prefs.getString("pref_mi_band_mac_address", null) != null) {
            menu.add(Menu.NONE, R.id.action_sync, Menu.NONE, R.string.action_sync);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return canShowMenu() && super.onPrepareOptionsMenu(menu);
    }

    /**
     * Screens hide their content (made INVISIBLE) until the state is loaded; this shows every
     * such view again. Views meant to stay hidden are GONE.
     */
    public static void revealContent(View view) {
        if (view instanceof NavigationView) {
            // The drawer shows and hides itself.
            return;
        }
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                revealContent(group.getChildAt(i));
            }
        }
    }

    /**
     * The first view of the given type in the tree, or null.
     */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Tells the screen that premium is absent: its restricted settings, then its other premium
     * features.
     */
    public void applyPremiumAbsent(boolean created) {
        if (hasRestrictedSettings()) {
            checkRestrictedSettings(created);
        }
        onPremiumStateChanged(created);
    }

    /**
     * Reads the reward windows RewardedActivity wrote: the start block is encrypted with a key
     * made of the ad type, the device and the package, and the end block with the start block.
     * A window that does not decrypt to its ad type's seed counts as none.
     */
    public void loadRewardState() {
        final long now = System.currentTimeMillis();
        final long[] banner = readRewardWindow("BANNER", "pref_rewarded_banner_time_start",
                "pref_rewarded_banner_time_end");
        bannerRewardStart = banner[0];
        bannerRewardEnd = banner[1];
        bannerRewarded = bannerRewardStart <= now && now < bannerRewardEnd;
        final long[] interstitial = readRewardWindow("INTERSTITIAL",
                "pref_rewarded_interstitial_time_start", "pref_rewarded_interstitial_time_end");
        interstitialRewardStart = interstitial[0];
        interstitialRewardEnd = interstitial[1];
        interstitialRewarded = interstitialRewardStart <= now && now < interstitialRewardEnd;
        onRewardStateUpdated(bannerRewarded || interstitialRewarded);
    }

    /**
     * The {start, end} of one ad type's reward window, {0, 0} when none is stored or it is not
     * readable.
     */
    public long[] readRewardWindow(String adType, String startKey, String endKey) {
        final String encodedStart = prefs.getString(startKey, null);
        final String encodedEnd = prefs.getString(endKey, null);
        if (encodedStart == null || encodedEnd == null) {
            return new long[]{0L, 0L};
        }
        try {
            final byte[] seed = (adType + "_MiBandage").substring(0, 8).getBytes("UTF-8");
            final String keyText = adType + Build.BRAND + Build.MODEL + getPackageName();
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                    Arrays.copyOf(keyText.getBytes("UTF-8"), 16), "AES"));
            final byte[] startBlock = cipher.doFinal(Base64.decode(encodedStart, Base64.DEFAULT));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(startBlock, "AES"));
            final byte[] endBlock = cipher.doFinal(Base64.decode(encodedEnd, Base64.DEFAULT));
            if (startBlock.length != 16 || endBlock.length != 16
                    || !Arrays.equals(Arrays.copyOfRange(startBlock, 8, 16), seed)
                    || !Arrays.equals(Arrays.copyOfRange(endBlock, 8, 16), seed)) {
                return new long[]{0L, 0L};
            }
            return new long[]{ByteBuffer.wrap(startBlock).getLong(),
                    ByteBuffer.wrap(endBlock).getLong()};
        } catch (Exception e) {
            MiBandageApp.logError("MainActivity2.readRewardWindow()", e);
            return new long[]{0L, 0L};
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        } else {
            // Without Play Billing the stored flag stands.
            busy = false;
            if (stateLoaded && !premium) {
                applyPremiumAbsent(false);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        busy = false;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                         @NonNull List<Purchase> purchases) {
        busy = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            setPremium(hasPurchase(purchases));
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && hasPurchase(purchases)) {
            setPremium(true);
        }
    }

    /**
     * True when a purchase is completed; a completed purchase not yet acknowledged is
     * acknowledged, as Play requires.
     */
    public boolean hasPurchase(List<Purchase> purchases) {
        boolean purchased = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    if (!purchase.isAcknowledged() && billingClient != null) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(
                                            @NonNull BillingResult result) {
                                    }
                                });
                    }
                }
            }
        }
        return purchased;
    }

    /**
     * Stores the premium state Play Billing reported, with the limits it lifts, in the settings
     * and for the widgets in the shared preferences; once the screen is loaded, tells it when
     * premium is absent.
     */
    public void setPremium(boolean purchased) {
        premium = purchased;
        LicenseState.unlocked = purchased;
        final MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setBoolean("pref_premium", purchased);
        settings.setBoolean("pref_limit_reached", !purchased);
        settings.setBoolean("pref_extended_alarm_limit", purchased);
        if (prefs != null) {
            prefs.edit().putBoolean("pref_premium", purchased).apply();
        }
        if (stateLoaded && !purchased && !finishing && !isDestroyed()) {
            applyPremiumAbsent(false);
        }
        if (stateLoaded && !finishing && !isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBanner();
                }
            });
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        Class<?> screen = null;
        if (id == R.id.nav_activity) {
            screen = StepActivity.class;
        } else if (id == R.id.nav_pulse) {
            screen = PulseActivity.class;
        } else if (id == R.id.nav_sleep) {
            screen = hu.selronia.mibandage.ui.SleepActivity.class;
        } else if (id == R.id.nav_reminder) {
            screen = ReminderActivity.class;
        } else if (id == R.id.nav_alarms) {
            screen = AlarmActivity.class;
        } else if (id == R.id.nav_backup) {
            screen = BackupActivity.class;
        } else if (id == R.id.nav_weather) {
            screen = hu.selronia.mibandage.ui.WeatherActivity.class;
        } else if (id == R.id.nav_watch_faces) {
            screen = WatchFaceActivity.class;
        } else if (id == R.id.nav_agents) {
            screen = AgentActivity.class;
        } else if (id == R.id.nav_touch) {
            screen = hu.selronia.mibandage.ui.TouchActivity.class;
        } else if (id == R.id.nav_time) {
            screen = hu.selronia.mibandage.ui.TimeActivity.class;
        } else if (id == R.id.nav_dnd) {
            screen = hu.selronia.mibandage.ui.DnDActivity.class;
        } else if (id == R.id.nav_feedback) {
            screen = FeedbackActivity.class;
        } else if (id == R.id.menu_item_reward) {
            screen = RewardedActivity.class;
        } else if (id == R.id.nav_notifications || id == R.id.nav_text_alerts) {
            // A band's text alerts are the notification groups' alerts, set on that screen.
            screen = hu.selronia.mibandage.ui.NotificationActivity.class;
        } else if (id == R.id.nav_firmware) {
            screen = FirmwareActivity.class;
        } else if (id == R.id.nav_theme) {
            screen = ThemeActivity.class;
        } else if (id == R.id.nav_settings) {
            screen = SettingsActivity.class;
        } else if (id == R.id.nav_privpol) {
            screen = PrivacyPolicyActivity.class;
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (screen == null) {
            return false;
        }
        if (screen != getClass()) {
            startActivity(new Intent(this, screen));
            if (!isStartScreen()) {
                finish();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_sync) {
            // Reads the band's battery and tracker data; screens that can also refresh their
            // content from the band do so.
            MiBandIntentService.requestBatteryAndTracker(this);
            if (canRefresh()) {
                refreshContent();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (drawerToggle == null && supportsNavigationUp()) {
            onBackPressed();
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        active = true;
        // The first resume follows the load in setupNavigationDrawer, so only later ones reload.
        if (stateLoaded && resumedBefore) {
            loadRewardState();
            updateBanner();
        }
        // Each resume refreshes the content, the first one too: the screen's pages are added by now.
        if (stateLoaded) {
            refreshContent();
        }
        if (adView != null) {
            adView.resume();
        }
        resumedBefore = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        active = false;
        if (adView != null) {
            adView.pause();
        }
        pauseFragments();
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    public void onDestroy() {
        finishing = true;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        if (drawerLayout != null && drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(null);
        }
        drawerToggle = null;
        drawerLayout = null;
        navigationView = null;
        super.onDestroy();
    }
}
