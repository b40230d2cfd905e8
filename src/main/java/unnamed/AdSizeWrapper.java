/*
 * Wraps a Google Mobile Ads AdSize so it can be passed around and compared as a value. equals,
 * hashCode and toString all delegate to the wrapped size, and the named constants cover common
 * banner dimensions.
 */
package unnamed;

import com.google.android.gms.ads.AdSize;

@Deprecated
public final class AdSizeWrapper {
    /**
     * Smart banner ad size (width -1, height -2).
     */
    public static final AdSizeWrapper SMART_BANNER = new AdSizeWrapper(-1, -2);

    /**
     * Banner ad size (320x50).
     */
    public static final AdSizeWrapper BANNER = new AdSizeWrapper(320, 50);

    /**
     * Medium rectangle ad size (300x250).
     */
    public static final AdSizeWrapper MEDIUM_RECTANGLE = new AdSizeWrapper(300, 250);

    /**
     * Full-size banner ad size (468x60).
     */
    public static final AdSizeWrapper FULL_BANNER = new AdSizeWrapper(468, 60);

    /**
     * Leaderboard ad size (728x90).
     */
    public static final AdSizeWrapper LEADERBOARD = new AdSizeWrapper(728, 90);

    /**
     * Wide skyscraper ad size (160x600).
     */
    public static final AdSizeWrapper WIDE_SKYSCRAPER = new AdSizeWrapper(160, 600);

    /**
     * Set once in either constructor, and every member below reads it.
     */
    public final AdSize adSize;

    public AdSizeWrapper(final int width, final int height) {
        this.adSize = new AdSize(width, height);
    }

    public AdSizeWrapper(final AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    public final boolean equals(final Object object) {
        // instanceof is false for null and for other types, so both return false before adSize is
        // touched.
        if (!(object instanceof AdSizeWrapper)) {
            return false;
        }

        final AdSizeWrapper other = (AdSizeWrapper) object;
        // Equality comes from AdSize.equals, and hashCode below uses the same object, so equal
        // wrappers always hash alike.
        return adSize.equals(other.adSize);
    }

    @Override
    public final int hashCode() {
        return adSize.hashCode();
    }

    @Override
    public final String toString() {
        return adSize.toString();
    }
}
