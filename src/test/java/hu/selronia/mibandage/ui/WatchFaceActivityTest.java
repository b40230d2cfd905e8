package hu.selronia.mibandage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.DeviceModel;
import unnamed.MiBandSessionState;
import unnamed.PrefsHelper;
import unnamed.ResourceFile;
import unnamed.TextInputDialog;
import unnamed.WatchFaceUploadFragment;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A Mi Band 4 is set up and storage is granted. */
    @Before
    public void setUp() {
        shadowOf(MiBandageApp.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrefsHelper.getDefaultSharedPreferences(MiBandageApp.instance).edit()
                .putString("pref_mi_band_mac_address", "C8:0F:10:00:00:01").commit();
        MiBandSessionState.setBondedDevice(DeviceModel.MI_BAND_4.getId());
        MiBandageApp.getFirebaseAnalytics();
    }

    /** A shared watch face is kept in the band's library, listed there, renamed and deleted. */
    @Test
    public void sharedWatchFaceIsKeptListedRenamedAndDeleted() throws Exception {
        File shared = folder.newFile("sunset.bin");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            byte[] data = new byte[8192];
            System.arraycopy(ResourceFile.SIGNATURE_3, 0, data, 0, ResourceFile.SIGNATURE_3.length);
            out.write(data);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        WatchFaceActivity activity = Robolectric.buildActivity(WatchFaceActivity.class, send).setup().get();
        ShadowLooper.idleMainLooper();

        File library = new File(Environment.getExternalStorageDirectory(), WatchFaceActivity.miBand4Folder);
        assertTrue(new File(library, "sunset.bin").exists());
        assertEquals(1, activity.viewPager.getCurrentItem());
        WatchFaceUploadFragment page = (WatchFaceUploadFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        page.onResume();
        RecyclerView list = page.recyclerView;
        assertEquals(1, list.getAdapter().getItemCount());

        row(list).findViewById(R.id.name_editor).performClick();
        ShadowLooper.idleMainLooper();
        TextInputDialog dialog = (TextInputDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(TextInputDialog.class.getSimpleName());
        dialog.editText.setText("beach");
        dialog.getDialog().findViewById(R.id.button_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(library, "beach.bin").exists());
        assertFalse(new File(library, "sunset.bin").exists());
        assertEquals("beach", ((TextView) row(list).findViewById(R.id.name_editor)).getText().toString());

        page.lastTapTime = 0;
        row(list).findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(library, "beach.bin").exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static View row(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }
}
