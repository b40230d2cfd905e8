/*
 * Lets the user view and change their ad consent choice. The button checks the internet
 * connection, shows a progress bar and requests consent info. On success a ConsentForm with
 * personalized and non-personalized options is built, loaded and shown once loaded. When the form
 * closes, the chosen status goes to the SDK and to shared prefs under pref_consent_status, then
 * the option texts are redrawn from that pref and a select_content event is logged. On either
 * failure the error text takes the place of the options. Callbacks change the UI only while the
 * view exists, the fragment is resumed and it is not being removed.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.button.MaterialButton;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fragment that shows and requests the EU consent for ads.
 */
public final class PrivacyPolicyEuConsentFragment extends BaseFragment implements View.OnClickListener {

	public ConsentForm consentForm;
	public AppCompatCheckedTextView personalizedOption, nonPersonalizedOption;
	/**
	 * This listener is handed to the SDK on each button press and is nulled in onDestroy.
	 */
	public ConsentInfoUpdateListener consentInfoListener = new ConsentInfoUpdateListener() {
		@Override
		public void onFailedToUpdateConsentInfo(String errorDescription) {

			// The reply arrives asynchronously, possibly after the user has left the screen, so
			// views are touched only while they still exist and are shown.
			if (getView() != null && PrivacyPolicyEuConsentFragment.this.isResumed() && !PrivacyPolicyEuConsentFragment.this.isRemoving()) {
				getView().findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
				getView().findViewById(R.id.eu_consent_button).setVisibility(View.VISIBLE);

				// Unable to handle consent form
				// Show the error description in place of the options
				personalizedOption.setVisibility(View.INVISIBLE);

				nonPersonalizedOption.setVisibility(View.VISIBLE);
				nonPersonalizedOption.setText(errorDescription);
			}

			// The error is logged even when the UI was not updated, without a throwable.
			MiBandageApp.logError("PrivacyPolicyEuConsentFragment.onConsentFormError() errorDescription: " + errorDescription, null);
		}

		@Override
		public void onConsentInfoUpdated(ConsentStatus consentStatus) {
			if (getActivity() == null) {
				return;
			}
			URL privacyUrl = null;
			try {
				privacyUrl = new URL("https://privacy.example/policy");
			} catch (MalformedURLException e) {
			}
			ConsentForm.Builder builder = new ConsentForm.Builder(getActivity(), privacyUrl);
			builder.withListener(new ConsentFormListener() {
				@Override
				public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
					// The SDK's status is updated whatever the fragment's state, while the pref
					// read by updateConsentState is written only inside the guard below.
					ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
					consentInformation.setConsentStatus(consentStatus);

					if (getView() != null && PrivacyPolicyEuConsentFragment.this.isResumed() && !PrivacyPolicyEuConsentFragment.this.isRemoving()) {

						if (getSharedPrefs() != null) {
							// commit() writes synchronously, so the pref holds the new name before
							// updateConsentState reads it a few lines below.
							getSharedPrefs().edit().putString("pref_consent_status", consentStatus.name()).commit();
						}
						getView().findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
						getView().findViewById(R.id.eu_consent_button).setVisibility(View.VISIBLE);

						// ConsentStatus has changed, update consent option highlight
						updateConsentState();

						Bundle bundle = new Bundle();
						// item_id carries the status name, so analytics can count each chosen
						// option.
						bundle.putString("item_id", consentStatus.toString());
						bundle.putString("content_type", "privacy_policy.eu_consent");
						MiBandageApp.logEvent("select_content", bundle);
					}
				}

				@Override
				public void onConsentFormError(String errorDescription) {

					if (getView() != null && PrivacyPolicyEuConsentFragment.this.isResumed() && !PrivacyPolicyEuConsentFragment.this.isRemoving()) {
						getView().findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
						getView().findViewById(R.id.eu_consent_button).setVisibility(View.VISIBLE);

						// Unable to handle consentform
						// Show the error description in place of the options
						personalizedOption.setVisibility(View.INVISIBLE);

						nonPersonalizedOption.setVisibility(View.VISIBLE);
						nonPersonalizedOption.setText(errorDescription);
					}
					MiBandageApp.logError("PrivacyPolicyEuConsentFragment.onConsentFormError() errorDescription: " + errorDescription, new IllegalArgumentException(errorDescription));
				}

				@Override
				public void onConsentFormOpened() {
				}

				@Override
				public void onConsentFormLoaded() {
					// consentForm is assigned before load() is called, so here it is non-null
					// unless onDestroy has cleared it.
					if (PrivacyPolicyEuConsentFragment.this.consentForm != null &&
						isResumed() &&
						!isRemoving()) {
						consentForm.show();
					}
				}
			});
			builder.withPersonalizedAdsOption();
			builder.withNonPersonalizedAdsOption();
			// The form is stored before load() so that onConsentFormLoaded can show it.
			consentForm = builder.build();
			consentForm.load();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The layout was already inflated in onCreateView, so getView() is non-null here.
		personalizedOption = (AppCompatCheckedTextView) getView().findViewById(R.id.eu_consent_personal_option);
		nonPersonalizedOption = (AppCompatCheckedTextView) getView().findViewById(R.id.eu_consent_non_personal_option);

		((MaterialButton) getView().findViewById(R.id.eu_consent_button)).setOnClickListener(this);

		updateConsentState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(2131493015, container, false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case (R.id.eu_consent_button):
				// If the check fails, nothing changes and the button stays visible.
				if (MiBandageUtils.checkInternetConnection(getActivity(), true)) {
					// The button stays hidden until one of the callbacks makes it visible again.
					v.setVisibility(View.INVISIBLE);

					// Show progress bar, as we make request towards google
					ContentLoadingProgressBar progressBar = (ContentLoadingProgressBar) getView().findViewById(R.id.loading_progress_bar);
					progressBar.setVisibility(View.VISIBLE);

					// Request consent status
					ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
					String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
					consentInformation.requestConsentInfoUpdate(publisherIds, consentInfoListener);
				}
				break;
		}
	}

	/**
	 * Updates the dialog user interface.
	 */
	public final void updateConsentState() {

		// get current consent state
		String status = getSharedPrefs().getString("pref_consent_status", ConsentStatus.UNKNOWN.name());
		// valueOf throws for a string that is not a ConsentStatus name. Stored values come only
		// from consentStatus.name(), and the default is UNKNOWN.name().
		ConsentStatus consentStatus = ConsentStatus.valueOf(status);

		// The cases are keyed by ordinal, so they depend on ConsentStatus's declaration order. An
		// ordinal other than 0, 1 or 2 leaves the views as they were.
		switch (consentStatus.ordinal()) {

			// Option is shown as checked
			case 2:
				nonPersonalizedOption.setVisibility(View.GONE);
				personalizedOption.setVisibility(View.VISIBLE);

				personalizedOption.setText(getString(2131821224));
				personalizedOption.setChecked(true);
				break;

			// Option is shown as unchecked
			case 1:
				nonPersonalizedOption.setVisibility(View.GONE);
				personalizedOption.setVisibility(View.VISIBLE);

				personalizedOption.setText(getString(2131821223));
				personalizedOption.setChecked(false);
				break;

			// No consent given yet, only a hint text is shown
			case 0:
				// INVISIBLE rather than GONE keeps the personalized row's space in the layout.
				personalizedOption.setVisibility(View.INVISIBLE);
				nonPersonalizedOption.setVisibility(View.VISIBLE);

				nonPersonalizedOption.setText(getString(2131821225));
				break;
		}
	}

	@Override
	public void onDestroy() {
		consentForm = null;
		personalizedOption = null;
		consentInfoListener = null;
		super.onDestroy();
	}
}
