package unnamed;

import java.io.IOException;
import java.util.Map;

import com.android.volley.Request;

/**
 * Subclasses run one request, and a failure reaches the caller as IOException.
 */
public abstract class HttpRequestExecutor {

    /**
     * Executes the HTTP request for the network call
     */
    public abstract ResponseData execute(Request<?> request, Map<String, String> additionalHeaders) throws IOException;
}
