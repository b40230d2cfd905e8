package unnamed;

/**
 * A {@link ListUpdateListener} that forwards its calls to a delegate, shifting positions by a
 * fixed offset.
 */

public class OffsetListUpdateCallback implements ListUpdateListener {
  public final int offset;
  public final ListUpdateListener delegate;

  /**
   * Creates an OffsetListUpdateCallback which dispatches callback updates at the given offset to
   * the given delegate.
   *
   * @param offset The offset to add to {@code position} that data is inserted/removed at in
   *          {@code delegate}.
   * @param delegate The ListUpdateListener to delegate to, at {@code position + offset} in the
   *                 list.
   */
  public OffsetListUpdateCallback(int offset, ListUpdateListener delegate) {
    this.offset = offset;
    this.delegate = delegate;
  }

  /**
   * Only positions shift; counts pass through unchanged. With offset 3, an insert of 2 items at 0
   * reaches the delegate as 2 items at 3. Nothing checks that the shifted position is in range.
   */
  @Override public void onItemRangeInserted(int position, int count) {
    delegate.onItemRangeInserted(position + offset, count);
  }

  @Override public void onItemRangeRemoved(int position, int count) {
    delegate.onItemRangeRemoved(position + offset, count);
  }

  @Override public void onItemRangeChanged(int position, int count, Object payload) {
    delegate.onItemRangeChanged(position + offset, count, payload);
  }

  /**
   * Both ends shift by the same offset, so a move keeps its distance.
   */
  @Override public void onItemRangeMoved(int from, int to) {
    delegate.onItemRangeMoved(from + offset, to + offset);
  }
}
