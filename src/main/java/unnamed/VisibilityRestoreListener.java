package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Once the weather icon is revealed, shows again the forecast row and the provider button that
 * WeatherFragment.setViews hid while it filled them.
 */
public final class VisibilityRestoreListener extends AnimatorListenerAdapter {
    public final WeatherFragment fragment;

    public VisibilityRestoreListener(WeatherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fragment.forecastLayout != null) {
            fragment.forecastLayout.setVisibility(View.VISIBLE);
        }
        if (fragment.providerButton != null) {
            fragment.providerButton.setVisibility(View.VISIBLE);
        }
    }
}
