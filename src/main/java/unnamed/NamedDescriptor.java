package unnamed;

/**
 * Descriptor whose named variant exposes a name string.
 */
public abstract class NamedDescriptor {
  /**
   * Subtype for descriptors that carry a name string.
   */
  public abstract static class Named extends NamedDescriptor {
    public abstract String name();
  }
}
