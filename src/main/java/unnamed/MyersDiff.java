/*
 * Computes a shortest edit between an old and a new list in the manner of Myers' diff algorithm,
 * then replays it as insert, remove, move and change events. calculateDiff reads both list sizes
 * from the callback, which must be a ListDiffCallback, and repeatedly splits ranges at their
 * middle snake, collecting the matching runs as Diagonals sorted by old position. DiffResult marks
 * old and new positions as unchanged, changed or moved, and dispatchUpdatesTo walks the diagonals
 * from the end, sending events through a BatchingUpdater. The callback's areContentsSame decides
 * which items match, while areItemsSame only separates changed pairs from unchanged ones.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MyersDiff {

    /**
     * Orders diagonals by old start alone; the subtraction stays in range because both positions
     * lie between zero and the list size.
     */
    public static final Comparator<Diagonal> ORDER_BY_START = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            Diagonal d1 = (Diagonal) o1;
            Diagonal d2 = (Diagonal) o2;
            return d1.oldPos - d2.oldPos;
        }
    };

    public static DiffResult calculateDiff(DiffCallback cb, boolean detectMoves) {
        // Both sizes come from fields of ListDiffCallback, so any other DiffCallback subclass
        // fails this cast.
        final int oldSize = ((ListDiffCallback) cb).newOffset;
        final int newSize = ((ListDiffCallback) cb).extraOffset;

        final List<Diagonal> diagonals = new ArrayList<>();

        // instead of a recursive implementation, we keep our own stack to avoid potential stack
        // overflow exceptions
        final List<Range> stack = new ArrayList<>();

        // The work starts as a single range covering both whole lists; a popped range either
        // yields a snake and is split into the parts before and after it, or goes back to the
        // pool.
        stack.add(new Range(0, oldSize, 0, newSize));

        // Holds k from minus to plus the largest d, with a slot to spare: old 3 and new 4 give
        // (8/2)*2+1 = 9 slots and offset 4, so k-1+offset and k+1+offset stay within 0..8 for d up
        // to 3.
        final int length = (oldSize + newSize + 1) / 2 * 2 + 1;
        // forward and backward k-lines. K lines are diagonal lines in the matrix.
        // These arrays keep the max reachable position for each k-line; k is stored at k + offset.
        final int[] forward = new int[length];
        final int offset = length / 2;
        final int[] backward = new int[length];

        // We pool the ranges to avoid allocations for each recursive call.
        final List<Range> rangePool = new ArrayList<>();
        while (!stack.isEmpty()) {
            final Range range = stack.remove(stack.size() - 1);
            Snake snake = null;
            // find the middle snake of the range, extending forward and backward paths in turns
            midPoint:
            if (range.oldSize() >= 1 && range.newSize() >= 1) {
                // Half the combined size, rounded up, bounds the rounds, because the forward and
                // backward searches each add d edits per round.
                int max = (range.newSize() + range.oldSize() + 1) / 2;
                // Seeding line k=1 makes the d=0 pass on k=0 take k == -d and start at oldStart;
                // the backward seed starts that pass at oldEnd in the same way.
                forward[1 + offset] = range.oldStart;
                backward[1 + offset] = range.oldEnd;
                for (int d = 0; d < max; d++) {
                    // A forward path can first meet the backward one only when the size difference
                    // is odd; when it is even, the overlap is checked in the backward loop
                    // instead.
                    boolean checkForSnake = Math.abs(range.oldSize() - range.newSize()) % 2 == 1;
                    int delta = range.oldSize() - range.newSize();

                    for (int k = -d; k <= d; k += 2) {
                        int startX;
                        int startY;
                        int x, y;
                        // Takes the neighbour line that reached further: from k+1 the step goes
                        // down and keeps x (an insertion), from k-1 it goes right to x+1 (a
                        // removal). On k=-d there is no k-1 line, and on k=d there is no k+1 line.
                        if (k == -d || (k != d && forward[k + 1 + offset] > forward[k - 1 + offset])) {
                            x = startX = forward[k + 1 + offset];
                        } else {
                            startX = forward[k - 1 + offset];
                            x = startX + 1;
                        }

                        // Derived from k = (x - oldStart) - (y - newStart); for example oldStart
                        // 0, newStart 0, x 2 and k 1 give y = 0 + 2 - 1 = 1.
                        y = range.newStart + (x - range.oldStart) - k;
                        // startY is where the edit step began, one row up when the step went down
                        // and left x unchanged.
                        if (d == 0 || x != startX) {
                            startY = y;
                        } else {
                            startY = y - 1;
                        }

                        // Follows the diagonal while items match; this run is the snake.
                        while (x < range.oldEnd && y < range.newEnd && cb.areContentsSame(x, y)) {
                            x++;
                            y++;
                        }
                        forward[k + offset] = x;
                        if (checkForSnake) {
                            // The backward k is counted from the range ends, so the backward line
                            // ending at this point is delta - k.
                            final int backwardsK = delta - k;
                            // At this point the backward search has finished only d-1 rounds, so
                            // only lines within ±(d-1) hold values; overlap means the forward path
                            // reached the backward one or went past it.
                            if (backwardsK >= -d + 1 && backwardsK <= d - 1 && backward[backwardsK + offset] <= x) {
                                snake = new Snake();
                                snake.startX = startX;
                                snake.startY = startY;
                                snake.endX = x;
                                snake.endY = y;
                                snake.reverse = false;
                                break midPoint;
                            }
                        }
                    }

                    boolean checkForBackwardSnake = (range.oldSize() - range.newSize()) % 2 == 0;
                    for (int k = -d; k <= d; k += 2) {
                        int endX;
                        int endY;
                        int x, y;
                        // Mirrors the forward step: from k+1 it keeps x, from k-1 it takes x-1,
                        // choosing whichever line got closer to the range start.
                        if (k == -d || (k != d && backward[k + 1 + offset] < backward[k - 1 + offset])) {
                            endX = backward[k + 1 + offset];
                            x = endX;
                        } else {
                            endX = backward[k - 1 + offset];
                            x = endX - 1;
                        }

                        // Same relation as the forward one, measured from the ends: oldEnd 5,
                        // newEnd 4, x 3 and k 0 give y = 4 - (2 - 0) = 2.
                        y = range.newEnd - ((range.oldEnd - x) - k);
                        if (d == 0 || x != endX) {
                            endY = y;
                        } else {
                            endY = y + 1;
                        }

                        // Walks the diagonal backward while the preceding items match.
                        while (x > range.oldStart && y > range.newStart && cb.areContentsSame(x - 1, y - 1)) {
                            x--;
                            y--;
                        }
                        backward[k + offset] = x;
                        if (checkForBackwardSnake) {
                            final int forwardK = delta - k;
                            // The forward search has already done round d here, so lines within ±d
                            // are valid.
                            if (forwardK >= -d && forwardK <= d && forward[forwardK + offset] >= x) {
                                snake = new Snake();
                                snake.startX = x;
                                snake.startY = y;
                                snake.endX = endX;
                                snake.endY = endY;
                                snake.reverse = true;
                                break midPoint;
                            }
                        }
                    }
                }
            }
            if (snake != null) {
                // if it has a diagonal, save it
                if (snake.size() > 0) {
                    final int yDiff = snake.endY - snake.startY;
                    final int xDiff = snake.endX - snake.startX;
                    // Unequal spans mean the snake holds one insert or remove step besides its
                    // run, and the diagonal starts after that step; for example start (2,1) and
                    // end (4,4) give diagonal (2,2) of size 2. A reverse snake has its step at the
                    // end, so its start is already the diagonal's start.
                    if (yDiff != xDiff) {
                        if (snake.reverse) {
                            diagonals.add(new Diagonal(snake.startX, snake.startY, snake.size()));
                        } else if (yDiff > xDiff) {
                            diagonals.add(new Diagonal(snake.startX, snake.startY + 1, snake.size()));
                        } else {
                            diagonals.add(new Diagonal(snake.startX + 1, snake.startY, snake.size()));
                        }
                    } else {
                        diagonals.add(new Diagonal(snake.startX, snake.startY, xDiff));
                    }
                }
                // add new ranges for left and right
                Range left;
                if (rangePool.isEmpty()) {
                    left = new Range();
                } else {
                    left = rangePool.remove(rangePool.size() - 1);
                }
                left.oldStart = range.oldStart;
                left.newStart = range.newStart;
                // The left part ends where the snake begins and the right part starts where it
                // ends, so the snake itself is not searched again.
                left.oldEnd = snake.startX;
                left.newEnd = snake.startY;
                stack.add(left);

                // re-use range for right
                //noinspection UnnecessaryLocalVariable
                final Range right = range;
                right.oldEnd = range.oldEnd;
                right.newEnd = range.newEnd;
                right.oldStart = snake.endX;
                right.newStart = snake.endY;
                stack.add(right);
            } else {
                // A range that yields no snake, such as one with an empty side, produces no
                // further work, and its object is kept for reuse.
                rangePool.add(range);
            }
        }
        // sort them by start x
        Collections.sort(diagonals, ORDER_BY_START);
        // forward and backward are handed over as the status arrays; DiffResult clears them, and
        // their length is larger than either list size, so every position fits.
        return new DiffResult(cb, diagonals, forward, backward, detectMoves);
    }

    /**
     * A removal or insertion recorded before its moved partner: posInOwnerList is its position in
     * its own list, and currentPos is its distance from the end of the list as the updates so far
     * have left it.
     */
    public static class PostponedUpdate {
        public int posInOwnerList;
        public int currentPos;
        public boolean removal;

        public PostponedUpdate(int posInOwnerList, int currentPos, boolean removal) {
            this.posInOwnerList = posInOwnerList;
            this.currentPos = currentPos;
            this.removal = removal;
        }
    }

    public static class DiffResult {
        /**
         * The low four bits of a status hold one of these flags and the higher bits hold the
         * paired position in the other list; new position 3 marked FLAG_CHANGED is stored as (3 <<
         * 4) | 2 = 50. A status of 0 means unmatched.
         */
        private static final int FLAG_NOT_CHANGED = 1;
        private static final int FLAG_CHANGED = FLAG_NOT_CHANGED << 1;
        private static final int FLAG_MOVED_CHANGED = FLAG_CHANGED << 1;
        private static final int FLAG_MOVED_NOT_CHANGED = FLAG_MOVED_CHANGED << 1;
        private static final int FLAG_MOVED = FLAG_MOVED_CHANGED | FLAG_MOVED_NOT_CHANGED;
        private static final int FLAG_IGNORE = 0xF;
        private static final int FLAG_OFFSET = 4;
        public static final int NO_POSITION = -1;

        public final List<Diagonal> diagonals;
        public final int[] oldItemStatuses;
        public final int[] newItemStatuses;
        public final DiffCallback callback;
        public final int oldListSize;
        public final int newListSize;
        public final boolean detectMoves;

        public DiffResult(DiffCallback callback, List<Diagonal> diagonals, int[] oldItemStatuses,
                          int[] newItemStatuses, boolean detectMoves) {
            this.diagonals = diagonals;
            this.oldItemStatuses = oldItemStatuses;
            this.newItemStatuses = newItemStatuses;
            Arrays.fill(this.oldItemStatuses, 0);
            Arrays.fill(this.newItemStatuses, 0);
            this.callback = callback;
            ListDiffCallback listCallback = (ListDiffCallback) callback;
            oldListSize = listCallback.newOffset;
            newListSize = listCallback.extraOffset;
            this.detectMoves = detectMoves;
            Diagonal first = diagonals.isEmpty() ? null : diagonals.get(0);

            // Zero-size sentinel diagonals at (0,0), when no diagonal starts there, and at the two
            // list ends put every gap between two diagonals.
            if (first == null || first.oldPos != 0 || first.newPos != 0) {
                diagonals.add(0, new Diagonal(0, 0, 0));
            }
            diagonals.add(new Diagonal(oldListSize, newListSize, 0));

            for (Diagonal diagonal : diagonals) {
                for (int offset = 0; offset < diagonal.size; offset++) {
                    int posX = diagonal.oldPos + offset;
                    int posY = diagonal.newPos + offset;
                    boolean theSame = this.callback.areItemsSame(posX, posY);
                    int changeFlag = theSame ? FLAG_NOT_CHANGED : FLAG_CHANGED;
                    // Paired positions point at each other: old 2 matched unchanged with new 5
                    // stores (5 << 4) | 1 = 81 at old 2 and (2 << 4) | 1 = 33 at new 5.
                    this.oldItemStatuses[posX] = (posY << FLAG_OFFSET) | changeFlag;
                    this.newItemStatuses[posY] = (posX << FLAG_OFFSET) | changeFlag;
                }
            }

            // An old item left unmatched is paired with the first unmatched new item whose
            // contents match, scanning the gaps between diagonals from the start; areItemsSame
            // then picks moved-changed or moved-not-changed.
            if (this.detectMoves) {
                // look for moved items among the old items outside of the diagonals
                int posX = 0;
                for (Diagonal diagonal : this.diagonals) {
                    while (posX < diagonal.oldPos) {
                        if (this.oldItemStatuses[posX] == 0) {
                            // search the unmatched new items from the start of the list
                            int diagonalIndex = 0;
                            int posY = 0;
                            search:
                            while (diagonalIndex < this.diagonals.size()) {
                                Diagonal candidate = this.diagonals.get(diagonalIndex);
                                while (true) {
                                    // On reaching the next diagonal, posY jumps to that diagonal's
                                    // end and the scan continues in the following gap.
                                    if (posY >= candidate.newPos) {
                                        posY = candidate.size + candidate.newPos;
                                        diagonalIndex++;
                                        break;
                                    }
                                    if (this.newItemStatuses[posY] == 0 && this.callback.areContentsSame(posX, posY)) {
                                        final int changeFlag = this.callback.areItemsSame(posX, posY)
                                                ? FLAG_MOVED_NOT_CHANGED
                                                : FLAG_MOVED_CHANGED;
                                        this.oldItemStatuses[posX] = (posY << FLAG_OFFSET) | changeFlag;
                                        this.newItemStatuses[posY] = changeFlag | (posX << FLAG_OFFSET);
                                        break search;
                                    }
                                    posY++;
                                }
                            }
                        }
                        posX++;
                    }
                    // Skips the diagonal's matched run to the start of the next gap.
                    posX = diagonal.size + diagonal.oldPos;
                }
            }
        }

        /**
         * Removes and returns the first update at pos of the given kind, or null. Only updates
         * queued after it have currentPos shifted by one, down for a removal and up for an
         * insertion; when nothing matches, the iterator is already used up and nothing shifts.
         */
        public static PostponedUpdate findPostponedUpdate(Collection<PostponedUpdate> updates,
                                                          int pos, boolean removal) {
            Iterator<PostponedUpdate> iterator = updates.iterator();
            PostponedUpdate postponedUpdate = null;
            while (iterator.hasNext()) {
                final PostponedUpdate update = iterator.next();
                if (update.posInOwnerList == pos && update.removal == removal) {
                    postponedUpdate = update;
                    iterator.remove();
                    break;
                }
            }

            while (iterator.hasNext()) {
                final PostponedUpdate update = iterator.next();
                if (removal) {
                    update.currentPos--;
                } else {
                    update.currentPos++;
                }
            }
            return postponedUpdate;
        }

        /**
         * Gives the new position an old item was matched or moved to, or NO_POSITION for a removed
         * item; status 50 gives 50 >> 4 = 3. Throws for positions outside the old list.
         */
        public int convertOldPositionToNew(int oldListPosition) {
            if (oldListPosition < 0 || oldListPosition >= oldListSize) {
                throw new IndexOutOfBoundsException("Index out of bounds - passed position = "
                        + oldListPosition + ", old list size = " + oldListSize);
            }
            final int status = oldItemStatuses[oldListPosition];
            if ((status & FLAG_IGNORE) == 0) {
                return NO_POSITION;
            } else {
                return status >> FLAG_OFFSET;
            }
        }

        /**
         * Walks the diagonals from last to first, so the region before the current gap still has
         * its old positions while events for the later part have already been applied.
         */
        public void dispatchUpdatesTo(final ListUpdateListener updateListener) {
            final BatchingUpdater batchingUpdater;
            // A listener that is already a BatchingUpdater is used as it is instead of being
            // wrapped again.
            if (updateListener instanceof BatchingUpdater) {
                batchingUpdater = (BatchingUpdater) updateListener;
            } else {
                batchingUpdater = new BatchingUpdater(updateListener);
            }

            // size of the list as the dispatched updates are applied
            int currentListSize = oldListSize;
            final ArrayDeque<PostponedUpdate> postponedUpdates = new ArrayDeque<>();

            int posOld = oldListSize;
            int posNew = newListSize;

            for (int snakeIndex = diagonals.size() - 1; snakeIndex >= 0; snakeIndex--) {
                final Diagonal snake = diagonals.get(snakeIndex);
                final int snakeSize = snake.size;
                final int endX = snake.oldPos + snakeSize;
                final int endY = snake.newPos + snakeSize;

                // Old items in the gap after this diagonal are removals unless they are marked as
                // moved.
                while (posOld > endX) {
                    posOld--;
                    final int status = oldItemStatuses[posOld];
                    if ((status & FLAG_MOVED) != 0) {
                        // this is a move not a removal.
                        final int newPos = status >> FLAG_OFFSET;

                        final PostponedUpdate update = findPostponedUpdate(postponedUpdates,
                                newPos, false);

                        if (update != null) {
                            // currentPos counts from the list end, so it turns back into an index
                            // against the current size; size 6 and currentPos 1 give 6 - 1 - 1 =
                            // 4.
                            final int updatePos = currentListSize - update.currentPos - 1;
                            batchingUpdater.onMoved(posOld, updatePos);
                            if ((status & FLAG_MOVED_CHANGED) != 0) {
                                Object changePayload = callback.getChangePayload(posOld, newPos);
                                batchingUpdater.onChanged(updatePos, 1, changePayload);
                            }
                        } else {
                            // The insertion side of this move has not been reached yet, so the
                            // move waits in the queue until it is.
                            postponedUpdates.add(
                                    new PostponedUpdate(posOld, currentListSize - posOld - 1, true));
                        }
                    } else {
                        batchingUpdater.onRemoved(posOld, 1);
                        currentListSize--;
                    }
                }

                // New items in the gap are insertions at posOld unless they are marked as moved.
                while (posNew > endY) {
                    posNew--;
                    final int status = newItemStatuses[posNew];
                    if ((status & FLAG_MOVED) != 0) {
                        // this is a move not an addition.
                        final int oldPosInLeft = status >> FLAG_OFFSET;
                        final PostponedUpdate update = findPostponedUpdate(postponedUpdates,
                                oldPosInLeft, true);

                        if (update == null) {
                            postponedUpdates.add(
                                    new PostponedUpdate(posNew, currentListSize - posOld, false));
                        } else {
                            // The removal seen earlier gives the source index, and the item moves
                            // to posOld, where the insertion belongs.
                            batchingUpdater.onMoved(currentListSize - update.currentPos - 1, posOld);
                            if ((status & FLAG_MOVED_CHANGED) != 0) {
                                Object changePayload = callback.getChangePayload(oldPosInLeft, posNew);
                                batchingUpdater.onChanged(posOld, 1, changePayload);
                            }
                        }
                    } else {
                        batchingUpdater.onInserted(posOld, 1);
                        currentListSize++;
                    }
                }

                int posX = snake.oldPos;
                int posY = snake.newPos;
                for (int i = 0; i < snakeSize; i++) {
                    // Only pairs on this diagonal marked as changed get a change event; moved
                    // items were handled in the gaps.
                    if ((oldItemStatuses[posX] & FLAG_IGNORE) == FLAG_CHANGED) {
                        Object changePayload = callback.getChangePayload(posX, posY);
                        batchingUpdater.onChanged(posX, 1, changePayload);
                    }
                    posX++;
                    posY++;
                }
                // The gap before this diagonal ends at its start, which is where the next, earlier
                // diagonal's pass stops.
                posOld = snake.oldPos;
                posNew = snake.newPos;
            }
            // Flushes the event the batching updater may still be holding.
            batchingUpdater.dispatchLastEvent();
        }
    }

    /**
     * Half-open spans [oldStart, oldEnd) and [newStart, newEnd) of the two lists that are still to
     * be diffed.
     */
    public static class Range {
        public int oldStart;
        public int oldEnd;
        public int newStart;
        public int newEnd;

        public Range() {
        }

        public Range(int oldStart, int oldEnd, int newStart, int newEnd) {
            this.oldStart = oldStart;
            this.oldEnd = oldEnd;
            this.newStart = newStart;
            this.newEnd = newEnd;
        }

        public int newSize() {
            return newEnd - newStart;
        }

        public int oldSize() {
            return oldEnd - oldStart;
        }
    }

    /**
     * A found path piece in old (x) and new (y) positions, possibly one edit step plus a matching
     * run; reverse marks a piece found by the backward search.
     */
    public static class Snake {
        public int startX;
        public boolean reverse;
        public int startY;
        public int endX;
        public int endY;

        public int size() {
            return Math.min(endX - startX, endY - startY);
        }
    }

    /**
     * A run of size pairs in which old oldPos+i matches new newPos+i.
     */
    public static class Diagonal {
        public final int oldPos;
        public final int newPos;
        public final int size;

        public Diagonal(int oldPos, int newPos, int size) {
            this.oldPos = oldPos;
            this.newPos = newPos;
            this.size = size;
        }
    }

    public abstract static class ItemDiffCallback<T> {
        public abstract boolean areItemsSame(T oldItem, T newItem);

        public abstract boolean areContentsSame(T oldItem, T newItem);
    }

    /**
     * The position-based checks the diff relies on: areContentsSame decides matching, areItemsSame
     * decides whether a matched or moved pair also gets a change event carrying getChangePayload's
     * result.
     */
    public abstract static class DiffCallback {
        public abstract boolean areItemsSame(int oldItemPosition, int newItemPosition);

        public abstract boolean areContentsSame(int oldItemPosition, int newItemPosition);

        public abstract Object getChangePayload(int oldItemPosition, int newItemPosition);
    }
}
