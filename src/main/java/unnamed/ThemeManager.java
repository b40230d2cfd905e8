/*
 * Registry of app themes, each pairing a theme name with a style resource and a drawable resource.
 * The constructor indexes the light table and then the dark table into themeMap, and a lazily
 * created shared instance serves the static helpers. Those helpers read the "pref_theme" string,
 * which defaults to BEIGE_TEAL, and turn it into a ThemeName with valueOf. They then look the name
 * up in the map and either return the entry or set its style on a Context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.ArrayMap;

import java.util.Objects;

public final class ThemeManager {
    /**
     * Holds 50 entries, one per ThemeName; the two tables together cover every constant exactly
     * once, so a lookup by any valid name finds an entry.
     */
    public final ArrayMap<ThemeName, ThemeInfo> themeMap = new ArrayMap<>();

    /**
     * Light themes, 25 entries; here INDIGO_LIGHT_BLUE comes before LIGHT_BLUE_ORANGE, unlike the
     * enum, but lookups go by name and ignore this order.
     */
    public final ThemeInfo[] themes = {
            new ThemeInfo(ThemeName.BEIGE_TEAL, 2131886094, 2131231276),
            new ThemeInfo(ThemeName.BROWN_TEAL, 2131886106, 2131231287),
            new ThemeInfo(ThemeName.BLUE_GRAY_TEAL, 2131886099, 2131231282),
            new ThemeInfo(ThemeName.BLUE_GRAY_DARK_CYAN, 2131886098, 2131231281),
            new ThemeInfo(ThemeName.TEAL_AMBER, 2131886161, 2131231300),
            new ThemeInfo(ThemeName.GREEN_CYAN, 2131886120, 2131231291),
            new ThemeInfo(ThemeName.INDIGO_LIGHT_BLUE, 2131886121, 2131231292),
            new ThemeInfo(ThemeName.BLUE_AMBER, 2131886100, 2131231279),
            new ThemeInfo(ThemeName.LIGHT_BLUE_ORANGE, 2131886124, 2131231293),
            new ThemeInfo(ThemeName.DEEP_ORANGE_AMBER, 2131886114, 2131231289),
            new ThemeInfo(ThemeName.ORANGE_CYAN, 2131886135, 2131231294),
            new ThemeInfo(ThemeName.RED_DEEP_PURPLE, 2131886141, 2131231297),
            new ThemeInfo(ThemeName.PINK_DEEP_PURPLE, 2131886136, 2131231295),
            new ThemeInfo(ThemeName.SKY_OCEAN, 2131886144, 2131231298),
            new ThemeInfo(ThemeName.BLUE_GRAY_BEIGE, 2131886097, 2131231280),
            new ThemeInfo(ThemeName.BLUE_SHADES_DARK, 2131886101, 2131231283),
            new ThemeInfo(ThemeName.BLUE_SHADES_LIGHT, 2131886102, 2131231284),
            new ThemeInfo(ThemeName.FEATHER_EGG, 2131886117, 2131231290),
            new ThemeInfo(ThemeName.BROWN_SHADES_DARK, 2131886104, 2131231285),
            new ThemeInfo(ThemeName.BROWN_SHADES_LIGHT, 2131886105, 2131231286),
            new ThemeInfo(ThemeName.CHESTNUT_OLIVE, 2131886111, 2131231288),
            new ThemeInfo(ThemeName.PURPLE_BEIGE, 2131886138, 2131231296),
            new ThemeInfo(ThemeName.STRAWBERRY_LIME, 2131886152, 2131231299),
            new ThemeInfo(ThemeName.BLACK_CLOUD_TEAL, 2131886096, 2131231278),
            new ThemeInfo(ThemeName.BLACK_CHARCOAL_CYAN, 2131886095, 2131231277),
    };
    /**
     * Each dark entry shares its drawable resource with the light entry of the same base name and
     * differs only in style resource; for example, DARK_BEIGE_TEAL and BEIGE_TEAL both use
     * 2131231276.
     */
    public final ThemeInfo[] darkThemes = {
            new ThemeInfo(ThemeName.DARK_BEIGE_TEAL, 2131886196, 2131231276),
            new ThemeInfo(ThemeName.DARK_BROWN_TEAL, 2131886207, 2131231287),
            new ThemeInfo(ThemeName.DARK_BLUE_GRAY_TEAL, 2131886201, 2131231282),
            new ThemeInfo(ThemeName.DARK_BLUE_GRAY_DARK_CYAN, 2131886200, 2131231281),
            new ThemeInfo(ThemeName.DARK_TEAL_AMBER, 2131886220, 2131231300),
            new ThemeInfo(ThemeName.DARK_GREEN_CYAN, 2131886211, 2131231291),
            new ThemeInfo(ThemeName.DARK_INDIGO_LIGHT_BLUE, 2131886212, 2131231292),
            new ThemeInfo(ThemeName.DARK_BLUE_AMBER, 2131886202, 2131231279),
            new ThemeInfo(ThemeName.DARK_LIGHT_BLUE_ORANGE, 2131886213, 2131231293),
            new ThemeInfo(ThemeName.DARK_DEEP_ORANGE_AMBER, 2131886209, 2131231289),
            new ThemeInfo(ThemeName.DARK_ORANGE_CYAN, 2131886214, 2131231294),
            new ThemeInfo(ThemeName.DARK_RED_DEEP_PURPLE, 2131886217, 2131231297),
            new ThemeInfo(ThemeName.DARK_PINK_DEEP_PURPLE, 2131886215, 2131231295),
            new ThemeInfo(ThemeName.DARK_SKY_OCEAN, 2131886218, 2131231298),
            new ThemeInfo(ThemeName.DARK_BLUE_GRAY_BEIGE, 2131886199, 2131231280),
            new ThemeInfo(ThemeName.DARK_BLUE_SHADES_DARK, 2131886203, 2131231283),
            new ThemeInfo(ThemeName.DARK_BLUE_SHADES_LIGHT, 2131886204, 2131231284),
            new ThemeInfo(ThemeName.DARK_FEATHER_EGG, 2131886210, 2131231290),
            new ThemeInfo(ThemeName.DARK_BROWN_SHADES_DARK, 2131886205, 2131231285),
            new ThemeInfo(ThemeName.DARK_BROWN_SHADES_LIGHT, 2131886206, 2131231286),
            new ThemeInfo(ThemeName.DARK_CHESTNUT_OLIVE, 2131886208, 2131231288),
            new ThemeInfo(ThemeName.DARK_PURPLE_BEIGE, 2131886216, 2131231296),
            new ThemeInfo(ThemeName.DARK_STRAWBERRY_LIME, 2131886219, 2131231299),
            new ThemeInfo(ThemeName.DARK_BLACK_CLOUD_TEAL, 2131886198, 2131231278),
            new ThemeInfo(ThemeName.DARK_BLACK_CHARCOAL_CYAN, 2131886197, 2131231277),
    };

    /**
     * Set on the first getInstance call and reused after that; because it is public, outside code
     * can also assign it.
     */
    public static ThemeManager instance;

    public static ThemeInfo getThemeInfo(SharedPreferences preferences) {
        // Throws IllegalArgumentException from valueOf if the stored string is not a ThemeName
        // constant; unlike applyTheme, this only returns the entry and sets no theme.
        return getInstance().themeMap.get(ThemeName.valueOf(getThemeName(preferences)));
    }

    public static String getThemeName(SharedPreferences preferences) {
        // The key and default here must match applyThemeFromPreferences, which reads the same
        // setting through MiBandPreferences.
        return preferences.getString(
                "pref_theme",
                ThemeName.BEIGE_TEAL.name()
        );
    }

    public ThemeManager() {
        // Field initializers run before this body, so both arrays are filled when the loops read
        // them; the names in the two tables never overlap, so no put replaces an earlier one.
        for (ThemeInfo theme : this.themes) {
            themeMap.put(theme.name, theme);
        }
        for (ThemeInfo darkTheme : this.darkThemes) {
            themeMap.put(darkTheme.name, darkTheme);
        }
    }

    public static ThemeManager getInstance() {
        // The manager, and with it the map, is built only on the first call.
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public static int applyTheme(Context context, String themeName) {
        // An unknown name throws IllegalArgumentException here, and a null name throws
        // NullPointerException.
        ThemeName name = ThemeName.valueOf(themeName);
        int styleResId = getInstance().themeMap.get(name).styleRes;
        // The style id set here is also returned, e.g. 2131886094 for BEIGE_TEAL.
        context.setTheme(styleResId);
        return styleResId;
    }

    public static void applyThemeFromPreferences(Context context,
                                                 MiBandPreferences mibandPreferences) {
        // A null preferences object throws NullPointerException before any theme is applied.
        Objects.requireNonNull(mibandPreferences);
        applyTheme(context, mibandPreferences.getString(
                "pref_theme",
                ThemeName.BEIGE_TEAL.name()
        ));
    }

    /**
     * Light or dark kind attached to each ThemeName.
     */
    public enum ThemeType {
        LIGHT,
        DARK
    }

    /**
     * Every constant with the DARK_ prefix has type DARK and every other one has LIGHT; each light
     * name has a DARK_ counterpart, 25 of each.
     */
    public enum ThemeName {
        BEIGE_TEAL(ThemeType.LIGHT),
        BROWN_TEAL(ThemeType.LIGHT),
        BLUE_GRAY_TEAL(ThemeType.LIGHT),
        BLUE_GRAY_DARK_CYAN(ThemeType.LIGHT),
        TEAL_AMBER(ThemeType.LIGHT),
        GREEN_CYAN(ThemeType.LIGHT),
        LIGHT_BLUE_ORANGE(ThemeType.LIGHT),
        BLUE_AMBER(ThemeType.LIGHT),
        INDIGO_LIGHT_BLUE(ThemeType.LIGHT),
        DEEP_ORANGE_AMBER(ThemeType.LIGHT),
        ORANGE_CYAN(ThemeType.LIGHT),
        RED_DEEP_PURPLE(ThemeType.LIGHT),
        PINK_DEEP_PURPLE(ThemeType.LIGHT),
        SKY_OCEAN(ThemeType.LIGHT),
        BLUE_GRAY_BEIGE(ThemeType.LIGHT),
        BLUE_SHADES_DARK(ThemeType.LIGHT),
        BLUE_SHADES_LIGHT(ThemeType.LIGHT),
        FEATHER_EGG(ThemeType.LIGHT),
        BROWN_SHADES_DARK(ThemeType.LIGHT),
        BROWN_SHADES_LIGHT(ThemeType.LIGHT),
        CHESTNUT_OLIVE(ThemeType.LIGHT),
        PURPLE_BEIGE(ThemeType.LIGHT),
        STRAWBERRY_LIME(ThemeType.LIGHT),
        BLACK_CLOUD_TEAL(ThemeType.LIGHT),
        BLACK_CHARCOAL_CYAN(ThemeType.LIGHT),

        DARK_BEIGE_TEAL(ThemeType.DARK),
        DARK_BROWN_TEAL(ThemeType.DARK),
        DARK_BLUE_GRAY_TEAL(ThemeType.DARK),
        DARK_BLUE_GRAY_DARK_CYAN(ThemeType.DARK),
        DARK_TEAL_AMBER(ThemeType.DARK),
        DARK_GREEN_CYAN(ThemeType.DARK),
        DARK_LIGHT_BLUE_ORANGE(ThemeType.DARK),
        DARK_BLUE_AMBER(ThemeType.DARK),
        DARK_INDIGO_LIGHT_BLUE(ThemeType.DARK),
        DARK_DEEP_ORANGE_AMBER(ThemeType.DARK),
        DARK_ORANGE_CYAN(ThemeType.DARK),
        DARK_RED_DEEP_PURPLE(ThemeType.DARK),
        DARK_PINK_DEEP_PURPLE(ThemeType.DARK),
        DARK_SKY_OCEAN(ThemeType.DARK),
        DARK_BLUE_GRAY_BEIGE(ThemeType.DARK),
        DARK_BLUE_SHADES_DARK(ThemeType.DARK),
        DARK_BLUE_SHADES_LIGHT(ThemeType.DARK),
        DARK_FEATHER_EGG(ThemeType.DARK),
        DARK_BROWN_SHADES_DARK(ThemeType.DARK),
        DARK_BROWN_SHADES_LIGHT(ThemeType.DARK),
        DARK_CHESTNUT_OLIVE(ThemeType.DARK),
        DARK_PURPLE_BEIGE(ThemeType.DARK),
        DARK_STRAWBERRY_LIME(ThemeType.DARK),
        DARK_BLACK_CLOUD_TEAL(ThemeType.DARK),
        DARK_BLACK_CHARCOAL_CYAN(ThemeType.DARK);

        /**
         * Holds the light or dark kind given in the constant's declaration.
         */
        public final ThemeType miBandThemeType;

        ThemeName(ThemeType miBandThemeType) {

            this.miBandThemeType = miBandThemeType;
        }
    }

    /**
     * Table row with final fields: name is the map key, styleRes is what applyTheme passes to
     * setTheme, and drawableRes is stored alongside.
     */
    public static class ThemeInfo {
        public final ThemeName name;
        public final int styleRes;
        public final int drawableRes;

        public ThemeInfo(ThemeName name, int styleRes, int drawableRes) {
            this.name = name;
            this.styleRes = styleRes;
            this.drawableRes = drawableRes;
        }
    }
}
