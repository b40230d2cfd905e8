/*
 * When run, shows a highlight centred on the item_text icon of the bottom navigation view, passing
 * the fragment's maxLength. It does this only while the activity is alive and the fragment is not
 * being removed.
 */
package unnamed;

import android.view.View;

import hu.selronia.mibandage.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class RevealRunnable implements Runnable {
    public final CharReplacementFragment fragment;

    public RevealRunnable(CharReplacementFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() != null
                && !fragment.getActivity().isDestroyed()
                && !fragment.getActivity().isFinishing()
                && !fragment.isRemoving()) {
            BottomNavigationView bnv = fragment.getActivity().findViewById(2131296546);
            View icon = bnv.findViewById(R.id.item_text);
            // The centre is the navigation view's position plus the icon's offset plus half its
            // size; e.g. view x 0, icon x 100 and width 48 gives 124.
            int centerX = (int) (bnv.getX() + icon.getX() + icon.getWidth() / 2);
            int centerY = (int) (bnv.getY() + icon.getY() + icon.getHeight() / 2);
            UiUtils.showHighlight(fragment.getContext(), icon, fragment.getView(), centerX, centerY, fragment.maxLength);
        }
    }
}
