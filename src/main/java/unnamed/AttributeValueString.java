/*
 * Wraps one string so it can act as a Named whose name is that string. Equality accepts any Named
 * with an equal name, and the hash is derived from the string's own hash.
 */
package unnamed;

public final class AttributeValueString extends Named {
  public final String value;

  public AttributeValueString(String value) {
    this.value = value;
  }

  @Override
  public String name() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Named) {
      Named that = (Named) o;
      return this.value.equals(that.name());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 1000003 ^ value.hashCode();
  }

  @Override
  public String toString() {
    return "AttributeValueString{"
        + "stringValue="
        + value
        + "}";
  }
}
