package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

/**
 * Privacy policy tab of PrivacyPolicyActivity: the policy card with its link (primaryLayout) and
 * the EU ad consent card hosting PrivacyPolicyEuConsentFragment (secondaryLayout). The activity
 * hides both on pause; refreshState shows them again.
 */
public final class PrivacyPolicyFragment extends BaseFragment {

    /**
     * Address of the privacy policy (placeholder), the one the consent form links to.
     */
    public static final String PRIVACY_POLICY_URL = "https://privacy.example/policy";

    public View primaryLayout;
    public View secondaryLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        primaryLayout = view.findViewById(R.id.privacy_policy_card);
        secondaryLayout = view.findViewById(R.id.privacy_eu_consent_card);
        view.findViewById(R.id.privacy_policy_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MiBandageApp.logError("PrivacyPolicyFragment.open()", e);
                }
            }
        });
        if (getChildFragmentManager().findFragmentById(R.id.privacy_eu_consent_holder) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.privacy_eu_consent_holder, new PrivacyPolicyEuConsentFragment())
                    .commit();
        }
    }

    /**
     * Shows the policy and consent cards again after the activity hid them.
     */
    public void refreshState() {
        if (primaryLayout != null) {
            primaryLayout.setVisibility(View.VISIBLE);
        }
        if (secondaryLayout != null) {
            secondaryLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        primaryLayout = null;
        secondaryLayout = null;
        super.onDestroyView();
    }
}
