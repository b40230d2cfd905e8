/*
 * Shows a fixed layout and nothing else: the fragment only inflates its view and sets up no
 * listeners or data.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hu.selronia.mibandage.R;

/**
 * Terms of use tab of PrivacyPolicyActivity: the terms' text.
 */
public final class TermsOfUseFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false);
    }
}
