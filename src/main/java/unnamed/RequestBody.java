package unnamed;

import java.nio.charset.Charset;

public abstract class RequestBody {
    /** Returns the Content-Type header for this body. */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo}.
     */
    public abstract long contentLength();

    /** Writes the content of this request to {@code sink}. */
    public abstract void writeTo(CacheSink sink);


    /** Returns a new request body that transmits {@code content}. */
    public static RequestBody create(MediaType contentType, String content) {
        // A null contentType keeps the default charset and produces a body with no media type.
        Charset charset = HttpUtil.DEFAULT_CHARSET;
        if (contentType != null) {
            try {
                String charsetName = contentType.charset;
                // Charset.forName throws IllegalArgumentException subtypes for illegal or
                // unsupported names. Those cases and a missing charset all fall back below.
                charset = charsetName != null ? Charset.forName(charsetName) : null;
            } catch (IllegalArgumentException e) {
                charset = null;
            }
            if (charset == null) {
                charset = HttpUtil.DEFAULT_CHARSET;
                // The fallback appends charset=utf-8 so the header names a charset for the encoded
                // bytes.
                contentType = MediaType.parse(contentType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        int byteCount = bytes.length;
        // Offset 0 with the full length always passes here. A null content throws at getBytes.
        HttpUtil.checkOffsetAndCount(bytes.length, 0, byteCount);
        return new ByteArrayRequestBody(contentType, byteCount, bytes, 0);
    }
}
