/*
 * Holds one immutable pair of name and value strings with value equality. Two headers are equal
 * only when they are the same class and both fields match by TextUtils.equals, which treats two
 * nulls as equal.
 */
package unnamed;

import android.text.TextUtils;

public final class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            Header that = (Header) object;
            return !TextUtils.equals(this.name, that.name) ? false : TextUtils.equals(this.value, that.value);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Combines the field hashes as name hash times 31 plus value hash, so headers that are
        // equal also hash alike.
        return this.name.hashCode() * 31 + this.value.hashCode();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Header[name=");
        builder.append(this.name);
        builder.append(",value=");
        builder.append(this.value);
        builder.append("]");
        return builder.toString();
    }
}
