/*
 * Abstract HTTP response body whose subclasses supply the media type, length and byte source;
 * string() decodes the whole source as text and close() releases it.
 */
package unnamed;

import java.io.Closeable;
import java.nio.charset.Charset;

public abstract class ResponseBody implements Closeable {

    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract UpstreamSource source();

    /**
     * Reads the full body and closes the source in the finally block, even when reading throws.
     */
    public final String string() {
        UpstreamSource source = source();
        try {
            // Content-Type charset, or the default one if it is missing or unsupported
            MediaType contentType = contentType();
            Charset charset = HttpUtils.defaultCharset;
            if (contentType != null) {
                try {
                    String charsetName = contentType.charset;
                    if (charsetName != null) {
                        // Charset.forName throws IllegalArgumentException subclasses for illegal
                        // or unsupported names; they are caught below, leaving the default in
                        // place.
                        charset = Charset.forName(charsetName);
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            // HttpUtils.bomCharset gets both the source and the chosen charset, and its result
            // decides the decoding.
            return source.readString(HttpUtils.bomCharset(source, charset));
        } finally {
            HttpUtils.closeQuietly(source);
        }
    }

    @Override
    public void close() {
        HttpUtils.closeQuietly(source());
    }

}
