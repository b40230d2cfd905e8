package hu.selronia.mibandage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import fakeband.FakeBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Does the launcher's part: starts the manifest's MAIN/LAUNCHER activity (or the activity or intent action
 * given with -Dlaunch=...), brings it to resumed, prints its title and the text of each visible view and
 * writes the window to target/launch.png. Run with {@code mvn -B -q test -Dtest=Launch}. With
 * -Dband=MAC[,datafile] the band stand-in (stubs/band) is in range before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        startWeatherServer(System.getProperty("weather", ""));
        // On a device FirebaseInitProvider sets up Firebase when the process starts; here the app's own
        // initialisation does it, so a screen started directly finds it as it would.
        MiBandageApp.getFirebaseAnalytics();
        FakeBand.installFromProperty(ApplicationProvider.getApplicationContext());
        Intent intent = launchIntent(System.getProperty("launch", ""));
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // A user looks a second later: the screens' delayed reveals have run.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle());
        print(root);
        try (FileOutputStream out = new FileOutputStream(new File("target", "launch.png"))) {
            picture(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The activity's window as a phone draws it, through the hardware renderer: there each view
     * draws on a canvas of its own size, while on one software canvas of the whole window a view
     * that sizes its drawing by the canvas (the charts) would draw at the window's size.
     */
    public static Bitmap picture(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return bitmap;
    }

    /**
     * With -Dweather=DATAFILE, the weather server stand-in (stubs/weather) serves the data file on this
     * machine and the app's "pref_weather_server" setting points at it.
     */
    private static void startWeatherServer(String dataFile) throws Exception {
        if (!dataFile.isEmpty()) {
            int port = new weather.WeatherServer(dataFile).start(0);
            unnamed.PrefsHelper.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                    .putString("pref_weather_server", "127.0.0.1:" + port).commit();
        }
    }

    /** The intent the launcher sends: MAIN/LAUNCHER, or the activity class or action named. */
    private static Intent launchIntent(String launch) {
        String packageName = ApplicationProvider.getApplicationContext().getPackageName();
        Intent intent;
        if (launch.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        } else if (launch.contains(".") && !launch.contains(".action.") && !launch.startsWith("android.intent.")) {
            return new Intent().setClassName(packageName, launch.startsWith(".") ? packageName + launch : launch);
        } else {
            intent = new Intent(launch).setPackage(packageName);
        }
        List<ResolveInfo> found = ApplicationProvider.getApplicationContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity resolves " + intent);
        }
        return intent.setClassName(packageName, found.get(0).activityInfo.name);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("description: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
