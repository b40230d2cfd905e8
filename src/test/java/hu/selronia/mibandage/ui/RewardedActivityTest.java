package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.material.textfield.TextInputEditText;

import hu.selronia.mibandage.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedActivityTest {

    /** The reward the ads library reports for a watched video. */
    static RewardItem days(final int amount) {
        return new RewardItem() {
            @Override
            public String getType() {
                return "days";
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    /**
     * Watching the banner video grants the clamped number of ad-free days: the window is stored
     * encrypted, the base reads it back as running, and the screen shows it.
     */
    @Test
    public void watchedVideoGrantsClampedAdFreeDays() {
        RewardedActivity activity = Robolectric.buildActivity(RewardedActivity.class).setup().get();
        assertFalse(activity.bannerRewarded);
        activity.findViewById(R.id.banner_ad_button).performClick();
        assertNotNull(activity.rewardListener);
        activity.rewardListener.onRewarded(days(30));

        activity.loadRewardState();
        assertTrue(activity.bannerRewarded);
        assertFalse(activity.interstitialRewarded);
        long days = TimeUnit.MILLISECONDS.toDays(activity.bannerRewardEnd - activity.bannerRewardStart + 3600000L);
        assertEquals(7, days);
        TextInputEditText remaining = activity.findViewById(R.id.banner_info_remaining);
        assertFalse(remaining.getText().toString().equals(activity.getString(R.string.rewarded_none)));
    }

    /**
     * The drawer base shows the ad banner to a free user on StepActivity, not on FeedbackActivity,
     * and not inside a rewarded banner window.
     */
    @Test
    public void bannerForFreeUserOutsideRewardedWindow() {
        StepActivity step = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertNotNull(step.adView);
        assertEquals(View.VISIBLE, step.adView.getVisibility());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(feedback.adView == null || feedback.adView.getVisibility() != View.VISIBLE);

        RewardedActivity rewarded = Robolectric.buildActivity(RewardedActivity.class).setup().get();
        new RewardedActivity.RewardedAdListener(rewarded, "BANNER").onRewarded(days(3));
        StepActivity rewardedStep = Robolectric.buildActivity(StepActivity.class).setup().get();
        assertTrue(rewardedStep.adView == null || rewardedStep.adView.getVisibility() != View.VISIBLE);
    }
}
