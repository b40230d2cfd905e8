/*
 * Declares a nested holder class of public long, string, header-list, byte-array and string-map
 * fields; the map starts as an immutable empty map.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.android.volley.Header;

public interface mp {
    class a {
        public long a;
        public String a_3;
        public List<Header> a_4;
        public byte[] a_5;
        public long b;
        public long c;
        public long d;
        public Map<String, String> a_6 = Collections.emptyMap();
    }
}
