/*
 * Drives pairing from the band page of MainActivity against a FakeBand bound to one MAC. setUp
 * installs the band, grants the location permissions, builds the activity, finds its
 * BandSettingsFragment by its simple class name and waits for the service work to settle. One test
 * scans, lays out the result list and taps the first row. The other opens the typed-address
 * dialog, submits a short address, then the right one. Both poll with ServiceRunner.runUntil until
 * the page shows the band's data, and fail once the time limit runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import hu.selronia.mibandage.R;
import hu.selronia.mibandage.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Find, pair and connect the band from the band page (scan list and typed address). */
@RunWith(RobolectricTestRunner.class)
public class BandSetupTest {
    /**
     * The same address is given to the fake band and compared on the page and in the list row.
     */
    private static final String MAC = "C8:0F:10:A1:B2:C3";

    private FakeBand band;
    private MainActivity activity;
    private BandSettingsFragment page;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        // The band is installed before the activity is built, so the app's first Bluetooth work
        // already meets it.
        band = FakeBand.install(app, MAC, null, FakeBand.SAMPLE);
        // Both location permissions are granted before the activity starts, ahead of any scan that
        // starts from the page.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (BandSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandSettingsFragment.class.getSimpleName());
        // Waits up to 40 s for the started work to finish; a false result fails setup.
        assertTrue(ServiceRunner.settle(40000));
    }

    @After
    public void tearDown() {
        // Shuts the fake band down after each test, so no state carries over into the next one.
        band.shutdown();
    }

    /** "Search for band" lists the band; choosing it connects, bonds and fills the band page. */
    @Test
    public void searchListsTheBandAndChoosingItConnectsIt() {
        page.views.searchButton.performClick();
        // The sheet, its adapter and a first found device appear asynchronously, so each is
        // checked for null before size is read.
        assertTrue(ServiceRunner.runUntil(() -> sheet() != null && sheet().adapter != null
                && sheet().adapter.devices.size() > 0, 20000));
        RecyclerView list = sheet().deviceList;
        // A RecyclerView creates no child rows until it is measured and laid out; without this,
        // getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        View row = list.getChildAt(0);
        assertEquals("Mi Band 3", ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.addressView)).getText().toString());

        row.performClick();
        // The battery text is the last value waited for, as the sign that connecting has finished;
        // the asserts below read the page only after it.
        assertTrue(ServiceRunner.runUntil(() -> "76 %".equals(page.views.batteryText.getText().toString()), 60000));
        assertEquals("Mi Band 3", page.views.nameText.getText().toString());
        assertEquals(MAC, page.views.macText.getText().toString());
        assertEquals("V2.4.0.32", page.views.firmwareText.getText().toString());
        // The hardware version is only checked in the shared preferences, not on a view.
        assertEquals("V0.44.19.2", page.getSharedPrefs().getString("pref_mi_band_hardware", null));
        assertEquals(android.bluetooth.BluetoothDevice.BOND_BONDED, band.device().getBondState());
    }

    /** The typed-address path: a malformed MAC is refused with the app's message, a valid one connects. */
    @Test
    public void typedAddressIsCheckedThenConnected() {
        page.views.searchButton.performClick();
        // The add button exists only once the sheet's views are created, so the test waits for it
        // before clicking.
        assertTrue(ServiceRunner.runUntil(() -> sheet() != null && sheet().addDeviceButton != null, 20000));
        sheet().addDeviceButton.performClick();
        // The dialog is added asynchronously, and getDialog is null until it is created, hence the
        // three checks.
        assertTrue(ServiceRunner.runUntil(() -> macDialog() != null && macDialog().getDialog() != null
                && macDialog().getDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) macDialog().getDialog();
        TextInputEditText input = dialog.findViewById(R.id.macAddressInput);
        TextInputLayout layout = dialog.findViewById(R.id.layMacAddressInput);

        // Five groups instead of six, which the dialog must refuse.
        input.setText("C8:0F:10:A1:B2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getError returns a CharSequence; String.valueOf turns a null error into "null", so the
        // comparison fails instead of throwing.
        assertEquals(activity.getString(R.string.error_invalid_mac_address), String.valueOf(layout.getError()));
        // A refused address keeps the dialog open, so the same input and button are used again
        // below.
        assertTrue(dialog.isShowing());

        input.setText(MAC);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the MAC and the firmware text are required, so the test passes only once the
        // connection has read the band's info.
        assertTrue(ServiceRunner.runUntil(() -> MAC.equals(page.views.macText.getText().toString())
                && "V2.4.0.32".equals(page.views.firmwareText.getText().toString()), 60000));
        assertEquals("Mi Band 3", page.getSharedPrefs().getString("pref_mi_band_bonded_device_name", null));
    }

    /**
     * Returns null while the dialog fragment is not added to the activity's fragment manager.
     */
    private BandDiscoverFragment.MacAddressDialogFragment macDialog() {
        return (BandDiscoverFragment.MacAddressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandDiscoverFragment.MacAddressDialogFragment.class.getSimpleName());
    }

    /**
     * The sheet is looked up in the page's parent fragment manager, not the activity's; it is null
     * until it is shown.
     */
    private BandDiscoverFragment sheet() {
        return (BandDiscoverFragment) page.getParentFragmentManager()
                .findFragmentByTag(BandDiscoverFragment.class.getSimpleName());
    }
}
