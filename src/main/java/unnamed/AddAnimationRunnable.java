/*
 * Runs one batch of pending item additions for ItemAnimator. Each holder's view is faded to full
 * opacity over the animator's addDuration and recorded in addAnimations. An AddAnimationListener
 * is attached to handle the end of each fade. Afterwards the batch list is emptied and removed
 * from additionsList.
 */
package unnamed;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class AddAnimationRunnable implements Runnable {
    public final ItemAnimator itemAnimator;
    /**
     * Holds the holders of one batch, which run() casts to RecyclerView.ViewHolder; the list is
     * empty once run() has finished.
     */
    public final ArrayList holders;

    public AddAnimationRunnable(ItemAnimator itemAnimator, ArrayList holders) {
        this.itemAnimator = itemAnimator;
        this.holders = holders;
    }

    @Override
    public void run() {
        Iterator addedHolders = this.holders.iterator();

        while (addedHolders.hasNext()) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) addedHolders.next();
            ItemAnimator animatorRef = this.itemAnimator;
            Objects.requireNonNull(animatorRef);

            View view = holder.itemView;
            ViewPropertyAnimator animation = view.animate();
            // The holder is recorded as animating before start() is called, so it is already
            // tracked when the fade begins.
            animatorRef.addAnimations.add(holder);
            animation
                    .alpha(1F)
                    .setDuration(animatorRef.addDuration)
                    .setListener(new AddAnimationListener(animatorRef, holder, view, animation))
                    .start();
        }

        this.holders.clear();
        this.itemAnimator.additionsList.remove(this.holders);
    }
}
