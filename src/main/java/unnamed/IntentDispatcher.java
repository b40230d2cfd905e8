/*
 * Moves intent handling off the caller's thread. The constructor starts a HandlerThread and binds
 * an IntentServiceHandler to its looper. dispatchIntent maps the intent's service-tag extra to a
 * message code and posts it, and the handler runs the matching static service entry point on that
 * thread, one message at a time. An intent without the tag extra is dropped. An unknown tag gets
 * code 0, whose branch acts only on PendingIntent objects, so such an intent is ignored.
 * Exceptions thrown while handling are logged, not rethrown.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;

import hu.selronia.mibandage.AndroidNotificationListenerService;
import hu.selronia.mibandage.DeviceIntentService;
import hu.selronia.mibandage.MiBandIntentService;
import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.PulseOnlineIntentService;
import hu.selronia.mibandage.UIBroadcastReceiver;

public class IntentDispatcher {

    public Looper looper;

    public IntentServiceHandler handler;

    public HandlerThread thread;

    public IntentDispatcher(String name) {
        // -1 is passed as the thread priority. getLooper() waits until the started thread has
        // created its looper, so start() must run before it.
        this.thread = new HandlerThread(name, -1);
        this.thread.start();
        this.looper = this.thread.getLooper();
        this.handler = new IntentServiceHandler(this.looper);
    }

    // Routes the intent to the handler thread, picking the target service by its tag
    public void dispatchIntent(Intent intent) {
        // When this extra is null, no message is sent at all.
        String tag = intent.getStringExtra("hu.selronia.mibandage.extra.INTENT_SERVICE_TAG");
        int what;

        if (null != tag) {

            // Each code here must match a case in handleMessage; for example,
            // TAG_MIBAND_INTENT_SERVICE becomes 1000, which calls
            // MiBandIntentService.handleAction.
            switch (tag) {
                case "TAG_DEVICE_INTENT_SERVICE":
                    what = 999;
                    break;
                case "TAG_UI_ONLINE_INTENT_SERVICE":
                    what = 997;
                    break;
                case "TAG_PULSE_ONLINE_INTENT_SERVICE":
                    what = 998;
                    break;
                case "TAG_MIBAND_INTENT_SERVICE":
                    what = 1000;
                    break;
                case "TAG_NLS_INTENT_SERVICE": {
                    what = 1001;
                }
                break;
                default:
                    what = 0;
            }

            // obtainMessage returns a pooled Message whose target is already this handler.
            Message message = this.handler.obtainMessage();
            message.what = what;
            // The intent travels in obj, and handleMessage casts it back to Intent for codes 997
            // to 1000.
            message.obj = intent;
            this.handler.sendMessage(message);
        }
    }

    public static final class IntentServiceHandler extends Handler {


        public IntentServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 997: {
                        UIBroadcastReceiver.handleBluetoothIntent(MiBandageApp.instance, (Intent) msg.obj);
                        break;
                    }
                    case 998: {
                        PulseOnlineIntentService.handleAction(MiBandageApp.instance, (Intent) msg.obj);
                        break;
                    }
                    case 999: {
                        DeviceIntentService.handleAction(MiBandageApp.instance, (Intent) msg.obj);
                        break;
                    }
                    case 1000: {
                        MiBandIntentService.handleAction(MiBandageApp.instance, (Intent) msg.obj);
                        break;
                    }
                    case 1001: {
                        // dispatchIntent always puts an Intent in obj, so this branch is taken
                        // only for messages sent to the handler by other code.
                        if (msg.obj instanceof StatusBarNotification) {
                            // A new HAVE_NOTIF_IMMEDIATE intent is built here, and the
                            // notification is passed alongside it.
                            Intent sbnIntent = new Intent("hu.selronia.mibandage.action.HAVE_NOTIF_IMMEDIATE");
                            AndroidNotificationListenerService.getInstance().handleNotificationIntent(sbnIntent, (StatusBarNotification) msg.obj);
                        } else {
                            AndroidNotificationListenerService.startServiceCompat(MiBandageApp.instance, (Intent) msg.obj, false);
                        }
                        break;
                    }
                    default: {
                        if ((msg.obj != null && msg.obj instanceof PendingIntent)) {
                            try {
                                ((PendingIntent) msg.obj).send();
                            } catch (PendingIntent.CanceledException e) {
                                MiBandageApp.logError("IntentServiceHandler.handleMessage() msg.what: " + msg.what, e);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception from a branch, including a ClassCastException when obj is not an
                // Intent, is logged here, so it does not escape handleMessage on the looper
                // thread.
                MiBandageApp.logError("IntentServiceHandler.handleMessage() msg.what: " + msg.what, e);
            }
        }
    }
}
