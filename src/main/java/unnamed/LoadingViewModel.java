package unnamed;

import android.app.Application;

public abstract class LoadingViewModel extends ViewModelFactory {
    // Whether data is currently being loaded; starts as false.
    public yf<Boolean> loading;

    public LoadingViewModel(Application application) {
        super(application);
        loading = new yf<>();
        // Seeded with false so isLoading has a value before any load starts.
        loading.l(false);
    }

    public boolean isLoading() {
        return loading.d();
    }
}
