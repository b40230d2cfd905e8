/*
 * Static helpers for an Android app, grouped by topic: filename filters and file copy and rename,
 * clearing a temporary folder on external storage, notification channel setup, receiver
 * registration, Bluetooth switching with waits, reading text and click intents out of a
 * notification's RemoteViews by reflection, and checks on network, doze, calls and ringer silence.
 * The helpers share no mutable state; each one fetches the system services it needs from the
 * Context passed in on every call. enableBluetooth and readStreamToBytes block the calling thread:
 * the first can sleep for about 6 s and then about 7 s more, and the second waits on stream reads.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Preconditions;

import hu.selronia.mibandage.AndroidBroadcastReceiver;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public abstract class MiBandageUtils {
    /**
     * Accepts a name when it contains any of the substrings, so ("log", "tmp") accepts
     * "app.log.1"; an empty array accepts nothing.
     */
    public static class SubstringFilter implements FilenameFilter {
        /**
         * Public and mutable, and accept reads it on every call, so changing it after construction
         * changes later results.
         */
        public String[] substrings;

        public SubstringFilter(String... substrings) {
            this.substrings = substrings;
        }

        @Override
        public boolean accept(File dir, String name) {
            for (String substring : substrings) {
                if (name.contains(substring))
                    return true;
            }
            return false;
        }
    }

    /**
     * Compares the text after the last dot exactly and case-sensitively, so "a.tar.gz" has
     * extension "gz" and does not match "tar.gz", and "A.MP3" does not match "mp3".
     */
    public static class ExtensionFilter implements FilenameFilter {
        public String[] extensions;

        public ExtensionFilter(String... extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String name) {
            int i = name.lastIndexOf(".");
            // No dot gives -1 and a trailing dot gives an empty extension; both are rejected,
            // while ".nomedia" yields "nomedia".
            if (i <= -1 || i == name.length() - 1) {
                return false;
            }
            String extension = name.substring(i + 1);

            for (String ext : extensions) {
                if (extension.equals(ext))
                    return true;
            }
            return false;
        }
    }

    /**
     * Copies the whole source in one transferFrom call from position 0, creating or truncating
     * dst; failures are logged and swallowed, so the caller gets no signal either way.
     */
    public static void copyFile(File src, File dst) {
        // Try-with-resources closes both channels, and with them their streams, even when the
        // transfer throws.
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch(Exception e) {
            MiBandageApp.logError("MiBandageUtilsAndConstants.copyFileUsingChannel()", e);
        }
    }

    /**
     * Relative path with a trailing separator; clearTempDir resolves it against the external
     * storage root.
     */
    public static final String tempDir = "MiBandage" + File.separator + "Temp" + File.separator;

    /**
     * Channels exist only from API 26, so on older versions this does nothing. The two recognised
     * ids get a channel with no sound, lights, vibration or badge, and the service one is also
     * hidden on the lock screen; any other id keeps the platform defaults. Re-creating an existing
     * id does not change its sound or vibration settings.
     */
    public static void createNotificationChannel2(Context context, String channel_id, int importance, int channel_name_res) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(channel_name_res);
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, name, importance);

            if ("CHANNEL_ID_INTENT_SERVICE".equals(channel_id)) {
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            } else if ("CHANNEL_ID_NOTIFICATION".equals(channel_id)) {
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
            }

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void clearTempDir(Context context) {
        // Deletion runs only when write permission is granted and external storage is mounted;
        // otherwise the call returns silently.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            File tempDirFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), tempDir);
            if (tempDirFile.exists()) {
                File[] files = tempDirFile.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, which
                // skips the loop.
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        try {
                            // File.delete removes only files and empty directories, so a non-empty
                            // subfolder stays in place.
                            f.delete();
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Succeeds only if every child was removed; the boolean result is not checked.
                tempDirFile.delete();
            }
        }
    }

    /**
     * Registers a receiver for the app's own broadcasts. From Android 13 it is not exported, so
     * other apps cannot send to it; below that the plain registration is used.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A null adapter means the device has no Bluetooth. The call only requests the change and
     * returns without waiting for the adapter to turn off.
     */
    public static void disableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * Requests Bluetooth on, then polls every 50 ms, at most 120 times (about 6 s), until the
     * adapter reports enabled. After that it polls the given preferences every 100 ms, at most 70
     * times (about 7 s), until isRecentlyConnected is true. It does nothing when there is no
     * adapter or it is already on.
     */
    public static void enableBluetooth(SharedPreferences sp) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            int count = 0;
            do {
                try {
                    // An interrupt is swallowed, which clears the thread's interrupt status, and
                    // polling continues.
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {}

                count++;
                AndroidBroadcastReceiver.isRecentlyConnected(MiBandageApp.getServicePreferences(MiBandageApp.instance));
                bluetoothAdapter.getState();
            }
            while (!bluetoothAdapter.isEnabled() && count < 120);

            // The second wait runs only if the adapter came on within the first window.
            if (bluetoothAdapter.isEnabled()) {
                for (int n = 0; n < 70; n++) {
                    try {
                        Thread.sleep(100);
                        // Exceptions from the sleep or from the check are ignored, and the loop
                        // keeps waiting until the count runs out.
                        if (AndroidBroadcastReceiver.isRecentlyConnected(sp))
                            break;
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".nomedia" gives "", and a name with no dot
     * is returned unchanged.
     */
    public static String getNameWithoutExtension(File f) {
        String fileName = f.getName();
        int i = fileName.lastIndexOf(".");
        if (i > -1) {
            fileName = fileName.substring(0, i);
        }
        return fileName;
    }

    /**
     * Reads the private action list of the notification's RemoteViews by reflection. whatToFind
     * selects the mode: String returns the text of a setText reflection action on the given view,
     * and PendingIntent returns the click intent of a SetOnClickPendingIntent or
     * SetOnClickResponse action. The first matching action wins. Field names are those of the
     * platform's internal RemoteViews classes, and any failure is logged and ends in null.
     */
    public static Object getNotificationAction(Notification notification, int layoutIdToLookUp, int viewIdToLookUp, Class<?> whatToFind)
    {
        RemoteViews contentView = null;
        // The expanded view is checked first, so it wins when both views are set.
        if (notification.bigContentView != null)
            contentView = notification.bigContentView;
        else if (notification.contentView != null)
            contentView = notification.contentView;

        // A layout id that differs from the chosen view's returns null before any reflection is
        // done.
        if (contentView != null && layoutIdToLookUp != contentView.getLayoutId())
            return null;

        try {
            // getDeclaredField sees only fields declared on the view's exact runtime class, not on
            // its superclasses.
            Field mActionsField = contentView.getClass().getDeclaredField("mActions");
            mActionsField.setAccessible(true);
            ArrayList actions = (ArrayList) mActionsField.get(contentView);

            for (Object a : actions)
            {
                try {
                    if (String.class.isAssignableFrom(whatToFind)) {
                        // viewId is read from the action's direct superclass, which must declare
                        // it.
                        Field viewIdField = a.getClass().getSuperclass().getDeclaredField("viewId");
                        viewIdField.setAccessible(true);
                        // A view id of -1 matches every view, but values are returned only for ids
                        // above -1.
                        if ("ReflectionAction".equals(a.getClass().getSimpleName()) &&
                                (viewIdToLookUp == -1 || viewIdToLookUp == viewIdField.getInt(a))) {

                            Field methodNameField = a.getClass().getDeclaredField("methodName");
                            methodNameField.setAccessible(true);
                            Object methodName = methodNameField.get(a);

                            if ("setText".equals(methodName))
                            {
                                Field valueField = a.getClass().getDeclaredField("value");
                                valueField.setAccessible(true);
                                // toString turns the stored CharSequence, which may be styled
                                // text, into a plain String.
                                String value = valueField.get(a).toString();

                                if (viewIdToLookUp > -1)
                                    return value;
                            }
                        }
                    }
                    else
                    if (PendingIntent.class.isAssignableFrom(whatToFind))
                    {
                        Field viewIdField = a.getClass().getSuperclass().getDeclaredField("viewId");
                        viewIdField.setAccessible(true);

                        // The click intent is held directly in this action, while
                        // SetOnClickResponse wraps it in a response object.
                        if ("SetOnClickPendingIntent".equals(a.getClass().getSimpleName()))
                        {
                            if (viewIdToLookUp == -1 || viewIdToLookUp == viewIdField.getInt(a)) {
                                Field pendingIntentField = a.getClass().getDeclaredField("pendingIntent");
                                pendingIntentField.setAccessible(true);
                                PendingIntent pi = (PendingIntent) pendingIntentField.get(a);
                                if (viewIdToLookUp > -1)
                                    return pi;
                            }
                        }
                        else
                        if ("SetOnClickResponse".equals(a.getClass().getSimpleName()))
                        {
                            if (viewIdToLookUp == -1 || viewIdToLookUp == viewIdField.getInt(a)) {

                                Field responseField = a.getClass().getDeclaredField("mResponse");
                                responseField.setAccessible(true);
                                Object response = responseField.get(a);

                                // The intent sits one level deeper, in the response object's own
                                // field.
                                Field pendingIntentField = response.getClass().getDeclaredField("mPendingIntent");
                                pendingIntentField.setAccessible(true);
                                PendingIntent pi = (PendingIntent) pendingIntentField.get(response);
                                if (viewIdToLookUp > -1)
                                    return pi;
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // An action whose classes lack any expected field ends up here; it is logged,
                    // and the scan moves on to the next action.
                    Log.e("MiBandage", "MiBandageUtilsAndConstants", ex);
                }
            }
        }
        catch (Exception e) {
            Log.e("MiBandage", "MiBandageUtilsAndConstants", e);
        }

        return null;
    }

    /**
     * Picks the view the same way as getNotificationAction and returns false when neither view is
     * set.
     */
    public static boolean hasLayoutId(Notification notification, int layoutIdToLookUp)
    {
        RemoteViews contentView = null;
        if (notification.bigContentView != null)
            contentView = notification.bigContentView;
        else if (notification.contentView != null)
            contentView = notification.contentView;

        if (contentView != null && layoutIdToLookUp == contentView.getLayoutId())
            return true;

        return false;
    }

    public static boolean checkInternetConnection(Activity activity, boolean showMessage) {
        boolean result = isNetworkAvailable(activity);
        if (showMessage && !result) {
            // Anchors on the activity's content root; a duration of 0 equals Snackbar.LENGTH_LONG.
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.noInternetConnection, 0).show();
        }

        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as when no network is up, gives false; otherwise the network must
        // be both available and connected.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    /**
     * From API 23, true when the device is in idle mode or merely not interactive, so a screen
     * that is just off also counts. Below API 23, or if the call throws, the result is false.
     */
    public static boolean isDeviceDozing(Context context) {
        boolean isDeviceDozing = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm.isDeviceIdleMode() || !pm.isInteractive()) {
                    isDeviceDozing = true;
                }
            }
            catch (Exception ignored){
            }
        }
        return isDeviceDozing;
    }

    /**
     * Whether a call is ringing or in progress, cellular or VoIP, as the audio mode tells it.
     */
    public static boolean isInCall(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static boolean isPhoneSilent(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // if it's in silent mode or vibrating
        boolean isSilent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

        // Each later check runs only if all earlier ones found the phone audible. For example, a
        // normal ringer, ring volume 5, an unmuted stream and a PRIORITY filter still give true at
        // the last step.
        if (!isSilent) {
            isSilent = audioManager.getStreamVolume(AudioManager.STREAM_RING) <= 0;

            if (!isSilent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isSilent = audioManager.isStreamMute(AudioManager.STREAM_RING);
                if (!isSilent) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    int interruptionFilter = nm.getCurrentInterruptionFilter();
                    // Any Do Not Disturb filter other than ALL counts as silent, while UNKNOWN is
                    // treated as audible.
                    isSilent = interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                            interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
                }
            }
        }

        return isSilent;
    }

    /**
     * Reads 16 KB chunks until end of stream or until expectedByteCount is reached, and leaves the
     * stream open. IOException escapes unchecked through rethrowUnchecked.
     */
    public static byte[] readStreamToBytes(InputStream originStream, long expectedByteCount, boolean throwExceptionIfMoreThanExpected) {
        try {
            long total = 0;
            int bytesRead;
            byte[] buf = new byte[16384];
            // Initial capacity is the smaller of available() and the expected count; available()
            // is only an estimate, and the buffer grows as needed.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream((int)Math.min((long) originStream.available(), expectedByteCount));

            // The loop also stops when a read returns 0, not only at end of stream (-1).
            while ((bytesRead = originStream.read(buf)) > 0) {
                byteStream.write(buf, 0, bytesRead);
                total += bytesRead;

                // With the flag set, going past the count throws instead of
                // returning.
                if (total > expectedByteCount && throwExceptionIfMoreThanExpected)
                    throw new IOException("Too much data to read into memory. Got already " + total);

                // The stop check comes after the whole chunk is stored, so the result can
                // overshoot. With expected 20000 and two full 16384-byte reads, total is 32768:
                // the flag off returns 32768 bytes, the flag on throws.
                if (total >= expectedByteCount)
                    break;
            }

            return byteStream.toByteArray();
        } catch (IOException e) {
            // propagated unchecked, the method declares no checked exceptions
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Replaces the base name with suffix while keeping the directory and extension: /x/song.mp3
     * with suffix "01" becomes /x/01.mp3, and "notes" with no dot becomes "01.". If the base name
     * already equals suffix, or renameTo fails, the source file is returned.
     */
    public static File renameFileWithSuffix(final File sourceFile, String suffix) {
        if (!getNameWithoutExtension(sourceFile).equals(suffix)) {
            String abPath = sourceFile.getAbsolutePath();
            // Keeps the trailing separator by cutting the name off the absolute path.
            String parentDirPath = abPath.substring(0, abPath.length() - sourceFile.getName().length());
            String sourceName = sourceFile.getName();
            Preconditions.checkNotNull(sourceName);
            String baseName = new File(sourceName).getName();
            int dotIndex = baseName.lastIndexOf('.');
            String extension = (dotIndex == -1) ? "" : baseName.substring(dotIndex + 1);

            File renamedFile = new File(parentDirPath + suffix + "." + extension);
            if (!sourceFile.renameTo(renamedFile))
                return sourceFile;

            return renamedFile;
        }

        return sourceFile;
    }

    /**
     * The partial wake lock keeps the CPU running but not the screen. The timeout releases it
     * automatically, and because no reference is kept, nothing can release it earlier.
     */
    public static void acquireWakeLock(Context context, long wakeLockTimeout, String logTag) {
        final int powerLevelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(powerLevelAndFlags, "mibandage:" + logTag);
        wl.acquire(wakeLockTimeout);
    }

    /**
     * Because T is erased, the cast is unchecked and T is inferred as RuntimeException at the call
     * site, so a checked exception passes through undeclared. The method never returns; the return
     * type only lets callers write "throw" for flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
