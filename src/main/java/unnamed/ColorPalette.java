/*
 * Builds a table from fixed color names to the int values that ColorResolver.getColor returns for
 * the application's resources, and answers name lookups from it. The constructor resolves every
 * entry of the colors array first and then copies each name and value into colorIds. The static
 * getColorId creates the shared instance on its first call and afterwards only reads that map. The
 * application class's static instance must already be set when the first lookup runs, because the
 * constructor reads resources from it directly.
 */
package unnamed;

import android.content.res.Resources;

import androidx.collection.ArrayMap;

import hu.selronia.mibandage.MiBandageApp;

/**
 * Holds one fully resolved palette. The only path shown that creates it is getColorId, which keeps
 * the result in instance so that later calls reuse it.
 */
public final class ColorPalette {

    /**
     * The shared palette, created by the first getColorId call. It is public and non-final, so any
     * code that assigns it changes what later lookups see. If it is set back to null, the next
     * lookup builds and resolves a fresh palette.
     */
    public static ColorPalette instance;

    /**
     * Maps each entry name to the int held in ColorEntry.resId. It is filled once at the end of
     * the constructor, stores the values as boxed Integer, and getColorId reads from it.
     */
    public final ArrayMap<String, Integer> colorIds = new ArrayMap<>();

    /**
     * All palette entries in declaration order, each pairing a name with an already resolved
     * value. colorIds is derived from this array, so adding an entry here is enough to make its
     * name answerable by getColorId.
     */
    public final ColorEntry[] colors;

    /**
     * Resolves every color eagerly. Each new ColorEntry calls ColorResolver.getColor once, so
     * building the palette costs one call per entry even if only a single name is ever asked for.
     */
    public ColorPalette() {
        // Resources come from the application class's static instance rather than from a passed-in
        // Context. That instance must be non-null before the first lookup, or this line throws
        // NullPointerException and no palette is created.
        Resources resources = MiBandageApp.instance.getResources();
        // Each entry passes the resources, a numeric identifier and null to
        // ColorResolver.getColor, and stores the returned int under the quoted name. The quoted
        // names are the keys callers look up, so renaming one here breaks every caller that still
        // asks for the old name.
        colors = new ColorEntry[] {
                new ColorEntry("color_red_50", ColorResolver.getColor(resources, 2131099855, null)),
                new ColorEntry("color_red_100", ColorResolver.getColor(resources, 2131099853, null)),
                new ColorEntry("color_red_light", ColorResolver.getColor(resources, 2131099862, null)),
                new ColorEntry("color_red_primary", ColorResolver.getColor(resources, 2131099863, null)),
                new ColorEntry("color_red_dark", ColorResolver.getColor(resources, 2131099861, null)),
                new ColorEntry("color_red_a400", ColorResolver.getColor(resources, 2131099859, null)),
                new ColorEntry("color_pink_50", ColorResolver.getColor(resources, 2131099838, null)),
                new ColorEntry("color_pink_100", ColorResolver.getColor(resources, 2131099836, null)),
                new ColorEntry("color_pink_light", ColorResolver.getColor(resources, 2131099842, null)),
                new ColorEntry("color_pink_primary", ColorResolver.getColor(resources, 2131099843, null)),
                new ColorEntry("color_pink_dark", ColorResolver.getColor(resources, 2131099841, null)),
                new ColorEntry("color_pink_a400", ColorResolver.getColor(resources, 2131099839, null)),
                new ColorEntry("color_purple_50", ColorResolver.getColor(resources, 2131099845, null)),
                new ColorEntry("color_purple_100", ColorResolver.getColor(resources, 2131099844, null)),
                new ColorEntry("color_purple_light", ColorResolver.getColor(resources, 2131099851, null)),
                new ColorEntry("color_purple_primary", ColorResolver.getColor(resources, 2131099852, null)),
                new ColorEntry("color_purple_dark", ColorResolver.getColor(resources, 2131099850, null)),
                new ColorEntry("color_purple_a100", ColorResolver.getColor(resources, 2131099846, null)),
                new ColorEntry("color_purple_a400", ColorResolver.getColor(resources, 2131099848, null)),
                new ColorEntry("color_deep_purple_50", ColorResolver.getColor(resources, 2131099763, null)),
                new ColorEntry("color_deep_purple_100", ColorResolver.getColor(resources, 2131099762, null)),
                new ColorEntry("color_deep_purple_light", ColorResolver.getColor(resources, 2131099769, null)),
                new ColorEntry("color_deep_purple_primary", ColorResolver.getColor(resources, 2131099770, null)),
                new ColorEntry("color_deep_purple_dark", ColorResolver.getColor(resources, 2131099768, null)),
                new ColorEntry("color_deep_purple_a100", ColorResolver.getColor(resources, 2131099764, null)),
                new ColorEntry("color_deep_purple_a700", ColorResolver.getColor(resources, 2131099767, null)),
                new ColorEntry("color_indigo_50", ColorResolver.getColor(resources, 2131099793, null)),
                new ColorEntry("color_indigo_100", ColorResolver.getColor(resources, 2131099791, null)),
                new ColorEntry("color_indigo_light", ColorResolver.getColor(resources, 2131099799, null)),
                new ColorEntry("color_indigo_primary", ColorResolver.getColor(resources, 2131099800, null)),
                new ColorEntry("color_indigo_dark", ColorResolver.getColor(resources, 2131099798, null)),
                new ColorEntry("color_indigo_a400", ColorResolver.getColor(resources, 2131099796, null)),
                new ColorEntry("color_indigo_a700", ColorResolver.getColor(resources, 2131099797, null)),
                new ColorEntry("color_blue_50", ColorResolver.getColor(resources, 2131099719, null)),
                new ColorEntry("color_blue_100", ColorResolver.getColor(resources, 2131099717, null)),
                new ColorEntry("color_blue_light", ColorResolver.getColor(resources, 2131099735, null)),
                new ColorEntry("color_blue_primary", ColorResolver.getColor(resources, 2131099736, null)),
                new ColorEntry("color_blue_dark", ColorResolver.getColor(resources, 2131099724, null)),
                new ColorEntry("color_blue_a700", ColorResolver.getColor(resources, 2131099723, null)),
                new ColorEntry("color_light_blue_50", ColorResolver.getColor(resources, 2131099804, null)),
                new ColorEntry("color_light_blue_100", ColorResolver.getColor(resources, 2131099802, null)),
                new ColorEntry("color_light_blue_light", ColorResolver.getColor(resources, 2131099810, null)),
                new ColorEntry("color_light_blue_primary", ColorResolver.getColor(resources, 2131099811, null)),
                new ColorEntry("color_light_blue_dark", ColorResolver.getColor(resources, 2131099809, null)),
                new ColorEntry("color_light_blue_a700", ColorResolver.getColor(resources, 2131099808, null)),
                new ColorEntry("color_cyan_50", ColorResolver.getColor(resources, 2131099746, null)),
                new ColorEntry("color_cyan_100", ColorResolver.getColor(resources, 2131099745, null)),
                new ColorEntry("color_cyan_light", ColorResolver.getColor(resources, 2131099752, null)),
                new ColorEntry("color_cyan_primary", ColorResolver.getColor(resources, 2131099753, null)),
                new ColorEntry("color_cyan_dark", ColorResolver.getColor(resources, 2131099751, null)),
                new ColorEntry("color_cyan_a400", ColorResolver.getColor(resources, 2131099749, null)),
                new ColorEntry("color_cyan_a700", ColorResolver.getColor(resources, 2131099750, null)),
                new ColorEntry("color_teal_50", ColorResolver.getColor(resources, 2131099866, null)),
                new ColorEntry("color_teal_100", ColorResolver.getColor(resources, 2131099864, null)),
                new ColorEntry("color_teal_light", ColorResolver.getColor(resources, 2131099871, null)),
                new ColorEntry("color_teal_primary", ColorResolver.getColor(resources, 2131099872, null)),
                new ColorEntry("color_teal_dark", ColorResolver.getColor(resources, 2131099870, null)),
                new ColorEntry("color_teal_900", ColorResolver.getColor(resources, 2131099867, null)),
                new ColorEntry("color_teal_a400", ColorResolver.getColor(resources, 2131099868, null)),
                new ColorEntry("color_teal_a700", ColorResolver.getColor(resources, 2131099869, null)),
                new ColorEntry("color_green_50", ColorResolver.getColor(resources, 2131099785, null)),
                new ColorEntry("color_green_100", ColorResolver.getColor(resources, 2131099783, null)),
                new ColorEntry("color_green_light", ColorResolver.getColor(resources, 2131099789, null)),
                new ColorEntry("color_green_primary", ColorResolver.getColor(resources, 2131099790, null)),
                new ColorEntry("color_green_dark", ColorResolver.getColor(resources, 2131099788, null)),
                new ColorEntry("color_green_a400", ColorResolver.getColor(resources, 2131099786, null)),
                new ColorEntry("color_green_a700", ColorResolver.getColor(resources, 2131099787, null)),
                new ColorEntry("color_light_green_50", ColorResolver.getColor(resources, 2131099813, null)),
                new ColorEntry("color_light_green_100", ColorResolver.getColor(resources, 2131099812, null)),
                new ColorEntry("color_light_green_light", ColorResolver.getColor(resources, 2131099817, null)),
                new ColorEntry("color_light_green_primary", ColorResolver.getColor(resources, 2131099818, null)),
                new ColorEntry("color_light_green_dark", ColorResolver.getColor(resources, 2131099816, null)),
                new ColorEntry("color_light_green_a400", ColorResolver.getColor(resources, 2131099814, null)),
                new ColorEntry("color_light_green_a700", ColorResolver.getColor(resources, 2131099815, null)),
                new ColorEntry("color_lime_50", ColorResolver.getColor(resources, 2131099820, null)),
                new ColorEntry("color_lime_100", ColorResolver.getColor(resources, 2131099819, null)),
                new ColorEntry("color_lime_light", ColorResolver.getColor(resources, 2131099826, null)),
                new ColorEntry("color_lime_primary", ColorResolver.getColor(resources, 2131099827, null)),
                new ColorEntry("color_lime_dark", ColorResolver.getColor(resources, 2131099825, null)),
                new ColorEntry("color_lime_a400", ColorResolver.getColor(resources, 2131099823, null)),
                new ColorEntry("color_lime_a700", ColorResolver.getColor(resources, 2131099824, null)),
                new ColorEntry("color_yellow_50", ColorResolver.getColor(resources, 2131099875, null)),
                new ColorEntry("color_yellow_100", ColorResolver.getColor(resources, 2131099874, null)),
                new ColorEntry("color_yellow_light", ColorResolver.getColor(resources, 2131099879, null)),
                new ColorEntry("color_yellow_primary", ColorResolver.getColor(resources, 2131099880, null)),
                new ColorEntry("color_yellow_dark", ColorResolver.getColor(resources, 2131099878, null)),
                new ColorEntry("color_yellow_a700", ColorResolver.getColor(resources, 2131099877, null)),
                new ColorEntry("color_amber_50", ColorResolver.getColor(resources, 2131099708, null)),
                new ColorEntry("color_amber_100", ColorResolver.getColor(resources, 2131099707, null)),
                new ColorEntry("color_amber_light", ColorResolver.getColor(resources, 2131099714, null)),
                new ColorEntry("color_amber_primary", ColorResolver.getColor(resources, 2131099715, null)),
                new ColorEntry("color_amber_dark", ColorResolver.getColor(resources, 2131099713, null)),
                new ColorEntry("color_amber_a400", ColorResolver.getColor(resources, 2131099711, null)),
                new ColorEntry("color_amber_a700", ColorResolver.getColor(resources, 2131099712, null)),
                new ColorEntry("color_orange_50", ColorResolver.getColor(resources, 2131099830, null)),
                new ColorEntry("color_orange_100", ColorResolver.getColor(resources, 2131099828, null)),
                new ColorEntry("color_orange_light", ColorResolver.getColor(resources, 2131099834, null)),
                new ColorEntry("color_orange_primary", ColorResolver.getColor(resources, 2131099835, null)),
                new ColorEntry("color_orange_dark", ColorResolver.getColor(resources, 2131099833, null)),
                new ColorEntry("color_orange_a700", ColorResolver.getColor(resources, 2131099832, null)),
                new ColorEntry("color_deep_orange_50", ColorResolver.getColor(resources, 2131099756, null)),
                new ColorEntry("color_deep_orange_100", ColorResolver.getColor(resources, 2131099754, null)),
                new ColorEntry("color_deep_orange_light", ColorResolver.getColor(resources, 2131099760, null)),
                new ColorEntry("color_deep_orange_primary", ColorResolver.getColor(resources, 2131099761, null)),
                new ColorEntry("color_deep_orange_dark", ColorResolver.getColor(resources, 2131099759, null)),
                new ColorEntry("color_deep_orange_a400", ColorResolver.getColor(resources, 2131099757, null)),
                new ColorEntry("color_deep_orange_a700", ColorResolver.getColor(resources, 2131099758, null)),
                new ColorEntry("color_brown_50", ColorResolver.getColor(resources, 2131099740, null)),
                new ColorEntry("color_brown_100", ColorResolver.getColor(resources, 2131099737, null)),
                new ColorEntry("color_brown_200", ColorResolver.getColor(resources, 2131099738, null)),
                new ColorEntry("color_brown_light", ColorResolver.getColor(resources, 2131099743, null)),
                new ColorEntry("color_launcher_background", ColorResolver.getColor(resources, 2131099801, null)),
                new ColorEntry("color_brown_primary", ColorResolver.getColor(resources, 2131099744, null)),
                new ColorEntry("color_brown_dark", ColorResolver.getColor(resources, 2131099742, null)),
                new ColorEntry("color_brown_900", ColorResolver.getColor(resources, 2131099741, null)),
                new ColorEntry("color_blue_gray_50", ColorResolver.getColor(resources, 2131099728, null)),
                new ColorEntry("color_blue_gray_100", ColorResolver.getColor(resources, 2131099725, null)),
                new ColorEntry("color_blue_gray_200", ColorResolver.getColor(resources, 2131099726, null)),
                new ColorEntry("color_blue_gray_light", ColorResolver.getColor(resources, 2131099733, null)),
                new ColorEntry("color_blue_gray_400", ColorResolver.getColor(resources, 2131099727, null)),
                new ColorEntry("color_blue_gray_primary", ColorResolver.getColor(resources, 2131099734, null)),
                new ColorEntry("color_blue_gray_600", ColorResolver.getColor(resources, 2131099729, null)),
                new ColorEntry("color_blue_gray_dark", ColorResolver.getColor(resources, 2131099732, null)),
                new ColorEntry("color_blue_gray_800", ColorResolver.getColor(resources, 2131099730, null)),
                new ColorEntry("color_blue_gray_900", ColorResolver.getColor(resources, 2131099731, null)),
                new ColorEntry("color_white", ColorResolver.getColor(resources, 2131099873, null)),
                new ColorEntry("color_gray_50", ColorResolver.getColor(resources, 2131099774, null)),
                new ColorEntry("color_gray_100", ColorResolver.getColor(resources, 2131099771, null)),
                new ColorEntry("color_gray_200", ColorResolver.getColor(resources, 2131099772, null)),
                new ColorEntry("color_gray_light", ColorResolver.getColor(resources, 2131099781, null)),
                new ColorEntry("color_gray_400", ColorResolver.getColor(resources, 2131099773, null)),
                new ColorEntry("color_gray_primary", ColorResolver.getColor(resources, 2131099782, null)),
                new ColorEntry("color_gray_600", ColorResolver.getColor(resources, 2131099775, null)),
                new ColorEntry("color_gray_dark", ColorResolver.getColor(resources, 2131099780, null)),
                new ColorEntry("color_gray_800", ColorResolver.getColor(resources, 2131099776, null)),
                new ColorEntry("color_gray_850", ColorResolver.getColor(resources, 2131099777, null)),
                new ColorEntry("color_gray_900", ColorResolver.getColor(resources, 2131099778, null)),
                new ColorEntry("color_gray_950", ColorResolver.getColor(resources, 2131099976, null)),
                new ColorEntry("color_black", ColorResolver.getColor(resources, 2131099716, null)),
        };
        // The map is filled only after the whole array exists, so every name in colors becomes a
        // key, and colorIds ends with one key for each distinct name.
        int length = colors.length;
        // If a name appeared twice in the array, its later entry would win, because ArrayMap.put
        // replaces the earlier mapping for an equal key.
        for (int i = 0; i < length; i++) {
            ColorEntry entry = colors[i];
            // The int value is autoboxed to Integer here; the map stores the resolved value, not
            // the identifier that was passed to getColor.
            colorIds.put(entry.name, entry.resId);
        }
    }

    /**
     * Returns the value stored for name. The fallback handed to getOrDefault is null, and the int
     * return type unboxes whatever comes back, so this method never yields a default number.
     */
    public static int getColorId(String name) {
        // Lazy creation: no color is resolved until the first lookup, and later calls reuse the
        // same object for as long as instance stays non-null.
        if (instance == null) {
            instance = new ColorPalette();
        }
        // For example, getColorId("color_white") returns the int that getColor produced for that
        // entry during construction. getColorId("color_unknown"), or a null name, gets null from
        // the map, and unboxing it throws NullPointerException.
        return instance.colorIds.getOrDefault(name, null);
    }

    /**
     * Immutable pair that declares one palette entry. As a static nested class, it can be built
     * without an enclosing ColorPalette instance.
     */
    public static class ColorEntry {
        /**
         * Key under which the entry is stored in colorIds.
         */
        public final String name;
        /**
         * Despite the name, this holds whatever ColorResolver.getColor returned for the entry, not
         * the identifier passed to it; getColorId hands this value back.
         */
        public final int resId;
        /**
         * Stores both arguments as given with no checks; a null name would become a null key in
         * colorIds.
         */
        public ColorEntry(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }
    }

}
