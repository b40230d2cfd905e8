/*
 * Orders int arrays ascending by element 0, found by subtraction; the constructor keeps no state.
 */
package unnamed;

import java.util.Comparator;

public class IntArrayComparator implements Comparator<int[]> {
   public IntArrayComparator(IntArraySorter sorter) {}

   @Override
   public int compare(int[] first, int[] second) {
      return first[0] - second[0];
   }
}
