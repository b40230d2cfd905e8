package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hu.selronia.mibandage.MiBandageApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetchTest {

    private WeatherServer server;

    /** The weather server stand-in answers from the test's data file; the setting points the app at it. */
    @Before
    public void startServer() throws Exception {
        server = new WeatherServer("src/test/resources/weather/weather.csv");
        int port = server.start(0);
        PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance).edit()
                .putString("pref_weather_server", "127.0.0.1:" + port).commit();
        MiBandageApp.getSettings().setBoolean("pref_weather", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A typed city: current weather and forecast come from the server and are kept in weather.db. The
     * test's clock reads 23:xx (a time zone it sets), where the kept window reaches past midnight.
     */
    @Test
    public void cityWeatherIsFetchedAndStored() throws Exception {
        TimeZone machine = TimeZone.getDefault();
        long hourUtc = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(new SimpleTimeZone((int) ((23 - hourUtc + 36) % 24 - 12) * 3600000, "late evening"));
        try {
            MiBandPreferences settings = MiBandageApp.getSettings();
            settings.setString("pref_weather_city_name", "budapest");
            refreshAndWait(settings);
            try (WeatherDatabase db = new WeatherDatabase(MiBandageApp.instance)) {
                WeatherEntry current = db.getCurrentWeather();
                assertEquals("Budapest", current.getCityName());
                assertEquals(4.5f, current.getTemperatureCurrent(), 0.01f);
                assertEquals("broken clouds", current.getConditionDescription());
                assertTrue(db.getDailyForecasts().size() > 1);
                // One hour past the 7.5° reading at +24 h, on the way to -1.5° at +48 h.
                long hour = current.getTime() / 3600000 * 3600000;
                assertEquals(7.125f, db.getHourlyForecasts(hour + 25 * 3600000L, 1).get(0).getTemperatureCurrent(), 0.01f);
            }
            assertEquals(3054643L, settings.getWeatherCityId());
        } finally {
            TimeZone.setDefault(machine);
        }
    }

    /** A city the server doesn't know: the refresh ends without weather, the stored city stays. */
    @Test
    public void unknownCityLeavesNoWeather() throws Exception {
        MiBandPreferences settings = MiBandageApp.getSettings();
        settings.setString("pref_weather_city_name", "Atlantis");
        refreshAndWait(settings);
        try (WeatherDatabase db = new WeatherDatabase(MiBandageApp.instance)) {
            assertNull(db.getCurrentWeather());
        }
        assertEquals(0L, settings.getWeatherCityId());
    }

    /** The fetched weather goes to the stand-in band in chunked transfers (here the current conditions). */
    @Test
    public void weatherIsSentToTheBand() throws Exception {
        FakeBand band = FakeBand.install(MiBandageApp.instance, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        try {
            band.pairWithApp();
            assertTrue(ServiceRunner.settle(20000));
            MiBandPreferences settings = MiBandageApp.getSettings();
            settings.setString("pref_weather_city_name", "Budapest");
            refreshAndWait(settings);
            assertTrue(ServiceRunner.runUntil(() -> band.find(w -> w.channel == BandCharacteristic.Gatt.CHUNKED
                    && w.text != null && w.text.contains("broken clouds")) != null, 60000));
        } finally {
            BandConnection.disconnect();
            band.shutdown();
        }
    }

    /** Starts the refresh the screens and the worker start and waits for its result broadcast. */
    private static void refreshAndWait(MiBandPreferences settings) throws InterruptedException {
        final AtomicBoolean done = new AtomicBoolean();
        LocalBroadcastManager.getInstance(MiBandageApp.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.set(true);
            }
        }, new IntentFilter("hu.selronia.mibandage.action.WEATHER_RESULT_REFRESH "));
        UiUtils.refreshWeather(MiBandageApp.instance, settings, false);
        for (int i = 0; i < 400 && !done.get(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.get());
    }
}
