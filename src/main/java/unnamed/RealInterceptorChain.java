/*
 * Runs a request through a list of interceptors using one chain object per position.
 * proceedWithStreams hands the interceptor at index a new chain that points at index + 1, and that
 * interceptor's call to proceed recurses down the list until some interceptor returns a response.
 * When an HttpCodec is present, each chain's calls counter lets checks confirm that an interceptor
 * called proceed exactly once and kept the same host and port.
 */
package unnamed;

import java.util.List;

public final class RealInterceptorChain implements Interceptor.Chain {
    public final List<Interceptor> interceptors;
    public final RealConnection connection;
    public final StreamAllocation streamAllocation;
    public final HttpCodec httpCodec;
    public final EventListener eventListener;
    public final int index;
    public final Request request;
    public final Call call;
    public final int readTimeout;
    public final int writeTimeout;
    public final int connectTimeout;
    /**
     * Counts how often proceed was called on this chain. The chain that created this one reads it
     * after intercept returns.
     */
    public int calls;

    public RealInterceptorChain(List<Interceptor> interceptors, 
            StreamAllocation streamAllocation, HttpCodec httpCodec,
            RealConnection connection, int index, Request request, Call call, 
            EventListener eventListener, int connectTimeout,
            int readTimeout, int writeTimeout) {
                this.interceptors = interceptors;
                this.streamAllocation = streamAllocation;
                this.connection = connection;
                this.httpCodec = httpCodec;
                this.index = index;
                this.request = request;
                this.call = call;
                this.eventListener = eventListener;
                this.connectTimeout = connectTimeout;
                this.readTimeout = readTimeout;
                this.writeTimeout = writeTimeout;
            }
    public Response proceed(Request request) {
        return proceedWithStreams(request,
                this.streamAllocation, this.httpCodec, this.connection);
    }

    public Response proceedWithStreams(Request request,
            StreamAllocation streamAllocation, HttpCodec httpCodec, RealConnection connection) {
        // Calling proceed past the end of the list fails, so the last interceptor must return a
        // response without calling proceed.
        if(this.index >= this.interceptors.size()) {
            throw new AssertionError();
        }
        this.calls++;
        // Uses this chain's codec and connection, not the arguments. The interceptor at index - 1
        // is the one that received this chain, so it is named in the error.
        if(this.httpCodec != null && !this.connection
                .supportsUrl(request.url)) {
            throw new IllegalStateException(StringUtils.newStringBuilder("network interceptor ")
                    .append(interceptors.get(index - 1))
                    .append(" must retain the same host and port").toString());
        }
        if(this.httpCodec != null && this.calls > 1) {
            throw new IllegalStateException(StringUtils.newStringBuilder("network interceptor ")
                    .append(interceptors.get(index - 1))
                    .append(" must call proceed() exactly once").toString());
        }
        // The arguments, not this chain's fields, are passed on, so an interceptor can supply
        // different streams for the rest of the list.
        RealInterceptorChain next = new RealInterceptorChain(interceptors, 
                streamAllocation, httpCodec, connection, 
                index + 1, request, call, eventListener, connectTimeout, readTimeout, writeTimeout);
        Interceptor interceptor = interceptors.get(index);
        Response response = interceptor.intercept(next);

        // Skipped for the last interceptor, which is not expected to call proceed. With three
        // interceptors, index 1 is checked but index 2 is not.
        if (httpCodec != null && (index + 1) < interceptors.size()
                && next.calls != 1) {
            throw new IllegalStateException(
                    "network interceptor " + interceptor + " must call proceed() exactly once");
        }
        if (response == null) {
            throw new NullPointerException(
                    "interceptor " + interceptor + " returned null");
        }
        // A response with a null body is rejected as well as a null response, so callers can rely
        // on body being present.
        if (response.body == null) {
            throw new IllegalStateException(
                    "interceptor " + interceptor + " returned a response with no body");
        }
        return response;
    }
}
