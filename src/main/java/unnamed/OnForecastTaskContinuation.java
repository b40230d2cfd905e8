/*
 * Chains a Firebase callable function call behind another task: the handler, the functions
 * instance and the parameter map are kept from the constructor and used only in then, which runs
 * once the earlier task completes, starts the call with the map as its data and sends completion
 * to the handler.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.Map;

/**
 * Makes the "accuWeather" call once the sign-in task it is chained to has finished; the handler
 * receives the result.
 */
public final class OnForecastTaskContinuation implements Continuation {
    public final AccuWeatherResponseHandler handler;
    public final FirebaseFunctions functions;
    public final Map<String, Object> params;

    public OnForecastTaskContinuation(AccuWeatherResponseHandler accuWeatherResponseHandler, FirebaseFunctions firebaseFunctions, Map<String, Object> map) {
        this.handler = accuWeatherResponseHandler;
        this.functions = firebaseFunctions;
        this.params = map;
    }

    @Override
    public final Object then(Task task) {
        // Returns the callable's own task; the handler is run on the IO thread executor, so its
        // work stays off the main thread.
        return this.functions.getHttpsCallable("accuWeather")
                .call(this.params)
                .addOnCompleteListener(ArchTaskExecutor.getIOThreadExecutor(), this.handler);
    }
}
