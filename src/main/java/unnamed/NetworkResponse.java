/*
 * An AutoValue type holds a finished request's URL, status code, retry policy, timeout, elapsed
 * time and header map. getHeader and getIntHeader read that map with fallbacks for missing names.
 * toBuilder copies every property into a NetworkResponseImpl.Builder and gives it a new HashMap of
 * the headers, so putHeader on the builder leaves this response's map unchanged.
 */
package unnamed;

import com.google.auto.value.AutoValue;

import java.util.HashMap;
import java.util.Map;

@AutoValue
public abstract class NetworkResponse {

    public final String getHeader(String header) {
        String value = getHeaders().get(header);
        // A missing header gives an empty string instead of null.
        if (value == null) {
            value =  "";
        }

        return value;
    }

    public final int getIntHeader(String header) {
        String value = getHeaders().get(header);
        if (value == null) {
            return 0;
        } else {
            // A missing header gives 0; a value that is not a number makes Integer.valueOf throw
            // NumberFormatException.
            return Integer.valueOf(value);
        }
    }

    public abstract RetryPolicy getRetryPolicy();

    public abstract String getUrl();

    public abstract long getElapsedMillis();

    public abstract Integer getStatusCode();

    public abstract long getTimeoutMillis();

    public abstract Map<String, String> getHeaders();

    @AutoValue.Builder
    public abstract static class NetworkResponseBuilder {

        public abstract Map<String, String> getHeaders();

        public final NetworkResponse.NetworkResponseBuilder putHeader(String name, String value) {
            getHeaders().put(name, value);
            return this;
        }

        public abstract NetworkResponse build();
    }

    public NetworkResponseBuilder toBuilder() {
        NetworkResponseImpl.Builder builder = new NetworkResponseImpl.Builder();
        builder.setUrl(getUrl());
        builder.statusCode = getStatusCode();
        builder.setRetryPolicy(getRetryPolicy());
        builder.setTimeoutMillis(getTimeoutMillis());
        builder.setElapsedMillis(getElapsedMillis());
        builder.headers = new HashMap<>(getHeaders());

        return builder;
    }
}
