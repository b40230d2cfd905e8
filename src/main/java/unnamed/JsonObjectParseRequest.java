/*
 * Request that decodes a response body as one JSON object. It uses the charset from the headers,
 * falling back to utf-8, and pairs the object with a cache entry taken from the same response.
 */
package unnamed;

import com.android.volley.ParseError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectParseRequest extends JsonRequest<JSONObject> {

	// The request body is always sent as null; jsonRequest is not used.
	public JsonObjectParseRequest(int method, String url, JSONObject jsonRequest, Callbacks.ErrorListener<JSONObject> listener,
			Callbacks.SuccessListener errorListener) {
		super(method, url, null, listener, errorListener);
	}

	@Override
	public Callbacks<JSONObject> parseNetworkResponse(HttpResponseSnapshot response) {
		try {
			String str = new String(response.body, DateUtils2.charsetFrom(response.headers, "utf-8"));
			JSONObject json = new JSONObject(str);
			// The cache entry is built only after parsing succeeds; an encoding or JSON failure
			// returns a ParseError result instead of throwing.
			Cache.CacheEntry cacheEntry = DateUtils2.parseCacheHeaders(response);
			return new Callbacks<>(json, cacheEntry);
		}
		catch (UnsupportedEncodingException e) {
			return new Callbacks<>(new ParseError(e));
		}
		catch (JSONException e2) {
			return new Callbacks<>(new ParseError(e2));
		}
	}
}
