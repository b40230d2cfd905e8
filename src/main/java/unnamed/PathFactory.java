package unnamed;

import android.graphics.Path;

/**
 * Builds a {@link android.graphics.Path} from two points.
 */
public abstract class PathFactory {

    /**
     * Implementations return a path from the start point to the end point, and the shape between
     * them is theirs to choose.
     */
    public abstract Path buildPath(final float startX, final float startY, final float endX,
                                   final float endY);
}
