/*
 * Keeps the widget-logo visibility preference in step with a switch, and allows hiding only when
 * MainActivity2.premium is set. Turning the switch off without premium shows a snackbar, turns it
 * back on and stores true. Any other change stores the new state. Every path then refreshes the
 * fragment's widgets.
 */
package unnamed;

import android.widget.CompoundButton;

import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import hu.selronia.mibandage.R;

public final class ThemeLogoSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    public final ThemeWidgetFragment fragment;

    public ThemeLogoSwitchListener(ThemeWidgetFragment f){fragment = f;}

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (!isChecked)
        {
            // Throws NullPointerException if the fragment has no activity, even though premium is
            // read statically.
            Objects.requireNonNull((MainActivity2) fragment.getActivity());
            if(!MainActivity2.premium)
            {
                Snackbar.make(fragment.getView(), R.string.snackbar_logo_cannot_be_hidden, 0)
                        .show();
                // Turning the switch back on fires this listener again with isChecked true, which
                // stores true and refreshes once more.
                buttonView.setChecked(true);
                fragment.getSharedPrefs().edit()
                        .putBoolean("pref_theme_widget_logo_visibility", true)
                        .apply();
            }else {
                fragment.getSharedPrefs().edit()
                        .putBoolean("pref_theme_widget_logo_visibility", isChecked)
                        .apply();
            }
        }else {
            fragment.getSharedPrefs().edit()
                    .putBoolean("pref_theme_widget_logo_visibility", isChecked)
                    .apply();
        }
        fragment.refreshWidgets();
    }
}
