/*
 * Saves watch face files that arrive through send, send-multiple or view intents into a per-device
 * folder on external storage, and shows the watch face pages in a tabbed ViewPager2. onCreate
 * reads the bonded device model and the miFitAuth setting, then builds WatchFacePagerAdapter,
 * which prepares two to four page fragments from those flags. onStart reads both values again and,
 * when miFitAuth has changed, updates the adapter's flags and tells it to rebuild its pages.
 * refreshContent posts the intent handling onto tabLayout, so onCreate must have run first.
 * onDestroy removes the page fragments and clears the adapter's references.
 */
package hu.selronia.mibandage.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.tabs.TabLayoutMediator;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.MainActivity2;
import unnamed.DeviceModel;
import unnamed.FirmwareFile;
import unnamed.FileType;
import unnamed.FirmwareServiceHelper;
import unnamed.LayoutUtils;
import unnamed.PageChangeAdapter;
import unnamed.MiBandSessionState;
import unnamed.ContentSource;
import unnamed.WatchFaceFilesFragment;
import unnamed.WatchFaceTabConfigurator;
import unnamed.WatchFaceUploadFragment;

public final class WatchFaceActivity extends MainActivity2 {

  /**
   * Paths are relative to the external storage root, and getDeviceFolder chooses among them; with
   * "/" as the separator, bipFolder is "MiBandage/WatchFace/Bip".
   */
  public static final String bipFolder;
  public static final String gtsFolder;
  public static final String gtrFolder;
  public static final String tRexFolder;
  public static final String vergeLiteFolder;
  public static final String miBand4Folder;
  public static final String miBand5Folder;
  public static final String corFolder;


  static {
    bipFolder = "MiBandage" + File.separator + "WatchFace" + File.separator +
        "Bip";
    gtsFolder = "MiBandage" + File.separator + "WatchFace" + File.separator +
        "Gts";
    gtrFolder = "MiBandage" + File.separator + "WatchFace" + File.separator +
        "Gtr";
    tRexFolder = "MiBandage" + File.separator + "WatchFace" + File.separator +
        "T-Rex";
    vergeLiteFolder = "MiBandage" + File.separator + "WatchFace" + File.separator +
        "VergeLite";

    miBand4Folder = "MiBandage" + File.separator + "WatchFace" +
        File.separator + "MiBand4";
    miBand5Folder = "MiBandage" + File.separator + "WatchFace" +
        File.separator + "MiBand5";
    corFolder = "MiBandage" + File.separator + "WatchFace" +
        File.separator + "Cor";
  }

  public TabLayout tabLayout;

  public ViewPager2 viewPager;

  /**
   * Holds the bonded device read in onCreate and read again in each onStart; getDeviceFolder and
   * the intent handling both depend on it.
   */
  public DeviceModel deviceModel;

  /**
   * Returns the folder on external storage where watch faces of the current device are saved.
   *
   * @return the relative folder path, or null if the device has no watch face folder
   */
  public String getDeviceFolder() {

    if (deviceModel != null) {

      // ordinals of DeviceModel
      switch (deviceModel.ordinal()) {

        case 8:
        case 9:
          return WatchFaceActivity.corFolder;

        case 5:
          return WatchFaceActivity.miBand4Folder;

        case 6:
        case 7:
          return WatchFaceActivity.miBand5Folder;

        case 10:
        case 11:
        case 12:
        case 13:
          return WatchFaceActivity.bipFolder;

        case 14:
          return WatchFaceActivity.gtsFolder;

        case 15:
        case 16:
          return WatchFaceActivity.gtrFolder;

        case 17:
          return WatchFaceActivity.tRexFolder;

        case 18:
          return WatchFaceActivity.vergeLiteFolder;

      }

    }

    // Reached for a null model and for any ordinal without a case, including 0 through 4; the
    // intent handling turns this null into an IllegalArgumentException.
    return null;

  }

  public WatchFacePagerAdapter pagerAdapter;

  /**
   * Copied from the settings in onCreate and compared in onStart to detect a change in
   * authentication.
   */
  public boolean miFitAuth;

  /**
   * Set only when miFitAuth is true and a launch intent exists for the package checked in
   * onCreate; it feeds the adapter's page count.
   */
  public boolean hasMiHealthApp;

  public boolean hasAmazfitManagerApp;

  /**
   * Saves watch face files received through a send or view intent into the device's folder.
   */
  @Override
  public void refreshContent() {

    // The superclass refresh runs first, so this activity's work happens only afterwards and only
    // while the activity is alive and has preferences.
    super.refreshContent();

    // Without a stored band address, nothing is posted and the incoming files are ignored.
    if (!isDestroyed() && prefs != null) {

      // a band must be configured
      if (prefs.getString("pref_mi_band_mac_address", null) != null) {

        // Posting defers the work until the tab layout's message queue runs it on the UI thread,
        // after the views set up in onCreate exist.
        tabLayout.post(new Runnable() {

          @Override

          public void run() {

            final Intent intent = getIntent();

            final String action = intent.getAction();

            // The activity closes when no bonded device is known or the device does not support
            // watch faces, so later steps can use deviceModel without a null check.
            if (deviceModel == null || !deviceModel.isSupportWatchFace()) {

              finish();

              return;

            }

            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                Intent.ACTION_VIEW.equals(action)) {

              // Get file URI(s) from the intent
              final ArrayList<Uri> fileUriList = new ArrayList<>();

              // A multiple-file share supplies a list of streams. Otherwise a single stream extra
              // is used, falling back to the intent data, which a view intent carries.
              final ArrayList<Uri> extraStreamList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

              if (extraStreamList != null) {

                for (Parcelable parcelable : extraStreamList) {

                  fileUriList.add((Uri) parcelable);

                }

              }
              else {

                final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                // If both the stream extra and the data are null, the list stays empty and the
                // loop below does nothing.
                final Uri sharedUri = (uri != null) ? uri : intent.getData();

                if (sharedUri != null) {

                  fileUriList.add(sharedUri);

                }

              }

              // need WRITE_EXTERNAL_STORAGE permission
              if (ContextCompat.checkSelfPermission(WatchFaceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // After asking for the permission, nothing is saved on this pass; the files are
                // handled only if refreshContent runs again once the permission is granted.
                ActivityCompat.requestPermissions(WatchFaceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

              }
              else {

                // Each URI is handled on its own, so a failure on one file shows a snackbar and
                // logs the error, but the remaining files are still tried.
                for (Uri uri : fileUriList) {

                  FirmwareFile watchfaceFile = null;

                  try {

                    // Construction reads the file, and validateDevice checks it against the bonded
                    // model; either step can throw, and the catch below reports the failure.
                    watchfaceFile = new FirmwareFile(deviceModel, uri, WatchFaceActivity.this);

                    watchfaceFile.validateDevice(deviceModel);

                    // A file that parses but is not a watch face is rejected with its size, CRC
                    // and a hex preview, which logging and the snackbar report.
                    if (watchfaceFile.firmwareInfo.status != FileType.WATCHFACE) {

                      throw new IOException("Watchface invalid file type device: " +
                          deviceModel +
                          ", type: " +
                          watchfaceFile.firmwareInfo.status +
                          ", file: " +
                          watchfaceFile.fileName +
                          ", size: " +
                          watchfaceFile.size +
                          ", crc32: " +
                          watchfaceFile.firmwareInfo.crc32 +
                          ", bytes: " +
                          FirmwareServiceHelper.hexPreview(watchfaceFile.firmwareInfo.data));

                    }

                    // save watch face to external storage
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                      // When external storage is not mounted, the file is validated but not
                      // written, and the page switch below still happens.
                      final String deviceFolder = getDeviceFolder();

                      if (deviceFolder == null) {

                        throw new IllegalArgumentException("Watchface invalid file type device: " + deviceModel);

                      }

                      final File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() +
                          File.separator +
                          deviceFolder);

                      if (!dir.exists()) {

                        dir.mkdirs();

                      }

                      // The target name comes from the source's path, and getName keeps only its
                      // last segment, so "a/b/face.bin" becomes "face.bin" inside the device
                      // folder.
                      final ContentSource displayNameFile = ContentSource.fromUri(uri, WatchFaceActivity.this);

                      final File file = new File(dir.getAbsolutePath() + File.separator +
                          new File(String.valueOf(displayNameFile.path)).getName());

                      // Comparing canonical paths rejects any name that resolves to a folder other
                      // than the device folder, for example one that is "..".
                      final File parentDir = file.getCanonicalFile().getParentFile();

                      if (parentDir == null || !parentDir.equals(dir.getCanonicalFile())) {

                        throw new IOException("Watchface invalid file name: " + displayNameFile.path);

                      }

                      // An existing file with the same name is overwritten.
                      try (FileOutputStream fos = new FileOutputStream(file)) {

                        fos.write(watchfaceFile.firmwareInfo.data);

                      }

                    }

                    // Example: with miFitAuth set and both apps found, the adapter has 4 pages, so
                    // the pager moves to page 2. With 2 pages, or without authentication, it moves
                    // to page 1.
                    if (pagerAdapter.getItemCount() < 3 || !MiBandageApp.getSettings().isMiFitAuth()) {

                      viewPager.setCurrentItem(1);

                    }
                    else {

                      viewPager.setCurrentItem(2);

                    }

                  }
                  catch (Exception e) {

                    // When the file object exists, its own message resource describes the failure.
                    // Otherwise the failure came from construction, and a generic error is shown.
                    if (watchfaceFile != null) {

                      FirmwareServiceHelper.logFirmwareInfo(deviceModel, false, watchfaceFile, (watchfaceFile.firmwareInfo != null ?
                          watchfaceFile.firmwareInfo.data :
                          null));

                      Snackbar.make(findViewById(R.id.mi_band_main_content), watchfaceFile.getMessageResId(),
                          Snackbar.LENGTH_LONG).show();

                    }
                    else {

                      Snackbar.make(findViewById(R.id.mi_band_main_content),
                          getString(R.string.status_error_firmware_is_not_installed), Snackbar.LENGTH_LONG).show();

                    }

                    MiBandageApp.logError("WatchFace: WatchFaceActivity.onSendOrView()", e);

                  }
                  finally {

                    // Closing runs for successful and failed files alike, and a failure to close
                    // is rethrown unchecked out of the posted runnable.
                    try {

                      if (watchfaceFile != null) {

                        watchfaceFile.close();

                      }

                    }
                    catch (Exception e) {

                      throw new RuntimeException(e);

                    }

                  }

                }

              }

            }

          }

        });

      }

    }

  }

  /**
   * Closes the navigation drawer on back press if it is open.
   */
  @Override

  public void onBackPressed() {

    // The back press is consumed by closing an open drawer, so the activity is left only when the
    // drawer is already closed.
    final DrawerLayout drawer = findViewById(R.id.mi_band_drawer_layout);

    if (drawer.isDrawerOpen(GravityCompat.START)) {

      drawer.closeDrawer(GravityCompat.START);

    }
    else {

      super.onBackPressed();

    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.mi_band_watchface);

    // The model must be read before the adapter is built, because refreshContent and
    // getDeviceFolder read this field.
    this.deviceModel = MiBandSessionState.getBondedDevice(prefs);

    final Toolbar toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    getSupportActionBar().setTitle(getTitle());

    getSupportActionBar().setSubtitle(2131820757);

    // Mi Fit authentication and the installed companion apps decide the number of pages
    this.miFitAuth = MiBandageApp.getSettings().isMiFitAuth();

    // Both app flags start false and are set only under miFitAuth, so without it the adapter
    // always gets 2 pages.
    this.hasMiHealthApp = false;
    this.hasAmazfitManagerApp = false;

    if (miFitAuth) {

      if (getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health") != null) {

        hasMiHealthApp = true;

      }

      if (getPackageManager().getLaunchIntentForPackage("com.huami.watch.hmwatchmanager") !=
          null) {

        hasAmazfitManagerApp = true;

      }

    }

    viewPager = findViewById(R.id.mi_band_view_pager);

    // Instantiate a ViewPager2 and a PagerAdapter.
    pagerAdapter = new WatchFacePagerAdapter(this, getSupportFragmentManager(), viewPager, miFitAuth, hasMiHealthApp,
        hasAmazfitManagerApp);

    // With an offscreen limit of 4, every page stays created and attached, since the adapter never
    // has more than 4.
    viewPager.setAdapter(pagerAdapter);

    viewPager.setPageTransformer(new PageChangeAdapter());

    viewPager.setOffscreenPageLimit(4);

    viewPager.setVisibility(View.INVISIBLE);

    tabLayout = findViewById(R.id.mi_band_tabs);

    // The mediator links tabs to pager positions and asks WatchFaceTabConfigurator to set each tab
    // up, so its tab count follows getItemCount.
    new TabLayoutMediator(tabLayout, viewPager, new WatchFaceTabConfigurator(this)).attach();

    setupNavigationDrawer();

  }

  @Override
  public void onDestroy() {

    if (pagerAdapter != null) {

      // Fragments are removed only while the manager and pager are still reachable, and never
      // after state has been saved, when a transaction would not be allowed.
      if (pagerAdapter.fragmentManagerRef != null && pagerAdapter.fragmentManagerRef.get() != null) {

        if (pagerAdapter.pagerRef != null && pagerAdapter.pagerRef.get() != null) {

          final FragmentManager supportFragmentManager = pagerAdapter.fragmentManagerRef.get();

          if (!supportFragmentManager.isDestroyed() && !supportFragmentManager.isStateSaved()) {

            // Tags "f0" to "f3" are the tags FragmentStateAdapter gives the fragments it adds for
            // item ids 0 to 3, which by default equal the positions.
            final Fragment page0Fragment = supportFragmentManager.findFragmentByTag("f0");

            if (page0Fragment != null) {

              LayoutUtils.removeFragment(supportFragmentManager, page0Fragment);

            }

            final Fragment page1Fragment = supportFragmentManager.findFragmentByTag("f1");

            if (page1Fragment != null) {

              LayoutUtils.removeFragment(supportFragmentManager, page1Fragment);

            }

            final Fragment page2Fragment = supportFragmentManager.findFragmentByTag("f2");

            if (page2Fragment != null) {

              LayoutUtils.removeFragment(supportFragmentManager, page2Fragment);

            }

            final Fragment page3Fragment = supportFragmentManager.findFragmentByTag("f3");

            if (page3Fragment != null) {

              LayoutUtils.removeFragment(supportFragmentManager, page3Fragment);

            }

          }

          // Clearing the references and the held fragments lets them be collected together with
          // the activity.
          pagerAdapter.fragmentManagerRef.clear();
          pagerAdapter.fragmentManagerRef = null;

          pagerAdapter.pagerRef.clear();
          pagerAdapter.pagerRef = null;

          pagerAdapter.page0Fragment = null;
          pagerAdapter.page1Fragment = null;

          pagerAdapter.page2Fragment = null;
          pagerAdapter.page3Fragment = null;

        }

      }

      pagerAdapter = null;

    }

    viewPager = null;

    tabLayout.clearOnTabSelectedListeners();

    tabLayout = null;

    super.onDestroy();

  }

  @Override

  public void onResume() {

    super.onResume();

    // set drawer item as selected
    ((NavigationView) findViewById(R.id.mi_band_navigation_drawer)).setCheckedItem(R.id.nav_watch_faces);

  }

  @Override
  public void onStart() {

    super.onStart();

    // Only the device model is refreshed here; the pages are rebuilt only when authentication
    // changed.
    final DeviceModel newDeviceModel = MiBandSessionState.getBondedDevice(prefs);

    if (deviceModel != newDeviceModel) {

      deviceModel = newDeviceModel;

    }

    // check if authentication changed
    final boolean newMiFitAuth = MiBandageApp.getSettings().isMiFitAuth();

    // The app checks are repeated only on a change; both flags become false whenever miFitAuth is
    // now false.
    if (newMiFitAuth != miFitAuth) {

      miFitAuth = newMiFitAuth;

      hasMiHealthApp = miFitAuth && getPackageManager().getLaunchIntentForPackage("com.xiaomi.hm.health") != null;

      hasAmazfitManagerApp = miFitAuth &&
          getPackageManager().getLaunchIntentForPackage("com.huami.watch.hmwatchmanager") != null;

      pagerAdapter.isAuthByMiFit = miFitAuth;
      pagerAdapter.hasMiFitUpload = hasMiHealthApp;
      // Changing these flags changes getItemCount, so the data-set change notice that follows
      // makes the pager and its tabs show the new number of pages.
      pagerAdapter.hasAmazfitUpload = hasAmazfitManagerApp;

      // refresh the pages
      pagerAdapter.notifyDataSetChanged();

    }

  }

  @Override
  public boolean showsNavigationDrawer() {

    return true;

  }

  @Override
  public boolean hasTabs() {

    return true;

  }

  @Override
  public boolean isStartScreen() {

    return false;

  }

  /**
   * Builds the page fragments once in its constructor and hands them out by position; the three
   * flags decide how many positions exist.
   */
  public static class WatchFacePagerAdapter extends FragmentStateAdapter {

    /**
     * Weak references keep the adapter from holding the manager and pager alive, and onDestroy
     * checks them before using them.
     */
    public WeakReference<FragmentManager> fragmentManagerRef;

    public WatchFaceFilesFragment page0Fragment;

    public WatchFaceUploadFragment page1Fragment;

    public WatchFaceUploadFragment page2Fragment;

    public WatchFaceUploadFragment page3Fragment;

    public boolean isAuthByMiFit;

    public boolean hasMiFitUpload;

    public boolean hasAmazfitUpload;

    public WeakReference<ViewPager2> pagerRef;

    /**
     * @param fragmentActivity the fragment activity
     * @param supportFragmentManager the support fragment manager
     * @param viewPager the pager
     * @param isAuthByMiFit the is auth by mi fit
     * @param hasMiFitUpload the has mi fit upload
     * @param hasAmazfitUpload the has amazfit upload
     */
    public WatchFacePagerAdapter(FragmentActivity fragmentActivity, FragmentManager supportFragmentManager, ViewPager2 viewPager,
        boolean isAuthByMiFit, boolean hasMiFitUpload, boolean hasAmazfitUpload) {

      // The adapter is tied to the activity's lifecycle, while the manager passed separately is
      // used only to find restored fragments.
      super(fragmentActivity);

      this.fragmentManagerRef = new WeakReference<>(supportFragmentManager);
      this.isAuthByMiFit = isAuthByMiFit;
      this.hasMiFitUpload = hasMiFitUpload;
      this.hasAmazfitUpload = hasAmazfitUpload;

      this.pagerRef = new WeakReference<>(viewPager);

      // try to restore existing fragment instances
      page0Fragment = (WatchFaceFilesFragment) supportFragmentManager.findFragmentByTag("f0");

      // Fragments restored by the manager under the adapter's tags are reused, so a recreated
      // activity does not create second copies.
      if (page0Fragment == null) {

        page0Fragment = new WatchFaceFilesFragment();

      }

      page1Fragment = (WatchFaceUploadFragment) supportFragmentManager.findFragmentByTag("f1");

      if (page1Fragment == null) {

        page1Fragment = new WatchFaceUploadFragment();

      }

      page2Fragment = (WatchFaceUploadFragment) supportFragmentManager.findFragmentByTag("f2");

      if (page2Fragment == null) {

        // True when miFitAuth is off or the first app is present. Example: authenticated with only
        // the manager app installed, this is false.
        final boolean isUploadMiFitOrAmazfit = (!isAuthByMiFit || hasMiFitUpload);

        page2Fragment = new WatchFaceUploadFragment();

        Bundle page2Args = new Bundle();

        page2Args.putBoolean("hu.selronia.mibandage.extra.IS_AUTH_BY_MI_FIT", isAuthByMiFit);

        page2Args.putBoolean("hu.selronia.mibandage.extra.IS_UPLOAD_MI_FIT_OR_AMAZFIT", isUploadMiFitOrAmazfit);

        page2Fragment.setArguments(page2Args);

      }

      page3Fragment = (WatchFaceUploadFragment) supportFragmentManager.findFragmentByTag("f3");

      if (page3Fragment == null) {

        page3Fragment = new WatchFaceUploadFragment();

        Bundle page3Args = new Bundle();

        page3Args.putBoolean("hu.selronia.mibandage.extra.IS_AUTH_BY_MI_FIT", isAuthByMiFit);

        // The fourth page is always set up with this flag false, whatever the installed apps.
        page3Args.putBoolean("hu.selronia.mibandage.extra.IS_UPLOAD_MI_FIT_OR_AMAZFIT", false);

        page3Fragment.setArguments(page3Args);

      }

    }

    /**
     * @see FragmentStateAdapter#getItemCount()
     */
    @Override
    public int getItemCount() {

      // Four pages need authentication and both apps, three need authentication and one app, and
      // every other case gives two, the files page and the first upload page.
      return (isAuthByMiFit ? (hasMiFitUpload && hasAmazfitUpload ? 4 : (hasMiFitUpload || hasAmazfitUpload ? 3 : 2)) : 2);

    }

    /**
     * @see FragmentStateAdapter#createFragment
     */
    @Override
    public Fragment createFragment(int position) {

      // The prepared instances are returned instead of new ones, so the same fragment objects are
      // used each time a position is created; positions outside 0 to 3 give null.
      switch (position) {

        case 0: {

          return page0Fragment;

        }

        case 1: {

          return page1Fragment;

        }

        case 2: {

          return page2Fragment;

        }

        case 3: {

          return page3Fragment;

        }

        default: {

          return null;

        }

      }

    }

  }

}
