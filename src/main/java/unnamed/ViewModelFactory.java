package unnamed;

import android.app.Application;

public class ViewModelFactory extends KeyedCache {

    /**
     * The application argument is ignored; nothing is kept from it.
     */
    public ViewModelFactory(Application application) {}
}
