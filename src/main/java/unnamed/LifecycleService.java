/*
 * Turns Service callbacks into lifecycle events through one dispatcher whose registry is the
 * exposed Lifecycle. Binding and starting both report ON_START, and the inherited onStartCommand
 * calls onStart, so each start command reports it again. Destruction reports ON_STOP and then
 * ON_DESTROY before the platform's own cleanup.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LifecycleService extends Service implements LifecycleProvider {

    private final ServiceEventDispatcher mDispatcher = new ServiceEventDispatcher(this);

    @Override
    public Lifecycle getLifecycle() {
        return mDispatcher.registry;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mDispatcher.dispatch(Lifecycle.Event.ON_START);
        return null;
    }

    @Override
    public void onCreate() {
        mDispatcher.dispatch(Lifecycle.Event.ON_CREATE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ServiceEventDispatcher dispatcher = this.mDispatcher;
        dispatcher.dispatch(Lifecycle.Event.ON_STOP);
        dispatcher.dispatch(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        mDispatcher.dispatch(Lifecycle.Event.ON_START);
        super.onStart(intent, startId);
    }
}
