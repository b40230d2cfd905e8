package unnamed;

/** Configuration for a sampler */
public abstract class SamplingConfig {
  public static final SamplingConfig DEFAULT;

  static {
    String missing;
    // Boolean.FALSE is never null, so missing stays empty and no exception is thrown.
    if (Boolean.FALSE == null) {
      missing = " sampleToLocalSpanStore";
    } else {
      missing = "";
    }
    if (!missing.isEmpty()) {
      throw new IllegalStateException(CommonUtils.concat("Missing required properties:", missing));
    }
    // Built once when the class loads and shared by all users.
    DEFAULT = new SimpleSamplingConfig(false, null, null);
  }

  public abstract boolean isEnabled();

  /**
   * Returns the span store used by the sampler.
   */
  public abstract SpanStore getSpanStore();
}
