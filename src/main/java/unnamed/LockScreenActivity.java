/*
 * Sets up a single-fragment screen. onCreate sets window flags that depend on whether the keyguard
 * is restricting input, then inflates the layout and toolbar. It attaches one LockScreenFragment
 * to the content frame. It then requests storage and camera permissions when any of the three is
 * not granted. The other lifecycle overrides only call through to the superclass.
 */
package unnamed;

import android.app.KeyguardManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import hu.selronia.mibandage.R;

public final class LockScreenActivity extends ThemeAwareBaseActivity {
    /**
     * Assigned in onCreate and read only there.
     */
    public KeyguardManager keyguardManager;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // setFlags with the same value as flags and mask turns those bits on without touching any
        // others.
        getWindow().setFlags(16777216, 16777216);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // The check runs only in onCreate, so a later change in keyguard state is not reflected
        // until the activity is created again.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            getWindow().addFlags(6815744);
        } else {
            getWindow().clearFlags(4718720);
        }

        this.setContentView(R.layout.activity_lock_screen);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(this.getTitle());

        // Looked up by tag so that after recreation the fragment restored by the FragmentManager
        // is reused, instead of a second copy being added.
        LockScreenFragment lockScreenFragment = (LockScreenFragment) this.getSupportFragmentManager().findFragmentByTag(LockScreenFragment.class.getSimpleName());

        if (lockScreenFragment == null) {
            final Fragment fragment2 = (LockScreenFragment) (lockScreenFragment = new LockScreenFragment());
            fragment2.setArguments(new Bundle());

            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.content_frame, lockScreenFragment, LockScreenFragment.class.getSimpleName());
            transaction.commit();
        }

        // 0 is PackageManager.PERMISSION_GRANTED. If any one permission is missing, all three are
        // requested together, and 102 comes back as the request code in the permission result.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0
                || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
                || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.CAMERA"
            }, 102);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
