/*
 * Reads nextRequestWaitMillis from a JSON object, accepting either a number or a numeric string.
 * Other fields are skipped, and parsing returns at the first match; a missing field raises
 * IOException. Closing the JsonReader in finally also closes the given Reader.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.Reader;

/** Wait time before the next request, as read from a JSON response. */
@AutoValue
public abstract class RetryInfo {
  public abstract long getNextRequestWaitMillis();

  public static RetryInfo parse(Reader content) throws IOException {
    JsonReader reader = new JsonReader(content);
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("nextRequestWaitMillis")) {
          long waitMillis;
          if (reader.peek() == JsonToken.STRING) {
            // A string that is not numeric throws NumberFormatException rather than IOException.
            waitMillis = Long.parseLong(reader.nextString());
          } else {
            waitMillis = reader.nextLong();
          }
          return new AutoValue_RetryInfo(waitMillis);
        } else {
          reader.skipValue();
        }
      }
      throw new IOException("Response is missing nextRequestWaitMillis field.");
    } finally {
      reader.close();
    }
  }
}
