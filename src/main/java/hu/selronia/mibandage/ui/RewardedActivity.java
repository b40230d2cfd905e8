/*
 * Offers two rewarded videos, one per ad type ("BANNER" and "INTERSTITIAL"), and records how long
 * each earned reward lasts. A card button hides itself, shows a progress bar and calls
 * loadRewardedAd. The RewardedAdListener that call creates shows the video once it is loaded, and
 * brings the button back on load, on failure or when the user leaves the app. When a reward is
 * granted, the listener builds a start/end window and stores both times encrypted in the inherited
 * preferences under keys for that type. It then logs an event and displays the window through
 * showRewardTimeRange. The lifecycle methods pass pause, resume and destroy on to the ad object
 * and hide or reveal the two cards.
 */
package hu.selronia.mibandage.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.MainActivity2;
import unnamed.MiBandageUtils;

/*
 * Activity that offers rewarded videos to the app's users.
 *
 */
public final class RewardedActivity extends MainActivity2 {

    /**
     * Bounds in days for a video reward; onRewarded clamps the ad network's amount into this
     * range, so any positive amount yields 3 to 7 days.
     */
    static final int MAX_VIDEO_REWARD = 7, //Days
                     MIN_VIDEO_REWARD = 3; //Days

    /**
     * Replaced on each loadRewardedAd call; onDestroy clears its activity reference so that late
     * callbacks which check it skip their UI work.
     */
    public RewardedAdListener rewardListener;
    /**
     * Shared by loadRewardedAd, the listener (which shows it once loaded) and the pause, resume
     * and destroy overrides; it is null before the first load and after onDestroy.
     */
    public RewardedVideoAd rewardedVideoAd;
    /**
     * Looked up in onCreate and nulled in onDestroy, which is why the delayed reveal runnables
     * check them for null again.
     */
    public MaterialCardView bannerCard, interstitialCard;

    @Override
    public boolean hasTabs() { return false; }

    @Override
    public boolean supportsNavigationUp() { return false; }

    @Override
    public boolean hasActionButton() { return false; }

    /**
     * After the superclass call, reads the inherited reward flags and start/end times and shows
     * the range for each active type; both ad buttons are made visible and enabled only when
     * MiBandageUtils.checkInternetConnection returns true.
     */
    @Override
    public void onRewardStateUpdated( boolean tabRequest ) {
        super.onRewardStateUpdated( tabRequest );

        refreshContent();

        if( bannerRewarded )
            showRewardTimeRange( bannerRewardStart, bannerRewardEnd, "BANNER" );

        if( interstitialRewarded )
            showRewardTimeRange( interstitialRewardStart, interstitialRewardEnd, "INTERSTITIAL" );

        if( MiBandageUtils.checkInternetConnection( this, true ) ) {
            final MaterialButton bannerButton = findViewById( R.id.banner_ad_button );
            bannerButton.setVisibility( View.VISIBLE );
            bannerButton.setEnabled( true );

            final MaterialButton interstitialButton = findViewById( R.id.interstitial_ad_button );
            interstitialButton.setVisibility( View.VISIBLE );
            interstitialButton.setEnabled( true );
        }
    }

    /**
     * Cards are revealed only once isContentReady reports true, so they stay hidden while content
     * is not ready.
     */
    @Override
    public void refreshContent() {
        super.refreshContent();

        if( isContentReady() )
            scheduleCardReveal();
    }

    /**
     * Loads a rewarded ad of the given type.
     *
     * @param rewardAdType type of the ad, "BANNER" or "INTERSTITIAL"
     */
    public void loadRewardedAd( final String rewardAdType ) {
        // Runs on every load request, so the same initialization and the 0.2 app volume apply to
        // both ad types.
        MobileAds.initialize( this, "ca-app-pub-0000000000000000~0000000000" );
        MobileAds.setAppVolume( 0.2f );

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance( this );
        // A fresh listener bound to the requested type is attached each time, so callbacks reset
        // the progress bar and choose preference keys for the latest requested type only.
        rewardListener = new RewardedAdListener( this, rewardAdType );
        rewardedVideoAd.setRewardedVideoAdListener( rewardListener );

        final AdRequest rewardedRequest = new AdRequest.Builder().build();
        // Each type loads its own ad unit; any other string loads nothing, so no listener callback
        // follows.
        switch( rewardAdType ) {
            case "INTERSTITIAL":
                rewardedVideoAd.loadAd( "ca-app-pub-0000000000000000/0000000002", rewardedRequest );
                break;
            case "BANNER":
                rewardedVideoAd.loadAd( "ca-app-pub-0000000000000000/0000000001", rewardedRequest );
                break;
        }
    }

    /**
     * Static nested class that holds the activity only through a WeakReference, so a pending ad
     * callback does not keep a destroyed activity reachable.
     */
    public static final class RewardedAdListener implements RewardedVideoAdListener {

        /**
         * Clamped day count from the last accepted reward; it is also reported in the logged
         * event.
         */
        public int rewardDays;
        public final String adType;
        public WeakReference< RewardedActivity > activityRef;

        public RewardedAdListener( final RewardedActivity activity, final String adType ) {
            activityRef = new WeakReference<>( activity );
            this.adType = adType;
        }

        @Override
        public void onRewarded( RewardItem reward ) {
            // Only rewards of type "days" with a positive amount are accepted; anything else
            // leaves the stored times and the screen unchanged.
            if( !reward.getType().equals( "days" ) )
                return;

            final int amount = reward.getAmount();
            if( amount <= 0 )
                return;

            // Clamps into MIN..MAX: an amount of 1 gives 3 days, 5 stays 5 and 10 becomes 7.
            rewardDays = amount < MIN_VIDEO_REWARD ? MIN_VIDEO_REWARD : amount;
            rewardDays = rewardDays > MAX_VIDEO_REWARD ? MAX_VIDEO_REWARD : rewardDays;

            final Calendar calendar = GregorianCalendar.getInstance();
            // Zeroing seconds and milliseconds makes the window start on the current whole minute,
            // e.g. 14:32:47.391 becomes 14:32:00.000.
            calendar.set( Calendar.SECOND, calendar.getActualMinimum( Calendar.SECOND ) );
            calendar.set( Calendar.MILLISECOND, calendar.getActualMinimum( Calendar.MILLISECOND ) );
            final long rewardTimeStart = calendar.getTimeInMillis();

            // Adds calendar days and rolls into the next month or year as needed: 7 days from the
            // 28th of a 30-day month ends on the 5th of the next month.
            calendar.add( Calendar.DAY_OF_MONTH, rewardDays );
            final long rewardTimeEnd = calendar.getTimeInMillis();

            try {
                if( activityRef != null && activityRef.get() != null ) {
                    final RewardedActivity activity = activityRef.get();

                    // Takes the first eight ASCII bytes of the prefixed type, "BANNER_M" for
                    // banners and "INTERSTI" for interstitials; together with an 8-byte long they
                    // fill a 16-byte block.
                    final byte[] keySeedTime = ( adType + "_MiBandage" )
                            .substring( 0, 8 ).getBytes( "UTF-8" );

                    // Key material: ad type, device brand and model, package name
                    StringBuilder keystore = new StringBuilder();
                    keystore.append( adType );
                    keystore.append( Build.BRAND );
                    keystore.append( Build.MODEL );
                    keystore.append( activity.getPackageName() );

                    // The key string is cut or zero-padded to exactly 16 bytes, an AES-128 key.
                    // Because it mixes in the ad type, device brand, model and package name,
                    // values stored for one type or on one device do not decrypt under another.
                    final SecretKeySpec keyStringTime = new SecretKeySpec( Arrays.copyOf(
                            keystore.toString().getBytes( "UTF-8" ), 16 ), "AES" );

                    // Encryption process
                    Cipher c = Cipher.getInstance( "AES" );
                    c.init( Cipher.ENCRYPT_MODE, keyStringTime );

                    // Block layout: the big-endian start time in millis fills bytes 0..7 and the
                    // type seed fills bytes 8..15.
                    final byte[] keyPartTime = ByteBuffer.allocate( 16 ).
                            putLong( rewardTimeStart ).put( keySeedTime ).array();
                    final String encodedValueTimeStart = Base64.encodeToString(
                            c.doFinal( keyPartTime ), Base64.DEFAULT );

                    // The plaintext start block itself becomes the key for the end value, so
                    // reading the end time back requires decrypting the start time first.
                    final SecretKeySpec myKeyTime = new SecretKeySpec( keyPartTime, "AES" );
                    c.init( Cipher.ENCRYPT_MODE, myKeyTime );

                    final byte[] keyPartsTime2 = ByteBuffer.allocate( 16 ).
                            putLong( rewardTimeEnd ).put( keySeedTime ).array();
                    final String encodedValueTimeEnd = Base64.encodeToString(
                            c.doFinal( keyPartsTime2 ), Base64.DEFAULT );

                    // Each type has its own pair of start and end keys; commit writes them
                    // synchronously before the range is shown.
                    final SharedPreferences.Editor editor = activity.prefs.edit();
                    switch( adType ) {
                        case "BANNER":
                            editor.putString( "pref_rewarded_banner_time_start", encodedValueTimeStart );
                            editor.putString( "pref_rewarded_banner_time_end", encodedValueTimeEnd );
                            editor.commit();
                            break;
                        case "INTERSTITIAL":
                            editor.putString( "pref_rewarded_interstitial_time_start", encodedValueTimeStart );
                            editor.putString( "pref_rewarded_interstitial_time_end", encodedValueTimeEnd );
                            editor.commit();
                            break;
                    }
                }
            } catch( Exception e ) {
                MiBandageApp.logError( "RewardedActivity.saveRewardedTime()", e );
            }

            // Log the reward and show its validity to the user
            if( activityRef != null && activityRef.get() != null ) {
                final RewardedActivity activity = activityRef.get();

                if( activity != null ) {
                    final Bundle bundle = new Bundle();
                    // The analytics event carries the day count and the ad type, e.g. "days: 5"
                    // and "rewarded.BANNER".
                    bundle.putString( "item_id", "days: " + rewardDays );
                    bundle.putString( "content_type", "rewarded." + adType );
                    MiBandageApp.logEvent( "select_content", bundle );
                }

                activity.showRewardTimeRange( rewardTimeStart, rewardTimeEnd, adType );
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            resetLoadingState();
        }

        @Override
        public void onRewardedVideoAdFailedToLoad( int i ) {
            // The button comes back so the user can retry; the error code is not used.
            resetLoadingState();

            if( activityRef.get() != null )
                Snackbar.make( activityRef.get().findViewById( R.id.main_content ),
                        R.string.reward_failed, Snackbar.LENGTH_LONG ).show();
        }

        @Override
        public void onRewardedVideoCompleted() {}

        @Override
        public void onRewardedVideoAdClosed() {}

        @Override
        public void onRewardedVideoAdLoaded() {
            // The spinner is cleared before the video appears, and show runs only if the instance
            // still reports a loaded ad.
            resetLoadingState();

            if( activityRef != null && activityRef.get() != null ) {
                final RewardedActivity activity = activityRef.get();
                if( activity.rewardedVideoAd != null && activity.rewardedVideoAd.isLoaded() ) {
                    activity.rewardedVideoAd.show();
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {}

        @Override
        public void onRewardedVideoStarted() {}

        /**
         * Swaps the progress bar of this listener's ad type back to its button; if the progress
         * view is not found in the current layout, nothing changes.
         */
        public final void resetLoadingState() {
            if( activityRef == null || activityRef.get() == null )
                return;

            final RewardedActivity activity = activityRef.get();
            ContentLoadingProgressBar loadingProgress;
            switch( adType ) {
                case "INTERSTITIAL":
                    loadingProgress = activity.findViewById(
                            R.id.interstitial_ad_loading_progress );
                    if( loadingProgress != null ) {
                        loadingProgress.setVisibility( View.GONE );
                        final MaterialButton interstitialButton = activity.findViewById( R.id.interstitial_ad_button );
                        interstitialButton.setVisibility( View.VISIBLE );
                    }
                    break;
                case "BANNER":
                    loadingProgress = activity.findViewById(
                            R.id.banner_ad_loading_progress );
                    if( loadingProgress != null ) {
                        loadingProgress.setVisibility( View.GONE );
                        final MaterialButton bannerButton = activity.findViewById( R.id.banner_ad_button );
                        bannerButton.setVisibility( View.VISIBLE );
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_rewarded );

        final Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setTitle( getTitle() );
        getSupportActionBar().setSubtitle( R.string.rewarded_subtitle );

        findViewById( R.id.main_holder ).setVisibility( View.INVISIBLE );

        bannerCard = findViewById( R.id.banner_ad_card_layout );
        interstitialCard = findViewById( R.id.interstitial_ad_card_layout );

        final MaterialTextView videoCount = findViewById( R.id.zero_videos_watched_text );
        final String countText = getString( R.string.zero_video_count_info, 3 );
        videoCount.setText( HtmlCompat.fromHtml( countText, 0 ) );

        final MaterialButton bannerButton = findViewById( R.id.banner_ad_button );
        bannerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Hiding the button while a load is in progress blocks a second request for the
                // same type until resetLoadingState restores it.
                v.setVisibility( View.GONE );

                final ContentLoadingProgressBar bannerProgress = findViewById(
                        R.id.banner_ad_loading_progress );
                bannerProgress.setVisibility( View.VISIBLE );

                loadRewardedAd( "BANNER" );
            }
        } );

        final MaterialButton interstitialButton = findViewById( R.id.interstitial_ad_button );
        interstitialButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                v.setVisibility( View.GONE );

                final ContentLoadingProgressBar interstitialProgress = findViewById(
                        R.id.interstitial_ad_loading_progress );
                interstitialProgress.setVisibility( View.VISIBLE );

                loadRewardedAd( "INTERSTITIAL" );
            }
        } );

        setupNavigationDrawer();
    }

    /**
     * Staggers the two cards, revealing the banner after 400 ms and the interstitial after 800 ms;
     * a card that is already visible is left alone.
     */
    public void scheduleCardReveal() {
        if( bannerCard != null && bannerCard.getVisibility() != View.VISIBLE ) {
            bannerCard.postDelayed( new Runnable() {
                @Override
                public void run() {
                    // The field is checked again because onDestroy may have nulled it before the
                    // delay ran out.
                    try {
                        if( bannerCard != null )
                            bannerCard.setVisibility( View.VISIBLE );
                    } catch( Exception e ) { /* Ignored */ }
                }
            }, 400L );
        }

        if( interstitialCard != null && interstitialCard.getVisibility() != View.VISIBLE ) {
            interstitialCard.postDelayed( new Runnable() {
                @Override
                public void run() {
                    try {
                        if( interstitialCard != null )
                            interstitialCard.setVisibility( View.VISIBLE );
                    } catch( Exception e ) { /* Ignored */ }
                }
            }, 800L );
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer first; the activity handles back only when the
        // drawer is closed.
        final DrawerLayout drawer = findViewById( R.id.drawer_layout );
        if( drawer.isDrawerOpen( GravityCompat.START ) ) {
            drawer.closeDrawer( GravityCompat.START );
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad, then detaches the listener from this activity so later callbacks find a
        // null reference.
        if( rewardedVideoAd != null ) {
            rewardedVideoAd.destroy( this );
            rewardedVideoAd = null;
        }

        if( rewardListener != null ) {
            rewardListener.activityRef = null;
            rewardListener = null;
        }

        bannerCard = null;
        interstitialCard = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ad pause and resume follow the activity's own lifecycle; nothing happens before the
        // first load.
        if( rewardedVideoAd != null )
            rewardedVideoAd.pause( this );

        super.onPause();
    }

    @Override
    public void onResume() {
        if( rewardedVideoAd != null )
            rewardedVideoAd.resume( this );

        super.onResume();

        // Marks this screen in the drawer on every resume and restarts the delayed card reveal,
        // since onStop hid the cards.
        final NavigationView navigationView = findViewById( R.id.navigation_view );
        navigationView.setCheckedItem( R.id.menu_item_reward );

        if( isContentReady() )
            scheduleCardReveal();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cards are hidden on stop so that the staggered reveal runs again when the user returns.
        if( interstitialCard != null )
            interstitialCard.setVisibility( View.GONE );

        if( bannerCard != null )
            bannerCard.setVisibility( View.GONE );
    }

    /**
     * Shows the rewarded time in readable format in the editText field.
     *
     * @param startTime start timestamp
     * @param endTime end timestamp
     * @param adType type of the ad, "BANNER" or "INTERSTITIAL"
     */
    public void showRewardTimeRange( final long startTime, final long endTime, final String adType ) {
        // Times that are zero or negative mean there is no stored reward and are ignored, leaving
        // the field unchanged; otherwise the text shows weekday and time with abbreviated names.
        if( startTime > 0 && endTime > 0 ) {
            switch( adType ) {
                case "INTERSTITIAL":
                    final TextInputEditText interstitialRemain = findViewById(
                            R.id.interstitial_info_remaining );
                    final String readableDateFromInterstitial = DateUtils.formatDateRange(
                            this, startTime, endTime,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                                    | DateUtils.FORMAT_ABBREV_ALL );

                    interstitialRemain.setText( readableDateFromInterstitial );
                    break;
                case "BANNER":
                    final TextInputEditText bannerRemain = findViewById(
                            R.id.banner_info_remaining );
                    final String readableDateFromBanner = DateUtils.formatDateRange(
                            this, startTime, endTime,
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                                    | DateUtils.FORMAT_ABBREV_ALL );

                    bannerRemain.setText( readableDateFromBanner );
                    break;
            }
        }
    }
}
