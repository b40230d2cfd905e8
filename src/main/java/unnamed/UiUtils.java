package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ToggleButton;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.HandlerCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.api.services.drive.Drive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

/**
 * Static helpers shared by the screens, widgets and services: unit and date conversions, the next
 * times of alarms and reminders, theme colours, tinted drawables and bitmaps, and the weather
 * refresh entry point.
 */
public final class UiUtils {

    private UiUtils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Units

    /**
     * Density-independent pixels to pixels, with the system display metrics, so it also works
     * without a Context.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Metres to feet.
     */
    public static float toImperialDistance(long meters) {
        return meters * 3.2808399f;
    }

    /**
     * Metres to miles.
     */
    public static float toMiles(long meters) {
        return meters / 1609.344f;
    }

    // ---------------------------------------------------------------------------------------------
    // Dates and times

    /**
     * A time of day, given as milliseconds since midnight (as the time pickers return it), placed
     * on today's date in the local time zone. A duration under a day gives the same clock value,
     * so it formats as hours, minutes and seconds.
     */
    public static Date toDate(long timeOfDay) {
        Calendar calendar = GregorianCalendar.getInstance();
        setTimeOfDay(calendar, timeOfDay);
        return calendar.getTime();
    }

    /**
     * The time of a timestamp in the user's 12 or 24 hour format, for example "07:30" or
     * "7:30 AM".
     */
    public static String formatTime(Context context, long timeInMillis) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(timeInMillis));
    }

    /**
     * Date and time of a timestamp in the user's locale and 12 or 24 hour format.
     */
    public static String formatDateTime(Context context, long timeInMillis) {
        return DateUtils.formatDateTime(context, timeInMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * The seven short weekday names in the order of the locale's week, for example Monday first.
     */
    public static String[] getDayNames() {
        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDayOfWeek = GregorianCalendar.getInstance().getFirstDayOfWeek();
        String[] names = new String[7];
        for (int i = 0; i < 7; i++) {
            // Calendar weekdays run from SUNDAY (1) to SATURDAY (7).
            names[i] = shortWeekdays[(firstDayOfWeek - 1 + i) % 7 + 1];
        }
        return names;
    }

    /**
     * The short name of the calendar's weekday, for example "Mon".
     */
    public static String getShortDayName(Calendar calendar) {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
    }

    /**
     * How many units of the calendar field (for example WEEK_OF_YEAR or DAY_OF_MONTH) the range
     * from start to end touches, both ends included. A month from its first to its last
     * millisecond touches 28 to 31 days and 4 to 6 weeks.
     */
    public static int countUnits(long start, long end, int field) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(start);
        // Start at the beginning of the unit that holds start.
        switch (field) {
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                if (calendar.getTimeInMillis() > start) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                }
                startOfDay(calendar);
                break;
            case Calendar.MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startOfDay(calendar);
                break;
            case Calendar.YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                startOfDay(calendar);
                break;
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
                startOfDay(calendar);
                break;
            default:
                break;
        }
        int count = 0;
        while (calendar.getTimeInMillis() <= end) {
            count++;
            calendar.add(field, 1);
        }
        return count;
    }

    /**
     * Next time a time alarm rings, from now. The alarm's time is a time of day. With no weekday
     * set it rings once, today if the time is still ahead, else tomorrow.
     */
    public static long getNextAlarmTime(TimeAlarmEntry alarm) {
        boolean[] days = {alarm.isDaySunday(), alarm.isDayMonday(), alarm.isDayTuesday(),
                alarm.isDayWednesday(), alarm.isDayThursday(), alarm.isDayFriday(), alarm.isDaySaturday()};
        return nextWeekdayTime(GregorianCalendar.getInstance(), alarm.getTime(), days, true);
    }

    /**
     * Next time a reminder is due, measured from now (a null now means the current time), or -1
     * when it has no time left. ONCE and CALENDAR reminders hold timestamps: the start counts while
     * it is ahead, and a CUSTOM one also while its end is ahead. WEEKLY reminders hold times of day
     * and fall on their set weekdays. YEARLY reminders come back on the start's date every year.
     */
    public static long getNextTime(TimeReminderEntry entry, Calendar now) {
        Calendar current = now != null ? (Calendar) now.clone() : GregorianCalendar.getInstance();
        long nowMillis = current.getTimeInMillis();
        switch (entry.getType()) {
            case ONCE:
            case CALENDAR:
                if (entry.getTimeStart() >= nowMillis) {
                    return entry.getTimeStart();
                }
                if (entry.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM && entry.getTimeEnd() > nowMillis) {
                    return entry.getTimeStart();
                }
                return -1L;
            case WEEKLY: {
                boolean[] days = {entry.isDaySunday(), entry.isDayMonday(), entry.isDayTuesday(),
                        entry.isDayWednesday(), entry.isDayThursday(), entry.isDayFriday(), entry.isDaySaturday()};
                return nextWeekdayTime(current, entry.getTimeStart(), days, false);
            }
            case YEARLY: {
                Calendar next = (Calendar) current.clone();
                next.setTimeInMillis(entry.getTimeStart());
                next.set(Calendar.YEAR, current.get(Calendar.YEAR));
                if (next.getTimeInMillis() < nowMillis) {
                    next.add(Calendar.YEAR, 1);
                }
                return next.getTimeInMillis();
            }
            default:
                return -1L;
        }
    }

    /**
     * Start and end of a WEEKLY reminder's next occurrence, or -1 for both when no weekday is set.
     * Without a custom range the end is the start; a custom range ends at its end time of day on
     * the same day, or on the next day when that is not after the start.
     */
    public static long[] getWeeklyTimeRange(TimeReminderEntry entry) {
        long start = getNextTime(entry, null);
        if (start == -1L) {
            return new long[]{-1L, -1L};
        }
        long length = entry.getTimeEnd() - entry.getTimeStart();
        if (length <= 0 && entry.getRepeat() == TimeReminderEntry.RepeatMode.CUSTOM) {
            length += DateUtils.DAY_IN_MILLIS;
        }
        return new long[]{start, start + length};
    }

    /**
     * Start and end of a do-not-disturb window's next occurrence (the one running now counts from
     * its next start), or -1 for both when no weekday is set. A window whose end is not after its
     * start ends on the next day.
     */
    public static long[] getNextTriggerTimes(TimeDndEntry entry) {
        boolean[] days = {entry.getDaySunday(), entry.getDayMonday(), entry.getDayTuesday(),
                entry.getDayWednesday(), entry.getDayThursday(), entry.getDayFriday(), entry.getDaySaturday()};
        long start = nextWeekdayTime(GregorianCalendar.getInstance(), entry.getTimeStart(), days, false);
        if (start == -1L) {
            return new long[]{-1L, -1L};
        }
        long length = entry.getTimeEnd() - entry.getTimeStart();
        if (length <= 0) {
            length += DateUtils.DAY_IN_MILLIS;
        }
        return new long[]{start, start + length};
    }

    /**
     * Next moment at timeOfDay on one of the flagged weekdays (index 0 is Sunday), not before now.
     * With no day flagged, anyOnce decides: true gives the next moment on any day, false gives -1.
     */
    private static long nextWeekdayTime(Calendar now, long timeOfDay, boolean[] days, boolean anyOnce) {
        boolean anyDay = false;
        for (boolean day : days) {
            anyDay |= day;
        }
        if (!anyDay && !anyOnce) {
            return -1L;
        }
        Calendar next = (Calendar) now.clone();
        setTimeOfDay(next, timeOfDay);
        for (int i = 0; i < 8; i++) {
            if (next.getTimeInMillis() >= now.getTimeInMillis()
                    && (!anyDay || days[next.get(Calendar.DAY_OF_WEEK) - 1])) {
                return next.getTimeInMillis();
            }
            next.add(Calendar.DATE, 1);
        }
        return -1L;
    }

    /**
     * Sets the clock fields to a time of day given in milliseconds since midnight; the fields are
     * set one by one, so days with a daylight saving change keep the wall clock time.
     */
    private static void setTimeOfDay(Calendar calendar, long timeOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, (int) (timeOfDay / DateUtils.HOUR_IN_MILLIS));
        calendar.set(Calendar.MINUTE, (int) (timeOfDay % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS));
        calendar.set(Calendar.SECOND, (int) (timeOfDay % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS));
        calendar.set(Calendar.MILLISECOND, (int) (timeOfDay % DateUtils.SECOND_IN_MILLIS));
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Theme colours

    /**
     * The theme's accent colour. Contexts without the app theme, such as services, fall back to
     * the platform accent.
     */
    public static int getAccentColor(Context context) {
        return MaterialColors.getColor(context, R.attr.colorAccent,
                resolveColor(context, android.R.attr.colorAccent));
    }

    /**
     * The theme's primary colour.
     */
    public static int getPrimaryColor(Context context) {
        return MaterialColors.getColor(context, R.attr.colorPrimary,
                resolveColor(context, android.R.attr.colorPrimary));
    }

    /**
     * Colour of chart grid and divider lines: the theme's normal control colour.
     */
    public static int getGridColor(Context context) {
        // a colour state list: MaterialColors would read its file's reference as the colour
        return resolveColor(context, R.attr.colorControlNormal);
    }

    /**
     * Colour of highlighted chart areas: the theme's control highlight colour.
     */
    public static int getHighlightColor(Context context) {
        return MaterialColors.getColor(context, R.attr.colorControlHighlight,
                resolveColor(context, android.R.attr.colorControlHighlight));
    }

    /**
     * Colour of chart labels: the theme's secondary text colour.
     */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorSecondary);
    }

    /**
     * Window background for the stored theme when no background colour was picked: a light grey
     * for light themes and a near black for dark ones, as the theme settings offer them.
     */
    public static int getWindowBackgroundColor(Activity activity, SharedPreferences preferences) {
        ThemeManager.ThemeInfo themeInfo = ThemeManager.getThemeInfo(preferences);
        return ColorPalette.getColorId(themeInfo.name.miBandThemeType == ThemeManager.ThemeType.DARK
                ? "color_gray_950" : "color_blue_gray_50");
    }

    /**
     * The window background colour the theme settings show: the picked palette colour, else the
     * stored theme's default (as ThemeAwareBaseActivity applies it).
     */
    public static int getThemeTint(Context context, SharedPreferences preferences) {
        final String colorName = preferences.getString("pref_theme_window_background", null);
        if (colorName != null) {
            return ColorPalette.getColorId(colorName);
        }
        return ColorPalette.getColorId(ThemeManager.getThemeInfo(preferences).name.miBandThemeType
                == ThemeManager.ThemeType.DARK ? "color_gray_950" : "color_blue_gray_50");
    }

    /**
     * Colour of switched-off controls: the theme's disabled text colour.
     */
    public static int resolveDisabledColor(Context context) {
        return resolveColor(context, android.R.attr.textColorTertiary);
    }

    /**
     * The platform's medium animation time in milliseconds.
     */
    public static int getAnimationDuration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Reveals root in a circle growing from (x, y) over duration ms; source is the view the
     * reveal starts from, kept visible meanwhile.
     */
    public static void startRevealAnimation(Context context, View source, View root, int x, int y,
                                            int duration) {
        if (!root.isAttachedToWindow()) {
            return;
        }
        final float radius = (float) Math.hypot(Math.max(x, root.getWidth() - x),
                Math.max(y, root.getHeight() - y));
        source.setVisibility(View.VISIBLE);
        android.view.ViewAnimationUtils.createCircularReveal(root, x, y, 0, radius)
                .setDuration(duration).start();
    }

    /**
     * A colour attribute of the context's theme, resolving colour state lists to their default
     * colour. 0 when the theme does not define it.
     */
    private static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            ColorStateList list = AppCompatResources.getColorStateList(context, value.resourceId);
            return list != null ? list.getDefaultColor() : 0;
        }
        return value.data;
    }

    // ---------------------------------------------------------------------------------------------
    // Drawables and bitmaps

    /**
     * Draws a drawable into a new bitmap of its intrinsic size (1 px for drawables without one). A
     * bitmap drawable gives its own bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A drawable resource as a bitmap tinted with a palette colour named like "color_red_500",
     * for remote views, which cannot tint.
     */
    public static Bitmap createTintedBitmap(Context context, int drawableId, String colorName) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTint(drawable, ColorPalette.getColorId(colorName));
        return drawableToBitmap(drawable);
    }

    /**
     * Background of the weekday toggles: a filled accent circle when checked, an outlined one
     * otherwise.
     */
    public static Drawable getToggleBackground(Context context) {
        int accent = getAccentColor(context);
        int stroke = (int) dpToPx(1f);

        GradientDrawable checked = new GradientDrawable();
        checked.setShape(GradientDrawable.OVAL);
        checked.setColor(accent);

        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setShape(GradientDrawable.OVAL);
        unchecked.setColor(0);
        unchecked.setStroke(stroke, getGridColor(context));

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_checked}, checked);
        background.addState(new int[0], unchecked);
        return background;
    }

    /**
     * Shows a toggle button as an icon alone: the icon is its background, in the accent colour
     * while checked and in the grid colour otherwise.
     */
    public static void setToggleDrawable(ToggleButton toggleButton, int drawableId) {
        Context context = toggleButton.getContext();
        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableId).mutate());
        DrawableCompat.setTintList(icon, new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{getAccentColor(context), getGridColor(context)}));
        toggleButton.setText(null);
        toggleButton.setTextOn(null);
        toggleButton.setTextOff(null);
        toggleButton.setBackground(icon);
    }

    /**
     * A drawable showing the first resource while its view is selected and the second otherwise.
     */
    public static Drawable createStateDrawable(Context context, int selectedDrawableId, int defaultDrawableId) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected},
                AppCompatResources.getDrawable(context, selectedDrawableId));
        drawable.addState(new int[0], AppCompatResources.getDrawable(context, defaultDrawableId));
        return drawable;
    }

    /**
     * Gives a list card the background colour of the current theme's surface.
     */
    public static void styleCard(Context context, MaterialCardView card) {
        card.setCardBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface,
                resolveColor(context, android.R.attr.colorBackground)));
    }

    // ---------------------------------------------------------------------------------------------
    // Views

    /**
     * Builds the animation that slides a dialog window's decor view up from the bottom of the
     * display. The caller starts it once the window is laid out.
     */
    public static ObjectAnimator createDialogAnimator(Display display, View decorView) {
        Point size = new Point();
        display.getSize(size);
        ObjectAnimator animator = ObjectAnimator.ofFloat(decorView, View.TRANSLATION_Y, size.y / 4f, 0f);
        animator.setDuration(decorView.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Lets a small view, such as a switch in a list row, also react to touches up to 12 dp around
     * it, through a touch delegate on its parent.
     */
    public static void expandTouchArea(final View view) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                int extra = (int) dpToPx(12f);
                area.inset(-extra, -extra);
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }

    /**
     * The bottom sheet behavior of the nearest parent laid out in a CoordinatorLayout with one,
     * or null.
     */
    public static BottomSheetBehavior findBottomSheetBehavior(View view) {
        ViewParent parent = view.getParent();
        View current = view;
        while (current != null) {
            ViewGroup.LayoutParams params = current.getLayoutParams();
            if (params instanceof CoordinatorLayout.LayoutParams
                    && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof BottomSheetBehavior) {
                return (BottomSheetBehavior) ((CoordinatorLayout.LayoutParams) params).getBehavior();
            }
            current = parent instanceof View ? (View) parent : null;
            parent = current != null ? current.getParent() : null;
        }
        return null;
    }

    /**
     * Drops the click listeners of a view tree, so a destroyed dialog's views hold no reference to
     * its fragment.
     */
    public static void unbind(View view) {
        if (view == null) {
            return;
        }
        if (view.hasOnClickListeners()) {
            view.setOnClickListener(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbind(group.getChildAt(i));
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a missing list item view, as a view holder needs one.
     */
    public static void prepareItemView(View itemView) {
        if (itemView == null) {
            throw new IllegalArgumentException("itemView may not be null");
        }
    }

    /**
     * Throws IllegalArgumentException unless the context's theme is an AppCompat theme, which the
     * app's widgets need.
     */
    public static void applyDefaults(Context context) {
        ThemeEnforcement.checkAppCompatTheme(context);
    }

    /**
     * Throws IllegalArgumentException unless the context's theme is a Material Components theme,
     * which the Material widgets need.
     */
    public static void applyStyles(Context context) {
        ThemeEnforcement.checkMaterialTheme(context);
    }

    // ---------------------------------------------------------------------------------------------
    // Threads, preconditions and transport

    /**
     * A handler whose messages are not held back by synchronization barriers.
     */
    public static Handler createHandler(Looper looper) {
        return HandlerCompat.createAsync(looper);
    }

    /**
     * Throws IllegalArgumentException when value is negative, naming it; returns it otherwise.
     */
    public static int checkNonnegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }

    /**
     * The HTTP transport for the Google Drive client.
     */
    public static HttpTransport newHttpTransport() {
        return new NetHttpTransport();
    }

    /**
     * Points the Drive client at the Drive server set in "pref_backup_cloud_server" ("host:port"),
     * such as the local replacement in stubs/drive, when one is set. Google's token service in Play
     * services is a sign-in service not rebuilt here: toward that server each request carries the
     * credential's selected account name as its bearer token instead of a token fetched for it.
     */
    public static void applyDriveServer(Drive.Builder builder) {
        final String server = PrefsHelper.getDefaultSharedPreferences(MiBandageApp.getInstance())
                .getString("pref_backup_cloud_server", null);
        if (server != null) {
            builder.setRootUrl("http://" + server + "/");
            final GoogleAccountCredential credential = (GoogleAccountCredential) builder.getHttpRequestInitializer();
            builder.setHttpRequestInitializer(request -> {
                if (credential.getSelectedAccountName() == null) {
                    throw new IOException("No Google account selected for " + server);
                }
                request.getHeaders().setAuthorization("Bearer " + credential.getSelectedAccountName());
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Byte signatures of firmware and resource files

    /**
     * Whether data begins with the signature.
     */
    public static boolean startsWith(byte[] data, byte[] signature) {
        return matchesAt(data, signature, 0);
    }

    /**
     * Whether the signature stands in data at exactly the given offset.
     */
    public static boolean matchesAt(byte[] data, byte[] signature, int offset) {
        if (offset < 0 || data.length < offset + signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (data[offset + i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the signature starts somewhere in data at an offset from 0 up to maxOffset.
     */
    public static boolean hasSignatureWithin(byte[] data, byte[] signature, int maxOffset) {
        for (int offset = 0; offset <= maxOffset; offset++) {
            if (matchesAt(data, signature, offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the text, in ASCII, occurs anywhere in data, such as a model name in a firmware.
     */
    public static boolean containsString(byte[] data, String text) {
        byte[] signature = text.getBytes(StandardCharsets.US_ASCII);
        return hasSignatureWithin(data, signature, data.length - signature.length);
    }

    // ---------------------------------------------------------------------------------------------
    // Weather

    /**
     * Starts a weather download from the chosen provider: by the stored city, or by the stored
     * coordinates when the weather follows the current location. showMessage makes the provider
     * send the weather message when it is done.
     */
    public static void refreshWeather(Context context, MiBandPreferences settings, boolean showMessage) {
        double latitude = Double.MAX_VALUE;
        double longitude = Double.MAX_VALUE;
        if (settings.getWeatherCurrentLocation()) {
            latitude = settings.getWeatherLatitude();
            longitude = settings.getWeatherLongitude();
        }
        String cityName = settings.getWeatherCityName();
        long cityId = settings.getWeatherCityId();
        TemperatureUnit unit = settings.getWeatherUnit();
        switch (settings.getWeatherProvider()) {
            case "DARK_SKY":
                // Dark Sky works with coordinates only.
                new DarkSkyWeatherFetcher(showMessage).requestForecast(context,
                        settings.getWeatherLatitude(), settings.getWeatherLongitude(), unit);
                break;
            case "ACCU_WEATHER":
                // Without a known city key the location is looked up first; that reply requests
                // the current conditions.
                new AccuWeatherResponseHandler(showMessage).requestWeather(context,
                        cityId != 0 ? AccuWeatherResponseHandler.AccuWeatherEndpoint.CURRENT
                                : AccuWeatherResponseHandler.AccuWeatherEndpoint.LOCATION,
                        cityName, cityId, latitude, longitude, unit);
                break;
            default:
                new WeatherFetcher(showMessage).fetchWeather(context, WeatherEntry.EntryType.CURRENT,
                        cityName, cityId, latitude, longitude, unit);
                break;
        }
    }

    /**
     * Whether a location is farther than minDistance metres from the stored weather location, or
     * no location is stored yet. The distance in whole metres goes to distanceOut[0] when given.
     */
    public static boolean isLocationChanged(Context context, Location location, long minDistance, long[] distanceOut) {
        MiBandPreferences settings = MiBandageApp.getSettings();
        float storedLatitude = settings.getWeatherLatitude();
        float storedLongitude = settings.getWeatherLongitude();
        if (storedLatitude == 0f && storedLongitude == 0f) {
            return true;
        }
        float[] results = new float[1];
        Location.distanceBetween(storedLatitude, storedLongitude, location.getLatitude(), location.getLongitude(), results);
        if (distanceOut != null && distanceOut.length > 0) {
            distanceOut[0] = (long) results[0];
        }
        return results[0] > minDistance;
    }

    /**
     * Moves the weather to new coordinates: they are stored, the city of the old place is
     * forgotten, and the weather is downloaded for the new place, which names the new city.
     */
    public static void updateWeatherLocation(Context context, MiBandPreferences settings, double latitude, double longitude, boolean showMessage) {
        settings.setFloat("pref_weather_latitude", (float) latitude);
        settings.setFloat("pref_weather_longitude", (float) longitude);
        settings.removeKeys("pref_weather_city_name", "pref_weather_city_id");
        refreshWeather(context, settings, showMessage);
    }

    /**
     * Dims a screen's content while a band job runs over it (busy) and gives it its full look back
     * afterwards; the caller disables the navigation for the same time.
     */
    public static void setViewShown(View view, boolean busy) {
        if (view == null) {
            return;
        }
        view.setAlpha(busy ? 0.38F : 1.0F);
        view.setEnabled(!busy);
    }

    /**
     * Reveals a tab's content from the navigation item that opened it: a circular reveal of the
     * target centred on (x, y), given in the coordinates of the screen's content root, with a
     * circle of the given colour at the item fading out over the same time.
     */
    public static void showHighlight(Context context, View anchor, View target, int x, int y, int color) {
        if (anchor == null || target == null || !target.isAttachedToWindow()) {
            return;
        }
        int[] targetLocation = new int[2];
        int[] rootLocation = new int[2];
        target.getLocationInWindow(targetLocation);
        target.getRootView().findViewById(android.R.id.content).getLocationInWindow(rootLocation);
        final int cx = x - (targetLocation[0] - rootLocation[0]);
        final int cy = y - (targetLocation[1] - rootLocation[1]);
        float radius = (float) Math.hypot(Math.max(cx, target.getWidth() - cx), Math.max(cy, target.getHeight() - cy));

        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setAlpha(0x60);
        int half = Math.max(anchor.getWidth(), anchor.getHeight()) / 2;
        circle.setBounds(cx - half, cy - half, cx + half, cy + half);
        final View overlayView = target;
        overlayView.getOverlay().add(circle);

        Animator reveal = ViewAnimationUtils.createCircularReveal(target, cx, cy, 0F, radius);
        reveal.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        reveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                overlayView.getOverlay().remove(circle);
            }
        });
        reveal.start();
    }

    /**
     * Reveals a page of a bottom navigation in a circle that grows from the tapped item: x and y
     * are the item's centre in the coordinates of the page's parent. The page gets the given
     * background colour first (0 keeps its own), so the reveal shows over the page it replaces.
     * A page that is not laid out yet just shows.
     */
    public static void circularReveal(Context context, View anchor, View target, int x, int y, int color) {
        if (target == null || !target.isAttachedToWindow()) {
            return;
        }
        if (color != 0) {
            target.setBackgroundColor(color);
        }
        int centerX = x - (int) target.getX();
        int centerY = y - (int) target.getY();
        float radius = (float) Math.hypot(Math.max(centerX, target.getWidth() - centerX), Math.max(centerY, target.getHeight() - centerY));
        android.animation.Animator reveal = android.view.ViewAnimationUtils.createCircularReveal(target, centerX, centerY, 0f, radius);
        reveal.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        reveal.setInterpolator(new DecelerateInterpolator());
        reveal.start();
    }

    /**
     * Puts the cursor of a text field after its last character.
     */
    public static void moveCursorToEnd(android.widget.EditText editText) {
        editText.setSelection(editText.length());
    }

    /**
     * Gives a check box the drawable resource as its button (the box that shows the checked
     * state).
     */
    public static void setCheckIcon(android.widget.CompoundButton checkBox, int drawableId) {
        checkBox.setButtonDrawable(AppCompatResources.getDrawable(checkBox.getContext(), drawableId));
    }

    /**
     * The colours of a pull-to-refresh spinner: the theme's accent, then its primary colour.
     */
    public static int[] getRefreshColors(Context context) {
        return new int[] {getAccentColor(context), getPrimaryColor(context)};
    }

    /**
     * The background of a pull-to-refresh spinner: dark grey under a dark theme, else white.
     */
    public static int getRefreshBackground(Context context, SharedPreferences preferences) {
        return ThemeManager.getThemeInfo(preferences).name.miBandThemeType == ThemeManager.ThemeType.DARK
                ? 0xFF424242 : 0xFFFFFFFF;
    }

    /**
     * Shows the drawable before the button's text.
     */
    public static void applyIcon(android.widget.CompoundButton button, int drawableRes) {
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                AppCompatResources.getDrawable(button.getContext(), drawableRes), null, null, null);
    }

    /**
     * The theme's surface colour, the background of cards.
     */
    public static int getSurfaceColor(Context context) {
        return MaterialColors.getColor(context, R.attr.colorSurface, 0xFFFFFFFF);
    }

    /**
     * The theme's alpha of disabled controls, 0 to 255.
     */
    public static int getDisabledAlpha(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            return Math.round(value.getFloat() * 255);
        }
        return 97;
    }

    /**
     * Progress animators run at an even pace over their whole duration, as the time they show
     * passes.
     */
    public static void applyAnimation(android.animation.ObjectAnimator animator) {
        animator.setInterpolator(new android.view.animation.LinearInterpolator());
    }
}
