/*
 * Singleton Runnable that, when run, uses the application instance to build an intent for
 * DeviceIntentService with a fixed action and a fixed byte extra under the same key, then starts
 * it through the service's start helper.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;

public final class MusicTouchRunnable implements Runnable {
    public static final MusicTouchRunnable INSTANCE = new MusicTouchRunnable();

    @Override
    public final void run() {
        Context context = MiBandageApp.instance;
        Intent intent = new Intent(context, DeviceIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_FUNCTION");
        intent.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_MUSIC_FUNCTION", (byte)-32);
        DeviceIntentService.startServiceOrStartForegroundService(context, intent);
    }
}
