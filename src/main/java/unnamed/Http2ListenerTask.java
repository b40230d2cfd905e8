/*
 * Named task that hands a new HTTP/2 stream to its connection's listener. If onStream throws
 * IOException, the failure is logged at level 4 with the connection name and the stream is closed
 * with PROTOCOL_ERROR. An IOException from that close is swallowed.
 */
package unnamed;

import java.io.IOException;

public class Http2ListenerTask extends NamedRunnable
{
    public final Http2Connection.Http2Reader reader;
    public final Http2Stream stream;
    
    public Http2ListenerTask(final Http2Connection.Http2Reader reader, final String s, final Object[] array, final Http2Stream stream) {
        super(s, array);
        this.reader = reader;
        this.stream = stream;
    }
    
    @Override
    public void execute() {
        try {
            this.reader.connection.listener.onStream(this.stream);
        }
        catch (IOException ex) {
            ConnectionLogger.instance.log(4, new StringBuilder("Http2Connection.Listener failure for ").append(this.reader.connection.connectionName).toString(), ex);
            try {
                this.stream.close(ErrorCode.PROTOCOL_ERROR);
            }
            catch (IOException ex2) {}
        }
    }
}
