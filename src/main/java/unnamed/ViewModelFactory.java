package unnamed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class ViewModelFactory extends AndroidViewModel {

    /**
     * The application is kept by AndroidViewModel, so ViewModelProvider's default factory can
     * create the settings view models with it.
     */
    public ViewModelFactory(Application application) {
        super(application);
    }
}
