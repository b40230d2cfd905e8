/*
 * Holds three fixed references for a fragment lifecycle callback: a FragmentStateAdapter, a page
 * Fragment and its FrameLayout container. No callback method is overridden, so each lifecycle
 * event keeps the base class's empty behavior.
 */
package unnamed;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Fragment lifecycle callback that holds the adapter, the page fragment and its container.
 */
public class PageFragmentCallback extends FragmentManager.FragmentLifecycleCallbacks {

    @NonNull
    public final Fragment f;
    @NonNull
    public final FrameLayout v;
    @NonNull
    public final FragmentStateAdapter fa;

    public PageFragmentCallback(@NonNull FragmentStateAdapter fa, @NonNull Fragment f, @NonNull FrameLayout v) {
        this.fa = fa;
        this.f = f;
        this.v = v;
    }
}
