/*
 * Base view model with a LiveData loading flag. The constructor sets the flag to false, so
 * isLoading has a value to unbox from the start.
 */
package unnamed;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

public abstract class LoadingViewModel extends ViewModelFactory {
    // Whether data is currently being loaded; starts as false.
    public MutableLiveData<Boolean> loading;

    public LoadingViewModel(Application application) {
        super(application);
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public boolean isLoading() {
        return loading.getValue();
    }
}
