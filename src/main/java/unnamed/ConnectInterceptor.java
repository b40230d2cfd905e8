/*
 * Network-connecting step of the interceptor chain. It takes the chain's stream allocation and
 * finds a healthy connection, using the chain's timeouts plus the client's ping interval and retry
 * setting. It builds a codec on that connection and stores the codec in the allocation under the
 * pool lock. It then hands the request, allocation, codec and connection to the next step through
 * proceedWithStreams.
 */
package unnamed;

import java.io.IOException;
import java.util.Objects;

import okhttp3.internal.connection.RouteException;

public final class ConnectInterceptor implements Interceptor {
    public final HttpClient client;

    public ConnectInterceptor(HttpClient okHttpClient) {
        this.client = okHttpClient;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        Request request = realInterceptorChain.request;
        StreamAllocation streamAllocation = realInterceptorChain.streamAllocation;
        // Any method other than GET asks for the more thorough connection health check.
        boolean doExtensiveHealthChecks = !request.method.equals("GET");
        HttpClient httpClient = this.client;
        // The chain must carry a stream allocation; without one this fails at once with
        // NullPointerException.
        Objects.requireNonNull(streamAllocation);
        int connectTimeout = realInterceptorChain.connectTimeout;
        int readTimeout = realInterceptorChain.readTimeout;
        int writeTimeout = realInterceptorChain.writeTimeout;
        int pingInterval = httpClient.pingInterval;
        boolean retryOnConnectionFailure = httpClient.retryOnConnectionFailure;

        HttpCodec stream;
        try {
            stream = streamAllocation.findHealthyConnection(connectTimeout, readTimeout, writeTimeout, pingInterval, retryOnConnectionFailure, doExtensiveHealthChecks).newCodec(httpClient, chain, streamAllocation);
            // The codec is written while holding the allocation's connectionPool monitor.
            synchronized (streamAllocation.connectionPool) {
                streamAllocation.codec = stream;
            }
        } catch (IOException e) {
            // Connection failures leave this method as an unchecked RouteException, since
            // intercept declares no checked exceptions.
            throw new RouteException(e);
        }

        return realInterceptorChain.proceedWithStreams(request, streamAllocation, stream, streamAllocation.connection());
    }
}
