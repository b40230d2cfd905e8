/*
 * Tests the firmware screen with a Mi Band 3 bonded and two firmware files in its folder, one
 * carrying the Mi Band 3 id and one the Mi Band 4 id. Without premium both files are listed, but
 * sending shows a snackbar. With premium and the probe key set, every send passes a confirm
 * dialog: the Mi Band 4 file is refused and the Mi Band 3 file is broadcast for upload. With a
 * FakeBand paired, the upload runs until the band receives its reboot write. The static premium
 * flag is reset after each test.
 */
package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import fakeband.FakeBand;
import fakeband.ServiceRunner;

import unnamed.BandCharacteristic;
import unnamed.BandConnection;
import unnamed.ConfirmDialogFragment;
import unnamed.DeviceModel;
import unnamed.FirmwareDetector;
import unnamed.FirmwareFragment;
import unnamed.MainActivity2;
import unnamed.MiBandPreferences;
import unnamed.MiBandSessionState;

@RunWith(RobolectricTestRunner.class)
public class FirmwareActivityTest {

    /**
     * Built fresh in setUp for every test, after the files are written, so the first tab lists
     * them.
     */
    private FirmwareActivity activity;

    /** A Mi Band 3 is bonded; its firmware folder holds a file for it and one for a Mi Band 4. */
    @Before
    public void setUp() throws Exception {
        // Storage permissions, mounted external storage and an enabled Bluetooth adapter are all
        // set before the activity is created.
        shadowOf(MiBandageApp.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MiBandSessionState.setBondedDevice(DeviceModel.MI_BAND_3.getId());
        // The folder is the firmware directory under external storage, with the bonded model's id
        // as its subfolder.
        File dir = new File(Environment.getExternalStorageDirectory(),
                FirmwareActivity.firmwareDirectory + File.separator + DeviceModel.MI_BAND_3.getId());
        dir.mkdirs();
        // The Mi Band 4 file sits in the Mi Band 3 folder, which gives the compatibility check a
        // file to refuse.
        write(new File(dir, "band3.fw"), DeviceModel.MI_BAND_3.getId());
        write(new File(dir, "band4.fw"), DeviceModel.MI_BAND_4.getId());
        activity = Robolectric.buildActivity(FirmwareActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // premium is static, so resetting it keeps one test's pro setting out of the next.
        MainActivity2.premium = false;
    }

    /** The firmware tab lists both files; a free user is told that sending them is not in the free version. */
    @Test
    public void freeUserSeesFilesButMayNotSend() {
        RecyclerView list = firmwareTab().recyclerView;
        // Both files are listed, whatever model they carry.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).findViewById(R.id.infoActionButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Not available in the free version", snackbarText());
    }

    /** With pro, another model's file is refused with the app's message; the band's own file is sent for upload. */
    @Test
    public void fileIsCheckedByTheModelsRules() {
        MainActivity2.premium = true;
        MiBandageApp.getSettings().setBoolean(MiBandPreferences.probeKey, true);
        RecyclerView list = firmwareTab().recyclerView;
        // Row 1 holds the Mi Band 4 file and is refused; row 0 holds the Mi Band 3 file and is
        // sent.
        confirm(list, 1);
        assertEquals("This file is not compatible with your band", snackbarText());
        confirm(list, 0);
        boolean sent = false;
        // Matches a firmware broadcast whose file path extra ends with the band's own file name.
        for (Intent intent : shadowOf(MiBandageApp.instance).getBroadcastIntents()) {
            sent |= "hu.selronia.mibandage.action.FIRMWARE".equals(intent.getAction())
                    && intent.getStringExtra("hu.selronia.mibandage.extra.FIRMWARE_FILE_PATH").endsWith("band3.fw");
        }
        assertTrue(sent);
    }

    /** The band's own file goes whole to the stand-in band; the screen then waits for the band to restart. */
    @Test
    public void firmwareIsFlashedToTheBandWithProgress() {
        // The FakeBand is installed and paired here, and the finally block disconnects and shuts
        // it down even when an assertion fails.
        FakeBand band = FakeBand.install(MiBandageApp.instance, "C8:0F:10:A1:B2:C3", null, FakeBand.SAMPLE);
        try {
            band.pairWithApp();
            assertTrue(ServiceRunner.settle(20000));
            MainActivity2.premium = true;
            MiBandageApp.getSettings().setBoolean(MiBandPreferences.probeKey, true);
            confirm(firmwareTab().recyclerView, 0);
            // Waits up to 60 s for the settings to hold band3 as the firmware file name.
            assertTrue(ServiceRunner.runUntil(() -> "band3".equals(
                    MiBandageApp.getSettings().getString("pref_firmware_fw_file_name", null)), 60000));
            // The file name is kept only after the band's check of the received bytes passed.
            assertTrue(band.find(w -> w.is(BandCharacteristic.REBOOT)) != null);
            assertEquals("Waiting for the band to restart…",
                    ((TextView) activity.findViewById(R.id.bottomSheetStatusText)).getText().toString());
        } finally {
            BandConnection.disconnect();
            band.shutdown();
        }
    }

    /** The selected first tab's title shows in another colour than its tab bar. */
    @Test
    public void firstTabTitleIsReadable() {
        TabLayout tabs = activity.tabLayout;
        assertEquals(0, tabs.getSelectedTabPosition());
        // The tab bar's fill colour and the selected tab's text colour must differ.
        assertNotEquals(((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor(),
                MainActivity2.findView(tabs.getTabAt(0).view, TextView.class).getCurrentTextColor());
    }

    private FirmwareFragment firmwareTab() {
        return (FirmwareFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
    }

    /**
     * Measures and lays the list out at 1080×1920 so a view holder exists for the position;
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row's send button and confirms the dialog. */
    private void confirm(RecyclerView list, int position) {
        // lastActionTime is set to 0 before each tap, so an earlier tap in the same test does not
        // carry over.
        firmwareTab().lastActionTime = 0;
        row(list, position).findViewById(R.id.infoActionButton).performClick();
        ShadowLooper.idleMainLooper();
        // Takes the shown dialog from Robolectric's latest dialog, and also requires the confirm
        // fragment to be added under its class's simple name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(
                ConfirmDialogFragment.class.getSimpleName()) != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String snackbarText() {
        // Searches from the decor view down, so any view in the window can match.
        TextView text = find(activity.getWindow().getDecorView(),
                com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    /**
     * Depth-first search that returns the first visible view with the id, or null. Children are
     * tried from last to first, so a later sibling wins over an earlier one. A hidden view with
     * the id is skipped, but its children are still searched.
     */
    private static TextView find(View view, int id) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** 8 KiB with the firmware header at offset 3 and the model's name at offset 2048. */
    private static void write(File file, String model) throws Exception {
        // The remaining bytes of the 8192 stay zero, and the model id is copied as ASCII with no
        // terminator, so zeros follow it.
        byte[] data = new byte[8192];
        System.arraycopy(FirmwareDetector.TREX_HEADER, 0, data, 3, FirmwareDetector.TREX_HEADER.length);
        byte[] name = model.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, data, 2048, name.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
