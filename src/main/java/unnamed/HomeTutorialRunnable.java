/*
 * Runnable that shows a hint anchored on the home item of the activity's bottom navigation, drawn
 * in the fragment's accent color. It acts only while the activity exists, is neither destroyed nor
 * finishing, and the fragment is not being removed, because the lookups below need a live activity
 * and view.
 */
package unnamed;

import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import hu.selronia.mibandage.R;

public class HomeTutorialRunnable implements Runnable {
	public final NotificationEditFragment2 fragment;

	public HomeTutorialRunnable(NotificationEditFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (this.fragment.getActivity() != null && !this.fragment.getActivity().isDestroyed() && !this.fragment.getActivity().isFinishing() && !this.fragment.isRemoving()) {
			BottomNavigationView bottomNavigationView = fragment.getActivity().findViewById(R.id.bottom_navigation);
			View childAt = bottomNavigationView.findViewById(R.id.navigation_home);
			// Center of the home item, in the coordinates of the navigation view's parent
			int x = (int) (bottomNavigationView.getX() + childAt.getX() + (float) (childAt.getWidth() / 2));
			// Each half is taken in integer math before the float addition. An item of odd height
			// 57 at y 10, in a bar at y 600, gives 600 + 10 + 28 = 638.
			int y = (int) (bottomNavigationView.getY() + childAt.getY() + (float) (childAt.getHeight() / 2));

			UiUtils.showHint(this.fragment.getContext(), childAt, this.fragment.getView(), x, y, this.fragment.accentColor);
		}
	}
}
