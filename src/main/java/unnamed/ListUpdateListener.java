/*
 * Callback contract for reporting inserted, removed, changed or moved ranges of list positions,
 * with a data object passed along for changes.
 */
package unnamed;

public interface ListUpdateListener {
  void onItemRangeInserted(int positionStart, int itemCount);
  
  void onItemRangeRemoved(int positionStart, int itemCount);
  
  void onItemRangeChanged(int start, int count, Object data);

  void onItemRangeMoved(int fromPosition, int durationMs);
}
