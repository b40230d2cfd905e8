/*
 * Shared stateless Runnable that, when run, queues an intent with a fixed action and a one-byte
 * extra for DeviceIntentService, using the application's static instance as context.
 */
package unnamed;

import android.content.Intent;

import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandageApp;

public final class MusicTouchSender implements Runnable {

    public static final MusicTouchSender INSTANCE = new MusicTouchSender();

    @Override
    public final void run() {
        Intent intent = new Intent(MiBandageApp.instance, DeviceIntentService.class);
        intent.setAction("hu.selronia.mibandage.action.MI_BAND_TOUCH_RECOGNISED_MUSIC_FUNCTION");
        intent.putExtra("hu.selronia.mibandage.extra.MI_BAND_TOUCH_RECOGNISED_MUSIC_FUNCTION", (byte) -32);
        DeviceIntentService.enqueueWork(MiBandageApp.instance, intent);
    }
}
