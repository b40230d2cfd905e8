package unnamed;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

/**
 * Reads colour resources.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    /**
     * The colour of a colour resource; a theme, when given, resolves theme attributes in colour
     * state lists.
     */
    public static int getColor(Resources resources, int colorId, Resources.Theme theme) {
        return ResourcesCompat.getColor(resources, colorId, theme);
    }
}
