/*
 * Settings screen for the foreground notification listener service, with a switch that turns it on
 * or off and two buttons that open color pickers for its icon color and text color. onCreate
 * resolves the accent and disabled tints, and onActivityCreated then applies them, so onCreate
 * must run first. Switch changes and picker results are written to settings, retint the buttons,
 * log an analytics event and ask the notification listener service to refresh its ongoing
 * notification. onClick starts the picker with request code 2 or 3, and onActivityResult uses that
 * code to pick which preference and button to update.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.PulseOnlineIntentService;
import hu.selronia.mibandage.R;

public final class NotificationColorFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Tint for the icon while the service is enabled; both tints are set in onCreate.
	 */
	public int enabledTint;
	public int disabledTint;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MaterialTextView) getView().findViewById(R.id.nls_title2))
				.setText(getString(
						R.string.mfp_settings_app_specific_appearance_os_oreo_raw_app_needs_title2,
						MiBandSessionState.getBondedDevice(getSharedPrefs())
				));
		// The initial state comes from settings, and the listeners attached below keep the switch,
		// tints and enabled flags in step afterwards.
		boolean nlsSwitchCheck = getSettings().getForegroundServiceNls();
		SwitchMaterial nlsSwitch = getView().findViewById(R.id.foreground_service_nls_switch);
		AppCompatImageButton nlsIconButton = getView().findViewById(R.id.foreground_service_icon);
		AppCompatImageButton nlsColorButton = getView().findViewById(R.id.foreground_service_color);
		// mutate() gives each button its own drawable state, so tinting it does not change other
		// uses of the same drawable resource.
		nlsColorButton.setImageDrawable(nlsColorButton.getDrawable().mutate());
		AppCompatImageButton nlsTextColorButton =
				getView().findViewById(R.id.foreground_service_text_color);
		nlsTextColorButton.setImageDrawable(nlsTextColorButton.getDrawable().mutate());
		nlsSwitch.setChecked(nlsSwitchCheck);
		// When the service is off, all three icons get the disabled tint and the color buttons
		// can't be clicked. When it is on, the color buttons show the stored palette colors and
		// the icon keeps its inflated tint.
		if (!nlsSwitchCheck) {
			nlsIconButton.getDrawable().setTint(disabledTint);
			nlsColorButton.getDrawable().setTint(disabledTint);
			nlsTextColorButton.getDrawable().setTint(disabledTint);
			nlsColorButton.setEnabled(false);
			nlsTextColorButton.setEnabled(false);
		} else {
			nlsColorButton.getDrawable()
					.setTint(ColorPalette.getColorId(getSettings()
							.getForegroundServiceNlsColor()));
			nlsTextColorButton.getDrawable()
					.setTint(ColorPalette.getColorId(getSettings()
							.getForegroundServiceNlsTextColor()));
		}
		// Tapping the icon flips the switch, which then runs the same change listener as a direct
		// tap.
		nlsIconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nlsSwitch.setChecked(!nlsSwitch.isChecked());
			}
		});
		nlsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new value is saved first, so the update request further down sees the new
				// state in settings.
				getSettings().setBoolean("pref_foreground_service_nls",
						isChecked
				);
				String colorId = getSettings().getForegroundServiceNlsColor();
				String textColorId = getSettings().getForegroundServiceNlsTextColor();
				if (isChecked) {
					nlsIconButton.getDrawable().setTint(enabledTint);
					nlsColorButton.getDrawable().setTint(ColorPalette.getColorId(colorId));
					nlsTextColorButton.getDrawable()
							.setTint(ColorPalette.getColorId(textColorId));
					nlsColorButton.setEnabled(true);
					nlsTextColorButton.setEnabled(true);
				} else {
					nlsIconButton.getDrawable().setTint(disabledTint);
					nlsColorButton.getDrawable().setTint(disabledTint);
					nlsTextColorButton.getDrawable().setTint(disabledTint);
					nlsColorButton.setEnabled(false);
					nlsTextColorButton.setEnabled(false);
				}
				// Analytics are logged only while the fragment is attached to an activity; item_id
				// records the on/off state and both stored color ids in one string.
				if (getActivity() != null) {
					Bundle bundle = new Bundle();
					bundle.putString("item_id",
							"enabled: "
							+ isChecked
							+ ", color: "
							+ colorId
							+ ", text_color: "
							+ textColorId
					);
					bundle.putString("content_type", "theme.notification");
					MiBandageApp.logEvent("select_content", bundle);
				}
				AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
						getSettings(),
						true
				);
				// Turning the service on also broadcasts the battery-and-tracker read action to
				// the app's own receiver.
				if (isChecked) {
					Intent i = new Intent(getContext(), AndroidBroadcastReceiver.class);
					i.setAction("hu.selronia.mibandage.action.READ_BATTERY_AND_TRACKER");
					getContext().sendBroadcast(i);
				}
			}
		});
		nlsColorButton.setOnClickListener(this);
		nlsTextColorButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker changes nothing. For any other result the intent is read without a
		// null check, so the picker must return one that carries the color extra.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
				// Code 2 is the icon color picker started in onClick; the stored color id is
				// turned into a tint through ColorPalette.getColorId.
				case 2: {
					String color = data.getStringExtra(
							"hu.selronia.mibandage.extra.result.COLOR");
					getSettings().setString(
							"pref_foreground_service_nls_color", color);
					AppCompatImageButton colorButton =
							getView().findViewById(R.id.foreground_service_color);
					colorButton.getDrawable().setTint(ColorPalette.getColorId(color));
					AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
							getSettings(),
							false
					);
					// The pulse service is refreshed only when getPulseInTime and
					// getPulseNotificationShade are both true.
					if (getSettings().getPulseInTime()
							&& getSettings().getPulseNotificationShade()) {
						PulseOnlineIntentService.startUpdate(MiBandageApp.instance);
					}
					if (getActivity() != null) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id",
								"enabled: "
								+ getSettings().getForegroundServiceNls()
								+ ", color: "
								+ color
						);
						bundle.putString("content_type", "theme.notification");
						MiBandageApp.logEvent("select_content", bundle);
					}
					break;
				}
				// Code 3 is the text color picker; it takes the same steps as code 2, but for the
				// text color preference and button.
				case 3: {
					String color = data.getStringExtra("hu.selronia.mibandage.extra.result.COLOR");
					getSettings().setString(
							"pref_foreground_service_nls_text_color",
							color
					);
					AppCompatImageButton colorButton =
							getView().findViewById(R.id.foreground_service_text_color);
					colorButton.getDrawable().setTint(ColorPalette.getColorId(color));
					AndroidNotificationListenerService.requestOngoingUpdateOptionally(getContext(),
							getSettings(),
							false
					);
					if (getSettings().getPulseInTime()
							&& getSettings().getPulseNotificationShade()) {
						PulseOnlineIntentService.startUpdate(MiBandageApp.instance);
					}
					if (getActivity() != null) {
						Bundle bundle = new Bundle();
						bundle.putString("item_id",
								"enabled: "
								+ getSettings().getForegroundServiceNls()
								+ ", text_color: "
								+ color
						);
						bundle.putString("content_type", "theme.notification");
						MiBandageApp.logEvent("select_content", bundle);
					}
					break;
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			// The request code passed here comes back in onActivityResult, together with the
			// currently stored color id for this setting.
			case R.id.foreground_service_color: {
				ColorPickerDialog.newInstance(NotificationColorFragment.this,
						2,
						R.string.mfp_settings_color_picker_title_raw_app_icon_color,
						getSettings().getForegroundServiceNlsColor()
				).show(getActivity().getSupportFragmentManager(), "MiBandColorDialogFragment");
				break;
			}
			case R.id.foreground_service_text_color: {
				ColorPickerDialog.newInstance(NotificationColorFragment.this,
						3,
						R.string.mfp_settings_color_picker_title_raw_app_text_color,
						getSettings().getForegroundServiceNlsTextColor()
				).show(getActivity().getSupportFragmentManager(), "MiBandColorDialogFragment");
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved here so both tints exist before onActivityCreated applies them.
		enabledTint = UiUtils.getAccentColor(getContext());
		disabledTint = UiUtils.resolveDisabledColor(getContext());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         final ViewGroup container,
	                         final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mfp_settings_notification_color_fragment,
				container,
				false
		);
	}
}
