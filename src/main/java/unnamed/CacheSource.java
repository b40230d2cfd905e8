package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Source} that reads from an upstream source and copies every
 * byte read into a cache sink.
 */
public class CacheSource implements Source {

	public final Exchange exchange;
	public final CacheSink cacheSink;
	public final UpstreamSource upstream;

	/**
	 * closed ensures that only one of exchange.abort() and cacheSink.close() is called, and only
	 * once.
	 */
	public boolean closed;

	public CacheSource(Call call, UpstreamSource upstream, Exchange exchange, CacheSink cacheSink) {
		super();
		this.upstream = upstream;
		this.exchange = exchange;
		this.cacheSink = cacheSink;
	}

	@Override
	public long read(DataBuffer sink, long byteCount) throws IOException {
		long bytesRead;
		try {
			bytesRead = upstream.read(sink, byteCount);
		} catch (IOException e) {
			if (!closed) {
				closed = true;
				exchange.abort();
			}
			throw e;
		}

		if (bytesRead == -1L) {
			if (!closed) {
				closed = true;
				cacheSink.close();
			}
			return -1;
		}

		// Keep a copy of the data we're reading so it can be written to the cache sink.
		sink.copyTo(cacheSink.buffer(), sink.size - bytesRead, bytesRead);
		cacheSink.emitCompleteSegments();

		return bytesRead;
	}

	@Override public Timeout timeout() {
		return upstream.timeout();
	}

	@Override public void close() {
		// If draining to the end takes more than 100 ms, the exchange is aborted instead of the
		// cache sink being closed. Upstream is closed in either case.
		if (!closed && !SourceUtils.drain(this, 100, TimeUnit.MILLISECONDS)) {
			closed = true;
			exchange.abort();
		}
		upstream.close();
	}
}
