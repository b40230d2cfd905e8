/*
 * ViewPager2 callback that, when c is called, clears focus from the pager and, if the pager still
 * holds focus, requests forward focus on a_10.
 */
package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class PagerFocusCallback extends ViewPager2.e {
    public final ViewPager2 pager;

    public PagerFocusCallback(ViewPager2 pager) {
        this.pager = pager;
    }

    @Override
    public void c(int position) {
        pager.clearFocus();

        if (pager.hasFocus()) {
            pager.a_10.requestFocus(View.FOCUS_FORWARD);
        }
    }
}
