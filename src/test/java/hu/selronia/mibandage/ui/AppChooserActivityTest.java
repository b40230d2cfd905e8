/*
 * Robolectric test of the app chooser. It registers three packages with the shadow package manager
 * and gives only two of them a launcher entry. It then opens AppChooserActivity with the
 * launchable-only filter and a preference key as its argument. The test checks the row count,
 * filtering by the search query, and the result a tap produces. That result must carry the chosen
 * package and the same argument that was passed in.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import hu.selronia.mibandage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppChooserActivityTest {

    /** The chooser lists the launchable apps, the typed query filters them, a tap returns the package. */
    @Test
    public void listsFiltersAndReturnsPackage() {
        install("com.example.player", "Music Player", true);
        install("org.example.notes", "Notes", true);
        install("org.example.musicservice", "Music Service", false);

        // The filter extra asks for launchable apps only, and the argument extra is a preference
        // key that must come back unchanged in the result.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), AppChooserActivity.class)
                .putExtra("hu.selronia.mibandage.extra.ARGUMENT_FILTER_LAUNCHABLE", true)
                .putExtra("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT", "pref_touch_app_launcher1_package");
        ActivityController<AppChooserActivity> controller = Robolectric.buildActivity(AppChooserActivity.class, intent).setup();
        AppChooserActivity activity = controller.get();
        // Queued main-looper work runs here before the list's adapter is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.app_chooser_list);
        // the two launchable apps and MiBandage itself; the service without a launcher entry is left out
        assertEquals(3, list.getAdapter().getItemCount());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_app).getActionView();
        // The search action is expanded before setQuery, and submit is false, so the filtering
        // must follow the text change alone.
        toolbar.getMenu().findItem(R.id.action_search_app).expandActionView();
        search.setQuery("mus", false);
        // A RecyclerView creates its child views only on layout, so without measure and layout
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Of the labels, only Music Player and Music Service contain "mus", and the service has no
        // launcher entry, so one row remains.
        assertEquals(1, list.getAdapter().getItemCount());
        TextView label = list.getChildAt(0).findViewById(R.id.app_chooser_label);
        assertEquals("Music Player", label.getText().toString());

        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.example.player", result.getStringExtra("hu.selronia.mibandage.action.RESULT_PACKAGE_NAME"));
        // The argument is read back with getSerializableExtra and must equal the preference key
        // that was sent in.
        assertEquals("pref_touch_app_launcher1_package", result.getSerializableExtra("hu.selronia.mibandage.extra.APP_CHOOSER_ARGUMENT"));
    }

    /**
     * Registers a package whose label is set both as nonLocalizedLabel and as the application
     * name. Only a launchable package also gets a ResolveInfo that answers a MAIN/LAUNCHER intent
     * aimed at that package, which is what lets the launchable-only filter find it.
     */
    private static void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(info);
        if (launchable) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            resolveInfo.activityInfo.name = packageName + ".Main";
            resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
            shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
        }
    }
}
