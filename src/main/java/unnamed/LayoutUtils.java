package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Small static helpers for building strings, inflating list rows, removing fragments, clearing
 * calendar fields and placing values on charts.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    /**
     * A string builder that starts with the given text.
     */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * A string builder holding first followed by second.
     */
    public static StringBuilder concatBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    /**
     * first followed by second.
     */
    public static String concat(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    /**
     * Appends first and second to the builder and returns its text.
     */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Appends the value and the suffix to the builder and returns its text.
     */
    public static String appendValue(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /**
     * The expression followed by the divisor, for SQL such as "minute/15".
     */
    public static String appendDivisor(String expression, int divisor) {
        return new StringBuilder(expression).append(divisor).toString();
    }

    /**
     * Inflates a list row layout with the parent's context.
     */
    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    /**
     * Removes a fragment from its manager at once.
     */
    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commitNow();
    }

    /**
     * Sets field to the smallest value of minimumOf, then field2 to the smallest value of
     * minimumOf2; called with the same field twice, for example HOUR_OF_DAY and MINUTE, it clears
     * both.
     */
    public static void resetFields(Calendar calendar, int field, int minimumOf, int field2, int minimumOf2) {
        calendar.set(field, calendar.getActualMinimum(minimumOf));
        calendar.set(field2, calendar.getActualMinimum(minimumOf2));
    }

    /**
     * Vertical chart position of a value: maxValue maps to top and 0 to top + maxValue * pixelsPerUnit.
     */
    public static float calculateY(float maxValue, float value, float pixelsPerUnit, float top) {
        return (maxValue - value) * pixelsPerUnit + top;
    }

    /**
     * Logs an error whose message ends with the attempt number.
     */
    public static void logException(String message, int attempt, Exception exception) {
        MiBandageApp.logError(message + attempt, exception);
    }

    /**
     * Points the intent at the app's own component named by the suffix (for example
     * ".MiBandIntentService" in the given package) and returns the fragment's context to start it
     * with.
     */
    public static Context buildComponentName(Fragment fragment, StringBuilder builder, String suffix, Intent intent, String packageName) {
        intent.setClassName(packageName, builder.append(packageName).append(suffix).toString());
        return fragment.getContext();
    }

    /**
     * The builder's text followed by the parts, such as a folder, a separator and a name.
     */
    public static String joinPath(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Gives a pattern image of the touch testing page the bonded band, the settings and all stored
     * patterns, so it draws its own pattern on the common scale, and redraws it.
     */
    public static void applyPattern(TouchTestingFragment fragment, hu.selronia.mibandage.ui.TouchTestingImageView imageView,
                                    android.util.ArrayMap<String, String> patternValues) {
        imageView.setDataSources(fragment.touchStore, fragment.getSettings());
        imageView.loadPatterns(fragment.getSettings(), patternValues);
        imageView.invalidate();
    }

    /**
     * The value a fraction of the way from start to end, (end - start) * fraction + base, with base
     * the start value; the colour and sample interpolators step with it.
     */
    public static float lerp(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
