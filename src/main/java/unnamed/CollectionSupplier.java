/*
 * Returns a fresh DefaultList from each get call; the factory is not stored.
 */
package unnamed;

public class CollectionSupplier implements Supplier {

    public CollectionSupplier(ComponentFactory factory) {
    }

    @Override
    public Object get() {
        return new DefaultList<>();
    }
}
