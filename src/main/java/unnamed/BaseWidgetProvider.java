/*
 * Builds and pushes the RemoteViews for every widget id in an update. Each id gets the small or
 * large layout, chosen by its minimum width. The subclass fills in content through drawContent.
 * applyTheme then tints the background shape and preview, sets the background alpha and shows or
 * hides the logo, using default shared preferences. The views then go to AppWidgetManager. The
 * prefs field is loaded at the start of onUpdate and set back to null at its end, so applyTheme
 * and any subclass code that reads prefs work only while onUpdate is running.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.preference.PreferenceManager;

import hu.selronia.mibandage.R;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Null outside onUpdate. applyTheme reads it without a check, so calling applyTheme at any
     * other time throws NullPointerException.
     */
    public SharedPreferences prefs;

    /**
     * Called once per widget id, before applyTheme, on the same RemoteViews. The boolean is the
     * isNarrowWidget result: true when the small layout was inflated.
     */
    public abstract void drawContent(final Context context, final AppWidgetManager appWidgetManager, final int n, final RemoteViews remoteViews, final boolean b);

    public abstract int getLargeLayoutId();

    public abstract int getSmallLayoutId();

    public void applyTheme(final Context context, final RemoteViews remoteViews) {
        // The foreground string tints the preview image and the background string tints the shape.
        // Both are passed unchanged to UiUtils.createTintedBitmap.
        final String s = this.prefs.getString("pref_theme_widget_foreground", "color_launcher_background");
        final String s2 = this.prefs.getString("pref_theme_widget_background", "color_gray_100");
        // b starts true and is lowered only when the logo preference is off and pref_premium is
        // on. With the logo off and premium off, b stays true and the logo is still shown.
        boolean b = true;
        final boolean logoVisibility = this.prefs.getBoolean("pref_theme_widget_logo_visibility", true);
        // The logo can only be hidden by premium users
        if (logoVisibility || this.prefs.getBoolean("pref_premium", false)) {
            b = logoVisibility;
        }
        // Only CIRCLE and ROUNDED are handled. Any other value leaves the background and preview
        // images as the layout defines them, while alpha and logo below are still applied.
        final String string = this.prefs.getString("pref_theme_widget_background_shape", "CIRCLE");
        final int transparency = this.prefs.getInt("pref_theme_widget_background_transparency", 75);
        if (string.equals("CIRCLE")) {
            remoteViews.setImageViewBitmap(R.id.widget_background_image, UiUtils.createTintedBitmap(context, R.drawable.widget_config_shape_circle, s2));
            if (b) {
                remoteViews.setImageViewBitmap(R.id.widget_preview, UiUtils.createTintedBitmap(context, R.drawable.widget_config_image_circle, s));
                remoteViews.setViewVisibility(R.id.widget_preview, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_preview, View.GONE);
            }
        } else if (string.equals("ROUNDED")) {
            remoteViews.setImageViewBitmap(R.id.widget_background_image, UiUtils.createTintedBitmap(context, R.drawable.widget_config_shape_rounded, s2));
            if (b) {
                remoteViews.setImageViewBitmap(R.id.widget_preview, UiUtils.createTintedBitmap(context, R.drawable.widget_config_image_rounded, s));
                remoteViews.setViewVisibility(R.id.widget_preview, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_preview, View.GONE);
            }
        }
        // Transparency is scaled as a percentage onto the 0–255 alpha range: the default 75 gives
        // Math.round(191.25) = 191, and 100 gives 255. A value of 0 also makes the view INVISIBLE,
        // which keeps its space in the layout, unlike GONE.
        if (transparency == 0) {
            remoteViews.setInt(R.id.widget_background_image, "setAlpha", 0);
            remoteViews.setViewVisibility(R.id.widget_background_image, View.INVISIBLE);
        }
        else {
            remoteViews.setInt(R.id.widget_background_image, "setAlpha", Math.round(transparency * 2.55f));
            remoteViews.setViewVisibility(R.id.widget_background_image, View.VISIBLE);
        }
        if (b) {
            remoteViews.setImageViewBitmap(R.id.widget_logo, UiUtils.drawableToBitmap(AppCompatResources.getDrawable(context, R.drawable.ic_mibandage_logo_vector_drawable)));
            remoteViews.setViewVisibility(R.id.widget_logo, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_logo, View.GONE);
        }
    }

    /**
     * These lifecycle callbacks do nothing; all drawing happens in onUpdate.
     */
    @Override
    public void onDeleted(final Context context, final int[] array) {
    }

    @Override
    public void onDisabled(final Context context) {
    }

    @Override
    public void onEnabled(final Context context) {
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] array) {
        // Loaded here so applyTheme, and any subclass code reading prefs, can use it for each
        // widget in the loop.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (final int n : array) {
            final boolean isNarrowWidget = isNarrowWidget(appWidgetManager, n);
            RemoteViews remoteViews;
            if (isNarrowWidget) {
                remoteViews = new RemoteViews(context.getPackageName(), this.getSmallLayoutId());
            }
            else {
                remoteViews = new RemoteViews(context.getPackageName(), this.getLargeLayoutId());
            }
            // Theme actions are recorded after the content actions. Where both set the same view,
            // the theme's setting is applied last.
            this.drawContent(context, appWidgetManager, n, remoteViews, isNarrowWidget);
            this.applyTheme(context, remoteViews);
            appWidgetManager.updateAppWidget(n, remoteViews);
        }
        // Cleared after the loop, so prefs holds no preferences object between update broadcasts.
        this.prefs = null;
        super.onUpdate(context, appWidgetManager, array);
    }

    /**
     * Reads the host-reported appWidgetMinWidth option. A missing or zero value (Bundle.getInt
     * returns 0 when absent) falls back to the provider info's minWidth, or to 52 when there is no
     * info. Widths under 62 count as narrow: with no option and no info, 52 < 62 gives true, while
     * an option width of 110 gives false.
     */
    public static boolean isNarrowWidget(final AppWidgetManager appWidgetManager, final int n) {
        int n2;
        if ((n2 = appWidgetManager.getAppWidgetOptions(n).getInt("appWidgetMinWidth")) == 0) {
            final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(n);
            if (appWidgetInfo != null) {
                n2 = appWidgetInfo.minWidth;
            }
            else {
                n2 = 52;
            }
        }
        return n2 < 62;
    }
}
