package unnamed;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Page transformer of the chart pagers. It moves nothing of its own: pages stay where the pager
 * lays them out.
 */
public class PageChangeAdapter
    implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
    }
}
