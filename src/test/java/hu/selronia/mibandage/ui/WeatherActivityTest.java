/*
 * Tests run WeatherActivity against a local WeatherServer that serves a CSV file from the test
 * resources. setUp starts the server, stores its loopback address and port as pref_weather_server,
 * grants location and turns weather on, and tearDown stops the server. refresh() stores a city,
 * opens the activity and triggers the first page's refresh, then waits until it finishes, so each
 * test only reads what the page shows.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.MiBandageApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import unnamed.MainActivity2;
import unnamed.PrefsHelper;
import unnamed.WeatherDatabase;
import unnamed.WeatherEntry;
import unnamed.WeatherFragment;
import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private WeatherServer server;

    /** The weather server stand-in serves the test's data file; the setting points the app at it. */
    @Before
    public void setUp() throws Exception {
        // The value returned by start is used as the port in the stored address.
        server = new WeatherServer("src/test/resources/weather/weather.csv");
        PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance).edit()
                .putString("pref_weather_server", "127.0.0.1:" + server.start(0)).commit();
        shadowOf(MiBandageApp.instance).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        MiBandageApp.getSettings().setBoolean("pref_weather", true);
        MiBandageApp.getFirebaseAnalytics();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Pulling the weather page down fetches the city's weather and forecast and shows them. */
    @Test
    public void refreshShowsTheCitysWeather() throws Exception {
        WeatherFragment page = refresh("Budapest");
        assertEquals(View.VISIBLE, page.contentView.getVisibility());
        assertEquals("Budapest", page.locationName.getText().toString());
        assertEquals("5°", page.currentTemp.getText().toString());
        assertEquals("Broken clouds", page.descriptionText.getText().toString());
        assertEquals(View.VISIBLE, page.hour1Time.getVisibility());
        // Expected values are read from the forecast rows that the refresh stored and rounded the
        // way the page shows them, for example 4.6 → "5°".
        try (WeatherDatabase db = new WeatherDatabase(MiBandageApp.instance)) {
            List<WeatherEntry> days = db.getDailyForecasts();
            assertEquals(Math.round(days.get(0).getTemperatureMin()) + "°", page.todayMin.getText().toString());
            assertEquals(Math.round(days.get(0).getTemperatureMax()) + "°", page.todayMax.getText().toString());
            // The hour1 slot shows the minimum of the second daily forecast row.
            assertEquals(Math.round(days.get(1).getTemperatureMin()) + "°", page.hour1Min.getText().toString());
        }
    }

    /** A city the server doesn't know leaves the page with its no-weather text. */
    @Test
    public void unknownCityShowsNoWeather() throws Exception {
        WeatherFragment page = refresh("Atlantis");
        // For a city the server does not know, the content view stays hidden and the placeholder
        // is shown instead.
        assertEquals(View.GONE, page.contentView.getVisibility());
        assertEquals(View.VISIBLE, page.placeholderView.getVisibility());
    }

    /** The selected first tab's title shows in another colour than its tab bar. */
    @Test
    public void firstTabTitleIsReadable() {
        TabLayout tabs = Robolectric.buildActivity(WeatherActivity.class).setup().get().tabLayout;
        ShadowLooper.idleMainLooper();
        assertEquals(0, tabs.getSelectedTabPosition());
        // The tab bar's background is a MaterialShapeDrawable. Its default fill colour is compared
        // with the text colour of the first tab's TextView.
        assertNotEquals(((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor(),
                MainActivity2.findView(tabs.getTabAt(0).view, TextView.class).getCurrentTextColor());
    }

    /** Opens the weather screen for the stored city and pulls its first page down until the result is shown. */
    private static WeatherFragment refresh(String city) throws InterruptedException {
        MiBandageApp.getSettings().setString("pref_weather_city_name", city);
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WeatherFragment page = activity.pagerAdapter.currentWeatherFragment;
        // Calling onRefresh directly does not turn the spinner on, so it is set here first. The
        // loop below then waits for it to go off.
        page.swipeRefresh.setRefreshing(true);
        page.onRefresh();
        // Waits for at most 400 × 50 ms = 20 s of real time. The fetch runs off the main looper,
        // so the thread really sleeps between idles that run the posted results.
        for (int i = 0; i < 400 && page.swipeRefresh.isRefreshing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails if the spinner is still on after the wait. The last idle then runs any updates
        // posted with the result.
        assertTrue(!page.swipeRefresh.isRefreshing());
        ShadowLooper.idleMainLooper();
        return page;
    }
}
