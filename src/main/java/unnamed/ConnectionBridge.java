/*
 * Abstract hooks for adding header lines, connecting sockets, fetching pooled connections and
 * refining call failures; callers reach an implementation through the static INSTANCE, which stays
 * null until it is assigned.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

public abstract class ConnectionBridge {
    public static ConnectionBridge INSTANCE;

    public abstract void addLine(HeaderList.Builder builder, String line, String value);

    public abstract Socket connectSocket(ConnectionPool connectionPool, ServerAddress address, ConnectionAllocation streamAllocation);

    public abstract PooledConnection getConnection(ConnectionPool pool, ServerAddress address, ConnectionAllocation streamAllocation, ConnectionRoute route);

    public abstract IOException refineFailure(HttpCall call, IOException e);
}
