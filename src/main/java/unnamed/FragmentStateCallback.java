/*
 * Subclass of FragmentStateAdapter.a, built with a null superclass argument, whose a() hook calls
 * b(true) on the c instance passed to the constructor.
 */
package unnamed;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class FragmentStateCallback extends FragmentStateAdapter.a {

    public final FragmentStateAdapter.c owner;

    /** Конструктор */
    public FragmentStateCallback(FragmentStateAdapter.c владелец) {
        super(null);
        this.owner = владелец;
    }

    /* (non-Javadoc)
     * @see FragmentStateAdapter.a#a()
     */
    @Override
    public void a() {
        owner.b(true);
    }
}
