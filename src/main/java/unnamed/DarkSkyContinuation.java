/*
 * Calls the callable function named "darkSky" with the stored parameters once the preceding task
 * in a chain finishes. The fetcher receives the call's outcome as its completion listener on the
 * IO thread executor.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.Map;

public final class DarkSkyContinuation implements Continuation {
    public final DarkSkyWeatherFetcher fetcher;
    public final FirebaseFunctions functions;
    public final Map params;

    public DarkSkyContinuation(DarkSkyWeatherFetcher darkSkyWeatherFetcher, FirebaseFunctions firebaseFunctions, Map map) {
        this.fetcher = darkSkyWeatherFetcher;
        this.functions = firebaseFunctions;
        this.params = map;
    }

    @Override
    public final Object then(Task task) {
        DarkSkyWeatherFetcher darkSkyWeatherFetcher = this.fetcher;
        // The incoming task is ignored; the returned task is the callable's own, so later steps in
        // the chain wait for the remote call.
        return this.functions.getHttpsCallable("darkSky")
                .call(this.params)
                .addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(), darkSkyWeatherFetcher);
    }
}
