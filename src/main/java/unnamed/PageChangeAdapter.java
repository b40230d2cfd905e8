package unnamed;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Declares no members of its own and relies on the interface's defaults.
 */
public class PageChangeAdapter
    implements ViewPager2.g {
}
