package unnamed;

import java.util.concurrent.Executor;

/**
 * Data source that loads pages starting from a key or next to an item at a given position.
 *
 * @param <Key>   Type of data used to query Value types out of the DataSource.
 * @param <Value> Type of items being loaded by the DataSource.
 */
public abstract class KeyedDataSource<Key, Value> extends lh<Key, Value> {

    /**
     * The Key taken here as currentKey is the same type getKey returns for an item.
     */
    public abstract void loadInitial(Key currentKey, int range, int value, boolean auto, Executor mainExecutor,
                                     mh.a<Value> initializePage);

    /**
     * loadBefore and loadAfter take an int key and an item at a position, not a Key.
     */
    public abstract void loadBefore(int key, Value distinctValueAtPosition, int 
    nextKeyAnchor, Executor mainThreadExecutor, mh.a<Value> tempPageDatabase);

    public abstract void loadAfter(int key, Value distinctValueAtPosition, int
            nextKeyAnchor, Executor mainThreadExecutor, mh.a<Value> nextPageDatabase);

    public abstract Key getKey(int position, Value item);

}
