/*
 * Holds one response: its status code, header list, content length and body stream. The
 * two-argument constructor describes a response without a body, with length -1 and a null stream.
 */
package unnamed;

import java.io.InputStream;
import java.util.List;

public final class ResponseData {
  public final int statusCode;
  public final List<Header> items;
  public final int contentLength;
  public final InputStream stream;
  
  public ResponseData(int statusCode, List<Header> items) {
    this.statusCode = statusCode;
    this.items = items;
    this.contentLength = -1;
    this.stream = null;
  }
  
  public ResponseData(int statusCode,
      List<Header> items,
      int contentLength,
      InputStream stream) {
    this.statusCode = statusCode;
    this.items = items;
    this.contentLength = contentLength;
    this.stream = stream;
  }
}
