/*
 * Bundles a transition host, a fragment and a TransitionResult so that handing the fragment and
 * result to the host can be deferred to whatever queue runs this Runnable.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager$d;

public class FragmentCallbackRunnable implements Runnable
{
    public final ListUtils.FragmentTransitionHost callback;
    public final Fragment fragment;
    public final TransitionResult result;

    public FragmentCallbackRunnable(final ListUtils.FragmentTransitionHost callback, final Fragment fragment, final TransitionResult result)
    {
        this.callback = callback;
        this.fragment = fragment;
        this.result = result;
    }

    /**
     * The callback must really be a FragmentManager$d, or the cast throws ClassCastException when
     * this runs.
     */
    @Override
    public void run()
    {
        ((FragmentManager$d) callback).a(fragment, result);
    }
}
