/*
 * Shows two buttons for theme settings. The theme button shows the current theme's drawable, and
 * the background button shows the theme tint. Each button opens a picker dialog that reports back
 * to onActivityResult: request 1 for the theme and request 2 for the background color. Request 1
 * logs an event, applies the theme and broadcasts the change. Request 2 saves the chosen color to
 * the shared preferences and the settings store, then logs an event. Both then post a restart of
 * ThemeActivity in a fresh task.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.TaskStackBuilder;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.ThemeActivity;

public final class ThemeSettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The theme button's image comes from the theme info read from shared preferences.
        AppCompatImageButton themeButton = (AppCompatImageButton) getView().findViewById(R.id.btn_theme);
        ThemeManager.ThemeInfo themeInfo = ThemeManager.getThemeInfo(getSharedPrefs());
        themeButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), themeInfo.drawableRes));
        themeButton.setOnClickListener(this);

        AppCompatImageButton bgColorButton = (AppCompatImageButton) getView().findViewById(R.id.btn_bg_color);
        // mutate gives this button its own drawable state, so the tint set below does not change
        // other drawables loaded from the same resource.
        Drawable drawable = bgColorButton.getDrawable().mutate();
        bgColorButton.setImageDrawable(drawable);
        int tint = UiUtils.getThemeTint(getContext(), getSharedPrefs());
        bgColorButton.getDrawable().setTint(tint);
        bgColorButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled dialog changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        // Request 1 is the theme picker. It matches the code passed to setTargetFragment and the
        // one put in the dialog's arguments.
        if (requestCode == 1) {
            String themeName = ThemeManager.getThemeName(getSharedPrefs());
            String backgroundColor = getSharedPrefs().getString("pref_theme_window_background", null);
            // Logs the theme name together with the stored background color, which may be null, as
            // a select_content event.
            String content = "theme: " + themeName + ", background_color:" + backgroundColor;
            Bundle params = new Bundle();
            params.putString("item_id", content);
            params.putString("content_type", "theme");
            MiBandageApp.logEvent("select_content", params);
            // Reads the theme name from preferences again and applies it to the host activity. The
            // next line sends the update to the notification listener service.
            ThemeManager.applyTheme((AppCompatActivity) requireActivity(), ThemeManager.getThemeName(getSharedPrefs()));
            AndroidNotificationListenerService.broadcastThemeLanguageUpdate(MiBandageApp.instance);
            // The post runs after this callback returns. TaskStackBuilder.startActivities starts
            // the single intent as a new task that clears the existing one, so ThemeActivity is
            // created again.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), ThemeActivity.class);
                    Context context = getContext();
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(intent);
                    stackBuilder.startActivities();
                }
            });

        } else if (requestCode == 2) {
            // The chosen color arrives as a string extra from the color dialog.
            String color = data.getStringExtra("hu.selronia.mibandage.extra.result.COLOR");
            // commit writes synchronously, so the value is stored before the restart posted below.
            // The same value is also copied into the settings store.
            getSharedPrefs().edit().putString("pref_theme_window_background", color).commit();
            getSettings().setString("pref_theme_window_background", color);

            // Unlike request 1, this branch neither calls applyTheme nor broadcasts; it only logs
            // and restarts.
            String themeName = ThemeManager.getThemeName(getSharedPrefs());
            String content = "theme: " + themeName + ", background_color:" + color;
            Bundle params = new Bundle();
            params.putString("item_id", content);
            params.putString("content_type", "theme");
            MiBandageApp.logEvent("select_content", params);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), ThemeActivity.class);
                    Context context = getContext();
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addNextIntent(intent);
                    stackBuilder.startActivities();
                }
            });

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_theme: {
                ThemePickerDialog dialog = new ThemePickerDialog();
                Bundle args = new Bundle();
                args.putInt("hu.selronia.mibandage.action.REQUEST_CODE", 1);
                dialog.setArguments(args);
                // setTargetFragment sends the dialog's result back to this fragment's
                // onActivityResult with request 1.
                dialog.setTargetFragment(this, 1);
                dialog.show(getActivity().getSupportFragmentManager(), "ThemeDialogFragment");
                break;
            }
            case R.id.btn_bg_color: {
                String backgroundColor = getSharedPrefs().getString("pref_theme_window_background", null);
                // With no stored color, a default is picked by the theme type's ordinal: 1 gives
                // color_gray_950, 0 gives color_blue_gray_50, and any other ordinal leaves null
                // for the dialog.
                if (backgroundColor == null) {
                    ThemeManager.ThemeInfo themeInfo = ThemeManager.getThemeInfo(getSharedPrefs());
                    switch (themeInfo.name.miBandThemeType.ordinal()) {
                        case 1:
                            backgroundColor = "color_gray_950";
                            break;
                        case 0:
                            backgroundColor = "color_blue_gray_50";
                            break;
                    }
                }
                // The dialog targets this fragment with request 2, and its result extra carries
                // the chosen color string.
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(this, 2, R.string.customize_theme_headline, backgroundColor);
                dialog.show(getActivity().getSupportFragmentManager(), "MiBandColorDialogFragment");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches the
        // returned view.
        View view = inflater.inflate(R.layout.fragment_settings_theme, container, false);
        return view;
    }
}
