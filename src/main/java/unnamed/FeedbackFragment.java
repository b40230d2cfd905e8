/*
 * Feedback screen with three cards, where each card and its button share one click listener.
 * onActivityCreated wires them on the inflated layout. The rating card opens the store page for
 * this package and is hidden when no band MAC address is saved. The feature-request card starts a
 * mailto Intent whose subject carries device, version and companion-app markers, and the
 * translation card opens a web page. onResume reveals the feature-request and translation cards
 * with staggered delays when the activity reports premium; onDestroy clears those card fields.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.card.MaterialCardView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.FeedbackActivity;

import java.util.Objects;

public final class FeedbackFragment extends BaseFragment {
    public MaterialCardView featureRequestCard;
    public MaterialCardView translationCard;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The null default means a missing preference hides the rating card, just as an empty
        // string does.
        String macAddress = getSharedPrefs().getString("pref_mi_band_mac_address", null);

        {
            MaterialCardView ratingCard = getView().findViewById(R.id.card_home_ratebutton);

            if (macAddress == null || macAddress.isEmpty()) {
                ratingCard.setVisibility(View.GONE);
            } else {
                ImageButton ratingButton = (AppCompatImageButton) getView().findViewById(R.id.button_home_ratebutton);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse(LayoutUtils.newBuilder("market://details?id=").append(getActivity().getPackageName()).toString());

                        Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);

                        // These flags keep the opened activity out of this app's history stack and
                        // the recents list, and run it as a new task.
                        ratingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                        try {
                            startActivity(ratingIntent);
                        } catch (ActivityNotFoundException e) {
                            MiBandageApp.logError("FeedbackActivity.onActivityCreated() Google Play", e);
                        }
                    }
                };

                ratingButton.setOnClickListener(listener);
                ratingCard.setOnClickListener(listener);

                // Only the visible rating card is styled.
                UiUtils.styleCard(getContext(), ratingCard);
            }
        }

        {
            featureRequestCard = getView().findViewById(R.id.card_home_featurerequest);

            ImageButton requestFeatureButton = (AppCompatImageButton) getView().findViewById(R.id.button_home_featurerequest);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String format = "";
                    String email = "";
                    Intent intent = new Intent(Intent.ACTION_SENDTO);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Throws when the fragment has no activity, before any Intent is started; the
                    // cast also requires the host to be a FeedbackActivity.
                    Objects.requireNonNull((FeedbackActivity) getActivity());

                    // Premium status chooses which of two addresses receives the mail; the subject
                    // text follows ?subject=.
                    if (MainActivity2.premium) {
                        email = "mailto:contact-one@mail.example?subject=";
                    } else {
                        email = "mailto:contact-two@mail.example?subject=";
                    }

                    // The two launch intents are used only to check whether each companion app is
                    // installed.
                    DeviceModel deviceModel = MiBandSessionState.getBondedDevice(getSharedPrefs());
                    Intent amazfitWatchIntent = getContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                    Intent miFitIntent = getContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage("com.xiaomi.hm.health");
                    // String concatenation turns a null device into " - null".
                    String deviceText = " - " + deviceModel;

                    // Device, app version and companion app markers appended to the mail subject
                    try {
                        // Example: version 1.2, Mi Fit auth, only the Amazfit app installed, on
                        // manufacturer Maker, model M1, SDK 30, gives " -
                        // <device>#1.2_CA@Maker\M1#30".
                        format = deviceText + "#" + getActivity()
                            .getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0).versionName + "_" + (getSettings().isMiFitAuth() ? "C" : "S") + (amazfitWatchIntent != null ? "A" : "") + (miFitIntent != null ? "M" : "");
                        format += "@" + Build.MANUFACTURER + "\\" + Build.MODEL + "#" + Build.VERSION.SDK_INT;
                    } catch (PackageManager.NameNotFoundException e) {
                        // If this package's info cannot be read, only the device text follows the
                        // description.
                        format = deviceText;
                    }

                    // The description and markers are URI-encoded as one string and appended after
                    // subject=.
                    intent.setData(Uri.parse(LayoutUtils.newBuilder(email).append(Uri.encode(FeedbackFragment.this.getString(R.string.text_bugreportdescription) + format)).toString()));

                    try {
                        // If no mail app handles the mailto URI, the failure is only logged.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MiBandageApp.logError("FeedbackActivity.onActivityCreated() feature_request", e);
                    }
                }
            };

            featureRequestCard.setOnClickListener(listener);
            requestFeatureButton.setOnClickListener(listener);

            UiUtils.styleCard(getContext(), featureRequestCard);
        }

        {
            translationCard = getView().findViewById(R.id.card_home_translation);

            ImageButton translationButton = (AppCompatImageButton) getView().findViewById(R.id.button_home_translation);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://translate.example/project");
                    Intent translationIntent = new Intent(Intent.ACTION_VIEW, uri);

                    // Same flags as the rating intent, so the page opens outside this app's back
                    // stack.
                    translationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                    try {
                        startActivity(translationIntent);
                    } catch (ActivityNotFoundException e) {
                        MiBandageApp.logError("FeedbackActivity.onActivityCreated() Translation", e);
                    }
                }
            };

            translationCard.setOnClickListener(listener);
            translationButton.setOnClickListener(listener);

            UiUtils.styleCard(getContext(), translationCard);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_home, container, false);
    }

    /**
     * Clearing the fields makes any still-pending runnables from showCards skip their card.
     */
    @Override
    public void onDestroy() {
        featureRequestCard = null;
        translationCard = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires a MainActivity2 host; a null activity skips the reveal.
        MainActivity2 activity = (MainActivity2) getActivity();

        if (activity != null && activity.isPremium()) {
            showCards();
        }
    }

    /**
     * Only a card that is not already visible is scheduled, through its own postDelayed. The
     * feature-request card appears after 400 ms and the translation card after 800 ms.
     */
    public void showCards() {
        if (featureRequestCard != null && featureRequestCard.getVisibility() != View.VISIBLE) {
            featureRequestCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again because onDestroy may clear the field before the delay
                        // ends; any exception while showing the card is swallowed.
                        if(featureRequestCard != null) {
                            featureRequestCard.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 400);
        }

        if (translationCard != null && translationCard.getVisibility() != View.VISIBLE) {
            translationCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(translationCard != null) {
                            translationCard.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 800);
        }
    }
}
