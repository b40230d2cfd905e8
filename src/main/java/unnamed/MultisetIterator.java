/*
 * Iterates a multiset one occurrence at a time by walking its entry iterator and returning each
 * entry's element as many times as its count. remainingCount counts down within the current entry,
 * and a new entry is fetched only when it reaches zero. remove undoes the last next call and must
 * follow one; it removes a single occurrence from the multiset, or the whole entry when only one
 * is left.
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multiset;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MultisetIterator<E> implements Iterator<E> {
    public final Iterator<Multiset.Entry<E>> entryIterator;
    public int currentCount;
    public int remainingCount;
    public Multiset.Entry<E> currentEntry;
    public boolean canRemove;
    public final Multiset<E> multiset;

    public MultisetIterator(Multiset<E> multiset, Iterator<Multiset.Entry<E>> entryIterator) {
        this.multiset = multiset;
        this.entryIterator = entryIterator;
    }

    @Override
    public boolean hasNext() {
        return remainingCount > 0 || entryIterator.hasNext();
    }

    @Override
    public E next() {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        if(remainingCount == 0) {
            currentEntry = entryIterator.next();
            // currentCount keeps the entry's count so remove can tell when one copy is left; e.g.
            // count 3 returns the element three times before the next entry is fetched.
            currentCount = remainingCount = currentEntry.getCount();
        }
        remainingCount--;
        canRemove = true;
        return currentEntry.getElement();
    }

    @Override
    public void remove() {
        Preconditions.checkState(canRemove, "no calls to next() since the last call to remove()");
        // The last remaining copy is removed through the entry iterator, so the entry leaves the
        // set by way of the iterator in use.
        if(currentCount == 1) {
            entryIterator.remove();
        } else {
            multiset.remove(currentEntry.getElement());
        }
        currentCount--;
        canRemove = false;
    }
}
