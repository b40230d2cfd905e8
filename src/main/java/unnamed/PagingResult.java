package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * One page of loaded items.
 *
 * @param <T>
 *            The type of the items in this result page.
 */
public class PagingResult<T>
{
    /**
     * An empty paging result.
     */
    public static final PagingResult EMPTY = new PagingResult<>(Collections.emptyList(), 0);

    public final int         total;

    public final int         count;

    public final int         offset;

    public final List<T> items;

    /**
     * Values are stored as given, and the list is kept by reference. Nothing checks that count
     * matches items.size() or that offset plus count stays within total.
     */
    public PagingResult(final List<T> items, final int total, final int count, final int offset)
    {
        super();
        this.items = items;
        this.total = total;
        this.count = count;
        this.offset = offset;
    }

    /**
     * total and count stay 0 here whatever items holds. EMPTY is built this way, with no items and
     * offset 0.
     */
    public PagingResult(final List<T> items, final int offset)
    {
        super();
        this.items = items;
        this.total = 0;
        this.count = 0;
        this.offset = offset;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Result ");
        // Order is total, items, count, offset. For example: "Result 10, [a, b], 2, offset 4".
        sb.append(total).append(", ").append(items).append(", ").append(count).append(", offset ").append(offset);
        return sb.toString();
    }

    /**
     * Callback that receives a loaded page.
     *
     * @param <T>
     *            The type of the items in the page.
     */
    public static abstract class ResultListener<T>
    {
        /**
         * Supplies a loaded page to the caller.
         */
        public abstract void onResult(int category, PagingResult<T> page);
    }
}
