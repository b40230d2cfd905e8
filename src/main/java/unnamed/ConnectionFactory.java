/*
 * Provider whose get returns a new ProvidedInstance on every call.
 */
package unnamed;

public final class ConnectionFactory implements Provider {
    public static final ConnectionFactory INSTANCE = new ConnectionFactory();

    @Override
    public Object get() {
        return new ProvidedInstance();
    }
}
