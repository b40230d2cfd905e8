/*
 * Defers ListUtils.process(list, 4) on the given list until run is called.
 */
package unnamed;

import java.util.ArrayList;

public class ListRunnable implements Runnable {
    public final ArrayList list;

    public ListRunnable(ArrayList list) {
        this.list = list;
    }

    @Override
    public void run() {
        ListUtils.process(this.list, 4);
    }
}
